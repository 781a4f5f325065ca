package org.tellerex.rakkyo;

/** The app's profiles. */
public final class Profiles {

    /** One app profile: a name and the proxy password that picks it. */
    public static final class Profile {
        public final String name;
        public final String password;

        public Profile(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }
}
