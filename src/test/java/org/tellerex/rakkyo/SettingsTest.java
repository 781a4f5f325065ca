package org.tellerex.rakkyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** Each settings row and its refusals. */
public class SettingsTest extends AppTestBase {
    SettingsPage page;

    @Before
    public void open() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.showTab(2);
        page = (SettingsPage) a.pages[2];
    }

    /** The field's error, or null once the dialog took the text and closed. */
    String error(String text) {
        CharSequence e = enter(text).getError();
        return dialog().isShowing() ? String.valueOf(e) : null;
    }

    @Test
    public void portsWithRangeAndClash() {
        page.http.view.performClick();
        assertTrue(sp.getBoolean("http_enabled", false));
        page.socksPort.view.performClick();
        assertEquals(app.getString(R.string.port_error_range, 1024, 65535), error("1023"));
        assertEquals(app.getString(R.string.port_error_range, 1024, 65535), error("65536"));
        assertEquals(app.getString(R.string.port_error_same), error(String.valueOf(new Prefs(app).getHttpPort())));
        assertNull(error("9250"));
        assertEquals(9250, sp.getInt("socks_port", 0));
        page.httpPort.view.performClick();
        assertEquals(app.getString(R.string.port_error_same), error("9250"));
        assertNull(error("8228"));
        assertEquals(8228, sp.getInt("http_port", 0));
        assertEquals("8228", page.httpPort.value.getText().toString());
    }

    @Test
    public void switchesFlipTheirPreferences() {
        String[] keys = { "isolate_dest", "safe_socks", "keep_ports", "start_on_boot" };
        SettingsPage.Row[] rows = { page.isolate, page.safeSocks, page.keepPorts, page.boot };
        for (int i = 0; i < keys.length; i++) {
            boolean before = rows[i].toggle.isChecked();
            rows[i].view.performClick();
            assertEquals(keys[i], !before, sp.getBoolean(keys[i], before));
            assertEquals(!before, rows[i].toggle.isChecked());
        }
    }

    @Test
    public void bridgeLinesAreChecked() {
        page.bridges.view.performClick(); // no lines yet: asks for them
        assertEquals(app.getString(R.string.bridge_error_malformed, 2), error("# mine\n203.0.113.4"));
        assertEquals(app.getString(R.string.bridge_error_transport, 1), error("obfs4 203.0.113.4:443 cert=x"));
        assertEquals(app.getString(R.string.bridge_error_ipv6, 1), error("Bridge [2001:db8::1]:443"));
        assertEquals(app.getString(R.string.bridge_error_malformed, 1), error("203.0.113.4:70000"));
        assertEquals(app.getString(R.string.bridges_needed), error(""));
        assertFalse(sp.getBoolean("use_bridges", false));
        assertNull(error("203.0.113.4:443 0123456789ABCDEF0123456789ABCDEF01234567\n"));
        assertTrue(sp.getBoolean("use_bridges", false));
        assertEquals("203.0.113.4:443 0123456789ABCDEF0123456789ABCDEF01234567", sp.getString("bridges", ""));
        page.bridges.view.performClick();
        assertFalse(sp.getBoolean("use_bridges", true));
    }

    @Test
    public void profilesAddCopyRenewDelete() {
        ViewGroup apps = page.apps;
        apps.getChildAt(0).performClick(); // require a password
        assertEquals(1, new Prefs(app).getProfiles().size());
        assertEquals("Default", new Prefs(app).getProfiles().get(0).name);
        apps.getChildAt(apps.getChildCount() - 1).performClick(); // add an app
        assertEquals(app.getString(R.string.profile_name_empty), error("   "));
        assertEquals(app.getString(R.string.profile_name_too_long, 32), error("x".repeat(33)));
        assertEquals(app.getString(R.string.profile_name_invalid), error("a\u0007b"));
        assertEquals(app.getString(R.string.profile_name_taken), error("default"));
        assertNull(error(" Mail "));
        Profiles.Profile mail = new Prefs(app).getProfiles().get(1);
        assertEquals("Mail", mail.name);
        assertEquals(mail.password, clip());

        apps.getChildAt(1).performClick(); // Default: copy
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals(new Prefs(app).getProfiles().get(0).password, clip());
        apps.getChildAt(2).performClick(); // Mail: renew
        dialog().getListView().performItemClick(null, 1, 1);
        ok();
        Profiles.Profile renewed = new Prefs(app).getProfiles().get(1);
        assertNotEquals(mail.password, renewed.password);
        assertEquals(renewed.password, clip());
        apps.getChildAt(2).performClick(); // delete
        dialog().getListView().performItemClick(null, 2, 2);
        ok();
        assertEquals(1, new Prefs(app).getProfiles().size());

        apps.getChildAt(0).performClick(); // passwords off, after asking
        ok();
        assertTrue(new Prefs(app).getProfiles().isEmpty());
        assertEquals(app.getString(R.string.setting_require_password_off),
                ((TextView) apps.getChildAt(0).findViewById(R.id.row_summary)).getText().toString());

        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // a copied password goes after a minute
        assertFalse(cm.hasPrimaryClip());
        GeoIp.copy(app, "", "pw", true);
        cm.setPrimaryClip(ClipData.newPlainText("", "mine")); // what was copied since stays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("mine", clip());
    }
}
