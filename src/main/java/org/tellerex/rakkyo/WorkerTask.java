/*
 * Runs three kinds of background job, chosen by kind. Kind 0 calls a Callable, in this code on the
 * query thread, and posts its result, or null if it throws, to the main thread as a PostedTask.
 * Kind 1 owns one dashboard connection with its own one-thread scheduler: it redraws every second
 * through PostedTask kind 3 while the input loop reads keys, and when input ends or fails it
 * closes the socket and shuts the scheduler down. Any other kind runs a SOCKS task, then always
 * runs its handshake and frees a client slot.
 */
package org.tellerex.rakkyo;

import android.util.Log;

import com.cyrolor.orchid.dashboard.Dashboard;
import com.cyrolor.orchid.socks.SocksPortListenerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * kind picks the job: 0 runs a Callable and posts its result, 1 serves one dashboard
 * connection, and any other value runs a SOCKS task and then finishes its handshake.
 */
public final class WorkerTask implements Runnable {
    /**
     * owner, task and callback are cast by kind: controller, Callable and Callback for 0;
     * scheduler, Dashboard and Socket for 1; listener, Runnable and Handshake otherwise.
     */
    public final int kind;
    public final Object owner;
    public final Object task;
    public final Object callback;

    public WorkerTask(Object owner, Object task, Object callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.task = task;
        this.callback = callback;
    }

    /**
     * Each dashboard connection gets its own single-thread scheduler, which is shut down when the
     * session ends.
     */
    public WorkerTask(Dashboard dashboard, Socket socket) {
        this.kind = 1;
        this.task = dashboard;
        this.callback = socket;
        this.owner = new ScheduledThreadPoolExecutor(1);
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                TorController controller = (TorController) this.owner;
                Object result;
                try {
                    // Any exception becomes a null result, so the callback is still called.
                    result = ((Callable<?>) this.task).call();
                } catch (Exception e) {
                    Log.w("Rakkyo", "Background task failed: " + e);
                    result = null;
                }
                controller.main.post(new PostedTask((TorController.Callback) this.callback, result));
                return;
            }
            case 1: {
                ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) this.owner;
                Socket socket = (Socket) this.callback;
                Future<?> future = null;
                try {
                    try {
                        PrintWriter printWriter = new PrintWriter(socket.getOutputStream());
                        // Redraw the dashboard once a second.
                        future = executor.scheduleAtFixedRate(new PostedTask(this, printWriter, 3),
                                0L, 1000L, TimeUnit.MILLISECONDS);
                        // Blocks reading keys until the peer closes the connection, then closes
                        // the socket.
                        runInputLoop(socket.getInputStream());
                        socket.close();
                    } catch (IOException e) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                } finally {
                    // Cancelling with interrupt stops the redraws, and the scheduler is shut down
                    // even after an unchecked exception.
                    if (future != null) {
                        future.cancel(true);
                    }
                    executor.shutdown();
                }
                return;
            }
            default: {
                SocksPortListenerImpl listener = (SocksPortListenerImpl) this.owner;
                SocksPortListenerImpl.Handshake handshake = (SocksPortListenerImpl.Handshake) this.callback;
                try {
                    ((Runnable) this.task).run();
                } finally {
                    // Runs even if the task throws, so the handshake is finished and the slot is
                    // returned.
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
        Dashboard dashboard = (Dashboard) this.task;
        while (true) {
            // Reads one byte at a time, and any key other than 'c' or 'p' is ignored.
            int read = inputStream.read();
            if (read == -1) {
                return;
            }
            // Three presses of 'c' take the flags from 0 to 1, then to 3, then back to 0, and flag
            // 4 is left as it is.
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
