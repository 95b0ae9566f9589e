package org.belrario.proxy.http.client.curl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.belrario.proxy.TestSupport;
import org.junit.jupiter.api.Test;

class RequestRuleTest {

    /** Request rules for host 127.0.0.1, each {path prefix, script}, as an inline filter. */
    private static String rules(String... pathAndJs) {
        StringBuilder sb = new StringBuilder("<filters><filter id='1' enabled='1'><filter-data name='req'>");
        // Arguments come in pairs, so i steps by two and callers must pass an even count. The & is
        // escaped before < so that the & in the inserted &lt; is not escaped again: 'a<b && c'
        // becomes 'a&lt;b &amp;&amp; c'.
        for (int i = 0; i < pathAndJs.length; i += 2)
            sb.append("<rule type='request' host='127.0.0.1' path='").append(pathAndJs[i])
              .append("' path-type='starts-with'><request>")
              .append(pathAndJs[i + 1].replace("&", "&amp;").replace("<", "&lt;"))
              .append("</request></rule>");
        return sb.append("</filter-data></filter></filters>").toString();
    }

    /** An origin that records "path?query x-rule-header" and answers "origin". */
    private static HttpServer recordingOrigin(List<String> seen) throws Exception {
        return TestSupport.origin("/", ex -> {
            // Concatenating a missing header gives the text "null", so requests the rule left
            // alone show up as "/path?q null" in the assertions.
            seen.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Rule"));
            byte[] b = "origin".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
    }

    @Test
    void requestScriptChangesRequestOrAnswersItself() throws Exception {
        // A copy-on-write list, because the server's handler thread appends while the test thread
        // reads.
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer origin = recordingOrigin(seen);
        String base = TestSupport.base(origin);
        try {
            // Rules are prefix matches: the first rewrites path and header and lets the request go
            // on to the origin, and the second answers by itself, so "/own/x" matches it.
            TestSupport.settings(rules(
                "/rewrite", "gb.request.urlPath = '/changed'; gb.request.headers['x-rule'] = 'set';",
                "/own", "gb.response.sendHtml('<p>own ' + gb.request.urlPath + '</p>');"));
            assertEquals("origin", TestSupport.get(base + "/rewrite?q=1").body);
            // The query survives the path rewrite: "/rewrite?q=1" reaches the origin as
            // "/changed?q=1", carrying the header the script set.
            assertEquals(List.of("/changed?q=1 set"), seen);

            TestSupport.Response r = TestSupport.get(base + "/own/x");
            assertEquals("<p>own /own/x</p>", r.body);
            assertTrue(r.connection.getContentType().startsWith("text/html"));
            // Still one entry, because the script's own answer kept the "/own/x" request away from
            // the origin.
            assertEquals(1, seen.size());
        } finally {
            TestSupport.settings("");
            origin.stop(0);
        }
    }

    @Test
    void scriptCurlFetchesAndOverlongScriptIsStopped() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer origin = recordingOrigin(seen);
        String base = TestSupport.base(origin);
        try {
            TestSupport.settings(rules(
                "/fetch", "gb.response.sendHtml('got ' + gb.curl('GET', '" + base + "/data'));",
                "/loop", "while (true) {}"));
            assertEquals("got origin", TestSupport.get(base + "/fetch").body);
            // The first request logged is the script's fetch, which no rule matches.
            assertTrue(seen.get(0).startsWith("/data "), seen.toString());

            // System.err is captured because the proxy reports the stopped script there. It is
            // restored in finally so that a failing fetch cannot leave it redirected.
            PrintStream old = System.err;
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            System.setErr(new PrintStream(err, true));
            TestSupport.Response r;
            try {
                r = TestSupport.get(base + "/loop");
            } finally {
                System.setErr(old);
            }
            // After the endless script is stopped, the request still goes unchanged to the origin.
            assertEquals("origin", r.body);
            assertTrue(err.toString().contains("Request script failed with exception: Script runs for too long time"),
                err.toString());
        } finally {
            TestSupport.settings("");
            origin.stop(0);
        }
    }

    @Test
    void urlHostAndPortSettersKeepTheQuery() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer origin = recordingOrigin(seen);
        String base = TestSupport.base(origin);
        int port = origin.getAddress().getPort();
        try {
            // Each setter points at the origin itself, so requests still arrive. "/bare" sets a
            // host without a port and echoes the resulting URL instead of forwarding.
            TestSupport.settings(rules(
                "/host", "gb.request.urlHost = '127.0.0.1';",
                "/port", "gb.request.urlPort = " + port + ";",
                "/both", "gb.request.urlHostPort = '127.0.0.1:" + port + "';",
                "/bare", "gb.request.urlHostPort = '127.0.0.1'; gb.response.sendText(gb.request.url);"));
            for (String p : List.of("/host", "/port", "/both"))
                assertEquals("origin", TestSupport.get(base + p + "?q=1").body);
            // All three keep "?q=1", and none sets X-Rule, hence the "null".
            assertEquals(List.of("/host?q=1 null", "/port?q=1 null", "/both?q=1 null"), seen);
            // A host-and-port value with no port leaves the URL without one, and the query is
            // kept.
            assertEquals("http://127.0.0.1/bare?q=1", TestSupport.get(base + "/bare?q=1").body);
        } finally {
            TestSupport.settings("");
            origin.stop(0);
        }
    }

