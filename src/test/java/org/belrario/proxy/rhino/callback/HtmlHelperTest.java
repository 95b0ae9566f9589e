/*
 * Exercises HtmlHelper.insert through a helper that wraps a page, inserts "X" at one placement and
 * reads back the html field. The first four cases show that tags match in any case, and that a
 * start placement goes after the opening tag and its newline while an end placement goes before
 * the closing tag. The last three show the fallbacks when the wanted tag is absent.
 */
package org.belrario.proxy.rhino.callback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.belrario.proxy.rule.ElementPlacementType;
import org.junit.jupiter.api.Test;

/** Where HtmlHelper.insert puts a rule's element, and its fallbacks when tags are missing. */
class HtmlHelperTest {

    static String insert(String page, ElementPlacementType at, boolean force) {
        HtmlHelper h = new HtmlHelper(page);
        h.insert("X", at, force);
        return h.html;
    }

    @Test
    void placementsAndFallbacks() {
        String page = "<HTML><head lang='en'>\n<title>t</title></head><body class='b'>\n<p>p</p></BODY></html>";
        assertEquals("<HTML><head lang='en'>\nX<title>t</title></head><body class='b'>\n<p>p</p></BODY></html>",
            insert(page, ElementPlacementType.HeadStart, false));
        assertEquals("<HTML><head lang='en'>\n<title>t</title>X</head><body class='b'>\n<p>p</p></BODY></html>",
            insert(page, ElementPlacementType.HeadEnd, false));
        assertEquals("<HTML><head lang='en'>\n<title>t</title></head><body class='b'>\nX<p>p</p></BODY></html>",
            insert(page, ElementPlacementType.BodyStart, false));
        assertEquals("<HTML><head lang='en'>\n<title>t</title></head><body class='b'>\n<p>p</p>X</BODY></html>",
            insert(page, ElementPlacementType.BodyEnd, false));

        // A header tag doesn't count as head, so with no head the element goes just before body,
        // after a marker comment.
        assertEquals("<header></header><!-- GB can't find <./head> -->\nX<body>\n<p>",
            insert("<header></header><body>\n<p>", ElementPlacementType.HeadStart, false));
        // Without force, a missing body leaves the page unchanged; with force, the element is
        // appended after a newline and a marker comment.
        assertEquals("<p>", insert("<p>", ElementPlacementType.BodyStart, false));
        assertEquals("<p>\n<!-- GB can't find <./body> -->\nX", insert("<p>", ElementPlacementType.BodyEnd, true));
    }
}
