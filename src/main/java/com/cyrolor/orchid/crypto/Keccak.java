/*
 * Implements the Keccak-f[1600] sponge with a 136-byte rate, giving SHA3-256 (suffix 0x06, 32-byte
 * output) and SHAKE256 (suffix 0x1F, any output length). update copies input into the block buffer
 * and calls absorbBlock each time the buffer fills. The first squeeze pads the partial block,
 * absorbs it and switches the instance to squeezing, after which update throws. squeeze then reads
 * state bytes, calling permute again every 136 bytes, and copy lets a caller finish a digest on a
 * duplicate while the original keeps absorbing.
 */
package com.cyrolor.orchid.crypto;

import java.util.Arrays;

public final class Keccak {
	public final long[] state = new long[25];
	public final byte[] block = new byte[136];
	public int blockPos;
	public final byte suffix;
	public final int fixedOutputLen;
	public boolean squeezing;
	public int squeezePos;

	public Keccak(byte suffix, int fixedOutputLen) {
		this.suffix = suffix;
		this.fixedOutputLen = fixedOutputLen;
	}

	public static byte[] digestSha3_256(final byte[]... parts) {
		final Keccak k = new Keccak((byte) 0x06, 32);
		for (final byte[] p : parts) {
			k.update(p, 0, p.length);
		}
		// fixedOutputLen is always 32 here, so the zero check never throws on this path.
		final int n = k.fixedOutputLen;
		if (n == 0) {
			throw new IllegalStateException(
					"digest() is only valid for fixed length instances; use squeeze()");
		}
		return k.squeeze(n);
	}

	public static byte[] shake256(final int outputLen, final byte[]... parts) {
		final Keccak k = new Keccak((byte) 0x1F, 0);
		for (final byte[] p : parts) {
			k.update(p, 0, p.length);
		}
		return k.squeeze(outputLen);
	}

	public final void absorbBlock() {
		// Only the first 17 lanes (17 × 8 = 136 bytes) take input, and each lane is read
		// little-endian: block bytes 8..15 form lane 1, with byte 8 lowest.
		for (int i = 0; i < 17; i++) {
			long v = 0;
			for (int j = 7; j >= 0; j--) {
				v = (v << 8) | (block[i * 8 + j] & 0xFFL);
			}
			state[i] ^= v;
		}
		permute(state);
	}

	public final Keccak copy() {
		final Keccak copy =
				new Keccak(suffix, fixedOutputLen);
		System.arraycopy(state, 0, copy.state, 0, 25);
		System.arraycopy(block, 0, copy.block, 0, 136);
		copy.blockPos = blockPos;
		copy.squeezing = squeezing;
		copy.squeezePos = squeezePos;
		return copy;
	}

	public final byte[] squeeze(int xofLen) {
		final byte[] result = new byte[xofLen];
		if (!squeezing) {
			// Padding: zero the rest of the block, XOR the domain suffix at blockPos and 0x80 into
			// the last byte. If blockPos is 135, both land in one byte, for example 0x06 ^ 0x80 =
			// 0x86.
			Arrays.fill(block, blockPos, 136, (byte) 0);
			block[blockPos] ^= suffix;
			block[135] ^= (byte) 0x80;
			absorbBlock();
			blockPos = 0;
			squeezing = true;
			squeezePos = 0;
		}
		int taken = 0;
		while (taken < xofLen) {
			if (squeezePos == 136) {
				permute(state);
				squeezePos = 0;
			}
			final int n = Math.min(136 - squeezePos, xofLen - taken);
			for (int i = 0; i < n; i++) {
				// Output byte k is lane k>>>3 shifted right by 8*(k&7), so k = 10 comes from lane
				// 1 shifted by 16 bits.
				result[taken + i] = (byte) (state[(squeezePos + i) >>> 3] >>> (8 * ((squeezePos + i) & 7)));
			}
			taken += n;
			squeezePos += n;
		}
		return result;
	}

	public final void update(byte[] src, int off, int len) {
		if (squeezing) {
			throw new IllegalStateException("Cannot absorb after squeezing has started");
		}
		int pos = off;
		int end = off + len;
		while (pos < end) {
			final int n = Math.min(136 - blockPos, end - pos);
			System.arraycopy(src, pos, block, blockPos, n);
			blockPos += n;
			pos += n;
			if (blockPos == 136) {
				absorbBlock();
				blockPos = 0;
			}
		}
	}

	public static void permute(long[] st) {
	final long[] C = new long[5];
	final long[] B = new long[25];
	// Runs 24 rounds of theta, rho+pi, chi and iota in place, using C for column parities and B as
	// the rotated and rearranged copy.
	for (int round = 0; round < 24; round++) {
	// theta
	for (int x = 0; x < 5; x++) {
		C[x] = st[x] ^ st[x + 5] ^ st[x + 10] ^ st[x + 15] ^ st[x + 20];
	}
	for (int x = 0; x < 5; x++) {
		final long d = C[(x + 4) % 5] ^ Long.rotateLeft(C[(x + 1) % 5], 1);
		for (int y = 0; y < 25; y += 5) {
			st[y + x] ^= d;
		}
	}
	// rho + pi
	for (int x = 0; x < 5; x++) {
		for (int y = 0; y < 5; y++) {
			final int i = y * 5 + x;
			// Lane (x,y) moves to (y, (2x+3y) mod 5) after rotating by ROT[i], so x=1, y=0 rotates
			// st[1] by 1 into B[10].
			final int j = x * 2 + y * 3;
			B[(j % 5) * 5 + y] = Long.rotateLeft(st[i], ROT[i]);
		}
	}
	// chi
	for (int y = 0; y < 25; y += 5) {
		for (int x = 0; x < 5; x++) {
			// Each lane is XORed with the complement of its row neighbour ANDed with the next
			// neighbour, all read from B.
			st[y + x] = B[y + x] ^ (~B[y + (x + 1) % 5]) & B[y + (x + 2) % 5];
		}
	}
	// iota
	st[0] ^= RC[round];
}
}

	public static final long[] RC = {
			0x0000000000000001L, 0x0000000000008082L,
			0x800000000000808AL, 0x8000000080008000L,
			0x000000000000808BL, 0x0000000080000001L,
			0x8000000080008081L, 0x8000000000008009L,
			0x000000000000008AL, 0x0000000000000088L,
			0x0000000080008009L, 0x000000008000000AL,
			0x000000008000808BL, 0x800000000000008BL,
			0x8000000000008089L, 0x8000000000008003L,
			0x8000000000008002L, 0x8000000000000080L,
			0x000000000000800AL, 0x800000008000000AL,
			0x8000000080008081L, 0x8000000000008080L,
			0x0000000080000001L, 0x8000000080008008L
	};

	public static final int[] ROT = {
			0, 1, 62, 28, 27, 36, 44, 6, 55, 20, 3, 10, 43, 25, 39,
			41, 45, 15, 21, 8, 18, 2, 61, 56, 14
	};

}
