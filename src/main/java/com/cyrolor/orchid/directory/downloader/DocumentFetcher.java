package com.cyrolor.orchid.directory.downloader;

import java.io.IOException;
import java.util.List;

/** Makes one directory request on the connection and parses its answer. */
public interface DocumentFetcher {
	List requestDocuments(HttpConnection connection) throws IOException, DirectoryRequestFailedException;
}
