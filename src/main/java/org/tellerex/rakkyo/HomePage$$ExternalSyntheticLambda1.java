package org.tellerex.rakkyo;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.cyrolor.orchid.CircuitInfo$State$EnumUnboxingLocalUtility;

public final /* synthetic */ class HomePage$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ HomePage f$0;
    public final /* synthetic */ MainActivity f$1;

    public /* synthetic */ HomePage$$ExternalSyntheticLambda1(HomePage page, MainActivity mainActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = page;
        this.f$1 = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        HomePage page = this.f$0;
        MainActivity activity = this.f$1;
        switch (this.$r8$classId) {
            case 0: {
                TorController$Status status = page.status;
                // No status has arrived yet, so the current state is unknown and the tap is
                // ignored.
                if (status == null) {
                    return;
                }
                int ordinal = CircuitInfo$State$EnumUnboxingLocalUtility.ordinal(status.state);
                // Ordinals 1 and 2 are connecting and connected.
                if (ordinal == 1 || ordinal == 2) {
                    // Pause keeps the ports bound unless the user turned that off.
                    int clinit = TorService.$r8$clinit;
                    if (((SharedPreferences) new Prefs(activity).sp).getBoolean("keep_ports", true)) {
                        TorService.send(activity, "org.tellerex.rakkyo.action.PAUSE");
                        return;
                    }
                    TorService.stop(activity);
                    return;
                }
                // Only stopped (0), failed (4) and paused (5) start; a tap while stopping (3) does
                // nothing.
                if (ordinal != 0 && ordinal != 4 && ordinal != 5) {
                    return;
                }
                // The first start asks once for permission to post notifications.
                SharedPreferences sp = (SharedPreferences) new Prefs(activity).sp;
                // Asked only on Android 13 and later, where POST_NOTIFICATIONS is a runtime
                // permission. The flag is saved before asking, so a refusal is never asked again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && !sp.getBoolean("asked_notifications", false)
                        && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                                != PackageManager.PERMISSION_GRANTED) {
                    sp.edit().putBoolean("asked_notifications", true).apply();
                    activity.requestPermissions(
                            new String[] { "android.permission.POST_NOTIFICATIONS" }, 1);
                }
                // Starting does not wait for the permission answer.
                TorService.send(activity, "org.tellerex.rakkyo.action.START");
                return;
            }
            case 1:
                GeoIp.copy(activity, activity.getString(R.string.clip_label_address),
                        page.socksValue.getText().toString(), false);
                return;
            case 2:
                GeoIp.copy(activity, activity.getString(R.string.clip_label_address),
                        page.httpValue.getText().toString(), false);
                return;
            default: {
                // Disabled until the callback re-enables it, so taps cannot queue several identity
                // requests.
                page.newIdentityButton.setEnabled(false);
                TorController controller = page.controller;
                controller.control.execute(new TorController$11(controller,
                        new HomePage$$ExternalSyntheticLambda11(page, activity), 0));
                return;
            }
        }
    }
}
