/*
 * Holds connections to one host, identified by an HttpClientCacheKey, on top of the
 * ConnectionCache base class. When the base class needs a fresh connection, createNewConnection
 * builds an HttpClientConnection with its own numbered logger and wraps it for the cache. The
 * resolver, the address index and the debug flag reference are shared by every connection made
 * here. Exceptions raised while a connection is in use are filtered before the base class handles
 * them.
 */
package org.belrario.proxy.http.client.cache;

import dk.brivinor.lib.connectionCache.ConnectionCache;
import dk.brivinor.lib.connectionCache.ConnectionInfo;
import dk.brivinor.lib.foundation.ref.FatRef;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.globals.network.dns.DnsResolver;
import org.belrario.proxy.http.client.connection.HttpClientConnection;
import org.belrario.proxy.http.client.connection.KeepAliveException;
import org.belrario.proxy.proxyRequest.ClientAbortedException;
import org.jetbrains.annotations.NotNull;

public class HostHttpConnectionCache extends ConnectionCache<CacheableHttpConnection, HttpClientConnection> {
	@NotNull final HttpClientCacheKey key;
	@NotNull public final DnsResolver dnsResolver;

	@NotNull private final Logger parentLogger;
	@NotNull private final FatRef<Boolean> debugHttpClient;

	// Address index shared by all connections opened through this cache.
	@NotNull private final FatRef<Integer> ipAddressIndex = new FatRef<Integer>( 0 );

	// --------------------------------------------------------------------------
	// Other
	// --------------------------------------------------------------------------

	private int connectionSerial; // For Logger stuff

	// --------------------------------------------------------------------------
	// Initialisation.
	// --------------------------------------------------------------------------

	public HostHttpConnectionCache( @NotNull final String cacheName,
			@NotNull final HttpClientCacheKey key,
			@NotNull final DnsResolver dnsResolver,
			@NotNull final Logger parentLogger,
			@NotNull final FatRef<Boolean> debugHttpClient ) {
		super( cacheName, Integer.MAX_VALUE );

		this.dnsResolver = dnsResolver;
		this.key = key;
		this.parentLogger = parentLogger;
		this.debugHttpClient = debugHttpClient;
	}

	// --------------------------------------------------------------------------
	// Open new connection.
	// --------------------------------------------------------------------------

	@NotNull
	@Override
	protected ConnectionInfo<HttpClientConnection> createNewConnection()
			throws Exception {
		// The serial is incremented before it is used, so the first connection logs with a prefix
		// ending in " #1", the second with " #2", and so on.
		final String prefix = key.tcpHost.hostnamePort + " #" + (connectionSerial += 1);
		final Logger connLogger = new PrefixedLogger( parentLogger, prefix );

		// Every connection receives the same ipAddressIndex and debugHttpClient reference objects
		// rather than copies of their current values.
		final HttpClientConnection conn = new HttpClientConnection(
				dnsResolver, key, connLogger, ipAddressIndex, debugHttpClient );
		return new CacheableHttpConnection( conn );
	}

	// This is here to filter some logging.
	@Override
	protected void handleExceptionWhileUsingConnection( @NotNull Throwable ex ) {
		// Keep-alive and client-abort exceptions end here without reaching the base class handler;
		// any other throwable goes on to it.
		if( ex instanceof KeepAliveException || ex instanceof ClientAbortedException )
			return;

		super.handleExceptionWhileUsingConnection( ex );
	}
}
