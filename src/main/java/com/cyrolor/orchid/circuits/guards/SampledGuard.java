package com.cyrolor.orchid.circuits.guards;

import com.cyrolor.orchid.data.HexDigest;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** One guard of the sample (guard-spec 4.1), as kept in the state file. */
public final class SampledGuard {

	public final HexDigest identity;
	public String nickname;
	public Date sampledOn;
	public Date unlistedSince;
	public boolean listed = true;
	/** Its position among the confirmed guards, or -1 if unconfirmed. */
	public int confirmedIndex = -1;
	public Date confirmedOn;
	/** 1 reachable, 2 unreachable, 3 unknown (maybe reachable). */
	public int reachable = 3;
	public boolean primary;
	public long failingSince;
	public long lastTried;
	/** Its "Guard" line of the state file, unknown entries kept. */
	public Map<String, String> state = new LinkedHashMap<>();

	public SampledGuard(HexDigest identity, String nickname, Date sampledOn) {
		this.identity = identity;
		this.nickname = nickname;
		this.sampledOn = sampledOn;
	}

	@Override
	public String toString() {
		return "guard " + nickname + " " + identity;
	}
}
