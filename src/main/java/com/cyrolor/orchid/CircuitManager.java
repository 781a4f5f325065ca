package com.cyrolor.orchid;

import java.util.concurrent.TimeoutException;

public interface CircuitManager {
	/** isolationKey null shares circuits with every other request without one. */
	Stream openExitStreamTo(int port, String hostname, String isolationKey) throws InterruptedException, TimeoutException, OpenFailedException;

	InternalCircuit getCleanInternalCircuit() throws InterruptedException, TimeoutException;
}
