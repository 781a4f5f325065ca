package org.tellerex.rakkyo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared helpers: a fresh TorController per test, and waiting for its threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public final Context app = RuntimeEnvironment.getApplication();
    public final SharedPreferences sp = new Prefs(app).sp;

    @After
    public void dropController() {
        TorController c = TorController.instance;
        if (c != null) {
            c.control.shutdownNow();
            c.query.shutdownNow();
        }
        TorController.instance = null;
    }

    /** Runs what the control and query threads have queued, then what they posted. */
    public void drain() throws Exception {
        TorController c = TorController.get(app);
        c.control.submit(() -> { }).get();
        c.query.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int free() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public String clip() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    public static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses OK in the latest dialog and runs the click it posts. */
    public static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the latest dialog's field and presses OK; returns the field. */
    public static EditText enter(String text) {
        AlertDialog d = dialog();
        EditText field = (EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0);
        field.setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return field;
    }
}
