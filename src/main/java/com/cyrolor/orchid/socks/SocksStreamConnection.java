package com.cyrolor.orchid.socks;

import com.cyrolor.orchid.Stream;
import com.cyrolor.orchid.circuits.StreamImpl;
import com.cyrolor.orchid.misc.TrafficCounter;
import com.cyrolor.orchid.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

/** Copies bytes both ways between a proxy client's socket and its Tor stream until either
 *  side ends, then closes both. */
public final class SocksStreamConnection {

	public static final Logger logger = new Logger(SocksStreamConnection.class);

	public static void runConnection(Socket socket, Stream stream) throws IOException {
		final InputStream socketIn = socket.getInputStream();
		final OutputStream socketOut = socket.getOutputStream();
		// A circuit's stream counts its bytes into the client's traffic counter.
		final TrafficCounter counter = stream instanceof StreamImpl ? ((StreamImpl) stream).circuit.circuitManager.connectionCache.trafficCounter : null;
		final Thread incoming = new Thread(() -> copy(stream.getInputStream(), socketOut, socket, stream, counter == null ? null : (AtomicLong) counter.streamBytesRead), "Stream " + stream.getStreamId() + " in");
		incoming.setDaemon(true);
		incoming.start();
		copy(socketIn, stream.getOutputStream(), socket, stream, counter == null ? null : (AtomicLong) counter.streamBytesWritten);
		try {
			incoming.join();
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void copy(InputStream in, OutputStream out, Socket socket, Stream stream, AtomicLong count) {
		final byte[] buffer = new byte[4096];
		try {
			for(int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				out.flush();
				if(count != null)
					count.addAndGet(n);
			}
		} catch(IOException e) {
			logger.debug("Proxied stream ended: " + e.getMessage());
		} finally {
			stream.close();
			try {
				socket.close();
			} catch(IOException ignored) {
			}
		}
	}
}
