/*
 * Runs small jobs that other threads queue, each chosen by kind, with the two Object fields cast
 * to the types that kind needs. In this code, kind 0 and the default are posted to the main thread
 * to deliver a query result or a status. Kind 1 fetches and checks one bridge descriptor, then
 * counts down the outstanding downloads of a Bridges instance and wakes its waiters. Kinds 2 and 3
 * serve the dashboard: kind 2 accepts connections and gives each one to a WorkerTask, and kind 3
 * draws one frame for such a session. Kind 4 closes a SOCKS socket whose handshake did not finish.
 */
package org.tellerex.rakkyo;

import com.cyrolor.orchid.RouterDescriptor;
import com.cyrolor.orchid.circuits.guards.BridgeRouterImpl;
import com.cyrolor.orchid.circuits.guards.Bridges;
import com.cyrolor.orchid.crypto.TorPublicKey;
import com.cyrolor.orchid.dashboard.Dashboard;
import com.cyrolor.orchid.dashboard.DashboardRenderable;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.directory.downloader.DirectoryRequestFailedException;
import com.cyrolor.orchid.directory.router.RouterDescriptorImpl;
import com.cyrolor.orchid.logging.Logger;
import com.cyrolor.orchid.socks.SocksPortListenerImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * kind picks the job: 0 delivers a query result, 1 fetches one bridge descriptor, 2 accepts
 * dashboard connections, 3 draws one dashboard frame, 4 closes a SOCKS connection whose handshake
 * did not finish, and any other value delivers a status.
 */
public final class PostedTask implements Runnable {
    /**
     * What result and callback hold depends on kind: Bridges and BridgeRouterImpl for 1, Dashboard
     * and ServerSocket for 2, WorkerTask and PrintWriter for 3, Handshake and Socket for 4, and
     * TorController and Status otherwise. run casts them, so a wrong pair throws
     * ClassCastException.
     */
    public final int kind;
    public final Object result;
    public final Object callback;

    public PostedTask(Object result, Object callback, int kind) {
        this.kind = kind;
        this.result = result;
        this.callback = callback;
    }

    /**
     * Kind 0: run hands result to callback.onResult.
     */
    public PostedTask(TorController.Callback callback, Object result) {
        this.kind = 0;
        this.callback = callback;
        this.result = result;
    }

    /**
     * Counts one finished descriptor task. Only the call that brings the counter to zero marks the
     * bridges initialized and wakes every thread waiting on the lock. For example, with three
     * tasks outstanding the counter goes 2, 1, 0, and only the third call logs and notifies.
     */
    public final void decrementOutstandingTasks() {
        if (((Bridges) this.result).outstandingDownloadTasks.decrementAndGet() == 0) {
            Bridges.logger.debug("Initial descriptor fetch complete");
            synchronized (((Bridges) this.result).lock) {
                ((Bridges) this.result).bridgesInitialized = true;
                ((Bridges) this.result).lock.notifyAll();
            }
        }
    }

