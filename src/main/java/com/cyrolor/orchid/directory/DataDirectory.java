package com.cyrolor.orchid.directory;

/** Built-in directory data. */
public final class DataDirectory {

	/** "address:orport identity [nickname]" entries of directory mirrors to bootstrap from
	 *  besides the authorities; none are built in. */
	public static final String[] FALLBACK_DIRECTORIES = {};
}
