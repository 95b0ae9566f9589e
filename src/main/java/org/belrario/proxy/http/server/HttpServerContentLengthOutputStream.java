/*
 * Writes a response body of a promised length to the connection output and refuses any write past
 * it. Each write first checks closed and remaining, then writes, subtracts and calls checkEOF,
 * which notifies the request when remaining reaches zero; a zero length notifies already in the
 * constructor. close() disables keep-alive if bytes are still owed, flushes, and notifies again,
 * so the request may receive the notification more than once.
 */
package org.belrario.proxy.http.server;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

class HttpServerContentLengthOutputStream
    extends OutputStream
{
    @NotNull private final HttpServerRequest req;
    @NotNull private final OutputStream os;

    private long remaining;

    private boolean closed;


    HttpServerContentLengthOutputStream(@NotNull HttpServerRequest req, long remaining)
        throws IOException
    {
        super();

        this.req = req;
        this.os = req.conn.os;
        this.remaining = remaining;

        if (remaining < 0)
            throw new IOException("Invalid response ContentLength = "+remaining);

        checkEOF();
    }


    public @Override void write(int b)
        throws IOException
    {
        ensureRemaining(1);

        os.write(b);

        remaining--;

        checkEOF();
    }


    public @Override void write(@NotNull byte[] data, int offset, int len)
        throws IOException
    {
        if (len == 0)
            return;

        // The whole write is rejected before any byte is sent: with 5 remaining and len 8, an
        // IOException is thrown and nothing reaches os.
        ensureRemaining(len);

        os.write(data, offset, len);

        remaining -= len;

        checkEOF();
    }


    public @Override void close()
        throws IOException
    {
        if (closed)
            return;

        if (remaining > 0)
        {
            String msg = "Closing ContentLength-OutputStream when "+remaining+" bytes remain to be sent.";
            // In debug mode the message is logged here only when keepaliveUsable() is already
            // false; disableKeepalive receives it either way.
            if (req.globals.debugHttpServer)
                if (!req.keepaliveUsable())
                    req.ln(msg);
            req.disableKeepalive(msg);
        }

        try
        {
            flush();
        }
        finally
        {
            // The finally block marks the stream closed and notifies the request even when flush
            // throws.
            closed = true;
            req.notifyHasSentFullResponseBody();
        }
    }

    public @Override void flush()
        throws IOException
    {
        // A no-op once closed. close() calls flush before setting closed, so that flush still
        // reaches os.
        if (closed)
            return;

        os.flush();
    }


    private void ensureRemaining(long numBytes)
        throws IOException
    {
        if (closed)
            throw new IOException("OutputStream is closed");

        if (remaining >= numBytes)
            return;

        throw new IOException(
            "Trying to send "+numBytes+" when only "
            +remaining+" bytes left of"
            +" promised ContentLength = "
            +req.responseBodyContentLength);
    }


    private void checkEOF()
    {
        if (remaining == 0)
            req.notifyHasSentFullResponseBody();
    }


} // class
