package org.belrario.proxy.rhino.callback;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SimpleHtmlParserTest {
    /** Runs the tool with html on stdin; returns what it prints to stdout. */
    static String subtree(String html) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        InputStream in = System.in;
        PrintStream out = System.out, err = System.err;
        System.setIn(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(bos, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            SimpleHtmlParser.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return bos.toString(StandardCharsets.UTF_8);
    }

    @Test
    void printsTheFirstSubtree() {
        // Quoted '>', void tags, script and comment bodies don't end the tree; a lower close
        // priority tag closes the inline and cell elements left open inside it.
        String tree = "<div class=\"a>b\"><p>x</p><br><img src=x/><script>if (a<b) {}</script><!-- </div> --></div>";
        assertEquals(tree, subtree(tree + "<span>after</span>"));
        assertEquals("<table><tr><td><b>x</td></tr></table>", subtree("<table><tr><td><b>x</td></tr></table>rest"));
        assertEquals("<DIV><Div>in</div></DIV>", subtree("<DIV><Div>in</div></DIV>out"));
        // An unquoted value with a slash and an upper-case script end tag.
        assertEquals("<div id=a/b><SCRIPT>x</SCRIPT></div>", subtree("<div id=a/b><SCRIPT>x</SCRIPT></div>out"));
    }
}
