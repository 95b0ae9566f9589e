/*
 * Creates and parses DOM documents through one shared DocumentBuilderFactory that is configured on
 * first use, and saves documents back to disk. Parsing removes whitespace-only text nodes from the
 * whole tree, so the indentation DocumentPrinter adds is not read back as content. saveDocument
 * prints the document to a string and writes it as UTF-8, matching the printer's declaration. The
 * text goes to a "-tmp" file beside the target, is synced, and the temporary file is then renamed
 * over the target.
 */
package org.belrario.proxy.util;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlParserHelper {
    
    //--------------------
    // API
    //--------------------------------------

    @NotNull
    public static synchronized Document createDocument() throws ParserConfigurationException {
        return createDocumentBuilder().newDocument();
    }

    @NotNull
    public static synchronized Document parse(InputStream is) throws Exception {
        final Document doc = createDocumentBuilder().parse(is);
        // Trimming starts at the document element, so only whitespace text inside the root is
        // removed.
        trimWhitespaces(doc.getDocumentElement());
        return doc;
    }

    /**
     * Save to file (atomic).
     */
    public static void saveDocument(Document doc, File f) throws Exception {
        // The whole document is rendered before any file is opened, so an error while printing
        // leaves the files on disk untouched. An existing "-tmp" file is overwritten.
        final String s = new DocumentPrinter(doc).printToString();
        final File tmpF = new File(f.getPath() + "-tmp");
        
        try (FileOutputStream fos = new FileOutputStream(tmpF)) {
            fos.write(s.getBytes("UTF-8"));
            fos.flush();
            FileDescriptor fd = fos.getFD();
            // sync() forces the bytes to the device before the rename, so the name never points to
            // a file whose contents are still only in the OS cache.
            fd.sync();
        }
        catch(IOException ex) {
            if( ! tmpF.delete())
                System.err.println("Couldn't delete " + tmpF);
            throw ex;
        }

        // atomic move/replace file
        if( ! tmpF.renameTo(f)) {
            if( ! tmpF.delete())
                System.err.println("Couldn't delete " + tmpF);
            throw new IOException("Can't rename tmp file: " + tmpF.getPath());
        }
    }

    public static void trimWhitespaces(final Element parentE) {
        if(parentE == null)
            return;
        Node next;
        for(Node n = parentE.getFirstChild(); n != null; n = next) {
            // The next sibling has to be read before n may be removed, because a detached node has
            // no sibling and the loop would stop early.
            next = n.getNextSibling();

            switch(n.getNodeType()) {
                case Node.ELEMENT_NODE:
                    trimWhitespaces((Element)n);
                    break;
                case Node.TEXT_NODE: {
                    // Remove whitespaces!
                    if(n.getNodeValue().trim().length() == 0)
                        parentE.removeChild(n);
                    break;
                }
            }
        }
    }

    @NotNull
    public static Document parse(File f) throws Exception {
        // try-with-resources closes the file once parsing returns or throws.
        try (FileInputStream fis = new FileInputStream(f)) {
            return parse(new BufferedInputStream(fis, 2048));
        } 

    }




    //--------------------
    // PRIVATE
    //--------------------------------------

    private XmlParserHelper() { } // hide

    
    private static DocumentBuilderFactory factory;
    
    private static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
        // The factory is configured once and kept, but each call returns a new DocumentBuilder, so
        // builders are never shared. Entity references are expanded, comments and whitespace are
        // kept (parse trims whitespace afterwards), names are namespace-aware, and DTD validation
        // is off.
        if (factory == null) {
            factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(true);
            factory.setIgnoringComments(false);
            factory.setIgnoringElementContentWhitespace(false);
            factory.setNamespaceAware(true);
            factory.setValidating(false);
        
            try {
                // If the parser rejects this call, a warning naming the factory class is printed
                // and setup continues.
                factory.setXIncludeAware(false);
            }
            catch(Exception ex) {
                System.err.println("WARNING: you have an OLD xml parser installed,");
                System.err.println("         probably in /Library/Java/Extensions");
                System.err.println("DocumentBuilderFactory: " + factory.getClass().getName());
                System.err.println(ExceptionUtils.getExMsg(ex));
            }

            // don't resolve external entities
            try {
                // Turning off external general and parameter entities stops the parser from
                // fetching outside content named in a DTD. If the factory does not support these
                // features, only a warning is printed.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(ParserConfigurationException ex) {
                System.err.println("WARNING: can't disable external entities: " + ExceptionUtils.getExMsg(ex));
            }

            // These Apache Xerces features turn off deferred node expansion, so the full tree is
            // built during parsing. They also turn off schema validation and ask for warnings on
            // duplicate entity or attribute definitions. Unlike the calls above, these are not
            // guarded, so a factory that does not recognise one of them makes this method throw.
            final String defer = "http://apache.org/xml/features/dom/defer-node-expansion";
            final String schema = "http://apache.org/xml/features/validation/schema";
            final String schemaFull = "http://apache.org/xml/features/validation/schema-full-checking";
            final String warnDup = "http://apache.org/xml/features/warn-on-duplicate-entitydef";
            final String warnAtDup = "http://apache.org/xml/features/validation/warn-on-duplicate-attdef";

            factory.setAttribute(defer, false);

            factory.setAttribute(schema, false);
            factory.setAttribute(schemaFull, false);

            factory.setAttribute(warnDup, true);
            factory.setAttribute(warnAtDup, true);
        }
        return factory.newDocumentBuilder();
    } // createDocumentBuilder()


    /**
     * Builds the factory and one builder so that any setup warnings can be seen on stderr.
     */
    public static void main(String[] args) throws ParserConfigurationException {
        // test
        createDocumentBuilder();
    }


}
