/*
 * Holds an RSA public key parsed from its PKCS#1 DER form, keeps the original bytes for equality
 * and a lazily computed SHA-1 fingerprint, and checks raw PKCS#1 v1.5 signatures. The static
 * readHeader and readBytes walk DER elements in a ByteBuffer, one element per call, and are also
 * used to unwrap SubjectPublicKeyInfo encodings.
 */
package com.cyrolor.orchid.crypto;

import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.data.HexDigest;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/** An RSA 1024 public key from its PKCS#1 DER encoding. */
public final class TorPublicKey {

	public final byte[] derEncoding;
	public final RSAPublicKey key;
	public HexDigest keyFingerprint;

	public TorPublicKey(byte[] derEncoding) {
		// The clone keeps equals and the fingerprint tied to the bytes as given, even if the
		// caller later changes its array.
		this.derEncoding = derEncoding.clone();
		// RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER }
		final ByteBuffer der = ByteBuffer.wrap(derEncoding);
		try {
			readHeader(der, 0x30);
			// INTEGER content is read as two's complement; DER puts a leading zero before a
			// modulus whose top bit is set, so the value stays positive.
			final BigInteger modulus = new BigInteger(readBytes(der, 0x02));
			final BigInteger exponent = new BigInteger(readBytes(der, 0x02));
			this.key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
		} catch(GeneralSecurityException | RuntimeException e) {
			// Parse failures, including running off the end of the buffer, all surface as
			// TorException.
			throw new TorException("Invalid RSA public key: " + e.getMessage());
		}
	}

	public static int readHeader(ByteBuffer der, int tag) {
		if((der.get() & 0xFF) != tag)
			throw new TorException("Unexpected DER tag");
		int length = der.get() & 0xFF;
		// Long-form length: the low 7 bits give how many length bytes follow. For example, 0x30
		// 0x81 0x89 gives one byte and a length of 137.
		if(length > 0x80) {
			final int n = length & 0x7F;
			length = 0;
			for(int i = 0; i < n; i++)
				length = (length << 8) | (der.get() & 0xFF);
		}
		return length;
	}

	/**
	 * Leaves the buffer just past the element, ready for the next one.
	 */
	public static byte[] readBytes(ByteBuffer der, int tag) {
		final byte[] data = new byte[readHeader(der, tag)];
		der.get(data);
		return data;
	}

	/** SHA-1 of the PKCS#1 DER encoding. */
	public synchronized HexDigest getFingerprint() {
		if(keyFingerprint == null)
			keyFingerprint = HexDigest.createDigestForData(derEncoding);
		return keyFingerprint;
	}

	/** Tor's RSA signatures are the PKCS#1 v1.5 padded digest itself, with no DigestInfo. */
	public boolean verifySignature(byte[] signature, HexDigest digest) {
		try {
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// Decrypting with the public key strips the padding and yields the signed digest. Bad
			// padding throws a GeneralSecurityException, which gives false.
			return MessageDigest.isEqual(cipher.doFinal(signature), digest.getRawBytes());
		} catch(GeneralSecurityException e) {
			return false;
		}
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by DER bytes; since equal bytes give equal fingerprints, hashCode stays
		// consistent with it.
		return o instanceof TorPublicKey && MessageDigest.isEqual(((TorPublicKey) o).derEncoding, derEncoding);
	}

	@Override
	public int hashCode() {
		return getFingerprint().hashCode();
	}

	@Override
	public String toString() {
		return "RSA public key " + getFingerprint();
	}
}
