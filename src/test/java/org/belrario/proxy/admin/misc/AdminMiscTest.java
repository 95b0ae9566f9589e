/*
 * Exercises admin URLs outside the filter and subscription areas against the running proxy. These
 * are the test-running ping, the cache dump, the stop notification, panel-settings reload, the
 * history and suspect lists, and site-proxy validation. Tests that send traffic use a local origin
 * answering "plain" and set their settings through TestSupport.settings. They reset the settings
 * in finally.
 */
package org.belrario.proxy.admin.misc;

import static org.belrario.proxy.TestSupport.INFO_KEY;
import static org.belrario.proxy.TestSupport.SECURE_KEY;
import static org.belrario.proxy.TestSupport.admin;
import static org.belrario.proxy.TestSupport.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.belrario.proxy.TestSupport;
import org.belrario.proxy.globals.GlimmerGlobals;
import org.junit.jupiter.api.Test;

class AdminMiscTest {

    /**
     * Filter 5 with block rule 7 on paths containing /ad/. Its ids are the ones the
     * reload-panel-settings?filter=5&rule=7 call names.
     */
    private static final String blockAd = "<filters><filter id='5' enabled='1'><filter-data name='Mine'>"
        + "<rule type='block' rule-id='7' path='/ad/' path-type='contains'/></filter-data></filter></filters>";

    @Test
    void testRunningCacheDumpAndStopNotification() throws Exception {
        GlimmerGlobals g = TestSupport.globals();
        assertTrue(admin(INFO_KEY, "/test-running").body.contains("<admin-reply Hello=\"World\"/>"));
        TestSupport.Response dump = admin(SECURE_KEY, "/http-cache/dump");
        assertEquals("text/xml; charset=UTF-8", dump.connection.getContentType());
        assertTrue(dump.body.contains("<admin-reply Hello=\"World\"/>"));
        // The attachment host prefix made at start is unsaved until the stop notification.
        File f = new File(GlimmerGlobals.settingsDirF, "JavaSettings.xml");
        assertEquals(200, admin(SECURE_KEY, "/stop-notification").status);
        // The file is read right after the call returns, so the settings must already be written
        // when the stop notification answers.
        assertTrue(Files.readString(f.toPath()).contains(g.javaSettings.getAttachmentDownloadHostPrefix()));
    }

    @Test
    void reloadPanelSettingsAppliesRulesAndDropsSuspects() throws Exception {
        HttpServer origin = TestSupport.origin(200, "text/plain", "plain");
        String base = TestSupport.base(origin);
        try {
            // Suspects are turned on before traffic so both .swf requests get recorded.
            TestSupport.settings("<suspects enabled='1'/>");
            get(base + "/ad/a.swf");
            get(base + "/other/b.swf");
            // written without a reload: the running proxy does not see the rule yet
            Files.writeString(GlimmerGlobals.panelSettingsF.toPath(), "<?xml version='1.0' encoding='UTF-8' ?>\n"
                + "<panel-settings version='12'><proxy-server listen-port='" + TestSupport.PORT
                + "' info-admin-key='" + INFO_KEY + "' secure-admin-key='" + SECURE_KEY + "'/>"
                + "<suspects enabled='1'/>" + blockAd + "</panel-settings>\n");
            assertEquals("plain", get(base + "/ad/x.css").body);
            assertEquals(200, admin(SECURE_KEY, "/reload-panel-settings").status);
            // After the reload the /ad/ block rule applies, and the body is empty.
            assertEquals("", get(base + "/ad/x.css").body);
            assertTrue(admin(INFO_KEY, "/suspect/list").body.contains("/ad/a.swf"));
            // Naming filter 5 and rule 7 on reload drops the suspects that rule matches, so
            // /ad/a.swf goes while /other/b.swf stays.
            admin(SECURE_KEY, "/reload-panel-settings?filter=5&rule=7");
            String list = admin(INFO_KEY, "/suspect/list").body;
            assertFalse(list.contains("/ad/a.swf"), list);
            assertTrue(list.contains("/other/b.swf"), list);
        } finally {
            origin.stop(0);
            TestSupport.settings("");
        }
    }

    @Test
    void historyAndSuspectLists() throws Exception {
        HttpServer origin = TestSupport.origin(200, "text/plain", "plain");
        String base = TestSupport.base(origin);
        try {
            TestSupport.settings("<history enabled='1'/><suspects enabled='1'/>" + blockAd);
            for (String path : new String[] {"/ad/x.css", "/movie.swf"}) {
                TestSupport.raw("GET " + base + path + " HTTP/1.1\r\nHost: " + base.substring(7)
                    + "\r\nReferer: http://ref.example/page\r\nConnection: close\r\n\r\n");
            }
            String history = admin(INFO_KEY, "/history/list").body;
            assertTrue(history.contains("url=\"" + base + "/ad/x.css\""), history);
            // The /ad/x.css entry must carry the referer, a blocked mark and a time.
            assertTrue(history.contains("referer=\"http://ref.example/page\"") && history.contains("blocked")
                && history.contains("time=\""), history);
            String suspects = admin(INFO_KEY, "/suspect/list").body;
            // The .swf from an origin other than the referer's host is listed as a cross-domain
            // Flash suspect.
            assertTrue(suspects.contains("path=\"/movie.swf\"") && suspects.contains("cross-domain=\"1\"")
                && suspects.contains("why=\"Flash"), suspects);
            // Settings without history or suspects enabled leave both lists empty.
            TestSupport.settings(blockAd);
            assertFalse(admin(INFO_KEY, "/history/list").body.contains("<entry"));
            assertFalse(admin(INFO_KEY, "/suspect/list").body.contains("<suspect"));
        } finally {
            origin.stop(0);
            TestSupport.settings("");
        }
    }

    @Test
    void siteProxyValidate() throws Exception {
        TestSupport.globals();
        String js = URLEncoder.encode("var a = 1;\n\nx(", StandardCharsets.UTF_8);
        String r = admin(INFO_KEY, "/site-proxy/validate?javascript=" + js).body;
        assertTrue(r.contains("proxy-error=\"Javascript error in line 3: ") && !r.contains("#3)"), r);
        assertEquals("<admin-reply/>", reply("host=localhost&port=8080"));
        // Port 12 is below the allowed 80 to 65535 range.
        assertTrue(reply("host=localhost&port=12").contains("Port number invalid: Must be between 80 and 65535."));
        assertTrue(reply("host=no.such.host.invalid&port=8080").contains("proxy-error=\"Hostname/ip invalid: "));
        // Pointing the site proxy at localhost on the proxy's own port is refused as a loop.
        assertTrue(reply("host=localhost&port=" + TestSupport.PORT).contains("Infinite loop when site-proxy is BelraRio itself!"));
    }

    private static String reply(String query) throws Exception {
        String body = admin(INFO_KEY, "/site-proxy/validate?" + query).body;
        // Same cut as in validate: everything before the first <admin-reply is dropped.
        return body.substring(body.indexOf("<admin-reply")).trim();
    }
}
