/*
 * Opens streams to v3 onion services and caches what each service needs. openStream shares one
 * HiddenService per address through services. Under that object's monitor it reuses or builds a
 * rendezvous circuit kept in rendezvousCircuits. getDescriptor works out the time period, derives
 * the blinded key, finds the responsible HSDirs on the hash ring and tries them in random order,
 * each over its own internal circuit. useDescriptor stores a descriptor only once it has parsed
 * and has introduction points.
 */
package com.cyrolor.orchid.circuits.hs;

import com.cyrolor.orchid.ConsensusDocument;
import com.cyrolor.orchid.OpenFailedException;
import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.Stream;
import com.cyrolor.orchid.StreamConnectFailedException;
import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.TorParsingException;
import com.cyrolor.orchid.circuits.CircuitImpl;
import com.cyrolor.orchid.circuits.CircuitManagerImpl;
import com.cyrolor.orchid.circuits.CircuitNodeImpl;
import com.cyrolor.orchid.circuits.InternalCircuitImpl;
import com.cyrolor.orchid.circuits.StreamImpl;
import com.cyrolor.orchid.crypto.HSNtorKeyAgreement;
import com.cyrolor.orchid.crypto.Keccak;
import com.cyrolor.orchid.directory.DirectoryImpl;
import com.cyrolor.orchid.directory.downloader.HttpConnection;
import com.cyrolor.orchid.encoders.Base64;
import com.cyrolor.orchid.logging.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.tellerex.rakkyo.RankComparator;

/**
 * Streams to v3 onion services (rend-spec-v3): the address checked, the descriptor fetched from
 * a responsible HSDir and cached for its lifetime, a rendezvous circuit built (and kept per
 * isolation key) and a BEGIN to the service's port on it.
 */
public final class HiddenServiceManager {
	public static final Logger logger = new Logger(HiddenServiceManager.class);

	public final CircuitManagerImpl circuitManager;
	public final DirectoryImpl directory;
	public final HSV3Directories directories;
	public final Map<String, HiddenService> services = new ConcurrentHashMap<>();
	public final Map<String, InternalCircuitImpl> rendezvousCircuits = new ConcurrentHashMap<>();

	public HiddenServiceManager(CircuitManagerImpl circuitManager, DirectoryImpl directory) {
		this.circuitManager = circuitManager;
		this.directory = directory;
		this.directories = new HSV3Directories(directory);
	}

	/** The service named by a host "[sub.]address.onion"; a bad address is refused at once. */
	public static HiddenService parseAddress(String host) throws OpenFailedException {
		// Precondition: host ends in ".onion"; the suffix is cut off by length without any check.
		final String name = host.toLowerCase(Locale.ROOT).substring(0, host.length() - ".onion".length());
		try {
			return new HiddenService(name.substring(name.lastIndexOf('.') + 1));
		} catch(TorException e) {
			// Address errors surface as a failed open rather than a TorException.
			throw new OpenFailedException(e.getMessage());
		}
	}

	public Stream openStream(String host, int port, String isolationKey) throws InterruptedException, TimeoutException, OpenFailedException {
		final HiddenService parsed = parseAddress(host);
		// The first HiddenService stored for an address wins, so every caller shares its
		// descriptor and monitor; the freshly parsed one is dropped if one already exists.
		final HiddenService service = services.computeIfAbsent(parsed.onionAddress, k -> parsed);
		// Different isolation keys get separate rendezvous circuits to the same service.
		final String key = service.onionAddress + "\n" + isolationKey;
		InternalCircuitImpl circuit;
		// Serializes descriptor fetches and circuit builds per service; other services are not
		// blocked.
		synchronized(service) {
			circuit = rendezvousCircuits.get(key);
			if(circuit == null || !circuit.isConnected()) {
				final HSV3Descriptor descriptor = getDescriptor(service);
				circuit = new RendezvousCircuitBuilder(directory, circuitManager, service, descriptor).call();
				if(circuit == null) {
					// The service may have new introduction points: fetch the descriptor again next time.
					service.descriptor = null;
					throw new OpenFailedException("Rendezvous with " + service.getOnionAddressForLogging() + " failed");
				}
				circuit.isolationKey = isolationKey;
				// Drops dead circuits of all services so the map does not grow with closed ones.
				rendezvousCircuits.values().removeIf(c -> !c.isConnected());
				rendezvousCircuits.put(key, circuit);
			}
		}
		// The stream is opened outside the lock, so several streams can share one circuit
		// concurrently.
		final StreamImpl stream = circuit.createNewStream(false);
		try {
			stream.openExit("", port, circuitManager.config.circuitStreamTimeout);
		} catch(StreamConnectFailedException e) {
			// Unregisters the failed stream so it does not linger on the shared circuit.
			circuit.removeStream(stream);
			throw new OpenFailedException("Stream to " + service.getOnionAddressForLogging() + " failed: " + e.getMessage());
		}
		return stream;
	}

