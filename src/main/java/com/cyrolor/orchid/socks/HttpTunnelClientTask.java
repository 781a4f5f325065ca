/*
 * A run goes in this order. The read timeout is capped for the handshake, the header is read and
 * parsed, and requestRead is signalled whatever the outcome. The request is then recorded in
 * counters, IPv6 and refused address-only targets are rejected, and serve opens the stream and
 * relays. Any rejection is an HttpError, which sendError turns into a plain-text HTTP response.
 * Read failures and unexpected runtime errors send nothing. The socket is closed at the end of
 * every run.
 */
package com.cyrolor.orchid.socks;

import com.cyrolor.orchid.CircuitManager;
import com.cyrolor.orchid.OpenFailedException;
import com.cyrolor.orchid.Stream;
import com.cyrolor.orchid.circuits.CircuitManagerImpl;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.data.Timestamp;
import com.cyrolor.orchid.encoders.Base64;
import com.cyrolor.orchid.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

// Serves one HTTP CONNECT proxy client: reads the request header, opens a Tor
// stream to the host and port it names, and then relays bytes between the
// socket and the stream.

public final class HttpTunnelClientTask implements Runnable {
    public static final Logger logger =
            new Logger(HttpTunnelClientTask.class);

    // Used to read the request header, which is ASCII in practice.
    public static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    public final TorConfigImpl config;
    public final Socket socket;
    public final CircuitManager circuitManager;
    /**
     * Run exactly once per task, once the header has been read and parsed or has failed.
     */
    public final SocksPortListenerImpl.Handshake requestRead;
    public final Timestamp counters;

    public HttpTunnelClientTask(TorConfigImpl config, Socket socket, CircuitManagerImpl circuitManager, SocksPortListenerImpl.Handshake requestRead, Timestamp counters)
    {
        this.config = config;
        this.socket = socket;
        this.circuitManager = circuitManager;
        this.requestRead = requestRead;
        this.counters = counters;
    }

    // Parse the CONNECT request: target host and port, and the Basic
    // Proxy-Authorization credentials, if any, which pick the profile and
    // the isolation key.

    public static Request parse(TorConfigImpl config, String header)
            throws HttpError
    {
        // Accepts CRLF or bare LF line ends. lines[0] always exists because split returns at least
        // one element.
        String[] lines = header.split("\r?\n");
        String[] words = lines[0].split(" ");
        // A request line must have exactly three space-separated words, such as "CONNECT
        // example.com:443 HTTP/1.1". A doubled space makes an empty word and fails here.
        if (words.length != 3 || !words[2].startsWith("HTTP/1.")) {
            throw new HttpError(400, "Bad Request",
                    "This is an HTTP tunnel (CONNECT) proxy; the request is not HTTP.");
        }
        if (!words[0].equals("CONNECT")) {
            throw new HttpError(405, "Method Not Allowed",
                    "Only CONNECT is supported.");
        }
        String target = words[1];
        boolean bracketed = target.startsWith("[");
        // The last colon is used, so a bracketed IPv6 target like "[::1]:443" still yields port
        // 443. ":443" (colon 0) and "host:" (trailing colon) are rejected, and so is a target with
        // no colon (-1).
        int colon = target.lastIndexOf(':');
        if (colon <= 0 || colon == target.length() - 1) {
            throw new HttpError(400, "Bad Request",
                    "CONNECT needs a host and a port (host:port).");
        }
        // A bracketed host is dropped (null). Only the ipv6 flag survives, and run answers such
        // requests with 400.
        String host = bracketed ? null : target.substring(0, colon);
        int port;
        try {
            port = Integer.parseInt(target.substring(colon + 1));
        } catch (NumberFormatException e) {
            // A non-numeric port becomes -1 so that the range check below reports it.
            port = -1;

        }
        if (port < 1 || port > 65535) {
            throw new HttpError(400, "Bad Request",
                    "Bad port number.");
        }

        // find the Proxy-Authorization header, if there is one.

        byte[][] basic = null;   // basic [username, password], or null
        // Header names are matched case-insensitively. Lines without a colon, or starting with
        // one, are skipped. If several Proxy-Authorization headers appear, the last one decides,
        // and a non-Basic one clears an earlier Basic one.
        for (int i = 1; i < lines.length; i++) {
            int colon2 = lines[i].indexOf(':');
            if (colon2 <= 0) {

                continue;
            }
            String name = lines[i].substring(0, colon2).trim()
                    .toLowerCase(Locale.ROOT);
            if (!name.equals("proxy-authorization")) {
                continue;
            }
            String value = lines[i].substring(colon2 + 1).trim();
            int space = value.indexOf(' ');
            if (space <= 0
                    || !value.substring(0, space).equalsIgnoreCase("Basic")) {
                basic = null;
                continue;
            }
            byte[] decoded;
            try {
                decoded = Base64.decode(value.substring(space + 1).trim());
            } catch (RuntimeException e) {
                throw new HttpError(400, "Bad Request",
                        "Malformed Proxy-Authorization header.");
            }
            // Only the first colon splits the decoded credentials. "user:pa:ss" gives username
            // "user" and password "pa:ss", so a username cannot contain a colon.
            int cut = -1;
            for (int j = 0; j < decoded.length; j++) {
                if (decoded[j] == ':') {
                    cut = j;
                    break;
                }
            }
            if (cut < 0) {
                throw new HttpError(400, "Bad Request",
                        "Malformed Proxy-Authorization header.");
            }
            basic = new byte[2][];
            basic[0] = new byte[cut];
            basic[1] = new byte[decoded.length - cut - 1];
            System.arraycopy(decoded, 0, basic[0], 0, cut);
            System.arraycopy(decoded, cut + 1, basic[1], 0, basic[1].length);
        }

        // Only the password goes to authenticate. Without credentials the result is non-null only
        // when no passwords are configured, and then it is "".
        String profile = ProxyAuthentication.authenticate(config,
                basic == null ? null : basic[1]);
        if (profile == null) {
            throw new HttpError(407, "Proxy Authentication Required",
                    "This proxy needs the password.");
        }

        // Requests without credentials keep a null isolation key. With credentials, the key is
        // built from username and password under the "socks5" tag.
        String isolationKey = null;
        if (basic != null) {
            isolationKey = SocksRequest.makeIsolationKey(
                    "socks5", basic[0], basic[1]);
        }
        return new Request(host, port, isolationKey, profile, bracketed);
    }

