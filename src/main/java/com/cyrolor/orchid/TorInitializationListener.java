package com.cyrolor.orchid;

/** Told of bootstrap progress (5 .. 100) and of its completion. */
public interface TorInitializationListener {
	void initializationProgress(int percent);

	void initializationCompleted();
}
