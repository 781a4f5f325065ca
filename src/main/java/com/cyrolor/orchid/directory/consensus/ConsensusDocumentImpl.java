/*
 * Parses a microdescriptor consensus in its constructor. The text is tokenized into items and the
 * header values are stored: validity times, params, bandwidth weights and shared random values.
 * Each r line opens a new router status, which the following m, s and w lines fill in. sha256
 * directory-signature items are collected, and the signed part is digested once. Construction
 * checks only structure; isSigned later verifies the collected signatures against that digest with
 * the certificates passed in. nextFetchTime derives the next download time from the three validity
 * times.
 */
package com.cyrolor.orchid.directory.consensus;

import com.cyrolor.orchid.ConsensusDocument;
import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.TorParsingException;
import com.cyrolor.orchid.circuits.hs.HSV3DescriptorParser;
import com.cyrolor.orchid.circuits.hs.HSV3DescriptorParser.Item;
import com.cyrolor.orchid.crypto.TorPublicKey;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.IPv4Address;
import com.cyrolor.orchid.data.RandomSet;
import com.cyrolor.orchid.data.Timestamp;
import com.cyrolor.orchid.directory.DirectoryAuthorityStatus;
import com.cyrolor.orchid.directory.DirectoryServerImpl;
import com.cyrolor.orchid.directory.RouterImpl;
import com.cyrolor.orchid.directory.certificates.KeyCertificateImpl;
import com.cyrolor.orchid.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A microdescriptor consensus (dir-spec 3.4.1, 3.9.2), its router entries and signatures. */
public final class ConsensusDocumentImpl implements ConsensusDocument {
    public static final Logger logger = new Logger(ConsensusDocumentImpl.class);

    public final String text;
    public Timestamp validAfter, freshUntil, validUntil;
    public long lastListed;
    public final Map<String, Integer> params = new HashMap<>();
    public final Map<String, Integer> bandwidthWeights = new HashMap<>();
    /** The shared random values of the latest and the previous run (32 bytes), or null. */
    public byte[] sharedRandomCurrent, sharedRandomPrevious;
    public final List<Router> entries = new ArrayList<>();
    /** Each directory-signature item: [identity, signing key digest] and its signature. */
    public final List<String[]> signers = new ArrayList<>();
    public final List<byte[]> signatures = new ArrayList<>();
    /** SHA-256 of the signed part, through the space after the first "directory-signature". */
    public final byte[] signedDigest;

    public ConsensusDocumentImpl(final String text) {
        this.text = text;
        final byte[] bytes = text.getBytes(HSV3DescriptorParser.ASCII);
        final ArrayList<Item> items = HSV3DescriptorParser.tokenize(bytes.length, bytes);
        if (items.isEmpty() || !items.get(0).keyword.equals("network-status-version")
                || !items.get(0).args.contains("microdesc")) {
            throw new TorParsingException("Not a microdescriptor consensus");
        }
        // The router most recently opened by an r line; m, s and w lines that come before any r
        // line are ignored.
        DirectoryAuthorityStatus entry = null;
        for (final Item item : items) {
            switch (item.keyword) {
            case "valid-after": validAfter = parseTime(item); break;
            case "fresh-until": freshUntil = parseTime(item); break;
            case "valid-until": validUntil = parseTime(item); break;
            case "params": parseValues(item.args, params); break;
            case "bandwidth-weights": parseValues(item.args, bandwidthWeights); break;
            case "shared-rand-current-value":
                // The value is read from the second argument; the first is not used.
                sharedRandomCurrent = HSV3DescriptorParser.decodeBase64(item.arg(1)); break;
            case "shared-rand-previous-value":
                sharedRandomPrevious = HSV3DescriptorParser.decodeBase64(item.arg(1)); break;
            case "r":
                entry = new DirectoryAuthorityStatus();
                // Starts the flag set empty, so only this entry's s line supplies its flags.
                entry.flags.clear();
                entry.nickname = item.arg(0);
                entry.identity = new HexDigest(HSV3DescriptorParser.decodeBase64(item.arg(1)));
                // Arguments 2 and 3 are skipped, and arguments 4 to 6 are the address, onion port
                // and directory port. A malformed port throws NumberFormatException, not
                // TorParsingException.
                entry.address = IPv4Address.createFromString(item.arg(4));
                entry.routerPort = Integer.parseInt(item.arg(5));
                entry.directoryPort = Integer.parseInt(item.arg(6));
                // Added at once and filled in later: the m, s and w cases change the same status
                // object that this RouterImpl holds.
                entries.add(new RouterImpl(null, entry));
                break;
            case "m": if (entry != null) entry.microdescriptorDigest = new HexDigest(HSV3DescriptorParser.decodeBase64(item.arg(0))); break;
            case "s": if (entry != null) entry.flags.addAll(item.args); break;
            case "w":
                for (final String w : item.args) {
                    // Only the Bandwidth= keyword is read: "Bandwidth=20" sets 20, and other w
                    // keywords are skipped.
                    if (entry != null && w.startsWith("Bandwidth=")) entry.bandwidth = Integer.parseInt(w.substring(10));
                }
                break;
            case "directory-signature":
                // Algorithm names are optional and default to sha1; only sha256 ones are counted.
                if (item.args.size() == 3 && item.arg(0).equals("sha256")) {
                    // signers and signatures grow together, so index i of each list comes from the
                    // same item, which isSigned relies on.
                    signers.add(new String[] { item.arg(1), item.arg(2) });
                    signatures.add(item.objectBytes("SIGNATURE"));
                }
                break;
            default:
                break;
            }
        }
        // nextFetchTime reads all three times, so each is required here.
        if (validAfter == null || freshUntil == null || validUntil == null) {
            throw new TorParsingException("Consensus is missing its valid-after, fresh-until or valid-until");
        }
        // The signed part runs through the space after the first directory-signature keyword. end
        // points at the newline before it, and 21 is the length of that newline, keyword and space
        // together.
        final int end = text.indexOf("\ndirectory-signature ");
        if (end < 0) throw new TorParsingException("Consensus has no signature");
        final RandomSet digest = new RandomSet(true);
        digest.update(text.substring(0, end + 21));
        this.signedDigest = digest.getDigestBytes();
    }

