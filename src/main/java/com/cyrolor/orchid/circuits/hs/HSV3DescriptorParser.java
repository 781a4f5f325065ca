/*
 * Parses a v3 onion service descriptor and its two encrypted layers into an HSV3Descriptor. The
 * parse method tokenizes the outer document into keyword items, then checks the header, the
 * lifetime, the signing-key certificate against the blinded key, and the Ed25519 signature. It
 * then decrypts the superencrypted layer, optionally recovers a descriptor cookie from an
 * auth-client entry using the client authorization key, and decrypts the inner encrypted layer.
 * The same tokenize, exactlyOnce and Item helpers read all three levels. Introduction points that
 * fail validation are logged and dropped, and the rest of the parse continues.
 */
package com.cyrolor.orchid.circuits.hs;

import com.cyrolor.orchid.TorParsingException;
import com.cyrolor.orchid.crypto.Ed25519;
import com.cyrolor.orchid.crypto.Ed25519Certificate;
import com.cyrolor.orchid.crypto.HSNtorKeyAgreement;
import com.cyrolor.orchid.crypto.Keccak;
import com.cyrolor.orchid.crypto.TorStreamCipher;
import com.cyrolor.orchid.encoders.Base64;
import com.cyrolor.orchid.logging.Logger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tellerex.rakkyo.GeoIp;

/*
 * Parsing and decryption for the v3 onion service descriptor. The
 * document-level grammar is whitespace-separated keywords with optional
 * base64 objects, and the decrypted contents of both encrypted layers use
 * the same keyword grammar.
 */
public final class HSV3DescriptorParser {
    public static final Logger logger = new Logger(HSV3DescriptorParser.class);
    public static final Charset ASCII = Charset.forName("ISO-8859-1");

    /* Personalization strings for the two encrypted layers. */
    public static final byte[] SUPERENCRYPTED_CONST = "hsdir-superencrypted-data".getBytes(ASCII);
    public static final byte[] ENCRYPTED_CONST = "hsdir-encrypted-data".getBytes(ASCII);

    /**
     * Stored as given and read on every parse call; the blinded key is both the key the
     * signing-key certificate must be signed by and the secret input for the first layer.
     */
    public final byte[] blindedPublicKey;
    /**
     * Mixed into the key derivation of both layers and into the derivation of the client id and
     * cookie key.
     */
    public final byte[] subcredential;
    /**
     * May be null; then no cookie is recovered and the inner layer is keyed from the blinded key
     * alone.
     */
    public final byte[] clientAuthPrivateKey;
    /**
     * Passed to every certificate validity check, so one parser instance judges all certificates
     * against one fixed moment.
     */
    public final long nowSeconds;
    /**
     * Not used in parsing; only passed through to the resulting HSV3Descriptor.
     */
    public final long timePeriodNumber;

    public HSV3DescriptorParser(byte[] blindedPublicKey, byte[] subcredential,
            byte[] clientAuthPrivateKey, long nowSeconds, long timePeriodNumber) {
        this.blindedPublicKey = blindedPublicKey;
        this.subcredential = subcredential;
        this.clientAuthPrivateKey = clientAuthPrivateKey;
        this.nowSeconds = nowSeconds;
        this.timePeriodNumber = timePeriodNumber;
    }

    /** Restores missing '=' padding before decoding. */
    public static byte[] decodeBase64(String text) {
        // Trims, then appends '=' until the length is a multiple of four, so unpadded base64 still
        // decodes; e.g. a 43-character value becomes 44 characters with one '='.
        StringBuilder sb = new StringBuilder(text.trim());
        while (sb.length() % 4 != 0) {
            sb.append('=');
        }
        try {
            return Base64.decode(sb.toString());
        } catch (RuntimeException e) {
            throw new TorParsingException("Invalid base64 data in descriptor");
        }
    }

    /** One keyword line, with the object that immediately followed it (if any). */
    public static final class Item {
        public final String keyword;
        public final ArrayList<String> args;
        /**
         * Stays null until a BEGIN line directly follows this item's keyword line; objectBody then
         * collects the trimmed body lines with the line breaks removed.
         */
        public String objectType;
        public final StringBuilder objectBody = new StringBuilder();

