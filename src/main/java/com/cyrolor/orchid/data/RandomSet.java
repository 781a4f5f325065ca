/*
 * Packs several unrelated helpers into one class, whose two Object fields list and set hold
 * whatever the chosen constructor stores: a SHA-1, SHA-256 or SHA3-256 digest; a descriptor cache
 * keyed by digest; a table of directory store files; a directory circuit with a progress tracker;
 * a lock and a set of pending exit requests; an authority-line parser; or a state-file EntryGuard
 * reader. Each method casts the fields to the types one constructor stores, so it only works on an
 * instance built that way. The EntryGuard reader takes line calls in file order and needs a final
 * close to keep the last record.
 */
package com.cyrolor.orchid.data;

import com.cyrolor.orchid.Descriptor;
import com.cyrolor.orchid.CacheFile;
import com.cyrolor.orchid.OpenFailedException;
import com.cyrolor.orchid.Stream;
import com.cyrolor.orchid.StreamConnectFailedException;
import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.circuits.CircuitImpl;
import com.cyrolor.orchid.circuits.DirectoryCircuitImpl;
import com.cyrolor.orchid.circuits.StreamExitRequest;
import com.cyrolor.orchid.circuits.StreamImpl;
import com.cyrolor.orchid.circuits.TorInitializationTracker;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.crypto.Keccak;
import com.cyrolor.orchid.directory.DirectoryAuthorityStatus;
import com.cyrolor.orchid.directory.DirectoryServerImpl;
import com.cyrolor.orchid.directory.DirectoryStoreFile;
import com.cyrolor.orchid.directory.DocumentFieldParserImpl;
import com.cyrolor.orchid.directory.StateFile;
import com.cyrolor.orchid.directory.TrustedAuthorities;
import com.cyrolor.orchid.directory.downloader.DirectoryRequestFailedException;
import com.cyrolor.orchid.directory.downloader.DocumentFetcher;
import com.cyrolor.orchid.directory.downloader.HttpConnection;
import com.cyrolor.orchid.directory.parsing.DocumentParsingHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

public final class RandomSet implements DocumentParsingHandler {
    // What these two hold depends on the constructor that was used.
    public final Object list;

    public Object set;

    /**
     * Kind 3 gives the HashMap and ArrayList used by addDescriptor, cleanExpired and clear. Kind 5
     * leaves set null with an empty list, which is the starting state line and close expect. Any
     * other kind gives a HashSet and an ArrayList.
     */
    public RandomSet(final int kind, final boolean flag) {
        switch (kind) {
        case 3:
            this.set = new HashMap<>();
            this.list = new ArrayList<>();
            return;
        case 5:
            this.list = new ArrayList<>();
            return;
        default:
            this.set = new HashSet<>();
            this.list = new ArrayList<>();
            new SecureRandom();
            return;
        }
    }

    /**
     * Kind 4 pairs the config with a CacheFile-to-store table for getStoreFile. Any other kind
     * gives a plain monitor object plus a request set for openExitStreamByRequest.
     */
    public RandomSet(final TorConfigImpl config, final int kind) {
        switch (kind) {
        case 4:
            this.set = config;
            this.list = new HashMap<CacheFile, DirectoryStoreFile>();
            return;
        default:
            this.list = new Object();
            this.set = new HashSet<StreamExitRequest>();
            return;
        }
    }

    public RandomSet(final boolean sha256) {
        this(sha256 ? 2 : 1);
    }

    public RandomSet(final DirectoryCircuitImpl circuit,
            final TorInitializationTracker tracker) {
        this.set = circuit;
        this.list = tracker;
    }

    /**
     * Algo 3 stores a SHA3-256 Keccak in list and leaves set null. Any other value leaves list
     * null and stores a MessageDigest, SHA-256 for 2 and SHA-1 otherwise. update and
     * getDigestBytes rely on list being non-null only in the Keccak case.
     */
    public RandomSet(int algo) {
        if (algo == 3) {
            this.list = new Keccak((byte) 0x06, 32);
            this.set = null;
            return;
        }
        this.list = null;
        final String name = (algo == 2) ? "SHA-256" : "SHA-1";
        try {
            this.set = MessageDigest.getInstance(name);
        } catch (final NoSuchAlgorithmException e) {
            throw new TorException(e);
        }
    }

    @Override
    public void endOfDocument() {
    }

