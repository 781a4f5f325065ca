package com.cyrolor.orchid.directory;

import com.cyrolor.orchid.ConsensusDocument;
import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.RouterDescriptor;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.RandomSet;
import com.cyrolor.orchid.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client's view of the network: the trusted authorities, the current consensus, the routers
 * it lists with their microdescriptors, all cached in the data directory.
 */
public final class DirectoryImpl {

	public static final Logger logger = new Logger(DirectoryImpl.class);

	public final TorConfigImpl config;
	/** RandomSet kind 4: the cache files. */
	public final RandomSet store;
	public final TrustedAuthorities trustedAuthorities;
	/** RandomSet kind 3: microdescriptors by digest. */
	public final RandomSet microdescriptorCache = new RandomSet(3, false);
	public final Map<HexDigest, RouterImpl> routersByIdentity = new ConcurrentHashMap<>();
	public volatile ConsensusDocument currentConsensus;
	public volatile boolean isLoaded;

	public DirectoryImpl(TorConfigImpl config) {
		this.config = config;
		this.store = new RandomSet(config, 4);
		this.trustedAuthorities = new TrustedAuthorities();
	}

	/** Reads the cached certificates, consensus and microdescriptors. */
	public synchronized void loadFromStore() {
		throw new UnsupportedOperationException("step 3");
	}

	/** Verifies and installs a downloaded consensus, rebuilding {@link #routersByIdentity}. */
	public synchronized void addConsensusDocument(ConsensusDocument consensus, boolean fromCache) {
		throw new UnsupportedOperationException("step 3");
	}

	/** Attaches downloaded microdescriptors to their routers and caches them. */
	public synchronized void addRouterDescriptors(List<? extends RouterDescriptor> descriptors) {
		throw new UnsupportedOperationException("step 3");
	}

	/** Whether enough routers have descriptors to build circuits (dir-spec 5.5). */
	public boolean haveMinimumRouterInfo() {
		throw new UnsupportedOperationException("step 3");
	}

	public ConsensusDocument getCurrentConsensusDocument() {
		return currentConsensus;
	}

	public Router getRouterByIdentity(HexDigest identity) {
		return routersByIdentity.get(identity);
	}

	public List<Router> getAllRouters() {
		return new ArrayList<Router>(routersByIdentity.values());
	}
}
