package com.cyrolor.orchid.connections;

import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.circuits.CircuitIO;
import com.cyrolor.orchid.misc.TrafficCounter;

import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A TLS link to a relay (tor-spec 2-4): VERSIONS, CERTS, AUTH_CHALLENGE, NETINFO, then cells,
 * read by a thread that hands each to the circuit with its circuit id. Byte counts go to the
 * client's TrafficCounter through CountingStreams.
 */
public final class ConnectionImpl {

	public final Router router;
	public final TrafficCounter trafficCounter;
	public final Map<Integer, CircuitIO> circuitMap = new ConcurrentHashMap<>();
	public Socket socket;
	public volatile boolean isClosed;

	public ConnectionImpl(Router router, TrafficCounter trafficCounter) {
		this.router = router;
		this.trafficCounter = trafficCounter;
	}

	/** Connects, handshakes and starts the reading thread. */
	public void connect() throws InterruptedException {
		throw new UnsupportedOperationException("step 3");
	}

	/** Sends one cell: 4-byte circuit id, command, 509-byte payload. */
	public void sendCell(int circuitId, int command, byte[] payload) {
		throw new UnsupportedOperationException("step 3");
	}

	/** A circuit id unused on this link, with the high bit set (we initiate). */
	public int allocateCircuitId(CircuitIO circuit) {
		throw new UnsupportedOperationException("step 3");
	}

	public void closeConnection() {
		isClosed = true;
		try {
			if(socket != null)
				socket.close();
		} catch(java.io.IOException ignored) {
		}
	}
}
