package com.cyrolor.orchid.connections;

import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.circuits.TorInitializationTracker;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.logging.Logger;
import com.cyrolor.orchid.misc.TrafficCounter;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The open links to relays, one per relay identity. */
public final class ConnectionCacheImpl {

	public static final Logger logger = new Logger(ConnectionCacheImpl.class);

	public final TorConfigImpl config;
	public final TorInitializationTracker initializationTracker;
	public final TrafficCounter trafficCounter;
	public final Map<HexDigest, ConnectionImpl> activeConnections = new ConcurrentHashMap<>();
	public volatile boolean isClosed;
	public volatile boolean isDormant;

	public ConnectionCacheImpl(TorConfigImpl config, TorInitializationTracker initializationTracker, TrafficCounter trafficCounter) {
		this.config = config;
		this.initializationTracker = initializationTracker;
		this.trafficCounter = trafficCounter;
	}

	/** An open link to the router, made (and handshaken) if there is none. */
	public ConnectionImpl getConnectionTo(Router router, boolean isDirectoryConnection) throws InterruptedException {
		throw new UnsupportedOperationException("step 3");
	}

	/** Closes every link; their circuits fail. */
	public void closeConnections() {
		for(final ConnectionImpl connection : new ArrayList<>(activeConnections.values()))
			connection.closeConnection();
		activeConnections.clear();
	}

	/** Entering dormant mode closes the links. */
	public void setDormant(boolean dormant) {
		isDormant = dormant;
		if(dormant)
			closeConnections();
	}

	public void close() {
		isClosed = true;
		closeConnections();
	}
}