        public Item(String keyword, ArrayList<String> args) {
            this.keyword = keyword;
            this.args = args;
        }

        /**
         * Positions are zero-based and count only the words after the keyword; asking past the end
         * throws a parsing error instead of IndexOutOfBoundsException.
         */
        public final String arg(int number) {
            if (number >= args.size()) {
                throw new TorParsingException(
                        "Missing argument " + number + " for " + keyword);
            }
            return args.get(number);
        }

        /**
         * Reads only the first argument.
         */
        public final long longArg() {
            try {
                return Long.parseLong(arg(0));
            } catch (NumberFormatException e) {
                throw new TorParsingException(
                        "Invalid integer argument for " + keyword);
            }
        }

        public final byte[] objectBytes(String expectedType) {
            if (objectType == null) {
                throw new TorParsingException("Missing object for " + keyword);
            }
            // The type must match exactly, e.g. "MESSAGE" for encrypted layers and "ED25519 CERT"
            // for certificates.
            if (!expectedType.equals(objectType)) {
                throw new TorParsingException("Unexpected object type "
                        + objectType + " for " + keyword);
            }
            return decodeBase64(objectBody.toString());
        }
    }

    /**
     * The document is lines separated by \n, where each line starts with a
     * keyword followed by whitespace-separated arguments; certain keywords are
     * immediately followed by a PEM-style object - a base64 body
     * demarcated by hyphen lines naming the object type.
     */
    public static ArrayList<Item> tokenize(int leadingBytes, byte[] descriptor) {
        // Only the first leadingBytes bytes are read, which lets callers drop trailing NUL
        // padding; the -1 limit keeps trailing empty strings, which the blank-line rule then
        // skips.
        String[] lines = new String(descriptor, 0, leadingBytes, ASCII).split("\n", -1);
        final ArrayList<Item> items = new ArrayList<>();
        Item current = null;
        boolean inObject = false;
        for (String line : lines) {
            // Strips a trailing carriage return, so CRLF line endings parse the same as LF.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // While inside an object every line is body text until an END line; the END line's
            // type is not compared with the BEGIN type.
            if (inObject) {
                if (line.startsWith("-----END ")) {
                    inObject = false;
                } else {
                    current.objectBody.append(line.trim());
                }
                continue;
            }
            if (line.isEmpty()) {
                /* Blank lines are skipped. */
                continue;
            }
            if (line.startsWith("-----BEGIN ") && line.endsWith("-----")) {
                // An object must follow a keyword line, and each item holds at most one object; an
                // object at the very start, or a second object after the same keyword, throws.
                if (current == null || current.objectType != null) {
                    throw new TorParsingException("Unexpected object in descriptor");
                }
                // Drops the 11-character "-----BEGIN " and the trailing 5 hyphens, so "-----BEGIN
                // MESSAGE-----" yields "MESSAGE".
                current.objectType = line.substring(11, line.length() - 5);
                inObject = true;
                continue;
            }
            // Trimming first makes words[0] the keyword; a line of only spaces passes the empty
            // check and yields an item with an empty keyword.
            String[] words = line.trim().split("[ \t]+");
            current = new Item(words[0], new ArrayList<>(Arrays.asList(words).subList(1, words.length)));
            items.add(current);
        }
        // Input that ends inside an object throws instead of returning a partial body.
        if (inObject) {
            throw new TorParsingException("Unterminated object in descriptor");
        }
        return items;
    }

    /**
     * Scans the whole list, so a duplicate is caught even after the first match; both a duplicate
     * and a missing keyword throw.
     */
    public static Item exactlyOnce(String keyword, ArrayList<Item> items) {
        Item found = null;
        for (Item item : items) {
            if (keyword.equals(item.keyword)) {
                if (found != null) {
                    throw new TorParsingException("Duplicate " + keyword + " line");
                }
                found = item;
            }
        }
        if (found == null) {
            throw new TorParsingException("Missing " + keyword + " line");
        }
        return found;
    }

