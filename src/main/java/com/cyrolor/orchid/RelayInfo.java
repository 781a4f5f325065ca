/*
 * Immutable relay data whose country code "??" is stored as null.
 */
package com.cyrolor.orchid;

/** A node's publicly available data. */
public final class RelayInfo {
	
	public final String fingerprint, nickname;
	/** <tt>null</tt> if unknown. */
	public final String countryCode;
	
	public RelayInfo(final String fingerprint, final String nickname, final String countryCode) {
		this.fingerprint = fingerprint;
		this.nickname = nickname;
		// Storing "??" as null gives one form for an unknown code.
		this.countryCode = (countryCode == null || countryCode.equals("??")) ? null : countryCode;
	}
	
	@Override
	public String toString() {
		// Turns null back into "??" for display.
		return "relay {" + (this.countryCode == null ? "??" : this.countryCode) + "}";
	}
}
