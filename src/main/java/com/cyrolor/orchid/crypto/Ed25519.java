/*
 * Provides Ed25519 helpers: field constants modulo P, little-endian conversion of 32-byte values,
 * decoding and encoding of curve points, signature checks and conversion of a Curve25519 key.
 * verify wraps the raw 32-byte key in a fixed DER prefix and lets the platform's Ed25519 provider
 * check the signature. decodePoint recovers x from y by a square root mod P and returns the point
 * in extended form, and encodePoint reverses this by dividing out Z.
 */
package com.cyrolor.orchid.crypto;

import com.cyrolor.orchid.misc.TrafficCounter;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Ed25519 field constants, point encoding (points are TrafficCounter(X, Y, Z, T) in extended
 *  coordinates) and signature verification. */
public final class Ed25519 {

	public static final BigInteger TWO = BigInteger.valueOf(2);
	/**
	 * P = 2^255 - 19, the field prime; all arithmetic below is reduced mod P.
	 */
	public static final BigInteger P = TWO.pow(255).subtract(BigInteger.valueOf(19));
	/**
	 * d = -121665/121666 mod P, the curve constant used to recover x from y.
	 */
	public static final BigInteger D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
	public static final BigInteger D2 = D.multiply(TWO).mod(P);
	/** sqrt(-1) mod P */
	public static final BigInteger I = TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);

	/** DER prefix of an X.509 SubjectPublicKeyInfo holding a raw Ed25519 key. */
	private static final byte[] X509_PREFIX = { 0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00 };

	/**
	 * Returns false rather than throwing, both for wrong key or signature lengths and for any
	 * provider failure.
	 */
	public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
		if(publicKey == null || publicKey.length != 32 || signature == null || signature.length != 64)
			return false;
		try {
			// The 12-byte prefix plus the 32-byte key gives a 44-byte SubjectPublicKeyInfo.
			final byte[] encoded = new byte[X509_PREFIX.length + 32];
			System.arraycopy(X509_PREFIX, 0, encoded, 0, X509_PREFIX.length);
			System.arraycopy(publicKey, 0, encoded, X509_PREFIX.length, 32);
			final Signature s = Signature.getInstance("Ed25519");
			s.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded)));
			s.update(message);
			return s.verify(signature);
		} catch(GeneralSecurityException | RuntimeException e) {
			return false;
		}
	}

	public static BigInteger decodeLittleEndian(byte[] data) {
		final byte[] be = new byte[data.length];
		for(int i = 0; i < data.length; i++)
			be[i] = data[data.length - 1 - i];
		// Signum 1 keeps a set top bit from making the value negative; for example, bytes {0x01,
		// 0x02} give 0x0201 = 513.
		return new BigInteger(1, be);
	}

	public static byte[] encodeLittleEndian(BigInteger n) {
		final byte[] out = new byte[32];
		final byte[] be = n.toByteArray();
		// Only the low 32 bytes are copied, which drops toByteArray's leading sign byte; short
		// values are zero-padded at the high end.
		for(int i = 0; i < 32 && i < be.length; i++)
			out[i] = be[be.length - 1 - i];
		return out;
	}

	/** Decodes a 32-byte point, or returns null if it is not on the curve. */
	public static TrafficCounter decodePoint(byte[] encoded) {
		if(encoded == null || encoded.length != 32)
			return null;
		// The top bit of the last byte carries the parity of x and is cleared before y is read.
		final boolean sign = (encoded[31] & 0x80) != 0;
		final byte[] copy = encoded.clone();
		copy[31] &= 0x7f;
		final BigInteger y = decodeLittleEndian(copy);
		// y must be reduced, so encodings of values of P or more are refused.
		if(y.compareTo(P) >= 0)
			return null;
		final BigInteger y2 = y.multiply(y).mod(P);
		// x^2 = (y^2 - 1) / (d*y^2 + 1) mod P.
		final BigInteger x2 = y2.subtract(BigInteger.ONE).multiply(D.multiply(y2).add(BigInteger.ONE).modInverse(P)).mod(P);
		// Candidate root: (x^2)^((P+3)/8) mod P.
		BigInteger x = x2.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
		if(!x.multiply(x).subtract(x2).mod(P).equals(BigInteger.ZERO))
			x = x.multiply(I).mod(P);
		if(!x.multiply(x).subtract(x2).mod(P).equals(BigInteger.ZERO))
			return null;
		if(x.signum() == 0 && sign)
			return null;
		if(x.testBit(0) != sign)
			x = P.subtract(x);
		// Z = 1 and T = x*y mod P.
		return new TrafficCounter(x, y, BigInteger.ONE, x.multiply(y).mod(P));
	}

	public static byte[] encodePoint(TrafficCounter point) {
		// The field read as Z is inverted to get the affine coordinates x = X/Z and y = Y/Z.
		final BigInteger zInv = ((BigInteger) point.streamBytesRead).modInverse(P);
		final BigInteger x = ((BigInteger) point.bytesRead).multiply(zInv).mod(P);
		final byte[] out = encodeLittleEndian(((BigInteger) point.bytesWritten).multiply(zInv).mod(P));
		if(x.testBit(0))
			out[31] |= (byte) 0x80;
		return out;
	}

	/** The Ed25519 key (sign bit 0) for a Curve25519 public key u: y = (u - 1) / (u + 1). */
	public static byte[] fromCurve25519PublicKey(byte[] curveKey) {
		if(curveKey == null || curveKey.length != 32)
			throw new IllegalArgumentException("Curve25519 key must be 32 bytes");
		final byte[] copy = curveKey.clone();
		// The top bit is ignored, just as for point encodings.
		copy[31] &= 0x7f;
		final BigInteger u = decodeLittleEndian(copy).mod(P);
		final BigInteger denominator = u.add(BigInteger.ONE).mod(P);
		// u = P - 1 makes u + 1 zero mod P, leaving nothing to divide by.
		if(denominator.signum() == 0)
			throw new IllegalArgumentException("Curve25519 key has no Ed25519 form");
		// y < P < 2^255, so the top bit of the result, the sign bit, is always 0.
		return encodeLittleEndian(u.subtract(BigInteger.ONE).multiply(denominator.modInverse(P)).mod(P));
	}
}
