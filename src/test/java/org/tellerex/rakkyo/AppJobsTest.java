/*
 * Exercises the Android app under Robolectric with a real client on the test network. Each test
 * opens MainActivity and a TorService on fresh SOCKS and HTTP ports, then drives buttons,
 * notifications and settings. It checks the shown texts, the status notification, and whether curl
 * gets the stub page through the SOCKS port. Robolectric records started services instead of
 * running them, so send runs each command through TorService by hand, and until advances the main
 * looper while the client's own threads work. After each test, the controller stops the client on
 * its control thread.
 */
package org.tellerex.rakkyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrolor.orchid.ApplicationProperties;
import com.cyrolor.orchid.TestNetwork;
import com.cyrolor.orchid.TorClient;
import com.cyrolor.orchid.connections.ConnectionImpl;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** The app's screens, notifications and services through the app's own classes against the private network (one client per test). */
public class AppJobsTest extends AppTestBase {
    /**
     * Every action sent to TorService begins with this prefix; send and notif strip it to leave
     * names such as START or PAUSE.
     */
    static final String ACT = "org.tellerex.rakkyo.action.";
    MainActivity a;
    HomePage home;
    TorService service;
    int socks, http;

    @Before
    public void open() throws IOException {
        TestNetwork.dir();
        socks = free();
        http = free();
        // The ports are saved before setupActivity creates the activity and before the service is
        // built.
        sp.edit().putInt("socks_port", socks).putBoolean("http_enabled", true).putInt("http_port", http).apply();
        a = Robolectric.setupActivity(MainActivity.class);
        // The tests use pages[0] as home, pages[1] as circuits and pages[2] as settings.
        home = (HomePage) a.pages[0];
        service = Robolectric.buildService(TorService.class).create().get();
    }

    @After
    public void stopClient() throws Exception {
        TorController c = TorController.get(app);
        // The stop runs on the controller's control executor and is awaited for up to 60 s before
        // the next test begins.
        c.control.submit(() -> c.stopOnControlThread(1)).get(60, TimeUnit.SECONDS);
    }

