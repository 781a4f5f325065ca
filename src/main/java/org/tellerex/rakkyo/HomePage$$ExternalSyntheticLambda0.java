package org.tellerex.rakkyo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

/**
 * Click actions on MainActivity chosen by $r8$classId. HomePage uses 0, 3, 4, 5 and 6, and any id
 * without a case sends RESTART.
 */
public final /* synthetic */ class HomePage$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ HomePage$$ExternalSyntheticLambda0(MainActivity mainActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.showTab(2);
                return;
            case 1:
                this.f$0.showTab(2);
                return;
            case 2:
                this.f$0.startActivity(new Intent(this.f$0, (Class<?>) GuardsActivity.class));
                return;
            case 3: {
                int clinit = TorService.$r8$clinit;
                Prefs prefs = new Prefs(this.f$0);
                SharedPreferences sharedPreferences = (SharedPreferences) prefs.sp;
                // keep_ports defaults to true: pause and keep the ports bound, otherwise stop
                // outright. This is the same rule as the power button.
                if (sharedPreferences.getBoolean("keep_ports", true)) {
                    TorService.send(this.f$0, "org.tellerex.rakkyo.action.PAUSE");
                    return;
                } else {
                    TorService.stop(this.f$0);
                    return;
                }
            }
            case 4:
                // Closes the ports by stopping the service rather than pausing.
                TorService.stop(this.f$0);
                return;
            case 5:
                this.f$0.showTab(1);
                return;
            case 6:
                this.f$0.startActivity(new Intent(this.f$0, (Class<?>) GuideActivity.class));
                return;
            case 7: {
                int clinit = MainActivity.$r8$clinit;
                this.f$0.showTab(0);
                return;
            }
            case 8: {
                int clinit = MainActivity.$r8$clinit;
                this.f$0.showTab(1);
                return;
            }
            case 9: {
                int clinit = MainActivity.$r8$clinit;
                this.f$0.showTab(2);
                return;
            }
            default:
                TorService.send(this.f$0, "org.tellerex.rakkyo.action.RESTART");
                return;
        }
    }
}
