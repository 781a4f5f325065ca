package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.CircuitInfo;
import com.cyrolor.orchid.InternalCircuit;
import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.TorException;

/**
 * A 3-hop circuit for onion services; {@link #type} (see {@link InternalCircuitTypes}): 1 unused, 2 introduction, 3 HSDir, 4 rendezvous to a service.
 */
public final class InternalCircuitImpl extends CircuitImpl implements InternalCircuit {

	public int type = 1;

	public InternalCircuitImpl(CircuitManagerImpl circuitManager) {
		super(circuitManager);
	}

	/** Extends the unused circuit to the target (introduction point or HSDir). */
	@Override
	public void cannibalizeTo(Router target) {
		// A relay refuses to extend to itself: a last hop that is the target already is at it.
		if(getFinalCircuitNode().router.getIdentityHash().equals(target.getIdentityHash()))
			return;
		try {
			extendTo(target);
		} catch(TorException e) {
			destroyCircuit(true);
			throw e;
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			destroyCircuit(true);
			throw new TorException("Interrupted extending to " + target);
		}
	}

	@Override
	public CircuitInfo.Purpose getPurpose() {
		switch(type) {
		case 2:
			return CircuitInfo.Purpose.HS_CLIENT_INTRO;
		case 3:
			return CircuitInfo.Purpose.HS_CLIENT_HSDIR;
		case 4:
			return CircuitInfo.Purpose.HS_CLIENT_REND;
		default:
			return CircuitInfo.Purpose.INTERNAL;
		}
	}
}
