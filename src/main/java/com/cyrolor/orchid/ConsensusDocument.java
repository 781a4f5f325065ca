package com.cyrolor.orchid;

import com.cyrolor.orchid.data.Timestamp;

import java.util.List;

/** A verified microdescriptor consensus. */
public interface ConsensusDocument extends Descriptor {
	Timestamp getValidAfterTime();

	Timestamp getFreshUntilTime();

	List<Router> getRouterStatusEntries();

	/** Consensus parameter, or the default when absent. */
	int getParameterValue(String name, int defaultValue);

	/** shared-rand-current-value and -previous-value, null if absent. */
	byte[] getSharedRandomValue(boolean current);
}
