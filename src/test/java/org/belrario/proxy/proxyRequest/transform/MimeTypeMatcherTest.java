/*
 * Checks how MimeTypeMatcher policies are parsed from an XML attribute value and which status and
 * content type pairs each policy accepts.
 */
package org.belrario.proxy.proxyRequest.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The content-type policies that decide which responses a transform rule takes. */
class MimeTypeMatcherTest {

    @Test
    void policiesFromXmlAndWhatTheyTake() throws Exception {
        // A missing attribute falls back to the Html policy, but the spelling is exact, so "HTML"
        // is rejected rather than mapped.
        assertEquals(MimeTypeMatcher.Html, MimeTypeMatcher.fromXml(null));
        assertEquals(MimeTypeMatcher.AnyTextType, MimeTypeMatcher.fromXml("*"));
        assertEquals(MimeTypeMatcher.ErrorStatusType, MimeTypeMatcher.fromXml("*not-ok*"));
        assertThrows(Exception.class, () -> MimeTypeMatcher.fromXml("HTML"));

        // Html takes XHTML as well as text/html, but it refuses text/html on a 404 status.
        assertTrue(MimeTypeMatcher.Html.matches(200, "application/xhtml+xml"));
        assertFalse(MimeTypeMatcher.Html.matches(404, "text/html"));
        assertFalse(MimeTypeMatcher.Html.matches(200, "text/plain"));
        assertTrue(MimeTypeMatcher.Xml.matches(200, "application/rss+xml"));
        assertFalse(MimeTypeMatcher.Xml.matches(200, "application/xhtml+xml"));
        assertTrue(MimeTypeMatcher.AnyTextType.matches(200, "application/javascript"));
        assertFalse(MimeTypeMatcher.AnyTextType.matches(200, "image/png"));
        // ErrorStatusType goes by status: a 302 image is taken whatever its type, and a 200 HTML
        // page is not.
        assertTrue(MimeTypeMatcher.ErrorStatusType.matches(302, "image/png"));
        assertFalse(MimeTypeMatcher.ErrorStatusType.matches(200, "text/html"));
    }
}
