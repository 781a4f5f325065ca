package org.tellerex.rakkyo;

import android.util.Log;

import com.cyrolor.orchid.dashboard.Dashboard;
import com.cyrolor.orchid.socks.SocksPortListenerImpl;
import com.cyrolor.orchid.socks.SocksPortListenerImpl$Handshake;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * $r8$classId picks the job: 0 runs a Callable and posts its result, 1 serves one dashboard
 * connection, and any other value runs a SOCKS task and then finishes its handshake.
 */
public final class TorController$14 implements Runnable {
    public final int $r8$classId;
    public final Object this$0;
    public final Object val$task;
    public final Object val$callback;

    public TorController$14(Object owner, Object task, Object callback, int classId) {
        this.$r8$classId = classId;
        this.this$0 = owner;
        this.val$task = task;
        this.val$callback = callback;
    }

    public TorController$14(Dashboard dashboard, Socket socket) {
        this.$r8$classId = 1;
        this.val$task = dashboard;
        this.val$callback = socket;
        // Each dashboard session owns a one-thread scheduler, which is shut down when the session
        // ends.
        this.this$0 = new ScheduledThreadPoolExecutor(1);
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0: {
                TorController controller = (TorController) this.this$0;
                Object result;
                try {
                    result = ((Callable<?>) this.val$task).call();
                } catch (Exception e) {
                    Log.w("Rakkyo", "Background task failed: " + e);
                    // A failed task is delivered to the callback as null.
                    result = null;
                }
                controller.main.post(new TorController$15((TorController$Callback) this.val$callback, result));
                return;
            }
            case 1: {
                ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) this.this$0;
                Socket socket = (Socket) this.val$callback;
                Future<?> future = null;
                try {
                    try {
                        PrintWriter printWriter = new PrintWriter(socket.getOutputStream());
                        // Redraw the dashboard once a second.
                        future = executor.scheduleAtFixedRate(new TorController$15(this, printWriter, 3),
                                0L, 1000L, TimeUnit.MILLISECONDS);
                        runInputLoop(socket.getInputStream());
                        socket.close();
                    } catch (IOException e) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                } finally {
                    // The redraw is cancelled and the scheduler shut down whether input ended
                    // normally or with an I/O error.
                    if (future != null) {
                        future.cancel(true);
                    }
                    executor.shutdown();
                }
                return;
            }
            default: {
                SocksPortListenerImpl listener = (SocksPortListenerImpl) this.this$0;
                SocksPortListenerImpl$Handshake handshake = (SocksPortListenerImpl$Handshake) this.val$callback;
                try {
                    ((Runnable) this.val$task).run();
                } finally {
                    // The handshake step and the slot release run even if the task throws, so
                    // clientSlots stays balanced.
                    handshake.run();
                    listener.clientSlots.release();
                }
                return;
            }
        }
    }

    /**
     * Reads the keys typed at the dashboard: 'c' steps through flags 1 and 2
     * and back to none, 'p' toggles flag 4.
     */
    public void runInputLoop(InputStream inputStream) throws IOException {
        // This only returns at end of stream, and keys other than 'c' and 'p' are ignored.
        // Pressing 'c' repeatedly goes from flags 0 to 1, then to 3 once flag 2 is added, and back
        // to 0, since ~3 clears both bits.
        Dashboard dashboard = (Dashboard) this.val$task;
        while (true) {
            int read = inputStream.read();
            if (read == -1) {
                return;
            }
            if (read == 'c') {
                if (dashboard.isEnabled(2)) {
                    synchronized (dashboard) {
                        dashboard.flags &= ~3;
                    }
                } else if (dashboard.isEnabled(1)) {
                    dashboard.enableFlag(2);
                } else {
                    dashboard.enableFlag(1);
                }
            } else if (read == 'p') {
                if (dashboard.isEnabled(4)) {
                    synchronized (dashboard) {
                        dashboard.flags &= ~4;
                    }
                } else {
                    dashboard.enableFlag(4);
                }
            }
        }
    }
}