    @Test
    void scriptCurlReadsHtmlWhoseMetaContentTypeHasNoContent() throws Exception {
        // The meta http-equiv element has no content attribute; the fetched page must still come
        // back byte for byte.
        String page = "<html><head><meta http-equiv='Content-Type'><title>t</title></head><body>b</body></html>";
        HttpServer html = TestSupport.origin(200, "text/html", page);
        HttpServer origin = recordingOrigin(new CopyOnWriteArrayList<>());
        try {
            TestSupport.settings(rules("/meta",
                "gb.response.sendText('got ' + gb.curl('GET', '" + TestSupport.base(html) + "/p'));"));
            assertEquals("got " + page, TestSupport.get(TestSupport.base(origin) + "/meta").body);
        } finally {
            TestSupport.settings("");
            origin.stop(0);
            html.stop(0);
        }
    }

    @Test
    void ruleRuntimeIsReusedAfterFailureAndServesOneRequestAtATime() throws Exception {
        HttpServer origin = recordingOrigin(new CopyOnWriteArrayList<>());
        String base = TestSupport.base(origin);
        ExecutorService pool = Executors.newFixedThreadPool(6);
        try {
            // The script reads the query, sleeps 100 ms, then reads it again. If two requests
            // shared the runtime at once, the second read could see another request's query.
            // "fail" throws before any answer is sent.
            TestSupport.settings(rules("/r",
                "if (gb.request.urlQuery == 'fail') throw 'no';"
                + " var q = gb.request.urlQuery; gb.sleep(100); gb.response.sendText(q + gb.request.urlQuery);"));
            assertEquals("aa", TestSupport.get(base + "/r?a").body);
            // A throwing script leaves the request to go on to the origin.
            assertEquals("origin", TestSupport.get(base + "/r?fail").body);
            // The same rule still answers after the failure.
            assertEquals("bb", TestSupport.get(base + "/r?b").body);

            List<Future<String>> answers = new ArrayList<>();
            // Six requests in parallel, and each must get its own index twice (for example "/r?3"
            // gives "33"), so none sees another's query across the sleep.
            for (int i = 0; i < 6; i++) {
                String url = base + "/r?" + i;
                answers.add(pool.submit(() -> TestSupport.get(url).body));
            }
            for (int i = 0; i < 6; i++)
                assertEquals("" + i + i, answers.get(i).get());
        } finally {
            // shutdownNow interrupts any task still blocked if an assertion failed early.
            pool.shutdownNow();
            TestSupport.settings("");
            origin.stop(0);
        }
    }
}
