package com.cyrolor.orchid.crypto;

/** Kinds 5 and 6 are monotonic millisecond clocks (dormant timeout, new identity limit). */
public final class ASN1Parser {

	public ASN1Parser(int kind) {
	}

	public long millis() {
		return System.nanoTime() / 1000000L;
	}
}
