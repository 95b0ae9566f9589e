/*
 * Checks that appendUtf8 gives the same bytes as String.getBytes for characters of one to four
 * UTF-8 bytes, the last a surrogate pair.
 */
package dk.brivinor.lib.foundation.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ByteBufferTest {

    @Test
    void appendUtf8EncodesASurrogatePairAsOneCharacter() {
        String s = "a\u00e9\u20ac\ud83d\ude00";
        assertArrayEquals(s.getBytes(StandardCharsets.UTF_8), new ByteBuffer(4).appendUtf8(s).toBytes());
    }
}
