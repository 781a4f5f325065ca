/*
 * Speaks the client side of one HTTP directory request: sendGetRequest writes the request and
 * records whether the path ends in ".z", and readResponse, which must follow it, checks the status
 * line, skips headers and reads the body, inflating it when compressed is set, up to maxBodyLength
 * bytes.
 */
package com.cyrolor.orchid.directory.downloader;

import com.cyrolor.orchid.Stream;
import com.cyrolor.orchid.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/** One HTTP/1.0 GET over a BEGIN_DIR stream; bodies of ".z" requests are inflated. */
public final class HttpConnection {

	public static final Logger logger = new Logger(HttpConnection.class);

	public final Stream stream;
	/** Longest body accepted, in bytes. */
	public final int maxBodyLength;
	public boolean compressed;

	public HttpConnection(Stream stream, int maxBodyLength) {
		this.stream = stream;
		this.maxBodyLength = maxBodyLength;
	}

	public void sendGetRequest(String path) throws IOException {
		// Kept for readResponse, which inflates the body only for ".z" paths.
		compressed = path.endsWith(".z");
		final String request = "GET " + path + " HTTP/1.0\r\n\r\n";
		stream.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
		stream.getOutputStream().flush();
	}

	/** Reads the response; a status other than 200 throws DirectoryRequestFailedException. */
	public ByteBuffer readResponse() throws IOException, DirectoryRequestFailedException {
		final InputStream in = stream.getInputStream();
		final String statusLine = readLine(in);
		// "HTTP/1.0 404 Not found" splits into the version, "404" and the reason.
		final String[] parts = statusLine.split(" ", 3);
		if(parts.length < 2 || !parts[0].startsWith("HTTP/"))
			throw new DirectoryRequestFailedException("Bad HTTP response: " + statusLine);
		// Headers end at the first empty line.
		while(!readLine(in).isEmpty()) {
			// headers are not used
		}
		if(!parts[1].equals("200"))
			throw new DirectoryRequestFailedException("Request failed: " + statusLine);
		final InputStream body = compressed ? new InflaterInputStream(in, new Inflater()) : in;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		for(int n; (n = body.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
			// The limit applies to the inflated size and is checked after each read, so up to one
			// 4096-byte buffer past it is held before the request fails.
			if(out.size() > maxBodyLength)
				throw new DirectoryRequestFailedException("Response body too long");
		}
		return ByteBuffer.wrap(out.toByteArray());
	}

	public static String readLine(InputStream in) throws IOException {
		final StringBuilder sb = new StringBuilder();
		// Bytes become chars one to one; CR is dropped, LF ends the line, and end of stream before
		// it throws.
		for(int c; (c = in.read()) != '\n';) {
			if(c == -1)
				throw new IOException("Unexpected end of HTTP response");
			if(c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}
}
