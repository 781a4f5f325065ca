package com.cyrolor.orchid.connections;

import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.dashboard.Dashboard;
import com.cyrolor.orchid.dashboard.DashboardRenderable;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.logging.Logger;
import com.cyrolor.orchid.misc.TrafficCounter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/** The open links to relays, one per relay identity. */
public final class ConnectionCacheImpl implements DashboardRenderable {

	public static final Logger logger = new Logger(ConnectionCacheImpl.class);

	public final TrafficCounter trafficCounter;
	public final Map<HexDigest, ConnectionImpl> activeConnections = new ConcurrentHashMap<>();
	public final Map<HexDigest, FutureTask<ConnectionImpl>> pendingConnections = new ConcurrentHashMap<>();
	public volatile boolean isClosed;

	public ConnectionCacheImpl(TrafficCounter trafficCounter) {
		this.trafficCounter = trafficCounter;
	}

	/** An open link to the router, made (and handshaken) if there is none; a TorException if that fails. */
	public ConnectionImpl getConnectionTo(Router router, boolean isDirectoryConnection) throws InterruptedException {
		if(isClosed)
			throw new TorException("Connection cache is closed");
		final HexDigest identity = router.getIdentityHash();
		final ConnectionImpl existing = identity == null ? null : activeConnections.get(identity);
		if(existing != null && !existing.isClosed)
			return existing;
		// One handshake at a time per relay: later callers wait for the first one's result.
		final FutureTask<ConnectionImpl> task = new FutureTask<>(() -> {
			final ConnectionImpl connection = new ConnectionImpl(router, trafficCounter);
			connection.connect();
			activeConnections.put(connection.rsaIdentity, connection);
			return connection;
		});
		FutureTask<ConnectionImpl> running = identity == null ? null : pendingConnections.putIfAbsent(identity, task);
		if(running == null) {
			running = task;
			task.run();
			if(identity != null)
				pendingConnections.remove(identity, task);
		}
		try {
			return running.get();
		} catch(ExecutionException e) {
			logger.debug("Connection to " + router + " failed: " + e.getCause());
			throw new TorException("Connection to " + router + " failed: " + e.getCause().getMessage());
		}
	}

	/** Closes every link; their circuits fail. */
	public void closeConnections() {
		for(final ConnectionImpl connection : new ArrayList<>(activeConnections.values()))
			connection.closeConnection();
		activeConnections.clear();
	}

	/** Entering dormant mode closes the links. */
	public void setDormant(boolean dormant) {
		if(dormant)
			closeConnections();
	}

	public void close() {
		isClosed = true;
		closeConnections();
	}

	/** One line per link; flag 4 adds its circuit ids. */
	@Override
	public void dashboardRender(Dashboard dashboard, PrintWriter writer, int flags) {
		writer.print("\r\nConnections: " + activeConnections.size() + "\r\n");
		for(final ConnectionImpl c : activeConnections.values())
			writer.print("  " + c + ((flags & 4) != 0 ? " circuits " + c.circuitMap.keySet() : "") + "\r\n");
	}
}
