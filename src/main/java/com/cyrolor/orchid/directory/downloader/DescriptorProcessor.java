package com.cyrolor.orchid.directory.downloader;

import com.cyrolor.orchid.directory.DirectoryImpl;

import java.util.HashMap;

/** Chooses which microdescriptors to fetch and remembers failed attempts (cleared when the
 *  network changes). */
public final class DescriptorProcessor {

	public final DirectoryImpl directory;
	/** Descriptor digest to the time of its last failed download. */
	public final Object attempts = new HashMap<>();

	public DescriptorProcessor(DirectoryImpl directory) {
		this.directory = directory;
	}
}
