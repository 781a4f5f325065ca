/*
 * Starts a client on two fresh loopback ports and fetches the stub web page twice: once through
 * SOCKS 5 with a host name and once through HTTP CONNECT. It then checks that both requests were
 * counted against the profile that has no password.
 */
package com.cyrolor.orchid.socks;

import static org.junit.Assert.*;

import com.cyrolor.orchid.TestNetwork;
import com.cyrolor.orchid.TorClient;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The stub web page through a started client's SOCKS 5 (host name) and HTTP CONNECT ports. */
public class ProxyNetworkTest {

	@Test(timeout = 300000)
	public void fetchThroughBothProxies() throws Exception {
		final String web = TestNetwork.read("web");
		final TorClient client = new TorClient();
		final InetAddress loopback = InetAddress.getLoopbackAddress();
		try(ServerSocket socks = new ServerSocket(0, 50, loopback); ServerSocket http = new ServerSocket(0, 50, loopback)) {
			TestNetwork.start(client, socks, http);
			// The web entry has the form "host:port"; it is split at the first ':' into the host
			// name and the numeric port.
			final String page = TestNetwork.socks5(socks.getLocalPort(), web.substring(0, web.indexOf(':')), Integer.parseInt(web.substring(web.indexOf(':') + 1)), true);
			assertEquals(0, page.charAt(1));
			assertTrue(page, page.contains("stub web page"));
			try(Socket s = new Socket(loopback, http.getLocalPort())) {
				s.getOutputStream().write(("CONNECT " + web + " HTTP/1.1\r\n\r\n").getBytes());
				final String answer = TestNetwork.get(s, web);
				assertTrue(answer, answer.startsWith("HTTP/1.0 200") && answer.contains("stub web page"));
			}
			// The empty key is the profile without a password, and one SOCKS request plus one
			// CONNECT request make 2.
			assertEquals(2, ((java.util.Map<String, ProfileCounters>) client.socksListener.counters.date).get("").requests.get());
		} finally {
			client.stop();
		}
	}
}
