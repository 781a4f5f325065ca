package com.cyrolor.orchid.circuits.guards;

import com.cyrolor.orchid.ApplicationProperties;
import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.circuits.CircuitPathChooser;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.directory.DirectoryImpl;
import com.cyrolor.orchid.directory.StateFile;
import com.cyrolor.orchid.logging.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.tellerex.rakkyo.RankComparator;

/**
 * The guard-spec algorithm: the sampled guards, the confirmed ones in confirmedIndex order and
 * the primary ones, all under {@link #lock}, persisted in the state file.
 */
public final class EntryGuards {

	public static final Logger logger = new Logger(EntryGuards.class);

	/** guard-spec A.1: MIN_FILTERED_SAMPLE, MAX_SAMPLE_SIZE, N_PRIMARY_GUARDS; a day in ms. */
	public static final int MIN_FILTERED_SAMPLE = 20, MAX_SAMPLE_SIZE = 60, N_PRIMARY_GUARDS = 3;
	public static final long DAY = 86400000L;

	public final DirectoryImpl directory;
	public final Object lock = new Object();
	public final ArrayList<SampledGuard> sampled = new ArrayList<>();
	public final ArrayList<SampledGuard> confirmed = new ArrayList<>();
	public final ArrayList<SampledGuard> primary = new ArrayList<>();
	public StateFile stateFile;
	public final SecureRandom random = new SecureRandom();

	public EntryGuards(DirectoryImpl directory) {
		this.directory = directory;
	}

	/** A usable guard of the consensus (guard-spec 4.0). */
	public static boolean isGuard(Router r) {
		return r.hasFlag("Guard") && r.hasFlag("Stable") && r.hasFlag("Fast") && r.hasFlag("V2Dir");
	}

	/** RAND(now, interval) of guard-spec A.2. */
	public Date randomPast(long now, long interval) {
		return new Date(now - (long) (random.nextDouble() * interval));
	}

	/**
	 * Under {@link #lock}: reads the state file once, then follows the consensus: listed flags,
	 * expiry, sampling up to MIN_FILTERED_SAMPLE usable guards, the primary guards and the retry
	 * of unreachable ones (guard-spec 4.1-4.5, 4.10). Saves the state file on change.
	 */
	public void update() {
		final long now = System.currentTimeMillis();
		boolean changed = false;
		if(stateFile == null) {
			stateFile = new StateFile(directory.store);
			stateFile.load();
			for(final Map<String, String> m : stateFile.guards) {
				try {
					final SampledGuard g = new SampledGuard(HexDigest.createFromString(m.get("rsa_id")), m.get("nickname"), StateFile.parseDate(m.get("sampled_on")));
					g.state = m;
					g.listed = !"0".equals(m.get("listed"));
					g.unlistedSince = StateFile.parseDate(m.get("unlisted_since"));
					g.confirmedOn = StateFile.parseDate(m.get("confirmed_on"));
					if(m.containsKey("confirmed_idx")) {
						g.confirmedIndex = Integer.parseInt(m.get("confirmed_idx"));
						confirmed.add(g);
					}
					sampled.add(g);
				} catch(RuntimeException e) {
					logger.warn("Ignoring a guard of the state file: " + e, null);
				}
			}
			Collections.sort(confirmed, new RankComparator(1));
			for(int i = 0; i < confirmed.size(); i++)
				confirmed.get(i).confirmedIndex = i;
		}
		if(directory.currentConsensus != null) {
			for(final Iterator<SampledGuard> it = sampled.iterator(); it.hasNext();) {
				final SampledGuard g = it.next();
				final Router r = directory.getRouterByIdentity(g.identity);
				final boolean listed = r != null && isGuard(r);
				if(listed != g.listed) {
					g.listed = listed;
					g.unlistedSince = listed ? null : randomPast(now, 4 * DAY);
					changed = true;
				}
				if((!g.listed && g.unlistedSince != null && g.unlistedSince.getTime() < now - 20 * DAY)
						|| (g.sampledOn.getTime() < now - 120 * DAY && (g.confirmedOn == null || g.confirmedOn.getTime() < now - 60 * DAY))) {
					it.remove();
					confirmed.remove(g);
					primary.remove(g);
					changed = true;
				}
			}
			final List<Router> guards = new ArrayList<>();
			for(final Router r : directory.getAllRouters())
				if(isGuard(r))
					guards.add(r);
			final int max = Math.max(MIN_FILTERED_SAMPLE, Math.min(MAX_SAMPLE_SIZE, guards.size() / 5));
			for(final SampledGuard g : sampled)
				guards.remove(directory.getRouterByIdentity(g.identity));
			while(!guards.isEmpty() && sampled.size() < max && usableCount() < MIN_FILTERED_SAMPLE) {
				final Router r = CircuitPathChooser.chooseWeighted(guards, random);
				guards.remove(r);
				sampled.add(new SampledGuard(r.getIdentityHash(), r.getNickname(), randomPast(now, 12 * DAY)));
				changed = true;
			}
		}
		final List<SampledGuard> newPrimary = new ArrayList<>();
		for(final List<SampledGuard> from : List.of(confirmed, primary, sampled))
			for(final SampledGuard g : from)
				if(g.listed && !newPrimary.contains(g) && newPrimary.size() < N_PRIMARY_GUARDS)
					newPrimary.add(g);
		primary.clear();
		primary.addAll(newPrimary);
		for(final SampledGuard g : sampled) {
			g.primary = newPrimary.contains(g);
			if(g.reachable == 2 && now - g.lastTried >= retryDelay(g.primary, now - g.failingSince))
				g.reachable = 3;
		}
		if(changed)
			save();
	}

