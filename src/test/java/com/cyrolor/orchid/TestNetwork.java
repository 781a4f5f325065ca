package com.cyrolor.orchid;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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
}
