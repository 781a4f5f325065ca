/*
 * Checks the main window's three tabs, the guide's text and its link to settings, and the empty
 * guards screen under Robolectric. The main window is opened by clicking its tab buttons and by
 * launch and new intents that carry the TAB extra. Then the rendered text is compared with string
 * resources and saved preferences.
 */
package org.tellerex.rakkyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Guard details, the guide and the main window's tabs. */
public class ScreensTest extends AppTestBase {
    static final String TAB = "org.tellerex.rakkyo.extra.TAB";

    /**
     * Exactly the chosen page is VISIBLE and its tab is selected; the other two are GONE and
     * unselected.
     */
    static void assertTab(MainActivity a, int tab) {
        assertEquals(tab, a.tab);
        for (int i = 0; i < 3; i++) {
            assertEquals(i == tab ? View.VISIBLE : View.GONE, a.pages[i].view.getVisibility());
            assertEquals(i == tab, a.tabs[i].isSelected());
        }
    }

    @Test
    public void mainOpensOnEachTab() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // drain lets the controller threads post their status before the stopped title is read.
        drain();
        assertTab(a, 0);
        assertEquals(app.getString(R.string.status_stopped), ((TextView) a.findViewById(R.id.status_title)).getText().toString());
        a.findViewById(R.id.tab_circuits).performClick();
        assertTab(a, 1);
        assertEquals(app.getString(R.string.circuits_not_connected), ((TextView) a.findViewById(R.id.circuits_empty)).getText().toString());
        a.findViewById(R.id.tab_settings).performClick();
        assertTab(a, 2);
        a.findViewById(R.id.tab_home).performClick();
        assertTab(a, 0);

        // The TAB extra picks the first tab at launch, and a later intent sent through newIntent
        // switches an already open window to tab 1.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(TAB, 2)).setup();
        assertTab(c.get(), 2);
        c.newIntent(new Intent(app, MainActivity.class).putExtra(TAB, 1));
        assertTab(c.get(), 1);
    }

    @Test
    public void guideShowsSavedPortsAndOpensSettings() {
        // The guide's text must show these saved ports instead of the defaults.
        sp.edit().putInt("socks_port", 9250).putBoolean("http_enabled", true).putInt("http_port", 8228).apply();
        GuideActivity g = Robolectric.setupActivity(GuideActivity.class);
        assertTrue(((TextView) g.findViewById(R.id.guide_socks_body)).getText().toString().contains("127.0.0.1, port 9250"));
        assertTrue(((TextView) g.findViewById(R.id.guide_http_body)).getText().toString().contains("port 8228"));
        // The SOCKS password part stays hidden here because no profiles are saved.
        assertEquals(View.GONE, g.findViewById(R.id.guide_socks_password).getVisibility());
        g.findViewById(R.id.guide_settings).performClick();
        Intent next = org.robolectric.Shadows.shadowOf(g).getNextStartedActivity();
        // The settings button opens the main window on tab 2 and closes the guide.
        assertEquals(2, next.getIntExtra(TAB, 0));
        assertTrue(g.isFinishing());
    }

    @Test
    public void guardsOpens() throws Exception {
        GuardsActivity g = Robolectric.setupActivity(GuardsActivity.class);
        drain();
        assertEquals(app.getString(R.string.guards_title), ((TextView) g.findViewById(R.id.header_title)).getText().toString());
        // With no guards, the body text is followed by a blank line and then the "none" text.
        assertEquals(app.getString(R.string.guards_body) + "\n\n" + app.getString(R.string.guards_none),
                ((TextView) g.findViewById(R.id.guards_body)).getText().toString());
        assertEquals(View.VISIBLE, g.findViewById(R.id.guards_empty).getVisibility());
    }
}