    /**
     * Rewraps any certificate parse error with the field name so the log shows which line failed.
     */
    public static Ed25519Certificate parseCert(Item item, String name) {
        try {
            return Ed25519Certificate.parse(item.objectBytes("ED25519 CERT"));
        } catch (TorParsingException e) {
            throw new TorParsingException("Invalid " + name + ": " + e.getMessage());
        }
    }

    /**
     * Used for the ntor onion-key and enc-key, which must be exactly 32 bytes.
     */
    public static void requireLength(String name, byte[] data) {
        if (data.length != 32) {
            throw new TorParsingException("Invalid " + name + " length " + data.length);
        }
    }

    /**
     * Compares two encoded ed25519 public keys, ignoring the sign bit of x,
     * which a curve25519 public key does not determine.
     */
    private static boolean sameKeyIgnoringSign(byte[] a, byte[] b) {
        // Null keys and keys of any length other than 32 never match.
        if (a == null || b == null || a.length != 32 || b.length != 32) {
            return false;
        }
        int diff = 0;
        // XORs the first 31 bytes, then masks off the top bit of byte 31; e.g. last bytes 0x85 and
        // 0x05 differ only in that bit and still match. Every byte is visited, with no early exit.
        for (int i = 0; i < 31; i++) {
            diff |= a[i] ^ b[i];
        }
        diff |= (a[31] ^ b[31]) & 0x7f;
        return diff == 0;
    }

    /** Length of the data without its trailing NUL padding. */
    public static int unpaddedLength(byte[] data) {
        // Example: a buffer ending in three zero bytes gives data.length - 3; an all-zero buffer
        // gives 0.
        int length = data.length;
        while (length > 0 && data[length - 1] == 0) {
            length--;
        }
        return length;
    }

    public final byte[] decryptLayer(byte[] encrypted, byte[] secretData,
            long revision, byte[] personalization) {
        // The layout is a 16-byte salt, the ciphertext, then a 32-byte MAC, so at least 49 bytes
        // are required, leaving at least one ciphertext byte; e.g. 100 bytes give 52 bytes of
        // ciphertext.
        if (encrypted.length <= 16 + 32) {
            throw new TorParsingException("Encrypted descriptor layer is too short");
        }
        byte[] salt = Arrays.copyOfRange(encrypted, 0, 16);
        byte[] ciphertext = Arrays.copyOfRange(encrypted, 16, encrypted.length - 32);
        byte[] expectedMac = Arrays.copyOfRange(encrypted, encrypted.length - 32, encrypted.length);

        // 80 bytes are derived from secretData, the subcredential and the encoded revision,
        // together with the salt and the layer string; they split into a 32-byte cipher key, a
        // 16-byte IV and a 32-byte MAC key.
        byte[] keys = Keccak.shake256(80,
                HSNtorKeyAgreement.concat(secretData, subcredential,
                        HSNtorKeyAgreement.int8(revision)),
                salt, personalization);
        byte[] cipherKey = Arrays.copyOfRange(keys, 0, 32);
        byte[] cipherIv = Arrays.copyOfRange(keys, 32, 48);
        byte[] macKey = Arrays.copyOfRange(keys, 48, 80);

        /*
         * The MAC covers the length-prefixed MAC key, the length-prefixed
         * salt and the ciphertext.
         */
        if (!GeoIp.constantTimeArrayEquals(Keccak.digestSha3_256(
                HSNtorKeyAgreement.int8(macKey.length), macKey,
                HSNtorKeyAgreement.int8(salt.length), salt, ciphertext), expectedMac)) {
            // The MAC is checked before any decryption, so a wrong secret, such as a missing or
            // wrong descriptor cookie, is caught here.
            throw new TorParsingException("Descriptor layer MAC check failed "
                    + "(wrong client authorization key?)");
        }

        // Works on a copy; the stream cipher's encrypt call turns the ciphertext into plaintext in
        // place. Any trailing padding remains, so callers apply unpaddedLength.
        byte[] plaintext = ciphertext.clone();
        new TorStreamCipher(cipherKey, cipherIv).encrypt(plaintext, 0, plaintext.length);
        return plaintext;
    }

