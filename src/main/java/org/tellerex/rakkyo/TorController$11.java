package org.tellerex.rakkyo;

import android.util.Log;

import com.cyrolor.orchid.TorClient;
import com.cyrolor.orchid.circuits.NewIdentityLimiter;
import com.cyrolor.orchid.directory.DescriptorCache$1;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A query run on a background thread; $r8$classId picks the query: 0 requests a new identity, 1
 * lists circuits, and any other value lists entry guards. Each result is posted to the callback on
 * the main thread.
 */
public final class TorController$11 implements Runnable {
    public final int $r8$classId;
    public final TorController this$0;
    public final TorController$Callback val$callback;

    public TorController$11(TorController controller, TorController$Callback callback, int classId) {
        this.$r8$classId = classId;
        this.this$0 = controller;
        this.val$callback = callback;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0: {
                TorController controller = this.this$0;
                TorClient client = controller.client;
                // The result is -1 when not running, 0 when applied at once, and otherwise the
                // milliseconds left until the pending identity applies.
                long waitMs = -1L; // -1: not running
                if (client != null && controller.status.state == 3) {
                    client.ensureStarted();
                    NewIdentityLimiter limiter = client.circuitManager.newIdentityLimiter;
                    boolean applyNow = false;
                    // pending, pendingAt, applied and lastApplied are read and changed only under
                    // limiter.lock.
                    synchronized (limiter.lock) {
                        long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                        if (limiter.pending != null) {
                            // The floor of 1 keeps a pending identity that is due right now from
                            // reading as 0, which means applied.
                            waitMs = Math.max(1L, limiter.pendingAt - now);
                        } else {
                            boolean delayed = false;
                            // A new identity within 10 s of the last one is put off until then.
                            if (limiter.applied && now - limiter.lastApplied < 10000L) {
                                // For example, if the last identity was applied at 4000 ms and now
                                // is 7500 ms, the delay is 6500 ms and pendingAt is 14000.
                                long delay = limiter.lastApplied + 10000L - now;
                                try {
                                    limiter.pending = limiter.executor.schedule(
                                            new DescriptorCache$1(limiter, 2), delay, TimeUnit.MILLISECONDS);
                                    limiter.pendingAt = now + delay;
                                    NewIdentityLimiter.logger.info(
                                            "New identity requested too soon after the last one: delaying it by "
                                            + TimeUnit.MILLISECONDS.toSeconds(999L + delay) + " second(s)");
                                    waitMs = delay;
                                    delayed = true;
                                } catch (RejectedExecutionException e) {
                                    // Applied at once instead.
                                }
                            }
                            if (!delayed) {
                                limiter.applied = true;
                                limiter.lastApplied = now;
                                applyNow = true;
                            }
                        }
                    }
                    if (applyNow) {
                        // The action runs outside the lock.
                        limiter.action.run();
                        waitMs = 0L;
                    }
                }
                controller.main.post(new TorController$15(this.val$callback, Long.valueOf(waitMs)));
                return;
            }
            case 1: {
                TorController controller = this.this$0;
                TorClient client = controller.client;
                // With no client, or if the listing fails, the callback gets an empty list rather
                // than null.
                List<?> circuits = Collections.emptyList();
                if (client != null) {
                    try {
                        circuits = client.getCircuits();
                    } catch (RuntimeException e) {
                        Log.w("Rakkyo", "Cannot list the circuits: " + e);
                    }
                }
                controller.main.post(new TorController$15(this.val$callback, circuits));
                return;
            }
            default: {
                TorController controller = this.this$0;
                TorClient client = controller.client;
                List<?> entryGuards = Collections.emptyList();
                if (client != null) {
                    try {
                        entryGuards = client.getEntryGuards();
                    } catch (RuntimeException e) {
                        Log.w("Rakkyo", "Cannot list the entry guards: " + e);
                    }
                }
                controller.main.post(new TorController$15(this.val$callback, entryGuards));
                return;
            }
        }
    }
}
