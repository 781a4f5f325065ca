package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.Stream;
import com.cyrolor.orchid.StreamConnectFailedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeoutException;

/** A stream on a circuit; its data cells are read through a pipe and written in RELAY_DATA
 *  cells of at most 498 bytes, with SENDME flow control (tor-spec 6, 7.4). */
public final class StreamImpl implements Stream {

	public final CircuitImpl circuit;
	public final int streamId;
	public final boolean isDirectory;
	public InputStream inputStream;
	public OutputStream outputStream;
	public volatile boolean isClosed;

	public StreamImpl(CircuitImpl circuit, int streamId, boolean isDirectory) {
		this.circuit = circuit;
		this.streamId = streamId;
		this.isDirectory = isDirectory;
	}

	/** Sends BEGIN_DIR and waits for CONNECTED. */
	public void openDirectory(long timeout) throws InterruptedException, TimeoutException, StreamConnectFailedException {
		throw new UnsupportedOperationException("step 3");
	}

	/** Sends BEGIN host:port and waits for CONNECTED. */
	public void openExit(String hostname, int port, long timeout) throws InterruptedException, TimeoutException, StreamConnectFailedException {
		throw new UnsupportedOperationException("step 5");
	}

	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() {
		return outputStream;
	}

	@Override
	public int getStreamId() {
		return streamId;
	}

	/** Sends RELAY_END and leaves the circuit. */
	@Override
	public void close() {
		throw new UnsupportedOperationException("step 3");
	}

	@Override
	public String toString() {
		return "[Stream " + streamId + " on " + circuit + "]";
	}
}
