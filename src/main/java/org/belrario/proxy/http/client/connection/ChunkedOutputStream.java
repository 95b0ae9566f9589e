/*
 * Wraps an output stream in HTTP/1.1 chunked transfer coding: each multi-byte write becomes one
 * chunk framed by its hex length and CRLF, and close writes the zero-length terminating chunk,
 * flushes, then calls a subclass hook.
 */
package org.belrario.proxy.http.client.connection;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public class ChunkedOutputStream extends OutputStream {
    /**
     * Underlying stream that receives the chunk-encoded data
     */
    final OutputStream os;
    private boolean closed;

    public ChunkedOutputStream(@NotNull OutputStream os) {
        this.os = os;
    }

    @Override
    public void write(int b) throws IOException {
        throw new IOException("Single-byte writes are stupid. Use a BufferedOutputStream.");
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("OutputStream is closed");
        }
        if (len < 0) {
            throw new IllegalArgumentException("len < 0");
        }
        // A zero-length chunk would mark the end of the body, so empty writes emit nothing.
        if (len == 0) {
            return;
        }
        // The chunk size is unpadded lowercase hex; for example, len 300 gives "12c".
        String s = Integer.toHexString(len);
        os.write(s.getBytes("ASCII"));
        os.write('\r');
        os.write('\n');
        os.write(b, off, len);
        os.write('\r');
        os.write('\n');
    }

    @Override
    public void close() throws IOException {
        // Repeated closes return here, so the terminator is written once; later writes then fail.
        if (closed) {
            return;
        }
        closed = true;

        os.write('0');
        os.write('\r');
        os.write('\n');
        os.write('\r');
        os.write('\n');
        os.flush();
        notifyHasSentFullResponseBody();
    }

    /**
     * Hook for subclasses, called once the terminating chunk has been sent.
     */
    protected void notifyHasSentFullResponseBody() {
    }

    @Override
    public void flush() throws IOException {
        if (closed) {
            return;
        }
        os.flush();
    }

}
