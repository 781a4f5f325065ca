package com.cyrolor.orchid;

import java.util.Collections;
import java.util.List;

/** A snapshot of one circuit for display. */
public final class CircuitInfo {

	public enum State { BUILDING, OPEN, CLOSING, CLOSED, FAILED }

	public enum Purpose { GENERAL, DIRECTORY, INTERNAL, HS_CLIENT_HSDIR, HS_CLIENT_INTRO, HS_CLIENT_REND }

	public final Purpose purpose;
	public final State state;
	/** The hops from the first, each with its country. */
	public final List<RelayInfo> path;
	public final int streamCount;
	/** Seconds since the circuit was first used, 0 if it never was. */
	public final int secondsDirty;
	/** Whether the circuit is reserved for one isolation key. */
	public final boolean isolated;

	public CircuitInfo(Purpose purpose, State state, List<RelayInfo> path, int streamCount, int secondsDirty, boolean isolated) {
		this.purpose = purpose;
		this.state = state;
		this.path = Collections.unmodifiableList(path);
		this.streamCount = streamCount;
		this.secondsDirty = secondsDirty;
		this.isolated = isolated;
	}

	@Override
	public String toString() {
		return "circuit " + purpose + " " + state + " " + path + " streams=" + streamCount;
	}
}
