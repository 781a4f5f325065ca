package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.circuits.cells.RelayCellImpl;
import com.cyrolor.orchid.connections.ConnectionImpl;

import java.util.concurrent.LinkedBlockingQueue;

/** A circuit's link and id: relay cells out (encrypted for each hop) and control cells in. */
public final class CircuitIO {

	public final CircuitImpl circuit;
	public final ConnectionImpl connection;
	public final int circuitId;
	public final LinkedBlockingQueue<RelayCellImpl> relayCellResponseQueue = new LinkedBlockingQueue<>();

	public CircuitIO(CircuitImpl circuit, ConnectionImpl connection, int circuitId) {
		this.circuit = circuit;
		this.connection = connection;
		this.circuitId = circuitId;
	}

	/** Sets the digest, encrypts the cell from the target hop back to the first and sends it. */
	public void sendRelayCellTo(RelayCellImpl cell, CircuitNodeImpl targetNode) {
		throw new UnsupportedOperationException("step 4");
	}

	/** A cell from the link for this circuit: decrypted, then queued or given to its stream. */
	public void deliverCell(int command, byte[] payload) {
		throw new UnsupportedOperationException("step 4");
	}
}
