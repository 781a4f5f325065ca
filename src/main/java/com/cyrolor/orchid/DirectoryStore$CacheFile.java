package com.cyrolor.orchid;

/** The files kept in the data directory. */
public final class DirectoryStore$CacheFile {

	public static final DirectoryStore$CacheFile CERTIFICATES = new DirectoryStore$CacheFile("cached-certs");
	public static final DirectoryStore$CacheFile CONSENSUS_MICRODESC = new DirectoryStore$CacheFile("cached-microdesc-consensus");
	public static final DirectoryStore$CacheFile MICRODESCRIPTOR_CACHE = new DirectoryStore$CacheFile("cached-microdescs");
	public static final DirectoryStore$CacheFile STATE = new DirectoryStore$CacheFile("state");

	public final String filename;

	public DirectoryStore$CacheFile(String filename) {
		this.filename = filename;
	}

	@Override
	public String toString() {
		return filename;
	}
}
