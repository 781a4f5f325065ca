/*
 * Presents a relay through the Router interface. Name, address, ports, flags and bandwidth come
 * from the status record. Keys and the exit policy come from the descriptor, which is null until
 * it is assigned after construction. The country code is looked up on first use and cached in the
 * object.
 */
package com.cyrolor.orchid.directory;

import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.RouterDescriptor;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.IPv4Address;
import com.cyrolor.orchid.directory.router.RouterDescriptorImpl;
import com.cyrolor.orchid.geoip.GeoIP;

import java.util.Objects;

/** A relay from its status and, once downloaded, its descriptor. */
public class RouterImpl implements Router {

	public final DirectoryAuthorityStatus status;
	/**
	 * Volatile because it is assigned after construction; readers copy it into a local so the null
	 * check and the use see the same descriptor.
	 */
	public volatile RouterDescriptor descriptor;
	public String countryCode;

	public RouterImpl(DirectoryImpl directory, DirectoryAuthorityStatus status) {
		this.status = status;
	}

	@Override
	public String getNickname() {
		return status.nickname;
	}

	@Override
	public HexDigest getIdentityHash() {
		return status.identity;
	}

	@Override
	public IPv4Address getAddress() {
		return status.address;
	}

	@Override
	public int getOnionPort() {
		return status.routerPort;
	}

	@Override
	public int getDirectoryPort() {
		return status.directoryPort;
	}

	@Override
	public String getCountryCode() {
		String cc = countryCode;
		if(cc == null)
			countryCode = cc = Objects.requireNonNullElse(GeoIP.getInstance().getCountryCode(getAddress()), "??");
		return cc.equals("??") ? null : cc;
	}

	@Override
	public boolean hasFlag(String flag) {
		return status.flags.contains(flag);
	}

	@Override
	public boolean isHSDirectory() {
		return hasFlag("HSDir");
	}

	@Override
	public long getBandwidth() {
		return status.bandwidth;
	}

	@Override
	public boolean exitPolicyAccepts(int port) {
		final RouterDescriptor d = descriptor;
		// Returns false when there is no descriptor yet or when it is not a RouterDescriptorImpl.
		return d instanceof RouterDescriptorImpl && ((RouterDescriptorImpl) d).exitPolicyAccepts(port);
	}

	@Override
	public byte[] getNTorOnionKey() {
		final RouterDescriptor d = descriptor;
		// Returns null until a descriptor is present.
		return d == null ? null : d.getNTorOnionKey();
	}

	@Override
	public byte[] getEd25519Identity() {
		final RouterDescriptor d = descriptor;
		return d == null ? null : d.getEd25519Identity();
	}

	@Override
	public String toString() {
		return "Router[" + getNickname() + " (" + getAddress() + ":" + getOnionPort() + ")]";
	}
}
