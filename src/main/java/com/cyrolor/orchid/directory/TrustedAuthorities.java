package com.cyrolor.orchid.directory;

import com.cyrolor.orchid.ApplicationProperties;
import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.RandomSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The directory authorities: those of {@link ApplicationProperties}, or, when the system property
 * com.cyrolor.orchid.authorities names a file of "authority ..." lines, those (a testing network).
 */
public final class TrustedAuthorities {

	public static final String AUTHORITIES_PROPERTY = "com.cyrolor.orchid.authorities";

	public final List<DirectoryServerImpl> directoryServers = new ArrayList<>();
	/** Set when the authorities come from the system property: a testing network's rules apply. */
	public final boolean testingNetwork;

	public TrustedAuthorities() {
		final String file = System.getProperty(AUTHORITIES_PROPERTY);
		testingNetwork = file != null;
		final StringBuilder document = new StringBuilder();
		if(file == null) {
			for(final String line : ApplicationProperties.TRUSTED_DIRECTORY_AUTHORITIES)
				document.append(line).append('\n');
		} else {
			try {
				for(final String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8))
					if(line.trim().startsWith("authority "))
						document.append(line.trim()).append('\n');
			} catch(IOException e) {
				throw new TorException("Cannot read the authorities file " + file + ": " + e);
			}
		}
		final DocumentFieldParserImpl parser = new DocumentFieldParserImpl(document.toString());
		parser.setHandler(new RandomSet(this, parser));
		parser.processDocument();
	}

	/** Authorities that vote: those with a v3 identity. */
	public List<DirectoryServerImpl> getAuthorityServers() {
		final List<DirectoryServerImpl> servers = new ArrayList<>();
		for(final DirectoryServerImpl server : directoryServers)
			if(server.v3Ident != null)
				servers.add(server);
		return servers;
	}

	public DirectoryServerImpl getAuthorityServerByIdentity(HexDigest v3Ident) {
		for(final DirectoryServerImpl server : directoryServers)
			if(v3Ident.equals(server.v3Ident))
				return server;
		return null;
	}
}
