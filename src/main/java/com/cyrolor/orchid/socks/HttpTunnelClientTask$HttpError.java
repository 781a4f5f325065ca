package com.cyrolor.orchid.socks;

// An error to report to the HTTP tunnel client as an HTTP response.
public final class HttpTunnelClientTask$HttpError extends Exception
{
    /**
     * status is the HTTP status code sent, reason its reason phrase. The message becomes the body.
     */
    public final int status;
    public final String reason;

    public HttpTunnelClientTask$HttpError(int status, String reason, String message)
    {
        super(message);
        this.status = status;
        this.reason = reason;
    }
}
