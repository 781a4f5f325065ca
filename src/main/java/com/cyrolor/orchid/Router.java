package com.cyrolor.orchid;

import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.IPv4Address;

/** A relay as the consensus and its descriptor describe it. */
public interface Router {
	String getNickname();

	HexDigest getIdentityHash();

	IPv4Address getAddress();

	int getOnionPort();

	int getDirectoryPort();

	/** null if unknown */
	String getCountryCode();

	boolean hasFlag(String flag);

	boolean isHSDirectory();

	long getBandwidth();

	/** Whether its exit policy accepts the port (from the microdescriptor summary). */
	boolean exitPolicyAccepts(int port);

	/** 32 bytes, null without a descriptor. */
	byte[] getNTorOnionKey();

	byte[] getEd25519Identity();
}
