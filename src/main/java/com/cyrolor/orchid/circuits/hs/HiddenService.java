package com.cyrolor.orchid.circuits.hs;

import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.crypto.Keccak;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.tellerex.rakkyo.Failures;

/**
 * A v3 onion service by its address (rend-spec-v3 6): its public key, and for the current time
 * period its blinded key, subcredential and descriptor.
 */
public final class HiddenService {

	/** The 56 base32 characters, lower case, without ".onion". */
	public final String onionAddress;
	public final byte[] publicKey;
	public byte[] blindedPublicKey;
	public byte[] subcredential;
	public HSV3Descriptor descriptor;

	/** Checks the version (3) and the checksum of the address. */
	public HiddenService(String onionAddress) {
		this.onionAddress = onionAddress.toLowerCase(Locale.ROOT);
		final byte[] decoded = Failures.base32Decode(this.onionAddress);
		if(this.onionAddress.length() != 56 || decoded.length != 35 || decoded[34] != 3)
			throw new TorException("Not a v3 onion address: " + onionAddress);
		this.publicKey = Arrays.copyOfRange(decoded, 0, 32);
		final byte[] checksum = Keccak.digestSha3_256(".onion checksum".getBytes(StandardCharsets.US_ASCII), publicKey, new byte[] { 3 });
		if(checksum[0] != decoded[32] || checksum[1] != decoded[33])
			throw new TorException("Bad checksum in onion address: " + onionAddress);
	}

	/** The address shortened, so logs do not reveal it. */
	public String getOnionAddressForLogging() {
		return onionAddress.substring(0, 6) + "....onion";
	}

	@Override
	public String toString() {
		return "HiddenService[" + getOnionAddressForLogging() + "]";
	}
}
