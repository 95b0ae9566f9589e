/*
 * Work run on an HttpClientConnection that returns no result.
 */
package org.belrario.proxy.http.client.cache;

import dk.brivinor.lib.connectionCache.ConnectionRunnable;

import org.belrario.proxy.http.client.connection.HttpClientConnection;

public interface HttpRunnable extends ConnectionRunnable<HttpClientConnection> {
}
