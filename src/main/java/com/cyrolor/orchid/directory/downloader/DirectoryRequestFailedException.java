/*
 * Checked failure of a directory request or circuit, with a message and optional cause.
 */
package com.cyrolor.orchid.directory.downloader;

public class DirectoryRequestFailedException extends Exception {
	public DirectoryRequestFailedException(String message) {
		super(message);
	}

	public DirectoryRequestFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
