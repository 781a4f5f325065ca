package com.cyrolor.orchid;

import java.io.InputStream;
import java.io.OutputStream;

/** A stream through a circuit: to an exit's target, a directory, or an onion service. */
public interface Stream {
	InputStream getInputStream();

	OutputStream getOutputStream();

	int getStreamId();

	void close();
}
