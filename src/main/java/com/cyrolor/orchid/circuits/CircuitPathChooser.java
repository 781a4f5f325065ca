package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.circuits.guards.Bridges;
import com.cyrolor.orchid.circuits.guards.EntryGuards;
import com.cyrolor.orchid.directory.DirectoryImpl;
import com.cyrolor.orchid.directory.FallbackDirectories;
import com.cyrolor.orchid.directory.RouterImpl;
import com.cyrolor.orchid.directory.router.RouterDescriptorImpl;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.Predicate;

/**
 * Picks circuit paths (path-spec 2): bandwidth-weighted exits and middles, distinct /16 and
 * families unless a testing network; the first hop from {@link #buildHandler}.
 */
public final class CircuitPathChooser {

	public final DirectoryImpl directory;
	/** The EntryGuards, or the Bridges when bridges are used. */
	public Object buildHandler;
	public final SecureRandom random = new SecureRandom();

	public CircuitPathChooser(DirectoryImpl directory) {
		this.directory = directory;
	}

	/** Guard, middle, and an exit accepting the port (any exit for port 0). */
	public List<Router> chooseExitPath(int port) throws InterruptedException {
		return completePath(choose(new ArrayList<>(), r -> !r.hasFlag("BadExit") && (port == 0 ? r.hasFlag("Exit") : r.exitPolicyAccepts(port))));
	}

	public List<Router> chooseInternalPath() throws InterruptedException {
		return completePath(choose(new ArrayList<>(), r -> true));
	}

	/** The first hop, then the middle, before the last hop already chosen (path-spec 2.2). */
	public List<Router> completePath(Router last) throws InterruptedException {
		final List<Router> path = new ArrayList<>(List.of(last));
		final Router first = buildHandler instanceof Bridges ? ((Bridges) buildHandler).chooseBridge()
				: ((EntryGuards) buildHandler).chooseGuard(r -> compatible(r, path));
		if(first == null)
			throw new TorException("No usable entry guard");
		path.add(0, first);
		path.add(1, choose(path, r -> true));
		return path;
	}

	/** A running, valid, fast router with a microdescriptor that fits the path, by bandwidth. */
	public Router choose(List<Router> path, Predicate<Router> filter) {
		final List<Router> candidates = new ArrayList<>();
		for(final Router r : directory.getAllRouters())
			if(r.hasFlag("Running") && r.hasFlag("Valid") && r.hasFlag("Fast") && r.getNTorOnionKey() != null && filter.test(r) && compatible(r, path))
				candidates.add(r);
		if(candidates.isEmpty())
			throw new TorException("No router fits the path " + path);
		return chooseWeighted(candidates, random);
	}

	/** Not in the path, in no family with one of it, nor (but on a testing network) in its /16. */
	public boolean compatible(Router r, List<Router> path) {
		final boolean subnets = directory.config.enforceDistinctSubnets && !directory.trustedAuthorities.testingNetwork;
		for(final Router p : path)
			if(Objects.equals(p.getIdentityHash(), r.getIdentityHash()) || (lists(p, r) && lists(r, p))
					|| (subnets && p.getAddress().getAddressData() >>> 16 == r.getAddress().getAddressData() >>> 16))
				return false;
		return true;
	}

	/** Whether a's descriptor names b in its family. */
	public static boolean lists(Router a, Router b) {
		final Object d = a instanceof RouterImpl ? ((RouterImpl) a).descriptor : null;
		if(d instanceof RouterDescriptorImpl)
			for(final String f : ((RouterDescriptorImpl) d).family)
				if(f.equalsIgnoreCase(b.getNickname()) || f.regionMatches(true, 1, String.valueOf(b.getIdentityHash()), 0, 40))
					return true;
		return false;
	}

	/** A router chosen with probability proportional to its consensus bandwidth (at least 1). */
	public static Router chooseWeighted(List<Router> candidates, Random random) {
		long total = 0;
		for(final Router r : candidates)
			total += Math.max(1, r.getBandwidth());
		long x = (long) (random.nextDouble() * total);
		for(final Router r : candidates)
			if((x -= Math.max(1, r.getBandwidth())) < 0)
				return r;
		return candidates.get(candidates.size() - 1);
	}

	/** The first hop of a directory circuit: a guard or bridge, else an authority. */
	public Router chooseDirectoryServer() throws InterruptedException {
		if(buildHandler instanceof Bridges)
			return ((Bridges) buildHandler).chooseBridge();
		final List<Router> candidates = new ArrayList<>();
		for(final Router r : directory.getAllRouters())
			if(r.hasFlag("V2Dir") && r.hasFlag("Running"))
				candidates.add(r);
		if(candidates.isEmpty()) {
			candidates.addAll(directory.trustedAuthorities.directoryServers);
			candidates.addAll(FallbackDirectories.INSTANCE.fallbacks);
		}
		return candidates.get((int) (Math.random() * candidates.size()));
	}
}
