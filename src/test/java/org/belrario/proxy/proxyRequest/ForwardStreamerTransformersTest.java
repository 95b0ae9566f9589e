/*
 * Runs the proxy's filtering jobs on live traffic between local origins and TestSupport clients.
 * filter() wraps rules in one enabled filter, origin() serves a fixed body and counts hits, and
 * open() builds a proxied HttpURLConnection that asks for gzip. The tests cover block and
 * whitelist rules with history, CSS and JS insertion and transforms, transform error boxes,
 * attachment downloads, rule previews, and which responses are collected and un-gzipped. Each test
 * resets the settings in finally and stops its origins, so its rules stay out of later tests.
 */
package org.belrario.proxy.proxyRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.belrario.proxy.TestSupport;
import org.belrario.proxy.TestSupport.Response;
import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.history.HistoryEntry;
import org.junit.jupiter.api.Test;

/** The filtering jobs through the running proxy, with rules written into PanelSettings.xml. */
class ForwardStreamerTransformersTest {

    /**
     * The page has separate head and body tags, which the insertion tests use to locate
     * placements.
     */
    static final String PAGE = "<html><head><title>T</title></head>\n<body>\n<p>Hello world</p>\n</body></html>";

    /** One enabled filter (id 1) holding the given rules. */
    static String filter(String filtersAttrs, String rules) {
        // filtersAttrs goes into the filters element, for example show-transform-errors='1'.
        return "<filters " + filtersAttrs + "><filter id='1' enabled='1'><filter-data name='TestFilter'>"
            + rules + "</filter-data></filter></filters>";
    }

