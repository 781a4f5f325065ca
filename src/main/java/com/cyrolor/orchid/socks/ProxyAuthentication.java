package com.cyrolor.orchid.socks;

import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.logging.Logger;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public abstract class ProxyAuthentication
{
    public static final Logger logger = new Logger(ProxyAuthentication.class);

    public static final Charset UTF8 = Charset.forName("UTF-8");

    public static final Pattern IPV4_LITERAL = Pattern.compile(
            "[0-9]{1,3}(\\.[0-9]{1,3}){3}");

    // time of the last address-only warning
    public static final AtomicLong lastWarning = new AtomicLong(
            Long.MIN_VALUE / 2);

    // Work out which isolation profile a request gets, or null to refuse.
    //
    // password  the password the request carried, or null if it carried none.
    // return    the profile name: "" if the caller does not need a password,
    //           or the profile a matching password names, or null to refuse


    public static String authenticate(TorConfigImpl config, byte[] password) {
        String profile = null;
        if (password != null) {
            for (Map.Entry<String, String> mapping : config.socksPasswords.entrySet()) {
                byte[] stored = mapping.getValue().getBytes(UTF8);
                // Every entry is checked even after a match, and the first match in iteration
                // order keeps the profile.
                if (MessageDigest.isEqual(password, stored)
                        && profile == null) {
                    profile = mapping.getKey();
                }
            }
        }
        if (profile != null) {
            return profile;
        }
        // with no passwords configured, every client is let in
        if (config.socksPasswords.isEmpty()) {
            return "";
        }
        return null;
    }

    public static boolean isAddressLiteral(String host) {
        if (host == null) {
            return false;
        }
        // A trailing dot is dropped, so "1.2.3.4." still counts as an address.
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        return host.indexOf(':') >= 0 || IPV4_LITERAL.matcher(host).matches();
    }


    // Warn, at most once every 5 seconds, about a request that gave only an
    // address; returns whether SafeSocks refuses such requests.


    public static boolean refuseAddressOnly(TorConfigImpl config) {
        boolean safeSocks = config.safeSocks;
        if (config.warnUnsafeSocks || safeSocks) {
            long now = System.currentTimeMillis();
            long previous = lastWarning.get();
            // compareAndSet lets only one thread log per 5-second window, and the others skip the
            // warning.
            if (now - previous >= 5000
                    && lastWarning.compareAndSet(previous, now)) {
                logger.warn("An application gave only an IP address,"
                        + " not a host name: it has most likely looked the"
                        + " name up itself, outside Tor, so that its network"
                        + " saw which host it went to. Applications should"
                        + " send host names (SOCKS 5 with a name, SOCKS 4a,"
                        + " or HTTP CONNECT)."
                        + (safeSocks
                        ? "  SafeSocks is on: the request was refused." : ""),
                        null);
            }
        }
        // The result depends only on safeSocks, not on whether a warning was logged.
        return safeSocks;
    }

}
