/*
 * Parses and checks an authority key certificate inside its constructor, so any instance that
 * exists has passed every check, and any failure throws TorParsingException. The text is tokenized
 * and the six needed values are picked out. Three checks then run in turn: the fingerprint against
 * the identity key, the signing key's cross-certification of that fingerprint, and the identity
 * key's signature over the text through dir-key-certification. The static helpers cut a signed
 * prefix out of a document and split a multi-document response into separate texts.
 */
package com.cyrolor.orchid.directory.certificates;

import com.cyrolor.orchid.TorParsingException;
import com.cyrolor.orchid.circuits.hs.HSV3DescriptorParser;
import com.cyrolor.orchid.circuits.hs.HSV3DescriptorParser.Item;
import com.cyrolor.orchid.crypto.TorPublicKey;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.RandomSet;
import com.cyrolor.orchid.data.Timestamp;
import com.cyrolor.orchid.directory.consensus.ConsensusDocumentImpl;

import java.util.ArrayList;
import java.util.List;

/** An authority key certificate (dir-spec 3.1), checked when built. */
public final class KeyCertificateImpl {
    public final String text;
    public HexDigest fingerprint;
    public TorPublicKey identityKey, signingKey;
    public Timestamp expires;

    /** Parses and verifies: identity fingerprint, cross-certificate and certification. */
    public KeyCertificateImpl(final String text) {
        this.text = text;
        final byte[] bytes = text.getBytes(HSV3DescriptorParser.ASCII);
        final ArrayList<Item> items = HSV3DescriptorParser.tokenize(bytes.length, bytes);
        // The version item must come first and carry 3; anything else is rejected before other
        // items are read.
        if (items.isEmpty() || !items.get(0).keyword.equals("dir-key-certificate-version")
                || !items.get(0).arg(0).equals("3")) {
            throw new TorParsingException("Not a version 3 key certificate");
        }
        byte[] crossCert = null, certification = null;
        for (final Item item : items) {
            // A repeated item overwrites the earlier value, so the last one counts.
            switch (item.keyword) {
            case "fingerprint": fingerprint = HexDigest.createFromString(item.arg(0)); break;
            case "dir-identity-key": identityKey = new TorPublicKey(item.objectBytes("RSA PUBLIC KEY")); break;
            case "dir-signing-key": signingKey = new TorPublicKey(item.objectBytes("RSA PUBLIC KEY")); break;
            case "dir-key-expires": expires = ConsensusDocumentImpl.parseTime(item); break;
            case "dir-key-crosscert":
                // The "ID " in the object name may be left out.
                crossCert = item.objectBytes(item.objectType != null && item.objectType.startsWith("ID") ? "ID SIGNATURE" : "SIGNATURE");
                break;
            case "dir-key-certification": certification = item.objectBytes("SIGNATURE"); break;
            default: break;
            }
        }
        if (fingerprint == null || identityKey == null || signingKey == null || crossCert == null
                || certification == null || expires == null) {
            throw new TorParsingException("Key certificate is missing an item");
        }
        // Ties the certificate to the authority it names: the fingerprint line must equal the
        // digest of the included identity key.
        if (!identityKey.getFingerprint().equals(fingerprint)) {
            throw new TorParsingException("Key certificate fingerprint does not match its identity key");
        }
        // The signing key must have signed the identity fingerprint, binding the two keys together
        // in that direction.
        if (!signingKey.verifySignature(crossCert, identityKey.getFingerprint())) {
            throw new TorParsingException("Key certificate cross-certification does not verify");
        }
        final RandomSet digest = new RandomSet(false);
        // The signed text ends at the newline after the dir-key-certification keyword, before its
        // signature object.
        digest.update(signedPart(text, "\ndir-key-certification\n"));
        if (!identityKey.verifySignature(certification, new HexDigest(digest.getDigestBytes()))) {
            throw new TorParsingException("Key certificate signature does not verify");
        }
    }

    /** The text from the start through the end of marker (dir-spec 1.3). */
    public static String signedPart(final String text, final String marker) {
        final int i = text.indexOf(marker);
        // For the text "a\ndir-key-certification\nsig" and that marker, this returns
        // "a\ndir-key-certification\n"; only the first occurrence is used.
        if (i < 0) throw new TorParsingException("Document has no " + marker.trim() + " item");
        return text.substring(0, i + marker.length());
    }

    /**
     * Splits a response into documents, each starting with a line whose keyword is keyword (null:
     * the keyword of the first line).
     */
    public static List<String> split(final String body, String keyword) {
        final List<String> docs = new ArrayList<>();
        if (body.isEmpty()) return docs;
        if (keyword == null) keyword = body.split("[ \n]", 2)[0];
        int start = -1;
        for (int i = 0; i >= 0; ) {
            final int k = i + keyword.length();
            // A line counts only when the keyword is followed by a space, a newline or the end of
            // the body, so "fingerprint" does not match a line starting "fingerprints".
            if (body.startsWith(keyword, i) && (k == body.length() || " \n".indexOf(body.charAt(k)) >= 0)) {
                // Each document runs from one matching line up to the next one, and text before
                // the first match is dropped. For "x\nK a\nK b" with keyword K the result is "K
                // a\n" and "K b".
                if (start >= 0) docs.add(body.substring(start, i));
                start = i;
            }
            final int nl = body.indexOf('\n', i);
            i = nl < 0 ? -1 : nl + 1;
        }
        if (start >= 0) docs.add(body.substring(start));
        return docs;
    }

    public boolean isExpired(final long now) {
        // Strictly after expiry, so a now equal to the expiry time is not expired; now has to use
        // the same unit as Timestamp.getTime.
        return now > expires.getTime();
    }
}
