/*
 * Holds three AtomicLong counts, each starting at zero, which several threads can update without
 * locking.
 */
package com.cyrolor.orchid.socks;

import java.util.concurrent.atomic.AtomicLong;

/** How one profile is doing. */
public final class ProfileCounters
{
    public final AtomicLong requests = new AtomicLong();
    public final AtomicLong addressOnly = new AtomicLong();
    public final AtomicLong refused = new AtomicLong();
}