	/** The current time period by the consensus: on a testing network one shared-random run. */
	public HSV3TimePeriod getTimePeriod(ConsensusDocument consensus) {
		final long validAfter = consensus.getValidAfterTime().getTime() / 1000;
		// The voting interval in seconds, for example 3600 between valid-after and fresh-until.
		final long interval = consensus.getFreshUntilTime().getTime() / 1000 - validAfter;
		// On a testing network the length is 24 intervals in minutes, e.g. 24*300/60 = 120 for 300
		// s intervals; otherwise it comes from hsdir_interval, by default 1440 minutes.
		final long length = directory.trustedAuthorities.testingNetwork ? 24 * interval / 60
				: consensus.getParameterValue("hsdir_interval", 1440);
		return new HSV3TimePeriod(validAfter, length, interval);
	}

	/** The shared random value clients use in the period (rend-spec-v3 2.2.4.1, 2.3.1). */
	public static byte[] getSharedRandomValue(ConsensusDocument consensus, HSV3TimePeriod period) {
		// period.betweenTpAndSrv selects which shared random value of the consensus is read.
		final byte[] srv = consensus.getSharedRandomValue(period.betweenTpAndSrv);
		// Without that value, a value derived from the period alone is used, so lookups still
		// work.
		return srv != null ? srv : Keccak.digestSha3_256("shared-random-disaster".getBytes(StandardCharsets.US_ASCII),
				HSNtorKeyAgreement.int8(period.periodLengthMinutes), HSNtorKeyAgreement.int8(period.periodNumber));
	}

	/** The HSDirs to fetch the service's descriptor from, by hsdir_n_replicas and hsdir_spread_fetch. */
	public List<Router> getResponsibleDirectories(ConsensusDocument consensus, HSV3TimePeriod period, byte[] blindedKey) {
		final List<HSV3Directories.IndexedRouter> ring;
		// The ring is refreshed and read under the directories lock; the list taken then is used
		// after the lock is released.
		synchronized(directories) {
			directories.refreshRing(consensus, getSharedRandomValue(consensus, period), period);
			ring = directories.ring;
		}
		final List<Router> result = new ArrayList<>();
		final int replicas = consensus.getParameterValue("hsdir_n_replicas", 2);
		final int spread = consensus.getParameterValue("hsdir_spread_fetch", 3);
		for(int replica = 1; replica <= replicas && !ring.isEmpty(); replica++) {
			final byte[] index = Keccak.digestSha3_256(HSV3Crypto.HS_INDEX_PREFIX, blindedKey, HSNtorKeyAgreement.int8(replica),
					HSNtorKeyAgreement.int8(period.periodLengthMinutes), HSNtorKeyAgreement.int8(period.periodNumber));
			// A missed search returns -(insertion point)-1; the insertion point is taken and
			// wrapped, e.g. -11 on a 10-entry ring becomes 10 and then 0.
			int i = Collections.binarySearch(ring, new HSV3Directories.IndexedRouter(null, index), new RankComparator(2));
			i = (i < 0 ? -i - 1 : i) % ring.size();
			// Walks the ring collecting spread routers not already chosen by an earlier replica.
			// It stops after one full turn, so a ring of 2 with a spread of 3 adds both and
			// breaks.
			for(int n = 0, start = i; n < spread;) {
				final Router router = ring.get(i).router;
				if(!result.contains(router)) {
					result.add(router);
					n++;
				}
				i = (i + 1) % ring.size();
				if(i == start)
					break;
			}
		}
		return result;
	}

