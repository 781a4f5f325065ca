/*
 * Keeps the directory filled from one background thread: run loops until stopped, calling
 * checkDirectory unless dormant, then waits on sleepLock for the delay it returns, one second
 * after a failed request, or with no timeout while dormant. Each round opens a one-hop directory
 * circuit only when something is due. It fetches the consensus and any missing signer
 * certificates, then the microdescriptors of routers that lack one, and closes the circuit. Failed
 * microdescriptor digests are counted in the DescriptorProcessor's map under its lock, so
 * getDownloadable can hold back digests that keep failing.
 */
package com.cyrolor.orchid.directory.downloader;

import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.circuits.DirectoryCircuitImpl;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.directory.DirectoryImpl;
import com.cyrolor.orchid.directory.RouterImpl;
import com.cyrolor.orchid.directory.certificates.KeyCertificateImpl;
import com.cyrolor.orchid.directory.consensus.ConsensusDocumentImpl;
import com.cyrolor.orchid.directory.router.RouterDescriptorImpl;
import com.cyrolor.orchid.logging.Logger;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs in its own thread: keeps the consensus, the authority certificates and the
 * microdescriptors current, sleeping on {@link #sleepLock} between checks and while dormant.
 */
public final class DirectoryDownloadTask implements Runnable {

	public static final Logger logger = new Logger(DirectoryDownloadTask.class);

	public final DirectoryDownloaderImpl downloader;
	public final DirectoryImpl directory;
	public final DescriptorProcessor descriptorProcessor;
	public final Object sleepLock = new Object();
	/**
	 * Set by the downloader at start; while true, run skips checkDirectory and waits with no
	 * timeout until sleepLock is notified.
	 */
	public boolean isDormant;
	public volatile boolean isStopped;
	/** When to fetch the next consensus (dir-spec 5.1); 0 fetches at once. */
	public long nextConsensusFetch;

	public DirectoryDownloadTask(DirectoryDownloaderImpl downloader, DirectoryImpl directory) {
		this.downloader = downloader;
		this.directory = directory;
		this.descriptorProcessor = new DescriptorProcessor();
	}

	@Override
	public void run() {
		while(!isStopped) {
			long sleep = 5000;
			try {
				if(!isDormant)
					sleep = checkDirectory();
			} catch(InterruptedException e) {
				// An interrupt, as sent by DirectoryDownloaderImpl.stop, ends the thread instead
				// of retrying.
				return;
			} catch(DirectoryRequestFailedException | TorException e) {
				logger.warn("Directory download failed: " + e.getMessage(), null);
				sleep = 1000;
			}
			synchronized(sleepLock) {
				try {
					// A zero delay skips the wait so the next round starts at once; stop sets
					// isStopped under this same lock, so a stop before the wait is seen here and a
					// later one wakes it through notifyAll.
					if(!isStopped && (isDormant || sleep > 0))
						sleepLock.wait(isDormant ? 0 : sleep);
				} catch(InterruptedException e) {
					return;
				}
			}
		}
	}

	public void stop() {
		synchronized(sleepLock) {
			isStopped = true;
			sleepLock.notifyAll();
		}
	}

	/** One round: consensus, certificates, microdescriptors. Returns the time to sleep. */
	public long checkDirectory() throws DirectoryRequestFailedException, InterruptedException {
		final ConsensusDocumentImpl current = (ConsensusDocumentImpl) directory.currentConsensus;
		final long now = System.currentTimeMillis();
		// A nextConsensusFetch of 0 means no schedule yet, so it is taken from the installed
		// consensus before deciding.
		if(current != null && nextConsensusFetch == 0)
			nextConsensusFetch = current.nextFetchTime();
		final boolean needConsensus = current == null || now >= nextConsensusFetch;
		if(!needConsensus && getDownloadable(now).isEmpty()) {
			if(directory.isLoaded)
				downloader.initializationTracker.notifyEvent(50);
			// Sleeps until the consensus is due, clamped to 0.5 to 10 seconds so routers still
			// lacking descriptors are noticed soon: due in 3 s gives 3000, in 200 ms gives 500, in
			// an hour 10000.
			return Math.min(10000, Math.max(500, nextConsensusFetch - now));
		}
		final DirectoryCircuitImpl circuit = downloader.openCircuit(downloader.circuitManager.pathChooser.chooseDirectoryServer());
		try {
			if(needConsensus) {
				// Unless a newer consensus gets installed, the next try is in 5 seconds.
				nextConsensusFetch = now + 5000;
				final ConsensusDocumentImpl consensus = new ConsensusDocumentImpl(downloader.fetch(circuit, "/tor/status-vote/current/consensus-microdesc.z", 1));
				directory.addConsensusDocument(consensus, false);
				final List<HexDigest> certs = directory.getMissingCertificates();
				if(!certs.isEmpty()) {
					// The prefix is 13 characters, so the first fingerprint is appended bare and
					// each later one after "+", giving /tor/keys/fp/A+B.z for two.
					final StringBuilder path = new StringBuilder("/tor/keys/fp/");
					for(final HexDigest id : certs)
						path.append(path.length() > 13 ? "+" : "").append(id);
					final String body = downloader.fetch(circuit, path + ".z", 2);
					for(final String text : KeyCertificateImpl.split(body, "dir-key-certificate-version"))
						directory.addCertificate(text, true);
					// Adding the consensus again lets it be checked with the new certificates; one
					// still pending afterwards is dropped and the round fails, and run retries
					// after one second.
					directory.addConsensusDocument(consensus, false);
					if(directory.pendingConsensus != null) {
						directory.pendingConsensus = null;
						throw new TorException("No valid key certificates for the consensus signers");
					}
				}
				// Only an installed consensus sets the schedule; otherwise the 5-second retry
				// stands.
				if(directory.currentConsensus == consensus)
					nextConsensusFetch = consensus.nextFetchTime();
			}
			// Recomputed with a fresh time, since the consensus just fetched may list new routers.
			fetchMicrodescriptors(circuit, getDownloadable(System.currentTimeMillis()));
		} finally {
			// Closed on every path, failures included.
			circuit.markForClose();
		}
		// Returning 0 makes run start the next round without waiting, so leftover work is picked
		// up at once.
		return 0;
	}

	/** Routers without a microdescriptor, less those that failed twice, the last time under a minute
	 *  ago (dir-spec 5.2). */
	public List<RouterImpl> getDownloadable(long now) {
		final List<RouterImpl> routers = new ArrayList<>();
		synchronized(descriptorProcessor) {
			final Map<HexDigest, long[]> attempts = (HashMap<HexDigest, long[]>) descriptorProcessor.attempts;
			for(final RouterImpl r : directory.getRoutersWithoutDescriptors()) {
				final long[] failed = attempts.get(r.status.microdescriptorDigest);
				// A digest is held back only after two or more failures with the last under 60 s
				// ago: failed twice 30 s ago it is skipped, 61 s ago it is tried again; a single
				// failure never holds it back.
				if(failed == null || failed[0] < 2 || now - failed[1] > 60000)
					routers.add(r);
			}
		}
		return routers;
	}

	/** Fetches the microdescriptors in batches of at most 92 digests. */
	public void fetchMicrodescriptors(DirectoryCircuitImpl circuit, List<RouterImpl> routers) throws DirectoryRequestFailedException {
		// A set because several routers can share a microdescriptor digest, and linked so the
		// batches keep the routers' order.
		final Set<HexDigest> digests = new LinkedHashSet<>();
		for(final RouterImpl r : routers)
			digests.add(r.status.microdescriptorDigest);
		final List<HexDigest> all = new ArrayList<>(digests);
		// 92 digests per request: 200 digests go out as batches of 92, 92 and 16.
		for(int i = 0; i < all.size(); i += 92) {
			final List<HexDigest> batch = all.subList(i, Math.min(all.size(), i + 92));
			final StringBuilder path = new StringBuilder();
			for(final HexDigest d : batch)
				path.append(path.length() == 0 ? "/tor/micro/d/" : "-").append(Base64.getEncoder().withoutPadding().encodeToString(d.getRawBytes()));
			try {
				final List<RouterDescriptorImpl> received = new ArrayList<>();
				for(final String text : KeyCertificateImpl.split(downloader.fetch(circuit, path + ".z", 3), null)) {
					try {
						received.add(RouterDescriptorImpl.parseMicrodescriptor(text));
					} catch(TorException e) {
						// One bad microdescriptor is skipped so the rest of the batch is still
						// added.
						logger.warn("Refusing a microdescriptor: " + e.getMessage(), null);
					}
				}
				directory.addRouterDescriptors(received);
			} finally {
				// Failures and their time, for those not received.
				synchronized(descriptorProcessor) {
					final Map<HexDigest, long[]> attempts = (HashMap<HexDigest, long[]>) descriptorProcessor.attempts;
					// Runs even when the fetch throws, so each digest of the batch that the cache
					// still lacks gains one failure and the current time, {1, t} first, then {2,
					// t2}; the exception then ends the round and later batches wait for the next
					// one.
					for(final HexDigest d : batch)
						if(!((Map) directory.microdescriptorCache.set).containsKey(d))
							attempts.merge(d, new long[] { 1, System.currentTimeMillis() }, (a, b) -> new long[] { a[0] + 1, b[1] });
				}
			}
		}
	}
}
