package org.tellerex.rakkyo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyrolor.orchid.GuardInfo;
import com.cyrolor.orchid.ProxyStatistics;
import com.cyrolor.orchid.ProxyStatistics.Counts;
import com.cyrolor.orchid.TorClient;
import com.cyrolor.orchid.config.TorConfigBridgeLine;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.IPv4Address;
import com.cyrolor.orchid.data.Timestamp;
import com.cyrolor.orchid.logging.Logger;
import com.cyrolor.orchid.socks.ProxyCounters$Entry;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Owns the single {@link TorClient} for the whole process and the proxy
 * ports it serves. Everything that touches Orchid runs on the control thread.
 */
public final class TorController {
    /**
     * The single process-wide controller; it is written only inside the synchronized get.
     */
    public static TorController instance;
    /** Stamps every status in the order it was made. */
    public static final AtomicLong SEQUENCE = new AtomicLong();

    public static synchronized TorController get(Context context) {
        if (instance == null) {
            // It is built from the application context, so the singleton never holds on to an
            // activity.
            instance = new TorController(context.getApplicationContext());
        }
        return instance;
    }

    public final Context context;
    public final Prefs prefs;
    public final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Every start, stop, refuse and network-change step is queued here, so the steps run one at a
     * time in the order they were submitted.
     */
    public final ExecutorService control = Executors.newSingleThreadExecutor();
    public final ExecutorService query = Executors.newSingleThreadExecutor();
    /**
     * The main thread iterates this list when it delivers a status, while listeners may be added
     * or removed from elsewhere.
     */
    public final CopyOnWriteArrayList<TorController$Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Until the first start, the status has state 1 and no settings.
     */
    public volatile TorController$Status status = new TorController$Status(1, 0, false, 0, 0, null);

    // Bumped on every start and stop, so a listener of an earlier client can
    // tell that it is stale.
    public volatile TorClient client;
    public volatile int generation;
    /**
     * The bound sockets outlive a single client: a restart or a refuse reuses them through
     * keepOrBind, and only closePorts drops them.
     */
    public ServerSocket socksSocket, httpSocket;
    public TorController$9 networkCallback;

    public final ArrayList<TorController$Refuser> refusers = new ArrayList<>(); // control thread only

