/*
 * Writes a response body with no declared length straight to the connection output, so the body
 * ends only when the stream is closed. close() flushes, then tells the request that the full
 * response was sent. Writes after close throw IOException, while repeated close or flush calls do
 * nothing.
 */
package org.belrario.proxy.http.server;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

class HttpServerInfiniteOutputStream
    extends OutputStream
{
    @NotNull final HttpServerRequest req;
    @NotNull final OutputStream os;

    private boolean closed;

    HttpServerInfiniteOutputStream(@NotNull HttpServerRequest req)
    {
        super();

        this.req = req;
        this.os = req.conn.os;
    }


    public @Override void write(int b)
        throws IOException
    {
        if (closed)
            throw new IOException("OutputStream is closed.");

        os.write(b);
    }

    public @Override void write(@NotNull byte[] data, int offset, int len)
        throws IOException
    {
        if (closed)
            throw new IOException("OutputStream is closed");

        os.write(data, offset, len);
    }

    public @Override void close()
        throws IOException
    {
        if (closed)
            return;

        try
        {
            flush();
        }
        finally
        {
            // Runs even if flush throws, so the request is still notified and later writes are
            // refused.
            closed = true;
            req.notifyHasSentFullResponseBody();
        }
    }

    public @Override void flush()
        throws IOException
    {
        if (closed)
            return;

        os.flush();
    }


} // class
