package com.cyrolor.orchid.directory;

import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.IPv4Address;

import java.util.HashSet;
import java.util.Set;

/** The status of a relay: a consensus entry, or an authority or fallback as configured. A new
 *  one has the flags of a directory authority. */
public final class DirectoryAuthorityStatus {

	public String nickname;
	public HexDigest identity;
	public IPv4Address address;
	public int routerPort;
	public int directoryPort;
	/** The v3 identity of an authority, or null. */
	public HexDigest v3Ident;
	/** The microdescriptor digest named by the consensus (base64 SHA-256), or null. */
	public HexDigest microdescriptorDigest;
	public long bandwidth;
	public final Set<String> flags = new HashSet<>();

	public DirectoryAuthorityStatus() {
		flags.add("Authority");
		flags.add("V2Dir");
		flags.add("Running");
		flags.add("Valid");
	}

	@Override
	public String toString() {
		return nickname + " " + identity + " " + address + ":" + routerPort;
	}
}
