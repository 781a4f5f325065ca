/*
 * A checked exception with only a message; openExitStreamTo throws it once stopped.
 */
package com.cyrolor.orchid;

public class OpenFailedException extends Exception {
	public OpenFailedException(String message) {
		super(message);
	}
}
