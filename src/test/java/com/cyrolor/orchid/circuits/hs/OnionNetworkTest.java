/*
 * Drives a started client against the test network's onion service. It first fetches the service's
 * page through the SOCKS 5 port and the HTTP CONNECT port, then checks that a rendezvous circuit
 * exists and appears on the dashboard. With the same running client it checks several more things:
 * malformed addresses and a key with no descriptor fail quickly, the first responsible HSDir
 * follows the service's ring index, and altered, out-of-period or wrongly keyed descriptors are
 * refused. address builds the v3 addresses for these cases, and timePeriods checks period
 * numbering on its own.
 */
package com.cyrolor.orchid.circuits.hs;

import static org.junit.Assert.*;

import com.cyrolor.orchid.CircuitInfo;
import com.cyrolor.orchid.ConsensusDocument;
import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.TestNetwork;
import com.cyrolor.orchid.TorClient;
import com.cyrolor.orchid.TorParsingException;
import com.cyrolor.orchid.crypto.HSNtorKeyAgreement;
import com.cyrolor.orchid.crypto.Keccak;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The stub onion service through a started client's SOCKS 5 and HTTP CONNECT ports. */
public class OnionNetworkTest {

	@Test(timeout = 400000)
	public void fetchOnionPage() throws Exception {
		final String onion = TestNetwork.read("onion");
		final TorClient client = new TorClient();
		// A fresh temporary data directory means nothing cached by another run is loaded.
		client.config.dataDirectory = Files.createTempDirectory("orchid").toFile();
		final InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 lets the system pick free loopback ports; both server sockets are handed to the
		// client and are closed when the try block ends.
		try(ServerSocket socks = new ServerSocket(0, 50, loopback); ServerSocket http = new ServerSocket(0, 50, loopback)) {
			TestNetwork.start(client, socks, http);
			String answer = TestNetwork.socks5(socks.getLocalPort(), onion, 80, true);
			// Byte 1 of a SOCKS 5 reply is the reply code, and 0 means the connection succeeded.
			assertEquals(0, answer.charAt(1));
			assertTrue(answer, answer.contains("stub web page"));
			try(Socket s = new Socket(loopback, http.getLocalPort())) {
				s.getOutputStream().write(("CONNECT " + onion + ":80 HTTP/1.1\r\n\r\n").getBytes());
				answer = TestNetwork.get(s, onion);
				assertTrue(answer, answer.startsWith("HTTP/1.0 200") && answer.contains("stub web page"));
			}
			boolean rendezvous = false;
			// One circuit with the client rendezvous purpose is enough, because |= keeps the flag
			// once it is set.
			for(final CircuitInfo c : client.getCircuits())
				rendezvous |= c.purpose == CircuitInfo.Purpose.HS_CLIENT_REND;
			assertTrue(rendezvous);
			final StringWriter drawn = new StringWriter(); // the service's hop has no router
			client.circuitManager.dashboardRender(null, new PrintWriter(drawn), 4);
			assertTrue(drawn.toString().contains("HS_CLIENT_REND"));

			// A bad address is refused at once: wrong checksum, wrong version, malformed.
			final HiddenService service = client.circuitManager.hiddenServices.services.get(onion.replace(".onion", ""));
			// Services are keyed by the address without its ".onion" suffix, so this finds the
			// entry behind the fetches above.
			final byte[] key = service.publicKey;
			// The four cases are the real key with one checksum bit flipped, a correct checksum
			// for version 4, the real address missing its first character (55 characters instead
			// of 56), and a label with a hyphen.
			for(final String bad : new String[] { address(key, 3, true), address(key, 4, false), onion.substring(1), "abc-.onion" }) {
				final long start = System.currentTimeMillis();
				// Reply code 4 is SOCKS 5's host unreachable. The CONNECT port must answer 502
				// instead, and each case must finish within the 2 s checked below.
				assertEquals(bad, 4, TestNetwork.socks5(socks.getLocalPort(), bad, 80, false).charAt(1));
				try(Socket s = new Socket(loopback, http.getLocalPort())) {
					s.getOutputStream().write(("CONNECT " + bad + ":80 HTTP/1.1\r\n\r\n").getBytes());
					assertTrue(new String(s.getInputStream().readAllBytes()).startsWith("HTTP/1.0 502"));
				}
				assertTrue(System.currentTimeMillis() - start < 2000);
			}

			// A service without a descriptor: a failed request, not a hang.
			final byte[] unknown = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded();
			// An X.509-encoded Ed25519 public key is 44 bytes with a 12-byte header, so bytes 12
			// to 44 are the raw 32-byte key. This gives a well-formed version 3 address for which
			// no descriptor exists.
			assertEquals(4, TestNetwork.socks5(socks.getLocalPort(), address(Arrays.copyOfRange(unknown, 12, 44), 3, false), 80, false).charAt(1));

			// The HSDir ring is sorted; the first HSDir asked is the one after the service's first index.
			final HiddenServiceManager manager = client.circuitManager.hiddenServices;
			final ConsensusDocument consensus = client.directory.getCurrentConsensusDocument();
			final HSV3TimePeriod tp = manager.getTimePeriod(consensus);
			final List<Router> hsdirs = manager.getResponsibleDirectories(consensus, tp, service.blindedPublicKey);
			final List<HSV3Directories.IndexedRouter> ring = manager.directories.ring;
			// At most six directories are responsible for a blinded key, and fewer when the ring
			// itself is smaller.
			assertEquals(Math.min(6, ring.size()), hsdirs.size());
			// The service's index for replica 1 hashes the prefix, the blinded key, the replica
			// number, the period length and the period number.
			final byte[] index = Keccak.digestSha3_256(HSV3Crypto.HS_INDEX_PREFIX, service.blindedPublicKey, HSNtorKeyAgreement.int8(1),
					HSNtorKeyAgreement.int8(tp.periodLengthMinutes), HSNtorKeyAgreement.int8(tp.periodNumber));
			// first ends as the position after the last ring entry whose index is below the
			// service's. With a ring of five and entries 0 to 2 below, first is 3; with all five
			// below, it wraps to (4 + 1) % 5 = 0.
			int first = 0;
			for(int i = 0; i < ring.size(); i++) {
				// Strictly increasing unsigned order between neighbours proves the ring is sorted
				// and holds no duplicate index.
				assertTrue(i == 0 || HSV3Directories.compareUnsigned(ring.get(i - 1).index, ring.get(i).index) < 0);
				if(HSV3Directories.compareUnsigned(ring.get(i).index, index) < 0)
					first = (i + 1) % ring.size();
			}
			assertEquals(ring.get(first).router.getIdentityHash(), hsdirs.get(0).getIdentityHash());

			// A descriptor that fails its checks is not used.
			final byte[] body = manager.fetchDescriptor(HiddenServiceManager.getCircuitFor(client.circuitManager, hsdirs.get(0)), hsdirs.get(0),
					service.blindedPublicKey).array();
			final long now = System.currentTimeMillis() / 1000, period = service.descriptor.timePeriodNumber;
			// ISO-8859-1 maps each byte to one char and back, so only the revision-counter line
			// differs between body and changed.
			final String text = new String(body, "ISO-8859-1");
			final byte[] changed = text.replaceFirst("revision-counter \\d+", "revision-counter 1").getBytes("ISO-8859-1");
			assertNotNull(HiddenServiceManager.useDescriptor(service, body, period, now));
			// Case 0 feeds the edited text, whose signature no longer matches. Case 1 moves the
			// clock 30 days past the descriptor's period. Case 2 zeroes the subcredential, which
			// stays zeroed because it is the last case.
			for(int i = 0; i < 3; i++) {
				// Clearing the descriptor first lets assertNull show that the refused call left
				// nothing behind.
				service.descriptor = null;
				if(i == 2)
					service.subcredential = new byte[32];
				try {
					HiddenServiceManager.useDescriptor(service, i == 0 ? changed : body, period, i == 1 ? now + 30 * 86400 : now);
					fail("descriptor " + i + " used");
				} catch(TorParsingException e) {
					assertNull(service.descriptor);
				}
			}
		} finally {
			client.stop();
		}
	}

