package com.cyrolor.orchid;

public class StreamConnectFailedException extends Exception {
	/** The reason of the relay's END (tor-spec 6.3), 0 if none. */
	public final int reason;

	public StreamConnectFailedException(String message, int reason) {
		super(message);
		this.reason = reason;
	}
}
