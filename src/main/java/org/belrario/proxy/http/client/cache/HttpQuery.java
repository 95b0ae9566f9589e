/*
 * Typed query run on an HttpClientConnection, producing a result of type T.
 */
package org.belrario.proxy.http.client.cache;

import dk.brivinor.lib.connectionCache.ConnectionQuery;

import org.belrario.proxy.http.client.connection.HttpClientConnection;

public interface HttpQuery<T> extends ConnectionQuery<HttpClientConnection, T> {
}
