package org.tellerex.rakkyo;

import com.cyrolor.orchid.CircuitInfo;
import com.cyrolor.orchid.circuits.guards.SampledGuard;
import com.cyrolor.orchid.circuits.hs.HSV3Directories;

import java.util.Comparator;

/**
 * Several orderings, picked by kind: 0 profile counts, largest first, then
 * by name; 1 sampled guards by confirmed index; 2 indexed routers by index,
 * unsigned; anything else circuits by {@link #rank(CircuitInfo)}.
 */
public final class RankComparator implements Comparator {
    public final int kind;

    public RankComparator(int kind) {
        this.kind = kind;
    }

    /**
     * Onion circuits first, then exit circuits in use, idle and spare, then
     * intro, onion directory and internal ones, the rest last.
     */
    public static int rank(CircuitInfo info) {
        switch (info.purpose) {
            case HS_CLIENT_REND:
                return 0;
            case GENERAL:
                break;
            case HS_CLIENT_INTRO:
                return 4;
            case HS_CLIENT_HSDIR:
                return 5;
            case INTERNAL:
                return 6;
            default:
                return 7;
        }
        // Only GENERAL reaches here. Exit circuits rank 1 with streams, 2 when idle after use and
        // 3 when spare, matching the exit labels in CircuitsPage.purposeLabel.
        if (info.streamCount > 0)
            return 1;
        if (info.secondsDirty > 0)
            return 2;
        return 3;
    }

    @Override
    public int compare(Object o1, Object o2) {
        switch (kind) {
            case 0: {
                AddressOnly.Entry a = (AddressOnly.Entry) o1;
                AddressOnly.Entry b = (AddressOnly.Entry) o2;
                if (a.count == b.count)
                    return a.profile.compareTo(b.profile);
                // Equal counts fall back to the profile name, so ties keep a repeatable order. A
                // null profile would throw.
                return a.count > b.count ? -1 : 1;
            }
            case 1: {
                SampledGuard a = (SampledGuard) o1;
                SampledGuard b = (SampledGuard) o2;
                return Integer.compare(a.confirmedIndex, b.confirmedIndex);
            }
            case 2: {
                HSV3Directories.IndexedRouter a = (HSV3Directories.IndexedRouter) o1;
                HSV3Directories.IndexedRouter b = (HSV3Directories.IndexedRouter) o2;
                return HSV3Directories.compareUnsigned(a.index, b.index);
            }
            default:
                // Subtraction cannot overflow because both ranks lie in 0..7.
                return rank((CircuitInfo) o1) - rank((CircuitInfo) o2);
        }
    }
}
