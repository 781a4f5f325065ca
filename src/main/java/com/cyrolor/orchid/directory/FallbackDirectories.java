/*
 * Turns fallback directory definition strings into an unmodifiable list of router entries, with
 * INSTANCE built once from DataDirectory.FALLBACK_DIRECTORIES when the class is initialised. Each
 * definition is split on whitespace and validated by parseEntry. Any definition that throws a
 * RuntimeException is logged as a warning and dropped, so the list holds only entries that parsed.
 */
package com.cyrolor.orchid.directory;

import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.IPv4Address;
import com.cyrolor.orchid.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Directory servers parsed from {@link DataDirectory#FALLBACK_DIRECTORIES}.
 * Each entry has the form "address:orport identity [nickname]"; malformed
 * entries are logged and skipped.
 */
public final class FallbackDirectories {
    /**
     * Static fields are initialised in textual order, so the logger must come before INSTANCE;
     * otherwise it would still be null when the constructor warns about a malformed entry.
     */
    public static final Logger logger = new Logger(FallbackDirectories.class);

    public static final FallbackDirectories INSTANCE = new FallbackDirectories(DataDirectory.FALLBACK_DIRECTORIES);
    
    public final List<RouterImpl> fallbacks; 
    
    public FallbackDirectories(String[] definitions) {
        final var list = new ArrayList<RouterImpl>();
        for(var definition: definitions) {
            try {
                list.add(parseEntry(definition));
            } catch(RuntimeException e) {
                logger.warn("Ignoring malformed fallback directory entry '" + definition + "': " + e.getMessage(), null);
            }
        }
        this.fallbacks = Collections.unmodifiableList(list);
    }
    
    public static RouterImpl parseEntry(String definition) {
        final var parts = definition.trim().split("\\s+");
        if(parts.length < 2) {
            throw new IllegalArgumentException("expected 'address:orport identity [nickname]'");
        }
        
        final var endpoint = parts[0];
        final var colonIndex = endpoint.lastIndexOf(':');
        if(colonIndex <= 0) {
            throw new IllegalArgumentException("missing ORPort");
        }
        
        final var address = IPv4Address.createFromString(endpoint.substring(0, colonIndex));
        final var port = Integer.parseInt(endpoint.substring(colonIndex + 1));
        // Only ports 1 to 65535 are accepted.
        if(port <= 0 || port > 0xFFFF) {
            throw new IllegalArgumentException("bad ORPort " + port);
        }
        
        final var identityString = parts[1];
        // The identity must be exactly 40 hex digits, in either case.
        if(!identityString.matches("[0-9A-Fa-f]{40}")) {
            throw new IllegalArgumentException("bad identity fingerprint");
        }
        
        final var status = new DirectoryAuthorityStatus();
        // The Authority flag is cleared so a fallback is not flagged as an authority.
        status.flags.remove("Authority");
        // Tokens after the third are ignored.
        status.nickname = parts.length > 2 ? parts[2] : "Unnamed";
        status.address = address;
        status.routerPort = port;
        status.identity = HexDigest.createFromString(identityString);
        return new RouterImpl(null, status);
    }
}
