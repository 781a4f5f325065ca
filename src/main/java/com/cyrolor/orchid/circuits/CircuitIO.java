package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.circuits.cells.RelayCellImpl;
import com.cyrolor.orchid.connections.ConnectionImpl;
import com.cyrolor.orchid.logging.Logger;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A circuit's link and id: relay cells out (encrypted for each hop) and control cells in. Its
 * monitor guards the sending order and the circuit's package window (tor-spec 7.3).
 */
public final class CircuitIO {

	public static final Logger logger = new Logger(CircuitIO.class);

	public final CircuitImpl circuit;
	public final ConnectionImpl connection;
	public final int circuitId;
	public final LinkedBlockingQueue<RelayCellImpl> relayCellResponseQueue = new LinkedBlockingQueue<>();
	/** CREATED_FAST and CREATED2 payloads; an empty one once the circuit is destroyed. */
	public final LinkedBlockingQueue<byte[]> createdQueue = new LinkedBlockingQueue<>();
	public int packageWindow = 1000;
	public int deliverWindow = 1000;

	public CircuitIO(CircuitImpl circuit, ConnectionImpl connection, int circuitId) {
		this.circuit = circuit;
		this.connection = connection;
		this.circuitId = circuitId;
	}

	/** Sets the digest, encrypts the cell from the target hop back to the first and sends it. */
	public synchronized void sendRelayCellTo(RelayCellImpl cell, CircuitNodeImpl targetNode) {
		final byte[] payload = cell.getPayload();
		// Padding: four zero bytes, then random ones.
		final int padding = cell.cellBuffer.position() + 4;
		if(padding < payload.length) {
			final byte[] random = new byte[payload.length - padding];
			ConnectionImpl.random.nextBytes(random);
			System.arraycopy(random, 0, payload, padding, random.length);
		}
		targetNode.updateForwardDigest(payload);
		for(CircuitNodeImpl node = targetNode; node != null; node = node.previousNode)
			node.encryptForwardCell(payload);
		connection.sendCell(circuitId, cell.isRelayEarly ? 9 : 3, payload);
	}

	/** A cell from the link for this circuit: decrypted, then queued or given to its stream. */
	public void deliverCell(int command, byte[] payload) {
		if(command == 6 || command == 11) {
			createdQueue.add(payload);
		} else if(command == 4) {
			logger.debug("DESTROY (reason " + payload[0] + ") for " + circuit);
			circuit.destroyCircuit(false);
		} else if(command == 3 || command == 9) {
			CircuitNodeImpl node = null;
			for(final CircuitNodeImpl n : circuit.nodeList) {
				if(n.decryptBackwardCell(payload)) {
					node = n;
					break;
				}
			}
			if(node == null) {
				logger.info("Relay cell not recognized by any hop of " + circuit + ": closing it");
				circuit.destroyCircuit(true);
				return;
			}
			deliverRelayCell(new RelayCellImpl(node, circuitId, payload));
		}
	}

	public void deliverRelayCell(RelayCellImpl cell) {
		final int command = cell.relayCommand;
		if(command == 2 && --deliverWindow <= 900) {
			// An authenticated (version 1) SENDME with the digest of the cell that triggered it.
			deliverWindow += 100;
			final RelayCellImpl sendme = new RelayCellImpl(cell.circuitNode, circuitId, 0, 5, false);
			sendme.putByte(1);
			sendme.putShort(20);
			sendme.putByteArray(cell.circuitNode.getBackwardDigest());
			sendRelayCellTo(sendme, cell.circuitNode);
		}
		if(cell.streamId != 0) {
			final StreamImpl stream = circuit.streamMap.get(cell.streamId);
			if(stream == null)
				return;
			if(command == 5) {
				synchronized(this) {
					stream.packageWindow += 50;
					notifyAll();
				}
				return;
			}
			if(command == 3) {
				synchronized(this) {
					stream.isClosed = true;
					notifyAll(); // a writer waiting in takePackageWindow sees the END
				}
				circuit.removeStream(stream);
			}
			stream.cells.add(cell);
		} else if(command == 5) {
			synchronized(this) {
				packageWindow += 100;
				notifyAll();
			}
		} else if(command == 9) {
			logger.debug("TRUNCATED for " + circuit);
			circuit.destroyCircuit(true);
		} else if(command != 10) {
			relayCellResponseQueue.add(cell);
		}
	}

	/** Takes a cell from the circuit's and the stream's package windows, waiting for SENDMEs. */
	public synchronized void takePackageWindow(StreamImpl stream) throws InterruptedException {
		while((packageWindow <= 0 || stream.packageWindow <= 0) && !stream.isClosed)
			wait();
		packageWindow--;
		stream.packageWindow--;
	}
}
