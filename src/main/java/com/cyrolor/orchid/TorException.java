/*
 * An unchecked exception made from a message, a cause or both, so no throws clause is needed.
 */
package com.cyrolor.orchid;

public class TorException extends RuntimeException {
	public TorException(String message) {
		super(message);
	}

	public TorException(Throwable cause) {
		super(cause);
	}

	public TorException(String message, Throwable cause) {
		super(message, cause);
	}
}
