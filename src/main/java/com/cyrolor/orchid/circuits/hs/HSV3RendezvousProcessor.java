/*
 * Pairs an internal circuit with a random 20-byte cookie that is generated anew each time a
 * processor is built.
 */
package com.cyrolor.orchid.circuits.hs;

import com.cyrolor.orchid.InternalCircuit;
import com.cyrolor.orchid.data.Timestamp;
import com.cyrolor.orchid.logging.Logger;

import java.security.SecureRandom;

public final class HSV3RendezvousProcessor {
    public static final Logger logger = new Logger(HSV3RendezvousProcessor.class);
    /**
     * Shared by every instance; the constructor casts its date field to SecureRandom, so
     * construction throws ClassCastException if that field holds anything else.
     */
    public static final Timestamp random = new Timestamp(2);

    public final byte[] cookie;
    public final InternalCircuit circuit;

    public HSV3RendezvousProcessor(InternalCircuit circuit) {
        this.circuit = circuit;
        // 20-byte rendezvous cookie from the shared secure random source
        byte[] cookieBytes = new byte[20];
        ((SecureRandom) random.date).nextBytes(cookieBytes);
        this.cookie = cookieBytes;
    }
}
