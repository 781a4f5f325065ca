package org.tellerex.rakkyo;

import android.util.Log;

import com.cyrolor.orchid.logging.LogHandler;
import com.cyrolor.orchid.logging.SysLog;

/**
 * Orchid levels 3 and below go to error, 4 to warning, 5 and 6 to info, and higher levels are
 * dropped.
 */
public final class TorController$1 implements LogHandler {
    public final boolean val$debuggable;

    public TorController$1(boolean debuggable) {
        this.val$debuggable = debuggable;
    }

    @Override
    public final void log(SysLog level, String context, String message, Throwable thrown) {
        if (!val$debuggable) {
            return;
        }
        String line = context + ": " + message;
        int value = level.value;
        if (value <= 3) {
            Log.e("Rakkyo", line, thrown);
        } else if (value <= 4) {
            Log.w("Rakkyo", line, thrown);
        } else if (value <= 6) {
            Log.i("Rakkyo", line, thrown);
        }
    }
}
