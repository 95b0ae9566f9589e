/*
 * Feeds five labels to the Punycode main with standard error captured in a buffer, because main
 * reports its results there, and checks the text for three decoded forms and two failures. The
 * finally block restores the real stream even if main throws.
 */
package org.belrario.proxy.proxyRequest.keyword;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PunycodeTest {
    @Test
    void mainDecodesLabelsAndReportsBadOnes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(bos, true, StandardCharsets.UTF_8));
        try {
            // With and without the ACE prefix, a code point above U+FFFF, and two bad labels.
            Punycode.main(new String[] {"xn--bcher-kva", "ihqwcrb4cv8a8dqg056pqjye", "xn--ls8h", "xn--b\u00fccher-kva", "xn--bcher-kv"});
        } finally {
            System.setErr(err);
        }
        String out = bos.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("Decoded: 'b\u00fccher'"), out);
        assertTrue(out.contains("Decoded: '\u4ed6\u4eec\u4e3a\u4ec0\u4e48\u4e0d\u8bf4\u4e2d\u6587'"), out);
        assertTrue(out.contains("Decoded: '\ud83d\udca9'"), out);
        // Exactly two failures: the label with a non-ASCII character after the prefix, and the one
        // missing its last character.
        assertEquals(2, out.lines().filter(l -> l.startsWith("Failed decoding")).count(), out);
    }
}
