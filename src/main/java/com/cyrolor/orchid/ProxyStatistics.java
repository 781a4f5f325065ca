/*
 * Builds an immutable snapshot of per-profile request counts and sums them into a total when
 * constructed.
 */
package com.cyrolor.orchid;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Proxy request counters, in total and by profile. */
public final class ProxyStatistics {
	
	/**
	 * Start value of the sum, so an empty map gives a total of all zeros.
	 */
	public static final Counts ZERO = new Counts(0, 0, 0);
	
	public final Counts total;
	/** Counts by profile id, always unmodifiable. */
	public final Map<String, Counts> byProfile;
	
	public ProxyStatistics(final Map<String, Counts> byProfile) {
		// The copy keeps the argument's iteration order and hides later changes to the caller's
		// map.
		this.byProfile = Collections.unmodifiableMap(new LinkedHashMap<String, Counts>(byProfile));
		Counts sum = ZERO;
		// Each pass makes a new Counts: {a=(3,1,0), b=(2,0,1)} gives a total of (5,1,1).
		for(final Counts count : byProfile.values())
			sum = new Counts(
					sum.requests + count.requests,
					sum.addressOnlyRequests + count.addressOnlyRequests,
					sum.refusedUnsafeRequests + count.refusedUnsafeRequests);
		this.total = sum;
	}
	
	@Override
	public String toString() {
		return "ProxyStatistics[" + this.total + ", by profile " + this.byProfile + "]";
	}
	
	/** Counts for one profile. */
	public static final class Counts {
		
		public final long requests;
		/** Requests answered with an address only. */
		public final long addressOnlyRequests;
		/** Requests refused as unsafe. */
		public final long refusedUnsafeRequests;
		
		public Counts(final long requests, final long addressOnlyRequests, final long refusedUnsafeRequests) {
			this.requests = requests;
			this.addressOnlyRequests = addressOnlyRequests;
			this.refusedUnsafeRequests = refusedUnsafeRequests;
		}
		
		@Override
		public String toString() {
			// Prints, for example, "5 requests, 1 with an address only, 1 refused".
			return requests + " requests, " + addressOnlyRequests + " with an address only, " + refusedUnsafeRequests + " refused";
		}
	}
}
