/*
 * Opens a stream by sending a BEGIN or BEGIN_DIR relay cell to the circuit's final hop, then
 * taking the first cell from the queue as the reply. Only a CONNECTED reply (command 4) installs
 * the input and output streams. Reads take DATA cells from that queue, send a stream SENDME after
 * every 50 of them, and stop at an END. Writes cut data into cells of at most 498 bytes and take
 * package window through the circuit's io before each one. Closing sends END once and queues a
 * local END so that a blocked reader wakes.
 */
package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.Stream;
import com.cyrolor.orchid.StreamConnectFailedException;
import com.cyrolor.orchid.circuits.cells.RelayCellImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** A stream on a circuit; its data cells are read from a queue and written in RELAY_DATA
 *  cells of at most 498 bytes, with SENDME flow control (tor-spec 6, 7.4). */
public final class StreamImpl implements Stream {

	public final CircuitImpl circuit;
	public final int streamId;
	public InputStream inputStream;
	public OutputStream outputStream;
	public volatile boolean isClosed;
	/** CONNECTED, DATA and END cells, in order; the input stream reads them. */
	public final LinkedBlockingQueue<RelayCellImpl> cells = new LinkedBlockingQueue<>();
	/** Guarded by the circuit's io (tor-spec 7.4). */
	public int packageWindow = 500;

	public StreamImpl(CircuitImpl circuit, int streamId) {
		this.circuit = circuit;
		this.streamId = streamId;
	}

	/** Sends BEGIN_DIR and waits for CONNECTED. */
	public void openDirectory(long timeout) throws InterruptedException, TimeoutException, StreamConnectFailedException {
		open(13, null, timeout);
	}

	/** Sends BEGIN host:port and waits for CONNECTED. */
	public void openExit(String hostname, int port, long timeout) throws InterruptedException, TimeoutException, StreamConnectFailedException {
		open(1, hostname + ":" + port, timeout);
	}

	/** An END in answer (or the circuit's end) is a StreamConnectFailedException with its reason. */
	public void open(int command, String target, long timeout) throws InterruptedException, TimeoutException, StreamConnectFailedException {
		// Fails at once, before any cell is sent, so a dead circuit never waits out the timeout.
		if(!circuit.isConnected())
			throw new StreamConnectFailedException("Circuit is not open", 5);
		final RelayCellImpl begin = new RelayCellImpl(circuit.getFinalCircuitNode(), circuit.io.circuitId, streamId, command, false);
		if(target != null)
			begin.putString(target);
		circuit.io.sendRelayCellTo(begin, begin.circuitNode);
		// Whatever cell arrives first is the answer; poll gives null once the timeout passes, and
		// that becomes a TimeoutException.
		final RelayCellImpl reply = cells.poll(timeout, TimeUnit.MILLISECONDS);
		if(reply == null)
			throw new TimeoutException("Timeout opening " + this);
		if(reply.relayCommand != 4) {
			// The reason is the END's first data byte, or 0 if the END is empty or the reply is
			// some other command; an END carrying 4 gives reason 4.
			final int reason = reply.relayCommand == 3 && reply.cellBuffer.hasRemaining() ? reply.getByte() : 0;
			throw new StreamConnectFailedException("Stream refused by " + reply.circuitNode + ", reason " + reason, reason);
		}
		inputStream = new InputStream() {
			RelayCellImpl current;
			boolean ended;
			int consumed;

			@Override
			public int read() throws IOException {
				final byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
			}

			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException {
				if(length == 0)
					return 0;
				// Keeps taking cells until one still has bytes; commands other than END and DATA
				// are taken and dropped.
				while(current == null || !current.cellBuffer.hasRemaining()) {
					if(ended)
						return -1;
					final RelayCellImpl cell;
					try {
						cell = cells.take();
					} catch(InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new InterruptedIOException();
					}
					if(cell.relayCommand == 3) {
						ended = true;
						// An END without a reason byte counts as 6, the reason close sends. Only 6
						// is a normal end, and it returns -1 on the next pass; any other reason
						// throws, and later reads return -1 because ended stays set.
						final int reason = cell.cellBuffer.hasRemaining() ? cell.getByte() : 6;
						if(reason != 6)
							throw new IOException("Stream closed with reason " + reason);
					} else if(cell.relayCommand == 2) {
						current = cell;
						// A stream-level SENDME for every 50 cells read (tor-spec 7.4).
						if(++consumed % 50 == 0 && !isClosed)
							circuit.io.sendRelayCellTo(new RelayCellImpl(cell.circuitNode, circuit.io.circuitId, streamId, 5, false), cell.circuitNode);
					}
				}
				// May return fewer bytes than asked: a 1000-byte read against a full 498-byte cell
				// returns 498.
				final int n = Math.min(length, current.cellBuffer.remaining());
				current.cellBuffer.get(buffer, offset, n);
				return n;
			}

			@Override
			public int available() {
				return current == null ? 0 : current.cellBuffer.remaining();
			}

			@Override
			public void close() {
				StreamImpl.this.close();
			}
		};
		outputStream = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] data, int offset, int length) throws IOException {
				while(length > 0) {
					try {
						// Called once per cell, before the cell is built, so window is charged one
						// cell at a time.
						circuit.io.takePackageWindow(StreamImpl.this);
					} catch(InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new InterruptedIOException();
					}
					// Checked after the wait because close may happen while this thread is
					// blocked.
					if(isClosed)
						throw new IOException("Stream closed");
					// 509 − 11 = 498 data bytes per cell, so writing 1200 bytes sends cells of
					// 498, 498 and 204.
					final int n = Math.min(length, RelayCellImpl.PAYLOAD_LEN - RelayCellImpl.HEADER_SIZE);
					final RelayCellImpl cell = new RelayCellImpl(circuit.getFinalCircuitNode(), circuit.io.circuitId, streamId, 2, false);
					cell.cellBuffer.put(data, offset, n);
					circuit.io.sendRelayCellTo(cell, cell.circuitNode);
					offset += n;
					length -= n;
				}
			}

			@Override
			public void close() {
				StreamImpl.this.close();
			}
		};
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
		// The test and set share one lock, so END is sent only once even when both streams or
		// several threads call close.
		synchronized(this) {
			if(isClosed)
				return;
			isClosed = true;
		}
		if(circuit.io != null) {
			final RelayCellImpl end = new RelayCellImpl(circuit.getFinalCircuitNode(), circuit.io.circuitId, streamId, 3, false);
			end.putByte(6);
			circuit.io.sendRelayCellTo(end, end.circuitNode);
			// Wakes threads waiting on the io monitor, such as a writer blocked for window, so
			// they see isClosed.
			synchronized(circuit.io) {
				circuit.io.notifyAll();
			}
		}
		// A reader blocked in take() wakes on this END with reason 6 and gets -1 instead of
		// waiting forever.
		cells.add(circuit.localCell(3, streamId, 6));
		circuit.removeStream(this);
	}

	@Override
	public String toString() {
		return "[Stream " + streamId + " on " + circuit + "]";
	}
}
