/*
 * Keeps a pool of circuits and matches exit-stream requests to them. createCircuits runs every
 * second on the scheduled executor, and sooner after kick(). It counts ready exit and internal
 * circuits and launches builds on buildExecutor to keep two exit circuits and one internal circuit
 * ready. It also closes idle or long-dirty circuits and hands pending StreamExitRequests to
 * circuits through assignRequests. openExitStreamTo registers a request and blocks in
 * pendingExitStreams until complete() records a result and notifies the list's monitor.
 * startBuildingCircuits must run before requests are accepted; stopBuildingCircuits fails pending
 * requests and closes circuits.
 */
package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.CircuitInfo;
import com.cyrolor.orchid.CircuitManager;
import com.cyrolor.orchid.GuardInfo;
import com.cyrolor.orchid.InternalCircuit;
import com.cyrolor.orchid.OpenFailedException;
import com.cyrolor.orchid.RelayInfo;
import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.Stream;
import com.cyrolor.orchid.StreamConnectFailedException;
import com.cyrolor.orchid.circuits.guards.Bridges;
import com.cyrolor.orchid.circuits.guards.EntryGuards;
import com.cyrolor.orchid.circuits.guards.SampledGuard;
import com.cyrolor.orchid.circuits.hs.HiddenServiceManager;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.connections.ConnectionCacheImpl;
import com.cyrolor.orchid.dashboard.Dashboard;
import com.cyrolor.orchid.dashboard.DashboardRenderable;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.RandomSet;
import com.cyrolor.orchid.data.Timestamp;
import com.cyrolor.orchid.directory.NewIdentityTask;
import com.cyrolor.orchid.directory.DirectoryImpl;
import com.cyrolor.orchid.directory.downloader.DirectoryDownloaderImpl;
import com.cyrolor.orchid.logging.Logger;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.tellerex.rakkyo.RankComparator;

/**
 * Owns the circuits: builds exit and internal circuits ahead of need (the circuit-creation task,
 * every second), opens exit streams by request, the entry guards or bridges, dormant mode and
 * new identity.
 */
public final class CircuitManagerImpl implements CircuitManager, DashboardRenderable {

	public static final Logger logger = new Logger(CircuitManagerImpl.class);

