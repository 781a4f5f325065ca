/*
 * Runs SocksRequest over a real loopback connection against a CircuitManager stub. The stub
 * records each requested destination with its isolation key and returns a stream yielding "hello",
 * or throws once failure is a TimeoutException. The helpers build SOCKS 4, 4a and 5 byte
 * sequences, send them, read the whole answer, and read the per-profile counters for requests,
 * address-only requests and refusals. The tests check reply codes, what reached the stub, and
 * those counts under passwords, safeSocks and timeouts.
 */
package com.cyrolor.orchid.socks;

import static org.junit.Assert.*;

import com.cyrolor.orchid.CircuitManager;
import com.cyrolor.orchid.InternalCircuit;
import com.cyrolor.orchid.Stream;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.data.Timestamp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

/** SocksRequest against a stub openExitStreamTo whose stream answers "hello". */
public class SocksRequestTest {
	/**
	 * JUnit creates a new instance for each test, so config, counters, opened and failure start
	 * fresh every time.
	 */
	final TorConfigImpl config = new TorConfigImpl();
	final Timestamp counters = new Timestamp(3);
	final List<String> opened = new ArrayList<>();
	Exception failure;

	final CircuitManager stub = new CircuitManager() {
		// Each entry has the form "host:port key", and the key prints as null when the request
		// carries no isolation key.
		public Stream openExitStreamTo(int port, String host, String key) throws TimeoutException {
			opened.add(host + ":" + port + " " + key);
			if(failure instanceof TimeoutException)
				throw (TimeoutException) failure;
			return new Stream() {
				final InputStream in = new ByteArrayInputStream("hello".getBytes());
				public InputStream getInputStream() { return in; }
				public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
				public int getStreamId() { return 1; }
				public void close() {}
			};
		}
		public InternalCircuit getCleanInternalCircuit() { return null; }
	};

