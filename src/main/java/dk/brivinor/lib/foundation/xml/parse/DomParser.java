/*
 * Parses XML into DOM documents through a JAXP DocumentBuilder, with the instance serving as that
 * builder's SAX error handler. getAdvanced and getNonValidating each create one shared factory on
 * first use and wrap a new builder from it in a new instance. Each parse clears the recorded
 * error, runs the builder, and throws the first recoverable error reported during it, so a
 * document is returned only when none was reported; fatal errors abort at once. Options a factory
 * rejects are skipped and reported to stderr once per message.
 */
package dk.brivinor.lib.foundation.xml.parse;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DomParser implements ErrorHandler {

    protected DocumentBuilder parser;

    /**
     * Records only the first recoverable error reported during the current parse.
     */
    protected Exception fatalErrorException;


    /**
     * Registering this instance as handler routes warning, error and fatalError from its builder
     * into its own fatalErrorException.
     */
    protected DomParser(DocumentBuilder parser) {
        this.parser = parser;
        parser.setErrorHandler(this);
    }

    /**
     * Synchronized so the factory is created once and newDocumentBuilder is never called on it
     * concurrently; JAXP factories are not required to be thread-safe.
     */
    public static synchronized DomParser getAdvanced() throws ParserConfigurationException {
        if (advancedFactory == null) advancedFactory = createdAdvancedFactory();
        return new DomParser(advancedFactory.newDocumentBuilder());
    }

    public static synchronized DomParser getNonValidating() throws ParserConfigurationException {
        if (simpleFactory == null) simpleFactory = createdSimpleFactory();
        return new DomParser(simpleFactory.newDocumentBuilder());
    }


    private static DocumentBuilderFactory advancedFactory = null;


    /**
     * Validating, namespace-aware and XInclude-aware, keeping comments and element-content
     * whitespace. Public, so it can also configure builders made elsewhere.
     */
    public static DocumentBuilderFactory createdAdvancedFactory() {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(true);
        factory.setIgnoringComments(false);
        factory.setIgnoringElementContentWhitespace(false);
        factory.setNamespaceAware(true);
        factory.setValidating(true);
        factory.setXIncludeAware(true);

        // External general and parameter entities are not loaded, so their content is not fetched
        // or included.
        setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);

        // Parser-specific options go through setAttribute, which skips and reports any that the
        // factory implementation does not recognise.
        setAttribute(factory, "http://apache.org/xml/features/dom/defer-node-expansion", false);
        setAttribute(factory, "http://apache.org/xml/features/validation/schema", true);
        setAttribute(factory, "http://apache.org/xml/features/validation/schema-full-checking", true);
        setAttribute(factory, "http://apache.org/xml/features/validate-annotations", false);
        setAttribute(factory, "http://apache.org/xml/features/warn-on-duplicate-entitydef", true);
        setAttribute(factory, "http://apache.org/xml/features/validation/warn-on-duplicate-attdef", true);

        return factory;
    }


    private static DocumentBuilderFactory simpleFactory = null;


    /**
     * Same as the advanced factory but without validation, XInclude or schema checks.
     */
    public static DocumentBuilderFactory createdSimpleFactory() {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(true);
        factory.setIgnoringComments(false);
        factory.setIgnoringElementContentWhitespace(false);
        factory.setNamespaceAware(true);
        factory.setValidating(false);
        factory.setXIncludeAware(false);

        setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        // Also skips loading an external DTD, so a DOCTYPE's external subset is not read.
        setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        setAttribute(factory, "http://apache.org/xml/features/dom/defer-node-expansion", false);
        setAttribute(factory, "http://apache.org/xml/features/validation/schema", false);
        setAttribute(factory, "http://apache.org/xml/features/validation/schema-full-checking", false);
        setAttribute(factory, "http://apache.org/xml/features/validate-annotations", false);
        setAttribute(factory, "http://apache.org/xml/features/warn-on-duplicate-entitydef", true);
        setAttribute(factory, "http://apache.org/xml/features/validation/warn-on-duplicate-attdef", true);

        return factory;
    }


    /**
     * The factory throws IllegalArgumentException for an attribute it does not support; that is
     * reported instead of failing factory creation.
     */
    private static void setAttribute(DocumentBuilderFactory factory, String attr, boolean value) {
        try {
            factory.setAttribute(attr, value);
        } catch (IllegalArgumentException ex) {
            String msg = "Ignores XML parser attr (" + ExceptionUtils.getExMsg(ex) + "): " + attr;
            // The warning text includes both the exception message and the name, so each distinct
            // rejection is printed once per JVM rather than on every factory build.
            if (!warnedAttrs.containsKey(msg)) {
                System.err.println(msg);
                warnedAttrs.put(msg, "1");
            }
        }
    }


    private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException ex) {
            String msg = "Ignores XML parser feature (" + ExceptionUtils.getExMsg(ex) + "): " + feature;
            if (!warnedAttrs.containsKey(msg)) {
                System.err.println(msg);
                warnedAttrs.put(msg, "1");
            }
        }
    }


    /**
     * Warning texts already printed, used only as a key set; concurrent so factory builds on
     * several threads can share it.
     */
    private static final Map<String, String> warnedAttrs = new ConcurrentHashMap<String, String>();


    /**
     * Bytes leave encoding detection to the parser, from a byte-order mark or the XML declaration.
     */
    public Document parse(byte[] b) throws Exception {
        return parse(new ByteArrayInputStream(b));
    }


    public Document parse(InputStream is) throws Exception {
        return parse(new InputSource(is));
    }


    public Document parse(String s) throws Exception {
        // The string is passed to the parser as characters, so an encoding it declares is not
        // applied again.
        return parse(new InputSource(new StringReader(s)));
    }


    public Document parse(InputSource is) throws Exception {
        // Each parse starts without an error, so a reused parser reports only its own.
        fatalErrorException = null;
        Document doc = getParser().parse(is);
        // DocumentBuilder returns a document even after recoverable errors; the first recorded one
        // is thrown in its place.
        if (fatalErrorException != null) {
            throw fatalErrorException;
        }
        return doc;
    }


    public Document parse(File f) throws Exception {
        // Reset as for InputSource parsing, so an error from an earlier call is not rethrown.
        fatalErrorException = null;
        Document doc = getParser().parse(f);
        if (fatalErrorException != null) {
            throw fatalErrorException;
        }
        return doc;
    }


    public DocumentBuilder getParser() throws ParserConfigurationException {
        return parser;
    }


    @Override
    public void warning(SAXParseException ex) {
        // Warnings are only printed and never fail the parse.
        System.err.println("[Warning] " + getLocationString(ex) + ": " + ex.getMessage());
    }


    @Override
    public void error(SAXParseException ex) {
        System.err.println("[Error] " + getLocationString(ex) + ": " + ex.getMessage());
        // Parsing continues after this; parse throws the stored error once the builder returns.
        if (fatalErrorException == null) fatalErrorException = ex;
    }


    @Override
    public void fatalError(SAXParseException ex) throws SAXException {
        System.err.println("[Fatal Error] " + getLocationString(ex) + ": " + ex.getMessage());
        // Rethrowing stops the parse, and DocumentBuilder.parse passes it on to the caller.
        throw ex;
    }


    public static String getLocationString(SAXParseException ex) {
        final StringBuilder sb = new StringBuilder();
        String systemId = ex.getSystemId();
        if (systemId != null) {
            int index = systemId.lastIndexOf('/');
            if (index != -1) systemId = systemId.substring(index + 1);
            sb.append(systemId);
            sb.append(':');
        }
        sb.append(ex.getLineNumber());
        sb.append(':');
        sb.append(ex.getColumnNumber());
        return sb.toString();
    }
}
