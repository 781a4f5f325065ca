package org.tellerex.rakkyo;

import java.util.List;

/** Address-only request counts. */
public final class AddressOnly {
    /** Number of address-only requests, all profiles combined. */
    public final long total;

    /** Number of requests refused. */
    public final long refused;

    /** Address-only requests grouped by profile. */
    public final List byProfile;

    /**
     * byProfile is stored as passed, not copied. RankComparator kind 0 casts its elements to
     * AddressOnly.Entry, so they must be Entry objects.
     */
    public AddressOnly(long total, long refused, List byProfile) {
        this.total = total;
        this.refused = refused;
        this.byProfile = byProfile;
    }

    /** One profile's count. */
    public static final class Entry {
        public final String profile;

        public final long count;

        public Entry(String profile, long count) {
            this.profile = profile;
            this.count = count;
        }
    }
}