    public TorController(Context context) {
        this.context = context;
        this.prefs = new Prefs(context);

        // Orchid's log lines are shown only in a debug build.
        boolean debuggable = (context.getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Logger.handler is static, so whichever controller was constructed last sets it for the
        // whole process.
        Logger.handler = new TorController$1(debuggable);
    }

    /**
     * The proxy's request counters of the running client, or null while Tor
     * is not running.
     */
    public final ProxyStatistics statistics() {
        // The field is read once, so a stop that clears client halfway through cannot leave this
        // method with a null.
        TorClient c = client;
        if (c == null) {
            return null;
        }
        Timestamp counters = c.socksListener.counters;
        // Each atomic counter is read once into a key-sorted copy. Entries added during the walk
        // may or may not show up.
        TreeMap<String, ProxyStatistics.Counts> map = new TreeMap<>();
        for (Map.Entry<String, ProxyCounters$Entry> entry
                : ((ConcurrentHashMap<String, ProxyCounters$Entry>) counters.date).entrySet()) {
            ProxyCounters$Entry value = entry.getValue();
            map.put(entry.getKey(), new ProxyStatistics.Counts(value.requests.get(),
                    value.addressOnly.get(), value.refused.get()));
        }
        return new ProxyStatistics(map);
    }

    /**
     * Reports, on the main thread, how the primary guards of the running client fare, in the words
     * of the circuits tab's guard card.
     */
    public final void guardsState(TorController$Callback<String> callback) {
        query.execute(new TorController$14(this, (Callable<String>) () -> {
            TorClient c = client;
            Prefs$Snapshot settings = status.settings;
            int picked = 0, reachable = 0, blocked = 0;
            for (Object o : c == null ? Collections.emptyList() : c.getEntryGuards()) {
                GuardInfo g = (GuardInfo) o;
                if (g.primary) {
                    picked++;
                    if (g.reachability == 1) reachable++;
                    else if (g.reachability == 2) blocked++;
                }
            }
            return context.getString(settings != null && settings.useBridges ? R.string.guards_bridges
                    : picked == 0 ? R.string.guards_none : blocked == picked ? R.string.guards_unreachable
                    : reachable > 0 ? R.string.guards_ok : R.string.guards_unknown);
        }, callback, 0));
    }

    /** Runs task on the query thread and hands its result, the GeoIP file's date, to callback. */
    public final void geoipVersion(Callable<String> task, TorController$Callback<String> callback) {
        query.execute(new TorController$14(this, task, callback, 0));
    }

    /**
     * Queues the settings step, which applies changed settings to the running client and posts the
     * status that results.
     */
    public final void refreshStatus() {
        control.execute(new TorController$2(this, 5));
    }

    // ---- Implementation (single control thread only) ----

    public static ServerSocket keepOrBind(ServerSocket existing, int port) throws IOException {
        // An open socket already on the requested port is returned as is. For example, an existing
        // socket on 9050 asked for 9050 comes back unchanged, but asked for 9150 it is closed
        // first and a new one is bound. A socket on port 0 never matches, because its local port
        // is never 0.
        if (existing != null && !existing.isClosed() && existing.getLocalPort() == port) {
            return existing;
        }
        if (existing != null) {
            try {
                existing.close();
            } catch (IOException ignore) {
            }
        }
        // The socket listens on loopback only, with a backlog of 50.
        return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public final void closePorts() {
        // The refusers are stopped while their sockets are still open, so the timeout reset in
        // stopRefusing still applies.
        stopRefusing();
        if (socksSocket != null) {
            try {
                socksSocket.close();
            } catch (IOException ignore) {
            }
        }
        if (httpSocket != null) {
            try {
                httpSocket.close();
            } catch (IOException ignore) {
            }
        }
        socksSocket = null;
        httpSocket = null;
    }

    public final void stopRefusing() {
        // Each refuser is joined for at most 1400 ms, which covers seven of its 200 ms wakeups.
        // Its timeout is then put back to 0, so the next accept on that socket blocks with no
        // limit.
        for (TorController$Refuser r : refusers) {
            r.running = false;
            try {
                r.join(1400); // its accept() wakes every 200 ms
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop carries on, so every refuser is
                // still told to stop.
                Thread.currentThread().interrupt();
            }
            try {
                if (!r.socket.isClosed()) {
                    r.socket.setSoTimeout(0);
                }
            } catch (IOException ignore) {
            }
        }
        refusers.clear();
    }

    public final void setStatus(TorController$Status s) {
        // The field is set before the post, so the main thread can tell whether this status has
        // been overtaken by the time it arrives.
        status = s;
        main.post(new TorController$15(this, s, 5));
    }

    /**
     * Start Tor with the current settings, binding the proxy ports first.
     */
    public static void startOnControlThread(TorController controller) {
        // The refusers release their sockets here so that keepOrBind can hand the same sockets to
        // Orchid.
        controller.stopRefusing();
        final Prefs$Snapshot settings = controller.prefs.snapshot();
        // From here on, callbacks registered with any earlier client carry a stale generation and
        // are ignored.
        final int gen = ++controller.generation;
        controller.setStatus(new TorController$Status(2, 0, false, 0, 0, settings));

        // The bridge list is checked before any port is bound. A bad line or an empty list with
        // bridges enabled ends with state 5, failure 2, and no ports.
        final BridgeLines.Result bridgeCheck = BridgeLines.parse(settings.bridges);
        if (settings.useBridges && (bridgeCheck.badLine != 0 || bridgeCheck.bridges.isEmpty())) {
            controller.closePorts();
            controller.setStatus(new TorController$Status(5, 0, false, 2, 0, null));
            return;
        }

        // The port reported on failure: the SOCKS port until it is bound,
        // then the HTTP port.
        int failedPort = settings.socksPort;
        try {
            controller.socksSocket = keepOrBind(controller.socksSocket, settings.socksPort);
            failedPort = settings.httpPort;
            if (settings.httpPort != 0) {
                controller.httpSocket = keepOrBind(controller.httpSocket, settings.httpPort);
            } else {
                // Port 0 turns the HTTP port off.
                if (controller.httpSocket != null) {
                    try {
                        controller.httpSocket.close();
                    } catch (IOException ignore) {
                    }
                }
                controller.httpSocket = null;
            }
        } catch (IOException e) {
            Log.w("Rakkyo", "Cannot listen on port " + failedPort + ": " + e.getMessage());
            controller.closePorts();
            controller.setStatus(new TorController$Status(5, 0, false, 1, failedPort, null));
            return;
        }

        final TorClient c = new TorClient();
        TorConfigImpl cfg = c.config;
        // Orchid's files go in the no-backup directory.
        cfg.dataDirectory = new File(controller.context.getNoBackupFilesDir(), "orchid");
        cfg.setSocksPasswords(settings.passwords);
        cfg.isolateDestAddr = settings.isolateDest;
        cfg.safeSocks = settings.safeSocks;
        // One hour, which passes the 10-minute minimum checked below.
        long dormantTimeout = TimeUnit.HOURS.toMillis(1);
        if (dormantTimeout < 600000L) {
            throw new IllegalArgumentException("DormantClientTimeout must be at least 10 minutes: "
                    + dormantTimeout + " ms");
        }
        cfg.dormantClientTimeout = dormantTimeout;

        if (settings.useBridges) {
            cfg.useBridges = true;
            // All were validated into bridgeCheck before the bind.
            for (BridgeLines.Bridge b : bridgeCheck.bridges) {
                IPv4Address ip = IPv4Address.createFromString(b.address);
                if (b.fingerprint != null) {
                    cfg.bridgeLines.add(new TorConfigBridgeLine(
                            ip, b.port, HexDigest.createFromString(b.fingerprint)));
                } else {
                    cfg.bridgeLines.add(new TorConfigBridgeLine(ip, b.port, null));
                }
            }
        }

        // Both listeners capture gen, so anything this client reports after a later stop or
        // restart is dropped.
        c.initializationTracker.addListener(new TorController$6(controller, gen, settings, c));
        c.circuitManager.dormantController.listeners.add(new TorController$7(controller, gen));

        try {
            c.start();
        } catch (RuntimeException e) {
            Log.e("Rakkyo", "Orchid failed to start", e);
            // The generation is bumped again so that the listeners added above ignore whatever the
            // half-started client still reports.
            controller.generation++;
            c.stop();
            controller.closePorts();
            controller.setStatus(new TorController$Status(5, 0, false, 3, 0, null));
            return;
        }
        try {
            // The boolean is false for the SOCKS socket and true only for the HTTP one.
            c.socksListener.addSocket(controller.socksSocket, false);
            if (controller.httpSocket != null) {
                c.socksListener.addSocket(controller.httpSocket, true);
            }
        } catch (RuntimeException e) {
            Log.w("Rakkyo", "Cannot accept on the proxy ports: " + e.getMessage());
            controller.generation++;
            c.stop();
            controller.closePorts();
            controller.setStatus(new TorController$Status(5, 0, false, 3, 0, null));
            return;
        }
        // The client is published only once both ports are handed over, so statistics and queries
        // never see a client without its sockets.
        controller.client = c;

        ConnectivityManager cm = (ConnectivityManager)
                controller.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            controller.networkCallback = new TorController$9(controller);
            // If registration fails, Tor keeps running but no longer reacts to network changes.
            try {
                cm.registerDefaultNetworkCallback(controller.networkCallback);
            } catch (RuntimeException e) {
                Log.w("Rakkyo", "Cannot watch the network: " + e);
                controller.networkCallback = null;
            }
        }
    }

    /**
     * Stop Tor but keep the proxy ports bound, with every connection on them
     * refused.
     */
    public static void refuseOnControlThread(TorController controller) {
        // Stopping with state 4 leaves the ports bound. They are then rebound only if the port
        // settings changed.
        controller.stopOnControlThread(4);
        final Prefs$Snapshot settings = controller.prefs.snapshot();
        controller.stopRefusing();

        int failedPort = settings.socksPort;
        try {
            controller.socksSocket = keepOrBind(controller.socksSocket, settings.socksPort);
            failedPort = settings.httpPort;
            if (settings.httpPort != 0) {
                controller.httpSocket = keepOrBind(controller.httpSocket, settings.httpPort);
            } else {
                if (controller.httpSocket != null) {
                    try {
                        controller.httpSocket.close();
                    } catch (IOException ignore) {
                    }
                }
                controller.httpSocket = null;
            }
        } catch (IOException e) {
            Log.w("Rakkyo", "Cannot listen on port " + failedPort + ": " + e.getMessage());
            controller.closePorts();
            controller.setStatus(new TorController$Status(5, 0, false, 1, failedPort, null));
            return;
        }

        // Each refuser accepts and resets connections, so a client fails at once instead of
        // waiting on a port nobody serves.
        if (controller.socksSocket != null) {
            TorController$Refuser refuser = new TorController$Refuser(controller.socksSocket);
            controller.refusers.add(refuser);
            refuser.start();
        }
        if (controller.httpSocket != null) {
            TorController$Refuser refuser = new TorController$Refuser(controller.httpSocket);
            controller.refusers.add(refuser);
            refuser.start();
        }
        // State 6 carries the settings, so a later settings change can be compared against the
        // ports in use.
        controller.setStatus(new TorController$Status(6, 0, false, 0, 0, settings));
    }

    public final void stopOnControlThread(int stateAfter) {
        TorClient c = client;
        if (c == null) {
            // State 4 keeps the ports for whoever takes them over next; any
            // other state closes them.
            if (stateAfter != 4) {
                closePorts();
            }
            // No duplicate status is posted when the controller is already in the requested state.
            if (status.state != stateAfter) {
                setStatus(new TorController$Status(stateAfter, 0, false, 0, 0, null));
            }
            return;
        }
        // The generation is bumped and client cleared first, so callbacks and queries see Tor as
        // not running before the slow stop begins.
        generation++;
        client = null;
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                cm.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignore) {
            }
            networkCallback = null;
        }
        // State 4 is published before c.stop(), so listeners learn of the stop while it is still
        // in progress.
        setStatus(new TorController$Status(4, 0, false, 0, 0, null));
        c.stop();
        if (stateAfter != 4) {
            closePorts();
        }
        setStatus(new TorController$Status(stateAfter, 0, false, 0, 0, null));
    }
}
