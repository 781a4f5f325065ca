/*
 * A Runnable that carries two captured objects in f$0 and f$1 and uses $r8$classId to choose one
 * of three jobs: clearing the clipboard after a copy, replacing a profile's password and copying
 * it, or deleting a profile. The profile jobs read the list from the SettingsPage's Prefs, write a
 * rebuilt list back, and then call refresh so the page shows the change.
 */
package org.tellerex.rakkyo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;

public final class UiUtil$$ExternalSyntheticLambda5 implements Runnable {
    /**
     * Selects the job in run: 0 clears the clipboard, 1 replaces a password, and any other value
     * removes a profile.
     */
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    public UiUtil$$ExternalSyntheticLambda5(Object first, Object second, int classId) {
        this.$r8$classId = classId;
        this.f$0 = first;
        this.f$1 = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            // Only the text of the first clip item is compared with copied, so if the user has
            // copied something else since, the clipboard is left as it is.
            case 0: {
                // Clear the clipboard only if it still holds the copied text.
                ClipboardManager clipboard = (ClipboardManager) this.f$0;
                String copied = (String) this.f$1;
                try {
                    ClipData primaryClip = clipboard.getPrimaryClip();
                    if (primaryClip != null && primaryClip.getItemCount() != 0) {
                        CharSequence text = primaryClip.getItemAt(0).getText();
                        if (text != null && copied.contentEquals(text)) {
                            // API 28+ can clear the clip outright; older systems overwrite it with
                            // an empty plain-text clip instead.
                            if (Build.VERSION.SDK_INT >= 28) {
                                clipboard.clearPrimaryClip();
                                return;
                            } else {
                                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
                                return;
                            }
                        }
                        return;
                    }
                    return;
                } catch (RuntimeException ignored) {
                    return;
                }
            }
            case 1: {
                // Give the profile a new password and copy it.
                SettingsPage settingsPage = (SettingsPage) this.f$0;
                String name = ((Profiles.Profile) this.f$1).name;
                Prefs prefs = settingsPage.prefs;
                ArrayList profiles = prefs.getProfiles();
                String password = Passwords.generate();
                ArrayList updated = new ArrayList();
                Iterator it = profiles.iterator();
                while (it.hasNext()) {
                    Profiles.Profile existing = (Profiles.Profile) it.next();
                    // Matches by name and keeps list order; if several profiles share a name, all
                    // of them get the same new password.
                    if (existing.name.equals(name)) {
                        existing = new Profiles.Profile(name, password);
                    }
                    updated.add(existing);
                }
                prefs.setProfiles(updated);
                settingsPage.refresh();
                // Re-reads the saved list so the copied password is the stored one; if no profile
                // has that name, nothing is copied.
                Profiles.Profile profile = null;
                Iterator reloaded = prefs.getProfiles().iterator();
                while (true) {
                    if (!reloaded.hasNext()) {
                        break;
                    }
                    Profiles.Profile candidate = (Profiles.Profile) reloaded.next();
                    if (candidate.name.equals(name)) {
                        profile = candidate;
                        break;
                    }
                }
                if (profile != null) {
                    Context mainActivity = (MainActivity) settingsPage.activity;
                    GeoIp.copy(mainActivity, mainActivity.getString(R.string.clip_label_password), profile.password, true);
                    return;
                }
                return;
            }
            default: {
                // Remove the profile.
                SettingsPage settingsPage = (SettingsPage) this.f$0;
                String name = ((Profiles.Profile) this.f$1).name;
                Prefs prefs = settingsPage.prefs;
                ArrayList profiles = prefs.getProfiles();
                ArrayList remaining = new ArrayList();
                Iterator it = profiles.iterator();
                while (it.hasNext()) {
                    Profiles.Profile existing = (Profiles.Profile) it.next();
                    // Keeps every profile whose name differs, so all duplicates of the name are
                    // removed; a name with no match leaves the list unchanged.
                    if (!existing.name.equals(name)) {
                        remaining.add(existing);
                    }
                }
                prefs.setProfiles(remaining);
                settingsPage.refresh();
                return;
            }
        }
    }
}
