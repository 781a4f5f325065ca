/*
 * Runs the app's controller against the private test network that TestNetwork describes, checking
 * bridge use, country codes and the terminal dashboard. Each test writes preferences, starts the
 * controller with ControlStep 0 on its control thread, and polls its status and client from the
 * test thread. A finally block submits ControlStep 2 and waits for it, so that step has run before
 * dropController shuts the executors down. TestNetwork.read supplies the addresses and
 * fingerprints the assertions compare against.
 */
package org.tellerex.rakkyo;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.cyrolor.orchid.CircuitInfo;
import com.cyrolor.orchid.TestNetwork;
import com.cyrolor.orchid.circuits.guards.Bridges;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.IPv4Address;
import com.cyrolor.orchid.geoip.GeoIP;

import java.io.InputStream;
import java.net.Socket;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Against the private network through the app's controller: bridges, country codes
 *  and the dashboard. */
public class LiveClientTest extends AppTestBase {

    /**
     * Starts the controller, then polls every 100 ms for up to 1800 rounds (about 180 seconds)
     * until the status state is 3, failing if it never gets there.
     */
    TorController connect() throws Exception {
        TorController c = start();
        for (int i = 0; i < 1800 && c.status.state != 3; i++) Thread.sleep(100);
        assertEquals(3, c.status.state);
        return c;
    }

    /**
     * Preparing TestNetwork and choosing a free SOCKS port must come before TorController.get, so
     * the controller reads them; the call blocks until ControlStep 0 has finished on the control
     * thread.
     */
    TorController start() throws Exception {
        TestNetwork.dir();
        sp.edit().putInt("socks_port", free()).apply();
        TorController c = TorController.get(app);
        c.control.submit(new TorController.ControlStep(c, 0)).get();
        return c;
    }

    /** The stub web page through the app's SOCKS port. */
    void fetch(TorController c) throws Exception {
        // The "web" entry is "host:port"; the request goes through the app's SOCKS port and must
        // come back with the stub page's text.
        String[] web = TestNetwork.read("web").split(":");
        assertTrue(TestNetwork.socks5(c.status.settings.socksPort, web[0], Integer.parseInt(web[1]), true).contains("stub web page"));
    }

    @Test(timeout = 400000)
    public void bridgeIsEveryFirstHop() throws Exception {
        // The bridge line is "address fingerprint", so split(" ")[1] is the fingerprint each
        // non-empty circuit path must begin with.
        String bridge = TestNetwork.read("bridge");
        sp.edit().putBoolean("use_bridges", true).putString("bridges", bridge).apply();
        TorController c = connect();
        try {
            fetch(c);
            for (CircuitInfo info : c.client.getCircuits())
                if (!info.path.isEmpty())
                    assertEquals(bridge.split(" ")[1], info.path.get(0).fingerprint);
            // The only open connection must be the one to the bridge.
            assertEquals(Set.of(HexDigest.createFromString(bridge.split(" ")[1])), c.client.connectionCache.activeConnections.keySet());
            MainActivity a = Robolectric.setupActivity(MainActivity.class);
            a.showTab(1);
            drain();
            assertEquals(app.getString(R.string.hop_bridge), ((TextView) a.findViewById(R.id.hop_role)).getText().toString());
        } finally {
            c.control.submit(new TorController.ControlStep(c, 2)).get();
        }
    }

    /**
     * Pairs the bridge's address with relay1's fingerprint; because the fingerprint does not
     * match, no bridge router may be accepted.
     */
    @Test(timeout = 400000)
    public void bridgeOfAnotherRelayIsNotUsed() throws Exception {
        String[] bridge = TestNetwork.read("bridge").split(" ");
        sp.edit().putBoolean("use_bridges", true).putString("bridges", bridge[0] + " " + TestNetwork.read("relay1/fingerprint").split(" ")[1]).apply();
        TorController c = start();
        try {
            Bridges bridges = (Bridges) c.client.circuitManager.pathChooser.buildHandler;
            // Waits up to 600 × 100 ms for the bridges to be initialized, then 5 more seconds so
            // any late connection would have shown up; the state must still be 2.
            for (int i = 0; i < 600 && !bridges.bridgesInitialized; i++) Thread.sleep(100);
            Thread.sleep(5000);
            assertTrue(bridges.bridgesInitialized && bridges.bridgeRouters.isEmpty());
            assertTrue(c.client.connectionCache.activeConnections.isEmpty());
            assertEquals(2, c.status.state);
        } finally {
            c.control.submit(new TorController.ControlStep(c, 2)).get();
        }
    }

    @Test(timeout = 400000)
    public void countriesAndDashboard() throws Exception {
        // The dashboard port is passed as a system property only while connecting, and the finally
        // clears it so later tests do not get a dashboard.
        int dashboard = free();
        System.setProperty("com.cyrolor.orchid.dashboardPort", String.valueOf(dashboard));
        TorController c;
        try {
            c = connect();
        } finally {
            System.clearProperty("com.cyrolor.orchid.dashboardPort");
        }
        try {
            fetch(c);
            assertEquals("AU", GeoIP.getInstance().getCountryCode(IPv4Address.createFromString("1.0.0.1")));
            // GeoIP does know a public address, but the first hop of the first circuit has no
            // country code.
            assertNull(c.client.getCircuits().get(0).path.get(0).countryCode);
            try (Socket s = new Socket("127.0.0.1", dashboard)) {
                InputStream in = s.getInputStream();
                // The key 'c' must make the " streams " text appear where it was not before, and
                // 'p' must bring in " circuits [".
                assertTrue(drawn(in, "Connections: "));
                assertFalse(drawn(in, " streams "));
                s.getOutputStream().write('c');
                assertTrue(drawn(in, " streams "));
                s.getOutputStream().write('p');
                assertTrue(drawn(in, " circuits ["));
            }
        } finally {
            c.control.submit(new TorController.ControlStep(c, 2)).get();
        }
    }

    /** Whether one of the next frames the dashboard draws holds the text. */
    static boolean drawn(InputStream in, String text) throws Exception {
        // Frames end where the text read so far ends in "?25l". The first such chunk is skipped
        // because it may have been drawn before the last key press. At most four further frames
        // are searched, and the method returns false at end of stream.
        StringBuilder b = new StringBuilder();
        for (int ch, frames = 0; frames < 5 && (ch = in.read()) != -1; ) {
            b.append((char) ch);
            if (b.toString().endsWith("?25l")) {
                if (frames++ > 0 && b.indexOf(text) >= 0) return true;
                b.setLength(0);
            }
        }
        return false;
    }
}
