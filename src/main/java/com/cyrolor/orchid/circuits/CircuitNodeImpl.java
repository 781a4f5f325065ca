package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.misc.TrafficCounter;

/**
 * One hop: its router (null for an onion service's hop) and its relay crypto, a TrafficCounter
 * from the key material (digests and AES-CTR ciphers, tor-spec 5.2.2).
 */
public final class CircuitNodeImpl {

	public final Router router;
	public final CircuitNodeImpl previousNode;
	public final TrafficCounter crypto;

	public CircuitNodeImpl(Router router, CircuitNodeImpl previousNode, TrafficCounter crypto) {
		this.router = router;
		this.previousNode = previousNode;
		this.crypto = crypto;
	}

	/** Adds the cell's payload to the forward digest and sets its digest field. */
	public void updateForwardDigest(byte[] payload) {
		throw new UnsupportedOperationException("step 4");
	}

	public void encryptForwardCell(byte[] payload) {
		throw new UnsupportedOperationException("step 4");
	}

	/** Decrypts one layer; true if the cell is recognized at this hop and its digest matches. */
	public boolean decryptBackwardCell(byte[] payload) {
		throw new UnsupportedOperationException("step 4");
	}

	@Override
	public String toString() {
		return "|" + router + "|";
	}
}
