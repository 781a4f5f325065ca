/*
 * Runs the proxy's lifecycle as one process-wide instance. Start, stop, restart, refusal and
 * settings steps are queued as ControlStep objects on the single control thread, while queries run
 * on their own thread and post their answers to the main thread. Each step publishes an immutable
 * Status through setStatus, which stores it in a volatile field and posts it to the listeners on
 * the main thread; a status replaced before delivery is skipped. The generation counter rises at
 * each start, failed start and stop, so the start and dormant listeners of an earlier client drop
 * their calls. Proxy ports are bound on loopback before the client starts, are kept across
 * restarts and refusal, and are answered by Refuser threads while refusing.
 */
package org.tellerex.rakkyo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyrolor.orchid.GuardInfo;
import com.cyrolor.orchid.ProxyStatistics;
import com.cyrolor.orchid.ProxyStatistics.Counts;
import com.cyrolor.orchid.TorClient;
import com.cyrolor.orchid.TorInitializationListener;
import com.cyrolor.orchid.circuits.DormantController;
import com.cyrolor.orchid.circuits.NewIdentityLimiter;
import com.cyrolor.orchid.circuits.guards.EntryGuards;
import com.cyrolor.orchid.circuits.guards.SampledGuard;
import com.cyrolor.orchid.config.TorConfigBridgeLine;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.connections.ConnectionCacheImpl;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.IPv4Address;
import com.cyrolor.orchid.data.Timestamp;
import com.cyrolor.orchid.directory.NewIdentityTask;
import com.cyrolor.orchid.directory.downloader.DescriptorProcessor;
import com.cyrolor.orchid.directory.downloader.DirectoryDownloadTask;
import com.cyrolor.orchid.directory.downloader.DirectoryDownloaderImpl;
import com.cyrolor.orchid.logging.LogHandler;
import com.cyrolor.orchid.logging.Logger;
import com.cyrolor.orchid.logging.SysLog;
import com.cyrolor.orchid.socks.ProfileCounters;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Owns the single {@link TorClient} for the whole process and the proxy
 * ports it serves. Everything that touches Orchid runs on the control thread.
 */
public final class TorController {
    /**
     * Filled lazily by get.
     */
    public static TorController instance;
    /** Stamps every status in the order it was made. */
    public static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * The class-level lock makes two concurrent first calls still create one instance. The
     * application context is kept rather than the caller's context.
     */
    public static synchronized TorController get(Context context) {
        if (instance == null) {
            instance = new TorController(context.getApplicationContext());
        }
        return instance;
    }

    public final Context context;
    public final Prefs prefs;
    /**
     * Statuses and query answers are posted through this handler, so onStatusChanged and the
     * callbacks run on the main thread.
     */
    public final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so start, stop, refusal and settings steps run one at a time in queue
     * order. The fields marked as control-thread-only rely on this instead of a lock.
     */
    public final ExecutorService control = Executors.newSingleThreadExecutor();
    /**
     * A second single thread for the guard and GeoIP queries, kept apart from the control queue.
     */
    public final ExecutorService query = Executors.newSingleThreadExecutor();
    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Starts in state 1 with no settings. Status fields are final, so a status is always replaced
     * as a whole through setStatus.
     */
    public volatile Status status = new Status(1, 0, false, 0, 0, null);

    // Bumped on every start and stop, so a listener of an earlier client can
    // tell that it is stale.
    public volatile TorClient client;
    /**
     * StartListener and DormantListener keep the value seen at start and ignore calls once it has
     * moved on.
     */
    public volatile int generation;
    /**
     * Set by keepOrBind and cleared by closePorts on the control thread. httpSocket stays null
     * when the HTTP port is 0.
     */
    public ServerSocket socksSocket, httpSocket;
    /**
     * Registered once the client is running and unregistered in stopOnControlThread.
     */
    public NetworkWatcher networkCallback;

    /**
     * Holds one Refuser per bound port while the ports are being refused.
     */
    public final ArrayList<Refuser> refusers = new ArrayList<>(); // control thread only

