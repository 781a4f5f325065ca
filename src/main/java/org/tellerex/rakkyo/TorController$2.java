package org.tellerex.rakkyo;

import android.util.Log;

import com.cyrolor.orchid.TorClient;
import com.cyrolor.orchid.circuits.guards.EntryGuards;
import com.cyrolor.orchid.circuits.guards.SampledGuard;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.connections.ConnectionCacheImpl;
import com.cyrolor.orchid.directory.downloader.DescriptorProcessor;
import com.cyrolor.orchid.directory.downloader.DirectoryDownloadTask;
import com.cyrolor.orchid.directory.downloader.DirectoryDownloaderImpl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A step run on the control thread; $r8$classId picks it: 0 starts Tor, 1 handles a network
 * change, 2 stops Tor to state 1, 3 refuses, 4 restarts, and any other value applies changed
 * settings.
 */
public final class TorController$2 implements Runnable {
    public final int $r8$classId;
    public final TorController this$0;

    public TorController$2(TorController controller, int classId) {
        this.$r8$classId = classId;
        this.this$0 = controller;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                // A start request while Tor is already running does nothing, so repeated requests
                // are harmless.
                if (this.this$0.client == null) {
                    TorController.startOnControlThread(this.this$0);
                }
                return;
            case 1: {
                TorController controller = this.this$0;
                TorClient client = controller.client;
                // Only a fully started client (state 3) reacts to a network change.
                if (client != null && controller.status.state == 3) {
                    Log.i("Rakkyo", "The default network changed");
                    client.ensureStarted();
                    TorClient.logger.info("Network changed: closing the connections to relays");
                    Object handler = client.circuitManager.pathChooser.buildHandler;
                    if (handler instanceof EntryGuards) {
                        EntryGuards entryGuards = (EntryGuards) handler;
                        synchronized (entryGuards.lock) {
                            ArrayList primary = entryGuards.primary;
                            for (int j = 0; j < primary.size(); j++) {
                                ((SampledGuard) primary.get(j)).reachable = 3;
                            }
                        }
                    }
                    DirectoryDownloaderImpl directoryDownloader = client.directoryDownloader;
                    // The two locks are taken in this order: the downloader first, then the
                    // descriptor processor.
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
                    if (!connectionCache.isClosed) {
                        connectionCache.closeConnections();
                    }
                }
                return;
            }
            case 2:
                this.this$0.stopOnControlThread(1);
                return;
            case 3:
                TorController.refuseOnControlThread(this.this$0);
                return;
            case 4: {
                TorController controller = this.this$0;
                // Stopping with state 4 keeps the ports bound, so the start that follows reuses
                // them.
                controller.stopOnControlThread(4);
                TorController.startOnControlThread(controller);
                return;
            }
            default: {
                TorController controller = this.this$0;
                TorClient client = controller.client;
                TorController$Status status = controller.status;
                int state = status.state;
                // While refusing, only a port change matters; it rebinds the ports and restarts
                // the refusers.
                if (state == 6 && status.settings != null) {
                    Prefs$Snapshot current = controller.prefs.snapshot();
                    Prefs$Snapshot settings = status.settings;
                    if (settings.socksPort != current.socksPort || settings.httpPort != current.httpPort) {
                        TorController.refuseOnControlThread(controller);
                    }
                    return;
                }
                // Passwords, destination isolation and safe SOCKS are applied to the running
                // client. Ports and bridges keep their old values in the new status, because those
                // only change on a restart.
                if (client != null && status.settings != null && (state == 2 || state == 3)) {
                    Prefs$Snapshot current = controller.prefs.snapshot();
                    Prefs$Snapshot settings = status.settings;
                    if (!current.passwords.equals(settings.passwords) || current.isolateDest != settings.isolateDest || current.safeSocks != settings.safeSocks) {
                        TorConfigImpl config = client.config;
                        config.setSocksPasswords(current.passwords);
                        config.isolateDestAddr = current.isolateDest;
                        config.safeSocks = current.safeSocks;
                        controller.setStatus(new TorController$Status(status.state, status.percent, status.dormant, status.failure, status.failedPort, new Prefs$Snapshot(settings.socksPort, settings.httpPort, current.passwords, current.isolateDest, current.safeSocks, settings.useBridges, settings.bridges)));
                    }
                }
                return;
            }
        }
    }
}
