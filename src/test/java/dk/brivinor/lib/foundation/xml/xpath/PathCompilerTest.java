/*
 * Checks XmlArgs path evaluation where an index test [1] stands next to other steps or tests.
 */
package dk.brivinor.lib.foundation.xml.xpath;

import static org.junit.jupiter.api.Assertions.*;

import dk.brivinor.lib.foundation.xml.parse.DomParser;

import org.junit.jupiter.api.Test;

class PathCompilerTest {

    private static XmlArgs doc(String xml) throws Exception {
        return new XmlArgs(DomParser.getNonValidating().parse(xml));
    }

    @Test
    void stepAfterAnIndexTestIsKept() throws Exception {
        // The // step and the attribute step after a[1] must still apply, reaching the nested v.
        assertEquals("1", doc("<r><a><b><c v='1'/></b></a></r>").getOptString("a[1]//c/@v"));
    }

    @Test
    void indexTestKeepsAnEarlierTest() throws Exception {
        // [@n='y'] rules out the only a, so [1] must not select it.
        assertFalse(doc("<r><a n='x'/></r>").exists("a[@n='y'][1]"));
    }
}
