package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.CircuitInfo;

/** A one-hop circuit to a directory server (or a bridge), for BEGIN_DIR streams. */
public final class DirectoryCircuitImpl extends CircuitImpl {

	public DirectoryCircuitImpl(CircuitManagerImpl circuitManager) {
		super(circuitManager);
	}

	@Override
	public CircuitInfo.Purpose getPurpose() {
		return CircuitInfo.Purpose.DIRECTORY;
	}
}
