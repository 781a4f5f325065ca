package org.tellerex.rakkyo;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's settings, in the SharedPreferences file "settings". Profiles are kept under "profiles" in the
 * format {@link Failures#format} writes. As a query callback it shows the new identity result of
 * the notification action as a toast.
 */
public final class Prefs implements TorController.Callback<Long> {
    public final Context context;
    public final SharedPreferences sp;

    public Prefs(Context context) {
        this.context = context;
        this.sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Override
    public final void onResult(Long result) {
        Toast.makeText(context, Failures.message(context, result), Toast.LENGTH_SHORT).show();
    }

    public final int getHttpPort() {
        return sp.getInt("http_port", 8118);
    }

    public final void setWantsRunning(boolean on) {
        sp.edit().putBoolean("wants_running", on).apply();
    }

    public final void setWantsPaused(boolean on) {
        sp.edit().putBoolean("wants_paused", on).apply();
    }

    /** The profiles in saved order; each line is name TAB password. */
    public final ArrayList<Profiles.Profile> getProfiles() {
        ArrayList<Profiles.Profile> list = new ArrayList<>();
        for (String line : sp.getString("profiles", "").split("\n")) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                list.add(new Profiles.Profile(line.substring(0, tab), line.substring(tab + 1)));
            }
        }
        return list;
    }

    public final void setProfiles(List<Profiles.Profile> profiles) {
        sp.edit().putString("profiles", Failures.format(profiles)).apply();
    }

    /** On with no profile yet adds one named name; off drops every profile. */
    public final void setPasswordRequired(String name, boolean required) {
        if (!required) {
            setProfiles(new ArrayList<>());
        } else if (getProfiles().isEmpty()) {
            ArrayList<Profiles.Profile> list = new ArrayList<>();
            list.add(new Profiles.Profile(name, Passwords.generate()));
            setProfiles(list);
        }
    }

    /** Gives the named profile a new password and returns it as saved. */
    public final Profiles.Profile renewProfile(String name) {
        Profiles.Profile renewed = new Profiles.Profile(name, Passwords.generate());
        ArrayList<Profiles.Profile> list = getProfiles();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).name.equals(name)) {
                list.set(i, renewed);
            }
        }
        setProfiles(list);
        return renewed;
    }

    public final void removeProfile(String name) {
        ArrayList<Profiles.Profile> list = getProfiles();
        list.removeIf(p -> p.name.equals(name));
        setProfiles(list);
    }

    public final Snapshot snapshot() {
        LinkedHashMap<String, String> passwords = new LinkedHashMap<>();
        for (Profiles.Profile p : getProfiles()) {
            passwords.put(p.name, p.password);
        }
        return new Snapshot(sp.getInt("socks_port", 9150),
                sp.getBoolean("http_enabled", false) ? getHttpPort() : 0, passwords,
                sp.getBoolean("isolate_dest", true), sp.getBoolean("safe_socks", false),
                sp.getBoolean("use_bridges", false), sp.getString("bridges", ""));
    }

    /**
     * The settings a client is started with. httpPort is 0 when the HTTP proxy is off; passwords maps
     * each profile name to its password, in profile order.
     */
    public static final class Snapshot {
        public final int socksPort;
        public final int httpPort;
        public final Map<String, String> passwords;
        public final boolean isolateDest;
        public final boolean safeSocks;
        public final boolean useBridges;
        public final String bridges;

        public Snapshot(int socksPort, int httpPort, Map<String, String> passwords, boolean isolateDest, boolean safeSocks, boolean useBridges, String bridges) {
            this.socksPort = socksPort;
            this.httpPort = httpPort;
            this.passwords = passwords;
            this.isolateDest = isolateDest;
            this.safeSocks = safeSocks;
            this.useBridges = useBridges;
            this.bridges = bridges;
        }
    }
}