    /**
     * Fetches the descriptor of the bridge in callback. If it passes the identity check, it is
     * stored on the bridge and the bridge is added to the usable list under the lock. A null
     * descriptor adds nothing, and a failed request is logged and swallowed, so run's finally
     * still counts the task.
     */
    public final void downloadDescriptor() {
        Logger logger = Bridges.logger;
        logger.debug("Downloading descriptor for bridge: " + this.callback);
        try {
            RouterDescriptor descriptor = ((Bridges) this.result).directoryDownloader.downloadBridgeDescriptor((BridgeRouterImpl) this.callback);
            if (descriptor != null) {
                HexDigest identity = ((BridgeRouterImpl) this.callback).identity;
                TorPublicKey identityKey = ((RouterDescriptorImpl) descriptor).identityKey;
                // The bridge's configured identity must equal the fingerprint of the descriptor's
                // identity key. A missing identity or key counts as a mismatch and drops the
                // descriptor.
                if (identity == null || identityKey == null || !identity.equals(identityKey.getFingerprint())) {
                    logger.warn("Descriptor received from a bridge is for another router; the bridge is not used", null);
                    return;
                }
            }
            if (descriptor != null) {
                logger.debug("Descriptor received for bridge " + this.callback + ". Adding to list of usable bridges");
                ((BridgeRouterImpl) this.callback).descriptor = descriptor;
                // The descriptor is set before the bridge is added, so a thread woken on the lock
                // finds it already filled in.
                synchronized (((Bridges) this.result).lock) {
                    ((Bridges) this.result).bridgeRouters.add((BridgeRouterImpl) this.callback);
                    ((Bridges) this.result).lock.notifyAll();
                }
            }
        } catch (DirectoryRequestFailedException e) {
            Bridges.logger.warn("Failed to download descriptor for bridge: " + e.getMessage(), null);
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((TorController.Callback) this.callback).onResult(this.result);
                return;
            case 1:
                // The finally counts the task even when the download throws an unchecked
                // exception, so waiters on bridgesInitialized are still released.
                try {
                    downloadDescriptor();
                    return;
                } finally {
                    decrementOutstandingTasks();
                }
            case 2: {
                Dashboard dashboard = (Dashboard) this.result;
                ServerSocket serverSocket = (ServerSocket) this.callback;
                try {
                    // Loops until accept throws, and each connection is served by its own
                    // WorkerTask on the dashboard executor.
                    while (true) {
                        Socket socket = serverSocket.accept();
                        dashboard.executor.execute(new WorkerTask(dashboard, socket));
                    }
                } catch (IOException e) {
                    // An exception from an already closed socket is not logged. Either way the
                    // dashboard stops listening.
                    if (!serverSocket.isClosed()) {
                        Dashboard.logger.warn("IOException on dashboard server socket: " + e, null);
                    }
                    dashboard.stopListening();
                    return;
                }
            }
            case 3: {
                WorkerTask session = (WorkerTask) this.result;
                PrintWriter printWriter = (PrintWriter) this.callback;
                Socket socket = (Socket) session.callback;
                try {
                    // Frames for a socket that is already closed are skipped.
                    if (!socket.isClosed()) {
                        // Hide the cursor, clear the screen and go to the top left.
                        printWriter.append((char) 27);
                        printWriter.append('[');
                        printWriter.write("?25l");
                        printWriter.append((char) 27);
                        printWriter.append('[');
                        printWriter.write("2J");
                        printWriter.append((char) 27);
                        printWriter.append('[');
                        printWriter.printf("%d;%dH", 1, 1);
                        Dashboard dashboard = (Dashboard) session.task;
                        int flags;
                        // Flags are read once under the dashboard's lock, so every renderable in
                        // one frame draws with the same value even while the input loop changes
                        // them.
                        synchronized (dashboard) {
                            flags = dashboard.flags;
                        }
                        for (DashboardRenderable dashboardRenderable : dashboard.renderables) {
                            dashboardRenderable.dashboardRender(dashboard, printWriter, flags);
                        }
                        printWriter.flush();
                    }
                } catch (IOException e) {
                    // A failed render closes the socket, which makes the session's blocked read
                    // throw and so ends its redraws.
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
                return;
            }
            case 4: {
                SocksPortListenerImpl.Handshake handshake = (SocksPortListenerImpl.Handshake) this.result;
                // Nothing happens if the handshake finished in time. The logged wait is
                // socksTimeout capped at 10000 ms, or 10000 ms when it is not positive: 30000
                // gives 10000, 5000 gives 5000, and 0 gives 10000.
                if (!handshake.done.get()) {
                    Logger logger = SocksPortListenerImpl.logger;
                    StringBuilder sb = new StringBuilder("SOCKS client sent no complete request in ");
                    long socksTimeout = handshake.listener.config.socksTimeout;
                    logger.debug(sb.append(socksTimeout > 0L ? Math.min(socksTimeout, 10000L) : 10000L).append(" ms, closing").toString());
                    try {
                        ((Socket) this.callback).close();
                    } catch (IOException ignored) {
                    }
                }
                return;
            }
            default: {
                TorController controller = (TorController) this.result;
                TorController.Status status = (TorController.Status) this.callback;
                // A status overtaken by a newer one on the way is not delivered.
                if (controller.status == status) {
                    for (TorController.Listener listener : controller.listeners) {
                        listener.onStatusChanged(status);
                    }
                }
                return;
            }
        }
    }
}