	@Test
	public void timePeriods() {
		// rend-spec-v3 2.2.1: 2016-04-13 11:15:01 UTC is in period 16903 (one-hour voting interval).
		HSV3TimePeriod period = new HSV3TimePeriod(1460546101L, 1440, 3600);
		assertEquals(16903, period.periodNumber);
		assertFalse(period.betweenTpAndSrv);
		assertTrue(new HSV3TimePeriod(1460546101L - 12 * 3600, 1440, 3600).betweenTpAndSrv);
		// A testing network with a 20 s interval: 8-minute periods starting 4 minutes after the hour.
		period = new HSV3TimePeriod(8 * 60 * 1000 + 4 * 60, 8, 20);
		// The time is 480240 s. Taking off the 240 s start offset leaves 480000 s, which is 8000
		// minutes or exactly 1000 eight-minute periods.
		assertEquals(1000, period.periodNumber);
		assertTrue(period.betweenTpAndSrv);
	}

	/** A v3 address for the key with the version and a right or wrong checksum. */
	static String address(byte[] key, int version, boolean wrongChecksum) {
		// The checksum is SHA3-256 over the ".onion checksum" bytes, the key and the version byte.
		// Only its first two bytes go into the address, and wrongChecksum flips the lowest bit of
		// the first one.
		final byte[] checksum = Keccak.digestSha3_256(".onion checksum".getBytes(), key, new byte[] { (byte) version });
		// 32 key bytes, two checksum bytes and the version byte make 35 bytes, or 280 bits, which
		// encode to 56 base32 characters.
		final byte[] data = Arrays.copyOf(key, 35);
		data[32] = (byte) (checksum[0] ^ (wrongChecksum ? 1 : 0));
		data[33] = checksum[1];
		data[34] = (byte) version;
		final StringBuilder sb = new StringBuilder();
		for(int bit = 0; bit < 280; bit += 5) {
			// Each 5-bit group is read from two consecutive bytes taken as 16 bits. For bit 5 that
			// means bytes 0 and 1 shifted right by 11 - 5 = 6, leaving bits 5 to 9. For bit 275
			// there is no byte 35, so zeros take its place.
			final int v = ((data[bit / 8] & 0xff) << 8 | (bit / 8 + 1 < 35 ? data[bit / 8 + 1] & 0xff : 0)) >> (11 - bit % 8) & 31;
			sb.append("abcdefghijklmnopqrstuvwxyz234567".charAt(v));
		}
		return sb + ".onion";
	}
}
