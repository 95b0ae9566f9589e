/*
 * Builds a DOM Document from SAX events rather than through a DocumentBuilder. parse runs a parser
 * from getParser with this instance as handler; startDocument creates a fresh document, and
 * startElement and endElement keep elementStack and currentElement so each element and text node
 * is attached under the innermost open element. After each element closes, the endedElement hook
 * runs while that element is still current, letting subclasses inspect it or drop it with
 * zapCurrentElement. Recoverable errors are recorded and thrown once parsing ends; the result is
 * read from doc.
 */
package dk.brivinor.lib.foundation.xml.parse;

import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.xml.create.XmlCreateUtils;
import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public class SaxToDomParser extends DefaultHandler2 {

    /**
     * Replaced in startDocument, so it holds the result of the most recent parse and is null
     * before the first one.
     */
    public Document doc;
    public XmlArgs docXA;
        
    
    /**
     * Open elements with the root at index 0; the last entry is the innermost open element.
     */
    protected List<Element> elementStack = new ArrayList<>();
    protected Exception fatalErrorException;
    protected Element currentElement;
    /**
     * When set, start and end events are printed to stderr, indented one ". " per open element.
     */
    protected boolean debugFlag;

    
    public SaxToDomParser() {
    }
    
    
    public void parse(@NotNull File f) throws Exception {
        fatalErrorException = null;
        getParser().parse(f, this);
        // The parser carries on after recoverable errors, so the first one recorded is thrown
        // here in place of the document.
        if (fatalErrorException != null) throw fatalErrorException;
        // document now available
    }


    /**
     * Writes doc to stdout as UTF-8 through the JDK's internal serializer; doc must have been
     * built by a parse first.
     */
    public void debugDumpDocument() throws IOException {
        XMLSerializer serializer = new XMLSerializer();
        serializer.setOutputCharStream(new OutputStreamWriter(System.out, "UTF-8"));
        serializer.serialize(doc);
        System.out.println();
    }

    
    private static SAXParserFactory factory = null;


    @NotNull
    public SAXParser getParser() throws Exception {
        SAXParser parser;
        
        // The shared factory is created once, namespace-aware and reporting the xmlns attributes
        // in their namespace, with external entities and the external DTD turned off. Each call
        // gets its own SAXParser.
        synchronized (SaxToDomParser.class) {
            if (factory == null) {
                SAXParserFactory f = SAXParserFactory.newInstance();
                f.setNamespaceAware(true);
                f.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
                f.setFeature("http://xml.org/sax/features/xmlns-uris", true);
                f.setFeature("http://xml.org/sax/features/external-general-entities", false);
                f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory = f;
            }
            parser = factory.newSAXParser();
        }
            
        return parser;
    }

    
    /**
     * Hook run by endElement for each closing element before currentElement moves to its parent; a
     * non-SAX exception thrown here is wrapped in a SAXException and stops the parse.
     */
    protected void endedElement(String qName) throws Exception {  
    }

    
    /**
     * Removes the current element from its parent, which is the document itself for the root.
     * Called from endedElement it drops the element that just closed; endElement then restores the
     * parent from elementStack, independently of the removed node.
     */
    public void zapCurrentElement() {
        if (currentElement == null) {
            return;
        }
        Node parent = currentElement.getParentNode();
        if (parent == null) {
            return;
        }
        parent.removeChild(currentElement);
    }

    
    //-------- Sax event handlers --------------------------------
    
    public void startDocument() throws SAXException {
        try {
            // Every parse starts a fresh document, replacing the one from any earlier parse, and
            // drops the open elements an earlier failed parse left behind.
            doc = XmlCreateUtils.createDocument();  
            elementStack.clear();
            currentElement = null;
            docXA = new XmlArgs(doc);
        } catch (ParserConfigurationException ex) {
            throw new SAXException("Can't create new document: " + ExceptionUtils.getExMsg(ex), ex);
        }
    }

    
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        if (debugFlag) {
            printIndent();
            System.err.println("startElement  " + uri + ";" + localName + ";" + qName);
        }

        Element e = doc.createElementNS(uri, qName);
        int num = attrs.getLength();
        // With namespace-prefixes on, xmlns declarations arrive as attributes, and xmlns-uris
        // gives them the XMLNS namespace, which setAttributeNS requires for xmlns-prefixed names
        // or it raises NAMESPACE_ERR.
        for (int i = 0; i < num; i++) {        
            e.setAttributeNS(attrs.getURI(i), attrs.getQName(i), attrs.getValue(i));
        }

        // No open element means this is the root, so it goes directly under the document.
        if (currentElement == null) {
            doc.appendChild(e);
        } else {
            currentElement.appendChild(e);
        }

        elementStack.add(e);
        currentElement = e;
    }

    
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The closing element is popped and the new top becomes current. With stack [root, child],
        // index 1 is removed, size drops to 1 and root at index 0 is picked; closing root leaves
        // size 0 and currentElement null.
        int size = elementStack.size();
        elementStack.remove(--size);
        Element e = size == 0 ? null : elementStack.get(--size);

        if (debugFlag) {
            printIndent();
            System.err.println("endElement  " + uri + ";" + localName + ";" + qName);
        }
        
        try {
            endedElement(qName);
        } catch (SAXException ex) {
            throw ex;
        } catch (Exception ex) {
            // Checked exceptions are printed and wrapped, since SAX callbacks may only throw
            // SAXException.
            ex.printStackTrace();
            throw new SAXException(ExceptionUtils.getExMsg(ex), ex);
        }

        currentElement = e;
    }

    
    protected void printIndent() {
        for (int i = elementStack.size(); i > 0; i--) {
            System.err.print(". ");
        }
    }
    

    public void characters(char[] chars, int offset, int length) throws SAXException {
        // whitespaceIsIgnorable is true unless overridden, so whitespace-only runs never become
        // text nodes by default; a subclass can keep them by returning false.
        if (isWhitespace(chars, offset, length) && whitespaceIsIgnorable(chars, offset, length)) {
            //no text-nodes in doctree for ignorable white-space
            return;
        }
            
        // Non-whitespace text with no open element, before the root or after it closed, is
        // rejected.
        if (currentElement == null) throw new SAXException("Non-ignorable chars outside document.");
        
        String s = new String(chars, offset, length);
        
        makeTextChild(s);
    }

    
    protected void makeTextChild(String s) {
        // Each call adds its own Text node; SAX may split one text run over several characters
        // calls, leaving adjacent Text nodes that XmlCreateUtils.combineAdjacentTextNodes can
        // merge.
        Text t = doc.createTextNode(s);
        currentElement.appendChild(t);
    }
    
    
    protected boolean whitespaceIsIgnorable(char[] chars, int offset, int length) throws SAXException {
        return true;
    }

    
    protected boolean isWhitespace(char[] chars, int offset, int length) throws SAXException {
        // Chars at or below ' ' count as whitespace, the same rule XmlCreateUtils.isJustWhitespace
        // uses; a zero-length run is whitespace.
        for (; length > 0; length--) {
            char ch = chars[offset++];
            if (ch > ' ') return false;
        }
        return true;
    }

    //-----------------------------
    
    @Override
    public void warning(SAXParseException ex) {
        System.err.println("[Warning] " + getLocationString(ex) + ": " + ex.getMessage());
    }


    @Override
    public void error(SAXParseException ex) {
        System.err.println("[Error] " + getLocationString(ex) + ": " + ex.getMessage());
        // Only the first error of a parse is kept; later ones are just printed.
        if (fatalErrorException == null) fatalErrorException = ex;
    }


    @Override
    public void fatalError(SAXParseException ex) throws SAXException {
        System.err.println("[Fatal Error] " + getLocationString(ex) + ": " + ex.getMessage());
        throw ex;
    }


    /**
     * Returns a string of the location from Sax-exception
     * Use this for an error message.
     */
    public static String getLocationString(SAXParseException ex) {
        final StringBuilder str = new StringBuilder();

        String systemId = ex.getSystemId();
        if (systemId != null) {
            // Keeps the text after the last '/', giving for example "doc.xml:3:7".
            int index = systemId.lastIndexOf('/');
            if (index != -1) systemId = systemId.substring(index + 1);
            str.append(systemId);
            str.append(':');
        }
        str.append(ex.getLineNumber());
        str.append(':');
        str.append(ex.getColumnNumber());

        return str.toString();
    }    
}
