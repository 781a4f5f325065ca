/*
 * Runs one TorClient against the private test network for the whole class, started in start and
 * stopped in stop, and shares it with every test through the static fields. The tests run in name
 * order because later ones rely on earlier state: e_ stops the shared client, so it has to come
 * last, and d_ shortens the dormant timeout and then puts a long one back. fetch opens an exit
 * stream to the stub web server and returns the circuit that carried it, so tests can compare
 * circuits by identity to check isolation, new identity and path choice.
 */
package com.cyrolor.orchid.circuits;

import static org.junit.Assert.*;

import com.cyrolor.orchid.CircuitInfo;
import com.cyrolor.orchid.GuardInfo;
import com.cyrolor.orchid.Stream;
import com.cyrolor.orchid.TestNetwork;
import com.cyrolor.orchid.TorClient;
import com.cyrolor.orchid.circuits.guards.EntryGuards;
import com.cyrolor.orchid.circuits.guards.SampledGuard;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.IPv4Address;
import com.cyrolor.orchid.directory.DirectoryAuthorityStatus;
import com.cyrolor.orchid.directory.DirectoryImpl;
import com.cyrolor.orchid.directory.RouterImpl;
import com.cyrolor.orchid.directory.router.RouterDescriptorImpl;
import com.cyrolor.orchid.logging.LogHandler;
import com.cyrolor.orchid.logging.Logger;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Exit circuits and streams, entry guards, new identity and dormant mode against the private network. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CircuitsNetworkTest {
	/**
	 * Kept after the tests so e_ can read the state file the client writes when it stops.
	 */
	static File data;
	static TorClient client;
	static CircuitManagerImpl cm;
	static int webPort;

	@BeforeClass
	public static void start() throws Exception {
		// The "web" file holds "host:port". Only the port is kept, because fetch always connects
		// to 127.0.0.1.
		webPort = Integer.parseInt(TestNetwork.read("web").split(":")[1]);
		data = Files.createTempDirectory("orchid").toFile();
		client = new TorClient();
		client.config.dataDirectory = data;
		cm = client.circuitManager;
		// Waits at most 120 seconds; if the client is not connected by then, the whole class fails
		// here.
		assertTrue("bootstrapped to 100%", TestNetwork.start(client, 120));
	}

	@AfterClass
	public static void stop() {
		client.stop();
	}

	/** Fetches the web page; returns the circuit its stream went through. */
	static CircuitImpl fetch(String isolationKey) throws Exception {
		// Streams opened with the same isolation key share a circuit and different keys get
		// different ones, as b_ checks; null is the default.
		final Stream s = cm.openExitStreamTo(webPort, "127.0.0.1", isolationKey);
		s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
		assertTrue(new String(s.getInputStream().readAllBytes()).contains("stub web page"));
		s.close();
		// Read after close: the stream still names the circuit it used.
		return ((StreamImpl) s).circuit;
	}

	@Test
	public void a_pageThroughThreeHopsAndReports() throws Exception {
		assertEquals(3, fetch(null).nodeList.size());
		boolean open = false;
		for(CircuitInfo info : client.getCircuits())
			if(info.purpose == CircuitInfo.Purpose.GENERAL && info.state == CircuitInfo.State.OPEN) {
				open = true;
				assertEquals(3, info.path.size());
				// The first hop's fingerprint is expected as 40 characters.
				assertEquals(40, info.path.get(0).fingerprint.length());
			}
		assertTrue(open);
		final List<GuardInfo> guards = client.getEntryGuards();
		assertTrue(guards.size() >= 3);
		final GuardInfo last = guards.get(guards.size() - 1);
		// After a successful fetch, the newest guard in the list must be confirmed, primary,
		// reachable, listed and carry a confirmation time.
		assertTrue(last.confirmed && last.primary && last.reachability == 1 && last.listed && last.confirmedOn != null);
	}

	@Test
	public void b_isolationAndNewIdentity() throws Exception {
		final CircuitImpl a = fetch("a");
		assertNotSame(a, fetch("b"));
		assertSame(a, fetch("a"));
		// Calls the limiter's action directly rather than going through the limiter, so no delay
		// applies and the next fetch with key "a" must get a new circuit.
		cm.newIdentityLimiter.action.run();
		assertNotSame(a, fetch("a"));
	}

	@Test
	public void c_destroyedExtendLeadsToAnotherPath() throws Exception {
		final DirectoryAuthorityStatus status = new DirectoryAuthorityStatus();
		status.nickname = "fake";
		// A made-up relay whose port comes from a server socket that is closed at once, so nothing
		// listens there and any link to it fails.
		status.identity = HexDigest.createFromString("0123456789012345678901234567890123456789");
		status.address = IPv4Address.createFromString("127.0.0.1");
		try(ServerSocket closed = new ServerSocket(0)) {
			status.routerPort = closed.getLocalPort();
		}
		// The Fast flag and a high bandwidth make the fake relay a candidate for new paths.
		status.flags.add("Fast");
		status.bandwidth = 1000000;
		final RouterImpl fake = new RouterImpl(client.directory, status);
		final RouterDescriptorImpl descriptor = new RouterDescriptorImpl("");
		descriptor.ntorOnionKey = new byte[32];
		// A random ntor key gives the fake a descriptor that looks usable, so circuits try to
		// extend to it.
		new SecureRandom().nextBytes(descriptor.ntorOnionKey);
		fake.descriptor = descriptor;
		final List<String> failures = new ArrayList<>();
		final LogHandler handler = Logger.handler;
		// The wrapper still forwards every message to the old handler, and records those that
		// mention the fake relay failing.
		Logger.handler = (level, name, message, e) -> {
			handler.log(level, name, message, e);
			if(message.contains("fake") && message.contains("failed"))
				failures.add(message);
		};
		// Inserted into the live directory so path choice can see it; the finally block removes it
		// and restores the log handler.
		client.directory.routersByIdentity.put(status.identity, fake);
		try {
			cm.newIdentity();
			final Object[] result = new Object[1];
			// fetch blocks while circuits through the fake fail, so it runs on its own thread
			// while this one polls for a failure, at most 300 × 100 ms = 30 s.
			final Thread request = new Thread(() -> {
				try {
					result[0] = fetch("c");
				} catch(Throwable e) {
					result[0] = e;
				}
			});
			request.start();
			for(int i = 0; i < 300 && failures.isEmpty(); i++)
				Thread.sleep(100);
			assertFalse("a circuit through the fake middle failed", failures.isEmpty());
			// Once a failure is seen, the fake's bandwidth drops to 0; the request then has 70 s
			// to reach the page over a path without the fake.
			status.bandwidth = 0;
			request.join(70000);
			assertTrue("the request got the page: " + result[0], result[0] instanceof CircuitImpl);
			for(CircuitNodeImpl n : ((CircuitImpl) result[0]).nodeList)
				assertNotSame(fake, n.router);
		} finally {
			client.directory.routersByIdentity.remove(status.identity);
			Logger.handler = handler;
		}
	}

	@Test
	public void d_dormantAfterTimeoutAndWokenByRequest() throws Exception {
		client.config.dormantClientTimeout = 2000;
		// With a 2000 ms timeout, this polls every 100 ms for up to 10 s until the client goes
		// dormant.
		for(int i = 0; i < 100 && !cm.dormantController.dormant; i++)
			Thread.sleep(100);
		synchronized(cm.dormantController.lock) {} // the flag is set before the hook that stops the work has run
		assertTrue(cm.dormantController.dormant);
		assertNull(cm.circuitCreationFuture);
		assertTrue(client.connectionCache.activeConnections.isEmpty());
		// A one-hour timeout is set before fetching, so the client cannot fall dormant again; the
		// fetch alone has to wake it.
		client.config.dormantClientTimeout = 3600000;
		fetch(null);
		assertFalse(cm.dormantController.dormant);
	}

	@Test
	public void e_guardsSurviveARestart() throws Exception {
		// Captured before stopping, so its sampled guards can be compared with those read back
		// from disk.
		final EntryGuards before = (EntryGuards) cm.pathChooser.buildHandler;
		client.stop();
		// Stopping writes the state file, whose first line must be in the Guard format.
		assertTrue(new String(Files.readAllBytes(new File(data, "state").toPath())).startsWith("Guard in=default rsa_id="));
		final DirectoryImpl directory = new DirectoryImpl(client.config);
		// A new directory and EntryGuards over the same config read the file back; the sampled
		// guards must match in order, identity and confirmed index.
		final EntryGuards after = new EntryGuards(directory);
		after.update();
		assertEquals(before.sampled.size(), after.sampled.size());
		for(int i = 0; i < after.sampled.size(); i++) {
			final SampledGuard b = before.sampled.get(i), a = after.sampled.get(i);
			assertEquals(b.identity, a.identity);
			assertEquals(b.confirmedIndex, a.confirmedIndex);
		}
	}
}
