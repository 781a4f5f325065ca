package com.cyrolor.orchid.directory.downloader;

import java.util.HashMap;

/** Chooses which microdescriptors to fetch and remembers failed attempts (cleared when the
 *  network changes). */
public final class DescriptorProcessor {

	/** Microdescriptor digest to {failed downloads, time of the last one} (long[]). */
	public final Object attempts = new HashMap<>();
}