    // Read the request header off the socket, byte by byte, up to an empty
    // line (CRLF CRLF or LF LF), refusing headers of 8192 bytes or more.

    public static String readHeader(InputStream in) throws HttpError, IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Holds the last four bytes read, one byte per 8 bits. So it equals 0x0d0a0d0a right after
        // CR LF CR LF, and its low 16 bits are 0x0a0a after LF LF.
        int lastFour = 0;
        for (;;) {
            // Reads one byte at a time, so nothing past the blank line is taken from the stream.
            // Data the client sends after the header stays there for the relay.
            int b = in.read();
            if (b == -1) {
                throw new IOException(
                        "end of stream in the HTTP request header");
            }
            out.write(b);
            lastFour = (lastFour << 8) | b;
            if (lastFour == 0x0d0a0d0a || (lastFour & 0xffff) == 0x0a0a) {
                break;
            }
            // The terminator test comes first, so a header that ends exactly at byte 8192 is still
            // accepted.
            if (out.size() >= 8192) {
                throw new HttpError(431, "Request Header Fields Too Large",
                        "The request header is too long.");
            }
        }
        // Latin-1 maps every byte to one char, so decoding cannot fail.
        return new String(out.toByteArray(), LATIN1);
    }

    public final void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            logger.debug("Error closing HTTP tunnel socket: "
                    + e.getMessage());
        }
    }

    // Send the error to the client as a plain-text HTTP response; if the
    // socket can no longer be written, say nothing.

    public final void sendError(HttpError error) {
        // Content-Length counts chars. That equals the byte count because the text is encoded as
        // Latin-1 below. For "Only CONNECT is supported." the body is 26 chars plus CRLF, so 28.
        String body = error.getMessage() + "\r\n";
        StringBuilder out = new StringBuilder();
        out.append("HTTP/1.0 ").append(error.status).append(' ')
                .append(error.reason).append("\r\n");
        if (error.status == 407) {
            out.append("Proxy-Authenticate: Basic realm=\"proxy\"\r\n");
        }
        out.append("Content-Type: text/plain; charset=us-ascii\r\n")
                .append("Content-Length: ").append(body.length()).append("\r\n")
                .append("Connection: close\r\n")
                .append("\r\n")
                .append(body);
        // A failed write is ignored because run closes the socket afterwards anyway.
        try {
            socket.getOutputStream().write(out.toString().getBytes(LATIN1));
            socket.getOutputStream().flush();
        } catch (IOException closed) {

        }
    }

    @Override
    public final void run() {
        try {
            // the handshake gets at most 10 seconds
            setReadTimeout(Math.min(config.socksTimeout <= 0
                    ? Long.MAX_VALUE : config.socksTimeout,
                    10000L));
            Request request;
            try {
                request = parse(config, readHeader(socket.getInputStream()));
            } finally {
                requestRead.run();
            }
            // The && means refuseAddressOnly, which may also log a warning, is only called for
            // non-IPv6 address literals.
            boolean hostIsAddress = request.ipv6
                    || ProxyAuthentication.isAddressLiteral(request.host);
            boolean refused = hostIsAddress && !request.ipv6
                    && ProxyAuthentication.refuseAddressOnly(config);
            // Recorded before the checks below, so IPv6 and refused requests are counted too.
            counters.record(request.profile,
                    hostIsAddress, refused);
            if (request.ipv6) {
                throw new HttpError(400, "Bad Request",
                        "IPv6 addresses are not supported.");
            }
            if (refused) {
                throw new HttpError(403, "Forbidden",
                        "Give a host name, not an address.");
            }
            serve(request);
        } catch (HttpError e) {
            logger.info("HTTP tunnel request refused: " + e.status + " "
                    + e.getMessage());
            sendError(e);
        } catch (IOException e) {

            logger.debug("Error reading HTTP tunnel request: "
                    + e.getMessage());
        } catch (RuntimeException e) {

            logger.warn("Unexpected error serving HTTP tunnel client: " + e,
                    null);
        } finally {
            // Runs after serve returns, so the socket stays open for the whole relay.
            closeSocket();
        }
    }

    // Open the stream this request named, tell the client that it is
    //open, and then just run the bytes between the two for a while.
    public final void serve(Request request)
            throws HttpError, IOException {
        String host = request.host;
        int port = request.port;

        // With safeLogging the host is replaced in log lines. The port is still logged.
        String target = config.safeLogging
                ? "[scrubbed]:"
                : host + ":";
        Stream stream;
        try {
            stream = circuitManager.openExitStreamTo(
                    port, host, SocksRequest.isolationKeyFor(config,
                            request.isolationKey, host));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared, so code further up can still see
            // it.
            Thread.currentThread().interrupt();
            throw new HttpError(503, "Service Unavailable", "interrupted");
        } catch (TimeoutException e) {
            logger.info("HTTP CONNECT to " + target + port + " timed out");
            throw new HttpError(504, "Gateway Timeout",
                    "The Tor stream timed out.");
        } catch (OpenFailedException e) {
            logger.info("HTTP CONNECT to " + target + port + " failed: "
                    + e.getMessage());
            throw new HttpError(502, "Bad Gateway",
                    "The Tor stream could not be opened.");
        }
        logger.debug("HTTP CONNECT to " + target + port + " completed");
        try {
            socket.getOutputStream().write(
                    "HTTP/1.0 200 Connection established\r\n\r\n"
                            .getBytes(LATIN1));
            socket.getOutputStream().flush();
        } catch (IOException e) {
            // A client gone before the reply leaves no open stream on the circuit.
            stream.close();
            throw e;
        }
        // Zero means no read timeout, so the 10-second handshake cap does not end idle tunnels.
        setReadTimeout(0);
        SocksStreamConnection.runConnection(socket, stream);
    }

    public final void setReadTimeout(long milliseconds) {
        try {
            // setSoTimeout takes an int, so larger values are clamped. Long.MAX_VALUE becomes
            // Integer.MAX_VALUE.
            socket.setSoTimeout((int) Math.min(milliseconds, Integer.MAX_VALUE));
        } catch (SocketException e) {
            logger.debug("Could not set the HTTP tunnel read timeout: "
                    + e.getMessage());
        }
    }

	// An error to report to the HTTP tunnel client as an HTTP response.
	public static final class HttpError extends Exception
	{
	    /**
	     * The numeric status and reason phrase used in the response's status line. The exception
	     * message becomes the response body.
	     */
	    public final int status;
	    public final String reason;

	    public HttpError(int status, String reason, String message)
	    {
	        super(message);
	        this.status = status;
	        this.reason = reason;
	    }
	}

	// A parsed CONNECT request.
	public static final class Request
	{
	    /**
	     * Null when the target was bracketed, and then ipv6 is true.
	     */
	    public final String host;
	    public final int port;
	    /**
	     * Null when the request carried no Basic credentials.
	     */
	    public final String isolationKey;
	    /**
	     * "" when no passwords are configured.
	     */
	    public final String profile;
	    public final boolean ipv6;

	    public Request(String host, int port, String isolationKey, String profile, boolean ipv6)
	    {
	        this.host = host;
	        this.port = port;
	        this.isolationKey = isolationKey;
	        this.profile = profile;
	        this.ipv6 = ipv6;
	    }
	}
}
