/*
 * Reads a chunked request body from the connection's input and socket, and marks the request body
 * as fully read once the parent stream signals that the expected end was reached.
 */
package org.belrario.proxy.http.server;

import java.io.IOException;

import org.belrario.proxy.http.client.stream.ChunkedInputStream;
import org.jetbrains.annotations.NotNull;

class HttpServerChunkedInputStream
    extends ChunkedInputStream
{
    @NotNull final HttpServerRequest req;

    HttpServerChunkedInputStream(@NotNull HttpServerRequest req)
        throws IOException
    {
        super(req.conn.is, req.conn.skt, req);
        this.req = req;
    }

    @Override
    protected void notifyReachedEndOfExpectedSize()
        throws IOException
    {
        req.hasReadFullRequestBody = true;
    }


} // class
