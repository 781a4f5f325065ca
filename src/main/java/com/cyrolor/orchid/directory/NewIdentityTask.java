package com.cyrolor.orchid.directory;

import com.cyrolor.orchid.circuits.CircuitManagerImpl;
import com.cyrolor.orchid.circuits.NewIdentityLimiter;

import java.util.concurrent.TimeUnit;

/**
 * Runnables, by kind: 1 applies a new identity to the circuit manager (the limiter's action),
 * 2 applies the new identity a {@link NewIdentityLimiter} put off.
 */
public final class NewIdentityTask implements Runnable {

	public final Object owner;
	public final int kind;

	public NewIdentityTask(Object owner, int kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public void run() {
		switch(kind) {
		case 1:
			((CircuitManagerImpl) owner).newIdentity();
			return;
		default:
			final NewIdentityLimiter limiter = (NewIdentityLimiter) owner;
			synchronized(limiter.lock) {
				limiter.pending = null;
				limiter.applied = true;
				limiter.lastApplied = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
			}
			limiter.action.run();
		}
	}
}
