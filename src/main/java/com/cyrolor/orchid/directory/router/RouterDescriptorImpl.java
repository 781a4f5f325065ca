/*
 * Turns descriptor text into a RouterDescriptorImpl: parseItems tokenizes it, fills the key,
 * policy, family and signature fields, and fails without a 32-byte ntor key. parseMicrodescriptor
 * then sets the digest from the full text, while parse digests only the signed part and checks the
 * router signature against the signing key. exitPolicyAccepts answers port questions from the "p"
 * summary line.
 */
package com.cyrolor.orchid.directory.router;

import com.cyrolor.orchid.RouterDescriptor;
import com.cyrolor.orchid.TorParsingException;
import com.cyrolor.orchid.circuits.hs.HSV3DescriptorParser;
import com.cyrolor.orchid.circuits.hs.HSV3DescriptorParser.Item;
import com.cyrolor.orchid.crypto.TorPublicKey;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.RandomSet;
import com.cyrolor.orchid.directory.certificates.KeyCertificateImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A full server descriptor, as bridges serve them (dir-spec 2.1.1), or a microdescriptor
 * (dir-spec 3.3), whose digest is the SHA-256 of its text.
 */
public final class RouterDescriptorImpl implements RouterDescriptor {

	public final String rawDocumentData;
	public HexDigest descriptorDigest;
	public TorPublicKey identityKey;
	public byte[] ntorOnionKey;
	public byte[] ed25519Identity;
	public long lastListed;
	/** The exit-policy summary ("accept 80,443" or "reject 25,119"), null for none. */
	public String exitPolicy;
	/** The "family" entries. */
	public final List<String> family = new ArrayList<>();
	/** The router-signature of a server descriptor. */
	public byte[] signature;

	public RouterDescriptorImpl(String rawDocumentData) {
		this.rawDocumentData = rawDocumentData;
	}

	/** Parses a microdescriptor; its digest is checked by the caller against the consensus. */
	public static RouterDescriptorImpl parseMicrodescriptor(String document) {
		// The digest covers the whole text as received, so any change in it gives a different
		// digest.
		final RouterDescriptorImpl d = parseItems(document);
		final RandomSet digest = new RandomSet(true);
		digest.update(document);
		d.descriptorDigest = new HexDigest(digest.getDigestBytes());
		return d;
	}

	/** Parses and verifies one server descriptor: its RSA signature by its identity key. */
	public static RouterDescriptorImpl parse(String document) {
		final RouterDescriptorImpl d = parseItems(document);
		final RandomSet digest = new RandomSet(false);
		// Only the signed part, cut at the router-signature line, is digested.
		digest.update(KeyCertificateImpl.signedPart(document, "\nrouter-signature\n"));
		d.descriptorDigest = new HexDigest(digest.getDigestBytes());
		// A descriptor missing its key or its signature fails the same way as a wrong signature.
		if(d.identityKey == null || d.signature == null || !d.identityKey.verifySignature(d.signature, d.descriptorDigest))
			throw new TorParsingException("Router descriptor signature does not verify");
		return d;
	}

	public static RouterDescriptorImpl parseItems(String document) {
		final RouterDescriptorImpl d = new RouterDescriptorImpl(document);
		final byte[] bytes = document.getBytes(HSV3DescriptorParser.ASCII);
		// Unknown keywords are ignored; a keyword seen twice keeps its last value, except family,
		// which collects all.
		for(final Item item : HSV3DescriptorParser.tokenize(bytes.length, bytes)) {
			switch(item.keyword) {
			case "signing-key": d.identityKey = new TorPublicKey(item.objectBytes("RSA PUBLIC KEY")); break;
			case "ntor-onion-key": d.ntorOnionKey = HSV3DescriptorParser.decodeBase64(item.arg(0)); break;
			case "master-key-ed25519": d.ed25519Identity = HSV3DescriptorParser.decodeBase64(item.arg(0)); break;
			// Only the ed25519 form of "id" counts; it and master-key-ed25519 fill the same field,
			// so the later line wins.
			case "id": if(item.arg(0).equals("ed25519")) d.ed25519Identity = HSV3DescriptorParser.decodeBase64(item.arg(1)); break;
			case "p": d.exitPolicy = String.join(" ", item.args); break;
			case "family": d.family.addAll(item.args); break;
			case "router-signature": d.signature = item.objectBytes("SIGNATURE"); break;
			default: break;
			}
		}
		// Checked for both kinds, so a server descriptor also needs a 32-byte ntor key.
		if(d.ntorOnionKey == null || d.ntorOnionKey.length != 32)
			throw new TorParsingException("Descriptor has no ntor-onion-key");
		return d;
	}

	/** Whether the exit-policy summary accepts the port (dir-spec 3.8.2). */
	public boolean exitPolicyAccepts(int port) {
		if(exitPolicy == null)
			return false;
		final String[] parts = exitPolicy.split(" ");
		boolean listed = false;
		// Only the last token holds the port list, as single ports or "low-high" ranges.
		for(final String range : parts[parts.length - 1].split(",")) {
			final int dash = range.indexOf('-');
			final int low = Integer.parseInt(dash < 0 ? range : range.substring(0, dash));
			final int high = dash < 0 ? low : Integer.parseInt(range.substring(dash + 1));
			listed |= port >= low && port <= high;
		}
		// True when a listed port meets "accept" or an unlisted one meets "reject": with "accept
		// 20-23,80", 22 gives true and 443 false; with "reject 25,119", 80 gives true.
		return listed == parts[0].equals("accept");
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
		// Counts the chars of the text, not encoded bytes.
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
