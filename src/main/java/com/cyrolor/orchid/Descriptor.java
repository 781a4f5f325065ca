package com.cyrolor.orchid;

import com.cyrolor.orchid.data.HexDigest;

/** A directory document kept in a descriptor cache. */
public interface Descriptor {
	HexDigest getDescriptorDigest();

	/** When a consensus last listed it, in ms; 0 if never. */
	long getLastListed();

	void setLastListed(long timestamp);

	int getBodyLength();

	String getRawDocumentData();
}
