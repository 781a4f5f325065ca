package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.OpenFailedException;
import com.cyrolor.orchid.Stream;
import com.cyrolor.orchid.StreamConnectFailedException;

import java.util.concurrent.TimeoutException;

/**
 * A pending request for an exit stream, completed by the circuit-creation task once a circuit
 * (matching its isolation key) has opened the stream or failed to.
 */
public final class StreamExitRequest {

	/** completionStatus: 1 pending, 2 stream opened, 3 timed out, 4 connect failed, 5 failed. */
	public final Object requestCompletionLock = new Object();
	public int completionStatus = 1;
	public final String hostname;
	public final int port;
	public final String isolationKey;
	public Stream stream;
	public Exception failure;
	public int retryCount;
	public final long createdAt = System.currentTimeMillis();
	/** The circuit its stream is opened on, or the last one that failed it (avoided on retry). */
	public CircuitImpl circuit;
	/** The circuit built for it, and whether an open on {@link #circuit} is under way. */
	public CircuitImpl buildingCircuit;
	public boolean attached;

	public StreamExitRequest(String hostname, int port, String isolationKey) {
		this.hostname = hostname;
		this.port = port;
		this.isolationKey = isolationKey;
	}

	public Stream getStream() throws OpenFailedException, TimeoutException, StreamConnectFailedException {
		synchronized(requestCompletionLock) {
			switch(completionStatus) {
			case 2:
				return stream;
			case 3:
				throw new TimeoutException();
			case 4:
				throw (StreamConnectFailedException) failure;
			default:
				throw new OpenFailedException(failure == null ? "Stream request failed" : failure.getMessage());
			}
		}
	}

	/** Makes the request pending again after a timeout or refused connect. */
	public void resetForRetry() {
		synchronized(requestCompletionLock) {
			retryCount++;
			attached = false;
			completionStatus = 1;
			stream = null;
			failure = null;
		}
	}

	@Override
	public String toString() {
		return "[StreamExitRequest port " + port + "]";
	}
}
