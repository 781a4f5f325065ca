package org.tellerex.rakkyo;

/** One app profile: a name and the proxy password that picks it. */
public final class Profiles$Profile {
    public final String name;
    public final String password;

    public Profiles$Profile(String name, String password) {
        this.name = name;
        this.password = password;
    }
}
