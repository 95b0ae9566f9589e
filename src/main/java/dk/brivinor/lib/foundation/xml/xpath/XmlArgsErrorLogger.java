/*
 * Declares the callbacks XmlArgs reports through: a required path with no match, an unexpected
 * multi-element match, and logging of its context node's path.
 */
package dk.brivinor.lib.foundation.xml.xpath;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A very simple interface for use by XmlArgs
 *
 */
public interface XmlArgsErrorLogger {
    public void didntGetRequiredElement(XmlArgs thisXa, String xpath) throws SAXException;
    public void didntExpectMultipleNodes(XmlArgs thisXa, String xpath, List<Element> result) throws SAXException;
    public void logContextNodePath(XmlArgs thisXa) throws SAXException;
}
