/*
 * Holds the parts of a decrypted v3 onion service descriptor that the client uses, and decides
 * from the fetch time and lifetime when the cached copy must be fetched again.
 */
package com.cyrolor.orchid.circuits.hs;

import java.util.Collections;
import java.util.List;

/** A decrypted v3 onion service descriptor. */
public final class HSV3Descriptor {

	public final long lifetimeMinutes;
	public final List<HSV3IntroductionPoint> introductionPoints;
	/** When it was fetched, in seconds. */
	public final long fetchedAtSeconds;
	public final long timePeriodNumber;

	public HSV3Descriptor(long lifetimeMinutes, long revisionCounter, boolean requireClientAuth, List<Integer> createFormats,
			List<HSV3IntroductionPoint> introductionPoints, long fetchedAtSeconds, long timePeriodNumber) {
		this.lifetimeMinutes = lifetimeMinutes;
		this.introductionPoints = Collections.unmodifiableList(introductionPoints);
		this.fetchedAtSeconds = fetchedAtSeconds;
		this.timePeriodNumber = timePeriodNumber;
	}

	public boolean isExpired(long nowSeconds) {
		// For example, lifetime 180 and fetch at second 1000 give expiry at 1000 + 10800 = 11800;
		// the descriptor already counts as expired at exactly that second.
		return nowSeconds >= fetchedAtSeconds + lifetimeMinutes * 60;
	}
}
