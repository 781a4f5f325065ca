/*
 * Shows the live Tor circuits and whether the primary entry guards answer, while the page is
 * visible and Tor is connected (state 3). onStatus keeps the latest status and either clears the
 * page or, if shown, calls query; onShown restarts the poller and onHidden cancels it. query
 * submits two tasks on the controller's query executor, kind 1 for circuits and kind 2 for sampled
 * guards, whose callbacks redraw the circuit cards and the guard card. The fields status, shown
 * and shownKey are shared by these paths; each callback checks status again before drawing.
 */
package org.tellerex.rakkyo;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.orchid.CircuitInfo;
import com.cyrolor.orchid.GuardInfo;
import com.cyrolor.orchid.RelayInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Circuit inspector: the live circuits and whether the entry guards can be reached. */
public final class CircuitsPage extends MainActivity.Page {
    public final TorController controller;
    public final LinearLayout list;
    public final TextView empty;
    public final View guardCard;
    public final TextView guardSummary;
    public final View guardBlocked;
    // The key of the list on screen, so an unchanged list is not rebuilt.
    public String shownKey = "";
    /**
     * Latest status from onStatus. query, both result callbacks and roleLabel read it, so the
     * first hop's label follows the bridge setting at the time the cards are drawn.
     */
    public TorController.Status status;
    /**
     * True between onShown and onHidden; onStatus only starts a query while this is set.
     */
    public boolean shown;

    /**
     * Removing poll from this handler drops any run of it already queued here, so showing or
     * hiding the page never leaves a stale one pending.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final HomePage.Poller poll = new HomePage.Poller(this, 1);

    public CircuitsPage(MainActivity activity) {
        super(activity, R.layout.page_circuits);
        this.controller = TorController.get(activity);
        header(R.string.circuits_title, R.string.circuits_subtitle);

        list = view.findViewById(R.id.circuit_list);
        empty = view.findViewById(R.id.circuits_empty);
        guardCard = view.findViewById(R.id.guard_card);
        guardSummary = view.findViewById(R.id.guard_summary);
        guardBlocked = view.findViewById(R.id.guard_blocked);

        view.findViewById(R.id.guard_set_up_bridges)
            .setOnClickListener(new HomePage.PageLink(activity, 1));
        view.findViewById(R.id.guard_details)
            .setOnClickListener(new HomePage.PageLink(activity, 2));
    }

    /**
     * Any state other than 3 wipes the page at once. A connected status triggers a fresh query
     * only while the page is visible.
     */
    @Override public void onStatus(TorController.Status status) {
        this.status = status;
        // State 3: connected.
        if (status.state != 3) {
            list.removeAllViews();
            // Clearing the key makes the next connected result rebuild the cards even if it
            // matches what was drawn before the disconnect.
            shownKey = "";
            empty.setText(R.string.circuits_not_connected);
            GeoIp.show(empty, true);
            guardCard.setVisibility(View.GONE);
        } else if (shown) {
            query();
        }
    }

    @Override public void onShown() {
        shown = true;
        handler.removeCallbacks(poll);
        // Runs the poller now rather than waiting for its first delay, so the page fills as soon
        // as it appears.
        poll.run();
    }

    @Override public void onHidden() {
        shown = false;
        handler.removeCallbacks(poll);
    }

