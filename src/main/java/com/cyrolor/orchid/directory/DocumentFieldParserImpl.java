/*
 * Turns a document into a sequence of keyword lines and hands each to the handler. processDocument
 * skips blank and "#" lines, splits the rest on whitespace and then calls the handler. The handler
 * pulls that line's arguments in order through getItem or the parse helpers. The cursor fields are
 * shared state, so the helpers only make sense from inside parseKeywordLine, and setHandler has to
 * come before processDocument.
 */
package com.cyrolor.orchid.directory;

import com.cyrolor.orchid.TorParsingException;
import com.cyrolor.orchid.directory.parsing.DocumentParsingHandler;
import com.cyrolor.orchid.logging.Logger;

/**
 * Splits a directory document into keyword lines and hands each to the handler, which reads the
 * line's arguments with the parse methods.
 */
public final class DocumentFieldParserImpl {

	public static final Logger logger = new Logger(DocumentFieldParserImpl.class);

	public final String[] lines;
	public int lineIndex;
	public String currentKeyword;
	public String[] currentItems;
	public int currentItemsPosition;
	public DocumentParsingHandler handler;

	public DocumentFieldParserImpl(String document) {
		// Accepts both LF and CRLF line ends.
		this.lines = document.split("\r?\n");
	}

	public static TorParsingException refused(String what, RuntimeException cause) {
		return new TorParsingException("Invalid " + what + ": " + cause.getMessage(), cause);
	}

	public void setHandler(DocumentParsingHandler handler) {
		this.handler = handler;
	}

	/** Calls the handler for each keyword line, then endOfDocument. */
	public void processDocument() {
		while(lineIndex < lines.length) {
			final String line = lines[lineIndex++].trim();
			if(line.isEmpty() || line.startsWith("#"))
				continue;
			final String[] words = line.split("\\s+");
			currentKeyword = words[0];
			currentItems = words;
			// Item 0 is the keyword, so arguments start at 1; for "bandwidth 10 20"
			// argumentsRemaining gives 2.
			currentItemsPosition = 1;
			handler.parseKeywordLine();
		}
		handler.endOfDocument();
	}

	public int argumentsRemaining() {
		return currentItems.length - currentItemsPosition;
	}

	public String getItem() {
		// Reading past the last argument throws instead of returning null, so a line with too few
		// arguments fails the parse.
		if(currentItemsPosition >= currentItems.length)
			throw new TorParsingException("Missing argument for " + currentKeyword);
		return currentItems[currentItemsPosition++];
	}

	/** The remaining arguments joined without spaces. */
	public String parseConcatenatedString() {
		final StringBuilder sb = new StringBuilder();
		// For arguments "ab cd" this yields "abcd" and leaves no arguments on the line.
		while(argumentsRemaining() > 0)
			sb.append(getItem());
		return sb.toString();
	}

	public int parseInteger(String item) {
		try {
			return Integer.parseInt(item);
		} catch(NumberFormatException e) {
			// Rethrows as TorParsingException so callers see one exception type for bad input.
			throw refused("integer", e);
		}
	}

	public int parsePort(String item) {
		final int port = parseInteger(item);
		// Both ends are allowed: 0 and 65535 pass, while -1 and 65536 throw.
		if(port < 0 || port > 65535)
			throw new TorParsingException("Illegal port value: " + port);
		return port;
	}

}
