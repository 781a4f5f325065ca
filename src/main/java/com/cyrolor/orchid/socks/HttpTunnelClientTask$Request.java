package com.cyrolor.orchid.socks;

// A parsed CONNECT request.
public final class HttpTunnelClientTask$Request
{
    public final String host;
    public final int port;
    public final String isolationKey;
    public final String profile;
    /**
     * When set, host is null because the target was bracketed.
     */
    public final boolean ipv6;

    public HttpTunnelClientTask$Request(String host, int port, String isolationKey, String profile, boolean ipv6)
    {
        this.host = host;
        this.port = port;
        this.isolationKey = isolationKey;
        this.profile = profile;
        this.ipv6 = ipv6;
    }
}
