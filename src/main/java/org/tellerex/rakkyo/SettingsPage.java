/*
 * Builds a grouped settings screen from inflated section and row views and keeps it in step with
 * the SharedPreferences held by Prefs. Each switch or dialog writes a preference and then calls
 * refresh, which rereads every value, rebuilds the per-app password rows and resets the switches.
 * A click whose value was not saved therefore flips back on the next refresh. Status updates
 * arrive through onStatus, and updateBanner compares the settings they carry with a fresh snapshot
 * of the prefs to decide whether the restart banner is offered. The edit dialogs check input in a
 * positive-button listener attached after show, so bad input leaves them open with an error on the
 * field.
 */
package org.tellerex.rakkyo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.PowerManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrolor.orchid.ApplicationProperties;
import com.cyrolor.orchid.UnboxedEnums;
import com.cyrolor.orchid.ProxyStatistics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * All the settings in one grouped list. Every row is read back from
 * {@link Prefs} on each refresh, so the prefs are the single source of truth.
 */
public final class SettingsPage extends MainActivity.Page {

    public final Prefs prefs;
    public final LayoutInflater inflater;
    /**
     * Container that every section is appended to, so the order of section calls in the
     * constructor is the on-screen order.
     */
    public final LinearLayout list;

    public final View restartBanner;
    // Last status from onStatus, for the restart banner.
    public TorController.Status status;

    public final Row socksPort;
    public final Row http;
    public final Row httpPort;
    public final Row isolate;
    public final Row safeSocks;
    public final Row keepPorts;
    public final Row bridges;
    public final Row bridgeLines;
    public final Row boot;
    public final Row battery;
    public final Row geoip;

    /**
     * The only section whose rows are thrown away and rebuilt on each refresh, because its row
     * count follows the stored profiles.
     */
    public final ViewGroup apps;

