/*
 * Keeps bootstrap progress as the highest accepted event code, ignoring codes at or below it and
 * codes above 100. Each accepted step is logged and passed to every listener, and at 100 each
 * listener is also told that initialization is complete. A listener that throws is logged, and the
 * rest are still called.
 */
package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.TorInitializationListener;
import com.cyrolor.orchid.logging.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bootstrap progress (5 starting .. 100 done, see RandomSet.purposeToEventCode); it only moves
 * forward, and each step is told to the listeners.
 */
public final class TorInitializationTracker {

	public static final Logger logger = new Logger(TorInitializationTracker.class);

	public final CopyOnWriteArrayList<TorInitializationListener> listeners = new CopyOnWriteArrayList<>();
	public int bootstrapState;

	public void addListener(TorInitializationListener listener) {
		// A listener that is already registered is not added twice, so it is not notified twice.
		listeners.addIfAbsent(listener);
	}

	public void notifyEvent(int eventCode) {
		synchronized(this) {
			// Only the check and update are under the lock, and listeners run outside it. With the
			// state at 50, an event of 40 is dropped and an event of 80 is accepted.
			if(eventCode <= bootstrapState || eventCode > 100)
				return;
			bootstrapState = eventCode;
		}
		logger.info("Bootstrapped " + eventCode + "%");
		for(final TorInitializationListener listener : listeners) {
			try {
				listener.initializationProgress(eventCode);
				if(eventCode == 100)
					listener.initializationCompleted();
			} catch(RuntimeException e) {
				logger.warn("Exception in an initialization listener: " + e, e);
			}
		}
	}
}
