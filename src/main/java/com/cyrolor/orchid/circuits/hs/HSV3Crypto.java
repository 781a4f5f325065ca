package com.cyrolor.orchid.circuits.hs;

import java.nio.charset.StandardCharsets;

/** Constants of rend-spec-v3. */
public final class HSV3Crypto {

	/** hsdir_index = H("node-idx" | node_identity | srv | INT_8(period_num) | INT_8(period_length)) */
	public static final byte[] HSDIR_INDEX_PREFIX = "node-idx".getBytes(StandardCharsets.US_ASCII);
	/** hs_index(replicanum) = H("store-at-idx" | blinded_public_key | INT_8(replicanum) | ...) */
	public static final byte[] HS_INDEX_PREFIX = "store-at-idx".getBytes(StandardCharsets.US_ASCII);
}