    public void query() {
        // Without a connected status there is nothing to ask Tor, so neither task is submitted.
        if (status == null || status.state != 3)
            return;
        // Query kind 1: circuits.
        controller.query.execute(new TorController.QueryTask(controller, new TorController.Callback() {
            @Override public void onResult(Object result) {
                List<CircuitInfo> circuits = (List) result;
                MainActivity a = activity;
                LinearLayout container = list;
                TextView emptyView = empty;
                    // The status can change between submitting the task and getting its result; if
                    // Tor dropped meanwhile, onStatus has already shown the not-connected state
                    // and this result must not draw over it.
                    if (status == null || status.state != 3)
                        return;
                    List<CircuitInfo> active = new ArrayList();
                    for (CircuitInfo info : circuits) {
                        // Closed and failed circuits carry no traffic, so only building, open and
                        // closing ones stay.
                        if (info.state == CircuitInfo.State.CLOSED
                            || info.state == CircuitInfo.State.FAILED
                            // Directory circuits are not listed.
                            || info.purpose == CircuitInfo.Purpose.DIRECTORY)
                            continue;
                        active.add(info);
                    }
                    // Sorting before the cap keeps the 12 best-ranked circuits: with 15 active
                    // ones, the three with the highest rank, for example internal or directory
                    // ones, are the ones cut.
                    Collections.sort(active, ORDER);
                    if (active.size() > 12)
                        active.subList(12, active.size()).clear();
                    // Signature of what is actually drawn: only rebuild the
                    // cards when something changed.
                    StringBuilder key = new StringBuilder();
                    for (CircuitInfo info : active) {
                        // The key records only what the cards show. Age goes in as whole minutes
                        // plus a dirty flag: 0 and 30 dirty seconds both give minute 0 but differ
                        // in the flag, which switches the detail line to the new-age text, while
                        // 59 and 60 seconds give minutes 0 and 1.
                        key.append(info.purpose).append(info.state)
                           .append(info.streamCount).append(info.isolated)
                           .append(info.secondsDirty > 0)
                           .append(Math.max(0, info.secondsDirty) / 60); // minutes,
                        // not seconds: the age shown changes once a minute, the label once dirty.
                        for (RelayInfo relay : info.path)
                            key.append(relay.countryCode);
                        key.append('|');
                    }
                    // Set before the key check, because an empty list gives the key "" and returns
                    // early when nothing was drawn before; the empty text must still replace the
                    // not-connected message.
                    GeoIp.show(emptyView, active.isEmpty());
                    emptyView.setText(R.string.circuits_none);
                    if (key.toString().equals(shownKey))
                        return;
                    shownKey = key.toString();
                    // Cards are rebuilt from scratch rather than updated in place; the key check
                    // above keeps this to real changes.
                    container.removeAllViews();
                    LayoutInflater inflater = a.getLayoutInflater();
                    for (CircuitInfo info : active) {
                        View row = inflater.inflate(R.layout.item_circuit,
                            container, false);

                        TextView purpose = row.findViewById(R.id.circuit_purpose);
                        purpose.setText(purposeLabel(info));

                        TextView stateChip = row.findViewById(R.id.circuit_state);
                        int label;
                        int tint;
                        int chip;
                        // Building and closing each get their own chip; any other state reads as
                        // in use if it carries streams, ready if not.
                        switch (info.state) {
                            case BUILDING:
                                label = R.string.state_building;
                                tint = R.color.accent;
                                chip = R.color.accent_soft;
                                break;
                            case CLOSING:
                                label = R.string.state_closing;
                                tint = R.color.text_muted;
                                chip = R.color.chip;
                                break;
                            default:
                                if (info.streamCount > 0) {
                                    label = R.string.state_in_use;
                                    tint = R.color.success;
                                    chip = R.color.success_soft;
                                } else {
                                    label = R.string.state_ready;
                                    tint = R.color.text_tertiary;
                                    chip = R.color.chip;
                                }
                                break;
                        }
                        stateChip.setText(label);
                        stateChip.setTextColor(a.getColor(tint));
                        // mutate gives this chip its own drawable state, so the tint does not
                        // spread to other chips sharing the same background.
                        stateChip.getBackground().mutate()
                            .setTint(a.getColor(chip));

                        ViewGroup hops = row.findViewById(R.id.circuit_hops);
                        List<RelayInfo> path = info.path;
                        // Read the path to TalkBack as a whole, and hide its parts.
                        StringBuilder pathDesc =
                            new StringBuilder(a.getString(R.string.cd_path));
                        // Each hop adds a role and country cell and appends the same to the spoken
                        // path description.
                        for (int i = 0; i < path.size(); i++) {
                            View hop = inflater.inflate(R.layout.item_hop, hops,
                                false);
                            String role = a.getString(roleLabel(info.purpose, i,
                                path.size()));
                            String cc = path.get(i).countryCode;
                            ((TextView) hop.findViewById(R.id.hop_role))
                                .setText(role);
                            ((TextView) hop.findViewById(R.id.hop_cc))
                                .setText(cc == null ? "??" : cc);
                            hops.addView(hop);
                            // The spoken country is the display name of a two-letter code in the
                            // default locale, for example "DE" as "Germany" in English; null,
                            // other lengths and "??" read as unknown.
                            pathDesc.append(", ").append(role).append(' ')
                                .append(cc == null || cc.length() != 2
                                        || "??".equals(cc) ? a.getString(
                                        R.string.country_unknown)
                                    : new Locale("", cc)
                                        .getDisplayCountry());
                            // Chevrons go only between hops, so a 3-hop path holds 5 children:
                            // hop, chevron, hop, chevron, hop.
                            if (i < path.size() - 1) {
                                ImageView chevron = new ImageView(a);
                                chevron.setImageResource(
                                    R.drawable.ic_chevron_right);
                                chevron.setColorFilter(a.getColor(
                                    R.color.text_muted));
                                // Decorative: the hops already say where the
                                // traffic goes.
                                chevron.setImportantForAccessibility(
                                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                LinearLayout.LayoutParams lp =
                                    new LinearLayout.LayoutParams(
                                        GeoIp.dp(a, 14), GeoIp.dp(a, 14));
                                lp.setMarginStart(GeoIp.dp(a, 4));
                                lp.setMarginEnd(GeoIp.dp(a, 4));
                                hops.addView(chevron, lp);
                            }
                        }
                        // With every child hidden from TalkBack and the group focusable, the whole
                        // path is read once from this description.
                        hops.setContentDescription(pathDesc);
                        // The path reads as one phrase; TalkBack must not
                        // wander into the hops one by one.
                        for (int i = 0; i < hops.getChildCount(); i++)
                            hops.getChildAt(i).setImportantForAccessibility(
                                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                        hops.setFocusable(true);

                        TextView detail = row.findViewById(R.id.circuit_detail);
                        // The detail line is made of optional pieces joined with " · "; if none
                        // apply, it is left empty.
                        List<String> bits = new ArrayList();
                        if (info.streamCount > 0)
                            bits.add(a.getResources().getQuantityString(
                                R.plurals.circuit_streams, info.streamCount,
                                info.streamCount));
                        if (info.isolated)
                            bits.add(a.getString(R.string.circuit_isolated));
                        // Dirty seconds become whole minutes: 45 gives 0, shown as new, and 150
                        // gives 2, shown through the plural. An open circuit that was never used
                        // and has no streams is marked unused instead.
                        if (info.secondsDirty > 0) {
                            int min = Math.max(0, info.secondsDirty) / 60;
                            bits.add(min >= 1
                                ? a.getResources().getQuantityString(
                                    R.plurals.circuit_age, min, min)
                                : a.getString(R.string.circuit_age_new));
                        } else if (info.streamCount == 0
                                && info.state == CircuitInfo.State.OPEN) {
                            // Ready but idle: waiting for the next site.
                            bits.add(a.getString(R.string.circuit_unused));
                        }
                        // All three onion-service purposes get the same extra note; other purposes
                        // add nothing.
                        switch (info.purpose) {
                            case HS_CLIENT_HSDIR:
                            case HS_CLIENT_INTRO:
                            case HS_CLIENT_REND:
                                bits.add(a.getString(
                                    R.string.circuit_onion_hidden));
                                break;
                        }
                        StringBuilder line = new StringBuilder();
                        for (String bit : bits) {
                            if (line.length() > 0) line.append(" · ");
                            line.append(bit);
                        }
                        detail.setText(line.toString());

                        container.addView(row);
                    }
                }
            }, 1));

        // Entry guards: whether Tor can reach any of its primary guards.
        // Query kind 2: sampled guards.
        controller.query.execute(new TorController.QueryTask(controller, new TorController.Callback() {
            // Draws the guard card from the sampled guards, counting only primary ones.
            @Override public void onResult(Object result) {
                List<GuardInfo> guards = (List) result;
                MainActivity a = activity;
                TextView summary = guardSummary;
                    if (status == null || status.state != 3)
                        return;
                    GeoIp.show(guardCard, true);
                    int picked = 0;
                    int reachable = 0;
                    int blocked = 0;
                    // A guard neither UP nor DOWN counts toward picked only, which is why some
                    // states end in the unknown label.
                    for (GuardInfo g : guards) {
                        if (!g.primary) continue;
                        picked++;
                        if (g.reachability == GuardInfo.Reachability.UP)
                            reachable++;
                        else if (g.reachability
                                == GuardInfo.Reachability.DOWN)
                            blocked++;
                    }
                    boolean bridges = status.settings != null
                        && status.settings.useBridges;
                    // All-down needs at least one primary guard and every one of them DOWN: 3
                    // primary with 3 DOWN gives true, but 3 primary with 2 DOWN and 1 neither UP
                    // nor DOWN gives false, and with none UP the card falls to unknown.
                    boolean allDown = !bridges && picked > 0
                        && blocked == picked;
                    int label;
                    int tint;
                    int chip;
                    // The order decides the label: bridges win over every guard count, and no
                    // primary guards is tested before all-down or reachable.
                    if (bridges) {
                        label = R.string.guards_bridges;
                        tint = R.color.text_tertiary;
                        chip = R.color.chip;
                    } else if (picked == 0) {
                        label = R.string.guards_none;
                        tint = R.color.text_tertiary;
                        chip = R.color.chip;
                    } else if (allDown) {
                        label = R.string.guards_unreachable;
                        tint = R.color.error;
                        chip = R.color.error_soft;
                    } else if (reachable > 0) {
                        label = R.string.guards_ok;
                        tint = R.color.success;
                        chip = R.color.success_soft;
                    } else {
                        label = R.string.guards_unknown;
                        tint = R.color.text_tertiary;
                        chip = R.color.chip;
                    }
                    summary.setText(label);
                    summary.setTextColor(a.getColor(tint));
                    summary.getBackground().mutate()
                        .setTint(a.getColor(chip));
                    // The blocked notice and its links appear only in the all-down case, never
                    // when bridges are on.
                    GeoIp.show(guardBlocked, allDown);
            }
        }, 2));
    }

    // ---- presentation --------------------------------------------------

    /** What a circuit is for, in plain words instead of Tor's own enum names. */
    private static int purposeLabel(CircuitInfo info) {
        // General circuits split three ways, as in RankComparator.rank: streams mean in use,
        // otherwise dirty seconds mean idle, otherwise spare. Every purpose not listed, directory
        // included, gets the directory label.
        switch (info.purpose) {
            case GENERAL:
                return info.streamCount > 0
                    ? R.string.purpose_exit
                    : info.secondsDirty > 0 ? R.string.purpose_exit_idle
                    : R.string.purpose_exit_spare;
            case INTERNAL:
                return R.string.purpose_internal;
            case HS_CLIENT_HSDIR:
                return R.string.purpose_hsdir;
            case HS_CLIENT_INTRO:
                return R.string.purpose_intro;
            case HS_CLIENT_REND:
                return R.string.purpose_onion;
            default:
                return R.string.purpose_directory;
        }
    }

    /**
     * Picks a hop's label from its place in the path. Hop 0 is bridge or guard by the current
     * status. The last hop is exit for general and rendezvous for onion circuits, but only in
     * paths of 3 or more; all others are middle. A general 3-hop path reads guard, middle, exit;
     * an internal one reads guard, middle, middle; in a 2-hop path the second hop is middle.
     */
    private int roleLabel(CircuitInfo.Purpose purpose, int index, int size) {
        // The first hop is the bridge when bridges are on, the guard otherwise.
        if (index == 0) {
            TorController.Status current = status;
            return current != null && current.settings != null
                && current.settings.useBridges
                ? R.string.hop_bridge : R.string.hop_guard;
        }
        boolean last = index == size - 1 && size >= 3;
        if (last) {
            if (purpose == CircuitInfo.Purpose.GENERAL)
                return R.string.hop_exit;
            if (purpose == CircuitInfo.Purpose.HS_CLIENT_REND)
                return R.string.hop_rendezvous;
        }
        return R.string.hop_middle;
    }

    /** Circuits by {@link RankComparator#rank}: onion and busy exit circuits first. */
    public static final RankComparator ORDER = new RankComparator(3);

}
