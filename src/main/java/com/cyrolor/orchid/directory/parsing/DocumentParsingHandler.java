package com.cyrolor.orchid.directory.parsing;

/** Receives the keyword lines of a document from DocumentFieldParserImpl. */
public interface DocumentParsingHandler {
	void parseKeywordLine();

	void endOfDocument();
}
