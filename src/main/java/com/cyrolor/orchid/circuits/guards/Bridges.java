package com.cyrolor.orchid.circuits.guards;

import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.config.TorConfigBridgeLine;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.directory.downloader.DirectoryDownloaderImpl;
import com.cyrolor.orchid.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.tellerex.rakkyo.PostedTask;

/**
 * The configured bridges used as first hops. Each bridge's descriptor is fetched by a
 * PostedTask kind 1 task; those whose descriptor matches go into {@link #bridgeRouters}.
 */
public final class Bridges {

	public static final Logger logger = new Logger(Bridges.class);

	public final TorConfigImpl config;
	public final DirectoryDownloaderImpl directoryDownloader;
	public final Object lock = new Object();
	public final List<BridgeRouterImpl> bridgeRouters = new ArrayList<>();
	public final AtomicInteger outstandingDownloadTasks = new AtomicInteger();
	public boolean bridgesInitialized;
	public boolean bridgesInitializing;
	public final ExecutorService executor = Executors.newCachedThreadPool();

	public Bridges(TorConfigImpl config, DirectoryDownloaderImpl directoryDownloader) {
		this.config = config;
		this.directoryDownloader = directoryDownloader;
	}

	/** Starts the descriptor downloads, once. */
	public void initializeBridges() {
		synchronized(lock) {
			if(bridgesInitializing || bridgesInitialized)
				return;
			bridgesInitializing = true;
		}
		final List<TorConfigBridgeLine> lines = new ArrayList<>(config.bridgeLines);
		outstandingDownloadTasks.set(lines.size());
		if(lines.isEmpty())
			synchronized(lock) {
				bridgesInitialized = true;
			}
		for(final TorConfigBridgeLine line : lines)
			executor.execute(new PostedTask(this, new BridgeRouterImpl(line), 1));
	}

	/** A random usable bridge, waiting for the downloads if none is known yet. */
	public BridgeRouterImpl chooseBridge() throws InterruptedException {
		initializeBridges();
		synchronized(lock) {
			while(bridgeRouters.isEmpty()) {
				if(bridgesInitialized)
					throw new TorException("No usable bridge");
				lock.wait();
			}
			return bridgeRouters.get((int) (Math.random() * bridgeRouters.size()));
		}
	}
}
