/*
 * Builds a CircuitManagerImpl by hand from a fresh config, directory, connection cache and
 * downloader, with no TorClient, and drives links, circuits and streams against relays of the
 * private network. relay turns a relay's directory into a Router, open builds and connects a
 * circuit over the named relays, and fetch writes one request, reads the whole reply and closes
 * the stream.
 */
package com.cyrolor.orchid.circuits;

import static org.junit.Assert.*;

import com.cyrolor.orchid.ConnectionHandshakeException;
import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.StreamConnectFailedException;
import com.cyrolor.orchid.TestNetwork;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.connections.ConnectionCacheImpl;
import com.cyrolor.orchid.connections.ConnectionImpl;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.IPv4Address;
import com.cyrolor.orchid.data.RandomSet;
import com.cyrolor.orchid.directory.DirectoryAuthorityStatus;
import com.cyrolor.orchid.directory.DirectoryImpl;
import com.cyrolor.orchid.directory.RouterImpl;
import com.cyrolor.orchid.directory.downloader.DirectoryDownloaderImpl;
import com.cyrolor.orchid.misc.TrafficCounter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Links, circuits and streams against the private network's relays (tor-spec). */
public class LinkTest {
	/**
	 * Shared with the connection cache, so the directory test can check that link traffic was
	 * counted.
	 */
	final TrafficCounter traffic = new TrafficCounter();
	final TorConfigImpl config = new TorConfigImpl();
	final TorInitializationTracker tracker = new TorInitializationTracker();
	final CircuitManagerImpl manager = new CircuitManagerImpl(config, new DirectoryImpl(config),
			new ConnectionCacheImpl(traffic), new DirectoryDownloaderImpl(tracker), tracker);

	/** A relay of the network, its address, identities and ntor key read from its directory. */
	static Router relay(String name, String identity) throws Exception {
		final File dir = new File(TestNetwork.dir(), name);
		// Multiline mode lets ^ match the ORPort line anywhere in the relay's torrc.
		final Matcher port = Pattern.compile("(?m)^ORPort (\\d+)").matcher(Files.readString(new File(dir, "torrc").toPath()));
		assertTrue(port.find());
		final DirectoryAuthorityStatus status = new DirectoryAuthorityStatus();
		status.nickname = name;
		status.address = IPv4Address.createFromString("127.0.0.1");
		status.routerPort = Integer.parseInt(port.group(1));
		// The fingerprint file's second space-separated field is used unless an identity is
		// passed, which lets a test give a relay the wrong identity.
		status.identity = HexDigest.createFromString(identity != null ? identity : Files.readString(new File(dir, "fingerprint").toPath()).trim().split(" ")[1]);
		// The keys are bytes 64 to 95 and 32 to 63 of the relay's key files.
		final byte[] ntor = Arrays.copyOfRange(Files.readAllBytes(new File(dir, "keys/secret_onion_key_ntor").toPath()), 64, 96);
		final byte[] ed = Arrays.copyOfRange(Files.readAllBytes(new File(dir, "keys/ed25519_master_id_public_key").toPath()), 32, 64);
		// With no descriptor, an anonymous subclass returns the keys read from disk, and the
		// directory is null.
		return new RouterImpl(null, status) {
			public byte[] getNTorOnionKey() { return ntor; }
			public byte[] getEd25519Identity() { return ed; }
		};
	}

	CircuitImpl open(CircuitImpl circuit, String... names) throws Exception {
		final Router[] path = new Router[names.length];
		for(int i = 0; i < names.length; i++)
			path[i] = relay(names[i], null);
		circuit.openCircuit(List.of(path));
		assertTrue(circuit.isConnected());
		return circuit;
	}

