/*
 * Checks keyword rules through the proxy. A request whose host is a keyword followed by encoded
 * words becomes a redirect built from a URL template, a redirect built by a script, or a page
 * produced by a script from gb.unixManPage.
 */
package org.belrario.proxy.proxyRequest.keyword;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.belrario.proxy.TestSupport;
import org.junit.jupiter.api.Test;

class KeywordRuleTest {

    private static String get(String url) throws Exception {
        // Connection: close asks the proxy to end the exchange after one answer.
        return TestSupport.raw("GET " + url + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
    }

    @Test
    void keywordHostsBecomeRuleUrlsOrManPages() throws Exception {
        try {
            TestSupport.settings("<filters><filter id='1' enabled='1'><filter-data name='kw'>"
                + "<rule type='keyword' keyword='g'><keyword keyword-url='http://search.example/?q=%s'/></rule>"
                + "<rule type='keyword' keyword='j'><keyword keyword-uses-js='1'>"
                + "gb.url = 'http://js.example/' + gb.request.keyword + '/' + gb.encodedTerm;</keyword></rule>"
                + "<rule type='keyword' keyword='man'><keyword keyword-uses-js='1'>"
                + "var p = gb.term.split(' '); var h = gb.unixManPage(p[1], p[0]); if (h) gb.response.sendHtml(h);"
                + "</keyword></rule></filter-data></filter></filters>");

            // Host "g some words": keyword g, and %s takes the term still percent-encoded, giving
            // a 302.
            String g = get("http://g%20some%20words/");
            assertTrue(g.startsWith("HTTP/1.1 302 ") && g.contains("\r\nLocation: http://search.example/?q=some%20words\r\n"), g);
            // A script that sets gb.url gives a 303 built from the keyword and the encoded term.
            String j = get("http://j%20some%20words/");
            assertTrue(j.startsWith("HTTP/1.1 303 ") && j.contains("\r\nLocation: http://js.example/j/some%20words\r\n"), j);

            // man output through the man2html stand-in, its references linked back to the keyword.
            String m = get("http://man%201%20ls/");
            // The term "1 ls" splits into p[0] "1" and p[1] "ls", passed as unixManPage(name,
            // section). A non-empty result is sent as HTML.
            assertTrue(m.startsWith("HTTP/1.1 200 ") && m.contains("<h2>NAME</h2>"), m);
            assertTrue(Pattern.compile("<a href=\"http://man%201%20\\w+\">\\w+\\(1\\)</a>").matcher(m).find(), m);
        } finally {
            TestSupport.settings("");
        }
    }
}
