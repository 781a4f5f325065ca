package com.cyrolor.orchid.circuits.guards;

import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.connections.ConnectionCacheImpl;
import com.cyrolor.orchid.directory.DirectoryImpl;
import com.cyrolor.orchid.directory.StateFile;
import com.cyrolor.orchid.logging.Logger;

import java.util.ArrayList;

/**
 * The guard-spec algorithm: the sampled guards, the confirmed ones in confirmedIndex order and
 * the primary ones, all under {@link #lock}, persisted in the state file.
 */
public final class EntryGuards {

	public static final Logger logger = new Logger(EntryGuards.class);

	public final TorConfigImpl config;
	public final DirectoryImpl directory;
	public final ConnectionCacheImpl connectionCache;
	public final Object lock = new Object();
	public final ArrayList<SampledGuard> sampled = new ArrayList<>();
	public final ArrayList<SampledGuard> confirmed = new ArrayList<>();
	public final ArrayList<SampledGuard> primary = new ArrayList<>();
	public StateFile stateFile;

	public EntryGuards(TorConfigImpl config, DirectoryImpl directory, ConnectionCacheImpl connectionCache) {
		this.config = config;
		this.directory = directory;
		this.connectionCache = connectionCache;
	}

	/** The first hop for a new circuit (guard-spec 4.9). */
	public Router chooseGuard() throws InterruptedException {
		throw new UnsupportedOperationException("step 4");
	}

	/** Records whether a circuit through the guard succeeded (guard-spec 4.6-4.8). */
	public void markGuard(Router guard, boolean succeeded) {
		throw new UnsupportedOperationException("step 4");
	}
}
