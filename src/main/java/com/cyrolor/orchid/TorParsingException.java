/*
 * A TorException subtype taking a message, optionally with its cause.
 */
package com.cyrolor.orchid;

public class TorParsingException extends TorException {
	public TorParsingException(String message) {
		super(message);
	}

	public TorParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
