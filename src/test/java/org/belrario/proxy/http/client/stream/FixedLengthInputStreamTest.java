/*
 * Checks FixedLengthInputStream over in-memory sources. It must hand out at most the declared size
 * and call notifyReachedEndOfExpectedSize once when that size is reached. Source bytes past the
 * size stay unread. A source that ends early raises EOFException unless
 * handleUnexpectedEndOfStream is overridden.
 */
package org.belrario.proxy.http.client.stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.jupiter.api.Test;

class FixedLengthInputStreamTest {

    @Test
    void stopsAtSizeAndReportsTheEndOnceLeavingTheRestUnread() throws Exception {
        ByteArrayInputStream src = new ByteArrayInputStream("abcdefgh".getBytes());
        int[] ends = new int[1];
        // Limit 5 over 8 source bytes, and the counter records each end notification.
        FixedLengthInputStream s = new FixedLengthInputStream(src, 5) {
            @Override
            protected void notifyReachedEndOfExpectedSize() {
                ends[0]++;
            }
        };
        byte[] b = new byte[10];
        assertEquals(3, s.read(b, 0, 3));
        assertEquals(0, ends[0]);
        // A request for 7 bytes yields only 2, the rest of the five. Reaching five fires the hook.
        assertEquals(2, s.read(b, 3, 7));
        assertEquals(1, ends[0]);
        // A read past the end returns -1 and does not fire the hook again.
        assertEquals(-1, s.read());
        assertEquals(1, ends[0]);
        // The three bytes past the limit are still in the source.
        assertArrayEquals("fgh".getBytes(), src.readAllBytes());
    }

    @Test
    void shortBodyThrowsUnlessItRunsUntilEof() throws Exception {
        FixedLengthInputStream s = new FixedLengthInputStream(new ByteArrayInputStream("ab".getBytes()), 5);
        s.readNBytes(2);
        assertThrows(EOFException.class, s::read);
        // With Long.MAX_VALUE and a no-op handler, the stream reads until the source ends, and a
        // body that simply stops is not an error.
        FixedLengthInputStream untilEof = new FixedLengthInputStream(new ByteArrayInputStream("ab".getBytes()), Long.MAX_VALUE) {
            @Override
            protected void handleUnexpectedEndOfStream() {
            }
        };
        assertArrayEquals("ab".getBytes(), untilEof.readAllBytes());
    }
}
