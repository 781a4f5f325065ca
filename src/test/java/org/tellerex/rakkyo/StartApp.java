/*
 * Starts the app on the test network for manual use, skipped unless rakkyo.start is set. A status
 * listener prints each changed status line and, once the state is 3, the proxy ports and network
 * addresses. The power button's service intent is run by hand, and then the main looper is idled
 * in an endless loop.
 */
package org.tellerex.rakkyo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyrolor.orchid.TestNetwork;

import java.time.Duration;

import org.junit.Assume;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The program's start (README): runs only with -Drakkyo.start=true and serves until interrupted. */
public class StartApp extends AppTestBase {
    /**
     * The last printed line, so repeated status updates are not printed twice.
     */
    String last = "";

    @Test
    public void start() throws Exception {
        Assume.assumeTrue(Boolean.getBoolean("rakkyo.start"));
        TestNetwork.dir();
        sp.edit().putBoolean("http_enabled", true).apply();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        HomePage home = (HomePage) a.pages[0];
        // A percent is added only in state 2, and a line equal to last is dropped.
        a.controller.listeners.add(s -> {
            String line = home.statusTitle.getText() + (s.state == 2 ? " " + s.percent + "%" : "")
                    + ": " + home.statusDetail.getText();
            if (line.equals(last)) return;
            System.out.println("[rakkyo] " + (last = line));
            if (s.state == 3) {
                System.out.println("[rakkyo] SOCKS " + home.socksValue.getText() + ", HTTP " + home.httpValue.getText()
                        + "; web " + TestNetwork.read("web") + ", onion " + TestNetwork.read("onion"));
            }
        });
        a.findViewById(R.id.power_button).performClick();
        // Robolectric only records the service start, so the test builds TorService from that
        // intent and calls startCommand itself.
        Robolectric.buildService(TorService.class, shadowOf(a.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        // Idling the main looper every 100 ms runs posted status updates until the process is
        // interrupted.
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
