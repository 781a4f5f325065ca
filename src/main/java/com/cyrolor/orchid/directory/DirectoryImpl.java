package com.cyrolor.orchid.directory;

import com.cyrolor.orchid.ConsensusDocument;
import com.cyrolor.orchid.CacheFile;
import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.RouterDescriptor;
import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.RandomSet;
import com.cyrolor.orchid.directory.certificates.KeyCertificateImpl;
import com.cyrolor.orchid.directory.consensus.ConsensusDocumentImpl;
import com.cyrolor.orchid.directory.router.RouterDescriptorImpl;
import com.cyrolor.orchid.logging.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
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
	/** Verified key certificates by the authority's v3 identity. */
	public final Map<HexDigest, KeyCertificateImpl> certificates = new ConcurrentHashMap<>();
	public volatile ConsensusDocument currentConsensus;
	/** A consensus waiting for the key certificates of its signers. */
	public volatile ConsensusDocumentImpl pendingConsensus;
	public volatile boolean isLoaded;

	public DirectoryImpl(TorConfigImpl config) {
		this.config = config;
		this.store = new RandomSet(config, 4);
		this.trustedAuthorities = new TrustedAuthorities();
	}

	public String load(CacheFile file) {
		final ByteBuffer b = store.loadCacheFile(file);
		return new String(b.array(), b.arrayOffset(), b.limit(), StandardCharsets.ISO_8859_1);
	}

	/** Reads the cached certificates, microdescriptors and consensus. */
	public synchronized void loadFromStore() {
		for(final String text : KeyCertificateImpl.split(load(CacheFile.CERTIFICATES), "dir-key-certificate-version"))
			addCertificate(text, false);
		for(final String text : KeyCertificateImpl.split(load(CacheFile.MICRODESCRIPTOR_CACHE), null)) {
			try {
				microdescriptorCache.addDescriptor(RouterDescriptorImpl.parseMicrodescriptor(text));
			} catch(RuntimeException e) {
				logger.warn("Ignoring a cached microdescriptor: " + e.getMessage(), null);
			}
		}
		final String consensus = load(CacheFile.CONSENSUS_MICRODESC);
		if(!consensus.isEmpty()) {
			try {
				addConsensusDocument(new ConsensusDocumentImpl(consensus), true);
			} catch(RuntimeException e) {
				logger.warn("Ignoring the cached consensus: " + e.getMessage(), null);
			}
		}
		logger.info("Loaded from the cache: " + certificates.size() + " certificates, "
				+ ((List) microdescriptorCache.list).size() + " microdescriptors, " + currentConsensus);
	}

	/** Parses and verifies a key certificate of a configured authority; false if refused. */
	public synchronized boolean addCertificate(String text, boolean write) {
		try {
			final KeyCertificateImpl cert = new KeyCertificateImpl(text);
			if(trustedAuthorities.getAuthorityServerByIdentity(cert.fingerprint) == null || cert.isExpired(System.currentTimeMillis()))
				return false;
			certificates.put(cert.fingerprint, cert);
		} catch(RuntimeException e) {
			logger.warn("Refusing a key certificate: " + e.getMessage(), null);
			return false;
		}
		if(write) {
			final List<String> all = new ArrayList<>();
			for(final KeyCertificateImpl c : certificates.values())
				all.add(c.text);
			store.getStoreFile(CacheFile.CERTIFICATES).writeData(ByteBuffer.wrap(String.join("", all).getBytes(StandardCharsets.ISO_8859_1)));
		}
		return true;
	}

	/** The v3 identities of the authorities that signed the pending consensus but have no
	 *  certificate for the signing key they used. */
	public synchronized List<HexDigest> getMissingCertificates() {
		final List<HexDigest> missing = new ArrayList<>();
		if(pendingConsensus != null)
			for(final String[] signer : pendingConsensus.signers) {
				final HexDigest id = HexDigest.createFromString(signer[0]);
				final KeyCertificateImpl cert = certificates.get(id);
				if((cert == null || !cert.signingKey.getFingerprint().equals(HexDigest.createFromString(signer[1])))
						&& trustedAuthorities.getAuthorityServerByIdentity(id) != null)
					missing.add(id);
			}
		return missing;
	}

	/**
	 * Installs a consensus signed by more than half of the authorities, rebuilding
	 * {@link #routersByIdentity}; one that lacks certificates waits in {@link #pendingConsensus}.
	 * Throws TorException when it is refused.
	 */
	public synchronized void addConsensusDocument(ConsensusDocument document, boolean fromCache) {
		final ConsensusDocumentImpl consensus = (ConsensusDocumentImpl) document;
		final long now = System.currentTimeMillis();
		if(consensus.validUntil.getTime() < now)
			throw new TorException("Consensus has expired: " + consensus);
		if(currentConsensus != null && consensus.validAfter.getTime() <= currentConsensus.getValidAfterTime().getTime())
			return;
		if(!consensus.isSigned(trustedAuthorities.getAuthorityServers(), certificates)) {
			pendingConsensus = consensus;
			if(getMissingCertificates().isEmpty()) {
				pendingConsensus = null;
				throw new TorException("Consensus has too few good signatures");
			}
			return;
		}
		pendingConsensus = null;
		final Map<HexDigest, Object> cache = (Map<HexDigest, Object>) microdescriptorCache.set;
		final Map<HexDigest, RouterImpl> routers = new HashMap<>();
		for(final Router r : consensus.entries) {
			final RouterImpl router = (RouterImpl) r;
			final RouterDescriptor d = (RouterDescriptor) cache.get(router.status.microdescriptorDigest);
			if(d != null) {
				d.setLastListed(now);
				router.descriptor = d;
			}
			routers.put(router.getIdentityHash(), router);
		}
		routersByIdentity.keySet().retainAll(routers.keySet());
		routersByIdentity.putAll(routers);
		currentConsensus = consensus;
		logger.info("Using " + consensus + (fromCache ? " from the cache" : ""));
		if(!fromCache)
			store.getStoreFile(CacheFile.CONSENSUS_MICRODESC).writeData(ByteBuffer.wrap(consensus.text.getBytes(StandardCharsets.ISO_8859_1)));
		checkLoaded();
	}

	/** The consensus routers whose microdescriptor is missing. */
	public List<RouterImpl> getRoutersWithoutDescriptors() {
		final List<RouterImpl> missing = new ArrayList<>();
		for(final RouterImpl r : routersByIdentity.values())
			if(r.descriptor == null)
				missing.add(r);
		return missing;
	}

	/**
	 * Attaches microdescriptors to the routers listing their digest and caches them; those no
	 * router lists (a digest that doesn't match) are refused. Returns how many were used.
	 */
	public synchronized int addRouterDescriptors(List<? extends RouterDescriptor> descriptors) {
		final Map<HexDigest, List<RouterImpl>> wanted = new HashMap<>();
		for(final RouterImpl r : routersByIdentity.values())
			wanted.computeIfAbsent(r.status.microdescriptorDigest, k -> new ArrayList<>()).add(r);
		int used = 0;
		for(final RouterDescriptor d : descriptors) {
			final List<RouterImpl> routers = wanted.get(d.getDescriptorDigest());
			if(routers == null) {
				logger.warn("Refusing a microdescriptor whose digest no router lists: " + d.getDescriptorDigest(), null);
				continue;
			}
			d.setLastListed(System.currentTimeMillis());
			microdescriptorCache.addDescriptor(d);
			for(final RouterImpl r : routers)
				r.descriptor = d;
			used++;
		}
		if(used > 0) {
			microdescriptorCache.cleanExpired();
			store.writeDocumentList(CacheFile.MICRODESCRIPTOR_CACHE, (List) microdescriptorCache.list);
		}
		checkLoaded();
		return used;
	}

	/** At least three quarters of the routers of the consensus have their microdescriptor (all of
	 *  them once a download round is done, unless some failed). */
	public boolean haveMinimumRouterInfo() {
		return currentConsensus != null && getRoutersWithoutDescriptors().size() * 4 <= routersByIdentity.size();
	}

	public synchronized void checkLoaded() {
		if(!isLoaded && haveMinimumRouterInfo()) {
			isLoaded = true;
			logger.info("Directory loaded: " + routersByIdentity.size() + " routers with their microdescriptors");
		}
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
