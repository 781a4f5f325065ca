package com.cyrolor.orchid.directory;

import com.cyrolor.orchid.data.HexDigest;

/** A directory authority. */
public class DirectoryServerImpl extends RouterImpl {

	/** Its v3 authority identity (signs consensuses), or null. */
	public HexDigest v3Ident;

	public DirectoryServerImpl(DirectoryAuthorityStatus status) {
		super(null, status);
	}

	@Override
	public String toString() {
		return "(Directory: " + getNickname() + " " + getAddress() + ":" + getOnionPort() + " " + getIdentityHash() + " " + v3Ident + ")";
	}
}
