package org.tellerex.rakkyo;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Accepts and resets every connection on a bound port. It wakes every 200 ms to check running.
 */
public final class TorController$Refuser extends Thread {
    public volatile boolean running = true;
    public final ServerSocket socket;

    public TorController$Refuser(ServerSocket serverSocket) {
        super("Rakkyo refuser :" + serverSocket.getLocalPort());
        this.socket = serverSocket;
        // A daemon thread, so it never keeps the process alive.
        setDaemon(true);
    }

    @Override
    public final void run() {
        try {
            // stopRefusing sets this timeout back to 0 once the thread has stopped.
            this.socket.setSoTimeout(200);
            while (this.running) {
                Socket socket = null;
                try {
                    socket = this.socket.accept();
                } catch (SocketTimeoutException timeout) {
                }
                if (socket != null) {
                    try {
                        // Reset rather than close gracefully.
                        socket.setSoLinger(true, 0);
                    } catch (IOException ignored) {
                    }
                    try {
                        socket.close();
                    } catch (SocketTimeoutException ignored) {
                    }
                }
            }
        } catch (IOException closed) {
        }
    }
}