    public static Timestamp parseTime(final Item item) {
        return Timestamp.createFromDateTimeString(item.arg(0) + " " + item.arg(1));
    }

    public static void parseValues(final List<String> args, final Map<String, Integer> into) {
        for (final String a : args) {
            final int eq = a.indexOf('=');
            // A value that is not an integer throws NumberFormatException. Tokens without '=' or
            // starting with it are skipped, and a repeated name keeps its last value.
            if (eq > 0) into.put(a.substring(0, eq), Integer.parseInt(a.substring(eq + 1)));
        }
    }

    @Override
    public int getParameterValue(final String name, final int def) {
        final Integer v = params.get(name);
        // def is returned only when the name is absent; a value of 0 that is present comes back as
        // 0.
        return v == null ? def : v;
    }

    @Override
    public byte[] getSharedRandomValue(final boolean current) {
        return current ? sharedRandomCurrent : sharedRandomPrevious;
    }

    @Override
    public Timestamp getValidAfterTime() {
        return validAfter;
    }

    @Override
    public Timestamp getFreshUntilTime() {
        return freshUntil;
    }

    @Override
    public List<Router> getRouterStatusEntries() {
        return entries;
    }

    @Override
    public HexDigest getDescriptorDigest() {
        // Wraps the digest from the constructor in a new HexDigest on each call.
        return new HexDigest(signedDigest);
    }

    @Override
    public long getLastListed() {
        return lastListed;
    }

    @Override
    public void setLastListed(final long timestamp) {
        lastListed = timestamp;
    }

    @Override
    public int getBodyLength() {
        return text.length();
    }

    @Override
    public String getRawDocumentData() {
        return text;
    }

    /**
     * Signed by more than half of the given (v3) authorities: counts those whose signature
     * verifies with their (verified) key certificate, one signature per authority.
     */
    public boolean isSigned(final List<DirectoryServerImpl> authorities,
            final Map<HexDigest, KeyCertificateImpl> certificates) {
        final Set<HexDigest> good = new HashSet<>();
        // Walks signers and signatures by their shared index.
        for (int i = 0; i < signers.size(); i++) {
            final HexDigest id = HexDigest.createFromString(signers.get(i)[0]);
            final KeyCertificateImpl cert = certificates.get(id);
            // Only configured authorities have certificates here (DirectoryImpl.addCertificate).
            if (cert == null) continue;
            final TorPublicKey key = cert.signingKey;
            // Both conditions must hold: the key digest named in the signature item equals the
            // certificate's signing-key fingerprint, and that key verifies the signature over
            // signedDigest.
            if (key.getFingerprint().equals(HexDigest.createFromString(signers.get(i)[1]))
                    && key.verifySignature(signatures.get(i), new HexDigest(signedDigest))) {
                // A set, so several good signatures from one authority count only once.
                good.add(id);
            } else {
                logger.warn("Bad consensus signature from authority " + id, null);
            }
        }
        // The divisor is the number of authorities, not the number of signatures. With 9
        // authorities, 5 good signatures pass (10 > 9) and 4 fail (8 > 9 is false).
        return good.size() * 2 > authorities.size();
    }

    /**
     * The time to fetch the next consensus (dir-spec 5.1): uniformly at random between 3/4 into
     * the first interval after fresh-until and 7/8 of the time left after that to valid-until.
     */
    public long nextFetchTime() {
        // With valid-after at 0, fresh-until at 60 min and valid-until at 180 min, the interval is
        // 60 and start is 105. span is (180 - 105) * 7 / 8 = 65.625 min, so the fetch falls
        // between 105 and about 170.6 min.
        final long interval = freshUntil.getTime() - validAfter.getTime();
        final long start = freshUntil.getTime() + interval * 3 / 4;
        final long span = (validUntil.getTime() - start) * 7 / 8;
        // When valid-until is not after start, span is at most 0 and start is returned unchanged.
        return start + (span > 0 ? (long) (Math.random() * span) : 0);
    }

    @Override
    public String toString() {
        return "consensus valid-after " + validAfter + " (" + entries.size() + " routers)";
    }
}
