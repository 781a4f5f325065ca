/*
 * Starts a client twice on the same data directory. The first run bootstraps from the test network
 * and records each progress percentage; the second must find the directory already loaded from the
 * files the first run left behind. start performs each run and its checks and stops the client
 * even when a check fails, and the test compares the two progress sequences.
 */
package com.cyrolor.orchid.directory;

import static org.junit.Assert.*;

import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.TestNetwork;
import com.cyrolor.orchid.TorClient;
import com.cyrolor.orchid.TorInitializationListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** A client bootstraps from the private network over BEGIN_DIR, then starts again from its cache. */
public class BootstrapTest {

    static List<Integer> start(File data, boolean cached) throws Exception {
        final TorClient client = new TorClient();
        client.config.dataDirectory = data;
        // A concurrent list is used because the polling loop below reads it while progress reports
        // are being added.
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        client.initializationTracker.addListener(new TorInitializationListener() {
            public void initializationProgress(int percent) {
                progress.add(percent);
            }

            public void initializationCompleted() {
            }
        });
        try {
            client.start();
            assertEquals("loaded from the cache at start", cached, client.directory.isLoaded);
            // Polls every 100 ms, for at most 60 s, until the directory is loaded and 50 % has
            // been reported.
            for (int i = 0; i < 600 && !(client.directory.isLoaded && progress.contains(50)); i++)
                Thread.sleep(100);
            assertTrue(progress.contains(50));
            final List<Router> routers = client.directory.getAllRouters();
            assertEquals(client.directory.currentConsensus.getRouterStatusEntries().size(), routers.size());
            assertTrue(routers.size() >= 6);
            for (Router r : routers)
                assertEquals(32, r.getNTorOnionKey().length);
            assertTrue(new File(data, "cached-microdescs").length() > 0);
            return progress;
        } finally {
            client.stop();
        }
    }

    @Test
    public void bootstrapsAndReusesTheCache() throws Exception {
        TestNetwork.dir();
        final File data = Files.createTempDirectory("orchid").toFile();
        final List<Integer> first = start(data, false);
        // The first nine reports must be exactly these, so 30 never appears and no step is skipped
        // or repeated.
        assertEquals(Arrays.asList(5, 10, 15, 20, 25, 35, 40, 45, 50), first.subList(0, 9));
        final List<Integer> second = start(data, true);
        assertTrue(second.contains(50));
        assertFalse("no microdescriptor fetched", second.contains(45));
    }
}
