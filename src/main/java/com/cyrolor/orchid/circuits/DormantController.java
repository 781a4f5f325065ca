package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.crypto.ASN1Parser;
import com.cyrolor.orchid.data.Timestamp;
import com.cyrolor.orchid.directory.downloader.DirectoryDownloadTask;
import com.cyrolor.orchid.directory.downloader.DirectoryDownloaderImpl;
import com.cyrolor.orchid.logging.Logger;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** Switches the client in and out of dormant mode, in which no
 *  circuits are built and no directory information is downloaded,
 *  and notifies listeners of each change. */
public final class DormantController {
	
	public static final Logger logger = new Logger(DormantController.class);
	
	public static final ASN1Parser MONOTONIC = new ASN1Parser(5);
	
	public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
	public volatile boolean dormant;
	
	public final Object lock = new Object();
	public final TorConfigImpl config;
	public final Timestamp hooks;
	public final ASN1Parser clock;
	public volatile long lastActivity;
	
	public DormantController(final TorConfigImpl config, final Timestamp hooks) {
		this.config = config;
		this.hooks = hooks;
		// lastActivity starts at construction. A requireInactive call therefore cannot succeed
		// until the dormant timeout has passed since then.
		this.clock = MONOTONIC;
		this.lastActivity = this.clock.millis();
	}
	
	/** Notified after each change of the dormant state. */
	public interface Listener {
		void onDormantChanged(boolean dormant);
	}
	
	/** Enters dormant mode through {@link #hooks}, or wakes up the
	 *  connection cache, the directory downloader and circuit creation. */
	public final void runHook(final boolean dormant) {
		try {
			if(dormant) {
				this.hooks.enterDormant();
			} else {
				// A failed cast is a RuntimeException, caught below and logged.
				final CircuitManagerImpl circuitManager = (CircuitManagerImpl) this.hooks.date;
				circuitManager.connectionCache.setDormant(false);
				final DirectoryDownloaderImpl directoryDownloader = circuitManager.directoryDownloader;
				// This takes the downloader monitor first and then sleepLock. Other code taking
				// both must use the same order to avoid deadlock.
				synchronized(directoryDownloader) {
					directoryDownloader.isDormant = false;
					final DirectoryDownloadTask downloadTask = directoryDownloader.downloadTask;
					if(downloadTask != null) {
						synchronized(downloadTask.sleepLock) {
							downloadTask.isDormant = false;
							// Wakes any thread waiting on sleepLock, so it can see the cleared
							// flag at once.
							downloadTask.sleepLock.notifyAll();
						}
					}
				}
				// Restart periodic circuit creation if it is not running
				final ReentrantLock circuitLock = circuitManager.lock;
				circuitLock.lock();
				try {
					// Skips the reschedule while the earlier schedule is still running, so there
					// is never more than one.
					if(circuitManager.isBuilding) {
						final Future future = circuitManager.circuitCreationFuture;
						if(future == null || future.isDone())
							circuitManager.circuitCreationFuture = circuitManager.scheduledExecutor.scheduleAtFixedRate(
									circuitManager.circuitCreationTask, 0L, 1000L, TimeUnit.MILLISECONDS);
					}
				} finally {
					circuitLock.unlock();
				}
			}
		} catch(final RuntimeException ex) {
			// Runtime exceptions are logged rather than thrown, so setDormant still completes and
			// notifies listeners.
			logger.warn("Unexpected exception " + (dormant
					? "becoming dormant"
					: "waking up") + ": " + ex, ex);
		}
	}
	
	/** Update {@link #dormant}, notifying both hooks and listeners.
	 *  With {@code requireInactive}, nothing changes unless the dormant
	 *  client timeout has passed since the last activity. */
	public final boolean setDormant(final String source, final boolean dormant, final boolean requireInactive) {
		synchronized(this.lock) {
			if(this.dormant == dormant)
				return false; // Already there
			// Both the clock difference and dormantClientTimeout are compared in the clock's
			// millisecond units.
			if(requireInactive && this.clock.millis() - this.lastActivity < this.config.dormantClientTimeout)
				return false;
			// The state is set before the hook runs. A failing hook does not revert it.
			this.dormant = dormant;
			if(dormant) {
				logger.info("Becoming dormant (" + source + "): no circuits are built and no directory information is downloaded until the next request");
				runHook(true);
			} else {
				// Waking resets the activity time, so a requireInactive call cannot make the
				// client dormant again until the timeout passes.
				this.lastActivity = this.clock.millis();
				logger.info("Waking up from dormant mode (" + source + ")");
				runHook(false);
			}
		}
		// Listeners run outside the lock with this call's value. Changes from concurrent calls may
		// therefore reach them out of order.
		for(final Listener listener : this.listeners) {
			try {
				// A throwing listener is logged and does not stop the rest.
				listener.onDormantChanged(dormant);
			} catch(final RuntimeException ex) {
				logger.warn("Unexpected exception in a dormant listener: " + ex, ex);
			}
		}
		// Returns true only when the state actually changed.
		return true;
	}
}
