package org.tellerex.rakkyo;

import android.widget.Toast;

public final /* synthetic */ class HomePage$$ExternalSyntheticLambda11 implements TorController$Callback {
    public final /* synthetic */ HomePage f$0;
    public final /* synthetic */ MainActivity f$1;

    public /* synthetic */ HomePage$$ExternalSyntheticLambda11(HomePage page, MainActivity mainActivity) {
        this.f$0 = page;
        this.f$1 = mainActivity;
    }

    @Override // org.tellerex.rakkyo.TorController$Callback
    public final void onResult(Object obj) {
        Long result = (Long) obj;
        HomePage page = this.f$0;
        page.newIdentityButton.setEnabled(true);
        MainActivity activity = this.f$1;
        Toast.makeText(activity, Failures.message(activity, result), Toast.LENGTH_SHORT).show();
        // Query the new circuits on the next tick.
        page.lastCircuitQuery = 0L;
    }
}
