package com.cyrolor.orchid.data;

import com.cyrolor.orchid.TorException;

import java.util.Arrays;
import java.util.HexFormat;

/** A 20-byte (SHA-1) or 32-byte (SHA-256) digest, printed as upper-case hex. */
public final class HexDigest {

	public final byte[] digestBytes;

	public HexDigest(byte[] data) {
		this.digestBytes = data.clone();
	}

	/** Parses 40 or 64 hex digits; spaces (as in fingerprints "ABCD EF01 ...") are ignored. */
	public static HexDigest createFromString(String fingerprint) {
		final String hex = fingerprint.replace(" ", "");
		if(hex.length() != 40 && hex.length() != 64)
			throw new TorException("Digest hex string has bad length " + hex.length() + ": " + fingerprint);
		try {
			return new HexDigest(HexFormat.of().parseHex(hex));
		} catch(IllegalArgumentException e) {
			throw new TorException("Bad hex digest: " + fingerprint);
		}
	}

	/** SHA-1 of the data. */
	public static HexDigest createDigestForData(byte[] data) {
		final RandomSet digest = new RandomSet(1);
		digest.update(data, 0, data.length);
		return new HexDigest(digest.getDigestBytes());
	}

	public byte[] getRawBytes() {
		return digestBytes.clone();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HexDigest && Arrays.equals(((HexDigest) o).digestBytes, digestBytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(digestBytes);
	}

	@Override
	public String toString() {
		return HexFormat.of().withUpperCase().formatHex(digestBytes);
	}
}
