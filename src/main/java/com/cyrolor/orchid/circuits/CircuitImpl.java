/*
 * Builds one circuit hop by hop and tears it down. openCircuit gets a link from the connection
 * cache and runs CREATE_FAST (directory circuits) or an ntor CREATE2 with the first hop; extendTo
 * then adds each later hop with EXTEND2. Each hop's derived keys become a CircuitNodeImpl appended
 * to nodeList. Replies arrive through io's queues, and destroyCircuit puts marker entries on them
 * so every waiter wakes when the circuit dies. state moves from BUILDING to OPEN, to CLOSING
 * through markForClose, and to CLOSED or FAILED in destroyCircuit, with each change made under the
 * object's monitor.
 */
package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.CircuitInfo;
import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.circuits.cells.RelayCellImpl;
import com.cyrolor.orchid.connections.ConnectionImpl;
import com.cyrolor.orchid.crypto.HSNtorKeyAgreement;
import com.cyrolor.orchid.data.RandomSet;
import com.cyrolor.orchid.misc.TrafficCounter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.tellerex.rakkyo.GeoIp;

/**
 * A circuit: its hops, its link (io) and its streams. Exit circuits are CircuitImpl itself;
 * directory and internal circuits are the subclasses.
 */
public class CircuitImpl {

	public final CircuitManagerImpl circuitManager;
	/**
	 * Hops in path order, with the final hop last; copy-on-write lets CircuitIO iterate it to
	 * decrypt while a build appends.
	 */
	public final List<CircuitNodeImpl> nodeList = new CopyOnWriteArrayList<>();
	public final Map<Integer, StreamImpl> streamMap = new ConcurrentHashMap<>();
	/**
	 * Null until openCircuit gets a link, which is why destroyCircuit, localCell and toString test
	 * it.
	 */
	public CircuitIO io;
	public volatile CircuitInfo.State state = CircuitInfo.State.BUILDING;
	/** Set on the first stream; null while the circuit is clean. */
	public volatile String isolationKey;
	/**
	 * 0 while clean. circuitFor and getCleanInternalCircuit set it when the circuit is handed out,
	 * and newIdentity moves it back in time.
	 */
	public volatile long timestampDirty;
	/**
	 * createCircuits measures both the build timeout and the idle timeout from this moment.
	 */
	public final long createdAt = System.currentTimeMillis();

	public CircuitImpl(CircuitManagerImpl circuitManager) {
		this.circuitManager = circuitManager;
	}

