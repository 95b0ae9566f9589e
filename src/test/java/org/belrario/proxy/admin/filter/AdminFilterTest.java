/*
 * Drives the filter admin URLs through a real proxy. It validates rule edits and walks one
 * subscription through add, get, update, background check and remove. A local origin server plays
 * the subscription host and also the site whose requests the rules block. An empty body from the
 * proxy means a request was blocked, and the origin's <feed/> body means it passed. Settings are
 * reset and subscription 7 is removed in finally, so later tests start clean.
 */
package org.belrario.proxy.admin.filter;

import static org.belrario.proxy.TestSupport.INFO_KEY;
import static org.belrario.proxy.TestSupport.SECURE_KEY;
import static org.belrario.proxy.TestSupport.admin;
import static org.belrario.proxy.TestSupport.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.belrario.proxy.TestSupport;
import org.junit.jupiter.api.Test;

class AdminFilterTest {

    @Test
    void validateEdit() throws Exception {
        TestSupport.globals();
        // A valid modify rule yields a bare <admin-reply/>. The broken regexp and the script with
        // a syntax error on its second line each come back as a rule-error attribute.
        assertEquals("<admin-reply/>", validate("<rule type='modify' host='a.com'><transform>t.replace(/a/, 'b');</transform></rule>"));
        assertTrue(validate("<rule type='block' path='(ad' path-type='regexp'/>")
            .contains("rule-error=\"Invalid regular expression '(ad': Unclosed group\""));
        assertTrue(validate("<rule type='request' host='a.com'><request>var a = 1;\ngb.x(;</request></rule>")
            .contains("rule-error=\"Javascript error in line 2: "));
    }

    private static String validate(String rule) throws Exception {
        String body = admin(INFO_KEY, "/filters/validate-edit?rule=" + URLEncoder.encode(rule, StandardCharsets.UTF_8)).body;
        // Cuts the reply at its first <admin-reply so text before it is ignored. If the tag is
        // missing, indexOf gives -1 and substring throws, failing the test.
        return body.substring(body.indexOf("<admin-reply")).trim();
    }

    @Test
    void subscriptionAddGetUpdateCheckRemove() throws Exception {
        // One-element arrays let the handler lambda read values the test changes later, since
        // captured locals must be effectively final.
        String[] blocked = {"/ads/"};
        // Epoch milliseconds, sent as the Last-Modified header and moved forward by 1000 before
        // each expected update.
        long[] modified = {1577836800000L};
        // /list.xml is the filter, /missing.xml answers 404, any other path XML that is no filter
        HttpServer origin = TestSupport.origin("/", ex -> {
            String p = ex.getRequestURI().getPath();
            String body = p.equals("/list.xml")
                ? "<?xml version='1.0'?>\n<filter-data format-version='3' name='Test list'><rule type='block' rule-id='1'"
                  + " path='" + blocked[0] + "' path-type='contains'/></filter-data>\n"
                : "<?xml version='1.0'?>\n<feed/>\n";
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochMilli(modified[0]).atOffset(ZoneOffset.UTC)));
            ex.sendResponseHeaders(p.equals("/missing.xml") ? 404 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        String base = TestSupport.base(origin);
        try {
            // Filter 7 must already exist in the settings with an auto policy before the secure
            // add call is made for it.
            TestSupport.settings("<filters><filter id='7' enabled='1' url='" + base + "/list.xml' update-policy='auto'/></filters>");
            assertTrue(sub("add?filter=7&url=" + base + "/list.xml").contains("path=\"/ads/\""));
            // The empty body shows that the subscribed /ads/ rule now blocks requests through the
            // proxy.
            assertEquals("", get(base + "/ads/x.css").body);
            assertTrue(admin(INFO_KEY, "/filters/subscription/get?filter=7").body.contains("path=\"/ads/\""));

            blocked[0] = "/banner/";
            modified[0] += 1000;
            // The changed rule and a Last-Modified one second later give the origin newer data,
            // which the update must pick up.
            assertTrue(sub("update?filter=7").contains("path=\"/banner/\""));
            assertEquals("", get(base + "/banner/x.css").body);
            // /ads/ is no longer in the list, so the request passes to the origin and gets its
            // <feed/> fallback body.
            assertTrue(get(base + "/ads/x.css").body.contains("<feed/>"));

            // A 404 from the host and a 200 with XML that is not filter-data give two different
            // error texts.
            assertTrue(sub("add?filter=8&url=" + base + "/missing.xml").contains("error=\"Subscription file does not exist at server\""));
            assertTrue(sub("add?filter=8&url=" + base + "/feed.xml").contains("error=\"The server did not return a subscription file"));

            blocked[0] = "/promo/";
            modified[0] += 1000;
            sub("check-updates");
            // The poll waits for the background check to apply the /promo/ rule, at most 300 tries
            // of 100 ms, about 30 seconds.
            for (int i = 0; i < 300 && !get(base + "/promo/x.css").body.isEmpty(); i++)
                Thread.sleep(100);
            assertEquals("", get(base + "/promo/x.css").body);

            sub("remove?filter=7");
            assertFalse(admin(INFO_KEY, "/filters/subscription/get?filter=7").body.contains("filter-container"));
            // After removal the /promo/ rule is gone, so the origin answers again.
            assertTrue(get(base + "/promo/x.css").body.contains("<feed/>"));
        } finally {
            origin.stop(0);
            // Dropping the stored subscription here keeps subscription 7 from leaking into other
            // tests when an assertion fails.
            TestSupport.globals().filterSubscriptions.removeSubscription(7);
            TestSupport.settings("");
        }
    }

    private static String sub(String pathAndQuery) throws Exception {
        return admin(SECURE_KEY, "/filters/subscription/" + pathAndQuery).body;
    }
}