	/** Sends the bytes to a SocksRequest and returns all it answers until it closes. */
	byte[] talk(int... bytes) throws Exception {
		// Backlog 1 is enough because only this one client connects; it connects before accept, so
		// accept returns at once.
		try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(server.getInetAddress(), server.getLocalPort())) {
			final Socket socket = server.accept();
			final Thread t = new Thread(new SocksRequest(config, socket, stub, new SocksPortListenerImpl.Handshake(null), counters));
			t.start();
			final byte[] out = new byte[bytes.length];
			for(int i = 0; i < out.length; i++)
				out[i] = (byte) bytes[i];
			client.getOutputStream().write(out);
			// The read ends when SocksRequest closes the socket. The 5 s timeout turns a request
			// that never closes into a failure rather than a hang.
			client.setSoTimeout(5000);
			final byte[] answer = client.getInputStream().readAllBytes();
			t.join(5000);
			return answer;
		}
	}

	static int[] socks5(int[] greeting, int command, String host, int port) {
		// The request adds 7 values around the host: version, command, reserved, address type 3
		// (domain name), host length, and two port bytes. For "a.b" on port 80 this gives
		// 5,1,0,3,3,'a','.','b',0,80.
		final int[] r = Arrays.copyOf(greeting, greeting.length + 7 + host.length());
		int i = greeting.length;
		for(int b : new int[] {5, command, 0, 3, host.length()})
			r[i++] = b;
		for(char c : host.toCharArray())
			r[i++] = c;
		r[i++] = port >> 8;
		r[i] = port & 0xFF;
		return r;
	}

	/**
	 * The greeting offers one method, 2 (user and password), followed by subnegotiation version 1
	 * with a length-prefixed user and password. auth("u", "p") gives 5,1,2,1,1,'u',1,'p', which is
	 * 6 + 1 + 1 = 8 values.
	 */
	static int[] auth(String user, String pass) {
		final int[] r = new int[6 + user.length() + pass.length()];
		int i = 0;
		for(int b : new int[] {5, 1, 2, 1, user.length()})
			r[i++] = b;
		for(char c : user.toCharArray())
			r[i++] = c;
		r[i++] = pass.length();
		for(char c : pass.toCharArray())
			r[i++] = c;
		return r;
	}

	static final int[] NO_AUTH = {5, 1, 0};

	static String text(byte[] b, int from) {
		return new String(b, from, b.length - from);
	}

	/**
	 * which selects 0 for requests, 1 for address-only and 2 for refused; a profile that was never
	 * seen counts 0.
	 */
	long count(String profile, int which) {
		final ProfileCounters e = ((Map<String, ProfileCounters>) counters.date).get(profile);
		return e == null ? 0 : (which == 0 ? e.requests : which == 1 ? e.addressOnly : e.refused).get();
	}

	@Test
	public void socks4() throws Exception {
		final byte[] a = talk(4, 1, 0, 80, 10, 1, 2, 3, 'u', 0);
		assertArrayEquals(new byte[] {0, 0x5A}, Arrays.copyOf(a, 2));
		assertEquals("hello", text(a, 8));
		assertEquals("10.1.2.3:80 " + SocksRequest.makeIsolationKey("socks4", "u".getBytes(), new byte[0]), opened.get(0));
		// A request by IP address counts as address-only, while the 4a host-name request below
		// does not.
		assertEquals(1, count("", 1));
	}

	@Test
	public void socks4a() throws Exception {
		final byte[] a = talk(4, 1, 1, 187, 0, 0, 0, 1, 0, 'a', '.', 'b', 0);
		assertEquals(0x5A, a[1]);
		assertEquals("a.b:443 null", opened.get(0));
		assertEquals(0, count("", 1));
	}

	@Test
	public void socks5() throws Exception {
		final byte[] a = talk(socks5(NO_AUTH, 1, "example.com", 8080));
		// The first two bytes choose no authentication. The reply then begins 5,0,0,1, meaning
		// success with an IPv4 bound address; that address is 4 bytes plus 2 port bytes, so the
		// data starts at 2 + 10 = 12.
		assertArrayEquals(new byte[] {5, 0, 5, 0, 0, 1}, Arrays.copyOf(a, 6));
		assertEquals("hello", text(a, 12));
		assertEquals("example.com:8080 null", opened.get(0));
		config.isolateDestAddr = true;
		talk(socks5(auth("u", "p"), 1, "x.org", 80));
		// With destination isolation on, the destination host is appended to the credentials' key
		// after a '|'.
		assertEquals("x.org:80 " + SocksRequest.makeIsolationKey("socks5", "u".getBytes(), "p".getBytes()) + "|x.org", opened.get(1));
		assertEquals(2, count("", 0));
	}

	@Test
	public void malformedAndRefused() throws Exception {
		assertEquals(0, talk('G', 'E', 'T', ' ').length); // unknown version: closed
		// A short timeout lets the truncated requests end well within talk's 5 s wait.
		config.socksTimeout = 300;
		assertEquals(0, talk(4, 1, 0).length); // truncated SOCKS 4
		assertEquals(2, talk(5, 1, 0).length); // truncated SOCKS 5: method answer only
		// Index 3 is the reply code after the 2-byte method choice. Here 8 means address type not
		// supported; below, 7 means command not supported, 1 a general failure, and 6 the stub's
		// timeout.
		assertEquals(8, talk(5, 1, 0, 5, 1, 0, 7, 0)[3]); // unknown address type
		assertEquals(7, talk(socks5(NO_AUTH, 2, "a.b", 80))[3]); // BIND
		assertEquals(1, talk(socks5(NO_AUTH, 1, "a.b", 0))[3]); // port 0
		// 0x5B is SOCKS 4's rejection code, returned here for port 0 and for command 2.
		assertEquals(0x5B, talk(4, 1, 0, 0, 1, 2, 3, 4, 0)[1]);
		assertEquals(0x5B, talk(4, 2, 0, 80, 1, 2, 3, 4, 0)[1]);
		// None of the refused requests may reach the stub.
		assertTrue(opened.isEmpty());
		failure = new TimeoutException();
		assertEquals(6, talk(socks5(NO_AUTH, 1, "a.b", 80))[3]);
	}

	@Test
	public void passwords() throws Exception {
		config.setSocksPasswords(Map.of("work", "secret", "home", "other"));
		// With passwords configured, a greeting that offers only no authentication gets 0xFF (no
		// acceptable method) and nothing more.
		assertArrayEquals(new byte[] {5, (byte) 0xFF}, talk(socks5(NO_AUTH, 1, "a.b", 80)));
		// 5,2 selects user and password; 1,1 is then a failed subnegotiation status for the wrong
		// password.
		assertArrayEquals(new byte[] {5, 2, 1, 1}, talk(socks5(auth("u", "wrong"), 1, "a.b", 80)));
		// SOCKS 4 cannot carry a password, so it is rejected.
		assertEquals(0x5B, talk(4, 1, 0, 80, 0, 0, 0, 1, 0, 'a', '.', 'b', 0)[1]);
		assertTrue(opened.isEmpty());
		// After 5,2 and the status 1,0, byte 5 is the SOCKS 5 reply code. The user name is the
		// same in both requests, so the counts below show that the password alone selects the
		// profile.
		assertEquals(0, talk(socks5(auth("u", "secret"), 1, "a.b", 80))[5]);
		assertEquals(0, talk(socks5(auth("u", "other"), 1, "a.b", 80))[5]);
		assertEquals(1, count("work", 0));
		assertEquals(1, count("home", 0));
		assertEquals(0, count("", 0));
		// Different profiles must yield different isolation keys even when the user name is the
		// same.
		assertNotEquals(opened.get(0).split(" ")[1], opened.get(1).split(" ")[1]);
		// HTTP CONNECT without the password: 407, through the listener's HTTP socket, kept from a
		// stopped listener.
		final SocksPortListenerImpl listener = new SocksPortListenerImpl(config, null);
		try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			final SocksPortListenerImpl old = new SocksPortListenerImpl(config, null);
			// The same ServerSocket first goes to a listener that is then stopped. The 407 below
			// shows that stopping it left the socket open for the second listener, which is added
			// with HTTP set.
			old.addSocket(server, false);
			Thread.sleep(100);
			old.stop();
			listener.addSocket(server, true);
			try(Socket client = new Socket(server.getInetAddress(), server.getLocalPort())) {
				client.getOutputStream().write("CONNECT a.b:80 HTTP/1.1\r\n\r\n".getBytes());
				assertTrue(text(client.getInputStream().readAllBytes(), 0).startsWith("HTTP/1.0 407"));
			}
		} finally {
			listener.stop();
		}
	}

	@Test
	public void safeSocks() throws Exception {
		config.safeSocks = true;
		assertEquals(2, talk(5, 1, 0, 5, 1, 0, 1, 10, 0, 0, 1, 0, 80)[3]);
		assertEquals(0x5B, talk(4, 1, 0, 80, 10, 0, 0, 1, 0)[1]);
		assertEquals(0, talk(socks5(NO_AUTH, 1, "a.b", 80))[3]);
		// Three requests arrive, two of them by address and both refused; only the host-name
		// request reaches the stub.
		assertEquals(3, count("", 0));
		assertEquals(2, count("", 1));
		assertEquals(2, count("", 2));
		assertEquals(1, opened.size());
	}

	@Test
	public void handshakeTimeout() throws Exception {
		config.socksTimeout = 300;
		final SocksPortListenerImpl listener = new SocksPortListenerImpl(config, null);
		try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			listener.addSocket(server, false);
			try(Socket client = new Socket(server.getInetAddress(), server.getLocalPort())) {
				client.setSoTimeout(5000);
				final long start = System.nanoTime();
				// The client sends nothing, so -1 means the listener closed the connection after
				// socksTimeout. The 3 s bound stays under the 5 s read timeout, which would throw
				// instead of returning -1.
				assertEquals(-1, new DataInputStream(client.getInputStream()).read());
				assertTrue(System.nanoTime() - start < 3_000_000_000L);
			}
		} finally {
			listener.stop();
		}
	}
}
