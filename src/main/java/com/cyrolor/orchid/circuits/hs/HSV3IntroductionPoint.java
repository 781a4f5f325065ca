/*
 * Holds the link specifiers, auth-key certificate and x25519 enc-key of one introduction point.
 * The constructor copies the specifier list into an unmodifiable list, so later changes to the
 * caller's list do not affect it; encKey is kept as given.
 */
package com.cyrolor.orchid.circuits.hs;

import com.cyrolor.orchid.crypto.Ed25519Certificate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A currently-advertised introduction point, keys already validated. */
public final class HSV3IntroductionPoint {
	public final List<LinkSpecifier> linkSpecifiers;
	public final Ed25519Certificate authKeyCert;
	/** x25519 */
	public final byte[] encKey;

	public HSV3IntroductionPoint(ArrayList<LinkSpecifier> linkSpecifiers,
			Ed25519Certificate authKeyCert, byte[] encKey) {
		this.linkSpecifiers = Collections.unmodifiableList(
				new ArrayList<LinkSpecifier>(linkSpecifiers));
		this.authKeyCert = authKeyCert;
		this.encKey = encKey;
	}

	@Override
	public final String toString() {
		return "IntroductionPoint(" + linkSpecifiers + ")";
	}
}
