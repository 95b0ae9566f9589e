/*
 * Identifies one connection route by its DNS config, optional HTTP and SOCKS proxies, optional
 * request host and SSL flag. The constructor validates that combination and derives tcpHost, the
 * first TCP hop, and firstHttpHost, the first peer spoken to in HTTP. equals and hashCode use only
 * the five given fields, since the derived ones follow from them.
 */
package org.belrario.proxy.http.client.cache;

import java.io.IOException;

import org.belrario.proxy.globals.network.HostnamePort;
import org.belrario.proxy.globals.network.dns.DnsResolverConfig;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.util.HttpException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpClientCacheKey {
    /**
     * tcpHost prefers the SOCKS proxy, then the HTTP proxy, then the request host. firstHttpHost
     * prefers the HTTP proxy, then the request host. Example: with both proxies set, TCP goes to
     * the SOCKS proxy and the first HTTP peer is the HTTP proxy. An SSL key must name a request
     * host.
     */
    HttpClientCacheKey(@NotNull DnsResolverConfig dnsConfig, @Nullable HostnamePort httpProxy, @Nullable HostnamePort socksProxy,
	    @Nullable HostnamePort requestHostPort, boolean ssl) throws Exception {
	this.dnsConfig = dnsConfig;
	this.httpProxy = httpProxy;
	this.socksProxy = socksProxy;
	this.requestHostPort = requestHostPort;
	this.ssl = ssl;
	if (socksProxy != null)
	    tcpHost = socksProxy;
	else if (httpProxy != null) tcpHost = httpProxy;
	else {
	    if (requestHostPort == null)
		throw new NullPointerException("All of socksProxy, httpProxy and httpServer are null.");
	    tcpHost = requestHostPort;
	}
	if (httpProxy != null)
	    firstHttpHost = httpProxy;
	else {
	    if (requestHostPort == null)
		throw new NullPointerException("Both httpProxy and httpServer are null.");
	    firstHttpHost = requestHostPort;
	}
	if (ssl && (requestHostPort == null))
	    throw new NullPointerException("requestHostPort must not be null for SSL requests.");
	// Minimum ports are 20 for SOCKS and 80 for the others. Example: request port 8 throws an
	// HttpException carrying status 400 and "Invalid request site port = ...".
	checkPort(socksProxy, 20, "socks-proxy port");
	checkPort(httpProxy, 80, "http-proxy port");
	checkPort(requestHostPort, 80, "request site port");

	// The 255-char SOCKS5 limit is checked on firstHttpHost, the name handed through the SOCKS
	// proxy.
	if (socksProxy != null) {
	    if (firstHttpHost.hostname.length() > 255)
		throw new IOException("Host names cannot be more than 255 chars when using SOCKS5");
	}
    }

    private static void checkPort(@Nullable HostnamePort hp, int minPort, String desc) throws Exception {
	if (hp == null)
	    return;
	if (hp.port < minPort) {
	    Headers h = new Headers(400, "Invalid " + desc + " = " + hp.hostnamePort);
	    throw new HttpException(h);
	}
    }

    @Override
    public boolean equals(Object o) {
	if (this == o)
	    return true;
	if ((o == null) || (getClass() != o.getClass()))
	    return false;
	HttpClientCacheKey key = (HttpClientCacheKey)o;
	// ssl is compared first; the nullable host fields go through null-aware HostnamePort.equals.
	if (ssl == key.ssl) {
	    if (!HostnamePort.equals(requestHostPort, key.requestHostPort))
		return false;
	    if (!HostnamePort.equals(httpProxy, key.httpProxy))
		return false;
	    if (!HostnamePort.equals(socksProxy, key.socksProxy))
		return false;
	    if (!dnsConfig.equals(key.dnsConfig))
		return false;
	    return true;
	}
	return false;
    }

    @Override
    public int hashCode() {
	// Each nullable part contributes 0 when null and ssl adds 3, so keys that are equal give equal
	// hashes.
	int hash = dnsConfig.hashCode();
	hash = hash * 31 + (httpProxy != null ? httpProxy.hashCode() : 0);
	hash = hash * 31 + (socksProxy != null ? socksProxy.hashCode() : 0);
	hash = hash * 31 + (requestHostPort != null ? requestHostPort.hashCode() : 0);
	hash += ssl ? 3 : 0;
	return hash;
    }

    @NotNull
    public final DnsResolverConfig dnsConfig;

    @Nullable
    public final HostnamePort httpProxy;// We allow httpProxy != null even when we are doing SSL

    @Nullable
    public final HostnamePort socksProxy;

    @Nullable
    public final HostnamePort requestHostPort;

    @NotNull
    public final HostnamePort tcpHost;

    public final boolean ssl;

    @NotNull
    public final HostnamePort firstHttpHost;// Usually == requestHostPort, except when we are using an http-proxy
}
