package org.tellerex.rakkyo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits user-entered bridge lines into usable bridges: "ip:port" plus an
 * optional fingerprint, and nothing else.
 *
 * Pluggable Transport lines (obfs4 and friends) and IPv6 bridges are
 * refused rather than stripped to their ip:port part.
 */
public abstract class BridgeLines {
    // "203.0.113.4:9001" or "203.0.113.4:9001 ABCD…1234" / "ABCD ABCD …"
    public static final Pattern LINE =
        Pattern.compile("(\\d{1,3}(?:\\.\\d{1,3}){3}):(\\d{1,5})(?:\\s+([0-9A-Fa-f]{40}|(?:[0-9A-Fa-f]{4}\\s){9}[0-9A-Fa-f]{4}))?");

    // IPv6 in a bridge line is "[::1]:9001"; such lines are refused.
    public static final Pattern IPV6 =
        Pattern.compile("\\[[0-9A-Fa-f:.]+\\]:\\d{1,5}.*");

    /** Pluggable Transports we refuse to treat as plain "ip:port" lines. */
    public static final String[] TRANSPORTS = {
        "obfs2", "obfs3", "obfs4", "scramblesuit", "fte",
        "meek", "meek_lite", "snowflake", "webtunnel",
    };

    /** Why a line was not taken. */
    public static final int NOT_BRIDGE = 1;
    public static final int NEEDS_TRANSPORT = 2;
    public static final int IPV6_UNSUPPORTED = 3;

    /** One bridge: ip, port, and optional fingerprint (no "Bridge " prefix). */
    public static final class Bridge {
        public final String address;
        public final int port;
        /** 40-char uppercase hex, or null if not given. */
        public final String fingerprint;

        /**
         * Port comes before address here, the reverse of the field order.
         */
        public Bridge(int port, String address, String fingerprint) {
            this.address = address;
            this.port = port;
            this.fingerprint = fingerprint;
        }

        @Override public String toString() {
            return address + ":" + port
                + (fingerprint == null ? "" : " " + fingerprint);
        }
    }

    /** Parse result: valid bridge lines, or where parsing stopped and why. */
    public static final class Result {
        /** Lines to hand Tor, already stripped of prefixes. */
        public final List<Bridge> bridges;

        /** 1-based line number of the first problem, 0 if none. */
        public final int badLine;

        /** Why that line was not taken, one of the codes above, 0 if none. */
        public final int problem;

        /**
         * The list is wrapped, not copied. Nothing may add to it after the Result is built.
         */
        public Result(ArrayList list, int badLine, int problem) {
            this.bridges = Collections.unmodifiableList(list);
            this.badLine = badLine;
            this.problem = problem;
        }
    }

    /**
     * Parses the pasted text. Empty lines and "#" comments are skipped, a
     * "Bridge " prefix is stripped, and the first line that cannot be used
     * is reported instead of silently dropped.
     */
    public static Result parse(String text) {
        ArrayList<Bridge> out = new ArrayList<>();
        // Null text yields no bridges and no problem.
        if (text == null)
            return new Result(out, 0, 0);
        // Accepts both \n and \r\n line ends, so i + 1 is the line number the user sees.
        String[] lines = text.split("\\r?\\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            // Matches any case, so "bridge " and "BRIDGE " are stripped too. The space is
            // required.
            if (line.regionMatches(true, 0, "Bridge ", 0, 7))
                line = line.substring(7).trim();
            // Lowercased so "OBFS4" matches too. The transport check runs first, so such lines
            // report NEEDS_TRANSPORT rather than NOT_BRIDGE.
            String first = line.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
            for (String transport : TRANSPORTS) {
                if (first.equals(transport))
                    return new Result(out, i + 1, NEEDS_TRANSPORT);
            }
            if (IPV6.matcher(line).matches())
                return new Result(out, i + 1, IPV6_UNSUPPORTED);
            Matcher m = LINE.matcher(line);
            Bridge bridge = null;
            if (m.matches()) {
                String[] octets = m.group(1).split("\\.");
                boolean ipIsValid = true;
                for (String o : octets) {
                    if (Integer.parseInt(o) > 255)
                        ipIsValid = false;
                }
                // Five digits always fit in an int. Port 0 and 65536..99999 are refused below.
                int port = Integer.parseInt(m.group(2));
                if (ipIsValid && port >= 1 && port <= 65535) {
                    // A spaced fingerprint of ten 4-char groups collapses to the same 40 uppercase
                    // chars as the unspaced form.
                    String fp = m.group(3) == null ? null
                        : m.group(3).replaceAll("\\s", "").toUpperCase(Locale.ROOT);
                    bridge = new Bridge(port, m.group(1), fp);
                }
            }
            // The first bad line ends parsing. Bridges read before it are still returned with the
            // problem code.
            if (bridge == null)
                return new Result(out, i + 1, NOT_BRIDGE);
            out.add(bridge);
        }
        return new Result(out, 0, 0);
    }
}