	/** The service's descriptor for the current time period, fetched unless cached and unexpired. */
	public HSV3Descriptor getDescriptor(HiddenService service) throws OpenFailedException, InterruptedException, TimeoutException {
		final ConsensusDocument consensus = directory.getCurrentConsensusDocument();
		if(consensus == null)
			throw new OpenFailedException("No consensus to find " + service.getOnionAddressForLogging());
		final HSV3TimePeriod period = getTimePeriod(consensus);
		final long now = System.currentTimeMillis() / 1000;
		// A cached descriptor is reused only for the same period and while unexpired.
		if(service.descriptor != null && service.descriptor.timePeriodNumber == period.periodNumber && !service.descriptor.isExpired(now))
			return service.descriptor;
		// Must precede the lookup: it sets the blinded key used for the index, and the
		// subcredential the parser needs.
		service.setTimePeriod(period);
		final List<Router> hsdirs = getResponsibleDirectories(consensus, period, service.blindedPublicKey);
		// Random order spreads fetches over the responsible HSDirs.
		Collections.shuffle(hsdirs, new SecureRandom());
		while(!hsdirs.isEmpty()) {
			final InternalCircuitImpl circuit = (InternalCircuitImpl) circuitManager.getCleanInternalCircuit();
			// An HSDir outside the circuit's path, so that the circuit can be extended to it.
			Router hsdir = hsdirs.get(0);
			for(final Router r : hsdirs)
				if(!inPath(circuit, r)) {
					hsdir = r;
					break;
				}
			// Each HSDir is tried at most once; if all are in the circuit's path, the first is
			// used anyway.
			hsdirs.remove(hsdir);
			try {
				final HSV3Descriptor descriptor = useDescriptor(service, fetchDescriptor(circuit, hsdir, service.blindedPublicKey).array(),
						period.periodNumber, now);
				logger.debug("Descriptor of " + service.getOnionAddressForLogging() + " fetched from " + hsdir);
				return descriptor;
			} catch(InterruptedException e) {
				throw e;
			} catch(Exception e) {
				logger.info("Descriptor of " + service.getOnionAddressForLogging() + " from " + hsdir + " not used: " + e);
			}
		}
		throw new OpenFailedException("No usable descriptor for " + service.getOnionAddressForLogging());
	}

	/** A clean internal circuit to extend to the router: one with the router before its last hop is closed and another taken. */
	public static InternalCircuitImpl getCircuitFor(CircuitManagerImpl circuitManager, Router router) throws InterruptedException, TimeoutException {
		// Up to 11 circuits are taken; the eleventh (i == 10) is returned even if the router is in
		// its path.
		for(int i = 0;; i++) {
			final InternalCircuitImpl circuit = (InternalCircuitImpl) circuitManager.getCleanInternalCircuit();
			final int last = circuit.nodeList.size() - 1;
			// A circuit is accepted if the router is absent from its path or is its last hop;
			// otherwise it is closed and another is tried.
			if(i == 10 || !inPath(circuit, router) || circuit.nodeList.get(last).router.getIdentityHash().equals(router.getIdentityHash()))
				return circuit;
			circuit.markForClose();
		}
	}

	/**
	 * Matches by identity hash and skips nodes without a router.
	 */
	public static boolean inPath(CircuitImpl circuit, Router router) {
		for(final CircuitNodeImpl node : circuit.nodeList)
			if(node.router != null && node.router.getIdentityHash().equals(router.getIdentityHash()))
				return true;
		return false;
	}

	/** Parses and checks a fetched descriptor: only one that passes becomes the service's. */
	public static HSV3Descriptor useDescriptor(HiddenService service, byte[] body, long periodNumber, long now) {
		final HSV3Descriptor descriptor = new HSV3DescriptorParser(service.blindedPublicKey, service.subcredential, null, now, periodNumber).parse(body);
		// A descriptor without introduction points is rejected before it is stored, so the service
		// keeps its old one.
		if(descriptor.introductionPoints.isEmpty())
			throw new TorParsingException("Descriptor has no usable introduction points");
		return service.descriptor = descriptor;
	}

	/** GET /tor/hs/3/&lt;blinded key&gt; over BEGIN_DIR, the internal circuit extended to the HSDir. */
	public ByteBuffer fetchDescriptor(InternalCircuitImpl circuit, Router hsdir, byte[] blindedKey) throws Exception {
		try {
			circuit.cannibalizeTo(hsdir);
			circuit.type = 3;
			final StreamImpl stream = circuit.createNewStream(true);
			try {
				// A stream that fails to open is removed from the circuit before the error
				// propagates.
				stream.openDirectory(circuitManager.config.circuitStreamTimeout);
			} catch(Exception e) {
				circuit.removeStream(stream);
				throw e;
			}
			try {
				final HttpConnection http = new HttpConnection(stream, 65536);
				// The blinded key goes into the path as base64 with its "=" padding stripped.
				http.sendGetRequest("/tor/hs/3/" + Base64.encode(blindedKey).replace("=", ""));
				return http.readResponse();
			} finally {
				stream.close();
			}
		} finally {
			// The circuit is closed whether or not the fetch succeeds, so each attempt uses a
			// fresh circuit.
			circuit.markForClose();
		}
	}
}
