package com.cyrolor.orchid;

/** A 3-hop circuit for onion service use, extended to its last hop on demand. */
public interface InternalCircuit {
	void cannibalizeTo(Router target);
}
