package com.cyrolor.orchid.directory.router;

import com.cyrolor.orchid.RouterDescriptor;
import com.cyrolor.orchid.crypto.TorPublicKey;
import com.cyrolor.orchid.data.HexDigest;

/** A full server descriptor, as bridges serve them (dir-spec 2.1.1). */
public final class RouterDescriptorImpl implements RouterDescriptor {

	public final String rawDocumentData;
	public HexDigest descriptorDigest;
	public TorPublicKey identityKey;
	public byte[] ntorOnionKey;
	public byte[] ed25519Identity;
	public long lastListed;

	public RouterDescriptorImpl(String rawDocumentData) {
		this.rawDocumentData = rawDocumentData;
	}

	/** Parses and verifies one descriptor. */
	public static RouterDescriptorImpl parse(String document) {
		throw new UnsupportedOperationException("step 7");
	}

	@Override
	public HexDigest getDescriptorDigest() {
		return descriptorDigest;
	}

	@Override
	public long getLastListed() {
		return lastListed;
	}

	@Override
	public void setLastListed(long timestamp) {
		lastListed = timestamp;
	}

	@Override
	public int getBodyLength() {
		return rawDocumentData.length();
	}

	@Override
	public String getRawDocumentData() {
		return rawDocumentData;
	}

	@Override
	public byte[] getNTorOnionKey() {
		return ntorOnionKey;
	}

	@Override
	public byte[] getEd25519Identity() {
		return ed25519Identity;
	}
}
