package com.cyrolor.orchid;

public class StreamConnectFailedException extends Exception {
	public StreamConnectFailedException(String message) {
		super(message);
	}
}