    /**
     * Replaces Orchid's static log handler, so the last controller built decides whether Orchid
     * logs.
     */
    public TorController(Context context) {
        this.context = context;
        this.prefs = new Prefs(context);

        // Orchid's log lines are shown only in a debug build.
        boolean debuggable = (context.getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Logger.handler = new LogcatHandler(debuggable);
    }

    /**
     * The proxy's request counters of the running client, or null while Tor
     * is not running.
     */
    public final ProxyStatistics statistics() {
        // The volatile client is read once, so a stop during the copy cannot make it null halfway
        // through.
        TorClient c = client;
        if (c == null) {
            return null;
        }
        Timestamp counters = c.socksListener.counters;
        // Copies each profile's three counters into a map sorted by profile name. The counters are
        // read one by one, so one profile's counts may come from slightly different moments.
        TreeMap<String, ProxyStatistics.Counts> map = new TreeMap<>();
        for (Map.Entry<String, ProfileCounters> entry
                : ((ConcurrentHashMap<String, ProfileCounters>) counters.date).entrySet()) {
            ProfileCounters value = entry.getValue();
            map.put(entry.getKey(), new ProxyStatistics.Counts(value.requests.get(),
                    value.addressOnly.get(), value.refused.get()));
        }
        return new ProxyStatistics(map);
    }

    /**
     * Reports, on the main thread, how the primary guards of the running client fare, in the words
     * of the circuits tab's guard card.
     */
    public final void guardsState(Callback<String> callback) {
        // Runs on the query thread. client and status are each read once when the task runs.
        query.execute(new WorkerTask(this, (Callable<String>) () -> {
            TorClient c = client;
            Prefs.Snapshot settings = status.settings;
            int picked = 0, reachable = 0, blocked = 0;
            // Only primary guards are counted: picked totals them, reachable counts UP, blocked
            // counts DOWN, and any other reachability counts in neither.
            for (Object o : c == null ? Collections.emptyList() : c.getEntryGuards()) {
                GuardInfo g = (GuardInfo) o;
                if (g.primary) {
                    picked++;
                    if (g.reachability == GuardInfo.Reachability.UP) reachable++;
                    else if (g.reachability == GuardInfo.Reachability.DOWN) blocked++;
                }
            }
            // The first match wins: bridges in use, then no primary guard, then every primary
            // guard DOWN, then at least one UP, else unknown. For example, three primary guards
            // with one UP and two DOWN give guards_ok, and three DOWN give guards_unreachable.
            // With bridges enabled, the counts are ignored.
            return context.getString(settings != null && settings.useBridges ? R.string.guards_bridges
                    : picked == 0 ? R.string.guards_none : blocked == picked ? R.string.guards_unreachable
                    : reachable > 0 ? R.string.guards_ok : R.string.guards_unknown);
        }, callback, 0));
    }

    /** Runs task on the query thread and hands its result, the GeoIP file's date, to callback. */
    public final void geoipVersion(Callable<String> task, Callback<String> callback) {
        // The callback gets null if task throws, because WorkerTask kind 0 catches the exception.
        query.execute(new WorkerTask(this, task, callback, 0));
    }

    /**
     * Queues the settings step, which applies changed settings to the running client and posts the
     * status that results.
     */
    public final void refreshStatus() {
        // Kind 5 falls to the default branch of ControlStep, the settings step.
        control.execute(new ControlStep(this, 5));
    }

    // ---- Implementation (single control thread only) ----

    public static ServerSocket keepOrBind(ServerSocket existing, int port) throws IOException {
        // An open socket already on the wanted port is reused as it is, so a restart does not
        // rebind it. Otherwise the old socket is closed and a new one is bound to loopback only,
        // with a backlog of 50. For example, a socket open on 9050 and asked for 9050 is returned;
        // asked for 9150, it is closed and 9150 is bound. A bind failure throws IOException to the
        // caller.
        if (existing != null && !existing.isClosed() && existing.getLocalPort() == port) {
            return existing;
        }
        if (existing != null) {
            try {
                existing.close();
            } catch (IOException ignore) {
            }
        }
        return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public final void closePorts() {
        // Refusers are stopped and cleared first. Then both sockets are closed, and the fields are
        // cleared even if close throws.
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
        // Each refuser is told to stop and is joined in turn, for up to 1400 ms each, which is
        // seven of its 200 ms accept timeouts.
        for (Refuser r : refusers) {
            r.running = false;
            try {
                r.join(1400); // its accept() wakes every 200 ms
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try {
                // The timeout is cleared because the socket stays bound and start may hand it to
                // the proxy listener. Otherwise that listener's accept would throw
                // SocketTimeoutException every 200 ms.
                if (!r.socket.isClosed()) {
                    r.socket.setSoTimeout(0);
                }
            } catch (IOException ignore) {
            }
        }
        refusers.clear();
    }

    public final void setStatus(Status s) {
        // The status is stored before it is posted, so the PostedTask can check on the main thread
        // whether a newer status has replaced it. Callers include Orchid's listener threads as
        // well as the control thread.
        status = s;
        main.post(new PostedTask(this, s, 5));
    }

    /**
     * Start Tor with the current settings, binding the proxy ports first.
     */
    public static void startOnControlThread(TorController controller) {
        // The order is: stop refusers, snapshot the settings, raise the generation and report
        // state 2, check the bridges, bind the ports, configure and start the client, attach the
        // ports, then publish the client and watch the network. Every failure path reports state 5
        // with a failure code and leaves client null.
        controller.stopRefusing();
        final Prefs.Snapshot settings = controller.prefs.snapshot();
        // The listeners attached below compare against this new generation.
        final int gen = ++controller.generation;
        controller.setStatus(new Status(2, 0, false, 0, 0, settings));

        final BridgeLines.Result bridgeCheck = BridgeLines.parse(settings.bridges);
        // With bridges on, a bad line or an empty bridge list reports failure 2 before any bind,
        // and the ports are closed.
        if (settings.useBridges && (bridgeCheck.badLine != 0 || bridgeCheck.bridges.isEmpty())) {
            controller.closePorts();
            controller.setStatus(new Status(5, 0, false, 2, 0, null));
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
            // Failure 1 carries the port that failed to bind. Both ports are closed, including one
            // that did bind.
            controller.setStatus(new Status(5, 0, false, 1, failedPort, null));
            return;
        }

        final TorClient c = new TorClient();
        TorConfigImpl cfg = c.config;
        // Orchid's data lives in an orchid directory under the app's no-backup files directory.
        cfg.dataDirectory = new File(controller.context.getNoBackupFilesDir(), "orchid");
        cfg.setSocksPasswords(settings.passwords);
        cfg.isolateDestAddr = settings.isolateDest;
        cfg.safeSocks = settings.safeSocks;
        // One hour is 3600000 ms, which is above the 600000 ms floor checked next.
        long dormantTimeout = TimeUnit.HOURS.toMillis(1);
        if (dormantTimeout < 600000L) {
            throw new IllegalArgumentException("DormantClientTimeout must be at least 10 minutes: "
                    + dormantTimeout + " ms");
        }
        cfg.dormantClientTimeout = dormantTimeout;

        // The bridge lines come from bridgeCheck, which was parsed before binding. A bridge
        // without a fingerprint gets a null digest.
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

        // Both listeners carry gen, so this client's events after a later stop or restart are
        // ignored.
        c.initializationTracker.addListener(new StartListener(controller, gen, settings, c));
        c.circuitManager.dormantController.listeners.add(new DormantListener(controller, gen));

        // A failed start raises the generation before stopping, so this client's listeners go
        // quiet. Then the ports are freed and failure 3 is reported.
        try {
            c.start();
        } catch (RuntimeException e) {
            Log.e("Rakkyo", "Orchid failed to start", e);
            controller.generation++;
            c.stop();
            controller.closePorts();
            controller.setStatus(new Status(5, 0, false, 3, 0, null));
            return;
        }
        try {
            // The second argument is true only for the HTTP socket.
            c.socksListener.addSocket(controller.socksSocket, false);
            if (controller.httpSocket != null) {
                c.socksListener.addSocket(controller.httpSocket, true);
            }
        } catch (RuntimeException e) {
            Log.w("Rakkyo", "Cannot accept on the proxy ports: " + e.getMessage());
            controller.generation++;
            c.stop();
            controller.closePorts();
            controller.setStatus(new Status(5, 0, false, 3, 0, null));
            return;
        }
        // client is published only after the ports are attached, so control steps and queries
        // reading it do not get a half-started client.
        controller.client = c;

        ConnectivityManager cm = (ConnectivityManager)
                controller.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If registration throws, the client keeps running without network watching.
        if (cm != null) {
            controller.networkCallback = new NetworkWatcher(controller);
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
        // Stops into state 4, which keeps the ports bound, then binds from fresh settings. Ports
        // that did not change are reused by keepOrBind.
        controller.stopOnControlThread(4);
        final Prefs.Snapshot settings = controller.prefs.snapshot();
        // Stopping into state 4 does not touch refusers, so this ends those left from an earlier
        // refusal before new ones start.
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
            // Same as in start: failure 1 with the failing port, and both ports closed.
            controller.setStatus(new Status(5, 0, false, 1, failedPort, null));
            return;
        }

        // One Refuser thread per bound port. With the HTTP port off, only the SOCKS port is
        // refused.
        if (controller.socksSocket != null) {
            Refuser refuser = new Refuser(controller.socksSocket);
            controller.refusers.add(refuser);
            refuser.start();
        }
        if (controller.httpSocket != null) {
            Refuser refuser = new Refuser(controller.httpSocket);
            controller.refusers.add(refuser);
            refuser.start();
        }
        // State 6 keeps the settings so the settings step can detect a port change.
        controller.setStatus(new Status(6, 0, false, 0, 0, settings));
    }

    /**
     * With no client, this only closes the ports (unless stateAfter is 4) and reports stateAfter.
     * With a client, it clears the client and raises the generation, drops the network callback,
     * reports 4, stops the client, closes the ports unless stateAfter is 4, and reports
     * stateAfter.
     */
    public final void stopOnControlThread(int stateAfter) {
        TorClient c = client;
        if (c == null) {
            // State 4 keeps the ports for whoever takes them over next; any
            // other state closes them.
            if (stateAfter != 4) {
                closePorts();
            }
            // Without a client, a status is posted only when the state changes, so repeated stops
            // do not post it again.
            if (status.state != stateAfter) {
                setStatus(new Status(stateAfter, 0, false, 0, 0, null));
            }
            return;
        }
        // Raised before stop, so start and dormant events fired while the client shuts down are
        // dropped.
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
        // State 4 is reported even when stateAfter is another state, and a later status replaces
        // it.
        setStatus(new Status(4, 0, false, 0, 0, null));
        c.stop();
        if (stateAfter != 4) {
            closePorts();
        }
        setStatus(new Status(stateAfter, 0, false, 0, 0, null));
    }

    /**
     * An immutable record of one state. Every stopping, stopped and failure status built in this
     * class has null settings.
     */
    public static final class Status {
        public final boolean dormant;
        public final int failedPort;
        public final int failure;
        public final int percent;
        public final Prefs.Snapshot settings;
        public final int state;
        /**
         * Drawn from SEQUENCE as each Status is built, so a status built later has a larger seq.
         */
        public final long seq = TorController.SEQUENCE.incrementAndGet();

        public Status(int state, int percent, boolean dormant, int failure, int failedPort, Prefs.Snapshot settings) {
            this.state = state;
            this.percent = percent;
            this.dormant = dormant;
            this.failure = failure;
            this.failedPort = failedPort;
            this.settings = settings;
        }
    }

    public interface Listener {
        void onStatusChanged(Status status);
    }

    public interface Callback<T> {
        void onResult(T result);
    }

    /**
     * Keeps a bound port answering while Tor is off by resetting each accepted connection at once.
     * It is a daemon thread, so it does not keep the process alive.
     */
    public static final class Refuser extends Thread {
        public volatile boolean running = true;
        public final ServerSocket socket;

        public Refuser(ServerSocket serverSocket) {
            super("Rakkyo refuser :" + serverSocket.getLocalPort());
            this.socket = serverSocket;
            setDaemon(true);
        }

        @Override
        public final void run() {
            try {
                // The 200 ms accept timeout lets the loop notice running turning false within
                // about 200 ms.
                this.socket.setSoTimeout(200);
                while (this.running) {
                    Socket client = null;
                    try {
                        client = this.socket.accept();
                    } catch (SocketTimeoutException timeout) {
                    }
                    if (client != null) {
                        try {
                            // Reset rather than close gracefully.
                            client.setSoLinger(true, 0);
                        } catch (IOException ignored) {
                        }
                        try {
                            client.close();
                        } catch (SocketTimeoutException ignored) {
                        }
                    }
                }
            } catch (IOException closed) {
            }
        }
    }

    public static final class LogcatHandler implements LogHandler {
        public final boolean debuggable;

        public LogcatHandler(boolean debuggable) {
            this.debuggable = debuggable;
        }

        @Override
        public final void log(SysLog level, String context, String message, Throwable thrown) {
            if (!debuggable) {
                return;
            }
            String line = context + ": " + message;
            int value = level.value;
            // Levels are mapped by value: up to 3 goes to error, 4 to warning, and 5 and 6 to
            // info. Higher values are dropped, as is everything in a non-debuggable build.
            if (value <= 3) {
                Log.e("Rakkyo", line, thrown);
            } else if (value <= 4) {
                Log.w("Rakkyo", line, thrown);
            } else if (value <= 6) {
                Log.i("Rakkyo", line, thrown);
            }
        }
    }

    /**
     * Reports the load progress and completion of one client, and ignores calls once its
     * generation has passed.
     */
    public static final class StartListener implements TorInitializationListener {
        public final TorController controller;
        public final int gen;
        public final Prefs.Snapshot settings;
        public final TorClient client;

        public StartListener(TorController controller, int gen, Prefs.Snapshot settings, TorClient client) {
            this.controller = controller;
            this.gen = gen;
            this.settings = settings;
            this.client = client;
        }

        @Override
        public final void initializationCompleted() {
            if (this.gen == controller.generation) {
                // Completion carries 100 percent and the client's current dormant flag.
                controller.setStatus(new Status(3, 100, this.client.circuitManager.dormantController.dormant, 0, 0, this.settings));
            }
        }

        @Override
        public final void initializationProgress(int percent) {
            // Progress is posted only while the state is still 2, so a late progress call cannot
            // move a started client back from state 3.
            if (this.gen == controller.generation && controller.status.state == 2) {
                controller.setStatus(new Status(2, percent, false, 0, 0, this.settings));
            }
        }
    }

    /**
     * Carries the generation captured at start, for the client's dormant listener list.
     * Calls carrying an older generation are dropped.
     */
    public static final class DormantListener implements DormantController.Listener {
        public final TorController controller;
        public final int gen;

        public DormantListener(TorController controller, int gen) {
            this.controller = controller;
            this.gen = gen;
        }

        @Override
        public final void onDormantChanged(boolean dormant) {
            // Every field except dormant is copied from the current status.
            Status s = controller.status;
            if (this.gen == controller.generation) {
                controller.setStatus(new Status(s.state, s.percent, dormant, s.failure, s.failedPort, s.settings));
            }
        }
    }

    /**
     * Queues a network-change step when the default network becomes a different one, or comes back
     * after being lost. The first network seen after registration queues nothing.
     */
    public static final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
        public final TorController controller;
        public Network current;
        public boolean lost;

        public NetworkWatcher(TorController controller) {
            this.controller = controller;
        }

        @Override
        public final void onAvailable(Network network) {
            boolean changed;
            Network previous = this.current;
            // Example: with current null, network A queues nothing; A again queues nothing; B
            // queues a step; A lost and then available again queues a step.
            if ((previous == null || previous.equals(network)) && !this.lost) {
                changed = false;
            } else {
                changed = true;
            }
            this.current = network;
            this.lost = false;
            if (changed) {
                this.controller.control.execute(new ControlStep(this.controller, 1));
            }
        }

        @Override
        public final void onLost(Network network) {
            // Loss of any network other than the current one is ignored.
            if (network.equals(this.current)) {
                this.lost = true;
            }
        }
    }

    /**
     * A step run on the control thread; kind picks it: 0 starts Tor, 1 handles a network
     * change, 2 stops Tor to state 1, 3 refuses, 4 restarts, and any other value applies changed
     * settings.
     */
    public static final class ControlStep implements Runnable {
        public final int kind;
        public final TorController controller;

        public ControlStep(TorController controller, int kind) {
            this.kind = kind;
            this.controller = controller;
        }

        @Override
        public final void run() {
            switch (this.kind) {
                case 0:
                    // Starts only when no client is running, so a repeated start request does
                    // nothing.
                    if (this.controller.client == null) {
                        TorController.startOnControlThread(this.controller);
                    }
                    return;
                case 1: {
                    TorClient client = controller.client;
                    // Only a client in state 3 reacts to a network change.
                    if (client != null && controller.status.state == 3) {
                        Log.i("Rakkyo", "The default network changed");
                        client.ensureStarted();
                        TorClient.logger.info("Network changed: closing the connections to relays");
                        Object handler = client.circuitManager.pathChooser.buildHandler;
                        if (handler instanceof EntryGuards) {
                            EntryGuards entryGuards = (EntryGuards) handler;
                            synchronized (entryGuards.lock) {
                                ArrayList primary = entryGuards.primary;
                                // Under the guards' lock, each primary guard's reachable field is
                                // set to 3.
                                for (int j = 0; j < primary.size(); j++) {
                                    ((SampledGuard) primary.get(j)).reachable = 3;
                                }
                            }
                        }
                        DirectoryDownloaderImpl directoryDownloader = client.directoryDownloader;
                        // The locks nest in this order, downloader then processor, and clearing
                        // the map drops every recorded download attempt.
                        synchronized (directoryDownloader) {
                            DirectoryDownloadTask downloadTask = directoryDownloader.downloadTask;
                            if (downloadTask != null) {
                                DescriptorProcessor descriptorProcessor = downloadTask.descriptorProcessor;
                                synchronized (descriptorProcessor) {
                                    ((HashMap) descriptorProcessor.attempts).clear();
                                }
                            }
                        }
                        ConnectionCacheImpl connectionCache = client.connectionCache;
                        // Connections are closed unless the cache is already closed.
                        if (!connectionCache.isClosed) {
                            connectionCache.closeConnections();
                        }
                    }
                    return;
                }
                case 2:
                    this.controller.stopOnControlThread(1);
                    return;
                case 3:
                    TorController.refuseOnControlThread(this.controller);
                    return;
                case 4: {
                    // Stopping into state 4 keeps the ports bound, and the start that follows
                    // reuses them through keepOrBind.
                    controller.stopOnControlThread(4);
                    TorController.startOnControlThread(controller);
                    return;
                }
                default: {
                    TorClient client = controller.client;
                    Status status = controller.status;
                    int state = status.state;
                    // While refusing, only a change to either port matters: it rebinds and
                    // restarts the refusers. Other changes take effect at the next start.
                    if (state == 6 && status.settings != null) {
                        Prefs.Snapshot current = controller.prefs.snapshot();
                        Prefs.Snapshot settings = status.settings;
                        if (settings.socksPort != current.socksPort || settings.httpPort != current.httpPort) {
                            TorController.refuseOnControlThread(controller);
                        }
                        return;
                    }
                    // During state 2 or 3, passwords, destination isolation and safe SOCKS are
                    // applied to the live config. The new status keeps the ports and bridge
                    // settings of the old snapshot, so they still show what the client started
                    // with. Nothing is posted when none of the three changed.
                    if (client != null && status.settings != null && (state == 2 || state == 3)) {
                        Prefs.Snapshot current = controller.prefs.snapshot();
                        Prefs.Snapshot settings = status.settings;
                        if (!current.passwords.equals(settings.passwords) || current.isolateDest != settings.isolateDest || current.safeSocks != settings.safeSocks) {
                            TorConfigImpl config = client.config;
                            config.setSocksPasswords(current.passwords);
                            config.isolateDestAddr = current.isolateDest;
                            config.safeSocks = current.safeSocks;
                            controller.setStatus(new Status(status.state, status.percent, status.dormant, status.failure, status.failedPort, new Prefs.Snapshot(settings.socksPort, settings.httpPort, current.passwords, current.isolateDest, current.safeSocks, settings.useBridges, settings.bridges)));
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * A query run on a background thread; kind picks the query: 0 requests a new identity, 1
     * lists circuits, and any other value lists entry guards. Each result is posted to the callback on
     * the main thread.
     */
    public static final class QueryTask implements Runnable {
        public final int kind;
        public final TorController controller;
        public final Callback callback;

        public QueryTask(TorController controller, Callback callback, int kind) {
            this.kind = kind;
            this.controller = controller;
            this.callback = callback;
        }

        @Override
        public final void run() {
            switch (this.kind) {
                case 0: {
                    TorClient client = controller.client;
                    long waitMs = -1L; // -1: not running
                    // A new identity is requested only from a client in state 3; otherwise -1 is
                    // posted.
                    if (client != null && controller.status.state == 3) {
                        client.ensureStarted();
                        NewIdentityLimiter limiter = client.circuitManager.newIdentityLimiter;
                        boolean applyNow = false;
                        synchronized (limiter.lock) {
                            // Uses the monotonic clock in milliseconds, so a wall-clock change
                            // does not shift the 10 s window.
                            long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                            if (limiter.pending != null) {
                                // If a request is already pending, the posted wait is its
                                // remaining time, at least 1 ms, and nothing new is scheduled.
                                waitMs = Math.max(1L, limiter.pendingAt - now);
                            } else {
                                boolean delayed = false;
                                // A new identity within 10 s of the last one is put off until then.
                                if (limiter.applied && now - limiter.lastApplied < 10000L) {
                                    // Example: a last apply 4000 ms ago gives a delay of 6000. The
                                    // log adds 999 ms to round up, so 6000 shows 6 seconds and
                                    // 6001 shows 7.
                                    long delay = limiter.lastApplied + 10000L - now;
                                    try {
                                        limiter.pending = limiter.executor.schedule(
                                                new NewIdentityTask(limiter, 2), delay, TimeUnit.MILLISECONDS);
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
                            // The action runs outside the lock, and a posted 0 means it was
                            // applied now.
                            limiter.action.run();
                            waitMs = 0L;
                        }
                    }
                    // The callback gets a Long: -1 when not running, 0 when applied, otherwise the
                    // milliseconds until the pending identity.
                    controller.main.post(new PostedTask(this.callback, waitMs));
                    return;
                }
                case 1: {
                    TorClient client = controller.client;
                    // An empty list, never null, is posted when no client is running or the
                    // listing throws.
                    List<?> circuits = Collections.emptyList();
                    if (client != null) {
                        try {
                            circuits = client.getCircuits();
                        } catch (RuntimeException e) {
                            Log.w("Rakkyo", "Cannot list the circuits: " + e);
                        }
                    }
                    controller.main.post(new PostedTask(this.callback, circuits));
                    return;
                }
                default: {
                    TorClient client = controller.client;
                    List<?> entryGuards = Collections.emptyList();
                    if (client != null) {
                        try {
                            entryGuards = client.getEntryGuards();
                        } catch (RuntimeException e) {
                            Log.w("Rakkyo", "Cannot list the entry guards: " + e);
                        }
                    }
                    // Like circuits, guards fall back to an empty list when there is no client or
                    // the listing fails.
                    controller.main.post(new PostedTask(this.callback, entryGuards));
                    return;
                }
            }
        }
    }
}
