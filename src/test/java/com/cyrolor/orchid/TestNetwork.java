package com.cyrolor.orchid;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The private Tor network of stubs/tor-network, started once per JVM and stopped at its exit. */
public final class TestNetwork {
    private static File dir;

    /** Starts the network if needed and returns its directory (authorities, web, onion, bridge). */
    public static synchronized File dir() {
        if (dir == null) {
            final File d = new File("target/tor-network").getAbsoluteFile();
            try {
                run("start", d);
            } catch (final IllegalStateException e) { // a slow machine: the script stopped it, once more
                run("start", d);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(() -> run("stop", d)));
            dir = d;
            System.setProperty("com.cyrolor.orchid.authorities", new File(d, "authorities").getPath());
        }
        return dir;
    }

    /** One line of a file the script wrote, e.g. read("web") is "127.0.0.1:port". */
    public static String read(final String name) {
        try {
            return new String(Files.readAllBytes(new File(dir(), name).toPath())).trim();
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void run(final String command, final File d) {
        try {
            final Process p = new ProcessBuilder("stubs/tor-network", command, d.getPath())
                    .redirectErrorStream(true).start();
            p.getInputStream().transferTo(System.out); // through System.out, which surefire reads
            if (p.waitFor() != 0) throw new IllegalStateException("stubs/tor-network " + command + " failed");
        } catch (final IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the client and waits at most seconds until it is connected: whether it is. */
    public static boolean start(final TorClient client, final int seconds) throws InterruptedException {
        final CountDownLatch ready = new CountDownLatch(1);
        client.initializationTracker.addListener(new TorInitializationListener() {
            public void initializationProgress(int percent) {}
            public void initializationCompleted() { ready.countDown(); }
        });
        client.start();
        return ready.await(seconds, TimeUnit.SECONDS);
    }

    /** Starts the client with SOCKS on socks and HTTP CONNECT on http, and waits until it is connected. */
    public static void start(final TorClient client, final ServerSocket socks, final ServerSocket http) throws InterruptedException {
        if(!start(client, 240))
            throw new IllegalStateException("not connected");
        client.socksListener.addSocket(socks, false);
        client.socksListener.addSocket(http, true);
    }

    /** A SOCKS 5 CONNECT by name through the proxy's port, then with fetch a GET /: the answer from the reply's second byte. */
    public static String socks5(final int port, final String host, final int target, final boolean fetch) throws Exception {
        try(Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(120000);
            final byte[] request = new byte[10 + host.length()];
            System.arraycopy(new byte[] { 5, 1, 0, 5, 1, 0, 3, (byte) host.length() }, 0, request, 0, 8);
            System.arraycopy(host.getBytes(), 0, request, 8, host.length());
            request[8 + host.length()] = (byte) (target >> 8);
            request[9 + host.length()] = (byte) target;
            s.getOutputStream().write(request);
            return fetch ? get(s, host).substring(2) : new String(s.getInputStream().readNBytes(12), "ISO-8859-1").substring(2);
        }
    }

    /** GET / on the connected socket: everything that comes back. */
    public static String get(final Socket s, final String host) throws Exception {
        s.setSoTimeout(120000);
        s.getOutputStream().write(("GET / HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes());
        return new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
    }
}
