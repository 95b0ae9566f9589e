/*
 * Checks that gzip mode survives a discard: text printed before discardBufferedOutput must vanish,
 * and the bytes written after close must form one complete gzip stream holding only the later
 * text.
 */
package org.eldalix.runtime.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

/** The gzipping byte buffer writer. */
class HtmlPrintByteArrayWriterTest {

    @Test
    void gzippedOutputAfterDiscardIsWholeGzip() throws Exception {
        HtmlPrintByteArrayWriter pw = new HtmlPrintByteArrayWriter(64, true);
        pw.print("discarded");
        pw.discardBufferedOutput();
        pw.print("kept");
        pw.close();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        pw.writeTo(os);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(os.toByteArray()))) {
            // ISO-8859-1 maps each decompressed byte to one char, so "kept" reads back exactly.
            assertEquals("kept", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
    }
}
