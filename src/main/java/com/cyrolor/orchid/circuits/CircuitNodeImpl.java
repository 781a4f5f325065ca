package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.circuits.cells.RelayCellImpl;
import com.cyrolor.orchid.crypto.Keccak;
import com.cyrolor.orchid.crypto.TorStreamCipher;
import com.cyrolor.orchid.data.RandomSet;
import com.cyrolor.orchid.misc.TrafficCounter;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * One hop: its router (null for an onion service's hop) and its relay crypto, a TrafficCounter
 * from the key material (digests and AES-CTR ciphers, tor-spec 5.2.2): bytesRead and
 * streamBytesRead are the forward digest and cipher, bytesWritten and streamBytesWritten the
 * backward ones.
 */
public final class CircuitNodeImpl {

	public final Router router;
	public final CircuitNodeImpl previousNode;
	public final TrafficCounter crypto;

	public CircuitNodeImpl(Router router, CircuitNodeImpl previousNode, TrafficCounter crypto) {
		this.router = router;
		this.previousNode = previousNode;
		this.crypto = crypto;
	}

	/** Adds the cell's payload to the forward digest and sets its digest field. */
	public void updateForwardDigest(byte[] payload) {
		final RandomSet digest = (RandomSet) crypto.bytesRead;
		digest.update(payload, 0, payload.length);
		System.arraycopy(digest.getDigestBytes(), 0, payload, RelayCellImpl.DIGEST_OFFSET, 4);
	}

	public void encryptForwardCell(byte[] payload) {
		((TorStreamCipher) crypto.streamBytesRead).encrypt(payload, 0, payload.length);
	}

	/** Decrypts one layer; true if the cell is recognized at this hop and its digest matches. */
	public boolean decryptBackwardCell(byte[] payload) {
		((TorStreamCipher) crypto.streamBytesWritten).encrypt(payload, 0, payload.length);
		if(payload[1] != 0 || payload[2] != 0)
			return false;
		final byte[] received = Arrays.copyOfRange(payload, RelayCellImpl.DIGEST_OFFSET, RelayCellImpl.DIGEST_OFFSET + 4);
		Arrays.fill(payload, RelayCellImpl.DIGEST_OFFSET, RelayCellImpl.DIGEST_OFFSET + 4, (byte) 0);
		// The running digest only takes the cell if it is this hop's: a copy is tried first.
		final RandomSet digest = (RandomSet) crypto.bytesWritten;
		final byte[] trial;
		if(digest.list != null) {
			final Keccak copy = ((Keccak) digest.list).copy();
			copy.update(payload, 0, payload.length);
			trial = copy.squeeze(copy.fixedOutputLen);
		} else {
			try {
				final MessageDigest copy = (MessageDigest) ((MessageDigest) digest.set).clone();
				trial = copy.digest(payload);
			} catch(CloneNotSupportedException e) {
				throw new TorException(e);
			}
		}
		final boolean matches = MessageDigest.isEqual(received, Arrays.copyOf(trial, 4));
		if(matches)
			digest.update(payload, 0, payload.length);
		System.arraycopy(received, 0, payload, RelayCellImpl.DIGEST_OFFSET, 4);
		return matches;
	}

	/** The backward digest so far, cut to 20 bytes, as an authenticated SENDME carries it. */
	public byte[] getBackwardDigest() {
		return Arrays.copyOf(((RandomSet) crypto.bytesWritten).getDigestBytes(), 20);
	}

	@Override
	public String toString() {
		return "|" + router + "|";
	}
}