    public List fetchDocuments(
            final DocumentFetcher fetcher, final int purpose)
            throws DirectoryRequestFailedException {
        try {
            // Lets the compiler accept the checked exceptions caught below
            if (false) {
                throw (TimeoutException) null;
            }
            if (false) {
                throw (StreamConnectFailedException) null;
            }
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (InterruptedException) null;
            }
            final HttpConnection conn = this.createHttpConnection(purpose);
            // The stream is closed in finally whether requestDocuments returns or throws, and then
            // the outer catches turn each checked failure into a DirectoryRequestFailedException.
            try {
                return fetcher.requestDocuments(conn);
            } finally {
                if (conn.stream != null) {
                    conn.stream.close();
                }
            }
        } catch (final TimeoutException e) {
            throw new DirectoryRequestFailedException(
                    "Directory request timed out");
        } catch (final StreamConnectFailedException e) {
            throw new DirectoryRequestFailedException(
                    "Failed to open directory stream", e);
        } catch (final IOException e) {
            throw new DirectoryRequestFailedException(
                    "I/O exception processing directory request", e);
        } catch (final InterruptedException e) {
            throw new DirectoryRequestFailedException(
                    "Directory request interrupted");
        }
    }

    public void update(final byte[] data, final int offset, final int length) {
        if (this.list != null) {
            ((Keccak) this.list).update(data, offset, length);
        } else {
            ((MessageDigest) this.set).update(data, offset, length);
        }
    }

    public void update(final String data) {
        try {
            // ISO-8859-1 turns each character up to 0xFF into exactly one byte, so the digest sees
            // the text byte for byte.
            final byte[] b = data.getBytes("ISO-8859-1");
            this.update(b, 0, b.length);
        } catch (final UnsupportedEncodingException e) {
            throw new TorException(e);
        }
    }

    public byte[] getDigestBytes() {
        if (this.list != null) {
            // Squeezing a copy leaves the live sponge absorbing, so more data can be added after
            // an intermediate digest.
            final Keccak copy = ((Keccak) this.list).copy();
            final int n = copy.fixedOutputLen;
            if (n == 0) {
                throw new IllegalStateException(
                        "digest() is only valid for fixed length instances; use squeeze()");
            }
            return copy.squeeze(n);
        }
        try {
            // The MessageDigest is cloned for the same reason, because digest() resets the
            // instance it is called on.
            return ((MessageDigest) ((MessageDigest) this.set).clone())
                    .digest();
        } catch (final CloneNotSupportedException e) {
            throw new TorException(e);
        }
    }

    /**
     * Creates each CacheFile's store file lazily on first request and reuses it afterwards. This
     * method takes no lock itself, and its two callers below are synchronized.
     */
    public DirectoryStoreFile getStoreFile(final CacheFile cacheFile) {
        @SuppressWarnings("unchecked")
        final
        Map<CacheFile, DirectoryStoreFile> fileTable =
                (Map<CacheFile, DirectoryStoreFile>) this.list;
        if (!fileTable.containsKey(cacheFile)) {
            fileTable.put(cacheFile, new DirectoryStoreFile(
                    (TorConfigImpl) this.set, cacheFile.filename));
        }
        return fileTable.get(cacheFile);
    }

    public synchronized ByteBuffer loadCacheFile(final CacheFile cacheFile) {
        return getStoreFile(cacheFile).loadContents();
    }

    public synchronized void writeDocumentList(final CacheFile cacheFile,
            final List descriptors) {
        getStoreFile(cacheFile).writeDocuments(descriptors);
    }

    public HttpConnection createHttpConnection(final int purpose) {
        final TorInitializationTracker tracker =
                (TorInitializationTracker) this.list;
        // purposeToEventCode returns 0 for unknown purposes, so those requests send no tracker
        // events.
        final int startEvent = purposeToEventCode(purpose, false);
        final int doneEvent = purposeToEventCode(purpose, true);
        if (startEvent > 0 && tracker != null) {
            tracker.notifyEvent(startEvent);
        }
        final CircuitImpl circuit = (DirectoryCircuitImpl) this.set;
        final StreamImpl stream = circuit.createNewStream(true);
        try {
            // If opening fails, the stream is detached from the circuit before
            // processStreamOpenException handles the exception.
            stream.openDirectory(10000);
        } catch (final Exception e) {
            circuit.removeStream(stream);
            CircuitImpl.processStreamOpenException(e);
            throw null;
        }
        // The done event is sent only after the directory stream has opened.
        if (doneEvent > 0 && tracker != null) {
            tracker.notifyEvent(doneEvent);
        }
        return new HttpConnection(stream, 16777216);
    }

    public static int purposeToEventCode(final int purpose,
            final boolean isCompleted) {
        switch (purpose) {
        case 1:
            // Each known purpose maps to a start/done pair, for example purpose 2 gives 0x23
            // before opening and 0x28 once open.
            return isCompleted ? 0x19 : 0x14;
        case 2:
            return isCompleted ? 0x28 : 0x23;
        case 3:
            return isCompleted ? 0x32 : 0x2d;
        default:
            break;
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    public Stream openExitStreamByRequest(final StreamExitRequest request)
            throws OpenFailedException, InterruptedException {
        // The request stays in the set while this thread loops, and finally removes it on every
        // exit path.
        synchronized (this.list) {
            ((HashSet<StreamExitRequest>) this.set).add(request);
            try {
                while (true) {
                    final boolean pending;
                    synchronized (request.requestCompletionLock) {
                        // completionStatus is read under the request's own lock, and status 1
                        // means the request is still pending.
                        pending = request.completionStatus == 1;
                    }
                    if (pending) {
                        // wait releases the monitor on list and sleeps until some thread notifies
                        // that object, then the status is checked again.
                        this.list.wait();
                        continue;
                    }
                    try {
                        return request.getStream();
                    } catch (final TimeoutException e) {
                        // After a timeout or failed connect, the request is reset and the loop
                        // waits or retries rather than returning to the caller.
                        request.resetForRetry();
                    } catch (final StreamConnectFailedException e) {
                        request.resetForRetry();
                    }
                }
            } finally {
                ((HashSet<StreamExitRequest>) this.set).remove(request);
            }
        }
    }

    public RandomSet(final TrustedAuthorities trustedAuthorities,
            final DocumentFieldParserImpl parser) {
        this.list = trustedAuthorities;
        this.set = parser;
    }

    @Override
    public void parseKeywordLine() {
        final TrustedAuthorities trustedAuthorities = 
            (TrustedAuthorities) this.list;
        final DocumentFieldParserImpl parser = (DocumentFieldParserImpl) this.
                set;
        final DirectoryAuthorityStatus status = new DirectoryAuthorityStatus();
        // The first argument is always the nickname, and the rest may come in any order.
        status.nickname = parser.getItem();
        while (parser.argumentsRemaining() > 0) {
            final String arg = parser.getItem();
            if (Character.isDigit(arg.charAt(0))) {
                final String[] addrAndPort = arg.split(":");
                status.address = IPv4Address.createFromString(addrAndPort[0]);
                status.directoryPort = parser.parsePort(addrAndPort[1]);
                final String fpRaw = parser.parseConcatenatedString();
                try {
                    status.identity = HexDigest.createFromString(fpRaw);
                } catch (final RuntimeException e) {
                    throw DocumentFieldParserImpl.refused("fingerprint", e);
                }
                final DirectoryServerImpl server = new DirectoryServerImpl( status);
                if (status.v3Ident != null) {
                    // v3Ident is copied only if a v3ident= argument came before the address.
                    server.v3Ident = status.v3Ident;
                }
                DocumentFieldParserImpl.logger.debug("Adding trusted authority: " + server);
                trustedAuthorities.directoryServers.add(server);
            } else if (arg.equals("v1")) {
                status.flags.add("HSDir");
            } else if (arg.equals("hs")) {
                status.flags.add("HSDir");
            } else if (arg.equals("no-hs")) {
                status.flags.remove("HSDir");
            } else if (arg.equals("bridge")) {
                // ignored
            } else if (arg.equals("no-v2")) {
                status.flags.remove("V2Dir");
            } else if (arg.startsWith("orport=")) {
                status.routerPort = parser.parsePort(arg.substring(7));
            } else {
                // Any keyword not matched above is skipped.
                if  (!arg.startsWith("v3ident=")) {
                    continue;
                }
                status.v3Ident = HexDigest.createFromString(arg.substring(8));
            }
        }
    }

	public synchronized boolean addDescriptor(final Descriptor descriptor) {
		final HashMap descriptorSet = (HashMap) this.set;
		final ArrayList descriptorList = (ArrayList) this.list;
		// Duplicates are found by descriptor digest, so a second descriptor with the same digest
		// is refused and false is returned. The list keeps insertion order.
		if(descriptorSet.containsKey(descriptor.getDescriptorDigest())) {
			return false;
		}

		descriptorSet.put(descriptor.getDescriptorDigest(), descriptor);
		descriptorList.add(descriptor);
		return true;
	}


	@SuppressWarnings("unchecked")
	public synchronized int cleanExpired() {
		final long now = System.currentTimeMillis();
		final ArrayList<Descriptor> descriptorList = (ArrayList<Descriptor>) this.list;
		// Descriptors last listed more than 7 days ago are removed.
		final HashSet<Descriptor> elimDescriptors = new HashSet<Descriptor>();

		for(final Descriptor d: descriptorList) {
			// The cutoff is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which still fits in an int.
			// A lastListed of 0 never expires.
			if(d.getLastListed() != 0 && (d.getLastListed() < (now - (7 * 24 * 60 * 60 * 1000)))) {
				elimDescriptors.add(d);
			}
		}
		if(elimDescriptors.isEmpty()) {
			return 0;
		}

		int cleaned = 0;
		// Survivors are copied, both collections are cleared, and then re-added in their old
		// order. The return value is the total body length of the removed descriptors.
		final List<Descriptor> oldDescriptors = new ArrayList<Descriptor>(descriptorList);
		clear();
		for(final Descriptor d: oldDescriptors) {
			if(elimDescriptors.contains(d)) {
				cleaned += d.getBodyLength();
			} else {
				addDescriptor(d);
			}
		}
		return cleaned;
	}

	public synchronized void clear() {
		((HashMap) this.set).clear();
		((ArrayList) this.list).clear();
	}

    public void line(final String keywords, final String argumentsPart) {
        final String[] arguments =
                argumentsPart.isEmpty() ? new String[0] : argumentsPart
                        .split("\\s+");
        if (keywords.equals("EntryGuard")) {
            // Starting a new EntryGuard first closes the previous record. On a malformed line set
            // stays null afterwards, so the following EntryGuardAddedBy and
            // EntryGuardUnlistedSince lines are ignored.
            close();
            if (arguments.length < 2) {
                StateFile.logger.warn("Ignoring a malformed EntryGuard line in the state file", null);
                return;
            }
            final Map<String, String> entryGuardRecords = new LinkedHashMap<String, String>();
            this.set = entryGuardRecords;
            entryGuardRecords.put("in", "default");
            entryGuardRecords.put("rsa_id", arguments[1]);
            entryGuardRecords.put("nickname", arguments[0]);
            entryGuardRecords.put("listed", "1");
        } else if (this.set != null) {
            final Map entryGuardRecords = (Map) this.set;
            // Argument 1 becomes sampled_by and arguments 2 and 3 form the UTC timestamp. If the
            // date does not parse, no sampled_on is stored, and close later drops the record.
            if (keywords.equals("EntryGuardAddedBy") && arguments.length >= 4) {
                final String timestampRaw = arguments[2] + " " + arguments[3];
                Date timestamp = null;
                try {
                    final DateFormat f =
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    f.setLenient(false);
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                    timestamp = f.parse(timestampRaw);
                } catch (final ParseException ex) {
                }
                if (timestamp != null) {
                    entryGuardRecords.put("sampled_on", 
                            StateFile.formatDate(timestamp));
                    entryGuardRecords.put("sampled_by", arguments[1]);
                }
            } else if (keywords.equals("EntryGuardUnlistedSince") &&
                    arguments.length >= 2) {
                // Arguments 0 and 1 form the UTC date. Only a date that parses marks the guard
                // unlisted.
                final String since = arguments[0] + " " + arguments[1];
                Date unlistedSince = null;
                try {
                    final DateFormat f2 =
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    f2.setLenient(false);
                    f2.setTimeZone(TimeZone.getTimeZone("UTC"));
                    unlistedSince = f2.parse(since);
                } catch (final ParseException ex2) {
                }
                if (unlistedSince != null) {
                    entryGuardRecords.put("listed", "0");
                    entryGuardRecords.put("unlisted_since", 
                            StateFile.formatDate(unlistedSince));
                }
            }
        }
    }

    public void close() {
        final List entryGuards = (List) this.list;
        final Map entryGuardRecords = (Map) this.set;
        if (entryGuardRecords != null) {
            // A record is kept only if it has sampled_on. Its confirmed_idx is the list size
            // before adding, so kept guards are numbered 0, 1, 2 in file order.
            if (entryGuardRecords.containsKey("sampled_on")) {
                entryGuardRecords.put("confirmed_on", 
                        StateFile.formatDate(new Date()));
                entryGuardRecords.put("confirmed_idx", Integer
                        .toString(entryGuards.size()));
                entryGuards.add(entryGuardRecords);
            } else {
                StateFile.logger.warn(
                        "Ignoring an EntryGuard without EntryGuardAddedBy in the state file", null);
            }
        }
        // Clearing the current record makes a second close do nothing.
        this.set = null;
    }
}
