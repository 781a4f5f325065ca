package com.cyrolor.orchid.config;

import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.IPv4Address;

/** A plain bridge: address, OR port and an optional identity fingerprint. */
public final class TorConfigBridgeLine {

	public final IPv4Address address;
	public final int port;
	/** null if none was given. */
	public final HexDigest fingerprint;

	public TorConfigBridgeLine(IPv4Address address, int port, HexDigest fingerprint) {
		this.address = address;
		this.port = port;
		this.fingerprint = fingerprint;
	}

	@Override
	public String toString() {
		return address + ":" + port + (fingerprint == null ? "" : " " + fingerprint);
	}
}
