/*
 * Handles one accepted SOCKS connection in run: it reads the version, does the SOCKS 5 method
 * choice and optional username/password exchange or reads the SOCKS 4/4a fields, then checks the
 * profile, command, port and address kind before connect opens an exit stream and relays data.
 * Each refusal sends a protocol reply code and returns. requestRead runs as soon as the request is
 * parsed so the handshake timeout stops, and again in finally before the socket closes.
 */
package com.cyrolor.orchid.socks;

import com.cyrolor.orchid.CircuitManager;
import com.cyrolor.orchid.OpenFailedException;
import com.cyrolor.orchid.Stream;
import com.cyrolor.orchid.StreamConnectFailedException;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.data.IPv4Address;
import com.cyrolor.orchid.data.Timestamp;
import com.cyrolor.orchid.encoders.Base64;
import com.cyrolor.orchid.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeoutException;

/**
 * Serves one SOCKS client (4, 4a, 5 with no-auth or username/password, CONNECT only): the
 * password picks the profile (ProxyAuthentication), the credentials the isolation key.
 */
public final class SocksRequest implements Runnable {

	public static final Logger logger = new Logger(SocksRequest.class);

	public final TorConfigImpl config;
	public final Socket socket;
	public final CircuitManager circuitManager;
	public final SocksPortListenerImpl.Handshake requestRead;
	public final Timestamp counters;

	public SocksRequest(TorConfigImpl config, Socket socket, CircuitManager circuitManager, SocksPortListenerImpl.Handshake requestRead, Timestamp counters) {
		this.config = config;
		this.socket = socket;
		this.circuitManager = circuitManager;
		this.requestRead = requestRead;
		this.counters = counters;
	}

	/** Requests with the same protocol and credentials share circuits; others do not. */
	public static String makeIsolationKey(String protocol, byte[] username, byte[] password) {
		// Base64 fields cannot contain ":", so distinct credential pairs such as "a:b" with "c"
		// and "a" with "b:c" give distinct keys.
		return protocol + ":" + Base64.encode(username) + ":" + Base64.encode(password);
	}

	/** With IsolateDestAddr, the destination host is part of the key too. */
	public static String isolationKeyFor(TorConfigImpl config, String isolationKey, String host) {
		if(!config.isolateDestAddr)
			return isolationKey;
		// A key K becomes "K|host", and a missing key "|host", so keys differ per destination.
		return (isolationKey == null ? "" : isolationKey) + "|" + host;
	}

	@Override
	public void run() {
		try {
			// The read timeout is the configured SOCKS timeout capped at 10 s, or 10 s when unset:
			// 4000 stays 4000, 30000 becomes 10000.
			socket.setSoTimeout((int) (config.socksTimeout > 0 ? Math.min(config.socksTimeout, 10000L) : 10000L));
			final DataInputStream in = new DataInputStream(socket.getInputStream());
			final int version = in.read();
			if(version != 4 && version != 5) {
				logger.info("Unknown SOCKS version " + version + ", closing the connection");
				return;
			}
			final boolean v5 = version == 5;
			final String profile;
			final int command, port;
			String host = null, isolationKey = null;
			if(v5) {
				boolean noAuth = false, userPass = false;
				// The client lists its accepted methods; only 0 (no auth) and 2
				// (username/password) are noted.
				for(int n = in.readUnsignedByte(); n > 0; n--) {
					final int method = in.readUnsignedByte();
					noAuth |= method == 0;
					userPass |= method == 2;
				}
				// Username/password is taken whenever offered: the password picks the profile
				// and the credentials isolate the streams (RFC 1929).
				if(userPass) {
					socket.getOutputStream().write(new byte[] {5, 2});
					// RFC 1929 subnegotiation version 1, then a length-prefixed username and
					// password.
					if(in.read() != 1)
						throw new IOException("bad username/password version");
					final byte[] username = readBytes(in, in.readUnsignedByte());
					final byte[] password = readBytes(in, in.readUnsignedByte());
					profile = ProxyAuthentication.authenticate(config, password);
					// Status 0 for a known password, 1 otherwise; a refused client is then closed
					// below.
					socket.getOutputStream().write(new byte[] {1, (byte) (profile == null ? 1 : 0)});
					isolationKey = makeIsolationKey("socks5", username, password);
				} else {
					// Without username/password a profile is looked up for no password only if
					// no-auth was offered; 0xFF tells the client no method is acceptable.
					profile = noAuth ? ProxyAuthentication.authenticate(config, null) : null;
					socket.getOutputStream().write(new byte[] {5, (byte) (profile == null ? 0xFF : 0)});
				}
				if(profile == null) {
					logger.info("SOCKS 5 client refused: no valid password");
					return;
				}
				if(in.read() != 5)
					throw new IOException("bad SOCKS 5 request");
				command = in.read();
				// Reserved byte, ignored.
				in.read();
				final int addressType = in.read();
				if(addressType == 1)
					host = readIPv4(in);
				else if(addressType == 3)
					host = new String(readBytes(in, in.readUnsignedByte()), HttpTunnelClientTask.LATIN1);
				else if(addressType == 4)
					readBytes(in, 16);
				else {
					// Marked read before replying so the timeout cannot close the socket
					// mid-reply; code 8 means address type not supported.
					requestRead.run();
					reply(true, 8);
					return;
				}
				port = in.readUnsignedShort();
			} else {
				command = in.read();
				port = in.readUnsignedShort();
				host = readIPv4(in);
				// The user id comes before a 4a host name, so it must be read first.
				final byte[] username = readString(in);
				// SOCKS 4a: an address 0.0.0.x (x not 0) means a host name follows the user id.
				if(host.startsWith("0.0.0.") && !host.equals("0.0.0.0"))
					host = new String(readString(in), HttpTunnelClientTask.LATIN1);
				// SOCKS 4 carries no password, so only a profile for no password can serve it.
				profile = ProxyAuthentication.authenticate(config, null);
				// An empty user id leaves the isolation key null.
				if(username.length > 0)
					isolationKey = makeIsolationKey("socks4", username, new byte[0]);
			}
			requestRead.run();
			if(profile == null || command != 1 || port == 0) {
				logger.info("SOCKS request refused: " + (profile == null ? "no password" : command != 1 ? "command " + command + " not supported" : "port 0"));
				// SOCKS 5 codes: 2 not allowed, 7 command not supported, 1 general failure for
				// port 0; SOCKS 4 turns any of them into 0x5B.
				reply(v5, profile == null ? 2 : command != 1 ? 7 : 1);
				return;
			}
			// A null host is an IPv6 address, which is counted and refused.
			final boolean addressOnly = host == null || ProxyAuthentication.isAddressLiteral(host);
			// Host names are never refused here; literal addresses are refused only when
			// refuseAddressOnly says so.
			final boolean refused = host != null && addressOnly && ProxyAuthentication.refuseAddressOnly(config);
			// Recorded before refusing, so refused and IPv6 requests still appear in the profile's
			// figures.
			counters.record(profile, addressOnly, refused);
			if(host == null || refused) {
				reply(v5, refused ? 2 : 8);
				return;
			}
			connect(v5, host, port, isolationKeyFor(config, isolationKey, host));
		} catch(IOException e) {
			logger.debug("Error serving SOCKS client: " + e.getMessage());
		} finally {
			// Runs on early returns and errors too; Handshake acts only once, so repeating it is
			// harmless.
			requestRead.run();
			try {
				socket.close();
			} catch(IOException ignored) {
			}
		}
	}

