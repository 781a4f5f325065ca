package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.CircuitInfo;
import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.circuits.cells.RelayCellImpl;
import com.cyrolor.orchid.logging.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A circuit: its hops, its link (io) and its streams. Exit circuits are CircuitImpl itself;
 * directory and internal circuits are the subclasses.
 */
public class CircuitImpl {

	public static final Logger logger = new Logger(CircuitImpl.class);

	public final CircuitManagerImpl circuitManager;
	public final List<CircuitNodeImpl> nodeList = new CopyOnWriteArrayList<>();
	public final Map<Integer, StreamImpl> streamMap = new ConcurrentHashMap<>();
	public CircuitIO io;
	public volatile CircuitInfo.State state = CircuitInfo.State.BUILDING;
	/** Set on the first stream; null while the circuit is clean. */
	public volatile String isolationKey;
	public volatile long timestampDirty;
	public final long createdAt = System.currentTimeMillis();

	public CircuitImpl(CircuitManagerImpl circuitManager) {
		this.circuitManager = circuitManager;
	}

	/** Rethrows the exception an open of a stream failed with, interrupts restoring the flag. */
	public static void processStreamOpenException(Exception e) {
		if(e instanceof InterruptedException)
			Thread.currentThread().interrupt();
		CircuitImpl.<RuntimeException>sneakyThrow(e);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	/** Builds the circuit through the path: CREATE2 to the first hop, EXTEND2 to the others. */
	public void openCircuit(List<Router> path) throws InterruptedException {
		throw new UnsupportedOperationException("step 4");
	}

	/** A new stream with a free id; directory streams carry BEGIN_DIR. */
	public StreamImpl createNewStream(boolean isDirectory) {
		throw new UnsupportedOperationException("step 3");
	}

	public void removeStream(StreamImpl stream) {
		streamMap.remove(stream.streamId);
	}

	public CircuitNodeImpl getFinalCircuitNode() {
		return nodeList.isEmpty() ? null : nodeList.get(nodeList.size() - 1);
	}

	/** The next control cell for this circuit, null after the stream timeout. */
	public RelayCellImpl receiveRelayCell() {
		try {
			return io.relayCellResponseQueue.poll(circuitManager.config.circuitStreamTimeout, TimeUnit.MILLISECONDS);
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/** Closed once its streams are done (at once if it has none). */
	public void markForClose() {
		throw new UnsupportedOperationException("step 4");
	}

	public boolean isConnected() {
		return state == CircuitInfo.State.OPEN;
	}

	public CircuitInfo.Purpose getPurpose() {
		return CircuitInfo.Purpose.GENERAL;
	}

	@Override
	public String toString() {
		return "Circuit " + (io == null ? "" : io.circuitId) + " " + state + " " + nodeList;
	}
}
