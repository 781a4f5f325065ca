package com.cyrolor.orchid.directory.downloader;

import com.cyrolor.orchid.directory.DirectoryImpl;

import java.util.HashMap;

/** Chooses which microdescriptors to fetch and remembers failed attempts (cleared when the
 *  network changes). */
public final class DescriptorProcessor {

	public final DirectoryImpl directory;
	/** Microdescriptor digest to {failed downloads, time of the last one} (long[]). */
	public final Object attempts = new HashMap<>();

	public DescriptorProcessor(DirectoryImpl directory) {
		this.directory = directory;
	}
}