    /**
     * Parse the descriptor. Throws when the outer layers are not usable;
     * introduction points that cannot be used are skipped with a log message.
     */
    public final HSV3Descriptor parse(byte[] descriptor) {
        ArrayList<Item> items = tokenize(descriptor.length, descriptor);
        if (items.isEmpty() || !"hs-descriptor".equals(items.get(0).keyword)) {
            throw new TorParsingException("Descriptor does not start with hs-descriptor");
        }
        Item header = items.get(0);
        int version;
        try {
            // Only version 3 is accepted; a missing argument or a non-integer throws.
            version = Integer.parseInt(header.arg(0));
        } catch (NumberFormatException e) {
            throw new TorParsingException("Invalid integer argument for " + header.keyword);
        }
        if (version != 3) {
            throw new TorParsingException("Unsupported hs-descriptor version " + version);
        }
        // The last item must be the signature line; tokenize has already rejected input that ends
        // inside an object.
        Item last = items.get(items.size() - 1);
        if (!"signature".equals(last.keyword)) {
            throw new TorParsingException("Descriptor does not end with a signature line");
        }

        final long lifetime = exactlyOnce("descriptor-lifetime", items).longArg();
        // The accepted range is 30 to 720 inclusive.
        if (lifetime < 30 || lifetime > 720) {
            throw new TorParsingException("Invalid descriptor-lifetime " + lifetime);
        }
        Ed25519Certificate signingKeyCert = parseCert(
                exactlyOnce("descriptor-signing-key-cert", items), "descriptor-signing-key-cert");
        // The certificate must pass isValid with type 8, the blinded key and nowSeconds; its
        // certified key then verifies the document signature and the introduction point
        // certificates.
        if (!signingKeyCert.isValid(8, blindedPublicKey, nowSeconds)) {
            throw new TorParsingException("Descriptor signing key certificate is "
                    + "invalid or not signed by the expected blinded key");
        }
        // The revision counter feeds the key derivation of both layers.
        final long revisionCounter = exactlyOnce("revision-counter", items).longArg();
        final byte[] superencrypted = exactlyOnce("superencrypted", items).objectBytes("MESSAGE");

        /*
         * The signature covers a fixed prefix followed by everything up to
         * and including the newline before the signature line.
         */
        int signedLength = -1;
        // Finds the first "\nsignature "; signedLength includes that newline, so a match at offset
        // 500 signs bytes 0 through 500, which is 501 bytes.
        final byte[] marker = "\nsignature ".getBytes(ASCII);
        for (int offset = 0; offset + marker.length <= descriptor.length; offset++) {
            boolean matched = true;
            for (int i = 0; i < marker.length; i++) {
                if (descriptor[offset + i] != marker[i]) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                signedLength = offset + 1;
                break;
            }
        }
        // A signature line that is not preceded by a newline, e.g. one on the first line, leaves
        // no match and throws.
        if (signedLength < 0) {
            throw new TorParsingException("Malformed signature line");
        }
        final byte[] signature = decodeBase64(last.arg(0));
        // An Ed25519 signature must decode to exactly 64 bytes.
        if (signature.length != 64) {
            throw new TorParsingException("Invalid descriptor signature length " + signature.length);
        }
        byte[] signingKey = signingKeyCert.getCertifiedKey();
        byte[] prefix = "Tor onion service descriptor sig v3".getBytes(ASCII);
        // The signed message is the fixed prefix followed by the signed part of the descriptor.
        byte[] signed = new byte[prefix.length + signedLength];
        System.arraycopy(prefix, 0, signed, 0, prefix.length);
        System.arraycopy(descriptor, 0, signed, prefix.length, signedLength);
        if (!Ed25519.verify(signingKey, signed, signature)) {
            throw new TorParsingException("Invalid signature on service descriptor");
        }

        // The first layer uses the blinded key as its secret data and needs no client key.
        byte[] inner = decryptLayer(superencrypted, blindedPublicKey,
                revisionCounter, SUPERENCRYPTED_CONST);
        // NUL padding is cut off before tokenizing so it is not read as a final line.
        items = tokenize(unpaddedLength(inner), inner);
        if (items.isEmpty() || !"desc-auth-type".equals(items.get(0).keyword)) {
            throw new TorParsingException("Superencrypted layer does not start with desc-auth-type");
        }
        String authType = items.get(0).arg(0);
        if (!"x25519".equals(authType)) {
            throw new TorParsingException("Unsupported desc-auth-type " + authType);
        }
        // Read and length-checked even when no client key is configured.
        byte[] authEphemeralKey = decodeBase64(exactlyOnce("desc-auth-ephemeral-key", items).arg(0));
        if (authEphemeralKey.length != 32) {
            throw new TorParsingException("Invalid desc-auth-ephemeral-key length");
        }

        /* Recover the descriptor cookie when a client authorization key is configured. */
        byte[] secret = null;
        if (clientAuthPrivateKey != null) {
            byte[] secretSeed = new byte[32];
            // Combines the client private key with the ephemeral key; 40 derived bytes split into
            // an 8-byte client id and a 32-byte key for the cookie.
            GeoIp.crypto_scalarmult(secretSeed, clientAuthPrivateKey, authEphemeralKey);
            byte[] keys = Keccak.shake256(40, subcredential, secretSeed);
            final byte[] clientId = Arrays.copyOfRange(keys, 0, 8);
            final byte[] ctrKey = Arrays.copyOfRange(keys, 8, 40);
            boolean found = false;
            for (Item item : items) {
                // Lines with fewer than three arguments are skipped; the first line whose decoded
                // id equals clientId is used.
                if (!"auth-client".equals(item.keyword) || item.args.size() < 3) {
                    continue;
                }
                byte[] id = decodeBase64(item.arg(0));
                if (!Arrays.equals(id, clientId)) {
                    continue;
                }
                byte[] iv = decodeBase64(item.arg(1));
                secret = decodeBase64(item.arg(2));
                // A matching line with a wrong IV or cookie size aborts the whole parse instead of
                // trying another line.
                if (iv.length != 16 || secret.length != 16) {
                    throw new TorParsingException("Malformed auth-client line");
                }
                secret = secret.clone();
                new TorStreamCipher(ctrKey, iv).encrypt(secret, 0, secret.length);
                found = true;
                break;
            }
            // With no match, secret stays null and parsing continues; the inner layer is then
            // keyed from the blinded key alone.
            if (!found) {
                logger.info("Client authorization key configured but no "
                        + "matching auth-client entry found in descriptor");
            }
        }

        // This value is passed as decryptLayer's secretData argument, not its personalization;
        // when a cookie was recovered, it is appended to the blinded key.
        byte[] personalization = blindedPublicKey;
        if (secret != null) {
            personalization = HSNtorKeyAgreement.concat(blindedPublicKey, secret);
        }
        // Re-tokenizes the decrypted first layer to read its single encrypted MESSAGE object.
        inner = decryptLayer(exactlyOnce("encrypted", tokenize(unpaddedLength(inner), inner))
                .objectBytes("MESSAGE"),
                personalization, revisionCounter, ENCRYPTED_CONST);
        items = tokenize(unpaddedLength(inner), inner);
        if (items.isEmpty() || !"create2-formats".equals(items.get(0).keyword)) {
            throw new TorParsingException("Encrypted layer does not start with create2-formats");
        }
        ArrayList<Integer> formats = new ArrayList<>();
        // Every argument must be an integer, and the list must contain 2 or the whole descriptor
        // is rejected.
        for (String arg : items.get(0).args) {
            try {
                formats.add(Integer.parseInt(arg));
            } catch (NumberFormatException e) {
                throw new TorParsingException("Invalid create2-formats value " + arg);
            }
        }
        if (!formats.contains(2)) {
            throw new TorParsingException("Service does not support the ntor create2 format");
        }

        boolean requireClientAuth = false;
        int index = 1;
        // Items between create2-formats and the first introduction-point are header options; only
        // intro-auth-required changes state, and other keywords are passed over.
        while (index < items.size() && !"introduction-point".equals(items.get(index).keyword)) {
            Item item = items.get(index);
            if ("intro-auth-required".equals(item.keyword)) {
                requireClientAuth = true;
            } else if ("single-onion-service".equals(item.keyword)) {
                /* single-onion-service is accepted and ignored */
            }
            index++;
        }
        ArrayList<HSV3IntroductionPoint> points = new ArrayList<>();
        while (index < items.size()) {
            int start = index;
            // Moves forward at least one item, then on to the next introduction-point or the end,
            // so a point's fields are the items from start + 1 up to index.
            do {
                index++;
            } while (index < items.size() && !"introduction-point".equals(items.get(index).keyword));
            HSV3IntroductionPoint point = null;
            try {
                Item first = items.get(start);
                // The first argument holds the base64 link specifiers.
                ArrayList<LinkSpecifier> linkSpecifiers = LinkSpecifier.parseList(
                        decodeBase64(first.arg(0)));
                byte[] onionKey = null;
                byte[] encKey = null;
                Ed25519Certificate authKeyCert = null;
                Ed25519Certificate encKeyCert = null;
                List<Item> fields = items.subList(start + 1, index);
                // Only onion-key and enc-key lines of type "ntor" are read, and other types are
                // ignored; if a keyword repeats, the last one wins.
                for (Item item : fields) {
                    if ("onion-key".equals(item.keyword)) {
                        if ("ntor".equals(item.arg(0))) {
                            onionKey = decodeBase64(item.arg(1));
                            requireLength("onion-key", onionKey);
                        }
                    } else if ("enc-key".equals(item.keyword)) {
                        if ("ntor".equals(item.arg(0))) {
                            encKey = decodeBase64(item.arg(1));
                            requireLength("enc-key", encKey);
                        }
                    } else if ("auth-key".equals(item.keyword)) {
                        authKeyCert = parseCert(item, "auth-key");
                    } else if ("enc-key-cert".equals(item.keyword)) {
                        encKeyCert = parseCert(item, "enc-key-cert");
                    }
                }
                if (onionKey == null || encKey == null
                        || authKeyCert == null || encKeyCert == null) {
                    throw new TorParsingException("Introduction point is missing a required field");
                }
                // The auth-key certificate must pass isValid with type 9, and the enc-key
                // certificate with type 11, both against the descriptor signing key.
                if (!authKeyCert.isValid(9, signingKey, nowSeconds)) {
                    throw new TorParsingException("Invalid introduction point auth-key certificate");
                }
                if (!encKeyCert.isValid(11, signingKey, nowSeconds)) {
                    throw new TorParsingException("Invalid introduction point enc-key-cert certificate");
                }
                try {
                    // Converts the x25519 enc-key to its Ed25519 form and compares it with the
                    // certificate subject, ignoring the sign bit; a conversion error is rethrown
                    // as a parsing error, so the point is skipped.
                    byte[] certKey = Ed25519.fromCurve25519PublicKey(encKey);
                    if (!sameKeyIgnoringSign(certKey, encKeyCert.getCertifiedKey())) {
                        throw new TorParsingException("Introduction point enc-key-cert subject "
                                + "does not match the converted enc-key");
                    }
                } catch (IllegalArgumentException e) {
                    throw new TorParsingException("Invalid introduction point enc-key: "
                            + e.getMessage());
                }
                point = new HSV3IntroductionPoint(linkSpecifiers, authKeyCert, encKey);
            } catch (TorParsingException e) {
                // Any TorParsingException inside one point, including bad base64 or a missing
                // argument, drops only that point.
                logger.info("Ignoring unparseable introduction point: " + e.getMessage());
            }
            if (point != null) {
                points.add(point);
            }
        }
        // An empty list is still returned in a descriptor; only a log line marks the case.
        if (points.isEmpty()) {
            logger.info("Descriptor contains no usable introduction points");
        }
        // The formats list is passed on as parsed, including any values besides 2.
        return new HSV3Descriptor(lifetime, revisionCounter, requireClientAuth, formats,
                points, nowSeconds, timePeriodNumber);
    }
}