	/** Rethrows the exception an open of a stream failed with, interrupts restoring the flag. */
	public static void processStreamOpenException(Exception e) {
		// The interrupt flag is set again so the caller's thread still sees it; sneakyThrow then
		// rethrows the checked exception without a throws clause.
		if(e instanceof InterruptedException)
			Thread.currentThread().interrupt();
		CircuitImpl.<RuntimeException>sneakyThrow(e);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	/** Builds the circuit through the path: CREATE_FAST to the one hop of a directory circuit,
	 *  else CREATE2 (ntor) to the first hop and EXTEND2 to the others. A failed build destroys the
	 *  circuit and throws a TorException. */
	public void openCircuit(List<Router> path) throws InterruptedException {
		// Any InterruptedException or RuntimeException raised here, including the TorExceptions
		// below and those from ntorKeys, destroys the circuit before it propagates, so a failed
		// build never stays BUILDING.
		try {
			final Router first = path.get(0);
			io = circuitManager.connectionCache.getConnectionTo(first, this instanceof DirectoryCircuitImpl).allocateCircuit(this);
			if(io.connection.isClosed)
				throw new TorException("Link to " + first + " closed");
			final byte[] payload = new byte[RelayCellImpl.PAYLOAD_LEN];
			if(this instanceof DirectoryCircuitImpl) {
				// CREATE_FAST carries 20 random bytes X; the CREATED_FAST reply holds Y in bytes
				// 0..19 and the relay's key hash in bytes 20..39.
				final byte[] x = new byte[20];
				ConnectionImpl.random.nextBytes(x);
				System.arraycopy(x, 0, payload, 0, 20);
				final byte[] reply = create(5, payload, first);
				// KDF-TOR (tor-spec 5.2.1) of X | Y: KH, then the key material.
				final byte[] keys = new byte[100];
				// Five 20-byte blocks give 100 bytes; block i hashes X, Y and the single byte i.
				for(int i = 0; i < 5; i++) {
					final RandomSet sha1 = new RandomSet(1);
					sha1.update(x, 0, 20);
					sha1.update(reply, 0, 20);
					sha1.update(new byte[] { (byte) i }, 0, 1);
					System.arraycopy(sha1.getDigestBytes(), 0, keys, 20 * i, 20);
				}
				// The derived first 20 bytes must match the relay's key hash, compared in constant
				// time.
				if(!GeoIp.constantTimeArrayEquals(Arrays.copyOf(keys, 20), Arrays.copyOfRange(reply, 20, 40)))
					throw new TorException("CREATED_FAST from " + first + " has a bad key hash");
				// Bytes 20..91 (72 bytes, the tor-spec length of Df, Db, Kf and Kb) and the first
				// 20 build the hop's TrafficCounter.
				addNode(first, new TrafficCounter(Arrays.copyOfRange(keys, 20, 92), Arrays.copyOf(keys, 20), 1, 16));
			} else {
				final byte[] x = ntorSecret();
				// CREATE2 payload: HTYPE 2 (ntor), then HLEN 84 = 20-byte identity + 32-byte onion
				// key + 32-byte X, then the onionskin.
				ByteBuffer.wrap(payload).putShort((short) 2).putShort((short) 84).put(ntorOnionskin(first, x));
				final byte[] reply = create(10, payload, first);
				// CREATED2 starts with a 2-byte HLEN; wrapping from offset 2 leaves ntorKeys
				// reading Y and AUTH.
				addNode(first, ntorKeys(first, x, ByteBuffer.wrap(reply, 2, reply.length - 2)));
			}
			for(int i = 1; i < path.size(); i++)
				extendTo(path.get(i));
			// A DESTROY from the link may have run destroyCircuit meanwhile; checking under the
			// monitor keeps a CLOSED or FAILED circuit from being set OPEN.
			synchronized(this) {
				if(state != CircuitInfo.State.BUILDING)
					throw new TorException("Circuit closed while building");
				state = CircuitInfo.State.OPEN;
			}
		} catch(InterruptedException | RuntimeException e) {
			destroyCircuit(true);
			throw e;
		}
	}

	/** Sends CREATE_FAST (5) or CREATE2 (10) and waits for its answer. */
	public byte[] create(int command, byte[] payload, Router router) throws InterruptedException {
		io.connection.sendCell(io.circuitId, command, payload);
		// createdQueue receives the link's CREATED_FAST or CREATED2 payload, or the empty array
		// destroyCircuit adds.
		final byte[] reply = io.createdQueue.poll(circuitManager.config.circuitBuildTimeout, TimeUnit.MILLISECONDS);
		if(reply == null)
			throw new TorException("Timeout waiting for CREATED from " + router);
		if(reply.length == 0)
			throw new TorException("Circuit to " + router + " destroyed");
		return reply;
	}

	/** EXTEND2 (ntor, with the router's IPv4, RSA and Ed25519 link specifiers) to a new last hop. */
	public void extendTo(Router router) throws InterruptedException {
		// The EXTEND2 goes to the current last hop, which opens the link to the new router.
		final CircuitNodeImpl last = getFinalCircuitNode();
		final RelayCellImpl cell = new RelayCellImpl(last, io.circuitId, 0, 14, true);
		final byte[] ed25519 = router.getEd25519Identity();
		// Link specifier count: IPv4 and RSA identity, plus Ed25519 when the router has one.
		cell.putByte(ed25519 == null ? 2 : 3);
		// Specifier type 0 with length 6: 4 address bytes, then the 2-byte onion port.
		cell.putByte(0);
		cell.putByte(6);
		cell.putByteArray(router.getAddress().getAddressDataBytes());
		cell.putShort(router.getOnionPort());
		// Type 2 with length 20: the RSA identity digest.
		cell.putByte(2);
		cell.putByte(20);
		cell.putByteArray(router.getIdentityHash().getRawBytes());
		if(ed25519 != null) {
			// Type 3 with length 32: the Ed25519 identity.
			cell.putByte(3);
			cell.putByte(32);
			cell.putByteArray(ed25519);
		}
		final byte[] x = ntorSecret();
		// Handshake type 2 (ntor), length 84, then ID | B | X, laid out as in CREATE2.
		cell.putShort(2);
		cell.putShort(84);
		cell.putByteArray(ntorOnionskin(router, x));
		io.sendRelayCellTo(cell, last);
		// A local TRUNCATED added by destroyCircuit also arrives here, so a dying circuit fails
		// the command check below instead of waiting out the timeout.
		final RelayCellImpl reply = io.relayCellResponseQueue.poll(circuitManager.config.circuitBuildTimeout, TimeUnit.MILLISECONDS);
		if(reply == null)
			throw new TorException("Timeout waiting for EXTENDED2 from " + router);
		if(reply.relayCommand != 15)
			throw new TorException("Extending to " + router + " failed (relay command " + reply.relayCommand + ")");
		// Skips EXTENDED2's HLEN so the buffer stands at Y.
		reply.getShort();
		addNode(router, ntorKeys(router, x, reply.cellBuffer));
	}

	public void addNode(Router router, TrafficCounter crypto) {
		// The new node links back to the former last hop; sendRelayCellTo walks that chain to add
		// each encryption layer.
		nodeList.add(new CircuitNodeImpl(router, getFinalCircuitNode(), crypto));
	}

	public static byte[] ntorSecret() {
		final byte[] x = new byte[32];
		ConnectionImpl.random.nextBytes(x);
		// Curve25519 clamping: clears the three low bits and the top bit, and sets the
		// second-highest bit.
		x[0] &= (byte) 0xF8;
		x[31] = (byte) ((x[31] & 0x7F) | 0x40);
		return x;
	}

	public static byte[] publicKey(byte[] secret) {
		final byte[] base = new byte[32], key = new byte[32];
		// 9 is the Curve25519 base point, so the result is the public key X.
		base[0] = 9;
		GeoIp.scalarMult(secret, base, key);
		return key;
	}

	/** The ntor client handshake (tor-spec 5.1.4): ID | B | X. */
	public static byte[] ntorOnionskin(Router router, byte[] x) {
		final byte[] onionKey = router.getNTorOnionKey();
		if(onionKey == null || router.getIdentityHash() == null)
			throw new TorException("No ntor onion key for " + router);
		return HSNtorKeyAgreement.concat(router.getIdentityHash().getRawBytes(), onionKey, publicKey(x));
	}

	/** Checks the server's Y | AUTH and derives the hop's keys with HKDF-SHA256 (RFC 5869). */
	public static TrafficCounter ntorKeys(Router router, byte[] x, ByteBuffer reply) {
		final byte[] y = new byte[32], auth = new byte[32], xy = new byte[32], xb = new byte[32];
		// Reads Y, then AUTH, 32 bytes each, from the buffer's current position.
		reply.get(y).get(auth);
		final byte[] id = router.getIdentityHash().getRawBytes(), b = router.getNTorOnionKey(), publicX = publicKey(x);
		GeoIp.crypto_scalarmult(xy, x, y);
		GeoIp.crypto_scalarmult(xb, x, b);
		final byte[] protoid = "ntor-curve25519-sha256-1".getBytes(StandardCharsets.US_ASCII);
		// secret_input of tor-spec 5.1.4: EXP(Y,x) | EXP(B,x) | ID | B | X | Y | PROTOID.
		final byte[] secret = HSNtorKeyAgreement.concat(xy, xb, id, b, publicX, y, protoid);
		// Each tag serves as the HMAC key over the message. AUTH is expected to be the MAC of
		// verify | ID | B | Y | X | PROTOID | "Server".
		final byte[] seed = hmac(tag(":key_extract"), secret);
		final byte[] verify = hmac(tag(":verify"), secret);
		final byte[] expected = hmac(tag(":mac"), HSNtorKeyAgreement.concat(verify, id, b, y, publicX, protoid, "Server".getBytes(StandardCharsets.US_ASCII)));
		// The bitwise | evaluates all three checks before deciding.
		if(Arrays.equals(xy, new byte[32]) | Arrays.equals(xb, new byte[32]) | !GeoIp.constantTimeArrayEquals(expected, auth))
			throw new TorException("ntor handshake with " + router + " failed");
		final byte[] keys = new byte[96];
		byte[] t = new byte[0];
		// HKDF expand: T(i) = HMAC(seed, T(i-1) | m_expand | i). Three rounds give 96 bytes, and
		// the first 72 become the hop's keys.
		for(int i = 1; i <= 3; i++) {
			t = hmac(seed, HSNtorKeyAgreement.concat(t, tag(":key_expand"), new byte[] { (byte) i }));
			System.arraycopy(t, 0, keys, 32 * (i - 1), 32);
		}
		return new TrafficCounter(Arrays.copyOf(keys, 72), null, 1, 16);
	}

	public static byte[] tag(String suffix) {
		return ("ntor-curve25519-sha256-1" + suffix).getBytes(StandardCharsets.US_ASCII);
	}

	public static byte[] hmac(byte[] key, byte[] message) {
		try {
			// A new Mac per call, so concurrent handshakes share no Mac state; a missing algorithm
			// becomes a TorException.
			final Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(message);
		} catch(GeneralSecurityException e) {
			throw new TorException(e);
		}
	}

	/** A new stream with a free id; directory streams carry BEGIN_DIR. */
	public StreamImpl createNewStream(boolean isDirectory) {
		// Ids fall in 1..65535 (nextInt gives 0..65534), never 0, the id of circuit-level cells.
		// putIfAbsent repeats the draw until an unused id is claimed.
		while(true) {
			final StreamImpl stream = new StreamImpl(this, 1 + ConnectionImpl.random.nextInt(65535));
			if(streamMap.putIfAbsent(stream.streamId, stream) == null)
				return stream;
		}
	}

	public void removeStream(StreamImpl stream) {
		streamMap.remove(stream.streamId);
		// Once the last stream of a CLOSING circuit leaves, the deferred close of markForClose is
		// carried out.
		if(state == CircuitInfo.State.CLOSING && streamMap.isEmpty())
			destroyCircuit(true);
	}

	public CircuitNodeImpl getFinalCircuitNode() {
		return nodeList.isEmpty() ? null : nodeList.get(nodeList.size() - 1);
	}

	/** The next control cell for this circuit, null after the stream timeout. */
	public RelayCellImpl receiveRelayCell() {
		try {
			// Returns null after circuitStreamTimeout ms, or on interrupt with the flag restored.
			return io.relayCellResponseQueue.poll(circuitManager.config.circuitStreamTimeout, TimeUnit.MILLISECONDS);
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/** Closed once its streams are done (at once if it has none). */
	public void markForClose() {
		synchronized(this) {
			if(state == CircuitInfo.State.OPEN)
				state = CircuitInfo.State.CLOSING;
		}
		// A circuit that is not CLOSING (still BUILDING, or already closed, where destroyCircuit
		// returns at once) or has no streams is destroyed now.
		if(state != CircuitInfo.State.CLOSING || streamMap.isEmpty())
			destroyCircuit(true);
	}

	/** Closes the circuit (with a DESTROY to the first hop if asked), ending its streams and
	 *  waking whoever waits for a reply on it. */
	public void destroyCircuit(boolean sendDestroy) {
		// The test and change under the monitor let only the first caller go on; a circuit that
		// never opened ends FAILED, others CLOSED.
		synchronized(this) {
			if(state == CircuitInfo.State.CLOSED || state == CircuitInfo.State.FAILED)
				return;
			state = state == CircuitInfo.State.BUILDING ? CircuitInfo.State.FAILED : CircuitInfo.State.CLOSED;
		}
		if(io != null) {
			// Unregistering first stops the link from delivering later cells with this id.
			io.connection.circuitMap.remove(io.circuitId);
			if(sendDestroy && !io.connection.isClosed)
				io.connection.sendCell(io.circuitId, 4, new byte[1]);
			// These markers wake a create() wait (empty array) and an extendTo or receiveRelayCell
			// wait (local TRUNCATED).
			io.createdQueue.add(new byte[0]);
			io.relayCellResponseQueue.add(localCell(9, 0, 0));
		}
		// Each stream is marked closed and gets a local END with reason 5, so its reader stops.
		for(final StreamImpl stream : streamMap.values()) {
			stream.isClosed = true;
			stream.cells.add(localCell(3, stream.streamId, 5));
		}
		streamMap.clear();
		if(io != null) {
			// Wakes writers blocked in takePackageWindow; they leave its loop because their stream
			// is now closed.
			synchronized(io) {
				io.notifyAll();
			}
		}
		if(circuitManager != null)
			circuitManager.activeCircuits.remove(this);
	}

	/** A cell made here (END or TRUNCATED) carrying one reason byte. */
	public RelayCellImpl localCell(int command, int streamId, int reason) {
		final byte[] payload = new byte[RelayCellImpl.PAYLOAD_LEN];
		// Relay header: command, recognized 0, stream id, digest 0, length 1, so the reason byte
		// follows 11 header bytes.
		ByteBuffer.wrap(payload).put((byte) command).putShort((short) 0).putShort((short) streamId).putInt(0).putShort((short) 1).put((byte) reason);
		return new RelayCellImpl(getFinalCircuitNode(), io == null ? 0 : io.circuitId, payload);
	}

	public boolean isConnected() {
		return state == CircuitInfo.State.OPEN;
	}

	public CircuitInfo.Purpose getPurpose() {
		return CircuitInfo.Purpose.GENERAL;
	}

	@Override
	public String toString() {
		return "Circuit " + (io == null ? "" : io.circuitId) + " " + state + " " + nodeList;
	}
}
