/*
 * Drives the home dashboard from TorController status updates. onStatus records each status and
 * sets view visibility from raw state values. A switch on UnboxedEnums.ordinal of the state then
 * picks texts, colours and the power-button look, and onStatus repaints the live counters. While
 * the page is shown, the tick Poller calls refreshLive every second; refreshLive repaints traffic,
 * the exit-circuit chip and the leak card, and at most every three seconds asks the controller for
 * circuits, whose QueryResult updates exitCircuits. The nested listener and callback classes pick
 * their behaviour from an int kind, and several serve CircuitsPage, GuardsActivity and
 * SettingsPage too.
 */
package org.tellerex.rakkyo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrolor.orchid.CircuitInfo;
import com.cyrolor.orchid.GuardInfo;
import com.cyrolor.orchid.ProxyStatistics;
import com.cyrolor.orchid.ProxyStatistics.Counts;
import com.cyrolor.orchid.RelayInfo;
import com.cyrolor.orchid.TorClient;
import com.cyrolor.orchid.TrafficInfo;
import com.cyrolor.orchid.UnboxedEnums;
import com.cyrolor.orchid.misc.TrafficCounter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** The Tor status dashboard with the big power button. */
public final class HomePage extends MainActivity.Page {
    /**
     * Shared controller from TorController.get; refreshLive, renderLeaks and the new-identity
     * button read its client, statistics and its query and control executors.
     */
    public final TorController controller;
    /**
     * Bound to the main looper, so the tick it re-posts runs on the UI thread where views may be
     * touched; onShown and onHidden cancel pending ticks through it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final TextView powerPercent;
    public final ImageView powerIcon;
    public final TextView statusTitle;
    public final TextView statusDetail;
    public final ProgressBar progress;
    public final View proxyCard;
    public final TextView socksValue;
    /**
     * httpDivider and httpRow are always toggled together, hidden whenever the HTTP port is 0.
     */
    public final View httpDivider;
    public final View httpRow;
    public final TextView httpValue;
    public final TextView passwordText;
    public final View passwordCopy;
    public final View actions;
    public final View leakCard;
    public final TextView leakText;
    public final View newIdentityButton;
    public final View powerButton;
    public final View chips;
    public final TextView chipCircuits;
    public final View chipIsolation;
    public final View chipBridges;

    // The bootstrap progress card shown while connecting:
    public final View stepsCard;
    /**
     * renderSteps reads this array in step with the four values from UnboxedEnums.values(4), so
     * the array length and that count must stay equal.
     */
    public final View[] steps = new View[4];   // directory, consensus, descriptors, circuit
    public final View connectingNote;
    public final View cancelButton;
    public final View closePortsButton;
    public final TextView traffic;

    /** Last status received; the password copy button reads its settings. */
    public TorController.Status status;
    /** Last known exit-circuit count; -1 until the first circuit query answers
     *  and whenever Tor is not connected. */
    public int exitCircuits = -1;
    /** Time of the last circuit query (epoch ms), throttled to every 3 s. */
    public long lastCircuitQuery;
    /**
     * True between onShown and onHidden; the tick re-posts itself only while it is set, and
     * refreshLive issues circuit queries only while it is set.
     */
    public boolean shown;

