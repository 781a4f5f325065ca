package com.cyrolor.orchid.directory.downloader;

import com.cyrolor.orchid.RouterDescriptor;
import com.cyrolor.orchid.circuits.CircuitManagerImpl;
import com.cyrolor.orchid.circuits.TorInitializationTracker;
import com.cyrolor.orchid.circuits.guards.BridgeRouterImpl;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.directory.DirectoryImpl;

/** Starts and stops the {@link DirectoryDownloadTask} and makes single requests over
 *  directory circuits. */
public final class DirectoryDownloaderImpl {

	public final TorConfigImpl config;
	public final TorInitializationTracker initializationTracker;
	public CircuitManagerImpl circuitManager;
	public DirectoryDownloadTask downloadTask;
	public Thread downloadTaskThread;
	public boolean isDormant;

	public DirectoryDownloaderImpl(TorConfigImpl config, TorInitializationTracker initializationTracker) {
		this.config = config;
		this.initializationTracker = initializationTracker;
	}

	public synchronized void start(DirectoryImpl directory) {
		downloadTask = new DirectoryDownloadTask(this, directory);
		downloadTask.isDormant = isDormant;
		downloadTaskThread = new Thread(downloadTask, "Directory download");
		downloadTaskThread.setDaemon(true);
		downloadTaskThread.start();
	}

	public synchronized void stop() {
		if(downloadTask != null)
			downloadTask.stop();
		if(downloadTaskThread != null)
			downloadTaskThread.interrupt();
	}

	/** The server descriptor of a bridge, fetched from the bridge itself (/tor/server/authority). */
	public RouterDescriptor downloadBridgeDescriptor(BridgeRouterImpl bridge) throws DirectoryRequestFailedException {
		throw new UnsupportedOperationException("step 7");
	}
}
