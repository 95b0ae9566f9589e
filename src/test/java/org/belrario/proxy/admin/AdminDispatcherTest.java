/*
 * Checks how the running proxy's admin URLs answer by key and path. A public key serves panel
 * resources, and a wrong or partly matching key gets 403. An unknown path gets 404, as does a
 * secure path asked for with the info key. Secure paths open only while the panel settings hold a
 * secure key. Each test first calls TestSupport.globals() so the proxy is up before any admin
 * request.
 */
package org.belrario.proxy.admin;

import static org.belrario.proxy.TestSupport.INFO_KEY;
import static org.belrario.proxy.TestSupport.SECURE_KEY;
import static org.belrario.proxy.TestSupport.admin;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.belrario.proxy.TestSupport;
import org.belrario.proxy.globals.GlimmerGlobals;
import org.junit.jupiter.api.Test;

class AdminDispatcherTest {

    @Test
    void adminUrlsAnswerByKey() throws Exception {
        TestSupport.globals();
        TestSupport.Response logo = admin(AdminDispatcher.publicAdminKey, "/logo/large.png");
        assertEquals(200, logo.status);
        assertEquals("image/png", logo.connection.getContentType());
        // The expected body is the PNG file in the panel resources directory, turned into a String
        // with UTF-8 for comparison with the Response body.
        byte[] png = Files.readAllBytes(new File(GlimmerGlobals.prefsPanelResourcesF, "tangerine.png").toPath());
        assertEquals(new String(png, StandardCharsets.UTF_8), logo.body);
        assertEquals(403, admin("wrong-key", "/test-running").status);
        assertEquals(404, admin(INFO_KEY, "/no-such-path").status);
        // a secure path under the info key
        assertEquals(404, admin(INFO_KEY, "/http-cache/dump").status);
    }

    @Test
    void keyMustMatchWholeAndBeSet() throws Exception {
        GlimmerGlobals g = TestSupport.globals();
        // Appending one character to the info key must fail, so a key that merely starts with the
        // right one is refused.
        assertEquals(403, admin(INFO_KEY + "x", "/test-running").status);
        assertEquals(403, admin(INFO_KEY, "").status);
        // Without a secure key in the settings, the secure paths are closed.
        Files.writeString(GlimmerGlobals.panelSettingsF.toPath(), "<?xml version='1.0' encoding='UTF-8' ?>\n"
            + "<panel-settings version='12'><proxy-server listen-port='" + TestSupport.PORT
            + "' info-admin-key='" + INFO_KEY + "'/></panel-settings>\n");
        try {
            g.reloadPanelSettings();
            assertEquals(403, admin(SECURE_KEY, "/http-cache/dump").status);
        } finally {
            // Restoring the settings in finally puts the secure key back even if the 403 check
            // fails, which the 200 check after the block depends on.
            TestSupport.settings("");
        }
        assertEquals(200, admin(SECURE_KEY, "/http-cache/dump").status);
    }
}