    /**
     * Looks up every view once and wires the click listeners; the int given to PageLink,
     * ButtonClick and ClickAction chooses the branch each onClick takes.
     */
    public HomePage(MainActivity activity) {
        super(activity, R.layout.page_home);
        controller = TorController.get(activity);

        ((TextView) view.findViewById(R.id.header_title)).setText(R.string.app_name);
        ((TextView) view.findViewById(R.id.header_subtitle)).setText(R.string.app_tagline);
        // PageLink kind 0 switches the activity to tab 2.
        view.findViewById(R.id.header_settings)
                .setOnClickListener(new PageLink(activity, 0));

        powerButton = view.findViewById(R.id.power_button);
        powerIcon = view.findViewById(R.id.power_icon);
        powerPercent = view.findViewById(R.id.power_percent);
        statusTitle = view.findViewById(R.id.status_title);
        statusDetail = view.findViewById(R.id.status_detail);
        progress = view.findViewById(R.id.bootstrap_progress);
        chips = view.findViewById(R.id.chips);
        chipCircuits = view.findViewById(R.id.chip_circuits);
        chipIsolation = view.findViewById(R.id.chip_isolation);
        chipBridges = view.findViewById(R.id.chip_bridges);
        traffic = view.findViewById(R.id.traffic_text);

        stepsCard = view.findViewById(R.id.steps_card);
        steps[0] = view.findViewById(R.id.step_1);
        steps[1] = view.findViewById(R.id.step_2);
        steps[2] = view.findViewById(R.id.step_3);
        steps[3] = view.findViewById(R.id.step_4);
        // Label order matches the step order of the steps array, so steps[i] gets labels[i].
        int[] labels = {
                R.string.step_directory, R.string.step_consensus,
                R.string.step_descriptors, R.string.step_circuit,
        };
        // Both arrays hold four entries; a new step needs a view id and a label at the same index.
        for (int i = 0; i < steps.length; i++) {
            ((TextView) steps[i].findViewById(R.id.step_text)).setText(labels[i]);
        }
        connectingNote = view.findViewById(R.id.connecting_note);
        cancelButton = view.findViewById(R.id.cancel_button);
        closePortsButton = view.findViewById(R.id.close_ports_button);
        proxyCard = view.findViewById(R.id.proxy_card);
        socksValue = view.findViewById(R.id.socks_value);
        httpDivider = view.findViewById(R.id.http_divider);
        httpRow = view.findViewById(R.id.http_row);
        httpValue = view.findViewById(R.id.http_value);
        passwordText = view.findViewById(R.id.password_text);
        passwordCopy = view.findViewById(R.id.password_copy);
        actions = view.findViewById(R.id.actions);
        leakCard = view.findViewById(R.id.leak_card);
        leakText = view.findViewById(R.id.leak_text);
        newIdentityButton = view.findViewById(R.id.new_identity_button);

        // ButtonClick kind 0 reads page.status on every tap, so the same button starts, pauses or
        // stops depending on the latest status.
        powerButton.setOnClickListener(new ButtonClick(this, activity, 0));
        // Cancel on the connecting card pauses or stops, like the power button.
        cancelButton.setOnClickListener(new PageLink(activity, 3));
        // Kind 4 stops the service outright; onStatus shows this button only for state 6.
        closePortsButton.setOnClickListener(new PageLink(activity, 4));
        // Kinds 1 and 2 copy the text currently in socksValue or httpValue, that is whatever
        // onStatus last rendered.
        view.findViewById(R.id.socks_copy)
                .setOnClickListener(new ButtonClick(this, activity, 1));
        view.findViewById(R.id.http_copy)
                .setOnClickListener(new ButtonClick(this, activity, 2));
        // ClickAction kind 0 copies the only password directly, or opens a chooser when there are
        // several profiles.
        passwordCopy.setOnClickListener(new ClickAction(this, 0));
        // Kind 3 falls into ButtonClick's default branch, which disables this button until
        // NewIdentityResult answers.
        newIdentityButton.setOnClickListener(new ButtonClick(this, activity, 3));
        // PageLink kind 5 switches to tab 1.
        view.findViewById(R.id.view_circuits_button)
                .setOnClickListener(new PageLink(activity, 5));
        // Kind 6 opens GuideActivity.
        view.findViewById(R.id.guide_link)
                .setOnClickListener(new PageLink(activity, 6));
    }

    /**
     * Removing callbacks before running tick keeps a single polling chain even if onShown runs
     * twice without onHidden in between.
     */
    @Override public final void onShown() {
        shown = true;
        lastCircuitQuery = 0;   // query the circuits right away
        handler.removeCallbacks(tick);
        tick.run();
    }