	static String fetch(StreamImpl stream, String request) throws Exception {
		stream.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
		// readAllBytes returns only when the stream ends, so the reply is complete once the far
		// side closes.
		final String reply = new String(stream.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		stream.close();
		return reply;
	}

	@Test
	public void directoryCircuitFetchesConsensus() throws Exception {
		final CircuitImpl circuit = open(new DirectoryCircuitImpl(manager), "auth1");
		final StreamImpl stream = circuit.createNewStream(true);
		stream.openDirectory(10000);
		final String reply = fetch(stream, "GET /tor/status-vote/current/consensus-microdesc HTTP/1.0\r\n\r\n");
		assertTrue(reply, reply.startsWith("HTTP/1.0 200"));
		assertTrue(reply.contains("network-status-version 3 microdesc"));
		// The shared counters must have seen more bytes read than the reply holds, and some
		// written.
		assertTrue(((AtomicLong) traffic.bytesRead).get() > reply.length());
		assertTrue(((AtomicLong) traffic.bytesWritten).get() > 0);
		// A BEGIN on a client's first hop is refused with END reason TORPROTOCOL (13).
		final StreamImpl exit = circuit.createNewStream(false);
		try {
			exit.openExit("127.0.0.1", 80, 10000);
			fail();
		} catch(StreamConnectFailedException e) {
			assertEquals(13, e.reason);
		}
		// Marking for close is expected to leave the circuit CLOSED at once.
		circuit.markForClose();
		assertEquals(com.cyrolor.orchid.CircuitInfo.State.CLOSED, circuit.state);
	}

	@Test
	public void certsOfAnotherIdentityFailTheHandshake() throws Exception {
		// The relay is reached at its real port under a made-up identity, so its certificates
		// don't match; the handshake must fail and the connection be closed.
		final ConnectionImpl connection = new ConnectionImpl(relay("auth2", "0123456789012345678901234567890123456789"), traffic);
		try {
			connection.connect();
			fail();
		} catch(ConnectionHandshakeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not the expected"));
		}
		assertTrue(connection.isClosed);
	}

	@Test
	public void threeHopCircuitReadsPastTheSendmeWindows() throws Exception {
		// A fixed seed gives the same 1,200,000 random bytes on every run, written into the web
		// server's www directory.
		final byte[] big = new byte[1200000];
		new java.util.Random(1).nextBytes(big);
		Files.write(new File(TestNetwork.dir(), "www/big").toPath(), big);
		final CircuitImpl circuit = open(new CircuitImpl(manager), "auth1", "relay1", "exit1");
		final String[] web = TestNetwork.read("web").split(":");
		final StreamImpl stream = circuit.createNewStream(false);
		stream.openExit(web[0], Integer.parseInt(web[1]), 10000);
		final String reply = fetch(stream, "GET /big HTTP/1.0\r\n\r\n");
		assertTrue(reply.startsWith("HTTP/1.0 200"));
		// ISO-8859-1 maps each byte to one char, so endsWith compares the body byte for byte.
		assertTrue(reply.endsWith(new String(big, StandardCharsets.ISO_8859_1)));
		// A refused connection at the exit comes back as an END with a reason.
		try {
			// Nothing listens on port 1 of loopback, so the exit reports a failure, while the
			// circuit itself stays connected.
			circuit.createNewStream(false).openExit("127.0.0.1", 1, 10000);
			fail();
		} catch(StreamConnectFailedException e) {
			assertTrue(e.reason > 0);
		}
		assertTrue(circuit.isConnected());
	}

	@Test
	public void cellWithBadDigestClosesTheCircuit() throws Exception {
		final CircuitImpl circuit = open(new DirectoryCircuitImpl(manager), "auth3");
		// Replacing the final node's bytesWritten with a RandomSet(1) makes the cells sent to
		// auth3 carry a bad digest; the directory open then fails with reason 5 and the circuit
		// ends CLOSED.
		circuit.getFinalCircuitNode().crypto.bytesWritten = new RandomSet(1);
		try {
			circuit.createNewStream(true).openDirectory(10000);
			fail();
		} catch(StreamConnectFailedException e) {
			assertEquals(5, e.reason);
		}
		assertEquals(com.cyrolor.orchid.CircuitInfo.State.CLOSED, circuit.state);
	}
}
