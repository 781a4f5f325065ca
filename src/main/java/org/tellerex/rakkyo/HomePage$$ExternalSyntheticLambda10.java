package org.tellerex.rakkyo;

import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrolor.orchid.CircuitInfo;
import com.cyrolor.orchid.CircuitInfo$State$EnumUnboxingLocalUtility;
import com.cyrolor.orchid.GuardInfo;
import com.cyrolor.orchid.RelayInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Query callbacks: kind 0 counts exit circuits for HomePage, and any other kind fills the guard
 * list of GuardsActivity.
 */
public final /* synthetic */ class HomePage$$ExternalSyntheticLambda10 implements TorController$Callback {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ HomePage$$ExternalSyntheticLambda10(Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // org.tellerex.rakkyo.TorController$Callback
    public final void onResult(Object obj) {
        switch (this.$r8$classId) {
            case 0: {
                HomePage page = (HomePage) this.f$0;
                List circuits = (List) obj;
                Iterator it = circuits.iterator();
                // An empty list counts 0, which still shows the chip.
                int count = 0;
                // Count the built exit circuits.
                while (it.hasNext()) {
                    CircuitInfo circuit = (CircuitInfo) it.next();
                    if (circuit.purpose == CircuitInfo.Purpose.GENERAL && circuit.state == CircuitInfo.State.OPEN) {
                        count++;
                    }
                }
                page.exitCircuits = count;
                page.renderCircuitChip();
                return;
            }
            default: {
                GuardsActivity activity = (GuardsActivity) this.f$0;
                List guards = (List) obj;
                int clinit = GuardsActivity.$r8$clinit;
                // The answer can arrive after the activity closed; its views are not touched then.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                ViewGroup list = (ViewGroup) activity.findViewById(R.id.guard_list);
                // Cleared first, so each answer replaces the rows instead of adding to them.
                list.removeAllViews();
                // The empty note shows only when no guards came back.
                GeoIp.show(activity.findViewById(R.id.guards_empty), guards.isEmpty());
                LayoutInflater inflater = activity.getLayoutInflater();
                Iterator it = guards.iterator();
                while (it.hasNext()) {
                    GuardInfo guard = (GuardInfo) it.next();
                    View row = inflater.inflate(R.layout.item_guard, list, false);
                    RelayInfo relay = guard.relay;
                    Date date = guard.confirmedOn;
                    String nickname = relay.nickname;
                    ((TextView) row.findViewById(R.id.guard_name)).setText(nickname == null ? activity.getString(R.string.guard_no_name) : nickname);
                    ((TextView) row.findViewById(R.id.guard_fingerprint)).setText(formatFingerprint(relay.fingerprint));
                    String countryCode = relay.countryCode;
                    TextView country = (TextView) row.findViewById(R.id.guard_country);
                    // A missing code and "??" both read as an unknown country.
                    if (countryCode == null || "??".equals(countryCode)) {
                        country.setText(activity.getString(R.string.country_unknown));
                    } else {
                        // Country name in the default locale; for example, "DE" gives "Germany
                        // (DE)" in English.
                        String countryName = new Locale("", countryCode).getDisplayCountry();
                        country.setText(countryName + " (" + countryCode + ")");
                    }
                    TextView reachabilityView = (TextView) row.findViewById(R.id.guard_reachability);
                    // Reachability ordinal 0 is reachable and 1 is unreachable; anything else
                    // keeps the untried look.
                    int ordinal = CircuitInfo$State$EnumUnboxingLocalUtility.ordinal(guard.reachability);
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
                    // mutate() makes the tint apply to this row's background only, not to the
                    // drawable state it shares with other rows.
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
                    // The confirmed date is preferred and the sampled date is the fallback; with
                    // neither, no date flag is added.
                    Date month = GuardInfo.copy(date);
                    if (month == null) {
                        month = GuardInfo.copy(guard.sampledOn);
                    }
                    if (month != null) {
                        // Year and abbreviated month, ordered for the locale.
                        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yMMM");
                        flags.add(activity.getString(R.string.guard_sampled,
                                new SimpleDateFormat(pattern, Locale.getDefault()).format(month)));
                    }
                    // Flags are joined with " · "; with no flags the line is empty.
                    String flagText = "";
                    for (String flag : flags) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(flagText);
                        sb.append(flagText.length() > 0 ? " · " : "");
                        sb.append(flag);
                        flagText = sb.toString();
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
        // No fingerprint gives an empty string.
        if (fingerprint == null) {
            return "";
        }
        String upper = fingerprint.toUpperCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder();
        // Groups of four are split by spaces, with a line break before the group at index 20, so
        // 40 characters make two lines of five groups. A last group shorter than four is kept as
        // is.
        for (int start = 0; start < upper.length(); start += 4) {
            if (start > 0) {
                builder.append(start == 20 ? '\n' : ' ');
            }
            builder.append(upper, start, Math.min(upper.length(), start + 4));
        }
        return builder.toString();
    }
}
