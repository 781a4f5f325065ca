package com.cyrolor.orchid.circuits.hs;

import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.crypto.Ed25519;
import com.cyrolor.orchid.crypto.HSNtorKeyAgreement;
import com.cyrolor.orchid.crypto.Keccak;
import com.cyrolor.orchid.misc.TrafficCounter;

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
			throw new TorException("Not a v3 onion address");
		this.publicKey = Arrays.copyOfRange(decoded, 0, 32);
		final byte[] checksum = Keccak.digestSha3_256(".onion checksum".getBytes(StandardCharsets.US_ASCII), publicKey, new byte[] { 3 });
		if(checksum[0] != decoded[32] || checksum[1] != decoded[33])
			throw new TorException("Bad checksum in onion address");
	}

	/** The ed25519 basepoint as the blinding factor hashes it (rend-spec-v3 A.2). */
	public static final byte[] BASEPOINT = ("(15112221349535400772501151409588531511454012693041857206046113283949847762202, "
			+ "46316835694926478169428394003475163141307993866256225615783033603165251855960)").getBytes(StandardCharsets.US_ASCII);

	/** Sets the blinded key and the subcredential for the time period (rend-spec-v3 2.1, A.2). */
	public synchronized void setTimePeriod(HSV3TimePeriod period) {
		final byte[] h = Keccak.digestSha3_256("Derive temporary signing key\0".getBytes(StandardCharsets.US_ASCII), publicKey, BASEPOINT,
				"key-blind".getBytes(StandardCharsets.US_ASCII), HSNtorKeyAgreement.int8(period.periodNumber),
				HSNtorKeyAgreement.int8(period.periodLengthMinutes));
		h[0] &= (byte) 248;
		h[31] &= 63;
		h[31] |= 64;
		final TrafficCounter point = Ed25519.decodePoint(publicKey);
		if(point == null)
			throw new TorException("Onion address key is not a curve point: " + getOnionAddressForLogging());
		blindedPublicKey = Ed25519.encodePoint(point.multiply(Ed25519.decodeLittleEndian(h)));
		subcredential = Keccak.digestSha3_256("subcredential".getBytes(StandardCharsets.US_ASCII),
				Keccak.digestSha3_256("credential".getBytes(StandardCharsets.US_ASCII), publicKey), blindedPublicKey);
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
