/*
 * Builds and edits W3C DOM trees. Instance methods create nodes through the Document held in doc,
 * so every node they make belongs to that document and can only be appended under its nodes; the
 * constructors take that document directly or as an element's owner. Static methods set or remove
 * attributes and reshape existing trees in place: moving or removing children, dropping
 * whitespace-only text, trimming, merging and collapsing text, and stripping comments.
 * createDocument hands out new empty documents from one shared builder.
 */
package dk.brivinor.lib.foundation.xml.create;

import dk.brivinor.lib.foundation.misc.StringUtils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * I do not do parsing - see SaxToDomParser
 */
public class XmlCreateUtils {

    /**
     * Factory and owner of every node the instance methods create; DOM rejects appending a node
     * owned by another document with WRONG_DOCUMENT_ERR.
     */
    protected Document doc;

    
    public XmlCreateUtils(Document theDoc) {
        this.doc = theDoc;
    }

    
    public XmlCreateUtils(Element e) {
        this.doc = e.getOwnerDocument();
    }
    

    //---------------------------------------------------------

    private static DocumentBuilder myDocumentBuilder = null;

    
    /**
     * The class lock makes the shared builder get created once and keeps concurrent callers from
     * using it at the same time, as a DocumentBuilder is not required to be thread-safe.
     */
    public static synchronized Document createDocument() throws ParserConfigurationException {
        if (myDocumentBuilder == null) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
            myDocumentBuilder = dbf.newDocumentBuilder();
        }
        return myDocumentBuilder.newDocument();
    }
    
    public Document getDocument() {
        return doc;
    }
    
    /**
     * DOM reports a bad tag name, such as one starting with a digit, as an unchecked DOMException;
     * it is rethrown here as a checked Exception naming the tag.
     */
    public Element createElement(String tag) throws Exception {
        try {
            return doc.createElement(tag);
        } catch (DOMException ex) {
            throw new Exception("Can't create DOM element named '" + tag + "'", ex);
        }
    }

    //--- Methods to set attributes

    /**
     * Sets the attribute, or removes it when the value is null or empty.
     */
    public static void setOptAttr(Element elem, String name, String value) {
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("name is null");
        }

        // An empty value removes the attribute rather than writing name="", and removing an
        // attribute that is absent leaves the element unchanged.
        if (value == null || value.isEmpty()) {
            elem.removeAttribute(name);
        } else {
            elem.setAttribute(name, value);
        }
    }

    /**
     * Always sets the attribute; throws if the name is null or empty.
     */
    public static void setAttr(Element elem, String name, String value) {
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("name is null");
        }
        elem.setAttribute(name, value);
    }

    /**
     * Sets attribute - always
     */
    public static void setAttr(Element elem, String name, boolean value) {
        // Written as the lowercase words that Boolean.parseBoolean reads back.
        setAttr(elem, name, value ? "true" : "false");
    }

    /**
     * Sets attribute - always
     */
    public static void setAttr(Element elem, String name, int value) {
        setAttr(elem, name, Integer.toString(value));
    }

    /**
     * Sets attribute - always
     */
    public static void setAttr(Element elem, String name, long value) {
        setAttr(elem, name, Long.toString(value));
    }

    /**
     * Sets attribute - always
     */
    public static void setAttr(Element elem, String name, double value) {
        // Double.toString uses exponent form for magnitudes of 10^7 or more and below 10^-3, so
        // 1e7 is written "1.0E7" while 1.5 stays "1.5".
        setAttr(elem, name, Double.toString(value));
    }

    public static void removeAttr(Element elem, String name) {
        elem.removeAttribute(name);
    }

    //--- Method to add elements
    
    /**
     * Does not add elements whose text-node would be null or empty
     */
    public Element addSoftChildWithTextNode(Element parentE, String tagName, String text) {
        // Returns null when skipped, so callers that use the result must check for it.
        if (text == null || text.isEmpty()) {
            return null;
        }
        
        return addChildWithTextNode(parentE, tagName, text);
    }

    public Element addChildWithTextNode(Element parentE, String tagName, String value) {
        // Unlike the soft variant, the element is always appended; a null or empty value only
        // leaves it without a text child, giving an empty element.
        if (tagName == null || tagName.isEmpty()) {
            throw new RuntimeException("Empty tagname not valid");
        }
        Element e = doc.createElement(tagName);
        if (value != null && !value.isEmpty()) { //do not add empty or null text node
            e.appendChild(doc.createTextNode(value));
        }
        parentE.appendChild(e);
        return e;
    }


    /**
     * Does not add empty Text nodes
     */
    public void addSoftTextNode(Element parentE, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        
        parentE.appendChild(doc.createTextNode(value));
    }
    
    
    /**
     * Wrap large text into cdata.
     */
    public void addCDataNodes(final Element elem, final String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        
        // Need to deal with ']]>' in cdata.
        // Deal by ending the current cdata and adding it as text node, then start a new cdata
        int len = value.length();
        // Each pass emits the text up to the next "]]>" as a CDATA section and the marker itself
        // as a plain Text node, since a CDATA section cannot contain it. For "a]]>b": idx is 1,
        // giving CDATA "a" and Text "]]>", then startIndex 4 and a final CDATA "b". A value ending
        // in "]]>" stops with startIndex equal to len and no trailing section; one starting with
        // it yields an empty first section.
        for (int startIndex = 0; startIndex < len; ) {
            int idx = value.indexOf("]]>", startIndex);
            if (idx < 0) {
                elem.appendChild(doc.createCDATASection(value.substring(startIndex)));
                break;
            }
            String s = value.substring(startIndex,idx);        
        
            elem.appendChild(doc.createCDATASection(s));
            elem.appendChild(doc.createTextNode("]]>"));
            
            startIndex = idx + 3;
        }
        
    }    
    
    public void addCommentNode(Element elem, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        
        elem.appendChild(doc.createComment(value));
    }

    //--- Tree-munging
    
    public static void moveChildsToNodeFromNode(Node newParent, Node oldParent) {
        // appendChild detaches the node from oldParent before adding it, so getFirstChild returns
        // the next child on each pass and the loop ends once oldParent is empty; the children keep
        // their order.
        while (true) {
            Node child = oldParent.getFirstChild();
            if (child == null) {
                return;
            }
            newParent.appendChild(child);
        }
    }
    
    public static void removeAllChildren(Node parentNode) {
        while (true) {
            Node child = parentNode.getFirstChild();
            if (child == null) {
                return;
            }
            parentNode.removeChild(child);
        }
    }
    
    public static void removeChildrenByNodeName(Node parentNode, String nodeName) {
        // The next sibling is read before removal because a removed node no longer has siblings.
        // Only direct children are checked; nodeName is the tag name for elements and values such
        // as "#text" or "#comment" for other node types, so those can be removed too.
        Node child = parentNode.getFirstChild();
        while (child != null) {
            Node nextChild = child.getNextSibling();
            if (child.getNodeName().equals(nodeName)) {
                parentNode.removeChild(child);
            }
            child = nextChild;
        }
    }

    /**
     * Find a node's parent, and then delete it.  Do nothing if node already
     * without parent.
     */
    public static void removeNode(Node n) {
        if (n == null) {
            return;
        }
        Node parentNode = n.getParentNode();
        if (parentNode != null) {
            parentNode.removeChild(n);
        }
    }

    /**
     * Delete nodes from their parents
     */
    public static void removeNodes(Node[] list) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            removeNode(list[i]);
        }
    }

    
    /**
     * Strip tree of ignorable whitespace.
     * <p>
     * Will recurse into all document-nodes and elements and remove all Text-nodes
     * that contain nothing but white-space.
     */
    public static void zapWhitespaces(Node node) throws Exception {
        // Only document and element nodes are searched; the sibling is saved before a removal so
        // the walk continues past the removed node, and every child that stays is visited in turn.
        int type = node.getNodeType();
        switch (type) {
        case Node.DOCUMENT_NODE:
        case Node.ELEMENT_NODE:
            Node child = node.getFirstChild();
            while (child != null) {
                Node nextChild = child.getNextSibling();
                if (isJustWhitespace(child)) {
                    node.removeChild(child);
                } else {
                    zapWhitespaces(child);
                }
                child = nextChild;
            }
            break;
        }
    }

    
    /**
     * @return true if all child-nodes are Text-nodes with just white-space (also when there
     *   are no child-nodes), otherwise returns false.
     */
    public static boolean childsAreJustWhitespace(Node n) throws Exception {
        if (n == null) {
            return true; //debatable - can also argue it should be false (since undefined)
        }
        Node child = n.getFirstChild();
        while (child != null) {
            if (!isJustWhitespace(child)) {
                return false;
            }
            child = child.getNextSibling();
        }
        return true;
    }

    
    public static boolean isJustWhitespace(Node n) throws Exception {
        int type = n.getNodeType();
        // Only TEXT_NODE counts, so CDATA sections, comments and elements are never whitespace
        // here, and childsAreJustWhitespace is false for an element containing one.
        if (type != Node.TEXT_NODE) {
            return false;
        }
        String s = n.getNodeValue();
        if (s == null) {
            return true;
        }
        for (int i = s.length()-1; i >= 0; i--) {
            // Any char at or below ' ' counts as whitespace, including control characters, while a
            // non-breaking space (U+00A0) does not.
            if (s.charAt(i) > ' ') {
                return false;
            }
        }
        return true;
    }

    public static void whitespaceTrimAllTextNodes(Node n) throws Exception {
        int type = n.getNodeType();
        
        // Text nodes are trimmed; document and element nodes recurse into their children with the
        // next sibling saved first, because trimming can remove the current one.
        switch(type) {
        case Node.TEXT_NODE:
            whitespaceTrimOneTextNode(n); 
            return;
            
        case Node.DOCUMENT_NODE:
        case Node.ELEMENT_NODE:
            Node child = n.getFirstChild();
            while (child != null) {
                Node nextChild = child.getNextSibling();
                whitespaceTrimAllTextNodes(child);
                child = nextChild;
            }
            break;
            
        } //~switch
    }
    
    
    private static void whitespaceTrimOneTextNode(Node n) throws Exception {
        Text t = (Text)n;
        String s = t.getData();
        // String.trim drops chars at or below ' ' from both ends, the same rule isJustWhitespace
        // uses. "  ab " becomes "ab", "   " removes the node, and "ab" is left untouched because
        // its length is unchanged.
        String s2 = s.trim();
        if (s2.isEmpty()) {
            removeNode(n);
        } else if (s2.length() == s.length()) {
            return;
        } else {
            t.setData(s2);
        }
    }
    
    /**
     * Repeatedly find text node, then if sibling is text-node join them
     */
    public static void combineAdjacentTextNodes(Node n) throws Exception {
        // Only element children are recursed into, and only TEXT_NODE siblings are merged, so a
        // CDATA section between two texts keeps them apart.
        Node child = n.getFirstChild();
        while (child != null) {
            Node nextChild = child.getNextSibling();
            
            switch (child.getNodeType()) {
            case Node.ELEMENT_NODE:
                combineAdjacentTextNodes(child);
                break;
                
            case Node.TEXT_NODE:
                if (nextChild != null) {
                    if (nextChild.getNodeType() == Node.TEXT_NODE) {
                        Text t1 = (Text)child;
                        Text t2 = (Text)nextChild;
                        t1.appendData(t2.getData());
                        removeNode(nextChild);
                        // After a merge child is kept and the loop rereads its new next sibling,
                        // so a run of texts "a", "b", "c" collapses into one "abc" node.
                        continue; //keep child
                    }
                }
                break;
            }
            child = nextChild;
        }

    }
    
    
    /**
     * Recursively collapse whitespace in all Text-nodes to a single whitespace character.
     * <p>
     * Beware that leading and traling whitespace is also converted to ' ' character rather than
     * removed.
     */
    public static void normalizeAllWhitespace(Node n) throws Exception {
        int type = n.getNodeType();
        
        switch(type) {
        case Node.TEXT_NODE:
            Text t = (Text)n;
            String s = t.getData();
            if (s.isEmpty()) {
                return;
            }
            
            // The end tests use Character.isWhitespace while the collapsing itself is left to
            // StringUtils.compactWhitespaces; one space is re-added at each end that had
            // whitespace.
            boolean startsWithWhitespace = Character.isWhitespace(s.charAt(0));
            boolean endsWithWhitespace = Character.isWhitespace(s.charAt(s.length()-1));
            
            s = StringUtils.compactWhitespaces(s);
            // The end space is added only when the compacted text is non-empty, so an
            // all-whitespace node whose compacted form is empty ends up as one space from the
            // start test, not two.
            if (endsWithWhitespace && !s.isEmpty()) {
                s += " ";
            }
            if (startsWithWhitespace) {
                s = " " + s;
            }
            t.setData(s);
            return;
            
        case Node.DOCUMENT_NODE:
        case Node.ELEMENT_NODE:
            Node child = n.getFirstChild();
            while (child != null) {
                Node nextChild = child.getNextSibling();
                normalizeAllWhitespace(child);
                child = nextChild;
            }
            break;
            
        } //~switch        
        
    }
    
    
    /**
     * Recursively removes all comment nodes below document-nodes and elements.
     */
    public static void zapComments(Node node) throws Exception {
        int type = node.getNodeType();
        switch (type) {
        case Node.DOCUMENT_NODE:
        case Node.ELEMENT_NODE:
            Node child = node.getFirstChild();
            while (child != null) {
                Node nextChild = child.getNextSibling();
                // Comments directly under the document, outside the root element, are removed as
                // well; every other child is searched recursively.
                if (child.getNodeType() == Node.COMMENT_NODE) {
                    node.removeChild(child);
                } else {
                    zapComments(child);
                }
                child = nextChild;
            }
            break;
        }
    }    
}