    /** An origin answering every path with the given content type and body, counting the hits. */
    static HttpServer origin(String contentType, String body, AtomicInteger hits) throws Exception {
        return TestSupport.origin("/", ex -> {
            // The hit count shows whether a request reached the origin at all.
            hits.incrementAndGet();
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", contentType);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
    }

    @Test
    void blockRuleAnswersByPathWithoutOriginAndRecordsHistory() throws Exception {
        GlimmerGlobals g = TestSupport.globals();
        AtomicInteger hits = new AtomicInteger();
        HttpServer o = origin("text/plain", "origin", hits);
        try {
            // History is switched on so that the block can be found in historyCache afterwards.
            // Rule id 7 matches the prefix "/ads/".
            TestSupport.settings("<history enabled='1'/>" + filter("", "<rule type='block' rule-id='7' path='/ads/'/>"));
            Response js = TestSupport.get(TestSupport.base(o) + "/ads/x.js");
            // A blocked request is answered empty with status 200. Its content type follows the
            // extension: .js and .css get script and stylesheet types, and other paths get
            // image/gif.
            assertEquals(200, js.status);
            assertEquals("", js.body);
            assertEquals("application/x-javascript", js.connection.getContentType());
            Response css = TestSupport.get(TestSupport.base(o) + "/ads/x.css");
            assertEquals("text/css", css.connection.getContentType());
            Response img = TestSupport.get(TestSupport.base(o) + "/ads/banner");
            assertEquals("image/gif", img.connection.getContentType());
            assertEquals(0, hits.get());
            boolean recorded = false;
            for (HistoryEntry e : g.historyCache.getEntries())
                recorded |= e.url.endsWith("/ads/x.js") && e.actions.equals("\u29bf1\u29bf7\u29bfblocked");
            assertTrue(recorded);
        } finally {
            o.stop(0);
            TestSupport.settings("");
        }
    }

    @Test
    void whitelistRuleBeatsBlockRule() throws Exception {
        TestSupport.globals();
        AtomicInteger hits = new AtomicInteger();
        HttpServer o = origin("text/plain", "origin", hits);
        try {
            // Both rules match "/ads/x.js". The whitelist wins even though it is listed second.
            TestSupport.settings(filter("", "<rule type='block' path='/ads/'/><rule type='whitelist' path='/ads/'/>"));
            Response r = TestSupport.get(TestSupport.base(o) + "/ads/x.js");
            assertEquals("origin", r.body);
            assertEquals(1, hits.get());
        } finally {
            o.stop(0);
            TestSupport.settings("");
        }
    }

    @Test
    void modifyRuleInsertsCssAndJsAndAppliesTransform() throws Exception {
        TestSupport.globals();
        AtomicInteger hits = new AtomicInteger();
        HttpServer html = origin("text/html", PAGE, hits);
        HttpServer text = origin("text/plain", "Hello text", hits);
        String rule = "<rule type='modify'><css>p { color: red; }</css><js placement='body-start'>var gbx = 1;</js>"
            + "<transform>replace(/Hello/, 'Howdy');</transform></rule>";
        try {
            TestSupport.settings(filter("", rule));
            String body = TestSupport.get(TestSupport.base(html) + "/page").body;
            assertTrue(body.contains("<p>Howdy world</p>"), body);
            int css = body.indexOf("p { color: red; }");
            int js = body.indexOf("var gbx = 1;");
            // CSS must land inside the head and the body-start script between <body> and the first
            // paragraph. The transform turns "Hello" into "Howdy".
            assertTrue(css > 0 && css < body.indexOf("</head>"), body);
            assertTrue(js > body.indexOf("<body>") && js < body.indexOf("<p>"), body);
            // A text/plain answer is left unmodified by the modify rule.
            assertEquals("Hello text", TestSupport.get(TestSupport.base(text) + "/plain").body);
        } finally {
            html.stop(0);
            text.stop(0);
            TestSupport.settings("");
        }
    }

    @Test
    void throwingTransformStillAnswersWithErrorBoxWhenEnabled() throws Exception {
        TestSupport.globals();
        HttpServer o = origin("text/html", PAGE, new AtomicInteger());
        // The second line throws, so the transform fails partway.
        String rule = "<rule type='modify'><transform>var a = 1;\nnull.foo();\nvar b = 2;</transform></rule>";
        try {
            TestSupport.settings(filter("show-transform-errors='1'", rule));
            String body = TestSupport.get(TestSupport.base(o) + "/page").body;
            assertTrue(body.contains("<p>Hello world</p>"), body);
            // The error box carries the escaped message and the failing source line, placed before
            // </body>, while the page content stays intact.
            assertTrue(body.contains("Cannot call method &quot;foo&quot; of null"), body);
            assertTrue(body.contains("null.foo();"), body);
            assertTrue(body.indexOf("null.foo();") < body.indexOf("</body>"), body);

            TestSupport.settings(filter("", rule));
            // Without show-transform-errors, a failed transform leaves the page exactly as the
            // origin sent it.
            assertEquals(PAGE, TestSupport.get(TestSupport.base(o) + "/page").body);
        } finally {
            o.stop(0);
            TestSupport.settings("");
        }
    }

    @Test
    void attachmentHostDownloadsUrlAsNamedAttachment() throws Exception {
        GlimmerGlobals g = TestSupport.globals();
        AtomicInteger hits = new AtomicInteger();
        HttpServer o = origin("application/pdf", "PDFDATA", hits);
        try {
            String src = TestSupport.base(o) + "/doc/1";
            // The host is the configured attachment prefix plus ".example". The url and filename
            // query parameters name what to fetch and how to label it.
            Response r = TestSupport.get("http://" + g.javaSettings.getAttachmentDownloadHostPrefix()
                + ".example/download?url=" + src + "&filename=report.pdf");
            assertEquals(200, r.status);
            assertEquals("PDFDATA", r.body);
            // The filename comes back in the UTF-8 filename* form, marking the download as an
            // attachment.
            assertEquals("attachment; filename*=UTF-8''report.pdf", r.connection.getHeaderField("Content-Disposition"));
            assertEquals(1, hits.get());
        } finally {
            o.stop(0);
        }
    }

    @Test
    void previewRuleReplacesFiltersOwnCopy() throws Exception {
        TestSupport.globals();
        HttpServer o = origin("text/html", PAGE, new AtomicInteger());
        try {
            // The filter's rule and the preview share rule-id 3 under filter id 1, and the
            // preview's transform is the one applied.
            TestSupport.settings(filter("", "<rule type='modify' rule-id='3'><transform>replace(/Hello/, 'Own');</transform></rule>")
                + "<rule-preview for-filter-id='1'><rule type='modify' rule-id='3'>"
                + "<transform>replace(/Hello/, 'Preview');</transform></rule></rule-preview>");
            String body = TestSupport.get(TestSupport.base(o) + "/page").body;
            assertTrue(body.contains("<p>Preview world</p>"), body);
        } finally {
            o.stop(0);
            TestSupport.settings("");
        }
    }

    /** Gzipped HTML is decoded before the rule runs; a non-200 page or a HEAD is not taken. */
    @Test
    void onlyTakenResponsesAreCollectedAndGzipIsDecoded() throws Exception {
        TestSupport.globals();
        // "/missing" answers 404 with plain HTML. Every other path answers gzipped, and HEAD gets
        // no body.
        HttpServer o = TestSupport.origin("/", ex -> {
            byte[] b = PAGE.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/html");
            if (ex.getRequestURI().getPath().equals("/missing")) {
                ex.sendResponseHeaders(404, b.length);
            } else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (OutputStream gz = new GZIPOutputStream(bos)) {
                    gz.write(b);
                }
                b = bos.toByteArray();
                ex.getResponseHeaders().add("Content-Encoding", "gzip");
                ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : b.length);
            }
            if (!ex.getRequestMethod().equals("HEAD"))
                ex.getResponseBody().write(b);
            ex.close();
        });
        try {
            TestSupport.settings(filter("", "<rule type='modify'><transform>replace(/Hello/, 'Howdy');</transform></rule>"));
            HttpURLConnection c = open(TestSupport.base(o) + "/page", "GET");
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // HttpURLConnection does not un-gzip by itself. The plain, transformed text and the
            // missing Content-Encoding show that the proxy decoded the page before the rule ran.
            assertEquals(PAGE.replace("Hello", "Howdy"), body);
            assertEquals(null, c.getContentEncoding());
            Response missing = TestSupport.get(TestSupport.base(o) + "/missing");
            assertEquals(404, missing.status);
            // The 404 page passes untransformed.
            assertEquals(PAGE, missing.body);
            HttpURLConnection head = open(TestSupport.base(o) + "/page", "HEAD");
            assertEquals(200, head.getResponseCode());
            // HEAD is not taken, so its gzip header stays and no body follows.
            assertEquals("gzip", head.getContentEncoding());
            assertFalse(head.getInputStream().read() >= 0);
        } finally {
            o.stop(0);
            TestSupport.settings("");
        }
    }

    static HttpURLConnection open(String url, String method) throws Exception {
        // The proxy is set explicitly for this connection, and the client asks for gzip so the
        // origin's encoding is visible.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
            new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", TestSupport.PORT)));
        c.setRequestMethod(method);
        c.setRequestProperty("Accept-Encoding", "gzip");
        return c;
    }
}
