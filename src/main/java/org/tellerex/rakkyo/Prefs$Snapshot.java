package org.tellerex.rakkyo;

import java.util.Map;

/**
 * The settings a client is started with. httpPort is 0 when the HTTP proxy is off; passwords maps
 * each profile name to its password, in profile order.
 */
public final class Prefs$Snapshot {
    public final int socksPort;
    public final int httpPort;
    public final Map<String, String> passwords;
    public final boolean isolateDest;
    public final boolean safeSocks;
    public final boolean useBridges;
    public final String bridges;

    public Prefs$Snapshot(int socksPort, int httpPort, Map<String, String> passwords, boolean isolateDest, boolean safeSocks, boolean useBridges, String bridges) {
        this.socksPort = socksPort;
        this.httpPort = httpPort;
        this.passwords = passwords;
        this.isolateDest = isolateDest;
        this.safeSocks = safeSocks;
        this.useBridges = useBridges;
        this.bridges = bridges;
    }
}
