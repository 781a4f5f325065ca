package com.cyrolor.orchid.socks;

import com.cyrolor.orchid.circuits.CircuitManagerImpl;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.data.Timestamp;
import com.cyrolor.orchid.encoders.Base64;
import com.cyrolor.orchid.logging.Logger;

import java.net.Socket;

/**
 * Serves one SOCKS client (4, 4a, 5 with no-auth or username/password, CONNECT only): the
 * password picks the profile (ProxyAuthentication), the credentials the isolation key.
 */
public final class SocksRequest implements Runnable {

	public static final Logger logger = new Logger(SocksRequest.class);

	public final TorConfigImpl config;
	public final Socket socket;
	public final CircuitManagerImpl circuitManager;
	public final SocksPortListenerImpl$Handshake requestRead;
	public final Timestamp counters;

	public SocksRequest(TorConfigImpl config, Socket socket, CircuitManagerImpl circuitManager, SocksPortListenerImpl$Handshake requestRead, Timestamp counters) {
		this.config = config;
		this.socket = socket;
		this.circuitManager = circuitManager;
		this.requestRead = requestRead;
		this.counters = counters;
	}

	/** Requests with the same protocol and credentials share circuits; others do not. */
	public static String makeIsolationKey(String protocol, byte[] username, byte[] password) {
		return protocol + ":" + Base64.encode(username) + ":" + Base64.encode(password);
	}

	/** With IsolateDestAddr, the destination host is part of the key too. */
	public static String isolationKeyFor(TorConfigImpl config, String isolationKey, String host) {
		if(!config.isolateDestAddr)
			return isolationKey;
		return (isolationKey == null ? "" : isolationKey) + "|" + host;
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException("step 5");
	}
}
