/*
 * Runs three self-check mains with standard output and error both sent to one buffer, because
 * those mains print failures instead of throwing. The test fails if any line starts with a failure
 * marker, and the line counts show that each check actually ran.
 */
package org.belrario.proxy.rule;

import static org.junit.jupiter.api.Assertions.*;

import dk.brivinor.lib.foundation.misc.VersionStringComparator;
import dk.brivinor.lib.foundation.xml.xpath.CompilerTests;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The self-check mains print their failures ("FAILED", "Got ...") instead of throwing.
 */
class SelfCheckMainsTest {
    @Test
    void selfCheckMainsReportNoFailure() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream out = System.out, err = System.err;
        PrintStream ps = new PrintStream(bos, true, StandardCharsets.UTF_8);
        System.setOut(ps);
        System.setErr(ps);
        try {
            RuleUnitTests.main(new String[0]);
            VersionStringComparator.main(new String[0]);
            CompilerTests.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String s = bos.toString(StandardCharsets.UTF_8);
        assertFalse(s.lines().anyMatch(l -> l.startsWith("FAILED") || l.startsWith("Got ")), s);
        // Each check ran: 14 comparisons, 21 compiled paths.
        assertEquals(14, s.lines().filter(l -> l.startsWith("ok: ")).count(), s);
        // If a main stopped early or printed nothing, these counts would drop, which the
        // failure-marker check alone would miss.
        assertEquals(21, s.lines().filter(l -> l.startsWith("Debug dump of PathCompiler")).count(), s);
    }
}