    /** Runs the main looper (and its clock) until ok holds. */
    static void until(BooleanSupplier ok) throws InterruptedException {
        // Each round advances the main looper's clock by 100 ms, then sleeps 50 ms of real time
        // for the client's threads. After 180 s of real time the test fails, and the condition is
        // first checked after one round.
        long end = System.currentTimeMillis() + 180000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        } while (!ok.getAsBoolean());
    }

    /** Runs the service command the app sent last through TorService; returns its action. */
    String send() {
        // Takes the next recorded service intent and handles it with start id 1. For example, an
        // intent with action ACT + "START" returns "START".
        Intent i = shadowOf((Application) app).getNextStartedService();
        service.onStartCommand(i, 0, 1);
        return i.getAction().substring(ACT.length());
    }

    void connect() throws InterruptedException {
        a.findViewById(R.id.power_button).performClick();
        assertEquals("START", send());
        // The later checks pair state 3 with the connected title and notification, 2 with
        // connecting, 6 with paused and 1 with stopped.
        until(() -> home.status.state == 3);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    String text(int id) {
        return text(a.findViewById(id));
    }

    /** curl through the SOCKS port (proxy user:password if given) to the stub web server or the onion service. */
    String curl(String auth, boolean onion) throws Exception {
        // socks5h makes curl hand the host name to the proxy. auth is either "user:password@" or
        // empty, -m 90 caps each fetch at 90 s, and -s makes a failed fetch print nothing, giving
        // "".
        Process p = new ProcessBuilder("curl", "-s", "-m", "90", "-x", "socks5h://" + auth + "127.0.0.1:" + socks,
                "http://" + TestNetwork.read(onion ? "onion" : "web") + "/").start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    /** The step icons as D(one), I(n progress) and P(ending). */
    String steps() {
        StringBuilder b = new StringBuilder();
        for (View s : home.steps) b.append(((ImageView) s.findViewById(R.id.step_icon)).getContentDescription().charAt(0));
        return b.toString();
    }

    ShadowNotificationManager nm() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The status notification as title|text|action>ACTION..., or null. */
    String notif() {
        Notification n = nm().getNotification(1);
        if (n == null) return null;
        // A missing text appears as "null", which is what the connecting notification check
        // expects.
        StringBuilder b = new StringBuilder(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Each action appends "|title>ACTION", for example "|Disconnect>PAUSE".
        for (Notification.Action x : n.actions) b.append('|').append(x.title).append('>').append(shadowOf(x.actionIntent).getSavedIntent().getAction().substring(ACT.length()));
        return b.toString();
    }

    /** Presses the status notification's action i and runs the command it sends. */
    String fire(int i) throws Exception {
        // Sending the action's PendingIntent records its service intent, which send then runs.
        nm().getNotification(1).actions[i].actionIntent.send();
        return send();
    }

    static boolean listening(int port) {
        // Any accepted connection counts as listening, and any connect that throws counts as not
        // listening.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The settings row titled title. */
    View row(int title) {
        ArrayList<View> found = new ArrayList<>();
        a.pages[2].view.findViewsWithText(found, app.getString(title), View.FIND_VIEWS_WITH_TEXT);
        // The row is two levels above the view that matches the title.
        return (View) found.get(0).getParent().getParent();
    }

    /**
     * Thresholds are in descending order, and a percentage gets the phase of the first entry not
     * above it. For example, 47 skips 90, 80 and 50 and gets the requesting-descriptors phase.
     */
    static final int[][] PHASES = { { 90, R.string.phase_building_circuit }, { 80, R.string.phase_connecting_relay },
        { 50, R.string.phase_loading_descriptors }, { 45, R.string.phase_requesting_descriptors }, { 35, R.string.phase_loading_keys },
        { 25, R.string.phase_loading_consensus }, { 20, R.string.phase_requesting_consensus }, { 10, R.string.phase_encrypting_directory },
        { 5, R.string.phase_connecting_directory }, { 0, R.string.phase_starting } };

    /** Home, its new identity button, the circuits tab, guard details and the guide. */
    @Test
    public void homeCircuitsGuardsAndGuide() throws Exception {
        Map<Integer, String> shown = new TreeMap<>();
        a.controller.listeners.add(s -> {
            // Only connecting updates are kept, one per percentage, with later updates overwriting
            // earlier ones; the TreeMap orders them by percentage.
            if (s.state == 2) shown.put(s.percent, text(home.powerPercent) + " " + text(home.statusDetail) + " " + steps());
        });
        connect();
        assertTrue(shown.toString(), shown.size() >= 2);
        for (Map.Entry<Integer, String> e : shown.entrySet()) {
            int p = e.getKey(), i = 0;
            while (PHASES[i][0] > p) i++;
            // The steps must read IPPP below 20, DIPP below 45, DDIP below 80 and DDDI above that.
            // For example, 25 expects the consensus-loading phase with DIPP.
            assertEquals(p + "% " + app.getString(PHASES[i][1]) + " " + (p < 20 ? "IPPP" : p < 45 ? "DIPP" : p < 80 ? "DDIP" : "DDDI"), e.getValue());
        }
        assertEquals(app.getString(R.string.status_connected), text(R.id.status_title));
        assertEquals(app.getString(R.string.status_connected_detail), text(R.id.status_detail));
        assertEquals(View.GONE, home.stepsCard.getVisibility());
        assertEquals("127.0.0.1:" + socks, text(R.id.socks_value));
        assertEquals("127.0.0.1:" + http, text(R.id.http_value));
        assertEquals(app.getString(R.string.password_none), text(R.id.password_text));
        assertEquals(View.GONE, home.passwordCopy.getVisibility());
        assertEquals(View.VISIBLE, home.chipIsolation.getVisibility());
        assertEquals(View.GONE, home.chipBridges.getVisibility());
        a.findViewById(R.id.socks_copy).performClick();
        assertEquals("127.0.0.1:" + socks, clip());
        a.findViewById(R.id.http_copy).performClick();
        assertEquals("127.0.0.1:" + http, clip());
        // Waits until at least one exit circuit exists for the chip to count.
        until(() -> home.exitCircuits > 0);
        assertEquals(app.getResources().getQuantityString(R.plurals.chip_circuits, home.exitCircuits, home.exitCircuits), text(home.chipCircuits));

        String traffic = text(home.traffic);
        assertEquals(View.GONE, home.leakCard.getVisibility());
        assertEquals("stub web page", curl("", false)); // by IP address: the leak card
        // The one fetch must change the traffic text and bring up the leak card, which credits it
        // to no profile.
        until(() -> !text(home.traffic).equals(traffic) && home.leakCard.getVisibility() == View.VISIBLE);
        assertEquals(app.getResources().getQuantityString(R.plurals.leak_text, 1, 1) + "\n\n"
                + app.getString(R.string.leak_by_app, app.getString(R.string.leak_app_count, app.getString(R.string.leak_no_profile), 1)),
                text(home.leakText));
        assertEquals("stub web page", curl("", true));

        // The first press succeeds. The second, right after it, is refused with a countdown of 1
        // to 10 seconds.
        home.newIdentityButton.performClick();
        until(() -> home.newIdentityButton.isEnabled());
        assertEquals(app.getString(R.string.new_identity_done), ShadowToast.getTextOfLatestToast());
        home.newIdentityButton.performClick();
        until(() -> home.newIdentityButton.isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().matches("New identity in (10|[1-9]) seconds?"));

        a.findViewById(R.id.view_circuits_button).performClick();
        CircuitsPage circuits = (CircuitsPage) a.pages[1];
        assertEquals(1, a.tab);
        // Hop rows and separators alternate, so five children mean three hops, which the loop
        // below reads at even positions.
        until(() -> circuits.list.getChildCount() > 0 && circuits.guardCard.getVisibility() == View.VISIBLE // all three hops built
                && ((ViewGroup) circuits.list.getChildAt(0).findViewById(R.id.circuit_hops)).getChildCount() >= 5);
        List<String> roles = new ArrayList<>();
        View card = circuits.list.getChildAt(0);
        ViewGroup hops = card.findViewById(R.id.circuit_hops);
        for (int i = 0; i < hops.getChildCount(); i += 2) {
            roles.add(text(hops.getChildAt(i).findViewById(R.id.hop_role)) + " " + text(hops.getChildAt(i).findViewById(R.id.hop_cc)));
        }
        String purpose = text(card.findViewById(R.id.circuit_purpose));
        assertTrue(purpose, purpose.startsWith("Exit") || purpose.startsWith("Onion"));
        // The roles come in order, and the last is Exit or Rendezvous according to the circuit's
        // purpose.
        assertEquals(Arrays.asList("Guard ??", "Middle ??", purpose.startsWith("Exit") ? "Exit ??" : "Rendezvous ??"), roles);
        assertEquals(app.getString(R.string.guards_ok), text(circuits.guardSummary));
        assertEquals(View.GONE, circuits.guardBlocked.getVisibility());
        a.findViewById(R.id.guard_details).performClick();
        // The details button opens GuardsActivity, and the bridges button switches to the settings
        // tab.
        assertEquals(GuardsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.guard_set_up_bridges).performClick();
        assertEquals(2, a.tab);

        GuardsActivity g = Robolectric.setupActivity(GuardsActivity.class);
        ViewGroup rows = g.findViewById(R.id.guard_list);
        until(() -> rows.getChildCount() > 0);
        assertEquals(app.getString(R.string.guards_body) + "\n\n" + app.getString(R.string.guards_ok), text(g.findViewById(R.id.guards_body)));
        String all = "";
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // A fingerprint is 40 hex digits shown as two lines of five groups of four.
            assertTrue(text(row.findViewById(R.id.guard_fingerprint)).matches("([0-9A-F]{4} ){4}[0-9A-F]{4}\n([0-9A-F]{4} ){4}[0-9A-F]{4}"));
            all += text(row.findViewById(R.id.guard_reachability)) + ": " + text(row.findViewById(R.id.guard_flags)) + "\n";
        }
        // At least one guard must be reachable, primary and confirmed, followed by the month and
        // year it has been used since.
        assertTrue(all, all.matches("(?s)(.*\n)?Reachable: Primary · Confirmed · Since [A-Z][a-z]{2} 20\\d\\d\n.*"));

        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        assertTrue(text(guide.findViewById(R.id.guide_socks_body)).contains("port " + socks));
        assertTrue(text(guide.findViewById(R.id.guide_http_body)).contains("port " + http));
    }

    /** Boot, notifications and their actions, new identity from the notification, settings applied live, restart, pause, stop. */
    @Test
    public void bootNotificationsPauseRestartStop() throws Exception {
        sp.edit().putBoolean("start_on_boot", true).apply();
        // With start on boot set, the receiver sends START just as the power button does.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("START", send());
        until(() -> home.status.state == 2 && home.status.percent > 0);
        // While connecting, the notification has a title but no text, and one Disconnect action.
        assertTrue(notif(), notif().matches("Connecting \\d+%\\|null\\|Disconnect>PAUSE"));
        until(() -> home.status.state == 3);
        assertEquals("Connected to Tor|SOCKS proxy on 127.0.0.1:" + socks + "|New identity>NEW_IDENTITY|Disconnect>PAUSE", notif());
        // Action 0 of the connected notification is New identity.
        assertEquals("NEW_IDENTITY", fire(0));
        until(() -> app.getString(R.string.new_identity_done).equals(ShadowToast.getTextOfLatestToast()));

        a.showTab(2); // settings applied to the running client
        SettingsPage settings = (SettingsPage) a.pages[2];
        // Turning safeSocks on and destination isolation off reaches the running client without a
        // restart, as the status then shows.
        settings.safeSocks.view.performClick();
        settings.isolate.view.performClick();
        until(() -> home.status.settings.safeSocks && !home.status.settings.isolateDest);
        assertEquals(View.GONE, home.chipIsolation.getVisibility());
        // Under safeSocks the fetch by address is refused, so curl prints nothing and the leak
        // card reports the refusal.
        assertEquals("", curl("", false));
        a.showTab(0);
        until(() -> home.leakCard.getVisibility() == View.VISIBLE);
        assertTrue(text(home.leakText), text(home.leakText).endsWith("\n" + app.getString(R.string.leak_refused, 1)));

        int old = socks; // the restart banner
        // The new port is kept in socks so the later checks use it, and old must be free after the
        // restart.
        socks = free();
        a.showTab(2);
        assertEquals(View.GONE, settings.restartBanner.getVisibility());
        settings.socksPort.view.performClick();
        enter(String.valueOf(socks));
        // Changing the SOCKS port needs a restart, so the banner appears.
        assertEquals(View.VISIBLE, settings.restartBanner.getVisibility());
        a.findViewById(R.id.restart_now).performClick();
        assertEquals("RESTART", send());
        until(() -> home.status.state == 3 && text(home.socksValue).equals("127.0.0.1:" + socks));
        assertEquals(View.GONE, settings.restartBanner.getVisibility());
        // After the restart, nothing may listen on the old port.
        assertFalse(listening(old));
        assertEquals("stub web page", curl("", true));

        a.findViewById(R.id.power_button).performClick(); // pause: ports kept, connections refused
        assertEquals("PAUSE", send());
        until(() -> home.status.state == 6);
        assertEquals(app.getString(R.string.status_paused), text(R.id.status_title));
        // The paused detail lists both kept ports, using the quantity 2.
        assertEquals(app.getResources().getQuantityString(R.plurals.status_paused_detail, 2, socks + ", " + http), text(R.id.status_detail));
        assertEquals("Paused|Ports kept, connections refused|Connect>START|Close ports>STOP", notif());
        assertTrue(listening(socks) && listening(http));
        // Paused ports still accept connections, but the fetch through them fails.
        assertEquals("", curl("", true));
        // Action 0 of the paused notification is Connect. Cancelling while connecting sends PAUSE
        // again, because ports are still kept in this setup.
        assertEquals("START", fire(0)); // connect again, and cancel: paused again
        until(() -> home.status.state == 2);
        a.findViewById(R.id.cancel_button).performClick();
        assertEquals("PAUSE", send());
        until(() -> home.status.state == 6);
        // Close ports sends STOP, which frees both ports and removes the notification.
        a.findViewById(R.id.close_ports_button).performClick();
        assertEquals("STOP", send());
        until(() -> home.status.state == 1);
        assertFalse(listening(socks) || listening(http));
        assertNull(notif());

        sp.edit().putBoolean("keep_ports", false).apply(); // stop instead of pause
        a.findViewById(R.id.power_button).performClick();
        assertEquals("START", send());
        until(() -> home.status.state == 2);
        // With keep_ports off, the last action while connecting is Stop instead of Disconnect.
        assertTrue(notif(), notif().endsWith("|Stop>STOP"));
        assertEquals("STOP", fire(0));
        until(() -> home.status.state == 1);
        assertFalse(listening(socks));
    }

    /** Settings with live counts, password copy, dormant mode and a network change. */
    @Test
    public void settingsDormantAndNetworkChange() throws Exception {
        a.showTab(2);
        SettingsPage settings = (SettingsPage) a.pages[2];
        settings.apps.getChildAt(0).performClick(); // require a password: profile Default
        // The proxy user part for curl is the profile name, its generated password and '@'.
        String auth = "Default:" + new Prefs(app).getProfiles().get(0).password + "@";
        a.showTab(0);
        connect();
        assertEquals(app.getString(R.string.password_set), text(R.id.password_text));
        home.passwordCopy.performClick();
        assertEquals(auth, "Default:" + clip() + "@");
        // Once a password is required, a fetch without credentials is refused.
        assertEquals("", curl("", false));
        assertEquals("stub web page", curl(auth, false));
        assertEquals("stub web page", curl(auth, true));
        a.showTab(2);
        // The summary must show the two authenticated fetches, one of them made by address.
        assertEquals(app.getResources().getQuantityString(R.plurals.profile_requests, 2, 2) + app.getString(R.string.list_separator)
                + app.getString(R.string.profile_address_only, 1), text(settings.apps.getChildAt(1).findViewById(R.id.row_summary)));
        until(() -> text(settings.geoip.value).startsWith("Generated "));
        assertTrue(text(settings.geoip.value).matches("Generated [A-Z][a-z]{2} \\d{1,2}, 20\\d\\d"));
        assertEquals(ApplicationProperties.VERSION, text(row(R.string.setting_orchid_version).findViewById(R.id.row_value)));
        assertTrue(ApplicationProperties.VERSION.matches("\\d+\\.\\d+.*"));
        row(R.string.setting_license).performClick();
        assertTrue(text(((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).startsWith("Third-party notices\n\nGeoIP data"));

        a.showTab(0);
        TorClient c = a.controller.client;
        // A 2 s dormant timeout lets the idle client go dormant within the wait. The one-hour
        // value is restored before the fetch that wakes it.
        c.config.dormantClientTimeout = 2000;
        until(() -> home.status.dormant);
        assertEquals(app.getString(R.string.status_dormant), text(R.id.status_title));
        assertEquals(app.getString(R.string.status_dormant_detail), text(R.id.status_detail));
        assertTrue(notif(), notif().startsWith(app.getString(R.string.notification_dormant) + "|"));
        c.config.dormantClientTimeout = 3600000;
        assertEquals("stub web page", curl(auth, false));
        until(() -> !home.status.dormant);
        assertEquals(app.getString(R.string.status_connected), text(R.id.status_title));
        assertTrue(notif(), notif().startsWith(app.getString(R.string.notification_connected) + "|"));

        // The snapshot is taken before the network callbacks, so only links open before them are
        // checked.
        List<ConnectionImpl> links = new ArrayList<>(c.connectionCache.activeConnections.values());
        assertFalse(links.isEmpty());
        a.controller.networkCallback.onAvailable(ShadowNetwork.newInstance(1));
        a.controller.networkCallback.onAvailable(ShadowNetwork.newInstance(2));
        // An empty task is awaited on the control executor before the links are checked.
        a.controller.control.submit(() -> { }).get();
        for (ConnectionImpl l : links) assertTrue(l.isClosed);
        assertEquals("stub web page", curl(auth, true));
        assertEquals("stub web page", curl(auth, false));
    }
}
