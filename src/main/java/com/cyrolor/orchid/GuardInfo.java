package com.cyrolor.orchid;

import java.util.Date;

/** One entry in the entry-guard list. */
public final class GuardInfo {
	
	public final RelayInfo relay;
	public final boolean primary, confirmed, listed;
	/** {@link #REACHABLE}, {@link #UNREACHABLE} or {@link #UNKNOWN}. */
	public final int reachability;
	/** When the guard was sampled, or null. */
	public final Date sampledOn;
	/** When the guard was confirmed, or null. */
	public final Date confirmedOn;
	
	private static final int REACHABLE = 1, UNREACHABLE = 2, UNKNOWN = 3;
	
	/** The reachability values. */
	public static final class Reachability {
		public static final int UP = REACHABLE, DOWN = UNREACHABLE;
	}
	
	public GuardInfo(RelayInfo relay,
			boolean primary, boolean confirmed,
			boolean listed, int reachability,
			Date sampledOn, Date confirmedOn) {
		this.relay = relay;
		this.primary = primary;
		this.confirmed = confirmed;
		this.listed = listed;
		this.reachability = reachability;
		// The dates are copied, so later changes to the caller's Date objects do not alter this
		// entry. Null stays null.
		this.sampledOn = copy(sampledOn);
		this.confirmedOn = copy(confirmedOn);
	}
	
	/**
	 * Returns a new Date with the same time, or null for null.
	 */
	public static Date copy(Date d) {
		return d == null ? null : new Date(d.getTime());
	}
	
	@Override
	public String toString() {
		// A reachability value other than the three constants appends the text "null".
		return "guard" +
				(primary   ? " primary"   : "") +
				(confirmed ? " confirmed" : "") + " " +
				(reachability == REACHABLE   ? "REACHABLE"   :
				 reachability == UNREACHABLE ? "UNREACHABLE" :
				 reachability == UNKNOWN     ? "UNKNOWN"     : null);
	}
}
