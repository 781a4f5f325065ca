/*
 * Names the files kept in the data directory. Each constant wraps one filename, and toString
 * returns that name, so a CacheFile can stand wherever the name string is needed.
 */
package com.cyrolor.orchid;

/** The files kept in the data directory. */
public final class CacheFile {

	public static final CacheFile CERTIFICATES = new CacheFile("cached-certs");
	public static final CacheFile CONSENSUS_MICRODESC = new CacheFile("cached-microdesc-consensus");
	public static final CacheFile MICRODESCRIPTOR_CACHE = new CacheFile("cached-microdescs");
	public static final CacheFile STATE = new CacheFile("state");

	public final String filename;

	public CacheFile(String filename) {
		this.filename = filename;
	}

	@Override
	public String toString() {
		return filename;
	}
}
