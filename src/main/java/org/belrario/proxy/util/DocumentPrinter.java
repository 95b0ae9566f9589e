/*
 * Writes a DOM document as indented XML text, starting with a fixed UTF-8 declaration and then the
 * document element. printNode chooses a printer by node type, and printElementNode recurses into
 * children. The writer and the nesting depth are instance fields that print sets at the start and
 * clears at the end. The protected print helpers therefore only work during a print call, and one
 * instance must not print on two threads at once. Elements whose children are all text or entity
 * references are written on a single line; other elements get one child per line, one extra space
 * of indent per level.
 */
package org.belrario.proxy.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DocumentPrinter {

    //--------------------
    // MEMBERS
    //--------------------------------------

    public final Document doc;

    /**
     * out is non-null only while print runs; indent is the current nesting depth, and each level
     * is one space wide.
     */
    private PrintWriter out;
    private int indent;




    //--------------------
    // CONSTRUCTORS
    //--------------------------------------

    public DocumentPrinter(Document doc) {
        this.doc = doc;
    }



    //--------------------
    // API
    //--------------------------------------

    public String printToString() throws Exception {
        // The PrintWriter is flushed before reading so that no buffered text is missing from the
        // returned string.
        StringWriter sw = new StringWriter(500);
        PrintWriter pw = new PrintWriter(sw);
        print(pw);
        pw.flush();
        return sw.toString();
    }

    
    public void print(PrintWriter pw) throws Exception {
        out = pw;
        indent = 0;
        out.println("<?xml version='1.0' encoding='UTF-8' ?>");
        // Printing starts at the document element, so a doctype or any comments or processing
        // instructions outside the root are not written.
        printNode(doc.getDocumentElement());
        out = null;
    }



    /** Print out the DOM node */
    protected void printNode(Node node) throws Exception {
        
        // A null node prints nothing; a document with no root element therefore produces only the
        // XML declaration.
        if(node == null) {
            // NO-OP
        }
        else  {
            int type = node.getNodeType();
        
            // Node types with no printer of their own (attribute, fragment, doctype, entity,
            // notation, or an unknown code) are written as a comment that names the type.
            switch(type) {
                case Node.ATTRIBUTE_NODE:
                    printUnexpectedNodeType(node, "ATTRIBUTE_NODE");
                    break;
                case Node.CDATA_SECTION_NODE:
                    printCDataNode(node);
                    break;
                case Node.COMMENT_NODE:
                    printCommentNode(node);
                    break;
                case Node.DOCUMENT_FRAGMENT_NODE:
                    printUnexpectedNodeType(node, "DOCUMENT_FRAGMENT_NODE");
                    break;
                case Node.DOCUMENT_NODE:
                    printDocumentNode(node);
                    break;
                case Node.DOCUMENT_TYPE_NODE:
                    printUnexpectedNodeType(node, "DOCUMENT_TYPE_NODE");
                    break;
                case Node.ELEMENT_NODE:
                    printElementNode(node);
                    break;
                    
                case Node.ENTITY_NODE:
                    printUnexpectedNodeType(node, "ENTITY_NODE");
                    break;
                case Node.ENTITY_REFERENCE_NODE:
                    printEntityNode(node);
                    break;
                case Node.NOTATION_NODE:
                    printUnexpectedNodeType(node, "NOTATION_NODE");
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE:
                    printProcessingInstructionNode(node);
                    break;
                case Node.TEXT_NODE:
                    printTextNode(node);
                    break;
                
                default:
                    printUnexpectedNodeType(node, "(unknown, id = " + type + ")");
            }
        }
    }

    protected void printDocumentNode(Node node) throws Exception {
        Node e = ((Document)node).getDocumentElement();
        printNode(e);
    }

    protected void printElementNode(Node node) throws Exception {
        {
            printIndent();
            out.print('<');
            out.print(node.getNodeName());

            // The wrap column is indent + 2 + name length, which counts '<', the name and the
            // space before the first attribute. Wrapped attributes therefore line up under the
            // first one: at indent 2, "<rule" puts them at column 8.
            printNodeAttributes(node, indent + 2 + node.getNodeName().length());
        }

        Node child = node.getFirstChild();
        if(child == null) {
            // An element with no children becomes a self-closing tag on the same line.
            out.println("/>");
        }
        else {
            // In the simple case, text and entity references are written directly after '>' with
            // no indent or line breaks, so "<a>x &amp; y</a>" stays on one line and the closing
            // tag follows at once.
            final boolean hasOnlySimpleChilds = checkIsOnlySimpleChilds(child);
            out.print('>');
            if( ! hasOnlySimpleChilds) out.println();
            
            // Print childrens indented
            indent++;
            while(child != null) {
                if( ! hasOnlySimpleChilds)
                    printNode(child);
                else {
                    int type = child.getNodeType();
                    if(type == Node.TEXT_NODE)
                        printNormalizedString(child.getNodeValue());
                    else
                        printEntityNode(child);
                }
                child = child.getNextSibling();
            }
            indent--;
            
            if( ! hasOnlySimpleChilds)
                printIndent();
            out.print("</");
            out.print(node.getNodeName());
            out.println('>');
        }
    }

    /**
     * Check if its only simple children (only text and entities)
     * <p>
     * And when two or more children we'll print them on one line. This to
     * minimize linebreak before/after "text".
     * @param child First child node
     * @return true - If has simple children
     */
    protected boolean checkIsOnlySimpleChilds(Node child) throws Exception {
        // Find out if it has only simple children
        while(child != null) {
            int type = child.getNodeType();
            // Only text and entity-reference children count as simple; any element, comment, CDATA
            // or other child makes the whole element use one line per child.
            if(type == Node.TEXT_NODE || type == Node.ENTITY_REFERENCE_NODE) {
                // Its simple
            }
            else
                return false;

            // Next child
            child = child.getNextSibling();
        }

        return true;
    }
    
    protected void printTextNode(Node node) throws Exception {
        // Reached only in the non-simple case, so each text node, including one made only of
        // whitespace, gets its own indented line.
        printIndent();
        printNormalizedString(node.getNodeValue());
        out.println();
    }
    
    protected void printEntityNode(Node node) throws Exception {
        // An entity reference is always written inline as "&name;", with no indent or newline,
        // whether it comes from printNode or from the simple-children loop.
        out.print('&');
        out.print(node.getNodeName());
        out.print(';');
    }

    protected void printCDataNode(Node node) throws Exception {
        printIndent();
        out.print("<![CDATA[");
        // CDATA content is written exactly as stored, without the escaping that
        // printNormalizedString applies.
        out.print(node.getNodeValue());
        out.println("]]>");
    }
    
    protected void printCommentNode(Node node) throws Exception {
        printIndent();
        out.print("<!--");

        String s = node.getNodeValue();
        
        int len = s.length();
        if(len > 0) {
            // XML forbids "--" inside a comment and a '-' right before the closing "-->". A space
            // is put between each pair of adjacent dashes, so "a--b" becomes "a- -b" and "---"
            // becomes "- - -". An empty comment prints as "<!---->".
            char prev = s.charAt(0);
            out.print(prev);
            
            for(int i=1; i<len; i++) {
                char ch = s.charAt(i);
                
                if(ch == '-' && prev == '-') {
                    // The following is prohibited "<!-- ... -- -- ... -->"
                    // And "<!-- ... ---- ... -->"
                    out.print(' ');
                }
                
                // regular print on
                out.print(ch);
                
                // remeber last
                prev = ch;
            }
            // A closing '-' would run into "-->".
            if(prev == '-')
                out.print(' ');
        }
        out.println("-->");
    }

    protected void printUnexpectedNodeType(Node node, String type) throws Exception {
        printIndent();
        out.print("<!-- unexpected node type = " + type +": '");
        // The node value is printed raw; for a doctype the value is null, which PrintWriter writes
        // as "null".
        out.print(node.getNodeValue());
        out.println("' -->");
    }

    protected void printProcessingInstructionNode(Node node) throws Exception {
        printIndent();
        out.print("<?");
        out.print(node.getNodeName());
        String data = node.getNodeValue();
        // The space and data are written only when the data is non-empty, so an instruction with
        // no data prints as "<?target?>".
        if(data != null && data.length() > 0) {
            out.print(' ');
            out.print(data);
        }
        out.println("?>");
    }

    /**
     * Print out all attributes of the node, wrapping to a new line when
     * the line would exceed linelength
     * @param n Node
     * @param attrIndent Indent length from left of document
     */
    void printNodeAttributes(Node n, final int attrIndent) throws Exception {
        NamedNodeMap attrs = n.getAttributes();
        // Only element nodes have an attribute map; for any other node this returns without
        // printing.
        if(attrs == null)
            return;

        final int numAttrs = attrs.getLength();
        int curLineLength = attrIndent;

        for(int i=0; i<numAttrs; i++) {
            Attr attr = (Attr) attrs.item(i);

            final String attrName = attr.getNodeName();
            final String attrValue = attr.getNodeValue();
            // The length is measured on the raw name and value before escaping and does not
            // include the separating space, so an escaped or spaced line can run somewhat past
            // linelength.
            final int attrLen = attrName.length() + attrValue.length() + 3; // '=' and quotes

            // The first attribute never wraps. Example: with attrIndent 8, a running length of 80
            // and a 15-character attribute, 95 > 90 forces a new line padded to column 8, and the
            // running length becomes 8 + 15 = 23.
            if(i > 0 && (curLineLength + attrLen) > linelength) {
                // Start attribute printing on a new line
                out.print('\n');
                printIndent(attrIndent);
                curLineLength = attrIndent;
            }
            else
                out.print(' ');

            curLineLength += attrLen;

            printNormalizedString(attrName);
            out.print('=');
            out.print('"');
            printNormalizedString(attrValue);
            out.print('"');
        }
    }

    /** Print out a string that has been normalized */
    protected void printNormalizedString(String s) throws Exception {
        // Used for text content and for attribute names and values. Because '"' and the markup
        // characters are always escaped, the same routine works in both places; a null string
        // prints nothing.
        if(s == null) return;
    
        final int len = s.length();
        for(int i=0; i<len; i++) {
            
            char ch = s.charAt(i);
            
            switch(ch) {
                case '\n':
                // Line breaks pass through unchanged, in attribute values as well as in text.
                case '\r': {
                    out.print(ch);
                    break;
                }
                
                case '<': {
                    out.print("&lt;");
                    break;
                }
                case '>': {
                    out.print("&gt;");
                    break;
                }
                case '&': {
                    out.print("&amp;");
                    break;
                }
                case '"': {
                    out.print("&quot;");
                    break;
                }
                            
                default:
                    // Printable ASCII and most characters from 192 up print directly. Controls,
                    // 127–191, 215, 222, 247, 254 and anything above 65519 become references; tab
                    // becomes "&#9;".
                    if( (ch >= ' ' && ch < 127)
                    ||  (ch >= 192 && ch <= 65519 && ch != 222 && ch != 215 && ch != 254 && ch != 247) ) {
                        // regular print on
                        out.print(ch);
                    }
                    else { 
                        // display as &#nn;
                        out.print("&#");
                        // This is the decimal code, so 169 prints as "&#169;".
                        out.print( Integer.toString(ch) );
                        out.print(';');
                    }
            } // switch(ch) 'what is this char?'

        } // loop through all chars in string
    
    } // printNormalizedString(s)

    
    protected void printIndent() throws Exception {
        printIndent(indent);
    }
    protected void printIndent(int theIndent) throws Exception {
        int ii = theIndent;
        while(ii > 0) {
            // Spaces are copied from the 100-character cache in chunks, so deeper indents loop:
            // 250 is written as 100 + 100 + 50.
            int subLen = Math.min(ii, indentCache.length);
            out.write(indentCache, 0, subLen);
            ii -= subLen;
        }   // while
    }


    //--------------------
    // PRIVATE
    //--------------------------------------

    private static final int linelength = 90;
    
    // Print indentation cache
    private static final char indentCache[] = new char[100];
    static {
        for(int i=0; i<indentCache.length; i++)
            indentCache[i] = ' ';
    }


} // class DocumentPrinter
