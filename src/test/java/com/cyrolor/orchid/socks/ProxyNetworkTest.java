package com.cyrolor.orchid.socks;

import static org.junit.Assert.*;

import com.cyrolor.orchid.TestNetwork;
import com.cyrolor.orchid.TorClient;
import com.cyrolor.orchid.TorInitializationListener;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The stub web page through a started client's SOCKS 5 (host name) and HTTP CONNECT ports. */
public class ProxyNetworkTest {

	@Test(timeout = 300000)
	public void fetchThroughBothProxies() throws Exception {
		final String web = TestNetwork.read("web");
		final TorClient client = new TorClient();
		final CountDownLatch ready = new CountDownLatch(1);
		client.initializationTracker.addListener(new TorInitializationListener() {
			public void initializationProgress(int percent) {}
			public void initializationCompleted() { ready.countDown(); }
		});
		final InetAddress loopback = InetAddress.getLoopbackAddress();
		try(ServerSocket socks = new ServerSocket(0, 50, loopback); ServerSocket http = new ServerSocket(0, 50, loopback)) {
			client.start();
			client.socksListener.addSocket(socks, false);
			client.socksListener.addSocket(http, true);
			assertTrue(ready.await(240, TimeUnit.SECONDS));
			try(Socket s = new Socket(loopback, socks.getLocalPort())) {
				final String host = web.substring(0, web.indexOf(':'));
				final int port = Integer.parseInt(web.substring(web.indexOf(':') + 1));
				final byte[] request = new byte[10 + host.length()];
				System.arraycopy(new byte[] {5, 1, 0, 5, 1, 0, 3, (byte) host.length()}, 0, request, 0, 8);
				System.arraycopy(host.getBytes(), 0, request, 8, host.length());
				request[8 + host.length()] = (byte) (port >> 8);
				request[9 + host.length()] = (byte) port;
				s.getOutputStream().write(request);
				final String answer = get(s, web);
				assertEquals(0, answer.charAt(3));
				assertTrue(answer, answer.contains("stub web page"));
			}
			try(Socket s = new Socket(loopback, http.getLocalPort())) {
				s.getOutputStream().write(("CONNECT " + web + " HTTP/1.1\r\n\r\n").getBytes());
				final String answer = get(s, web);
				assertTrue(answer, answer.startsWith("HTTP/1.0 200") && answer.contains("stub web page"));
			}
			assertEquals(2, ((java.util.Map<String, ProxyCounters$Entry>) client.socksListener.counters.date).get("").requests.get());
		} finally {
			client.stop();
		}
	}

	static String get(Socket s, String web) throws Exception {
		s.setSoTimeout(120000);
		s.getOutputStream().write(("GET / HTTP/1.0\r\nHost: " + web + "\r\n\r\n").getBytes());
		final InputStream in = s.getInputStream();
		return new String(in.readAllBytes(), "ISO-8859-1");
	}
}
