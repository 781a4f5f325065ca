package org.tellerex.rakkyo;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Map;

/**
 * Dialog item handlers: kind 0 copies a HomePage password, and other kinds act on a SettingsPage
 * profile.
 */
public final /* synthetic */ class HomePage$$ExternalSyntheticLambda12 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity$Page f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ HomePage$$ExternalSyntheticLambda12(MainActivity$Page page, Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = page;
        this.f$1 = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.$r8$classId) {
            case 0: {
                HomePage page = (HomePage) this.f$0;
                ArrayList passwords = (ArrayList) this.f$1;
                Context activity = (MainActivity) page.activity;
                // i indexes the same list the dialog labels were built from, so the item and the
                // copied entry always match.
                GeoIp.copy(activity, activity.getString(R.string.clip_label_password), (String) ((Map.Entry) passwords.get(i)).getValue(), true);
                return;
            }
            default: {
                SettingsPage page = (SettingsPage) this.f$0;
                Profiles.Profile profile = (Profiles.Profile) this.f$1;
                String name = profile.name;
                Context activity = (MainActivity) page.activity;
                // Item 0 copies, 1 renews, and any other item deletes after confirmation.
                if (i == 0) {
                    GeoIp.copy(activity, activity.getString(R.string.clip_label_password), profile.password, true);
                    return;
                } else if (i != 1) {
                    // Deleting the last profile goes through confirmNoPassword instead of the
                    // plain delete dialog.
                    if (page.prefs.getProfiles().size() == 1) {
                        page.confirmNoPassword();
                        return;
                    } else {
                        page.confirm(R.string.profile_delete, activity.getString(R.string.profile_delete_message, name), new UiUtil$$ExternalSyntheticLambda5(page, profile, 2));
                        return;
                    }
                } else {
                    page.confirm(R.string.profile_renew, activity.getString(R.string.profile_renew_message, name), new UiUtil$$ExternalSyntheticLambda5(page, profile, 1));
                    return;
                }
            }
        }
    }
}
