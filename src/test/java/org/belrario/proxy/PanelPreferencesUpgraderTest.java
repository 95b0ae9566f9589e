/*
 * Runs PanelPreferencesUpgrader against the shared settings file, once in this JVM on an old
 * version and once in a child JVM on a file without a version, and checks the file afterwards.
 * withSettings saves the file's bytes, writes the test XML, runs the body and then restores the
 * file, or deletes it if none existed, so neither test leaves its XML behind for TestSupport.
 */
package org.belrario.proxy;

import static org.junit.jupiter.api.Assertions.*;

import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.util.XmlParserHelper;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The upgrader works on the fixed /Library/BelraRio/PanelSettings.xml, which TestSupport also
 * writes; each test puts the file back as it found it.
 */
class PanelPreferencesUpgraderTest {
    static final File f = GlimmerGlobals.panelSettingsF;
    static final String site = "http://belrario.org/site/filters/";

    /**
     * Lets the body throw checked exceptions, which Runnable does not allow.
     */
    interface Body { void run() throws Exception; }

    /** Runs body with f holding xml, then restores f. */
    static void withSettings(String xml, Body body) throws Exception {
        GlimmerGlobals.settingsDirF.mkdirs();
        // Null means no file existed, so the finally block deletes instead of restoring.
        byte[] saved = f.exists() ? Files.readAllBytes(f.toPath()) : null;
        try {
            Files.writeString(f.toPath(), xml);
            body.run();
        } finally {
            if (saved != null) Files.write(f.toPath(), saved); else f.delete();
        }
    }

    @Test
    void upgradesOldVersionOnceAndSecondRunChangesNothing() throws Exception {
        // Version 4 input with items the upgrade must drop, rewrite or renumber: an admin key, a
        // debug enable flag, site-proxy '1', a removed default filter, a selected-rule, and rules
        // with whitelist flags, CSS or an explicit type.
        withSettings("<panel-settings version='4'>"
            + "<proxy-server listen-port='8228' public-admin-key='pk'/><debug enable='1' plugins='1'/>"
            + "<network-settings site-proxy='1'/><filters>"
            + "<filter url='" + site + "default/WorldWideAdProviders.xml' id='1001'/>"
            + "<filter url='http://example.com/mine.xml' selected-rule='3'><filter-data>"
            + "<rule path='/a'/><rule path='/w' whitelist='1'/><rule path='/m' whitelist='1'><css>a{}</css></rule>"
            + "<rule path='/k' type='block' rule-id='7654321'/>"
            + "</filter-data></filter></filters></panel-settings>", () -> {
            // The constructor upgrades and saves the file; the checks read it back from disk.
            new PanelPreferencesUpgrader();
            XmlArgs xa = new XmlArgs(XmlParserHelper.parse(f));
            // 12 is the version TestSupport writes.
            assertEquals(12, xa.getOptInt("@version", 0));
            assertFalse(xa.exists("proxy-server/@public-admin-key"));
            assertFalse(xa.exists("debug/@enable"));
            assertEquals("1", xa.getOptString("updater/@check-in-background"));
            // The old value '1' becomes 'static'.
            assertEquals("static", xa.getOptString("network-settings/@site-proxy"));
            assertFalse(xa.exists("filters/filter[@url='" + site + "default/WorldWideAdProviders.xml']"));
            // The removed filter's id is free again for the first added one.
            assertEquals(1001, xa.getOptInt("filters/filter[@url='" + site + "default/ad-networks.xml']/@id", 0));
            assertEquals("1", xa.getOptString("filters/filter[@url='" + site + "default/ad-networks.xml']/@enabled"));
            assertFalse(xa.exists("filters/filter[@url='" + site + "default/intrusive.xml']/@enabled"));
            // The user's filter had no id and is given 1005; its selected-rule is dropped.
            assertEquals(1005, xa.getOptInt("filters/filter[@url='http://example.com/mine.xml']/@id", 0));
            assertFalse(xa.exists("filters/filter[@url='http://example.com/mine.xml']/@selected-rule"));
            Element[] rules = xa.getElementArray("filters/filter/filter-data/rule");
            // In order: a plain rule becomes block, a whitelist rule stays whitelist, a whitelist
            // rule with CSS becomes modify, and an explicit block stays block.
            assertEquals("block whitelist modify block", rules[0].getAttribute("type") + " " + rules[1].getAttribute("type")
                + " " + rules[2].getAttribute("type") + " " + rules[3].getAttribute("type"));
            // An existing rule-id is kept, and every rule, including those given new ids, has one
            // of at least 1234567.
            assertEquals("7654321", rules[3].getAttribute("rule-id"));
            for (Element r : rules)
                assertTrue(Integer.parseInt(r.getAttribute("rule-id")) >= 1234567);

            byte[] upgraded = Files.readAllBytes(f.toPath());
            // A fixed past timestamp; if the second run leaves both bytes and time unchanged, it
            // neither altered nor rewrote the file.
            assertTrue(f.setLastModified(1000000000000L));
            new PanelPreferencesUpgrader();
            assertArrayEquals(upgraded, Files.readAllBytes(f.toPath()));
            assertEquals(1000000000000L, f.lastModified(), "an unchanged file is not saved again");
        });
    }

    @Test
    void fileWithoutVersionFailsWithMessageAndExit1() throws Exception {
        withSettings("<panel-settings><filters/></panel-settings>", () -> {
            // main runs in a separate JVM with the same class path, so its exit code and output
            // can be checked without ending the test JVM.
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), PanelPreferencesUpgrader.class.getName())
                .redirectErrorStream(true).start();
            // redirectErrorStream was set, so this holds stderr as well.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(1, p.waitFor());
            assertTrue(out.contains("got exception in main thread: Missing/empty required element, xpath = '@version'"), out);
            // The failed upgrade leaves the file exactly as written.
            assertEquals("<panel-settings><filters/></panel-settings>", Files.readString(f.toPath()));
        });
    }
}