	public final TorConfigImpl config;
	public final DirectoryImpl directory;
	public final ConnectionCacheImpl connectionCache;
	public final DirectoryDownloaderImpl directoryDownloader;
	public final TorInitializationTracker initializationTracker;
	public final CircuitPathChooser pathChooser;
	/**
	 * Shared by the scheduled task, build threads and callers; copy-on-write lets each of them
	 * iterate while others add or remove.
	 */
	public final List<CircuitImpl> activeCircuits = new CopyOnWriteArrayList<>();
	/** RandomSet(config, 0): the pending StreamExitRequests. */
	public final RandomSet pendingExitStreams;
	/**
	 * Orders startBuildingCircuits against stopBuildingCircuits.
	 */
	public final ReentrantLock lock = new ReentrantLock();
	/**
	 * A single thread, so the periodic runs and the kicks of createCircuits never overlap.
	 */
	public final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);
	public final Runnable circuitCreationTask;
	/**
	 * Stays null if the client is dormant at start.
	 */
	public ScheduledFuture circuitCreationFuture;
	/**
	 * Set in startBuildingCircuits; once cleared, openExitStreamTo refuses requests and
	 * createCircuits stops logging errors.
	 */
	public boolean isBuilding;
	public final DormantController dormantController;
	public final NewIdentityLimiter newIdentityLimiter;
	/** Builds circuits and opens streams. */
	public final ExecutorService buildExecutor = Executors.newCachedThreadPool();
	/** After a failed build, no circuit is built ahead of need before this time. */
	public volatile long nextPreemptiveBuild;
	public final HiddenServiceManager hiddenServices;

	public CircuitManagerImpl(TorConfigImpl config, DirectoryImpl directory, ConnectionCacheImpl connectionCache,
			DirectoryDownloaderImpl directoryDownloader, TorInitializationTracker initializationTracker) {
		this.config = config;
		this.directory = directory;
		this.connectionCache = connectionCache;
		this.directoryDownloader = directoryDownloader;
		this.initializationTracker = initializationTracker;
		this.pathChooser = new CircuitPathChooser(directory);
		this.pendingExitStreams = new RandomSet(config, 0);
		// The same Runnable is used for the periodic schedule and for kick().
		this.circuitCreationTask = this::createCircuits;
		this.dormantController = new DormantController(config, new Timestamp(this));
		this.newIdentityLimiter = new NewIdentityLimiter(scheduledExecutor, new NewIdentityTask(this, 1));
		directoryDownloader.circuitManager = this;
		this.hiddenServices = new HiddenServiceManager(this, directory);
	}

	/** Sets up the entry guards (or bridges) and schedules the circuit-creation task. */
	public void startBuildingCircuits() {
		lock.lock();
		try {
			pathChooser.buildHandler = config.useBridges ? new Bridges(config, directoryDownloader) : new EntryGuards(directory);
			isBuilding = true;
			// Updated under the guards' own lock, the lock getGuardInfos also takes.
			if(pathChooser.buildHandler instanceof EntryGuards)
				synchronized(((EntryGuards) pathChooser.buildHandler).lock) {
					((EntryGuards) pathChooser.buildHandler).update();
				}
			if(!dormantController.dormant)
				circuitCreationFuture = scheduledExecutor.scheduleAtFixedRate(circuitCreationTask, 0L, 1000L, TimeUnit.MILLISECONDS);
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
			// shutdownNow interrupts running builds and stream opens; openCircuit then destroys
			// its circuit.
			scheduledExecutor.shutdownNow();
			buildExecutor.shutdownNow();
		} finally {
			lock.unlock();
		}
		// The request set is iterated under the list's monitor, as in assignRequests; complete
		// re-enters that monitor, which is reentrant.
		synchronized(pendingExitStreams.list) {
			for(final Object r : (Set) pendingExitStreams.set)
				complete((StreamExitRequest) r, 5, null, new OpenFailedException("The Tor client is stopped"));
		}
		// Iterates a copy; markForClose lets circuits with streams finish them before closing.
		if(killCircuits)
			for(final CircuitImpl circuit : new ArrayList<>(activeCircuits))
				circuit.markForClose();
	}

	/** One run of the circuit-creation task: fails expired requests, opens pending streams,
	 *  keeps clean exit and internal circuits ready, closes dirty ones; enters dormant mode after
	 *  config.dormantClientTimeout without a request. */
	public void createCircuits() {
		try {
			// If the client is dormant, or this call puts it into dormant mode, the run does
			// nothing.
			if(dormantController.dormant || dormantController.setDormant("no request for " + config.dormantClientTimeout / 1000 + " s", true, true))
				return;
			final long now = System.currentTimeMillis();
			int exits = 0, internal = 0;
			// Until the directory is loaded the loop sees no circuits, so nothing is counted or
			// closed.
			for(final CircuitImpl c : directory.isLoaded ? activeCircuits : List.<CircuitImpl>of()) {
				// Only plain exit circuits and internal circuits are counted; directory circuits
				// and other subclasses are skipped.
				if(c.getClass() != CircuitImpl.class && !(c instanceof InternalCircuitImpl))
					continue;
				// A circuit carrying streams counts as activity, which postpones dormant mode.
				if(!c.streamMap.isEmpty())
					dormantController.lastActivity = dormantController.clock.millis();
				if(c.state == CircuitInfo.State.BUILDING && !c.nodeList.isEmpty())
					initializationTracker.notifyEvent(90);
				// A circuit counts as ready while building within the build timeout, so a build in
				// flight is not duplicated, or while open, clean and younger than the idle
				// timeout. An open circuit without streams that is clean and older than the idle
				// timeout, or dirty for at least maxCircuitDirtiness, is closed.
				if(c.state == CircuitInfo.State.BUILDING ? now - c.createdAt < config.circuitBuildTimeout
						: c.isConnected() && c.timestampDirty == 0 && now - c.createdAt < config.circuitIdleTimeout) {
					if(c instanceof InternalCircuitImpl)
						internal++;
					else
						exits++;
				} else if(c.isConnected() && c.streamMap.isEmpty() && (c.timestampDirty == 0 ? now - c.createdAt >= config.circuitIdleTimeout
						: now - c.timestampDirty >= config.maxCircuitDirtiness))
					c.markForClose();
			}
			// nextPreemptiveBuild is 5 s after the last failed build, which keeps builds from
			// retrying every second.
			if(directory.isLoaded && now >= nextPreemptiveBuild) {
				// With exits = 0 two builds start, with 1 one, with 2 or more none; port 80
				// chooses the exit path.
				for(int i = exits; i < 2; i++)
					launchBuild(new CircuitImpl(this), 80);
				if(internal == 0)
					launchBuild(new InternalCircuitImpl(this), 0);
			}
			assignRequests(now);
		} catch(RuntimeException e) {
			if(isBuilding) // a run under way at stop finds the executors shut down
				logger.warn("Unexpected exception creating circuits: " + e, e);
		}
	}

	/** Gives each pending request a circuit for its stream, or builds one for it (at most one a
	 *  second). */
	@SuppressWarnings("unchecked")
	public void assignRequests(long now) {
		// The set is walked under the list's monitor, the same monitor complete() notifies.
		synchronized(pendingExitStreams.list) {
			for(final StreamExitRequest r : (Set<StreamExitRequest>) pendingExitStreams.set) {
				synchronized(r.requestCompletionLock) {
					// Skips requests that are completed (status other than 1) or already attached
					// to a circuit with an open in progress.
					if(r.completionStatus != 1 || r.attached)
						continue;
				}
				// A request unserved for longer than circuitBuildTimeout fails with a
				// TimeoutException, which openExitStreamTo rethrows as is.
				if(now - r.createdAt > config.circuitBuildTimeout) {
					complete(r, 5, null, new TimeoutException("No circuit for " + r + " in time"));
					continue;
				}
				// circuitFor marks a clean circuit dirty at once, so later requests in this pass
				// get it only with the same isolation key.
				final CircuitImpl c = circuitFor(r, now);
				if(c != null) {
					// attached makes later runs skip the request while openStream works on it.
					synchronized(r.requestCompletionLock) {
						r.circuit = c;
						r.attached = true;
					}
					// openExit blocks up to circuitStreamTimeout, so it runs on buildExecutor
					// rather than the single scheduler thread.
					buildExecutor.execute(() -> openStream(c, r));
				} else if(directory.isLoaded && (r.buildingCircuit == null || (r.buildingCircuit.state != CircuitInfo.State.BUILDING && now - r.buildingCircuit.createdAt >= 1000L)))
					launchBuild(r.buildingCircuit = new CircuitImpl(this), r.port);
			}
		}
	}

	/** An open exit circuit accepting the port: one already carrying the request's isolation key
	 *  and not dirty too long, else a clean one, which takes the key. */
	public CircuitImpl circuitFor(StreamExitRequest r, long now) {
		CircuitImpl clean = null;
		for(final CircuitImpl c : activeCircuits) {
			// Skips circuits that are not plain exits, are not open, are the circuit this request
			// was last given, or end at an exit rejecting the port.
			if(c.getClass() != CircuitImpl.class || !c.isConnected() || c == r.circuit || !c.getFinalCircuitNode().router.exitPolicyAccepts(r.port))
				continue;
			// The first clean circuit is kept as a fallback; a dirty one within
			// maxCircuitDirtiness with an equal key (two nulls match) is returned at once and
			// preferred.
			if(c.timestampDirty == 0)
				clean = clean == null ? c : clean;
			else if(now - c.timestampDirty < config.maxCircuitDirtiness && Objects.equals(c.isolationKey, r.isolationKey))
				return c;
		}
		if(clean != null) {
			// Claiming the clean circuit gives it the request's key and a dirty time, so it no
			// longer counts as clean.
			clean.isolationKey = r.isolationKey;
			clean.timestampDirty = now;
		}
		return clean;
	}

	/** Opens the request's stream on the circuit; a failure is retried on another circuit twice. */
	public void openStream(CircuitImpl c, StreamExitRequest r) {
		final StreamImpl stream = c.createNewStream(false);
		// Result codes: 2 on success, 4 for StreamConnectFailedException, 5 for interruption, 3
		// for any other exception.
		int status = 2;
		Exception failure = null;
		try {
			stream.openExit(r.hostname, r.port, config.circuitStreamTimeout);
		} catch(StreamConnectFailedException e) {
			status = 4;
			failure = e;
		} catch(InterruptedException e) {
			status = 5;
			failure = e;
		} catch(Exception e) {
			status = 3;
			failure = e;
		}
		if(status != 2) {
			// Removing the failed stream may also destroy the circuit if it is CLOSING.
			c.removeStream(stream);
			logger.info("Stream for " + r + " failed on " + c + ": " + failure);
			// Once retryCount reaches 2, the status becomes 5 whatever the cause.
			if(r.retryCount >= 2)
				status = 5;
		}
		complete(r, status, status == 2 ? stream : null, failure);
	}

	public void complete(StreamExitRequest r, int status, Stream stream, Exception failure) {
		// The result fields change together under the request's lock, so a reader never sees a
		// mix.
		synchronized(r.requestCompletionLock) {
			r.completionStatus = status;
			r.stream = stream;
			r.failure = failure;
		}
		// Wakes threads waiting on the pending list's monitor so they can see the result.
		synchronized(pendingExitStreams.list) {
			pendingExitStreams.list.notifyAll();
		}
	}

	public void launchBuild(CircuitImpl circuit, int port) {
		// Registered before the build starts, so createCircuits counts it as BUILDING and launches
		// no duplicate.
		activeCircuits.add(circuit);
		buildExecutor.execute(() -> buildCircuit(circuit, port));
	}

	/** Builds the circuit on a path to an exit accepting the port (or an internal path), and
	 *  tells the entry guards how their hop fared. The first exit circuit completes bootstrap. */
	public void buildCircuit(CircuitImpl circuit, int port) {
		List<Router> path = null;
		try {
			// A failure to choose a path is caught below like a failed open.
			path = circuit instanceof InternalCircuitImpl ? pathChooser.chooseInternalPath() : pathChooser.chooseExitPath(port);
			initializationTracker.notifyEvent(80);
			circuit.openCircuit(path);
			logger.debug("Opened " + circuit);
			if(!(circuit instanceof InternalCircuitImpl))
				initializationTracker.notifyEvent(100);
		} catch(Exception e) {
			logger.info("Building a circuit through " + path + " failed: " + e.getMessage());
			// Pauses preemptive builds for 5000 ms after any failure.
			nextPreemptiveBuild = System.currentTimeMillis() + 5000L;
			// If path choice failed, openCircuit never ran and the circuit is still BUILDING; this
			// marks it FAILED and removes it in every failure case.
			circuit.state = CircuitInfo.State.FAILED;
			activeCircuits.remove(circuit);
		}
		// The guard is marked good when the circuit opened, and bad only when not even the first
		// hop was built; a failure at a later hop leaves the guard unmarked.
		if(path != null && pathChooser.buildHandler instanceof EntryGuards && (circuit.isConnected() || circuit.nodeList.isEmpty()))
			((EntryGuards) pathChooser.buildHandler).markGuard(path.get(0), circuit.isConnected());
		// Wakes getCleanInternalCircuit, which waits on this object's monitor.
		synchronized(this) {
			notifyAll();
		}
		// Lets pending requests use the new circuit, or launch replacements, without waiting for
		// the next tick.
		kick();
	}

	/** Runs the circuit-creation task soon. */
	public void kick() {
		try {
			// A kick after stop finds the executor shut down; the rejection is ignored.
			scheduledExecutor.schedule(circuitCreationTask, 20L, TimeUnit.MILLISECONDS);
		} catch(RejectedExecutionException e) {
		}
	}

	/** A request counts as activity: it wakes the client from dormant mode. */
	public void noteActivity() {
		dormantController.setDormant("request", false, false);
		dormantController.lastActivity = dormantController.clock.millis();
	}

	/** Wakes from dormant mode, then waits for a stream to host:port on a circuit whose
	 *  isolation key matches. */
	@Override
	public Stream openExitStreamTo(int port, String hostname, String isolationKey) throws InterruptedException, TimeoutException, OpenFailedException {
		if(!isBuilding)
			throw new OpenFailedException("The Tor client is stopped");
		noteActivity();
		// Host names ending in .onion, in any letter case, go to the hidden service manager
		// instead of an exit.
		if(hostname.toLowerCase(Locale.ROOT).endsWith(".onion"))
			return hiddenServices.openStream(hostname, port, isolationKey);
		final StreamExitRequest request = new StreamExitRequest(hostname, port, isolationKey);
		// Assignment then starts in about 20 ms instead of at the next one-second tick.
		kick();
		try {
			return pendingExitStreams.openExitStreamByRequest(request);
		} catch(OpenFailedException e) {
			// A timeout recorded by assignRequests is thrown as the TimeoutException itself; any
			// other recorded failure becomes the cause unless one is already set.
			if(request.failure instanceof TimeoutException)
				throw (TimeoutException) request.failure;
			if(request.failure != null && e.getCause() == null)
				e.initCause(request.failure);
			throw e;
		}
	}

	/** Hands out a clean open internal circuit (it becomes dirty), building one if none is. */
	@Override
	public InternalCircuit getCleanInternalCircuit() throws InterruptedException, TimeoutException {
		noteActivity();
		final long deadline = System.currentTimeMillis() + config.circuitBuildTimeout;
		// The monitor is held while scanning; wait releases it so buildCircuit can notify.
		synchronized(this) {
			while(true) {
				boolean building = false;
				for(final CircuitImpl c : activeCircuits) {
					if(!(c instanceof InternalCircuitImpl))
						continue;
					// Setting timestampDirty claims the circuit; createCircuits then no longer
					// counts it and builds a replacement.
					if(c.isConnected() && c.timestampDirty == 0) {
						c.timestampDirty = System.currentTimeMillis();
						return (InternalCircuit) c;
					}
					building |= c.state == CircuitInfo.State.BUILDING;
				}
				final long now = System.currentTimeMillis();
				// Only starts a build when no internal circuit is building, the directory is
				// loaded and the failure pause is over.
				if(!building && directory.isLoaded && now >= nextPreemptiveBuild)
					launchBuild(new InternalCircuitImpl(this), 0);
				if(now >= deadline)
					throw new TimeoutException("No internal circuit in time");
				// Waits at most 1000 ms before rescanning: with 3500 ms left it waits 1000, with
				// 400 ms left only 400.
				wait(Math.min(deadline - now, 1000L));
			}
		}
	}

	/** Marks every circuit dirty so new streams get new circuits (the limiter's action). */
	public void newIdentity() {
		logger.info("New identity: new streams will use new circuits");
		// A dirty time maxCircuitDirtiness in the past makes circuitFor reject a circuit and lets
		// createCircuits close it once it has no streams.
		final long dirty = System.currentTimeMillis() - config.maxCircuitDirtiness;
		// Only clean circuits or circuits dirtied more recently are moved back; circuits already
		// older keep their time.
		for(final CircuitImpl c : activeCircuits)
			if(c.timestampDirty == 0 || c.timestampDirty > dirty)
				c.timestampDirty = dirty;
		kick();
	}

	public List<CircuitInfo> getCircuitInfos() {
		final long now = System.currentTimeMillis();
		final List<CircuitInfo> infos = new ArrayList<>();
		for(final CircuitImpl c : activeCircuits) {
			final List<RelayInfo> path = new ArrayList<>();
			for(final CircuitNodeImpl n : c.nodeList)
				if(n.router != null)
					path.add(relayInfo(n.router.getIdentityHash(), n.router.getNickname(), n.router));
			final long dirty = c.timestampDirty;
			// A dirty circuit shows at least 1 second: dirty 400 ms ago gives 400 / 1000 = 0,
			// raised to 1, so only clean circuits show 0.
			infos.add(new CircuitInfo(c.getPurpose(), c.state, path, c.streamMap.size(), dirty == 0 ? 0 : (int) Math.max(1, (now - dirty) / 1000), c.isolationKey != null));
		}
		return infos;
	}

	public RelayInfo relayInfo(HexDigest identity, String nickname, Router router) {
		// Either argument may be null; the identity or country is then null.
		return new RelayInfo(identity == null ? null : identity.toString(), nickname, router == null ? null : router.getCountryCode());
	}

	/** The sampled guards, by {@link RankComparator} kind 1; none with bridges. */
	public List<GuardInfo> getGuardInfos() {
		final List<GuardInfo> infos = new ArrayList<>();
		if(!(pathChooser.buildHandler instanceof EntryGuards))
			return infos;
		final EntryGuards guards = (EntryGuards) pathChooser.buildHandler;
		final List<SampledGuard> sampled;
		// Updated and copied under the guards' lock; sorting happens on the copy, outside the
		// lock.
		synchronized(guards.lock) {
			guards.update();
			sampled = new ArrayList<>(guards.sampled);
		}
		sampled.sort(new RankComparator(1));
		for(final SampledGuard g : sampled)
			infos.add(new GuardInfo(relayInfo(g.identity, g.nickname, directory.getRouterByIdentity(g.identity)), g.primary, g.confirmedIndex >= 0, g.listed, g.reachable, g.sampledOn, g.confirmedOn));
		return infos;
	}

	/** One line per circuit; flag 1 adds its stream count, 2 its streams, 4 its path. */
	@Override
	public void dashboardRender(Dashboard dashboard, PrintWriter writer, int flags) {
		// Lines end in CRLF.
		writer.print("Circuits: " + activeCircuits.size() + "\r\n");
		for(final CircuitImpl c : activeCircuits) {
			writer.print("  " + c.getPurpose() + " " + c.state + (c.io == null ? "" : " id " + c.io.circuitId));
			if((flags & 1) != 0)
				writer.print(" streams " + c.streamMap.size());
			if((flags & 4) != 0)
				for(final CircuitNodeImpl n : c.nodeList)
					if(n.router != null)
						writer.print(" " + n.router.getNickname());
			writer.print("\r\n");
			if((flags & 2) != 0)
				for(final StreamImpl s : c.streamMap.values())
					writer.print("    " + s + "\r\n");
		}
	}
}
