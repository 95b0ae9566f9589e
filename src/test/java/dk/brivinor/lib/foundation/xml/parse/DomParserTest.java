/*
 * Checks that a getAdvanced parser rejects a document whose child breaks the DTD's EMPTY
 * declaration, then still parses a valid one, so an earlier error does not carry over.
 */
package dk.brivinor.lib.foundation.xml.parse;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DomParserTest {

    @Test
    void reusedParserForgetsAnEarlierError() throws Exception {
        DomParser p = DomParser.getAdvanced();
        String dtd = "<!DOCTYPE a [<!ELEMENT a EMPTY>]>";
        assertThrows(Exception.class, () -> p.parse(dtd + "<a><b/></a>"));
        assertEquals("a", p.parse(dtd + "<a/>").getDocumentElement().getTagName());
    }
}
