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
import com.cyrolor.orchid.socks.SocksPortListenerImpl$Handshake;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * $r8$classId picks the job: 0 delivers a query result, 1 fetches one bridge descriptor, 2 accepts
 * dashboard connections, 3 draws one dashboard frame, 4 closes a SOCKS connection whose handshake
 * did not finish, and any other value delivers a status.
 */
public final class TorController$15 implements Runnable {
    public final int $r8$classId;
    public final Object val$result;
    public final Object val$callback;

    public TorController$15(Object result, Object callback, int classId) {
        this.$r8$classId = classId;
        this.val$result = result;
        this.val$callback = callback;
    }

    public TorController$15(TorController$Callback callback, Object result) {
        // The arguments come in the other order from the three-argument constructor, but the
        // fields get the same meaning.
        this.$r8$classId = 0;
        this.val$callback = callback;
        this.val$result = result;
    }

    public final void decrementOutstandingTasks() {
        // Only the last download task to finish marks the bridges as initialized and wakes
        // everything waiting on the lock.
        if (((Bridges) this.val$result).outstandingDownloadTasks.decrementAndGet() == 0) {
            Bridges.logger.debug("Initial descriptor fetch complete");
            synchronized (((Bridges) this.val$result).lock) {
                ((Bridges) this.val$result).bridgesInitialized = true;
                ((Bridges) this.val$result).lock.notifyAll();
            }
        }
    }

    public final void downloadDescriptor() {
        Logger logger = Bridges.logger;
        logger.debug("Downloading descriptor for bridge: " + ((BridgeRouterImpl) this.val$callback));
        try {
            RouterDescriptor descriptor = ((Bridges) this.val$result).directoryDownloader.downloadBridgeDescriptor((BridgeRouterImpl) this.val$callback);
            if (descriptor != null) {
                HexDigest identity = ((BridgeRouterImpl) this.val$callback).identity;
                TorPublicKey identityKey = ((RouterDescriptorImpl) descriptor).identityKey;
                // A descriptor is kept only when its key's fingerprint matches the configured
                // identity. A bridge with no configured fingerprint is therefore never added.
                if (identity == null || identityKey == null || !identity.equals(identityKey.getFingerprint())) {
                    logger.warn("Descriptor received from a bridge is for another router; the bridge is not used", null);
                    return;
                }
            }
            // A null descriptor adds nothing and logs no warning.
            if (descriptor != null) {
                logger.debug("Descriptor received for bridge " + ((BridgeRouterImpl) this.val$callback) + ". Adding to list of usable bridges");
                ((BridgeRouterImpl) this.val$callback).descriptor = descriptor;
                synchronized (((Bridges) this.val$result).lock) {
                    ((Bridges) this.val$result).bridgeRouters.add((BridgeRouterImpl) this.val$callback);
                    ((Bridges) this.val$result).lock.notifyAll();
                }
            }
        } catch (DirectoryRequestFailedException e) {
            Bridges.logger.warn("Failed to download descriptor for bridge: " + e.getMessage(), null);
        }
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                ((TorController$Callback) this.val$callback).onResult(this.val$result);
                return;
            case 1:
                try {
                    downloadDescriptor();
                    return;
                } finally {
                    // The count goes down on every path, including the mismatch return and
                    // exceptions. Otherwise bridgesInitialized would never be set.
                    decrementOutstandingTasks();
                }
            case 2: {
                Dashboard dashboard = (Dashboard) this.val$result;
                ServerSocket serverSocket = (ServerSocket) this.val$callback;
                try {
                    // The loop ends only through an IOException. When the socket was closed on
                    // purpose, no warning is logged.
                    while (true) {
                        Socket socket = serverSocket.accept();
                        dashboard.executor.execute(new TorController$14(dashboard, socket));
                    }
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) {
                        Dashboard.logger.warn("IOException on dashboard server socket: " + e, null);
                    }
                    dashboard.stopListening();
                    return;
                }
            }
            case 3: {
                TorController$14 session = (TorController$14) this.val$result;
                PrintWriter printWriter = (PrintWriter) this.val$callback;
                Socket socket = (Socket) session.val$callback;
                try {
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
                        Dashboard dashboard = (Dashboard) session.val$task;
                        int flags;
                        // The flags are read under the dashboard lock, the same lock runInputLoop
                        // uses to clear them.
                        synchronized (dashboard) {
                            flags = dashboard.flags;
                        }
                        for (DashboardRenderable dashboardRenderable : dashboard.renderables) {
                            dashboardRenderable.dashboardRender(dashboard, printWriter, flags);
                        }
                        printWriter.flush();
                    }
                } catch (IOException e) {
                    try {
                        // Closing the socket makes the later scheduled frames draw nothing.
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
                return;
            }
            case 4: {
                SocksPortListenerImpl$Handshake handshake = (SocksPortListenerImpl$Handshake) this.val$result;
                // Only a connection whose handshake is not yet done gets closed.
                if (!handshake.done.get()) {
                    Logger logger = SocksPortListenerImpl.logger;
                    StringBuilder sb = new StringBuilder("SOCKS client sent no complete request in ");
                    long socksTimeout = handshake.this$0.config.socksTimeout;
                    // For example, a socksTimeout of 0 or below logs 10000 ms, 30000 logs 10000,
                    // and 5000 logs 5000.
                    logger.debug(sb.append(socksTimeout > 0L ? Math.min(socksTimeout, 10000L) : 10000L).append(" ms, closing").toString());
                    try {
                        ((Socket) this.val$callback).close();
                    } catch (IOException ignored) {
                    }
                }
                return;
            }
            default: {
                TorController controller = (TorController) this.val$result;
                TorController$Status status = (TorController$Status) this.val$callback;
                // A status overtaken by a newer one on the way is not delivered.
                if (controller.status == status) {
                    for (TorController$Listener listener : controller.listeners) {
                        listener.onStatusChanged(status);
                    }
                }
                return;
            }
        }
    }
}
