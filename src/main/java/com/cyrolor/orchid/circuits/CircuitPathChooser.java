package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.directory.DirectoryImpl;

import java.util.List;

/**
 * Picks circuit paths (path-spec 2): bandwidth-weighted exits and middles, distinct /16 and
 * families unless a testing network; the first hop from {@link #buildHandler}.
 */
public final class CircuitPathChooser {

	public final DirectoryImpl directory;
	/** The EntryGuards, or the Bridges when bridges are used. */
	public Object buildHandler;

	public CircuitPathChooser(DirectoryImpl directory) {
		this.directory = directory;
	}

	/** Guard, middle, and an exit accepting the port (any exit for port 0). */
	public List<Router> chooseExitPath(int port) throws InterruptedException {
		throw new UnsupportedOperationException("step 4");
	}

	public List<Router> chooseInternalPath() throws InterruptedException {
		throw new UnsupportedOperationException("step 4");
	}

	/** The first hop of a directory circuit: a guard or bridge, else an authority. */
	public Router chooseDirectoryServer() throws InterruptedException {
		throw new UnsupportedOperationException("step 3");
	}
}
