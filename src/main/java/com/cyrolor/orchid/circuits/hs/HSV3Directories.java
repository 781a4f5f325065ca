package com.cyrolor.orchid.circuits.hs;

import com.cyrolor.orchid.ConsensusDocument;
import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.crypto.HSNtorKeyAgreement;
import com.cyrolor.orchid.crypto.Keccak;
import com.cyrolor.orchid.data.Timestamp;
import com.cyrolor.orchid.directory.DirectoryImpl;
import com.cyrolor.orchid.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/*
 * Tracking of the hash ring of HSDirs, which is rebuilt whenever the
 * consensus, the shared random value or the time period changes.
 */
public final class HSV3Directories {
	public static final Logger logger = new Logger(HSV3Directories.class);

	public final DirectoryImpl directory;
	public final Timestamp random = new Timestamp(2);

	public ConsensusDocument indexedConsensus;
	public byte[] indexedSrv;
	public long indexedPeriod;
	public ArrayList<IndexedRouter> ring = new ArrayList<>();

	public HSV3Directories(DirectoryImpl directory) {
		this.directory = directory;
	}

	/** Hash ring entry for choosing HSDirs. */
	public static final class IndexedRouter {
		public final Router router;
		public final byte[] index;

		public IndexedRouter(Router router, byte[] index) {
			this.router = router;
			this.index = index;
		}
	}

	/** Lexicographic comparison of big-endian unsigned values. */
	public static int compareUnsigned(byte[] a, byte[] b) {
		int count = Math.min(a.length, b.length);
		for (int i = 0; i < count; i++) {
			// Masking with 0xff makes 0x80 sort after 0x7f. When one array is a prefix of the
			// other, the shorter sorts first.
			int x = a[i] & 0xff;
			int y = b[i] & 0xff;
			if (x != y) {
				return x - y;
			}
		}
		return a.length - b.length;
	}

	public final void refreshRing(ConsensusDocument consensus, byte[] srv,
			HSV3TimePeriod period) {
		long number = period.periodNumber;
		// The consensus is compared by identity and the SRV by content. periodLengthMinutes is not
		// part of this check.
		if (consensus == indexedConsensus && Arrays.equals(srv, indexedSrv)
				&& number == indexedPeriod) {
			return;
		}
		ArrayList<IndexedRouter> routers = new ArrayList<>();
		for (Router router : directory.getAllRouters()) {
			if (!router.isHSDirectory()) {
				continue;
			}
			byte[] identity = router.getEd25519Identity();
			// HSDirs without an ed25519 identity get no index and never appear in the ring.
			if (identity == null) {
				continue;
			}
			/* The hsdir index of the relay for this shared random value and period. */
			// The index is SHA3-256 over prefix, identity, SRV, period number and period length,
			// so it changes when any of these change.
			byte[] index = Keccak.digestSha3_256(
					HSV3Crypto.HSDIR_INDEX_PREFIX, identity, srv,
					HSNtorKeyAgreement.int8(number),
					HSNtorKeyAgreement.int8(period.periodLengthMinutes));
			routers.add(new IndexedRouter(router, index));
		}
		Collections.sort(routers, new Comparator<IndexedRouter>() {
			@Override
			public int compare(IndexedRouter left, IndexedRouter right) {
				return compareUnsigned(left.index, right.index);
			}
		});
		// A freshly built, already sorted list replaces the old one, so ring never holds an
		// unsorted list.
		ring = routers;
		indexedConsensus = consensus;
		indexedSrv = srv;
		indexedPeriod = number;
		logger.debug("Built v3 HSDir hash ring with " + ring.size()
				+ " relays for " + period);
	}
}
