package com.cyrolor.orchid.circuits;

import static org.junit.Assert.*;

import com.cyrolor.orchid.Stream;
import com.cyrolor.orchid.TestNetwork;
import com.cyrolor.orchid.TorClient;
import com.cyrolor.orchid.TorInitializationListener;
import com.cyrolor.orchid.circuits.guards.Bridges;
import com.cyrolor.orchid.config.TorConfigBridgeLine;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.IPv4Address;

import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** L5: only the configured bridge as first hop; a bridge line naming another relay is not used. */
public class BridgesNetworkTest {

	static TorClient start(String fingerprint, CountDownLatch connected) throws Exception {
		final String[] line = TestNetwork.read("bridge").split("[: ]");
		final TorClient client = new TorClient();
		client.config.dataDirectory = Files.createTempDirectory("orchid").toFile();
		client.config.useBridges = true;
		client.config.bridgeLines.add(new TorConfigBridgeLine(IPv4Address.createFromString(line[0]), Integer.parseInt(line[1]), HexDigest.createFromString(fingerprint == null ? line[2] : fingerprint)));
		client.initializationTracker.addListener(new TorInitializationListener() {
			public void initializationProgress(int percent) {}
			public void initializationCompleted() { connected.countDown(); }
		});
		client.start();
		return client;
	}

	@Test(timeout = 300000)
	public void onlyTheBridgeIsAFirstHop() throws Exception {
		final CountDownLatch connected = new CountDownLatch(1);
		final TorClient client = start(null, connected);
		try {
			assertTrue(connected.await(180, TimeUnit.SECONDS));
			final HexDigest bridge = HexDigest.createFromString(TestNetwork.read("bridge").split(" ")[1]);
			final Stream s = client.circuitManager.openExitStreamTo(Integer.parseInt(TestNetwork.read("web").split(":")[1]), "127.0.0.1", null);
			s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
			assertTrue(new String(s.getInputStream().readAllBytes()).contains("stub web page"));
			for(CircuitImpl c : client.circuitManager.activeCircuits)
				if(!c.nodeList.isEmpty())
					assertEquals(bridge, c.nodeList.get(0).router.getIdentityHash());
			assertEquals(Set.of(bridge), client.connectionCache.activeConnections.keySet());
			assertEquals(bridge.toString(), client.getCircuits().get(0).path.get(0).fingerprint);
		} finally {
			client.stop();
		}
	}

	@Test(timeout = 300000)
	public void bridgeOfAnotherFingerprintIsNotUsed() throws Exception {
		final CountDownLatch connected = new CountDownLatch(1);
		final TorClient client = start(TestNetwork.read("relay1/fingerprint").split(" ")[1], connected);
		try {
			assertFalse(connected.await(20, TimeUnit.SECONDS));
			final Bridges bridges = (Bridges) client.circuitManager.pathChooser.buildHandler;
			assertTrue(bridges.bridgesInitialized && bridges.bridgeRouters.isEmpty());
			assertTrue(client.connectionCache.activeConnections.isEmpty());
		} finally {
			client.stop();
		}
	}
}
