package org.tellerex.rakkyo;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Map;

public final /* synthetic */ class HomePage$$ExternalSyntheticLambda6 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ HomePage$$ExternalSyntheticLambda6(Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0: {
                HomePage page = (HomePage) this.f$0;
                Context context = (MainActivity) page.activity;
                TorController$Status status = page.status;
                // With no status or no settings snapshot there is nothing to copy, and the tap is
                // ignored.
                Prefs$Snapshot snapshot = status == null ? null : status.settings;
                if (snapshot != null) {
                    Map passwords = snapshot.passwords;
                    // With no profiles nothing happens; onStatus hides the button then anyway.
                    if (!passwords.isEmpty()) {
                        // One list feeds both the labels and the dialog handler, so an item index
                        // picks the same entry in both.
                        ArrayList arrayList = new ArrayList(passwords.entrySet());
                        // A single profile is copied without asking.
                        if (arrayList.size() == 1) {
                            GeoIp.copy(context, context.getString(R.string.clip_label_password), (String) ((Map.Entry) arrayList.get(0)).getValue(), true);
                        } else {
                            // Several profiles: let the user pick which password to copy.
                            int size = arrayList.size();
                            String[] labels = new String[size];
                            for (int i = 0; i < size; i++) {
                                labels[i] = (String) ((Map.Entry) arrayList.get(i)).getKey();
                            }
                            new AlertDialog.Builder(context).setTitle(R.string.cd_copy_password).setItems(labels, new HomePage$$ExternalSyntheticLambda12(page, arrayList, 0)).setNegativeButton(android.R.string.cancel, null).show();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 1: {
                GuardsActivity activity = (GuardsActivity) this.f$0;
                int clinit = GuardsActivity.$r8$clinit;
                // Kind 1 closes GuardsActivity.
                activity.finish();
                return;
            }
            default:
                ((MainActivity) ((MainActivity$Page) this.f$0).activity).showTab(2);
                return;
        }
    }
}
