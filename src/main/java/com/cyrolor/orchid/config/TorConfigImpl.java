package com.cyrolor.orchid.config;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Client settings; times are in milliseconds. Fields read while running are volatile. */
public final class TorConfigImpl {

	/** Where the cached directory documents and the state file go; null keeps nothing. */
	public File dataDirectory;
	public long circuitBuildTimeout = 60000L;
	public long circuitStreamTimeout = 10000L;
	public long circuitIdleTimeout = 3600000L;
	public long maxCircuitDirtiness = 600000L;
	/** Handshake limit for a proxy client; 0 or less means none. */
	public volatile long socksTimeout = 120000L;
	public volatile long dormantClientTimeout = 86400000L;
	public boolean enforceDistinctSubnets = true;
	public boolean useBridges;
	public final List<TorConfigBridgeLine> bridgeLines = new CopyOnWriteArrayList<>();
	/** Profile name to password; empty lets every client in. */
	public volatile Map<String, String> socksPasswords = Collections.emptyMap();
	public volatile boolean isolateDestAddr;
	public volatile boolean safeSocks;
	public volatile boolean warnUnsafeSocks = true;
	public volatile boolean safeLogging = true;
	/** Loopback port of the text dashboard; 0 keeps it off. */
	public int dashboardPort = Integer.getInteger("com.cyrolor.orchid.dashboardPort", 0);

	public void setSocksPasswords(Map<String, String> passwords) {
		this.socksPasswords = Collections.unmodifiableMap(new LinkedHashMap<>(passwords));
	}
}
