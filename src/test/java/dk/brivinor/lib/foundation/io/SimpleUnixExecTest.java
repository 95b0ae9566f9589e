/*
 * Runs sh commands through SimpleUnixExec to check stderr capture, the echo of stdout, draining of
 * unwanted stdout and argument quoting.
 */
package dk.brivinor.lib.foundation.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class SimpleUnixExecTest {

    @Test
    void stderrAsStringStopsItsEchoAndKeepsStdoutEcho() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // System.err is swapped so the echoed lines can be read; the finally block restores it
        // even if run throws.
        System.setErr(new PrintStream(bos, true, StandardCharsets.UTF_8));
        SimpleUnixExec sue = new SimpleUnixExec("sh", "-c", "echo to-stdout; echo to-stderr >&2");
        try {
            sue.setWantsStderrAsString(true);
            sue.run();
        } finally {
            System.setErr(err);
        }
        String s = bos.toString(StandardCharsets.UTF_8);
        assertEquals("to-stderr\n", sue.getStderr());
        // Echoed lines carry a "] " prefix; once stderr is captured as a string only stdout is
        // echoed.
        assertTrue(s.contains("] to-stdout"), s);
        assertFalse(s.contains("] to-stderr"), s);
    }

    @Test
    void unwantedStdoutIsDrained() {
        // Only a guard: without draining, the child blocks on the full pipe and the run never ends.
        String stderr = assertTimeoutPreemptively(Duration.ofMinutes(5), () -> {
            // A megabyte of zeros is far more output than a pipe usually buffers.
            SimpleUnixExec sue = new SimpleUnixExec("sh", "-c", "head -c 1000000 /dev/zero; echo done >&2");
            sue.setLogStdoutToSystemErr(false);
            sue.setWantsStderrAsString(true);
            sue.run();
            return sue.getStderr();
        });
        assertEquals("done\n", stderr);
    }

    @Test
    void quotedArgumentsReadBackByTheShell() throws Exception {
        // A single quote and a backslash are the characters the quoting must handle; printf %s
        // prints the argument back without a newline.
        String arg = "it's a\\b";
        assertEquals(arg, SimpleUnixExec.backtick("sh", "-c",
            "printf %s " + SimpleUnixExec.quoteArguments(new String[] {arg})));
    }
}
