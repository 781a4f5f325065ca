/*
 * Models one typed link specifier, parses a count-prefixed list of them from raw bytes and renders
 * known types as readable text; equality depends on both the type and the data content.
 */
package com.cyrolor.orchid.circuits.hs;

import com.cyrolor.orchid.TorParsingException;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.IPv4Address;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

// A typed link specifier with its raw data; equals/hashCode defined.
public final class LinkSpecifier {
    public final int type;
    public final byte[] data;

    public LinkSpecifier(int type, byte[] data) {
        // LSLEN is a single byte, so data longer than 255 bytes cannot be encoded.
        if (data.length > 0xFF)
            throw new IllegalArgumentException("Link specifier too long");
        this.type = type;
        // Cloned so later changes to the caller's array cannot alter equals or hashCode.
        this.data = data.clone();
    }

    // Parses a count byte followed by that many LSTYPE(1) LSLEN(1) LSPEC(LSLEN) entries.
    public static ArrayList<LinkSpecifier> parseList(final byte[] blob) {
        ByteBuffer buffer = ByteBuffer.wrap(blob);
        if (buffer.remaining() < 1) throw new TorParsingException("Missing link specifier count");
        // Unsigned count from 0 to 255; a count of 0 yields an empty list, and any bytes after the
        // last entry are ignored.
        int spCnt = buffer.get() & 0xFF;
        ArrayList<LinkSpecifier> specList = new ArrayList<>(spCnt);
        for (int spCur = 0; spCur < spCnt; spCur++) {
            if (buffer.remaining() < 2) throw new TorParsingException("Truncated link specifier");
            int type = buffer.get() & 0xFF;
            int length = buffer.get() & 0xFF;
            // Checked before reading so a short blob raises TorParsingException rather than
            // BufferUnderflowException.
            if (buffer.remaining() < length) throw new TorParsingException("Truncated link specifier data");
            byte[] data = new byte[length];
            buffer.get(data);
            specList.add(new LinkSpecifier(type, data));
        }
        return specList;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof LinkSpecifier)) return false;
        LinkSpecifier ls = (LinkSpecifier) that;
        return ls.type == this.type && Arrays.equals(ls.data, this.data);
    }

    @Override
    public int hashCode() {
        return type * 31 + Arrays.hashCode(data);
    }

    // Types: 0 = IPv4 address and port, 2 = legacy identity digest, 3 = ed25519 identity.
    @Override
    public String toString() {
        String address;
        if(data.length != 6 || type != 0)
            address = null;
        else {
            // The first four bytes form a big-endian int, e.g. 127, 0, 0, 1 becomes 0x7F000001.
            address = new IPv4Address(((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF)).toString();
        }
        return switch(type) {
            // The port is the last two bytes, big-endian, e.g. 0x23, 0x29 gives 9001; a type 0
            // entry that is not 6 bytes long prints ipv4:null:0.
            case 0  -> "ipv4:" + address + ":" + (data.length == 6 ? (((data[data.length - 2] & 0xFF) << 8) | (data[data.length - 1] & 0xFF)) : 0);

            // Prints null unless the data is exactly 20 bytes.
            case 2 -> "legacy-id:" + ((data.length == 20) ? new HexDigest(data) : null);

            case 3 -> "ed25519-id:" + data.length + " bytes";

            default  -> "ls-type-" + type + ":" + data.length + " bytes";
        };
    }
}
