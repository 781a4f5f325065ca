/*
 * Opens a TLS link to one relay, runs the link handshake over it, and then reads cells on a daemon
 * thread, passing each to the CircuitIO registered under its circuit id. connect must run first,
 * because it creates socket, input and output, which handshake, sendCell and readCells all use.
 * circuitMap is shared by the reader thread, allocateCircuit callers and closeConnection. isClosed
 * is volatile, so a close on one thread stops the reader loop on another. A read or write failure
 * ends in closeConnection, which destroys the circuits still in the map.
 */
package com.cyrolor.orchid.connections;

import com.cyrolor.orchid.ConnectionHandshakeException;
import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.circuits.CircuitIO;
import com.cyrolor.orchid.circuits.CircuitImpl;
import com.cyrolor.orchid.crypto.TorPublicKey;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.logging.Logger;
import com.cyrolor.orchid.misc.TrafficCounter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.tellerex.rakkyo.Failures;

/**
 * A TLS link to a relay (tor-spec 2-4): VERSIONS, CERTS, AUTH_CHALLENGE, NETINFO, then cells,
 * read by a thread that hands each to the circuit with its circuit id. Byte counts go to the
 * client's TrafficCounter through CountingStreams.
 */
public final class ConnectionImpl {

	public static final Logger logger = new Logger(ConnectionImpl.class);
	/**
	 * Shared source of the random circuit ids drawn in allocateCircuit.
	 */
	public static final SecureRandom random = new SecureRandom();

	public final Router router;
	public final TrafficCounter trafficCounter;
	/**
	 * Circuit id to link end: filled by allocateCircuit, looked up by the reader thread for every
	 * cell, emptied on close.
	 */
	public final Map<Integer, CircuitIO> circuitMap = new ConcurrentHashMap<>();
	public Socket socket;
	public volatile boolean isClosed;
	public DataInputStream input;
	public OutputStream output;
	/**
	 * Set by checkCerts once the RSA certificates have passed, and null until then.
	 */
	public HexDigest rsaIdentity;

	public ConnectionImpl(Router router, TrafficCounter trafficCounter) {
		this.router = router;
		this.trafficCounter = trafficCounter;
	}

