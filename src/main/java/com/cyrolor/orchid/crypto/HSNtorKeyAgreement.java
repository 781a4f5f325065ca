/*
 * Builds the client half of an hs-ntor introduction handshake. The constructor draws a random
 * clamped 32-byte secret and derives the public value X from it with base point 9. It combines
 * that secret with the service key B into a shared secret, then passes the shared secret, the keys
 * and the protocol labels to Keccak.shake256 for 64 bytes. Those bytes are split into
 * introduceEncKey and introduceMacKey. All fields are fixed once the constructor returns.
 */
package com.cyrolor.orchid.crypto;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import org.tellerex.rakkyo.GeoIp;

/**
 * Client side of the hs-ntor key agreement: derives the ENC_KEY and MAC_KEY
 * used for an introduction from an ephemeral curve25519 key pair.
 */

public final class HSNtorKeyAgreement {

    public final byte[] introAuthKey;
    public final byte[] introEncKey;
    public final byte[] secretKey_x;
    public final byte[] publicKey_X;
    public final byte[] introduceEncKey;
    public final byte[] introduceMacKey;

    public static final byte[] PROTOID_BYTES = "tor-hs-ntor-curve25519-sha3-256-1".getBytes(Charset.forName("ISO-8859-1"));
    public static final byte[] T_HSENC = "tor-hs-ntor-curve25519-sha3-256-1:hs_key_extract".getBytes(Charset.forName("ISO-8859-1"));
    public static final byte[] T_HSVERIFY = "tor-hs-ntor-curve25519-sha3-256-1:hs_verify".getBytes(Charset.forName("ISO-8859-1"));
    public static final byte[] T_HSMAC = "tor-hs-ntor-curve25519-sha3-256-1:hs_mac".getBytes(Charset.forName("ISO-8859-1"));
    public static final byte[] M_HSEXPAND = "tor-hs-ntor-curve25519-sha3-256-1:hs_key_expand".getBytes(Charset.forName("ISO-8859-1"));
    public static final byte[] SERVER_STR = "Server".getBytes(Charset.forName("ISO-8859-1"));

    public HSNtorKeyAgreement(final byte[] authKey, final byte[] encKey, final byte[] subcredential){
        final SecureRandom randomGen = new SecureRandom();
        final byte[] secretKey_x = new byte[32];
        randomGen.nextBytes(secretKey_x);
        // Clamping clears the low three bits of byte 0, so the scalar is a multiple of 8. The two
        // steps on byte 31 clear bit 255 and set bit 254, so a byte 31 of 0xFF ends as 0x7F.
        secretKey_x[0] &= 0xF8;
        secretKey_x[31] &= 0x7F;
        secretKey_x[31] |= 0x40;

        // The keys are checked only after the random secret is drawn, and a null or wrong-sized
        // key throws IllegalArgumentException before anything is copied.
        checkLength("AUTH_KEY", authKey);
        checkLength("B", encKey);
        checkLength("subcredential", subcredential);

        // Cloning keeps the derivation independent of later changes the caller makes to its own
        // arrays.
        introAuthKey = authKey.clone();
        introEncKey = encKey.clone();
        final byte[] introSubcredential= subcredential.clone();
        this.secretKey_x = secretKey_x.clone();
        this.publicKey_X = new byte[32];

        GeoIp.checkLengths(publicKey_X, this.secretKey_x);
        final byte[] base_point = new byte[32];
        base_point[0] = 9;
        GeoIp.scalarMult(this.secretKey_x, base_point, publicKey_X);
        final byte[] sharedSecret = new byte[32];
        GeoIp.crypto_scalarmult(sharedSecret, this.secretKey_x, introEncKey);
        // The secret input is four 32-byte values (shared secret, AUTH_KEY, X, B) followed by the
        // protocol id, in that order.
        final byte[] secretInput = concat(
                sharedSecret,
                introAuthKey,
                this.publicKey_X,
                introEncKey,
                PROTOID_BYTES
        );
        // The expand input is the key-expand label followed by the subcredential.
        final byte[] expanded = concat(M_HSEXPAND, introSubcredential);
        final byte[] keys = Keccak.shake256(64, new byte[][] { secretInput, T_HSENC, expanded });
        introduceEncKey = Arrays.copyOfRange(keys, 0, 32); //  simply split the key into two sub-keys ENC_KEY and MAC_KEY.
        introduceMacKey = Arrays.copyOfRange(keys, 32, 64); //each 32 octet long
    }

    /**
     * Rejects null as well as any length other than 32, naming the field in the exception message.
     */
    public static void checkLength(final String fieldName, final byte[] bytes){
        if(bytes == null || bytes.length != 32)
            throw new IllegalArgumentException(fieldName + " must be 32 bytes");
    }

    /**
     * Writes the value big-endian, filling from the last byte backward. The unsigned shift handles
     * negative inputs as exactly their 64 bits, so 258 gives 00 00 00 00 00 00 01 02.
     */
    public static byte[] int8(final long i){
        final byte[] bytes = new byte[8];
        long v = i;
        for(int j = 7; j >= 0; j--){
            bytes[j] = (byte)(0xff & v);
            v >>>= 8;

        }
        return bytes;

    }
    /**
     * Joins the parts in argument order, and calling it with no arguments yields an empty array. A
     * null part throws NullPointerException when its length is read.
     */
    public static byte[] concat(final byte[]... parts){
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for(final byte[] p : parts) {
            stream.write(p, 0, p.length);
        }
        return stream.toByteArray();
    }


}
