/*
 * A checked exception that carries only a text message.
 */
package com.cyrolor.orchid;

public class ConnectionHandshakeException extends Exception {
	public ConnectionHandshakeException(String message) {
		super(message);
	}
}
