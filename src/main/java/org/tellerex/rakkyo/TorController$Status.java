package org.tellerex.rakkyo;

/**
 * An immutable status; seq orders statuses by the moment each one was built.
 */
public final class TorController$Status {
    public final boolean dormant;
    public final int failedPort;
    public final int failure;
    public final int percent;
    public final Prefs$Snapshot settings;
    public final int state;
    /**
     * seq is taken at construction, so a status built earlier keeps a lower seq even if it is
     * posted later.
     */
    public final long seq = TorController.SEQUENCE.incrementAndGet();

    public TorController$Status(int state, int percent, boolean dormant, int failure, int failedPort, Prefs$Snapshot settings) {
        this.state = state;
        this.percent = percent;
        this.dormant = dormant;
        this.failure = failure;
        this.failedPort = failedPort;
        this.settings = settings;
    }
}
