/*
 * Checks that SaxToDomParser builds a DOM in p.doc from a file, keeping namespaces, and that it
 * can be reused after a failed parse. Each XML string is first written to a file in the per-test
 * temporary directory.
 */
package dk.brivinor.lib.foundation.xml.parse;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class SaxToDomParserTest {

    @TempDir
    Path dir;

    private File file(String name, String xml) throws Exception {
        return Files.writeString(dir.resolve(name), xml).toFile();
    }

    @Test
    void namespacedDocumentBecomesDom() throws Exception {
        SaxToDomParser p = new SaxToDomParser();
        p.parse(file("ns.xml", "<r xmlns='urn:a' xmlns:p='urn:p'><p:c p:x='1'/></r>"));
        Element r = p.doc.getDocumentElement();
        assertEquals("urn:a", r.getNamespaceURI());
        // The xmlns:p declaration stays readable as an ordinary attribute by its qualified name.
        assertEquals("urn:p", r.getAttribute("xmlns:p"));
        Element c = (Element) r.getFirstChild();
        assertEquals("urn:p", c.getNamespaceURI());
        // The prefixed attribute is found by namespace URI and local name, not by prefix.
        assertEquals("1", c.getAttributeNS("urn:p", "x"));
    }

    @Test
    void reusedAfterAFailedParse() throws Exception {
        SaxToDomParser p = new SaxToDomParser();
        // Unclosed elements make the parse throw; the same parser then reads the good file and doc
        // holds the new root.
        assertThrows(Exception.class, () -> p.parse(file("bad.xml", "<a><b>")));
        p.parse(file("good.xml", "<c/>"));
        assertEquals("c", p.doc.getDocumentElement().getTagName());
    }
}
