package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.CircuitInfo;
import com.cyrolor.orchid.CircuitManager;
import com.cyrolor.orchid.GuardInfo;
import com.cyrolor.orchid.InternalCircuit;
import com.cyrolor.orchid.OpenFailedException;
import com.cyrolor.orchid.Stream;
import com.cyrolor.orchid.circuits.guards.Bridges;
import com.cyrolor.orchid.circuits.guards.EntryGuards;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.connections.ConnectionCacheImpl;
import com.cyrolor.orchid.data.RandomSet;
import com.cyrolor.orchid.data.Timestamp;
import com.cyrolor.orchid.directory.DescriptorCache$1;
import com.cyrolor.orchid.directory.DirectoryImpl;
import com.cyrolor.orchid.directory.downloader.DirectoryDownloaderImpl;
import com.cyrolor.orchid.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Owns the circuits: builds exit and internal circuits ahead of need (the circuit-creation task,
 * every second), opens exit streams by request, the entry guards or bridges, dormant mode and
 * new identity.
 */
public final class CircuitManagerImpl implements CircuitManager {

	public static final Logger logger = new Logger(CircuitManagerImpl.class);

	public final TorConfigImpl config;
	public final DirectoryImpl directory;
	public final ConnectionCacheImpl connectionCache;
	public final DirectoryDownloaderImpl directoryDownloader;
	public final TorInitializationTracker initializationTracker;
	public final CircuitPathChooser pathChooser;
	public final List<CircuitImpl> activeCircuits = new CopyOnWriteArrayList<>();
	/** RandomSet(config, 0): the pending StreamExitRequests. */
	public final RandomSet pendingExitStreams;
	public final ReentrantLock lock = new ReentrantLock();
	public final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);
	public final Runnable circuitCreationTask;
	public ScheduledFuture circuitCreationFuture;
	public boolean isBuilding;
	public final DormantController dormantController;
	public final NewIdentityLimiter newIdentityLimiter;

	public CircuitManagerImpl(TorConfigImpl config, DirectoryImpl directory, ConnectionCacheImpl connectionCache,
			DirectoryDownloaderImpl directoryDownloader, TorInitializationTracker initializationTracker) {
		this.config = config;
		this.directory = directory;
		this.connectionCache = connectionCache;
		this.directoryDownloader = directoryDownloader;
		this.initializationTracker = initializationTracker;
		this.pathChooser = new CircuitPathChooser(directory);
		this.pendingExitStreams = new RandomSet(config, 0);
		this.circuitCreationTask = this::createCircuits;
		this.dormantController = new DormantController(config, new Timestamp(this));
		this.newIdentityLimiter = new NewIdentityLimiter(scheduledExecutor, new DescriptorCache$1(this, 1));
		directoryDownloader.circuitManager = this;
	}

	/** Sets up the entry guards (or bridges) and schedules the circuit-creation task. */
	public void startBuildingCircuits() {
		lock.lock();
		try {
			pathChooser.buildHandler = config.useBridges ? new Bridges(config, directoryDownloader) : new EntryGuards(config, directory, connectionCache);
			isBuilding = true;
			if(!dormantController.dormant)
				circuitCreationFuture = scheduledExecutor.scheduleAtFixedRate(circuitCreationTask, 0L, 1000L, java.util.concurrent.TimeUnit.MILLISECONDS);
		} finally {
			lock.unlock();
		}
	}

	public void stopBuildingCircuits(boolean killCircuits) {
		lock.lock();
		try {
			isBuilding = false;
			if(circuitCreationFuture != null)
				circuitCreationFuture.cancel(false);
			scheduledExecutor.shutdownNow();
		} finally {
			lock.unlock();
		}
		if(killCircuits)
			for(final CircuitImpl circuit : new ArrayList<>(activeCircuits))
				circuit.markForClose();
	}

	/** One run of the circuit-creation task: fails expired requests, opens pending streams,
	 *  keeps clean exit and internal circuits ready, closes dirty ones. */
	public void createCircuits() {
		throw new UnsupportedOperationException("step 4");
	}

	/** Wakes from dormant mode, then waits for a stream to host:port on a circuit whose
	 *  isolation key matches. */
	@Override
	public Stream openExitStreamTo(int port, String hostname, String isolationKey) throws InterruptedException, TimeoutException, OpenFailedException {
		throw new UnsupportedOperationException("step 5");
	}

	@Override
	public InternalCircuit getCleanInternalCircuit() throws InterruptedException, TimeoutException {
		throw new UnsupportedOperationException("step 6");
	}

	/** A one-hop circuit for directory requests, open. */
	public DirectoryCircuitImpl openDirectoryCircuit() throws OpenFailedException {
		throw new UnsupportedOperationException("step 3");
	}

	/** Marks every circuit dirty so new streams get new circuits (the limiter's action). */
	public void newIdentity() {
		throw new UnsupportedOperationException("step 4");
	}

	public List<CircuitInfo> getCircuitInfos() {
		throw new UnsupportedOperationException("step 8");
	}

	public List<GuardInfo> getGuardInfos() {
		throw new UnsupportedOperationException("step 8");
	}
}