    /**
     * Rows are created and wired once here and only their contents change afterwards; the final
     * refresh loads their first values from the prefs.
     */
    public SettingsPage(MainActivity activity) {
        super(activity, R.layout.page_settings);
        prefs = new Prefs(activity);
        inflater = activity.getLayoutInflater();

        header(R.string.settings_title, R.string.settings_subtitle);
        list = view.findViewById(R.id.settings_list);
        restartBanner = view.findViewById(R.id.restart_banner);
        view.findViewById(R.id.restart_now)
                .setOnClickListener(v -> activity.restartTor());

        ViewGroup proxy = section(R.string.section_proxy);
        socksPort = row(proxy, R.string.setting_socks_port);
        socksPort.onClick(v -> askPort(true));
        http = row(proxy, R.string.setting_http);
        // Writing and then refreshing lets the HTTP summary and the HTTP port row follow the new
        // value straight away.
        http.toggle(on -> {
            prefs.sp.edit().putBoolean("http_enabled", on).apply();
            refresh();
        });
        httpPort = row(proxy, R.string.setting_http_port);
        httpPort.onClick(v -> askPort(false));

        apps = section(R.string.section_apps);

        ViewGroup privacy = section(R.string.section_privacy);
        isolate = row(privacy, R.string.setting_isolate);
        isolate.summary(activity.getString(R.string.setting_isolate_summary));
        isolate.toggle(on -> {
            prefs.sp.edit().putBoolean("isolate_dest", on).apply();
            refresh();
        });
        safeSocks = row(privacy, R.string.setting_safe_socks);
        safeSocks.summary(activity.getString(R.string.setting_safe_socks_summary));
        safeSocks.toggle(on -> {
            prefs.sp.edit().putBoolean("safe_socks", on).apply();
            refresh();
        });
        keepPorts = row(privacy, R.string.setting_keep_ports);
        keepPorts.summary(activity.getString(R.string.setting_keep_ports_summary));
        keepPorts.toggle(on -> {
            prefs.sp.edit().putBoolean("keep_ports", on).apply();
            // The service is stopped only when the switch goes off and the last reported status
            // has state 6; turning it on stops nothing.
            if (!on && status != null && status.state == 6) {
                TorService.stop(activity);
            }
            refresh();
        });

        ViewGroup connection = section(R.string.section_connection);
        bridges = row(connection, R.string.setting_bridges);
        bridges.summary(activity.getString(R.string.setting_bridges_summary));
        bridges.toggle(on -> {
            SharedPreferences sp = prefs.sp;
            // The saved text is parsed rather than tested for emptiness, so text that yields no
            // bridges counts as none. In that case use_bridges is not written, and the refresh
            // below turns the flipped switch back off until the dialog saves lines.
            if (on && BridgeLines.parse(sp.getString("bridges", "")).bridges.isEmpty()) {
                // No bridge lines saved yet: ask for them first.
                askBridges(true);
            } else {
                sp.edit().putBoolean("use_bridges", on).apply();
            }
            refresh();
        });
        bridgeLines = row(connection, R.string.setting_bridge_lines);
        bridgeLines.chevron();
        bridgeLines.onClick(v -> askBridges(false));
        boot = row(connection, R.string.setting_boot);
        boot.summary(activity.getString(R.string.setting_boot_summary));
        boot.toggle(on -> prefs.sp.edit().putBoolean("start_on_boot", on).apply());
        battery = row(connection, R.string.setting_battery);
        battery.summary(activity.getString(R.string.setting_battery_summary));
        battery.chevron();
        battery.onClick(v -> {
            Context c = activity;
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as not exempt, so the system settings screen is still
            // tried.
            if (pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName())) {
                // Already exempt: nothing left to ask for.
                Toast.makeText(c, R.string.setting_battery_done, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                c.startActivity(
                        new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (ActivityNotFoundException e) {
                // A ROM without the screen. Nothing else to do from here.
                Toast.makeText(c, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
            }
        });

        ViewGroup about = section(R.string.section_about);
        row(about, R.string.setting_version).value(versionName(activity));
        row(about, R.string.setting_orchid_version).value(ApplicationProperties.VERSION);
        geoip = row(about, R.string.setting_geoip);
        geoip.summary(activity.getString(R.string.setting_geoip_summary));
        // readGeoipDate supplies the text and the callback receives it; a null result shows the
        // missing string, anything else is wrapped in the value string.
        TorController.get(activity).geoipVersion(
                SettingsPage::readGeoipDate, date ->
                        geoip.value(date == null
                                ? activity.getString(R.string.setting_geoip_missing)
                                : activity.getString(R.string.setting_geoip_value, date)));
        Row license = row(about, R.string.setting_license);
        license.value(activity.getString(R.string.setting_license_value));
        license.chevron();
        license.onClick(v -> showLicenses());
        Row source = row(about, R.string.setting_source);
        source.chevron();
        source.onClick(v -> {
            String url = activity.getString(R.string.source_url);
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
            }
        });

        refresh();
    }

    @Override
    public final void onShown() {
        // Rereads every row whenever the page is shown, so the rows match the prefs as they stand
        // at that moment.
        refresh();
    }

    @Override
    public final void onStatus(TorController.Status status) {
        // The status is stored before the banner is updated, because updateBanner and the
        // keep-ports switch read it from this field.
        this.status = status;
        updateBanner();
    }

    public final void refresh() {
        SharedPreferences sp = prefs.sp;
        // The default 9150 is repeated in askPort; a port read here and one checked there agree
        // only while both defaults match.
        int socks = sp.getInt("socks_port", 9150);
        socksPort.value(String.valueOf(socks));

        boolean h = sp.getBoolean("http_enabled", false);
        http.checked(h);
        http.summary(activity.getString(R.string.setting_http_summary, prefs.getHttpPort()));
        httpPort.value(String.valueOf(prefs.getHttpPort()));
        // The HTTP port row is passed the enabled flag, so it is tied to whether the HTTP listener
        // is on.
        GeoIp.show(httpPort.view, h);

        // Clearing first keeps repeated refreshes from stacking duplicate rows in the apps
        // section.
        apps.removeAllViews();
        ArrayList<Profiles.Profile> profiles = prefs.getProfiles();
        // Password protection has no pref of its own: it is on exactly when at least one profile
        // exists.
        boolean protect = !profiles.isEmpty();
        Row gate = row(apps, R.string.setting_require_password);
        gate.summary(activity.getString(protect
                ? R.string.setting_require_password_on
                : R.string.setting_require_password_off));
        // Turning the gate on creates one profile, which makes protect true on the refresh that
        // follows. Turning it off only opens the confirmation, and that dialog's dismiss refresh
        // puts the switch back if nothing was removed.
        gate.toggle(on -> {
            if (on) {
                // Start with one app under a default name.
                prefs.setPasswordRequired(
                        activity.getString(R.string.profile_default_name), true);
                refresh();
            } else {
                // Turning it off drops every password, so ask first.
                confirmNoPassword();
            }
        });
        // Setting the state here does not call the listener, because the listener is attached to
        // the row click and not to the switch itself.
        gate.checked(protect);

        // Null when there are no counters to show.
        ProxyStatistics stats = TorController.get(activity).statistics();
        for (Profiles.Profile profile : profiles) {
            Row r = row(apps, 0);
            r.title.setText(profile.name);
            if (stats != null) {
                ProxyStatistics.Counts c =
                        stats.byProfile.get(profile.name);
                // A profile missing from the statistics map is shown with zero counts rather than
                // with no summary.
                if (c == null) {
                    c = ProxyStatistics.ZERO;
                }
                // Clamping before the cast keeps a large count from wrapping: 3,000,000,000
                // requests become 2,147,483,647 instead of a negative quantity.
                int n = (int) Math.min(Integer.MAX_VALUE, c.requests);
                String summary = activity.getResources().getQuantityString(
                        R.plurals.profile_requests, n, n);
                // The address-only count is appended after a separator only when it is nonzero.
                if (c.addressOnlyRequests != 0) {
                    summary += activity.getString(R.string.list_separator)
                            + activity.getString(R.string.profile_address_only,
                            c.addressOnlyRequests);
                }
                r.summary(summary);
            }
            r.chevron();
            r.onClick(v -> {
                // Look the profile up again; it may be gone by now.
                Profiles.Profile latest = findProfile(profile.name);
                if (latest != null)
                    showProfile(latest);
                else
                    refresh();
            });
        }
        // The add row appears only while protection is on and fewer than 16 profiles exist; with
        // 16 it is left out.
        if (protect && profiles.size() < 16) {
            Row add = row(apps, R.string.profile_add);
            add.summary(activity.getString(R.string.profile_add_summary));
            add.chevron();
            add.onClick(v -> addProfile());
        }

        // Isolation and keeping the ports default to on, while safe SOCKS, bridges and
        // start-on-boot default to off.
        boolean iso = sp.getBoolean("isolate_dest", true);
        isolate.checked(iso);
        boolean safe = sp.getBoolean("safe_socks", false);
        safeSocks.checked(safe);
        boolean keep = sp.getBoolean("keep_ports", true);
        keepPorts.checked(keep);

        bridges.checked(sp.getBoolean("use_bridges", false));
        int count = BridgeLines.parse(sp.getString("bridges", "")).bridges.size();
        bridgeLines.value(count == 0
                ? activity.getString(R.string.bridge_lines_none)
                : activity.getResources().getQuantityString(R.plurals.bridge_lines_count,
                count, count));
        // The bridge-lines row is shown while bridges are enabled or any parsed bridge line is
        // saved.
        GeoIp.show(bridgeLines.view, sp.getBoolean("use_bridges", false) || count > 0);

        boolean onBoot = sp.getBoolean("start_on_boot", false);
        boot.checked(onBoot);

        // A missing PowerManager counts as not exempt, so the battery row stays visible.
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        boolean granted = pm != null
                && pm.isIgnoringBatteryOptimizations(activity.getPackageName());
        GeoIp.show(battery.view, !granted);

        // Asks for a fresh status, then redraws the banner from the last stored status, since pref
        // edits can change the comparison without any new status.
        TorController.get(activity).refreshStatus();
        updateBanner();
    }

    public final void updateBanner() {
        // Returns early when either the banner or the prefs is null.
        if (restartBanner == null || prefs == null)
            return;
        // Show while the engine is up with ports or bridges other than the
        // current prefs.
        boolean changed = false;
        if (status != null
                && (status.state == 2 || status.state == 3)
                && status.settings != null) {
            Prefs.Snapshot applied = status.settings;
            Prefs.Snapshot current = prefs.snapshot();
            // Bridge lines count only while the current prefs use bridges. For example, if bridges
            // are off in both snapshots and only the saved lines differ, changed stays false and
            // the banner is not offered.
            changed = applied.socksPort != current.socksPort
                    || applied.httpPort != current.httpPort
                    || applied.useBridges != current.useBridges
                    || (current.useBridges && !applied.bridges.equals(current.bridges));
        }
        GeoIp.show(restartBanner, changed);
    }

    /**
     * Edits the SOCKS port when socks is true and the HTTP port otherwise; the dialog prefills
     * with the stored value.
     */
    public final void askPort(boolean socks) {
        SharedPreferences sp = prefs.sp;
        EditText field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setSingleLine();
        // Keep the keyboard from learning what is typed here.
        field.setImeOptions(field.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        field.setText(String.valueOf(socks ? sp.getInt("socks_port", 9150) : prefs.getHttpPort()));
        field.setSelectAllOnFocus(true);
        field.setHint(
                activity.getString(R.string.port_dialog_hint, 1024, 65535));

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(socks ? R.string.setting_socks_port : R.string.setting_http_port)
                .setView(padded(field))
                // Wired on show, so that a rejected value keeps the dialog open.
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                field.requestFocus();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    // Anything that does not parse, such as empty text or "abc", leaves -1 and
                    // falls into the range error, as do 80 and 70000.
                    int p = -1;
                    try {
                        p = Integer.parseInt(field.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        // Left at -1, out of range.
                    }
                    if (p < 1024 || p > 65535) {
                        field.setError(activity.getString(
                                R.string.port_error_range, 1024, 65535));
                        return;
                    }
                    // The SOCKS dialog rejects the HTTP port only while HTTP is enabled, but the
                    // HTTP dialog always rejects the SOCKS port. With SOCKS on 9150 and HTTP off,
                    // typing the stored HTTP port into the SOCKS dialog is accepted.
                    if (p == (socks ? prefs.getHttpPort() : sp.getInt("socks_port", 9150))
                            && (!socks || sp.getBoolean("http_enabled", false))) {
                        // The two listeners cannot share a port.
                        field.setError(activity.getString(R.string.port_error_same));
                        return;
                    }
                    if (socks)
                        sp.edit().putInt("socks_port", p).apply();
                    else
                        sp.edit().putInt("http_port", p).apply();
                    // The dialog is dismissed and refreshed only after a value passes both checks
                    // and is written.
                    dialog.dismiss();
                    refresh();
                });
            }
        });
        dialog.show();
    }

    /**
     * enableAfterSave is true when the bridges switch opened the dialog: saving then also turns
     * use_bridges on, and an empty list is refused.
     */
    public final void askBridges(boolean enableAfterSave) {
        SharedPreferences sp = prefs.sp;
        EditText field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setImeOptions(field.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        field.setTypeface(Typeface.MONOSPACE);
        field.setTextSize(13);
        field.setMinLines(3);
        field.setHint("192.0.2.1:443 0123456789ABCDEF0123456789ABCDEF01234567");
        field.setText(sp.getString("bridges", ""));

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.bridge_dialog_title)
                .setMessage(R.string.bridge_dialog_message)
                .setView(padded(field))
                // Wired on show, so that rejected lines keep the dialog open.
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        Window window = dialog.getWindow();
        if (window != null)
            // Keep the bridge lines out of screenshots and the recents preview.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String text = field.getText().toString();
                    BridgeLines.Result parsed = BridgeLines.parse(text);
                    // A badLine of 0 means every line parsed; otherwise that line number goes into
                    // the message. Problem ordinal 1 selects the transport message, 2 the IPv6
                    // message, and anything else the malformed message.
                    if (parsed.badLine != 0) {
                        int message;
                        switch (UnboxedEnums.ordinal(parsed.problem)) {
                            case 1 -> message = R.string.bridge_error_transport;
                            case 2 -> message = R.string.bridge_error_ipv6;
                            default -> message = R.string.bridge_error_malformed;
                        }
                        field.setError(activity.getString(message, parsed.badLine));
                        return;
                    }
                    if (enableAfterSave && parsed.bridges.isEmpty()) {
                        // From the switch, so saving nothing cannot turn it on.
                        field.setError(activity.getString(R.string.bridges_needed));
                        return;
                    }
                    // The raw text is stored trimmed rather than in parsed form, so refresh and
                    // updateBanner parse it again on each read.
                    sp.edit().putString("bridges", text.trim()).apply();
                    // Saving from the bridge-lines row leaves use_bridges as it was unless the
                    // list is now empty, in which case it is cleared.
                    if (enableAfterSave)
                        sp.edit().putBoolean("use_bridges", true).apply();
                    else if (parsed.bridges.isEmpty())
                        // Emptying the list turns the setting off with it.
                        sp.edit().putBoolean("use_bridges", false).apply();
                    dialog.dismiss();
                    // On OK this refresh runs once, and the dismiss listener below runs one more
                    // refresh.
                    refresh();
                });
            }
        });
        // Redraw the rows however the dialog closes.
        dialog.setOnDismissListener(d -> refresh());
        dialog.show();
    }

    /** Wraps a field in dialog padding. */
    public final FrameLayout padded(EditText field) {
        FrameLayout box = new FrameLayout(activity);
        // Sides get 20 dp and the top 8 dp, converted for the screen density by GeoIp.dp.
        int pad = GeoIp.dp(activity, 20);
        box.setPaddingRelative(pad, GeoIp.dp(activity, 8), pad, 0);
        box.addView(field);
        return box;
    }

    /**
     * Adds one profile with a generated password, then copies that password and names it in a
     * toast, so the user has it right after saving.
     */
    private void addProfile() {
        EditText field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        field.setSingleLine();
        field.setHint(R.string.profile_name_hint);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.profile_add)
                .setMessage(R.string.profile_add_message)
                .setView(padded(field))
                // Wired on show, so that a rejected name keeps the dialog open.
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                field.requestFocus();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String name = field.getText().toString().trim();
                    // Checked against the current profile list, so a name already in use is
                    // refused. Ordinal 1 reports a name over 32 characters, 2 an invalid name, 3 a
                    // taken name, and anything else an empty name.
                    int problem = Failures.checkName(name, prefs.getProfiles());
                    if (problem != 0) {
                        field.setError(switch (UnboxedEnums.ordinal(problem)) {
                            case 1 -> activity.getString(
                                    R.string.profile_name_too_long, 32);
                            case 2 -> activity.getString(
                                    R.string.profile_name_invalid);
                            case 3 -> activity.getString(
                                    R.string.profile_name_taken);
                            default -> activity.getString(R.string.profile_name_empty);
                        });
                        return;
                    }
                    // A new list is built from the current profiles and saved whole with
                    // setProfiles, with the new profile as its last element.
                    ArrayList<Profiles.Profile> updated = new ArrayList<>(prefs.getProfiles());
                    updated.add(new Profiles.Profile(name, Passwords.generate()));
                    prefs.setProfiles(updated);
                    // Read back from the list that was saved, so the toast and the clipboard use
                    // the same password that was stored.
                    Profiles.Profile added = updated.get(updated.size() - 1);
                    dialog.dismiss();
                    refresh();
                    GeoIp.copy(activity, activity.getString(R.string.clip_label_password),
                            added.password, true);
                    Toast.makeText(activity,
                            activity.getString(R.string.profile_added, added.name),
                            Toast.LENGTH_LONG).show();
                });
            }
        });
        dialog.show();
    }

    /**
     * Linear search by exact, case-sensitive name; returns null once the profile has been removed.
     */
    private Profiles.Profile findProfile(String name) {
        for (Profiles.Profile p : prefs.getProfiles()) {
            if (p.name.equals(name))
                return p;
        }
        return null;
    }

    /**
     * Offers copy, renew and delete for one profile; renew and delete go through confirm and work
     * by the profile's name.
     */
    private void showProfile(Profiles.Profile profile) {

        String[] actions = {
                activity.getString(R.string.profile_copy),
                activity.getString(R.string.profile_renew),
                activity.getString(R.string.profile_delete),
        };
        new AlertDialog.Builder(activity)
                .setTitle(profile.name)
                .setItems(actions, (d, which) -> {
                    // The index of the tapped item matches the order of the actions array: 0 copy,
                    // 1 renew, 2 delete.
                    switch (which) {
                        case 0 -> GeoIp.copy(activity,
                                activity.getString(R.string.clip_label_password),
                                profile.password, true);
                        case 1 -> confirm(
                                R.string.profile_renew_title,
                                activity.getString(R.string.profile_renew_message, profile.name),
                                () -> {
                                    // The renewed profile is used for the copy and the toast, so
                                    // the new password is the one placed on the clipboard.
                                    Profiles.Profile renewed = prefs.renewProfile(profile.name);
                                    refresh();
                                    GeoIp.copy(activity,
                                            activity.getString(R.string.clip_label_password),
                                            renewed.password, true);
                                    Toast.makeText(activity, activity.getString(
                                                    R.string.profile_renewed, renewed.name),
                                            Toast.LENGTH_LONG).show();
                                });
                        case 2 -> confirm(
                                R.string.profile_delete_title,
                                activity.getString(R.string.profile_delete_message, profile.name),
                                () -> {
                                    // Removal is by name, followed by a refresh so the row
                                    // disappears.
                                    prefs.removeProfile(profile.name);
                                    refresh();
                                });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Shows the bundled third-party notices. */
    private void showLicenses() {
        // Reads the raw notices resource line by line into one string; on an IOException the
        // dialog shows whatever was read before the failure.
        TextView text = new TextView(activity);
        StringBuilder notices = new StringBuilder();
        try (InputStream in = activity.getResources().openRawResource(R.raw.notices);
             BufferedReader r = new BufferedReader(
                     new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                notices.append(line).append('\n');
            }
        } catch (IOException e) {
            // Nothing sensible to show without the notices.
        }
        text.setText(notices.toString());
        text.setTextSize(12);
        // Make the links in the notices tappable.
        text.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);
        // Setting the text again is what applies the link mask, since it only takes effect on a
        // later setText.
        text.setText(text.getText());
        text.setTextColor(activity.getColor(R.color.text_tertiary));
        ScrollView scroll = new ScrollView(activity);
        int pad = GeoIp.dp(activity, 20);
        scroll.setPaddingRelative(pad, GeoIp.dp(activity, 8), pad, 0);
        scroll.addView(text);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.licenses_title)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Reads the "Generated:" date from the header of the bundled GeoIP file. */
    private static String readGeoipDate() {
        // A missing resource returns null, which the geoip row shows as missing.
        InputStream in = GeoIp.class.getResourceAsStream("/com/cyrolor/orchid/geoip/geoip");
        if (in == null)
            return null;
        String generated = null;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.US_ASCII))) {
            String line;
            // Only the leading lines starting with "#" are scanned; the first other line ends the
            // search.
            while ((line = r.readLine()) != null && line.startsWith("#")) {
                String comment = line.substring(1).trim();
                if (comment.startsWith("Generated:")) {
                    // Skips the ten characters of "Generated:" and keeps the trimmed rest.
                    generated = comment.substring(10).trim();
                    break;
                }
            }
        } catch (IOException e) {
            generated = null;
        }
        Date date = null;
        if (generated != null) {
            try {
                // The date is parsed with a fixed US locale so English day and month names parse
                // on any device language.
                date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                        .parse(generated);
            } catch (ParseException e) {
                // Shown as written below.
            }
        }
        if (date == null)
            return generated != null ? generated : "?";
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        // Formatting in UTC keeps the shown day the same as the stamped day; a late-evening UTC
        // stamp would otherwise show the next day on devices east of UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * onConfirm runs only on the OK button; cancelling or closing the dialog runs nothing.
     */
    public final void confirm(
            int titleRes, String message, Runnable onConfirm) {
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        (dialog, id) -> onConfirm.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Asks before dropping every app password. */
    public final void confirmNoPassword() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.no_password_title)
                .setMessage(R.string.no_password_message)
                .setPositiveButton(R.string.no_password_confirm,
                        (dialog, id) -> {
                            // Called with a null name and false, which drops every profile, so the
                            // next refresh shows the gate off with no profile rows.
                            prefs.setPasswordRequired(null, false);
                            refresh();
                        })
                .setNegativeButton(android.R.string.cancel, null)
                // Any exit redraws the rows, so a cancelled switch flips back.
                .setOnDismissListener(d -> refresh())
                .show();
    }

    /**
     * Falls back to "?" when the package lookup fails, so the version row always has some text.
     */
    private static String versionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    /**
     * Inflated against list without attaching, so the header gets the list's layout params; rows
     * go into the returned body view, not into list.
     */
    public final ViewGroup section(int titleRes) {
        View header = inflater.inflate(R.layout.item_setting_section, list, false);
        ((TextView) header.findViewById(R.id.section_title)).setText(titleRes);
        list.addView(header);
        return header.findViewById(R.id.section_body);
    }

    /**
     * A titleRes of 0 leaves the title unset, which refresh relies on for profile rows that set
     * the title text from the profile name.
     */
    public final Row row(ViewGroup group, int titleRes) {
        View view = inflater.inflate(R.layout.item_setting_row, group, false);
        group.addView(view);
        Row row = new Row(view);
        if (titleRes != 0)
            row.title.setText(titleRes);
        return row;
    }

    /** One settings row, with whichever control it needs behind the title. */
    public final class Row {
        public final View view;
        public final TextView title;
        public final TextView summary;
        public final TextView value;
        public final Switch toggle;

        /**
         * Looks up all the controls once; summary, value, chevron and switch are shown only when
         * the matching method is called.
         */
        public Row(View view) {
            this.view = view;
            title = view.findViewById(R.id.row_title);
            summary = view.findViewById(R.id.row_summary);
            value = view.findViewById(R.id.row_value);
            toggle = view.findViewById(R.id.row_switch);

            // Not clickable until onClick gives the row a listener.
            view.setClickable(false);
            view.setBackground(null);
        }

        public final void summary(String text) {
            summary.setText(text);
            GeoIp.show(summary, true);
        }

        public final void value(String text) {
            value.setText(text);
            GeoIp.show(value, true);
        }

        public final void chevron() {
            GeoIp.show(view.findViewById(R.id.row_chevron), true);
        }

        /**
         * Gives the row the theme's selectable background and makes it clickable and focusable,
         * which undoes the defaults set in the constructor.
         */
        public final void onClick(View.OnClickListener listener) {
            TypedValue v = new TypedValue();
            activity.getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, v, true);
            view.setBackgroundResource(v.resourceId);
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(listener);
        }

        /**
         * The switch itself takes no touches, focus or accessibility; a row click flips it and
         * passes the new state to the listener.
         */
        public final void toggle(TorController.Callback<Boolean> listener) {
            GeoIp.show(toggle, true);
            // The whole row toggles, not just the switch.
            toggle.setClickable(false);
            toggle.setFocusable(false);
            toggle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            onClick(v -> {
                // The switch is flipped before the listener runs, so the listener gets the new
                // state; a refresh may set it back from the prefs afterwards.
                toggle.setChecked(!toggle.isChecked());
                listener.onResult(toggle.isChecked());
            });
            // Accessibility services still see the row as a checkable switch.
            view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Switch.class.getName());
                    info.setCheckable(true);
                    info.setChecked(toggle.isChecked());
                }
            });
        }

        public final void checked(boolean checked) {
            // Only sets the displayed state and does not call the toggle listener, so refresh can
            // call it freely.
            toggle.setChecked(checked);
        }
    }
}
