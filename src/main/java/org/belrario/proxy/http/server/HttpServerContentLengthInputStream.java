/*
 * Limits reads from the connection input to the request's Content-Length and returns -1 once that
 * many bytes are consumed. At that point it sets the request's hasReadFullRequestBody flag; the
 * constructor's didReadBytes(0) marks a zero-length body as read at once.
 */
package org.belrario.proxy.http.server;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

class HttpServerContentLengthInputStream
    extends InputStream
{
    @NotNull final HttpServerRequest req;
    @NotNull final InputStream is;

    private long remaining;


    HttpServerContentLengthInputStream(@NotNull HttpServerRequest req, long remaining)
        throws IOException
    {
        super();

        this.req = req;

        this.is = req.conn.is;

        this.remaining = remaining;

        if (remaining < 0)
            throw new IOException("Invalid request ContentLength = "+remaining);

        didReadBytes(0);
    }


    public @Override int read() throws IOException
    {
        if (remaining <= 0)
            return -1;

        int x = is.read();

        if (x >= 0)
            didReadBytes(1);

        return x;
    }


    public @Override
    int read(@NotNull byte[] data, int offset, int len)
        throws IOException
    {
        if (remaining <= 0)
            return -1;

        // Clamped so that the body's end is never read past: with 10 bytes remaining and len 4096,
        // at most 10 bytes are read, leaving the following bytes on the shared stream untouched.
        len = (int) Math.min(len, remaining);
        int num = is.read(data, offset, len);

        if (num > 0)
            didReadBytes(num);

        return num;
    }


    private void didReadBytes(int numBytes)
    {
        remaining -= numBytes;
        if (remaining == 0)
            req.hasReadFullRequestBody = true;
    }


} // class
