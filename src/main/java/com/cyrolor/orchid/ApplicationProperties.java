/*
 * Resolves two constants once, at class initialization, and holds a fixed array of authority
 * lines. The version comes from a class path properties resource and the logging threshold from a
 * system property. Each falls back to a default when its input is absent or malformed. The static
 * blocks run in source order, so VERSION is set before LOGGING_THRESHOLD.
 */
package com.cyrolor.orchid;

import com.cyrolor.orchid.logging.SysLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/** Application-wide constants, resolved once at class initialization. */
public abstract class ApplicationProperties {
	
	/** Application version, read from {@code version.properties} in the
	 *  class path resources, or {@code "unknown"}. */
	public final static String VERSION;
	
	static {
		// The leading slash makes the path absolute from the class path root; a missing resource
		// gives null and skips loading.
		final InputStream in = ApplicationProperties.class.getResourceAsStream("/com/cyrolor/orchid/version.properties");
		String version = "unknown";
		if(in != null) {
			try {
				final Properties p = new Properties();
				// Properties.load throws IllegalArgumentException on a malformed unicode escape,
				// which is why the catch also takes that type.
				p.load(in);
				final String v = p.getProperty("version");
				// The value is accepted only if it is non-blank after trimming and has no inner
				// space: " 1.2.3 " becomes "1.2.3", while "1.2 beta" leaves "unknown".
				if(v != null && !(v.trim().isEmpty()) && v.trim().indexOf(' ') < 0)
					version = v.trim();
			} catch(IOException | IllegalArgumentException ignored) {
				// Keep "unknown"
			} finally {
				// Closing in finally releases the stream whether or not loading failed, and a
				// failed close is swallowed so it cannot abort class initialization.
				try {
					in.close();
				} catch(IOException ignored) {}
			}
		}
		// The blank final is assigned once, after every branch has settled the local.
		VERSION = version;
	}
	
	/** Logging threshold, taken from the system property
	 *  com.cyrolor.orchid.logLevel ({@code INFO}, {@code WARN} or a
	 *  severity name); INFORMATIONAL if unset or not recognised. */
	public final static SysLog LOGGING_THRESHOLD;
	static {
		// The property is read only once, so later changes to it have no effect.
		final String propLevel = System.getProperty("com.cyrolor.orchid.logLevel");
		final SysLog parsed;
		if(propLevel == null) {
			parsed = null;
		} else {
			// Locale.ROOT keeps upper-casing independent of the default locale, so " warn "
			// matches the same way everywhere.
			final String upper = propLevel.trim().toUpperCase(Locale.ROOT);
			// The short aliases INFO and WARN are checked before the full severity names.
			if(upper.equals("INFO")) {
				parsed = SysLog.INFORMATIONAL;
			} else if(upper.equals("WARN")) {
				parsed = SysLog.WARNING;
			} else {
				SysLog match = null;
				// The upper-cased input is compared for exact equality with each level's severity
				// field in the listed order, and the first match wins.
				for(final SysLog l : new SysLog[] {
						SysLog.EMERGENCY, SysLog.ALERT, SysLog.CRITICAL,
						SysLog.ERROR, SysLog.WARNING, SysLog.NOTICE,
						SysLog.INFORMATIONAL, SysLog.DEBUG
				})
					if(l.severity.equals(upper)) {
						match = l;
						break;
					}
				parsed = match;
			}
		}
		// Null covers both an unset property and an unmatched name, and both yield INFORMATIONAL.
		LOGGING_THRESHOLD = (parsed != null) ? parsed : SysLog.INFORMATIONAL;
	}
	
	/** Hard-coded directory authorities. */
	public final static String[] TRUSTED_DIRECTORY_AUTHORITIES = {
		"authority moria1 orport=9201 v3ident=F533C81CEF0BC0267857C99B2F471ADF249FA232 128.31.0.39:9231 1A25 C635 8DB9 1342 AA51 720A 5038 B727 4273 2498",
		"authority tor26 orport=443 v3ident=2F3DF9CA0E5D36F2685A2DA67184EB8DCB8CBA8C ipv6=[2a02:16a8:662:2203::1]:443 217.196.147.77:80 FAA4 BCA4 A6AC 0FB4 CA2F 8AD5 A11D 9E12 2BA8 94F6",
		"authority dizum orport=443 v3ident=E8A9C45EDE6D711294FADF8E7951F4DE6CA56B58 45.66.35.11:80 7EA6 EAD6 FD83 083C 538F 4403 8BBF A077 587D D755",
		"authority Serge orport=9001 bridge 66.111.2.131:9030 BA44 A889 E64B 93FA A2B1 14E0 2C2A 279A 8555 C533",
		"authority gabelmoo orport=443 v3ident=ED03BB616EB2F60BEC80151114BB25CEF515B226 ipv6=[2001:638:a000:4140::ffff:189]:443 131.188.40.189:80 F204 4413 DAC2 E02E 3D6B CF47 35A1 9BCA 1DE9 7281",
		"authority dannenberg orport=443 v3ident=0232AF901C31A04EE9848595AF9BB7620D4C5B2E ipv6=[2001:678:558:1000::244]:443 193.23.244.244:80 7BE6 83E6 5D48 1413 21C5 ED92 F075 C553 64AC 7123",
		"authority maatuska orport=80 v3ident=49015F787433103580E3B66A1707A00E60F2D15B ipv6=[2001:67c:8a4:1::13]:80 91.223.231.13:443 BD6A 8292 55CB 08E6 6FBE 7D37 4836 3586 E46B 3810",
		"authority longclaw orport=443 v3ident=23D15D965BC35114467363C165C4F724B64B4F66 199.58.81.140:80 74A9 1064 6BCE EFBC D2E8 74FC 1DC9 9743 0F96 8145",
		"authority sekhmet orport=443 v3ident=E30CF7B3DFA63FBDC5FC9E46EC75C543AB6D7403 204.13.164.118:80 2732 6CD9 AF0C 3925 9CFB 383C AFC5 0F5C EB0D 8906",
		"authority faravahar orport=443 v3ident=70849B868D606BAECFB6128C5E3D782029AA394F 216.218.219.41:80 E3E4 2D35 F801 C9D5 AB23 584E 0025 D56F E2B3 3396"
	};
}