	/** Opens the stream, answers the client and relays until either side closes. */
	public void connect(boolean v5, String host, int port, String isolationKey) throws IOException {
		// With safeLogging the host is kept out of the log lines.
		final String target = (config.safeLogging ? "[scrubbed]" : host) + ":" + port;
		final Stream stream;
		try {
			stream = circuitManager.openExitStreamTo(port, host, isolationKey);
		} catch(Exception e) {
			if(e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			logger.info("SOCKS connection to " + target + " failed: " + e);
			// The exit's refusal comes as the cause of an OpenFailedException (or as it is).
			final Throwable why = e.getCause() instanceof StreamConnectFailedException ? e.getCause() : e;
			// Failures without an exit's reason use 0; e.g. reason 3 gives SOCKS 5 code 5,
			// connection refused, while a SOCKS 4 client sees 0x5B for any failure.
			final int reason = why instanceof StreamConnectFailedException ? ((StreamConnectFailedException) why).reason : 0;
			// END reasons (tor-spec 6.3): RESOLVEFAILED, CONNECTREFUSED, EXITPOLICY, TIMEOUT.
			reply(v5, e instanceof TimeoutException || reason == 7 ? 6 : reason == 2 ? 4 : reason == 3 ? 5 : reason == 4 ? 2
					: e instanceof OpenFailedException ? 4 : 1);
			return;
		}
		logger.debug("SOCKS connection to " + target + " completed");
		try {
			reply(v5, 0);
			// Lifts the handshake read timeout so idle relayed connections are not cut.
			socket.setSoTimeout(0);
		} catch(IOException e) {
			// Closes the opened stream if the success reply cannot be sent, so it does not stay
			// open without a client.
			stream.close();
			throw e;
		}
		SocksStreamConnection.runConnection(socket, stream);
	}

	/** A SOCKS 5 reply (code 0 succeeded) or a SOCKS 4 one (0x5A granted, 0x5B refused). */
	public void reply(boolean v5, int code) throws IOException {
		socket.getOutputStream().write(v5 ? new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0}
				: new byte[] {0, (byte) (code == 0 ? 0x5A : 0x5B), 0, 0, 0, 0, 0, 0});
		socket.getOutputStream().flush();
	}

	public static byte[] readBytes(DataInputStream in, int length) throws IOException {
		final byte[] data = new byte[length];
		// readFully blocks until all bytes arrive and throws EOFException at end of stream.
		in.readFully(data);
		return data;
	}

	public static String readIPv4(DataInputStream in) throws IOException {
		// Four bytes read big-endian as one int.
		return new IPv4Address(in.readInt()).toString();
	}

	/** A NUL-terminated SOCKS 4 field. */
	public static byte[] readString(DataInputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// readUnsignedByte throws at end of stream, so a field without its NUL fails the request.
		for(int b; (b = in.readUnsignedByte()) != 0;)
			out.write(b);
		return out.toByteArray();
	}
}
