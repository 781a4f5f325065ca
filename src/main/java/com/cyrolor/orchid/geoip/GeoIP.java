/*
 * Maps IPv4 addresses to country codes: getInstance loads the class-path file into three parallel
 * arrays the first time it is called, and getCountryCode binary-searches the low bounds. A missing
 * file leaves the tables empty, so every lookup gives null; read errors are logged.
 */
package com.cyrolor.orchid.geoip;

import com.cyrolor.orchid.data.IPv4Address;
import com.cyrolor.orchid.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Country codes from the class-path file in Tor's geoip format ("INTIPLOW,INTIPHIGH,CC" lines), loaded once. */
public final class GeoIP {

	public static final Logger logger = new Logger(GeoIP.class);
	public static final String RESOURCE = "/com/cyrolor/orchid/geoip/geoip";

	public static GeoIP instance;

	public long[] low = new long[0];
	public long[] high = new long[0];
	public String[] codes = new String[0];

	public static synchronized GeoIP getInstance() {
		if(instance == null) {
			instance = new GeoIP();
			try(InputStream in = GeoIP.class.getResourceAsStream(RESOURCE)) {
				if(in != null)
					instance.load(in);
			} catch(IOException | RuntimeException e) {
				logger.warn("Cannot read the GeoIP file: " + e, null);
			}
		}
		return instance;
	}

	public void load(InputStream in) throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
		int n = 0;
		String line;
		while((line = reader.readLine()) != null) {
			final String[] f = line.split(",");
			// Comment lines and lines without exactly three fields are skipped.
			if(line.startsWith("#") || f.length != 3)
				continue;
			// Arrays grow to twice the count plus 1024 when full and are cut to the count at the
			// end.
			if(n == low.length) {
				low = Arrays.copyOf(low, n * 2 + 1024);
				high = Arrays.copyOf(high, n * 2 + 1024);
				codes = Arrays.copyOf(codes, n * 2 + 1024);
			}
			low[n] = Long.parseLong(f[0].trim());
			high[n] = Long.parseLong(f[1].trim());
			// Interned so the many rows of one country share one string.
			codes[n++] = f[2].trim().intern();
		}
		low = Arrays.copyOf(low, n);
		high = Arrays.copyOf(high, n);
		codes = Arrays.copyOf(codes, n);
	}

	/** The two-letter code of the address, or null if the file names none. */
	public String getCountryCode(IPv4Address address) {
		if(address == null)
			return null;
		final long ip = address.getAddressData() & 0xFFFFFFFFL;
		// binarySearch needs low ascending, so the file must list its ranges in order.
		final int i = Arrays.binarySearch(low, ip);
		// A miss returns -(insertion point)-1, so -i-2 is the last range starting below ip: with
		// low 0, 100, 200 and ip 150, i is -3 and at is 1; at is -1 when ip is below every range.
		final int at = i >= 0 ? i : -i - 2;
		// Gaps between ranges and "??" entries give null.
		if(at < 0 || ip > high[at] || codes[at].equals("??"))
			return null;
		return codes[at];
	}
}