	/** Connects, handshakes and starts the reading thread; the link is closed if this fails. */
	public void connect() throws IOException, ConnectionHandshakeException {
		try {
			final SSLContext context = SSLContext.getInstance("TLS");
			// Any certificate: the CERTS cell is what authenticates the relay.
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} }, null);
			final SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket();
			socket = tls;
			// A relay that does not accept the TCP connection within 20 seconds fails connect with
			// an IOException.
			tls.connect(new InetSocketAddress(router.getAddress().toInetAddress(), router.getOnionPort()), 20000);
			// The read timeout bounds every handshake read, so a silent relay fails the handshake
			// instead of blocking forever.
			tls.setSoTimeout(20000);
			tls.startHandshake();
			// The buffer sits above the counting stream, so bytes are counted as they come off the
			// socket, not as callers consume them.
			input = new DataInputStream(new BufferedInputStream(new CountingStreams.In(tls.getInputStream(), trafficCounter), 16384));
			output = new CountingStreams.Out(tls.getOutputStream(), trafficCounter);
			// The first peer certificate is the TLS leaf; checkCerts requires the relay's link
			// certificate to match it byte for byte.
			handshake((X509Certificate) tls.getSession().getPeerCertificates()[0]);
			// The timeout is cleared so the reader thread can wait indefinitely between cells.
			tls.setSoTimeout(0);
		} catch(IOException | ConnectionHandshakeException e) {
			// The socket is closed before rethrowing, so a failed connect leaves nothing open.
			closeConnection();
			throw e;
		} catch(GeneralSecurityException | RuntimeException e) {
			closeConnection();
			// This also catches malformed cells, such as a BufferUnderflowException from a short
			// CERTS payload, and reports them as a handshake failure.
			throw new ConnectionHandshakeException("Handshake with " + router + " failed: " + e);
		}
		// The reader starts only after the handshake succeeds, so it never competes with handshake
		// for input.
		final Thread reader = new Thread(this::readCells, "Link " + router.getNickname());
		reader.setDaemon(true);
		reader.start();
	}

	/** VERSIONS (4 or 5), then the relay's CERTS, AUTH_CHALLENGE and NETINFO, then ours. */
	public void handshake(X509Certificate peer) throws IOException, GeneralSecurityException, ConnectionHandshakeException {
		// A VERSIONS cell: 2-byte circuit id 0, command 7, payload length 4, then versions 4 and 5
		// as 2-byte values.
		output.write(new byte[] { 0, 0, 7, 0, 4, 0, 4, 0, 5 });
		output.flush();
		// The reply's 2-byte circuit id is read and discarded.
		input.readUnsignedShort();
		if(input.readUnsignedByte() != 7)
			throw new ConnectionHandshakeException("No VERSIONS cell from " + router);
		final byte[] versions = new byte[input.readUnsignedShort()];
		input.readFully(versions);
		int version = 0;
		// Versions are 2-byte big-endian pairs, and only 4 and 5 are taken, with the higher one
		// winning; for example, the bytes {0,3,0,4,0,5} give 5, and {0,3} gives 0, which is
		// refused.
		for(int i = 0; i + 1 < versions.length; i += 2)
			if(versions[i] == 0 && (versions[i + 1] == 4 || versions[i + 1] == 5))
				version = Math.max(version, versions[i + 1]);
		if(version == 0)
			throw new ConnectionHandshakeException("No common link protocol version with " + router);
		boolean certsChecked = false;
		while(true) {
			// From here on, cells carry a 4-byte circuit id, which is ignored during the
			// handshake.
			input.readInt();
			final int command = input.readUnsignedByte();
			final byte[] payload = readPayload(command);
			// 129 is CERTS and 8 is NETINFO; any other cell before NETINFO is skipped, and their
			// order is not enforced.
			if(command == 129) {
				checkCerts(payload, peer);
				certsChecked = true;
			} else if(command == 8) {
				break;
			}
			// AUTH_CHALLENGE and padding are read and ignored: we don't authenticate.
		}
		// A NETINFO that arrives with no CERTS before it is refused.
		if(!certsChecked)
			throw new ConnectionHandshakeException("No CERTS cell from " + router);
		final ByteBuffer netinfo = ByteBuffer.allocate(509);
		// NETINFO payload: timestamp 0, the relay's address as type 4 with length 4 and its 4
		// bytes, then a count of 0 for our own addresses; the rest of the 509 bytes stay zero.
		netinfo.putInt(0).put((byte) 4).put((byte) 4).put(router.getAddress().getAddressDataBytes()).put((byte) 0);
		sendCell(0, 8, netinfo.array());
	}

	public byte[] readPayload(int command) throws IOException {
		// VERSIONS (7) and every command from 128 up carry a 2-byte length; all others have a
		// fixed 509 bytes. For example, CERTS (129) reads its length, while NETINFO (8) reads 509.
		final byte[] payload = new byte[command == 7 || command >= 128 ? input.readUnsignedShort() : 509];
		input.readFully(payload);
		return payload;
	}

	/** The RSA identity (type 2) and link (type 1) certificates, and the Ed25519 ones (4, 5, 7). */
	public void checkCerts(byte[] cell, X509Certificate peer) throws GeneralSecurityException, ConnectionHandshakeException {
		final ByteBuffer buffer = ByteBuffer.wrap(cell);
		final Map<Integer, byte[]> certs = new HashMap<>();
		// Payload layout: a count byte, then for each certificate a type byte, a 2-byte length and
		// the certificate bytes.
		for(int n = buffer.get() & 0xFF; n > 0; n--) {
			final int type = buffer.get() & 0xFF;
			final byte[] cert = new byte[buffer.getShort() & 0xFFFF];
			buffer.get(cert);
			// A second certificate of the same type is refused, not overwritten.
			if(certs.put(type, cert) != null)
				throw new ConnectionHandshakeException("Duplicate certificate of type " + type + " in CERTS cell");
		}
		if(certs.get(1) == null || certs.get(2) == null)
			throw new ConnectionHandshakeException("CERTS cell lacks the RSA link or identity certificate");
		final CertificateFactory factory = CertificateFactory.getInstance("X.509");
		final X509Certificate identityCert = (X509Certificate) factory.generateCertificate(new java.io.ByteArrayInputStream(certs.get(2)));
		final X509Certificate linkCert = (X509Certificate) factory.generateCertificate(new java.io.ByteArrayInputStream(certs.get(1)));
		final RSAPublicKey identityKey = (RSAPublicKey) identityCert.getPublicKey();
		if(identityKey.getModulus().bitLength() != 1024)
			throw new ConnectionHandshakeException("RSA identity key is not 1024 bits");
		identityCert.checkValidity();
		// The identity certificate must be self-signed by its own key.
		identityCert.verify(identityKey);
		linkCert.checkValidity();
		// The link certificate must be signed by the identity key.
		linkCert.verify(identityKey);
		if(!Arrays.equals(linkCert.getEncoded(), peer.getEncoded()))
			throw new ConnectionHandshakeException("RSA link certificate is not the TLS certificate of " + router);
		// The fingerprint is the SHA-1 of the PKCS#1 key, the bit string of the SubjectPublicKeyInfo.
		final ByteBuffer spki = ByteBuffer.wrap(identityKey.getEncoded());
		// Outer SEQUENCE header, then the AlgorithmIdentifier skipped whole, then the BIT STRING
		// header.
		TorPublicKey.readHeader(spki, 0x30);
		TorPublicKey.readBytes(spki, 0x30);
		TorPublicKey.readHeader(spki, 0x03);
		// Skips the BIT STRING's unused-bits byte, so what remains is the PKCS#1 key.
		spki.get();
		final byte[] pkcs1 = new byte[spki.remaining()];
		spki.get(pkcs1);
		final HexDigest identity = HexDigest.createDigestForData(pkcs1);
		// When the router has no expected identity, any relay that passes the certificate checks
		// is accepted.
		if(router.getIdentityHash() != null && !router.getIdentityHash().equals(identity))
			throw new ConnectionHandshakeException("Relay identity " + identity + " is not the expected " + router.getIdentityHash());
		rsaIdentity = identity;
		// Certificate types 4, 5 and 7 are passed as null when absent; the time is given in
		// seconds.
		final byte[] ed25519 = Failures.verify(certs.get(4), certs.get(5), certs.get(7), identityKey, peer.getEncoded(), System.currentTimeMillis() / 1000);
		final byte[] expected = router.getEd25519Identity();
		// The Ed25519 result is compared only when the router carries an expected Ed25519
		// identity.
		if(expected != null && !Arrays.equals(expected, ed25519))
			throw new ConnectionHandshakeException("Relay Ed25519 identity is not the expected one for " + router);
	}

	/** Hands each cell to its circuit until the link fails, then closes it. */
	public void readCells() {
		try {
			while(!isClosed) {
				final int circuitId = input.readInt();
				final int command = input.readUnsignedByte();
				final byte[] payload = readPayload(command);
				final CircuitIO circuit = circuitMap.get(circuitId);
				// Cells whose id has no registered circuit, including id 0, which allocateCircuit
				// never hands out, are dropped.
				if(circuit != null)
					circuit.deliverCell(command, payload);
			}
		} catch(IOException e) {
			// Closing the socket makes the blocked read throw, so a failure after close is
			// expected and not logged.
			if(!isClosed)
				logger.debug("Link to " + router + " closed: " + e);
		} catch(RuntimeException e) {
			logger.warn("Unexpected exception on the link to " + router + ": " + e, e);
		}
		// Reached on every exit from the loop, so the link and its circuits are always torn down.
		closeConnection();
	}

	/** Sends one cell: 4-byte circuit id, command, 509-byte payload; a failed write closes the link. */
	public void sendCell(int circuitId, int command, byte[] payload) {
		// 514 bytes: a 4-byte circuit id, 1 command byte, 509 payload bytes.
		final byte[] cell = new byte[514];
		// A shorter payload leaves the remaining bytes zero and a longer one is cut at 509; for
		// example, a 10-byte payload fills cell bytes 5 to 14.
		ByteBuffer.wrap(cell).putInt(circuitId).put((byte) command).put(payload, 0, Math.min(payload.length, 509));
		try {
			// Locking on this keeps cells written by different threads from interleaving on the
			// stream.
			synchronized(this) {
				output.write(cell);
				output.flush();
			}
		} catch(IOException e) {
			logger.debug("Sending to " + router + " failed: " + e);
			closeConnection();
		}
	}

	/** The circuit's link end, under a circuit id unused on this link with the high bit set (we initiate). */
	public CircuitIO allocateCircuit(CircuitImpl circuit) {
		while(true) {
			// Setting the high bit makes the id nonzero and negative as an int.
			final CircuitIO io = new CircuitIO(circuit, this, random.nextInt() | 0x80000000);
			// putIfAbsent is atomic, so two callers cannot claim the same id; a collision simply
			// draws again.
			if(circuitMap.putIfAbsent(io.circuitId, io) == null)
				return io;
		}
	}

	/** Closes the link; its circuits are destroyed. */
	public void closeConnection() {
		// Set first, so the reader thread treats the exception from the closing socket as
		// expected.
		isClosed = true;
		try {
			if(socket != null)
				socket.close();
		} catch(java.io.IOException ignored) {
		}
		for(final CircuitIO circuit : circuitMap.values())
			circuit.circuit.destroyCircuit(false);
		// Emptied after the circuits are destroyed, so a later close finds none of them again.
		circuitMap.clear();
	}

	@Override
	public String toString() {
		return "Link to " + router;
	}
}
