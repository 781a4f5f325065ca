/*
 * Checks which service action BootReceiver asks for under different saved preferences, and two
 * starts that fail. Each failing start presses the power button, runs TorService from the recorded
 * intent and drains the controller threads. It then reads the failure from the status, the alert
 * notification with id 2 and the home screen.
 */
package org.tellerex.rakkyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

/** Start at boot, and starts that fail with their alerts. */
public class StartTest extends AppTestBase {

    /**
     * Sends a boot broadcast and returns the action of the service it started, or null if none was
     * started.
     */
    String bootAction() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent i = app().getNextStartedService();
        return i == null ? null : i.getAction();
    }

    ShadowApplication app() {
        return shadowOf((android.app.Application) app);
    }

    @Test
    public void bootStartsOrRestoresThePause() {
        // With default preferences boot starts nothing, but a saved pause is restored with PAUSE.
        // Turning keep_ports off stops that, and start_on_boot then gives START.
        assertNull(bootAction());
        sp.edit().putBoolean("wants_paused", true).apply();
        assertEquals("org.tellerex.rakkyo.action.PAUSE", bootAction());
        sp.edit().putBoolean("keep_ports", false).apply();
        assertNull(bootAction());
        sp.edit().putBoolean("start_on_boot", true).apply();
        assertEquals("org.tellerex.rakkyo.action.START", bootAction());
    }

    /** Presses the power button and runs the service it starts; returns the home status detail. */
    String pressPower(String expected) throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.findViewById(R.id.power_button).performClick();
        Intent start = app().getNextStartedService();
        assertEquals("org.tellerex.rakkyo.action.START", start.getAction());
        Robolectric.buildService(TorService.class, start).create().startCommand(0, 1);
        drain();
        TorController.Status s = TorController.get(app).status;
        // A failed start leaves state 5; the alert text and the status detail must both be the
        // expected message.
        assertEquals(5, s.state);
        Notification alert = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals(expected, alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.status_failed), ((TextView) a.findViewById(R.id.status_title)).getText().toString());
        return ((TextView) a.findViewById(R.id.status_detail)).getText().toString();
    }

    @Test
    public void badBridgeLineFailsTheStart() throws Exception {
        // A line with only an address and no fingerprint must fail the start with failure code 2.
        sp.edit().putBoolean("use_bridges", true).putString("bridges", "203.0.113.4").apply();
        String bridges = app.getString(R.string.failed_bridges);
        assertEquals(bridges, pressPower(bridges));
        assertEquals(2, TorController.get(app).status.failure);
    }

    @Test
    public void takenSocksPortFailsTheStart() throws Exception {
        try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            sp.edit().putInt("socks_port", taken.getLocalPort()).apply();
            String port = app.getString(R.string.failed_port, taken.getLocalPort());
            assertEquals(port, pressPower(port));
            assertEquals(taken.getLocalPort(), TorController.get(app).status.failedPort);
        }
    }
}