    /**
     * Clearing shown ends the Poller's re-posting and the circuit queries; removeCallbacks also
     * drops a tick that is already queued.
     */
    @Override public final void onHidden() {
        shown = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Runs for each new status: updates the circuit bookkeeping, sets visibility, styles the
     * widgets through the ordinal switch and finally repaints the live counters.
     */
    @Override public final void onStatus(TorController.Status s) {
        // Must be read before status is replaced. It lets a steady stream of state-3 updates keep
        // the query throttle instead of resetting it on every update.
        boolean fromConnected = status != null && status.state == 3;
        status = s;
        if (s.state != 3) {
            exitCircuits = -1;   // no client, no live circuits
        } else if (!fromConnected) {
            // Freshly connected: fetch the live count now rather than at the throttle.
            lastCircuitQuery = 0;
        }
        // Visibility keys off raw state values. State 2 shows the percent, progress bar, steps
        // card, note and cancel button and hides the icon. State 3 shows the proxy card, actions,
        // chips and traffic, and state 6 shows the close-ports button.
        boolean definite = s.state == 2;
        boolean connected = s.state == 3;
        GeoIp.show(powerPercent, definite);
        GeoIp.show(powerIcon, !definite);
        GeoIp.show(progress, definite);
        GeoIp.show(stepsCard, definite);
        GeoIp.show(connectingNote, definite);
        GeoIp.show(cancelButton, definite);
        GeoIp.show(closePortsButton, s.state == 6);
        GeoIp.show(proxyCard, connected);
        GeoIp.show(actions, connected);
        GeoIp.show(chips, connected);
        GeoIp.show(traffic, connected);
        if (!connected) {
            // A leak card from a past run must not greet the next connection.
            leakCard.setVisibility(View.GONE);
            // With -1 here, the next nonzero leak total always differs from shownLeaks, so
            // renderLeaks rebuilds the text instead of keeping a stale one.
            shownLeaks = -1;
        }
        // No second tap while Tor is shutting down.
        powerButton.setEnabled(s.state != 4);
        // Each branch sets the title colour here, and it is applied once after the switch.
        int tint = R.color.text;
        // The cases test the ordinal, not the raw state values that the visibility code above
        // compares.
        switch (UnboxedEnums.ordinal(s.state)) {
            case 5:
                powerButton.setBackgroundResource(R.drawable.bg_power_off);
                powerIcon.setColorFilter(activity.getColor(R.color.text_secondary));
                powerButton.setContentDescription(
                        activity.getString(R.string.cd_power_connect));
                statusTitle.setText(R.string.status_paused);
                // The paused branch shows the short text without settings. Otherwise it uses
                // plural quantity 2 when an HTTP port is set: socks 1080 with http 8080 gives
                // "1080, 8080", and http 0 gives quantity 1 with "1080".
                if (s.settings == null) {
                    statusDetail.setText(activity.getString(R.string.status_paused_detail_short));
                } else {
                    int socks = s.settings.socksPort, http = s.settings.httpPort;
                    statusDetail.setText(activity.getResources().getQuantityString(
                            R.plurals.status_paused_detail, http != 0 ? 2 : 1,
                            http != 0 ? socks + ", " + http : String.valueOf(socks)));
                }
                tint = R.color.text;
                break;
            case 1:
                powerButton.setBackgroundResource(R.drawable.bg_power_connecting);
                powerButton.setContentDescription(
                        activity.getString(R.string.cd_power_disconnect));
                // A percent of 42 renders as "42%", since %% is a literal percent sign. The same
                // value drives the bar, the phase text and the step icons.
                powerPercent.setText(String.format(Locale.getDefault(), "%d%%", s.percent));
                progress.setProgress(s.percent);
                statusTitle.setText(R.string.status_connecting);
                statusDetail.setText(activity.getString(phaseText(s.percent)));
                renderSteps(activity, s.percent);
                tint = R.color.text;
                break;
            case 2:
                powerButton.setBackgroundResource(R.drawable.bg_power_on);
                powerIcon.setColorFilter(activity.getColor(R.color.success));
                powerButton.setContentDescription(
                        activity.getString(R.string.cd_power_disconnect));
                // The dormant flag swaps both title and detail for their dormant versions.
                statusTitle.setText(s.dormant ? R.string.status_dormant : R.string.status_connected);
                statusDetail.setText(s.dormant
                        ? R.string.status_dormant_detail : R.string.status_connected_detail);
                // The proxy details refresh only when settings are present; without them the
                // earlier values stay on screen.
                if (s.settings != null) {
                    int socks = s.settings.socksPort, http = s.settings.httpPort;
                    // Loopback addresses are built from the ports; the copy buttons copy exactly
                    // this text.
                    socksValue.setText("127.0.0.1:" + socks);
                    GeoIp.show(httpDivider, http != 0);
                    GeoIp.show(httpRow, http != 0);
                    if (http != 0) httpValue.setText("127.0.0.1:" + http);
                    // The number of password entries picks the text: 0 shows none, 1 shows set,
                    // more uses the plural with the count. The copy button appears only for at
                    // least one entry.
                    int profiles = s.settings.passwords.size();
                    if (profiles == 0) {
                        passwordText.setText(R.string.password_none);
                    } else if (profiles == 1) {
                        passwordText.setText(R.string.password_set);
                    } else {
                        passwordText.setText(activity.getResources().getQuantityString(
                                R.plurals.password_profiles, profiles, profiles));
                    }
                    GeoIp.show(passwordCopy, profiles > 0);
                    GeoIp.show(chipIsolation, s.settings.isolateDest);
                    GeoIp.show(chipBridges, s.settings.useBridges);
                }
                tint = R.color.success;
                break;
            case 3:
                powerButton.setBackgroundResource(R.drawable.bg_power_off);
                powerIcon.setColorFilter(activity.getColor(R.color.text_muted));
                statusTitle.setText(R.string.status_stopping);
                // Cleared so the detail of the previous state does not linger while stopping.
                statusDetail.setText("");
                tint = R.color.text;
                break;
            case 4:
                powerButton.setBackgroundResource(R.drawable.bg_power_failed);
                powerIcon.setColorFilter(activity.getColor(R.color.error));
                powerButton.setContentDescription(
                        activity.getString(R.string.cd_power_connect));
                statusTitle.setText(R.string.status_failed);
                // Failures.message turns the failed status into the detail text.
                statusDetail.setText(Failures.message(activity, s));
                tint = R.color.error;
                break;
            // Any ordinal without a case gets the stopped styling.
            default:
                powerButton.setBackgroundResource(R.drawable.bg_power_off);
                powerIcon.setColorFilter(activity.getColor(R.color.text_secondary));
                powerButton.setContentDescription(
                        activity.getString(R.string.cd_power_connect));
                statusTitle.setText(R.string.status_stopped);
                statusDetail.setText(R.string.status_stopped_detail);
                tint = R.color.text;
                break;
        }
        statusTitle.setTextColor(activity.getColor(tint));
        // Paint the live counters now instead of waiting up to a second for the tick.
        refreshLive();
    }

    /** Refresh the traffic counter, exit-circuit chip, and leak warning. The
     *  circuit query is throttled to every 3 s; the rest is read every tick. */
    public final void refreshLive() {
        // Only state 3 has live data. Without a status, or in any other state, this returns before
        // touching any view.
        if (status == null || status.state != 3) return;
        TorClient client = controller.client;
        TrafficInfo info = null;
        // With no client, info stays null and the traffic text keeps its last value, while the
        // chip and leak card are still rendered.
        if (client != null) {
            TrafficCounter counter = client.trafficCounter;
            // Each counter field is cast to AtomicLong and read with get; only bytesRead and
            // bytesWritten are shown below.
            info = new TrafficInfo(
                    ((AtomicLong) counter.bytesRead).get(),
                    ((AtomicLong) counter.bytesWritten).get(),
                    ((AtomicLong) counter.streamBytesRead).get(),
                    ((AtomicLong) counter.streamBytesWritten).get());
        }
        if (info != null) {
            traffic.setText(activity.getString(R.string.traffic,
                    GeoIp.bytes(info.bytesRead, Locale.getDefault()),
                    GeoIp.bytes(info.bytesWritten, Locale.getDefault())));
        }
        // The chip and leak card repaint on every call; only the circuit query below is throttled.
        renderCircuitChip();
        renderLeaks();
        long now = System.currentTimeMillis();
        // With the last query at 10000 ms, a tick at 12000 skips and one at 13000 queries and
        // stores 13000. A stored 0, set by onShown, onStatus or NewIdentityResult, passes at once.
        // QueryResult kind 0 receives the answer.
        if (shown && now - lastCircuitQuery >= 3000) {
            lastCircuitQuery = now;
            controller.query.execute(new TorController.QueryTask(controller,
                    new QueryResult(this, 0), 1));
        }
    }

    /** Leak count last rendered, so the card text is only rebuilt when it
     *  changes; -1 when nothing is shown. */
    public long shownLeaks = -1;
    /** Refused count last rendered with shownLeaks. */
    public long shownRefused = -1;

    /** Shows the leak card when requests reached the proxy with an address
     *  only, listed per profile, plus the number of refused unsafe requests. */
    private void renderLeaks() {
        // Builds an AddressOnly summary; null statistics count as a zero total, which hides the
        // card.
        ProxyStatistics stats = controller.statistics();
        AddressOnly leaks;
        if (stats == null) {
            leaks = new AddressOnly(0L, 0L, Collections.EMPTY_LIST);
        } else {
            ArrayList<AddressOnly.Entry> byProfile = new ArrayList<>();
            // Entries are raw and cast by hand. Only profiles with at least one address-only
            // request are listed.
            for (Object o : stats.byProfile.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                long requests = ((ProxyStatistics.Counts) entry.getValue()).addressOnlyRequests;
                if (requests > 0) {
                    byProfile.add(new AddressOnly.Entry((String) entry.getKey(), requests));
                }
            }
            // Sorted with RankComparator kind 0 before the list is made unmodifiable and rendered.
            Collections.sort(byProfile, new RankComparator(0));
            ProxyStatistics.Counts total = stats.total;
            // The totals come from stats.total, not from summing the per-profile entries.
            leaks = new AddressOnly(total.addressOnlyRequests, total.refusedUnsafeRequests,
                    Collections.unmodifiableList(byProfile));
        }
        // Card visibility is updated on every call, even when the text below is kept.
        GeoIp.show(leakCard, leaks.total > 0);
        // A total of zero leaves shownLeaks untouched, and an unchanged total and refused count
        // keep the current text.
        if (leaks.total == 0 || leaks.total == shownLeaks && leaks.refused == shownRefused) return;
        shownLeaks = leaks.total;
        shownRefused = leaks.refused;
        // Plural lookup needs an int, so the long total is clamped to Integer.MAX_VALUE and that
        // clamped value is also the shown number.
        int count = (int) Math.min(Integer.MAX_VALUE, leaks.total);
        StringBuilder text = new StringBuilder(activity.getResources().getQuantityString(
                R.plurals.leak_text, count, count));
        StringBuilder who = new StringBuilder();
        // Profiles are joined with list_separator; an empty profile name shows the leak_no_profile
        // label instead.
        for (AddressOnly.Entry p : (List<AddressOnly.Entry>) leaks.byProfile) {
            if (who.length() > 0) who.append(activity.getString(R.string.list_separator));
            who.append(activity.getString(R.string.leak_app_count,
                    p.profile.isEmpty() ? activity.getString(R.string.leak_no_profile) : p.profile,
                    p.count));
        }
        // The per-app section follows a blank line and appears only if at least one profile was
        // listed.
        if (who.length() > 0) {
            text.append("\n\n").append(activity.getString(R.string.leak_by_app, who));
        }
        // The refused line is added only for a positive refused count.
        if (leaks.refused > 0) {
            text.append("\n").append(activity.getString(R.string.leak_refused, leaks.refused));
        }
        leakText.setText(text);
    }

    /**
     * Kind 0 of Poller: it calls refreshLive, then re-posts every second while shown.
     */
    public final Poller tick = new Poller(this, 0);

    /** Marks each bootstrap step done, active or pending for the given percentage. */
    private void renderSteps(Context c, int percent) {
        // below 20%: directory;  below 45%: consensus;  below 80%: descriptors;
        // then circuit;  100: all done.
        int[] stepIds = UnboxedEnums.values(4);
        // Below 100 percent, the active value comes from thresholds 20, 45 and 80: at 50 percent
        // the ladder picks 3. Each step value is then compared with it, smaller giving 1, equal 2
        // and larger 3. At 100 percent or more every step gets 1.
        for (int i = 0; i < stepIds.length; i++) {
            ImageView icon = steps[i].findViewById(R.id.step_icon);
            TextView text = steps[i].findViewById(R.id.step_text);
            // 1 = done, 2 = active, 3 = pending
            int state;
            if (percent >= 100) {
                state = 1;
            } else {
                int active = UnboxedEnums.ordinal(
                        percent < 20 ? 1 : percent < 45 ? 2 : percent < 80 ? 3 : 4);
                // Both sides pass through UnboxedEnums.ordinal, so the comparison uses the same
                // terms.
                int step = UnboxedEnums.ordinal(stepIds[i]);
                state = step < active ? 1 : step == active ? 2 : 3;
            }
            // The ordinal of state picks the look: case 0 a success check, case 1 an accent icon
            // with bold text, anything else a muted pending icon.
            switch (UnboxedEnums.ordinal(state)) {
                case 0:
                    icon.setImageResource(R.drawable.ic_check);
                    icon.setColorFilter(c.getColor(R.color.success));
                    icon.setContentDescription(c.getString(R.string.cd_step_done));
                    text.setTextColor(c.getColor(R.color.text));
                    text.setTypeface(null, android.graphics.Typeface.NORMAL);
                    break;
                case 1:
                    icon.setImageResource(R.drawable.ic_step_active);
                    icon.setColorFilter(c.getColor(R.color.accent));
                    icon.setContentDescription(c.getString(R.string.cd_step_active));
                    text.setTextColor(c.getColor(R.color.text));
                    text.setTypeface(null, android.graphics.Typeface.BOLD);
                    break;
                default:
                    icon.setImageResource(R.drawable.ic_step_pending);
                    icon.setColorFilter(c.getColor(R.color.text_muted));
                    icon.setContentDescription(c.getString(R.string.cd_step_pending));
                    text.setTextColor(c.getColor(R.color.text_muted));
                    text.setTypeface(null, android.graphics.Typeface.NORMAL);
                    break;
            }
        }
    }

    /** The bootstrap phase text for a bootstrap percentage. */
    private static int phaseText(int percent) {
        // The ladder takes the highest threshold reached: 47 gives 7, 4 gives 1 and 100 or more
        // gives 11. The ordinal of that value selects the string, and any ordinal without a case
        // returns phase_starting.
        switch (UnboxedEnums.ordinal(percent >= 100 ? 11
                : percent >= 90 ? 10
                : percent >= 80 ? 9
                : percent >= 50 ? 8
                : percent >= 45 ? 7
                : percent >= 35 ? 6
                : percent >= 25 ? 5 : percent >= 20 ? 4 : percent >= 10 ? 3 : percent >= 5 ? 2 : 1)) {
            case 1: return R.string.phase_connecting_directory;
            case 2: return R.string.phase_encrypting_directory;
            case 3: return R.string.phase_requesting_consensus;
            case 4: return R.string.phase_loading_consensus;
            case 5: return R.string.phase_loading_keys;
            case 6: return R.string.phase_requesting_descriptors;
            case 7: return R.string.phase_loading_descriptors;
            case 8: return R.string.phase_connecting_relay;
            case 9: return R.string.phase_building_circuit;
            case 10: return R.string.phase_done;
            default: return R.string.phase_starting;
        }
    }

    /**
     * The chip stays hidden while exitCircuits is -1, which onStatus sets whenever the state is
     * not 3; the plural quantity and the shown number are both the count.
     */
    public final void renderCircuitChip() {
        GeoIp.show(chipCircuits, exitCircuits >= 0);
        if (exitCircuits >= 0) {
            chipCircuits.setText(activity.getResources().getQuantityString(
                    R.plurals.chip_circuits, exitCircuits, exitCircuits));
        }
    }

    /**
     * Self-re-posting runnable: kind 0 polls a HomePage, any other kind a CircuitsPage. Each run
     * does its work first and re-schedules only while that page's shown flag is set, so clearing
     * shown ends the chain after the current run.
     */
    public static final class Poller implements Runnable {
        public final int kind;
        public final MainActivity.Page page;

        public Poller(MainActivity.Page page, int kind) {
            this.kind = kind;
            this.page = page;
        }

        @Override
        public final void run() {
            switch (this.kind) {
                case 0:
                    HomePage page = (HomePage) this.page;
                    page.refreshLive();
                    if (page.shown) {
                        // The home page polls every second, the circuits page below every two
                        // seconds.
                        page.handler.postDelayed(this, 1000L);
                        return;
                    }
                    return;
                default:
                    CircuitsPage circuitsPage = (CircuitsPage) this.page;
                    circuitsPage.query();
                    if (circuitsPage.shown) {
                        circuitsPage.handler.postDelayed(this, 2000L);
                        return;
                    }
                    return;
            }
        }
    }

    /**
     * Click actions on MainActivity chosen by kind. HomePage uses 0, 3, 4, 5 and 6, CircuitsPage 1
     * and 2, and the tab bar 7, 8 and 9; any kind without a case sends RESTART.
     */
    public static final class PageLink implements View.OnClickListener {
        public final int kind;
        public final MainActivity activity;

        public PageLink(MainActivity mainActivity, int kind) {
            this.kind = kind;
            this.activity = mainActivity;
        }

        /**
         * Kinds 0, 1 and 9 all switch to tab 2, and kinds 5 and 8 to tab 1.
         */
        @Override
        public final void onClick(View view) {
            switch (this.kind) {
                case 0:
                    this.activity.showTab(2);
                    return;
                case 1:
                    this.activity.showTab(2);
                    return;
                case 2:
                    this.activity.startActivity(new Intent(this.activity, GuardsActivity.class));
                    return;
                case 3: {
                    // keep_ports defaults to true: cancelling then pauses, keeping the ports, and
                    // otherwise stops the service, the same choice the power button makes.
                    if (new Prefs(this.activity).sp.getBoolean("keep_ports", true)) {
                        TorService.send(this.activity, "org.tellerex.rakkyo.action.PAUSE");
                        return;
                    } else {
                        TorService.stop(this.activity);
                        return;
                    }
                }
                case 4:
                    TorService.stop(this.activity);
                    return;
                case 5:
                    this.activity.showTab(1);
                    return;
                case 6:
                    this.activity.startActivity(new Intent(this.activity, GuideActivity.class));
                    return;
                case 7: {
                    this.activity.showTab(0);
                    return;
                }
                case 8: {
                    this.activity.showTab(1);
                    return;
                }
                case 9: {
                    this.activity.showTab(2);
                    return;
                }
                // Kinds without a case send the RESTART action.
                default:
                    TorService.send(this.activity, "org.tellerex.rakkyo.action.RESTART");
                    return;
            }
        }
    }

    /**
     * Kind 0 is the power button, kinds 1 and 2 copy proxy addresses, and any other kind requests
     * a new identity.
     */
    public static final class ButtonClick implements View.OnClickListener {
        public final int kind;
        public final HomePage page;
        public final MainActivity activity;

        public ButtonClick(HomePage page, MainActivity mainActivity, int kind) {
            this.kind = kind;
            this.page = page;
            this.activity = mainActivity;
        }

        @Override
        public final void onClick(View view) {
            switch (this.kind) {
                case 0: {
                    TorController.Status status = page.status;
                    // A tap before the first status is ignored.
                    if (status == null) {
                        return;
                    }
                    int ordinal = UnboxedEnums.ordinal(status.state);
                    // Ordinals 1 and 2 pause or stop. Only ordinals 0, 4 and 5 start; any other
                    // ordinal ignores the tap.
                    if (ordinal == 1 || ordinal == 2) {
                        // Pause keeps the ports bound unless the user turned that off.
                        if (new Prefs(activity).sp.getBoolean("keep_ports", true)) {
                            TorService.send(activity, "org.tellerex.rakkyo.action.PAUSE");
                            return;
                        }
                        TorService.stop(activity);
                        return;
                    }
                    if (ordinal != 0 && ordinal != 4 && ordinal != 5) {
                        return;
                    }
                    // The first start asks once for permission to post notifications.
                    SharedPreferences sp = new Prefs(activity).sp;
                    // Runs only on API 33 and above, where POST_NOTIFICATIONS is a runtime
                    // permission. The flag is written before requesting, so the user is asked once
                    // whatever they answer; the request code is 1.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && !sp.getBoolean("asked_notifications", false)
                            && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                                    != PackageManager.PERMISSION_GRANTED) {
                        sp.edit().putBoolean("asked_notifications", true).apply();
                        activity.requestPermissions(
                                new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 1);
                    }
                    // START is sent at once, without waiting for the permission answer.
                    TorService.send(activity, "org.tellerex.rakkyo.action.START");
                    return;
                }
                case 1:
                    // Address copies pass false as the last argument of GeoIp.copy, while password
                    // copies pass true.
                    GeoIp.copy(activity, activity.getString(R.string.clip_label_address),
                            page.socksValue.getText().toString(), false);
                    return;
                case 2:
                    GeoIp.copy(activity, activity.getString(R.string.clip_label_address),
                            page.httpValue.getText().toString(), false);
                    return;
                default: {
                    // The button is disabled until NewIdentityResult re-enables it, so taps during
                    // a pending request do nothing.
                    page.newIdentityButton.setEnabled(false);
                    TorController controller = page.controller;
                    // QueryTask kind 0 runs on the control executor, not on the query executor
                    // used for circuit counts.
                    controller.control.execute(new TorController.QueryTask(controller,
                            new NewIdentityResult(page, activity), 0));
                    return;
                }
            }
        }
    }