	public int usableCount() {
		int n = 0;
		for(final SampledGuard g : sampled)
			if(g.listed && g.reachable != 2)
				n++;
		return n;
	}

	/** PRIMARY_GUARDS_RETRY_SCHED and GUARDS_RETRY_SCHED of guard-spec A.1. */
	public static long retryDelay(boolean primary, long failingFor) {
		final long h = 3600000L;
		if(failingFor < 6 * h)
			return primary ? h / 6 : h;
		if(failingFor < 96 * h)
			return primary ? 3 * h / 2 : 4 * h;
		if(failingFor < 168 * h)
			return primary ? 4 * h : 18 * h;
		return primary ? 9 * h : 36 * h;
	}

	/** Writes the sampled guards to the state file, keeping the entries it doesn't know. */
	public void save() {
		stateFile.guards = new ArrayList<>();
		for(final SampledGuard g : sampled) {
			final Map<String, String> m = g.state;
			m.put("in", "default");
			m.put("rsa_id", g.identity.toString());
			if(g.nickname != null)
				m.put("nickname", g.nickname);
			m.put("sampled_on", StateFile.formatDate(g.sampledOn));
			m.putIfAbsent("sampled_by", ApplicationProperties.VERSION);
			m.put("listed", g.listed ? "1" : "0");
			if(g.unlistedSince != null)
				m.put("unlisted_since", StateFile.formatDate(g.unlistedSince));
			else
				m.remove("unlisted_since");
			if(g.confirmedIndex >= 0) {
				m.put("confirmed_on", StateFile.formatDate(g.confirmedOn));
				m.put("confirmed_idx", Integer.toString(g.confirmedIndex));
			} else {
				m.remove("confirmed_on");
				m.remove("confirmed_idx");
			}
			stateFile.guards.add(m);
		}
		stateFile.save();
	}

	/**
	 * The first hop for a new circuit (guard-spec 4.6): the first reachable primary guard, else the
	 * first usable confirmed one, else one in sample order; with none left all are retried. Only
	 * guards with a microdescriptor that {@code usable} accepts are taken. Null if none.
	 */
	public Router chooseGuard(Predicate<Router> usable) {
		synchronized(lock) {
			update();
			for(int pass = 0; pass < 2; pass++) {
				for(final List<SampledGuard> from : List.of(primary, confirmed, sampled))
					for(final SampledGuard g : from) {
						final Router r = directory.getRouterByIdentity(g.identity);
						if(g.listed && g.reachable != 2 && r != null && r.getNTorOnionKey() != null && usable.test(r)) {
							g.lastTried = System.currentTimeMillis();
							return r;
						}
					}
				for(final SampledGuard g : sampled)
					g.reachable = 3;
			}
			return null;
		}
	}

	/** Records whether a circuit through the guard succeeded (guard-spec 4.7, 4.8). */
	public void markGuard(Router guard, boolean succeeded) {
		synchronized(lock) {
			for(final SampledGuard g : sampled) {
				if(!g.identity.equals(guard.getIdentityHash()))
					continue;
				if(!succeeded) {
					if(g.reachable != 2)
						logger.info("Entry guard " + g.nickname + " is unreachable");
					if(g.failingSince == 0)
						g.failingSince = System.currentTimeMillis();
					g.reachable = 2;
					return;
				}
				g.reachable = 1;
				g.failingSince = 0;
				if(g.confirmedIndex < 0) {
					g.confirmedIndex = confirmed.size();
					g.confirmedOn = randomPast(System.currentTimeMillis(), 12 * DAY);
					confirmed.add(g);
					update();
					save();
				}
				return;
			}
		}
	}
}
