/*
 * Checks that encodeURL writes é as two UTF-8 bytes and a surrogate-pair emoji as one four-byte
 * sequence.
 */
package dk.brivinor.lib.foundation.html;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class URLUtilsTest {

    @Test
    void characterAboveTheBasicPlaneIsOneUtf8Sequence() {
        assertEquals("caf%C3%A9%20%F0%9F%98%80", URLUtils.encodeURL("caf\u00e9 \ud83d\ude00"));
    }
}