    /**
     * Kind 0 copies HomePage passwords, kind 1 finishes a GuardsActivity, and any other kind
     * switches the page's activity to tab 2.
     */
    public static final class ClickAction implements View.OnClickListener {
        public final int kind;
        public final Object target;

        public ClickAction(Object target, int kind) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public final void onClick(View view) {
            switch (this.kind) {
                case 0: {
                    HomePage page = (HomePage) this.target;
                    Context context = page.activity;
                    TorController.Status status = page.status;
                    // A null status or settings, or an empty password map, returns without any
                    // action.
                    Prefs.Snapshot snapshot = status == null ? null : status.settings;
                    if (snapshot != null) {
                        Map passwords = snapshot.passwords;
                        if (!passwords.isEmpty()) {
                            // The labels and the DialogChoice both use this one list, so the
                            // dialog's item index i names the same entry that gets copied.
                            ArrayList entries = new ArrayList(passwords.entrySet());
                            if (entries.size() == 1) {
                                // A single profile is copied directly, with no dialog.
                                GeoIp.copy(context, context.getString(R.string.clip_label_password), (String) ((Map.Entry) entries.get(0)).getValue(), true);
                            } else {
                                // Several profiles: let the user pick which password to copy.
                                int size = entries.size();
                                String[] labels = new String[size];
                                for (int i = 0; i < size; i++) {
                                    labels[i] = (String) ((Map.Entry) entries.get(i)).getKey();
                                }
                                // The cancel button has a null listener, so it only dismisses the
                                // dialog.
                                new AlertDialog.Builder(context).setTitle(R.string.cd_copy_password).setItems(labels, new DialogChoice(page, entries, 0)).setNegativeButton(android.R.string.cancel, null).show();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                case 1: {
                    GuardsActivity activity = (GuardsActivity) this.target;
                    activity.finish();
                    return;
                }
                default:
                    ((MainActivity.Page) this.target).activity.showTab(2);
                    return;
            }
        }
    }

    /**
     * Kind 0 counts exit circuits for HomePage; any other kind renders the guard list into a
     * GuardsActivity.
     */
    public static final class QueryResult implements TorController.Callback {
        public final int kind;
        public final Object target;

        public QueryResult(Object target, int kind) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public final void onResult(Object result) {
            switch (this.kind) {
                case 0: {
                    HomePage page = (HomePage) this.target;
                    List circuits = (List) result;
                    Iterator it = circuits.iterator();
                    int count = 0;
                    // Count the built exit circuits.
                    while (it.hasNext()) {
                        CircuitInfo circuit = (CircuitInfo) it.next();
                        // Only circuits whose purpose is GENERAL and whose state is OPEN count:
                        // three such circuits plus one of another state give 3.
                        if (circuit.purpose == CircuitInfo.Purpose.GENERAL && circuit.state == CircuitInfo.State.OPEN) {
                            count++;
                        }
                    }
                    // The chip is repainted right away rather than on the next tick.
                    page.exitCircuits = count;
                    page.renderCircuitChip();
                    return;
                }
                default: {
                    GuardsActivity activity = (GuardsActivity) this.target;
                    List guards = (List) result;
                    // The result can arrive after the activity started closing; returning here
                    // leaves its views alone.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    ViewGroup list = activity.findViewById(R.id.guard_list);
                    // The list is rebuilt from scratch on each result so rows do not pile up, and
                    // the empty placeholder is shown when there are no guards.
                    list.removeAllViews();
                    GeoIp.show(activity.findViewById(R.id.guards_empty), guards.isEmpty());
                    LayoutInflater inflater = activity.getLayoutInflater();
                    Iterator it = guards.iterator();
                    while (it.hasNext()) {
                        GuardInfo guard = (GuardInfo) it.next();
                        // Inflated without attaching so the row can be filled first; addView
                        // attaches it at the end.
                        View row = inflater.inflate(R.layout.item_guard, list, false);
                        RelayInfo relay = guard.relay;
                        String nickname = relay.nickname;
                        ((TextView) row.findViewById(R.id.guard_name)).setText(nickname == null ? activity.getString(R.string.guard_no_name) : nickname);
                        ((TextView) row.findViewById(R.id.guard_fingerprint)).setText(formatFingerprint(relay.fingerprint));
                        String countryCode = relay.countryCode;
                        TextView country = row.findViewById(R.id.guard_country);
                        // A null or "??" code shows the unknown text; otherwise the country name
                        // in the default locale is followed by the code, as in "Name (XX)".
                        if (countryCode == null || "??".equals(countryCode)) {
                            country.setText(activity.getString(R.string.country_unknown));
                        } else {
                            String countryName = new Locale("", countryCode).getDisplayCountry();
                            country.setText(countryName + " (" + countryCode + ")");
                        }
                        TextView reachabilityView = row.findViewById(R.id.guard_reachability);
                        // Ordinal 0 shows reachable in green and ordinal 1 unreachable in red; any
                        // other ordinal keeps the untried text on the chip colour.
                        int ordinal = UnboxedEnums.ordinal(guard.reachability);
                        int reachTextRes = R.string.guard_untried;
                        int reachColorRes = R.color.text_tertiary;
                        int reachBgRes = R.color.chip;
                        if (ordinal != 0) {
                            if (ordinal == 1) {
                                reachTextRes = R.string.guard_unreachable;
                                reachColorRes = R.color.error;
                                reachBgRes = R.color.error_soft;
                            }
                        } else {
                            reachTextRes = R.string.guard_reachable;
                            reachColorRes = R.color.success;
                            reachBgRes = R.color.success_soft;
                        }
                        reachabilityView.setText(reachTextRes);
                        reachabilityView.setTextColor(activity.getColor(reachColorRes));
                        // mutate gives this row's background its own state, so tinting it leaves
                        // the backgrounds of other rows unchanged.
                        Drawable background = reachabilityView.getBackground().mutate();
                        background.setTint(activity.getColor(reachBgRes));
                        List<String> flags = new ArrayList<>();
                        if (guard.primary) {
                            flags.add(activity.getString(R.string.guard_primary));
                        }
                        if (guard.confirmed) {
                            flags.add(activity.getString(R.string.guard_confirmed));
                        }
                        if (!guard.listed) {
                            flags.add(activity.getString(R.string.guard_unlisted));
                        }
                        // confirmedOn is preferred and sampledOn is the fallback; with neither
                        // date no sampled flag is added.
                        Date month = GuardInfo.copy(guard.confirmedOn);
                        if (month == null) {
                            month = GuardInfo.copy(guard.sampledOn);
                        }
                        if (month != null) {
                            // The best year and abbreviated-month pattern for the default locale.
                            String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yMMM");
                            flags.add(activity.getString(R.string.guard_sampled,
                                    new SimpleDateFormat(pattern, Locale.getDefault()).format(month)));
                        }
                        String flagText = "";
                        // Flags are joined with " · ": primary and confirmed give "primary ·
                        // confirmed" in their localized wording.
                        for (String flag : flags) {
                            flagText += (flagText.length() > 0 ? " · " : "") + flag;
                        }
                        ((TextView) row.findViewById(R.id.guard_flags)).setText(flagText);
                        list.addView(row);
                    }
                    return;
                }
            }
        }

        /** Upper-case groups of four, continued on a second line after twenty characters. */
        private static String formatFingerprint(String fingerprint) {
            // A null fingerprint gives an empty string.
            if (fingerprint == null) {
                return "";
            }
            String upper = fingerprint.toUpperCase(Locale.ROOT);
            StringBuilder builder = new StringBuilder();
            // A 40-character input gives ten groups of four. Groups 1–5 are separated by spaces,
            // the sixth starts after a newline because it begins at index 20, and a short tail
            // forms its own last group.
            for (int start = 0; start < upper.length(); start += 4) {
                if (start > 0) {
                    builder.append(start == 20 ? '\n' : ' ');
                }
                builder.append(upper, start, Math.min(upper.length(), start + 4));
            }
            return builder.toString();
        }
    }

    /**
     * Re-enables the new-identity button, shows a toast from Failures.message for the Long result
     * and resets the circuit-query throttle.
     */
    public static final class NewIdentityResult implements TorController.Callback {
        public final HomePage page;
        public final MainActivity activity;

        public NewIdentityResult(HomePage page, MainActivity mainActivity) {
            this.page = page;
            this.activity = mainActivity;
        }

        @Override
        public final void onResult(Object value) {
            Long result = (Long) value;
            page.newIdentityButton.setEnabled(true);
            Toast.makeText(activity, Failures.message(activity, result), Toast.LENGTH_SHORT).show();
            // Query the new circuits on the next tick.
            page.lastCircuitQuery = 0L;
        }
    }

    /**
     * Kind 0 copies the HomePage password chosen by index from the shared entry list; any other
     * kind handles a SettingsPage profile menu.
     */
    public static final class DialogChoice implements DialogInterface.OnClickListener {
        public final int kind;
        public final MainActivity.Page page;
        public final Object value;

        public DialogChoice(MainActivity.Page page, Object value, int kind) {
            this.kind = kind;
            this.page = page;
            this.value = value;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            switch (this.kind) {
                case 0: {
                    HomePage page = (HomePage) this.page;
                    ArrayList passwords = (ArrayList) this.value;
                    Context activity = page.activity;
                    GeoIp.copy(activity, activity.getString(R.string.clip_label_password), (String) ((Map.Entry) passwords.get(i)).getValue(), true);
                    return;
                }
                default: {
                    SettingsPage page = (SettingsPage) this.page;
                    Profiles.Profile profile = (Profiles.Profile) this.value;
                    String name = profile.name;
                    Context activity = page.activity;
                    // Item 0 copies the password and item 1 asks to renew through DeferredAction
                    // kind 1. Any other item asks to delete through kind 2, unless only one
                    // profile remains, in which case confirmNoPassword runs instead.
                    if (i == 0) {
                        GeoIp.copy(activity, activity.getString(R.string.clip_label_password), profile.password, true);
                        return;
                    } else if (i != 1) {
                        if (page.prefs.getProfiles().size() == 1) {
                            page.confirmNoPassword();
                            return;
                        } else {
                            page.confirm(R.string.profile_delete, activity.getString(R.string.profile_delete_message, name), new UiUtil.DeferredAction(page, profile, 2));
                            return;
                        }
                    } else {
                        page.confirm(R.string.profile_renew, activity.getString(R.string.profile_renew_message, name), new UiUtil.DeferredAction(page, profile, 1));
                        return;
                    }
                }
            }
        }
    }
}
