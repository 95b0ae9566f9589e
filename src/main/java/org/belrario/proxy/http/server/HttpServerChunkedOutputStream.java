/*
 * Writes a chunked response body to the connection's output stream and passes the parent's
 * end-of-body signal on to the request.
 */
package org.belrario.proxy.http.server;

import org.belrario.proxy.http.client.connection.ChunkedOutputStream;
import org.jetbrains.annotations.NotNull;

class HttpServerChunkedOutputStream
    extends ChunkedOutputStream
{
    @NotNull final HttpServerRequest req;

    HttpServerChunkedOutputStream(@NotNull HttpServerRequest req)
    {
        super(req.conn.os);
        this.req = req;
    }

    @Override
    protected void notifyHasSentFullResponseBody()
    {
        req.notifyHasSentFullResponseBody();
    }


} // class
