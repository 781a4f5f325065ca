package com.cyrolor.orchid.directory;

import com.cyrolor.orchid.DirectoryStore$CacheFile;
import com.cyrolor.orchid.data.RandomSet;
import com.cyrolor.orchid.logging.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The "state" file of the data directory: "Guard in=default rsa_id=... sampled_on=... key=value"
 * lines (guard-spec), with old "EntryGuard" lines migrated through {@link RandomSet} kind 5.
 */
public final class StateFile {

	public static final Logger logger = new Logger(StateFile.class);

	public final RandomSet store;
	/** Each guard as its ordered key=value map. */
	public List<Map<String, String>> guards;

	public StateFile(RandomSet store) {
		this.store = store;
	}

	/** "yyyy-MM-ddTHH:mm:ss" in UTC, as guard-spec writes dates. */
	public static String formatDate(Date date) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	public static Date parseDate(String value) {
		throw new UnsupportedOperationException("step 4");
	}

	/** Reads {@link DirectoryStore$CacheFile#STATE} into {@link #guards}. */
	public void load() {
		throw new UnsupportedOperationException("step 4");
	}

	public void save() {
		throw new UnsupportedOperationException("step 4");
	}
}
