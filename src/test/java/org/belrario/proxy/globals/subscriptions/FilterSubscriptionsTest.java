/*
 * Checks subscription updates against a local host that serves filter-data named by version[0] and
 * a Last-Modified of modified[0], counting every request in hits. It steps through the manual,
 * auto, notify and forced paths of updateSubscription and checks both the returned container and
 * the stored one. A second test loads DateFormat under German locale and Berlin time-zone defaults
 * to check its date text. Subscription 41 and the settings are cleaned in finally.
 */
package org.belrario.proxy.globals.subscriptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrario.proxy.TestSupport;
import org.belrario.proxy.util.DateFormat;
import org.junit.jupiter.api.Test;

class FilterSubscriptionsTest {

    @Test
    void updateFollowsPolicyThrottleAndNotify() throws Exception {
        FilterSubscriptions subs = TestSupport.globals().filterSubscriptions;
        // One-element arrays and an AtomicInteger let the handler see the test's later changes and
        // report its request count.
        String[] version = {"v1"};
        long[] modified = {1577836800000L};
        AtomicInteger hits = new AtomicInteger();
        HttpServer origin = TestSupport.origin("/", ex -> {
            hits.incrementAndGet();
            byte[] b = ("<?xml version='1.0'?>\n<filter-data format-version='3' name='" + version[0] + "'>"
                + "<rule type='block' path='/x/'/></filter-data>\n").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochMilli(modified[0]).atOffset(ZoneOffset.UTC)));
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        String filter = "<filters><filter id='41' enabled='1' url='" + TestSupport.base(origin) + "/list.xml' update-policy='";
        try {
            // manual and nothing stored: not even downloaded
            TestSupport.settings(filter + "manual'/></filters>");
            // Manual policy with nothing stored returns null, and hits stays 0, so no download was
            // made.
            assertNull(subs.updateSubscription(41, false, 0));
            assertEquals(0, hits.get());

            TestSupport.settings(filter + "auto'/></filters>");
            assertEquals("v1", name(subs.updateSubscription(41, false, 0)));
            version[0] = "v2";
            modified[0] += 1000;
            // checked less than an hour ago: too soon
            assertEquals("v1", name(subs.updateSubscription(41, false, System.currentTimeMillis() - SubscriptionsAutoUpdater.hour)));
            // One hit in total shows the second call did not contact the host, so the stored v1
            // came back.
            assertEquals(1, hits.get());

            // notify: the pane's helper is asked; as it does not ignore the update, the stored data stays
            Path helper = Paths.get("/Library/PreferencePanes/BelraRio.prefPane/Contents/MacOS/AuthHelper");
            Files.createDirectories(helper.getParent());
            // The helper goes to a fixed absolute path, and COPY_ATTRIBUTES keeps its file
            // permissions, such as the executable bit.
            Files.copy(Paths.get("stubs/AuthHelper"), helper, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            TestSupport.settings(filter + "notify'/></filters>");
            XmlArgs notified = subs.updateSubscription(41, false, Long.MAX_VALUE);
            // The notify result reports the server's newer Last-Modified in milliseconds, while
            // the stored container still holds v1.
            assertEquals(modified[0], notified.getOptLong("available-update-last-modified/@msecs", 0));
            assertEquals("v1", name(subs.getOptFilterContainerXA(41)));

            // forced: the update is taken whatever the policy
            assertEquals("v2", name(subs.updateSubscription(41, true, Long.MAX_VALUE)));
            assertEquals("v2", name(subs.getOptFilterContainerXA(41)));
        } finally {
            origin.stop(0);
            // Removing subscription 41 in finally keeps its stored data out of later tests.
            subs.removeSubscription(41);
            TestSupport.settings("");
        }
    }

    /** The If-Modified-Since date of a stored subscription stays English and GMT in a German JVM. */
    @Test
    void rfc1123DateIgnoresTheDefaultLocale() throws Exception {
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        Locale.setDefault(Locale.GERMANY);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // A fresh loader, so the formatter is made under these defaults.
        try (URLClassLoader cl = new URLClassLoader(new URL[] {DateFormat.class.getProtectionDomain().getCodeSource().getLocation()}, null)) {
            // The expected text keeps English day and month names and GMT despite the German and
            // Berlin defaults.
            assertEquals("Wed, 01 Jan 2020 00:00:00 GMT",
                cl.loadClass(DateFormat.class.getName()).getMethod("to1123", long.class).invoke(null, 1577836800000L));
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    private static String name(XmlArgs containerXA) throws Exception {
        return containerXA.getReqString("filter-data/@name");
    }
}
