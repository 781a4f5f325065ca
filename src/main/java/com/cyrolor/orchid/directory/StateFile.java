/*
 * Keeps the guard list of the state file. load reads the cache file through the store and keeps
 * each well-formed Guard line as an ordered key=value map. When no Guard lines exist, load takes
 * the entries built from EntryGuard lines and saves them back at once in the new form. save writes
 * one Guard line per map in insertion order, so keys come back in the order they were read.
 */
package com.cyrolor.orchid.directory;

import com.cyrolor.orchid.CacheFile;
import com.cyrolor.orchid.data.RandomSet;
import com.cyrolor.orchid.logging.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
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
	public List<Map<String, String>> guards = new ArrayList<>();

	public StateFile(RandomSet store) {
		this.store = store;
	}

	/** "yyyy-MM-ddTHH:mm:ss" in UTC, as guard-spec writes dates. */
	public static String formatDate(Date date) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// Pinned to GMT so the written text and parseDate agree whatever the local time zone is.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	/** The date formatDate wrote, or null. */
	public static Date parseDate(String value) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			// Null input gives null, and text that does not fit the pattern also gives null
			// instead of throwing; load treats either as a malformed guard.
			return value == null ? null : format.parse(value);
		} catch(ParseException e) {
			return null;
		}
	}

	/** Reads {@link CacheFile#STATE} into {@link #guards}. */
	@SuppressWarnings("unchecked")
	public void load() {
		final ByteBuffer b = store.loadCacheFile(CacheFile.STATE);
		final RandomSet oldGuards = new RandomSet(5, false);
		guards = new ArrayList<>();
		// A CRLF line end still works here, because trim removes the trailing \r before the
		// keyword is split off.
		for(final String line : new String(b.array(), b.arrayOffset(), b.limit(), StandardCharsets.UTF_8).split("\n")) {
			final String[] parts = line.trim().split("\\s+", 2);
			final String arguments = parts.length > 1 ? parts[1] : "";
			if(parts[0].equals("Guard")) {
				final Map<String, String> guard = new LinkedHashMap<>();
				for(final String kv : arguments.split("\\s+")) {
					final int eq = kv.indexOf('=');
					// Tokens without '=' or starting with it are dropped, and a repeated key keeps
					// its last value.
					if(eq > 0)
						guard.put(kv.substring(0, eq), kv.substring(eq + 1));
				}
				// A guard is kept only if it has an rsa_id and a sampled_on date that parseDate
				// accepts; a bare "Guard" line yields an empty map and is warned about.
				if(guard.containsKey("rsa_id") && parseDate(guard.get("sampled_on")) != null)
					guards.add(guard);
				else
					logger.warn("Ignoring a malformed Guard line in the state file", null);
			} else if(parts[0].startsWith("EntryGuard"))
				oldGuards.line(parts[0], arguments);
		}
		oldGuards.close();
		// Migration runs only when the file has no Guard lines. Saving right away means the next
		// load finds Guard lines and skips the migration.
		if(guards.isEmpty() && !((List) oldGuards.list).isEmpty()) {
			logger.info("Migrating " + ((List) oldGuards.list).size() + " EntryGuard entries of the state file");
			guards.addAll((List<Map<String, String>>) oldGuards.list);
			save();
		}
	}

	public void save() {
		final StringBuilder sb = new StringBuilder();
		for(final Map<String, String> guard : guards) {
			sb.append("Guard");
			for(final Map.Entry<String, String> e : guard.entrySet())
				sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
			sb.append('\n');
		}
		store.getStoreFile(CacheFile.STATE).writeData(ByteBuffer.wrap(sb.toString().getBytes(StandardCharsets.UTF_8)));
	}
}
