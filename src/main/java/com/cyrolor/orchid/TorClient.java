package com.cyrolor.orchid;

import com.cyrolor.orchid.circuits.CircuitManagerImpl;
import com.cyrolor.orchid.circuits.TorInitializationTracker;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.connections.ConnectionCacheImpl;
import com.cyrolor.orchid.dashboard.Dashboard;
import com.cyrolor.orchid.directory.DirectoryImpl;
import com.cyrolor.orchid.directory.downloader.DirectoryDownloaderImpl;
import com.cyrolor.orchid.logging.Logger;
import com.cyrolor.orchid.misc.TrafficCounter;
import com.cyrolor.orchid.socks.SocksPortListenerImpl;

import java.util.List;

/**
 * The Tor client: configure {@link #config}, add listeners, {@link #start()}, hand the proxy
 * sockets to {@link #socksListener}, and {@link #stop()} when done.
 */
public final class TorClient {

	public static final Logger logger = new Logger(TorClient.class);

	public final TorConfigImpl config = new TorConfigImpl();
	public final TorInitializationTracker initializationTracker = new TorInitializationTracker();
	/** Bytes on the relay links and on the streams (AtomicLongs). */
	public final TrafficCounter trafficCounter = new TrafficCounter();
	public final ConnectionCacheImpl connectionCache;
	public final DirectoryImpl directory;
	public final DirectoryDownloaderImpl directoryDownloader;
	public final CircuitManagerImpl circuitManager;
	public final SocksPortListenerImpl socksListener;
	public final Dashboard dashboard = new Dashboard();
	public boolean isStarted;
	public boolean isStopped;

	public TorClient() {
		connectionCache = new ConnectionCacheImpl(trafficCounter);
		directory = new DirectoryImpl(config);
		directoryDownloader = new DirectoryDownloaderImpl(initializationTracker);
		circuitManager = new CircuitManagerImpl(config, directory, connectionCache, directoryDownloader, initializationTracker);
		socksListener = new SocksPortListenerImpl(config, circuitManager);
		dashboard.addRenderable(circuitManager);
		dashboard.addRenderable(connectionCache);
	}

	/** Loads the cached directory, starts the downloads and circuit building. */
	public synchronized void start() {
		if(isStarted)
			return;
		isStarted = true;
		logger.info("Starting Tor client (version " + ApplicationProperties.VERSION + ")");
		initializationTracker.notifyEvent(5);
		directory.loadFromStore();
		if(directory.isLoaded) // loaded from the cache: reported before circuit building reports 80
			initializationTracker.notifyEvent(50);
		circuitManager.startBuildingCircuits();
		directoryDownloader.start(directory);
		if(config.dashboardPort != 0) {
			try {
				dashboard.startListening(config.dashboardPort);
			} catch(java.io.IOException e) {
				logger.warn("Cannot start the dashboard: " + e, e);
			}
		}
	}

	public synchronized void stop() {
		if(!isStarted || isStopped)
			return;
		isStopped = true;
		socksListener.stop();
		circuitManager.stopBuildingCircuits(true);
		directoryDownloader.stop();
		connectionCache.close();
		dashboard.stopListening();
	}

	/** Leaves dormant mode: a request is about to be made. */
	public void ensureStarted() {
		circuitManager.dormantController.setDormant("request", false, false);
	}

	public List<CircuitInfo> getCircuits() {
		return circuitManager.getCircuitInfos();
	}

	public List<GuardInfo> getEntryGuards() {
		return circuitManager.getGuardInfos();
	}
}
