package com.cyrolor.orchid.directory;

import com.cyrolor.orchid.Descriptor;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** One cached document file in the data directory; with no data directory nothing is kept. */
public final class DirectoryStoreFile {

	public static final Logger logger = new Logger(DirectoryStoreFile.class);

	public final TorConfigImpl config;
	public final String filename;

	public DirectoryStoreFile(TorConfigImpl config, String filename) {
		this.config = config;
		this.filename = filename;
	}

	public File getFile() {
		return config.dataDirectory == null ? null : new File(config.dataDirectory, filename);
	}

	/** The whole file, or an empty buffer if it is missing or unreadable. */
	public ByteBuffer loadContents() {
		final File file = getFile();
		if(file == null || !file.exists())
			return ByteBuffer.allocate(0);
		try {
			return ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
		} catch(IOException e) {
			logger.warn("Error reading " + file + ": " + e, null);
			return ByteBuffer.allocate(0);
		}
	}

	/** Replaces the file by the raw text of the documents, written to a temporary file first. */
	public void writeDocuments(List<? extends Descriptor> documents) {
		final StringBuilder sb = new StringBuilder();
		for(final Descriptor d : documents)
			sb.append(d.getRawDocumentData());
		writeData(ByteBuffer.wrap(sb.toString().getBytes(StandardCharsets.ISO_8859_1)));
	}

	public void writeData(ByteBuffer data) {
		final File file = getFile();
		if(file == null)
			return;
		final File temporary = new File(file.getPath() + ".tmp");
		try {
			file.getParentFile().mkdirs();
			try(FileOutputStream out = new FileOutputStream(temporary)) {
				// A plain stream, not a channel: an interrupted thread (a build cut short by stop) still writes.
				out.write(data.array(), data.arrayOffset() + data.position(), data.remaining());
			}
			if(!temporary.renameTo(file)) {
				file.delete();
				if(!temporary.renameTo(file))
					throw new IOException("cannot rename " + temporary);
			}
		} catch(IOException e) {
			logger.warn("Error writing " + file + ": " + e, null);
		}
	}
}
