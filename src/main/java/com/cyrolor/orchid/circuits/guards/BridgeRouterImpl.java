package com.cyrolor.orchid.circuits.guards;

import com.cyrolor.orchid.config.TorConfigBridgeLine;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.directory.DirectoryAuthorityStatus;
import com.cyrolor.orchid.directory.RouterImpl;

/** A configured bridge; usable as a first hop once {@link #descriptor} is downloaded. */
public final class BridgeRouterImpl extends RouterImpl {

	/** The configured fingerprint, or null. */
	public final HexDigest identity;

	public BridgeRouterImpl(TorConfigBridgeLine line) {
		super(null, statusFor(line));
		this.identity = line.fingerprint;
	}

	public static DirectoryAuthorityStatus statusFor(TorConfigBridgeLine line) {
		final DirectoryAuthorityStatus status = new DirectoryAuthorityStatus();
		status.flags.remove("Authority");
		status.nickname = "Bridge";
		status.address = line.address;
		status.routerPort = line.port;
		status.identity = line.fingerprint;
		return status;
	}
}
