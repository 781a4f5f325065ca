/*
 * Holds an action, the executor to schedule it on and a clock, plus fields for the last
 * application and any pending run.
 */
package com.cyrolor.orchid.circuits;

import com.cyrolor.orchid.crypto.ASN1Parser;
import com.cyrolor.orchid.directory.NewIdentityTask;
import com.cyrolor.orchid.logging.Logger;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/** Limits how often the new identity action is applied, scheduling
 *  it on the shared executor. */
public final class NewIdentityLimiter {
	
	public static final Logger logger = new Logger(NewIdentityLimiter.class);
	
	public static final ASN1Parser MONOTONIC = new ASN1Parser(6);
	
	public final Object lock = new Object();
	/** The action to run. */
	public final NewIdentityTask action;
	public final ScheduledExecutorService executor;
	public final ASN1Parser clock;
	public long lastApplied;
	public boolean applied;
	public ScheduledFuture pending;
	public long pendingAt;
	
	/**
	 * Sets only the action, the executor and the clock, leaving lastApplied and pendingAt at 0,
	 * applied false and pending null.
	 */
	public NewIdentityLimiter(final ScheduledExecutorService sharedExecutor, final NewIdentityTask action) {
		this.executor = sharedExecutor;
		this.action = action;
		// Every limiter shares the single static MONOTONIC instance.
		this.clock = MONOTONIC;
	}
}
