package org.tellerex.rakkyo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Brings Tor back after a reboot if "start on boot" is on; otherwise puts
 * back a pause that kept its ports.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the boot broadcast acts. Any other action delivered here is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action))
            return;
        SharedPreferences sp = new Prefs(context).sp;
        // start_on_boot wins over a saved pause. A pause is restored only if keep_ports, which
        // defaults to true, is also on.
        if (sp.getBoolean("start_on_boot", false)) {
            TorService.send(context, "org.tellerex.rakkyo.action.START");
        } else if (sp.getBoolean("wants_paused", false) && sp.getBoolean("keep_ports", true)) {
            // Paused before the reboot with its ports kept: pause again.
            TorService.send(context, "org.tellerex.rakkyo.action.PAUSE");
        }
    }
}
