/*
 * Adapts an HttpClientConnection to the ConnectionInfo interface a connection cache works with,
 * answering each question by delegating to the wrapped connection or its socket. The cache uses
 * these methods to tell whether a held connection can be handed out again, to close it outright,
 * or to get the underlying connection back.
 */
package org.belrario.proxy.http.client.cache;

import dk.brivinor.lib.connectionCache.ConnectionInfo;

import java.io.PrintWriter;

import org.belrario.proxy.http.client.connection.HttpClientConnection;
import org.jetbrains.annotations.NotNull;

public class CacheableHttpConnection implements ConnectionInfo {

	@NotNull protected final HttpClientConnection conn;

	// ---------------------------------------------------------------------------
	// Initialisation.
	// ---------------------------------------------------------------------------

	public CacheableHttpConnection( @NotNull final HttpClientConnection conn ) {
		this.conn = conn;
	}

	// ---------------------------------------------------------------------------
	// ConnectionInfo
	// ---------------------------------------------------------------------------

	@Override
	public void debugDump( @NotNull String indent, @NotNull PrintWriter pw ) {
		pw.print( indent );
		pw.println( conn.getState() );
	}

	@Override
	public boolean isClosed() throws Exception {
		// A socket that was never connected counts as closed, just as one that has been closed
		// does.
		return !conn.skt.isConnected() || conn.skt.isClosed();
	}

	@Override
	public boolean isReusable() {
		return conn.isReusable();
	}

	@Override
	public void abort() {
		conn.forcedSocketClose();
	}

	@Override
	@NotNull
	public HttpClientConnection getConnection() {
		return conn;
	}
}
