package com.cyrolor.orchid.data;

import com.cyrolor.orchid.TorParsingException;
import com.cyrolor.orchid.circuits.CircuitManagerImpl;
import com.cyrolor.orchid.directory.downloader.DirectoryDownloadTask;
import com.cyrolor.orchid.directory.downloader.DirectoryDownloaderImpl;
import com.cyrolor.orchid.socks.ProfileCounters;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * What {@link #date} holds depends on the constructor: a {@link Date} (a directory time), a
 * {@link SecureRandom} (kind 2), the proxy counters by profile (kind 3, see {@link #record}), or
 * the {@link CircuitManagerImpl} whose work {@link #enterDormant} stops (the dormant hooks).
 */
public final class Timestamp {

	public final Object date;

	public Timestamp(Date date) {
		this.date = date;
	}

	public Timestamp(int kind) {
		this.date = (kind == 2) ? new SecureRandom() : new ConcurrentHashMap<String, ProfileCounters>();
	}

	public Timestamp(CircuitManagerImpl circuitManager) {
		this.date = circuitManager;
	}

	/** Parses "yyyy-MM-dd HH:mm:ss" in UTC. */
	public static Timestamp createFromDateTimeString(String dateTime) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		format.setLenient(false);
		try {
			return new Timestamp(format.parse(dateTime));
		} catch(ParseException e) {
			throw new TorParsingException("Could not parse timestamp string: " + dateTime);
		}
	}

	public long getTime() {
		return ((Date) date).getTime();
	}

	/** Counts one proxy request for the profile. */
	@SuppressWarnings("unchecked")
	public void record(String profile, boolean addressOnly, boolean refused) {
		final ProfileCounters entry = ((ConcurrentHashMap<String, ProfileCounters>) date)
				.computeIfAbsent(profile, k -> new ProfileCounters());
		entry.requests.incrementAndGet();
		if(addressOnly)
			entry.addressOnly.incrementAndGet();
		if(refused)
			entry.refused.incrementAndGet();
	}

	/** Closes the relay connections and pauses directory downloads and circuit creation. */
	public void enterDormant() {
		final CircuitManagerImpl circuitManager = (CircuitManagerImpl) date;
		circuitManager.connectionCache.setDormant(true);
		final DirectoryDownloaderImpl directoryDownloader = circuitManager.directoryDownloader;
		synchronized(directoryDownloader) {
			directoryDownloader.isDormant = true;
			final DirectoryDownloadTask downloadTask = directoryDownloader.downloadTask;
			if(downloadTask != null) {
				synchronized(downloadTask.sleepLock) {
					downloadTask.isDormant = true;
				}
			}
		}
		circuitManager.lock.lock();
		try {
			final Future future = circuitManager.circuitCreationFuture;
			if(future != null)
				future.cancel(false);
			circuitManager.circuitCreationFuture = null;
		} finally {
			circuitManager.lock.unlock();
		}
	}

	@Override
	public String toString() {
		return String.valueOf(date);
	}
}
