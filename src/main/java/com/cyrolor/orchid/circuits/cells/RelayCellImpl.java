package com.cyrolor.orchid.circuits.cells;

import com.cyrolor.orchid.circuits.CircuitNodeImpl;

import java.nio.ByteBuffer;

/**
 * A relay cell's 509-byte payload: command (1), recognized (2), stream id (2), digest (4),
 * length (2), then up to 498 bytes of data, which {@link #cellBuffer} is positioned on.
 */
public final class RelayCellImpl {

	public static final int PAYLOAD_LEN = 509, HEADER_SIZE = 11, LENGTH_OFFSET = 9, DIGEST_OFFSET = 5;

	public final CircuitNodeImpl circuitNode;
	public final int streamId;
	public final int relayCommand;
	/** Sent as RELAY_EARLY. */
	public final boolean isRelayEarly;
	public final ByteBuffer cellBuffer;

	/** A new outgoing cell. */
	public RelayCellImpl(CircuitNodeImpl circuitNode, int circuitId, int streamId, int relayCommand, boolean isRelayEarly) {
		this.circuitNode = circuitNode;
		this.streamId = streamId;
		this.relayCommand = relayCommand;
		this.isRelayEarly = isRelayEarly;
		this.cellBuffer = ByteBuffer.allocate(PAYLOAD_LEN);
		cellBuffer.put((byte) relayCommand).putShort((short) 0).putShort((short) streamId).putInt(0).putShort((short) 0);
	}

	/** A received, decrypted cell, positioned on its data and limited to its length. */
	public RelayCellImpl(CircuitNodeImpl circuitNode, int circuitId, byte[] payload) {
		this.circuitNode = circuitNode;
		this.isRelayEarly = false;
		this.cellBuffer = ByteBuffer.wrap(payload);
		this.relayCommand = payload[0] & 0xFF;
		this.streamId = cellBuffer.getShort(3) & 0xFFFF;
		cellBuffer.position(HEADER_SIZE);
		cellBuffer.limit(HEADER_SIZE + Math.min(cellBuffer.getShort(LENGTH_OFFSET) & 0xFFFF, PAYLOAD_LEN - HEADER_SIZE));
	}

	public void putByteArray(byte[] data) {
		cellBuffer.put(data);
	}

	public void putByte(int value) {
		cellBuffer.put((byte) value);
	}

	public void putShort(int value) {
		cellBuffer.putShort((short) value);
	}

	public void putString(String string) {
		putByteArray(string.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		putByte(0);
	}

	public void getByteArray(byte[] data) {
		cellBuffer.get(data);
	}

	public int getByte() {
		return cellBuffer.get() & 0xFF;
	}

	public int getShort() {
		return cellBuffer.getShort() & 0xFFFF;
	}

	/** The payload to send, with its length field set. */
	public byte[] getPayload() {
		cellBuffer.putShort(LENGTH_OFFSET, (short) (cellBuffer.position() - HEADER_SIZE));
		return cellBuffer.array();
	}
}
