/*
 * Owns the download thread's lifecycle and the request steps it uses: openCircuit builds a one-hop
 * directory circuit to a router, fetch sends one GET over it and returns the body as text, and
 * downloadBridgeDescriptor combines both for a bridge. circuitManager must be set before any
 * circuit is opened, as openCircuit uses it directly. Failures of either step surface as
 * DirectoryRequestFailedException.
 */
package com.cyrolor.orchid.directory.downloader;

import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.RouterDescriptor;
import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.circuits.CircuitManagerImpl;
import com.cyrolor.orchid.circuits.DirectoryCircuitImpl;
import com.cyrolor.orchid.circuits.TorInitializationTracker;
import com.cyrolor.orchid.circuits.guards.BridgeRouterImpl;
import com.cyrolor.orchid.data.RandomSet;
import com.cyrolor.orchid.directory.DirectoryImpl;
import com.cyrolor.orchid.directory.certificates.KeyCertificateImpl;
import com.cyrolor.orchid.directory.router.RouterDescriptorImpl;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/** Starts and stops the {@link DirectoryDownloadTask} and makes single requests over
 *  directory circuits. */
public final class DirectoryDownloaderImpl {

	public final TorInitializationTracker initializationTracker;
	public CircuitManagerImpl circuitManager;
	public DirectoryDownloadTask downloadTask;
	public Thread downloadTaskThread;
	public boolean isDormant;

	public DirectoryDownloaderImpl(TorInitializationTracker initializationTracker) {
		this.initializationTracker = initializationTracker;
	}

	public synchronized void start(DirectoryImpl directory) {
		downloadTask = new DirectoryDownloadTask(this, directory);
		// The dormant flag set before start is handed to the new task.
		downloadTask.isDormant = isDormant;
		downloadTaskThread = new Thread(downloadTask, "Directory download");
		// A daemon thread does not keep the JVM running.
		downloadTaskThread.setDaemon(true);
		downloadTaskThread.start();
	}

	public synchronized void stop() {
		// The task's stop sets its flag and wakes its wait; the interrupt makes run return
		// wherever it catches InterruptedException.
		if(downloadTask != null)
			downloadTask.stop();
		if(downloadTaskThread != null)
			downloadTaskThread.interrupt();
	}

	/** A one-hop directory circuit to the router, open; bootstrap events 5, 10 and 15. */
	public DirectoryCircuitImpl openCircuit(Router router) throws DirectoryRequestFailedException {
		initializationTracker.notifyEvent(5);
		final DirectoryCircuitImpl circuit = new DirectoryCircuitImpl(circuitManager);
		try {
			// The connection is made first, then the circuit is registered with the manager before
			// it is built.
			circuitManager.connectionCache.getConnectionTo(router, true);
			initializationTracker.notifyEvent(10);
			circuitManager.activeCircuits.add(circuit);
			circuit.openCircuit(Collections.singletonList(router));
		} catch(InterruptedException e) {
			// The interrupt status is restored so the caller's thread still sees it after the
			// exception.
			Thread.currentThread().interrupt();
			throw new DirectoryRequestFailedException("Interrupted opening a directory circuit");
		} catch(TorException e) {
			throw new DirectoryRequestFailedException("Cannot open a directory circuit to " + router + ": " + e.getMessage(), e);
		}
		initializationTracker.notifyEvent(15);
		return circuit;
	}

	/** GET path (".z" inflated) through a new BEGIN_DIR stream; purpose 1 to 3 gives the
	 *  bootstrap events of RandomSet.purposeToEventCode. */
	public String fetch(DirectoryCircuitImpl circuit, String path, int purpose) throws DirectoryRequestFailedException {
		final List result = new RandomSet(circuit, initializationTracker).fetchDocuments(connection -> {
			connection.sendGetRequest(path);
			final ByteBuffer body = connection.readResponse();
			// ISO-8859-1 maps each byte to one char, so the text keeps every byte of the body up
			// to the buffer's limit.
			return Collections.singletonList(new String(body.array(), 0, body.limit(), StandardCharsets.ISO_8859_1));
		}, purpose);
		// The fetcher yields a one-element list, and its first element is the body.
		return (String) result.get(0);
	}

	/** The server descriptor of a bridge, fetched from the bridge itself, its signature checked. */
	public RouterDescriptor downloadBridgeDescriptor(BridgeRouterImpl bridge) throws DirectoryRequestFailedException {
		final DirectoryCircuitImpl circuit = openCircuit(bridge);
		try {
			// Purpose 0 is used here; an empty answer gives null rather than an error.
			final List<String> docs = KeyCertificateImpl.split(fetch(circuit, "/tor/server/authority.z", 0), "router");
			return docs.isEmpty() ? null : RouterDescriptorImpl.parse(docs.get(0));
		} catch(TorException e) {
			// Parsing or signature errors are reported as a failed request to this bridge.
			throw new DirectoryRequestFailedException("Bad descriptor from bridge " + bridge + ": " + e.getMessage(), e);
		} finally {
			circuit.markForClose();
		}
	}
}
