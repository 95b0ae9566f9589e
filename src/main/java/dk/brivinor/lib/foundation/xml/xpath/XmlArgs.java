package dk.brivinor.lib.foundation.xml.xpath;

import dk.brivinor.lib.foundation.misc.CollectionUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Convenience class to streamline the parsing and processing of DOM xml nodes
 * based on a 'getArg(xpath)' method (and friends) that provides a more logic
 * API that what is provided by the standard interface: getElementsByTagName()
 * with overloadings of it to further select any nested sub-nodes.
 * <P />
 * I.e. we would typically find that we have to write code like this:
 * <PRE style="margin-left:50px; font-weight:bold;">
 * Node parent = e.getElementById("my-node");
 * Node node = getOptionalChild(parent, "val");
 * if (node != null) {
 *     //Extract wildly complex nested node(s) now that we know we have
 *     //some data of interest.
 * }</PRE>
 * Whereas in fact maybe we want to do:
 * <PRE style="margin-left:50px; font-weight:bold;">
 * XmlArgs xa = new XmlArgs(doc);
 * int value = xa.getOptInt("/my-node/val", -1);
 * if (value != -1) {
 *     //Do something with the value.
 * }
 * </PRE>
 * <P />
 * The XmlArgs class also provides convenient features like getReqXmlArgs("xpath")
 * that returns a new 'sub' XmlArgs which allows for nested element parsing,
 * that in turn extracts the data the same way we did for the outer XmlArgs
 * object.
 */
public class XmlArgs {

    //--------------------------------------------------------------
    private   static      int         serial_g = 100;

    protected Document    doc;
    protected Node        contextNode;
    /**
     * Each instance takes the next counter value, the first being 101. It is used only to tag
     * stderr lines.
     */
    private   final       int         serial   = ++serial_g;

    /**
     * Factory method. Same as constructor.
     */
    public static XmlArgs create(Node theContextNode) {
        return new XmlArgs(theContextNode);
    }

    /**
     * Factory method. Same as constructor.
     */
    protected static XmlArgs create(Document theDoc, Node theContextNode)
    throws SAXException {
        return new XmlArgs(theDoc, theContextNode);
    }

    //--------------------------------------------------------------
    //-- Helpers to keep the compiled xpath cache clean and tidy
    //--------------------------------------------------------------
    private static final Map<String, PathProgram> cache =
        new HashMap<String, PathProgram>();

    public static String[] getListOfCachedXPaths() {
        String[] ss;
        synchronized(cache) {
            Set<String> keys = cache.keySet();
            // The keys are copied into a new array while the lock is held, so later cache changes
            // do not show in the result.
            ss = keys.toArray(new String[keys.size()]);
        }
        return ss;
    }

    /**
     * Simple helper, for testing/debugging. Returns number of times an
     * xpath from the compiled/cache has been queried.
     */
    public static int getCacheLineSize(@NotNull String xpath) {
        PathProgram pp;
        synchronized(cache) {
            pp = cache.get(xpath);
        }
        // This gives 0 both for an xpath that was never compiled and for one not in the cache.
        return pp != null ? pp.numTimesExecuted : 0;
    }

    //--------------------------------------------------------------

    /**
     * Constructor that will accept any valid node from the document.
     * @param theContextNode Should in general be the 'Document'-node
     * or its immediate child. However it is more general and relaxed
     * in that other child levels are also accepted.
     */
    public XmlArgs(Node theContextNode) {
        try {
            if (theContextNode == null) throw
                new NullPointerException(
                    "null Node passed to XmlArgs constructor");

            if (theContextNode instanceof Document) {
                Document d = (Document) theContextNode;
                // A Document is not an Element, so its document element becomes the context
                // instead.
                initXmlArgs(d, d.getDocumentElement());
            }
            else {
                initXmlArgs(theContextNode.getOwnerDocument(),
                            theContextNode);
            }
        }
        catch (NullPointerException ex) {
            // The exception is printed to stderr and then the same instance is rethrown.
            ex.printStackTrace();
            throw ex;
        }
    }

    public XmlArgs(Document theDoc, Node theContextNode)
    throws SAXException {
        // The context node is checked before the document, so when both are null the context-node
        // message is the one thrown.
        if (theContextNode == null)
            throw makeSAXException("Can't do with null context node", null);
        if (theDoc == null)
            throw makeSAXException("Can't do with null document node", null);
        initXmlArgs(theDoc, theContextNode);
    }

    private void initXmlArgs(Document theDoc, Node theContextNode) {
        doc         = theDoc;
        contextNode = theContextNode;
    }

    public Document getDocument() throws SAXException {
        return doc;
    }

    public Node  getContextNode() {
        return contextNode;
    }
    public Element  getContextElement() {
        // This throws ClassCastException when the context is not an Element.
        return (Element) contextNode;
    }


    /**
     * A factory that returns an exception ready to be thrown.
     * The exception will include info. about the last position
     * in the xml, as well as the message/xpath passed in here.
     * Outputs to stderr.
     */
    public SAXException makeSAXException(@NotNull String msg, @Nullable String xpath)
    throws SAXException {
        // Within the two-argument constructor doc is still unset, so these checks produce no
        // stderr output and only the message is built.
        if (doc != null) {
            System.err.println("XmlArgs[" + serial + "] error: " + msg);
            if (xpath != null) {
                System.err.println("\t\txpath: " + xpath);
            }
            reportCurrentPosition();
        }

        if (xpath != null) {
            msg += ", xpath = '" + xpath + "'";
        }

        return new SAXException(msg);
    }

    /**
     * Reports the last position the XML-parser (or the XmlArgs) got
     * to before the problem was detected. We file a print of a reverse
     * node-path back to the header element (e.g. /subscribe/output)
     *
     * This is typically helpful just before throwing an exception
     * for reasons that can't be detected at the SAX level.
     */
    public void reportCurrentPosition()
    throws SAXException {
        try {
            errorLogger.logContextNodePath(this);

            // This only prints the current call stack to show where the error was reported; the
            // exception is never thrown.
            new Exception().printStackTrace();
            System.err.println("---------------------------");
        }
        catch(SAXException sax) {
            throw sax;
        }catch(Exception ex) {
            throw new SAXException(ex);
        }
    }

    protected void log(@Nullable String what, @Nullable String xpath) {
        System.err.println("XmlArgs["+serial+"]."+what+": "+xpath);
    }

    protected void logAction(@Nullable String action, @Nullable String xpath) {
        log(action, xpath);
    }

    protected void logReturn(@Nullable String action, @Nullable String returnValue) {
        String r = returnValue != null ? "'"+returnValue+"'" : "null";
        log(action, "returns "+r);
    }

    //--------------------------------------------------------------
    //-- Like getting the element, but just setting context at it.
    //--------------------------------------------------------------
    public void gotoReqElement(@NotNull String xpath)
    throws SAXException {
        // If the element is missing or ambiguous the exception is thrown before assignment, so the
        // context stays unchanged. On success, later relative xpaths resolve from the new element.
        contextNode = getReqElement(xpath);
    }

    //--------------------------------------------------------------
    // Optional and required element retrievers.
    //--------------------------------------------------------------

    /**
     * Internal main guts-method for doing xpath matching. If xpath matches
     * multiple nodes an exception is thrown.
     *
     * @return Returns the first node matched, or null if no nodes matched.
     *
     * @throws SAXException on various extractor failures.
     */
    @Nullable
    protected Node doGetOptNode(@NotNull String xpath)
    throws SAXException {
        List<Element> list = doGetElementArrayList(xpath);

        // A null list is treated the same as an empty one: no match.
        if (list == null) {
            return null;
        }

        int num = list.size();
        // The error logger is told before the exception is built, so both report to stderr.
        if (num > 1) {
            errorLogger.didntExpectMultipleNodes(this, xpath, list);
            throw makeSAXException("Matched " + num + " nodes in xml document", xpath);
        }
        if (num == 0) {
            return null;
        }

        return list.get(0);
    }

    /**
     * Retrieves an optional element. If the xpath matches multiple
     * nodes an exception is thrown.
     *
     * @return Returns null if not found, otherwise the Element
     *
     * @throws SAXException on various extractor failures.
     */
    @Nullable
    public  Node  getOptNode(@NotNull String xpath)
    throws SAXException {
        return doGetOptNode(xpath);
    }

    /**
     * Retrieves an optional element. If the xpath matches
     * multiple nodes an exception is thrown.
     *
     * @return Returns null if not found, otherwise the Element
     *
     * @throws SAXException on various extractor failures.
     */
    @Nullable
    protected Element doGetOptElement(@NotNull String xpath)
    throws SAXException {
        Node n  = doGetOptNode(xpath);

        // A match that is not an element, such as an attribute, is an error rather than an absent
        // result.
        if (n != null && !(n instanceof Element)) {
            throw makeSAXException("Found non-element node", xpath);
        }

        return (Element) n;
    }

    /**
     * Retrieves an optional element. If the xpath matches multiple
     * nodes an exception is thrown.
     *
     * @return Returns null if not found, otherwise the Element
     *
     * @throws SAXException on various extractor failures.
     */
    @Nullable
    public  Element  getOptElement(@NotNull String xpath)
    throws SAXException {
        return doGetOptElement(xpath);
    }

    /**
     * Retrieves an optional element, similar to getOptElement(xpath),
     * except that an error is thrown (SAXException), if the xpath didn't
     * match any nodes.
     *
     * @throws SAXException if we didn't get a context node.
     */
    @NotNull
    public  Element  getReqElement(@NotNull String xpath)
    throws SAXException {
        // Multiple matches have already thrown inside getOptElement; only the missing case is
        // handled here.
        Element e = getOptElement(xpath);

        if (e == null) {
            errorLogger.didntGetRequiredElement(this, xpath);
            throw makeSAXException("Missing required element", xpath);
        }

        return e;
    }

    //--------------------------------------------------------------
    // Optional and required 'sub'-level XmlArgs retrievers. A
    // sub-level XmlArgs object can be retrieved from within an
    // existing XmlArgs object, with the matched element as its
    // context node.
    //--------------------------------------------------------------

    @Nullable
    public  XmlArgs  getOptXmlArgs(@NotNull String xpath)
    throws SAXException {
        Node n   = doGetOptElement(xpath);
        // The sub XmlArgs shares this object's doc, with the matched element as its context.
        return n != null ? new XmlArgs(doc, n) : null;
    }

    @NotNull
    public  XmlArgs  getReqXmlArgs(@NotNull String xpath)
    throws SAXException {
        Node n   = doGetOptElement(xpath);
        // Unlike getReqElement, the error logger is not called here; only makeSAXException
        // reports.
        if (n == null) {
            throw makeSAXException("Missing required element", xpath);
        }
        return new XmlArgs(doc, n);
    }

    //--------------------------------------------------------------
    // Optional and required String retrievers.
    //--------------------------------------------------------------
    @Nullable
    protected String doGetOptString(@NotNull String xpath)
    throws SAXException {
        String[] array = getStringArray(xpath);

        // A match whose text is empty is treated like no match, so optional getters return their
        // default and required getters throw "Missing/empty".
        if (array.length == 0) return null;

        // More than one match is an error, even though an empty first value would otherwise count
        // as absent.
        if (array.length > 1) {
            throw makeSAXException("Matched "+array.length+" nodes in xml document", xpath);
        }

        String s = array[0];

        if (s == null || s.isEmpty()) return null;

        return s;
    }

    //--------------
    @Nullable
    public  String  getOptString(@NotNull String xpath)
    throws SAXException {
        return getOptString(xpath, null);
    }

    @Nullable
    public  String  getOptString(@NotNull String xpath, @Nullable String defaultValue)
    throws SAXException {
        String s  = doGetOptString(xpath);

        if (s == null || s.isEmpty()) return defaultValue;

        return s;
    }

    @NotNull
    public  String  getOptNonNullString(@NotNull String xpath, @NotNull String defaultValue)
    throws SAXException {
        String s = doGetOptString(xpath);

        if (s == null || s.isEmpty()) return defaultValue;

        return s;
    }

    @NotNull
    public  String  getOptEmptyString(@NotNull String xpath)
    throws SAXException {
        String s = doGetOptString(xpath);

        if (s == null || s.isEmpty()) return "";

        return s;
    }

    //--------------------------------------------------------------
    @NotNull
    public  String  doGetReqString(@NotNull String xpath)
    throws SAXException {
        // Both a missing match and empty text end up here as the same "Missing/empty" error.
        String s = getOptString(xpath, null);

        if (s == null || s.isEmpty()) {
            throw makeSAXException("Missing/empty required element", xpath);
        }

        return s;
    }

    @NotNull
    public  String  getReqString(@NotNull String xpath)
    throws SAXException {
        return doGetReqString(xpath);
    }

    //--------------------------------------------------------------
    //--------------------------------------------------------------

    public  int     getReqInt(@NotNull String xpath)
    throws SAXException {
        return parseInt(doGetReqString(xpath), xpath);
    }

    public  int     getOptInt(@NotNull String xpath, int _defaultValue)
    throws SAXException {
        String s = getOptString(xpath);

        if (s == null) return _defaultValue;

        // Only missing or empty text gives the default. Text that is not a number throws
        // NumberFormatException rather than SAXException. Integer.parseInt does not trim, so " 42"
        // fails, and "2147483648" overflows and fails.
        return parseInt(s, xpath);
    }

    //--------------------------------------------------------------

    public  long    getReqLong(@NotNull String xpath)
    throws SAXException {
        return parseLong(doGetReqString(xpath), xpath);
    }

    public  long    getOptLong(@NotNull String xpath, long _defaultValue)
    throws SAXException {
        String s = getOptString(xpath);

        if (s == null) return _defaultValue;

        return parseLong(s, xpath);
    }

    //--------------------------------------------------------------

    public  float   getReqFloat(@NotNull String xpath)
    throws SAXException {
        // Narrowing to float rounds the value, and magnitudes beyond the float range become
        // Infinity.
        return (float) parseDouble(doGetReqString(xpath), xpath);
    }

    public  float   getOptFloat(@NotNull String xpath,
                                float _defaultValue)
    throws SAXException {
        String s = doGetOptString(xpath);

        if (s == null) return _defaultValue;

        return (float) parseDouble(s, xpath);
    }

    //--------------------------------------------------------------

    /**
     * Retrieves the value of a required double.
     *
     * @throws SAXException if retrieval of the required double
     * fails.
     */
    public  double  getReqDouble(@NotNull String xpath)
    throws SAXException {
        return parseDouble(doGetReqString(xpath), xpath);
    }

    /**
     * Retrieves the value of a optional double.
     *
     * @throws SAXException if an error occurred, when trying
     * to parse the string with the expected double.
     */
    public  double  getOptDouble(@NotNull String xpath,
                                 double _defaultValue)
    throws SAXException {
        String s = doGetOptString(xpath);

        if (s == null) return _defaultValue;

        return parseDouble(s, xpath);
    }

    @NotNull
    public  BigDecimal  getReqBigDecimal(@NotNull String xpath)
    throws SAXException {
        BigDecimal value = parseBigDecimal(doGetReqString(xpath), xpath);

        assert value != null;

        return value;
    }

    @Nullable
    public  BigDecimal  getOptBigDecimal(@NotNull String xpath,
                                         @Nullable BigDecimal _defaultValue)
    throws SAXException {
        String s = doGetOptString(xpath);

        if (s == null) return _defaultValue;

        return parseBigDecimal(s, xpath);
    }

    //--------------------------------------------------------------

    public  boolean getReqBoolean(@NotNull String xpath)
    throws SAXException {
        String s = doGetReqString(xpath);

        // The required form is case sensitive and accepts only "true", "y" or "1"; anything else
        // is false. For example "TRUE" gives false here, but true in getOptBoolean.
        return s.equals("true") || s.equals("y") || s.equals("1");
    }

    public  boolean getOptBoolean(@NotNull String xpath)
    throws SAXException {
        // A missing or empty value gives false.
        return getOptBoolean(xpath, false);
    }

    public  boolean getOptBoolean(@NotNull String xpath, boolean _defaultValue)
    throws SAXException {
        String s = doGetOptString(xpath);

        if (s == null) return _defaultValue;

        // The optional form is case insensitive and treats any value other than "false", "n" or
        // "0" as true. For example "maybe" gives true and "N" gives false.
        return !s.equalsIgnoreCase("false") &&
               !s.equalsIgnoreCase("n") &&
               !s.equalsIgnoreCase("0");
    }

    //--------------------------------------------------------------

    public boolean exists(@NotNull String xpath) throws SAXException {
        // A match counts even if its text is empty, unlike hasNonEmptyArg.
        return count(xpath) > 0;
    }

    public int count(@NotNull String xpath) throws SAXException {
        PathRuntime r = getRuntime(xpath, PathRuntime.Interest.Count);
        return r.matchCount;
    }

    //--------------------------------------------------------------
    //-- Retrieves arrays etc. of nodes
    //--------------------------------------------------------------

    @Nullable
    protected List<Element> doGetElementArrayList(@NotNull String xpath)
    throws SAXException {
        PathRuntime r = getRuntime(xpath, PathRuntime.Interest.Element);
        return r.elementResult;
    }

    //--------------------------------------------------------------

    @NotNull
    public  List<Element>   getElementList(@NotNull String xpath)
    throws SAXException {
        // The result cannot be modified, and a null result becomes an empty list.
        return CollectionUtils.unmodifiableOrEmptyList(doGetElementArrayList(xpath));
    }

    //--------------------------------------------------------------

    @NotNull
    public  Element[]   getElementArray(@NotNull String xpath)
    throws SAXException {
        List<Element> list = doGetElementArrayList(xpath);

        Element[] array;
        if (list == null) {
            // The empty arrays are shared across calls. With no elements they cannot be altered by
            // a caller.
            array = emptyElementArray;
        }
        else {
            array = new Element[list.size()];
            list.toArray(array);
        }

        return array;
    }

    //--------------------------------------------------------------

    @NotNull
    public List<String> getStringList(@NotNull String xpath)
    throws SAXException {
        PathRuntime r = getRuntime(xpath, PathRuntime.Interest.String);

        // A null string result is replaced by an immutable empty list.
        return r.stringResult != null ?
            r.stringResult : Collections.emptyList();
    }

    //--------------------------------------------------------------

    @NotNull
    public  String[]    getStringArray(@NotNull String xpath)
    throws SAXException {
        PathRuntime r = getRuntime(xpath, PathRuntime.Interest.String);

        if (r.stringResult == null) return emptyStringArray;

        String[] array = new String[r.stringResult.size()];
        r.stringResult.toArray(array);

        return array;
    }

    //--------------------------------------------------------------

    @NotNull
    public List<XmlArgs>    getXmlArgsList(@NotNull String xpath)
    throws SAXException {
        List<Element> eList = doGetElementArrayList(xpath);

        List<XmlArgs> xaList;
        if (eList == null) {
            xaList = Collections.emptyList();
        }
        else {
            xaList = new ArrayList<XmlArgs>(eList.size());

            for (Element e : eList) {
                // These XmlArgs take their document from the element's owner document, whereas
                // getXmlArgsArray passes this object's doc.
                xaList.add(new XmlArgs(e));
            }
        }

        return xaList;
    }

    //--------------------------------------------------------------

    @NotNull
    public  XmlArgs[]   getXmlArgsArray(@NotNull String xpath)
    throws SAXException {
        List<Element> list = doGetElementArrayList(xpath);

        XmlArgs[] array;
        if (list == null) {
            array = emptyXmlArgsArray;
        }
        else {
            int num = list.size();
            array = new XmlArgs[num];

            for (int i = 0; i < num; i++) {
                array[i] = new XmlArgs(doc, list.get(i));
            }
        }

        return array;
    }

    //--------------------------------------------------------------

    /**
     * "Spitting out" an array based on the input-xpath, by sorting
     * the input items using a binarytree sort, leaving out duplicates.
     * The sorting is case sensitive.
     *
     * Returns an empty array of length = 0, - if no items were found.
     */
    @NotNull
    public String[] getSortedUniqueStrings(@NotNull String xpath)
    throws SAXException {
        String[] all = getStringArray(xpath);
        final int numStrings = all.length;

        // Zero or one string is returned as found. Otherwise duplicates are dropped and the rest
        // sorted, so {"b", "B", "b"} gives {"B", "b"}.
        if (numStrings > 1) {
            TreeSet<String> tree = new TreeSet<String>(usingCase);
            for (String s : all) {
                tree.add(s);
            }

            all = new String[tree.size()];

            int i=0;
            for (Iterator<String> treeIter = tree.iterator();
                 treeIter.hasNext(); i++ ) {
                all[i] = treeIter.next();
            }
        }

        return all;
   }

    //--------------------------------------------------------------

    public boolean hasNonEmptyArg(@NotNull String xpath) throws SAXException {
        // This throws rather than returning false when the xpath matches several nodes.
        return doGetOptString(xpath) != null;
    }

    //--------------------------------------------------------------
    //-- Helpers for getting vector of child nodes
    //--------------------------------------------------------------
    @NotNull private static final Element[] emptyElementArray   = new Element[0];
    @NotNull private static final String[]  emptyStringArray    = new String[0];
    @NotNull private static final XmlArgs[] emptyXmlArgsArray   = new XmlArgs[0];

    /**
     * The walk is depth first, and parentN itself is added before its descendants when its name
     * matches. Only element children are descended into.
     */
    protected void getNodeArrayOfChildNodesWithNameLooper(
            Node          parentN,
            @Nullable String        tagName,
            List<Node>    items   )
    throws SAXException {
        // A null tagName matches every element.
        if (tagName == null || parentN.getNodeName().equals(tagName)) {
            items.add(parentN);
        }

        for (Node n = parentN.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                getNodeArrayOfChildNodesWithNameLooper(n, tagName, items);
            }
        }
    }

    //--------------------------------------------------------------

    /**
     * Returns a string containing HTML about the statistics of the
     * xpaths executed. Statistics are not enabled, so this only
     * returns a notice saying so.
     * @return A string containing HTML.
     */
    @NotNull
    public static String getStatisticsHtml() {
        return "<P>Statistics are not enabled.</P>";
    }

    /**
     * Formats the average sumTime / numTimes with two decimals,
     * e.g. "0.05" or "12.34".
     */
    private static String formatAvagMilliSecs(final long sumTime, final long numTimes) {
        // Two decimals are kept by scaling by 100 before the integer division. For example 5 ms
        // over 100 runs gives t = 5, which becomes "0.05", and 1234 over 100 gives "12.34". A
        // numTimes of zero throws ArithmeticException.
        final long t = sumTime*100 / numTimes;
        final String s = Long.toString(t);

        final int len = s.length();

        // A one-digit t is padded to "0.0d" and a two-digit t to "0.dd", so the decimal point
        // always has two digits after it.
        if (len == 1) return "0.0"+s;
        if (len == 2) return "0."+s;

        return s.substring(0, len-2)+"."+s.substring(len-2);
    }

    //--------------------------------------------------------------

    /**
     * Simple helper. Returns true iff the input-xpath is an attribute
     * specification, like: @attr_name. If it is more complicated than
     * just that, then false is returned here, for further processing
     * by the path evaluators.
     */
    protected boolean isSimpleAttributePath(@NotNull String xpath) {
        return isSimplePrefixedToken(xpath, "@");
    }

    /**
     * Simple helper. Returns true iff the input-xpath is a single
     * node, prefixed by the prefix. Used to verify if any input
     * pattern is in fact a single node, with some prefix character
     * in front of it.
     */
    protected boolean isSimplePrefixedToken(@NotNull String xpath, @NotNull String prefix) {
        // Only ASCII letters, digits, '-' and '_' may follow the prefix, and at least one must.
        // For example "@id" is true, while "@" and "@a:b" are false.
        if (!xpath.startsWith(prefix))
            return false;

        final int startIndex = prefix.length();
        final int len = xpath.length();
        if (len < startIndex + 1)
            return false;

        char ch;
        for (int i = startIndex; i < len; i++) {
            if ((ch = xpath.charAt(i)) < 'a' || ch > 'z') {
                if ((ch < 'A' || ch > 'Z') &&
                    (ch < '0' || ch > '9') &&
                    ch != '-' && ch != '_')
                    return false;
            }
        }

        return true;
    }

    //--------------------------------------------------------------
    //-- Parsing helpers
    //--------------------------------------------------------------

    protected int parseInt(@Nullable String s, @NotNull String xpath)
    throws NumberFormatException {
        // Null and empty input throw NullPointerException rather than NumberFormatException, so a
        // caller catching only NumberFormatException will not catch these.
        if (s == null) {
            throw new NullPointerException(
                "integer-string is null from xpath '" + xpath + "'"
            );
        }

        if (s.isEmpty()) {
            throw new NullPointerException(
                "integer-string is zero length from xpath '" + xpath + "'"
            );
        }

        try {
            return Integer.parseInt(s);
        }
        catch(NumberFormatException ex) {
            String msg = getExMsg(ex);
            throw new NumberFormatException("Invalid integer: '" + s + "' " +
                                            "from xpath '" + xpath + "': " +
                                            msg);
        }
    }

    protected long parseLong(@Nullable String s, @NotNull String xpath)
    throws NumberFormatException {
        if (s == null) {
            throw new NullPointerException(
                "long-string is null from xpath '" + xpath + "'"
            );
        }

        if (s.isEmpty()) {
            throw new NullPointerException(
                "long-string is zero length from xpath '" + xpath + "'"
            );
        }

        try {
            return Long.parseLong(s);
        }
        catch(NumberFormatException ex) {
            String msg = getExMsg(ex);
            throw new NumberFormatException("Invalid long: '" + s + "' " +
                                            "from xpath '" + xpath + "': " +
                                            msg);
        }
    }

    protected double parseDouble(@Nullable String s, @NotNull String xpath)
    throws NumberFormatException {
        if (s == null) {
            throw new NullPointerException(
                "double-string is null from xpath '" + xpath + "'"
            );
        }

        if (s.isEmpty()) {
            throw new NullPointerException(
                "double-string is zero length from xpath '" + xpath + "'"
            );
        }

        try {
            return Double.parseDouble(s);
        }
        catch(NumberFormatException ex) {
            String msg = getExMsg(ex);
            throw new NumberFormatException(
                "Invalid double: '" + s + "'" +
                " from xpath '" + xpath + "', " +
                msg
            );
        }
    }

    @NotNull
    protected BigDecimal parseBigDecimal(@Nullable String s, @NotNull String xpath)
    throws NumberFormatException {
        if (s == null) {
            throw new NullPointerException(
                "BigDecimal-string is null from xpath '" + xpath + "'"
            );
        }

        if (s.isEmpty()) {
            throw new NullPointerException(
                "BigDecimal-string is zero length from xpath '" + xpath + "'"
            );
        }

        try {
            BigDecimal value = new BigDecimal(s);
            assert value != null;
            return value;
        }
        catch(NumberFormatException ex) {
            String msg = getExMsg(ex);
            throw new NumberFormatException(
                "Invalid BigDecimal: '" + s + "'" +
                " from xpath '" + xpath + "', " +
                msg
            );
        }
    }

    /**
     * Returns the message of the throwable, or its class name without
     * the java.lang prefix if it has no message.
     */
    @NotNull
    public static String getExMsg(Throwable t) {
        if (t == null) return "(exception object is null)";

        String msg = t.getMessage();
        if (msg == null || msg.isEmpty()) {
            // Only the text "java.lang" (with an optional ".Exception") is removed. For example
            // "java.lang.NumberFormatException" becomes ".NumberFormatException",
            // "java.lang.Exception" becomes an empty string, and names in other packages are left
            // unchanged.
            msg = javaPackageRE.matcher(t.getClass().getName()).replaceAll("");
        }

        return msg;
    }

    @NotNull
    private static final Pattern javaPackageRE = Pattern.compile("(java\\.lang(\\.Exception)?)");

    @NotNull
    public static final Comparator<String> usingCase = new Comparator<String>() {
        @Override
        public int compare(String s1, String s2) {
            // This is natural String order by UTF-16 code unit, so every uppercase ASCII letter
            // sorts before any lowercase one.
            return s1.compareTo(s2);
        }
    };

    //--------------------------------------------------------------
    //-- Implementation-stuff for indexing of statistics.
    //--------------------------------------------------------------
    public static final boolean enableStatisticsFlag = false;

    /**
     * These are per-xpath counters kept in the statistics map.
     */
    static class StatisticsEntry {
        int  numTimesCompiled;
        int  numTimesExecuted;
        long sumExecutionTime;
        long sumCompileTime;
    }

    protected static final Map<String, StatisticsEntry> statistics
        = new HashMap<String, StatisticsEntry>();

    /**
     * Returns the StatisticsEntry for the input-xpath, inserting a blank
     * one in the statistics map if none was previously available.
     * Synchronized on the map to allow for multi-threaded access.
     */
    @NotNull
    protected StatisticsEntry getStatisticsEntry(@NotNull String xpath) {
        // The lookup and the insert share one lock, so two threads asking for a new xpath end up
        // with the same entry.
        synchronized (statistics) {
            StatisticsEntry statEntry = statistics.get(xpath);
            if (statEntry == null) {
                statEntry = new StatisticsEntry();
                statistics.put(xpath, statEntry);
            }

            return statEntry;
        }
    }

    //--------------------------------------------------------------
    // Debug helpers and system/debugging controlling flags
    //--------------------------------------------------------------
    public    static final boolean debugResolveFlag  = false;
    public    static final boolean debugCacheFlag    = false;

    /**
     * It only prints to stderr and never throws.
     */
    public static class DummyErrorLogger implements XmlArgsErrorLogger {
        public void didntGetRequiredElement(@NotNull XmlArgs xa, @NotNull String xpath)
            throws SAXException {
            System.err.println("Can't resolve xpath: " + xpath);
            logContextNodePath(xa);
        }

        public void didntExpectMultipleNodes(@NotNull XmlArgs xa,
                                             @NotNull String xpath,
                                             @NotNull List<Element> list)
        throws SAXException {
            System.err.println("Didn't expect " + list.size() + " nodes from: " + xpath);
            logContextNodePath(xa);
        }

        public void logContextNodePath(@NotNull XmlArgs xa)
            throws SAXException {
            Node n = xa.getContextNode();
            System.err.println("ContextNode: -------------- ");

            // This walks from the context node up to the root, printing the innermost node first.
            // A DOM Attr has no parent node, so the walk ends after an attribute.
            while (n != null) {
                if (n instanceof Element) {
                    System.err.println("   <"+n.getNodeName()+">");
                } else if (n instanceof Attr) {
                    System.err.println("   @"+n.getNodeName()+" = '"+n.getNodeValue()+"'");
                } else {
                    System.err.println("  type = " + n.getNodeType() + ", " + n.getNodeName());
                }

                n = n.getParentNode();
            }

            System.err.println("-----------------------------");
        }
    }

    /**
     * This is one static logger for all instances, so replacing it changes reporting for every
     * XmlArgs.
     */
    public static XmlArgsErrorLogger errorLogger = new DummyErrorLogger();

    //--------------------------------------------------------------
    // Static helper methods
    //--------------------------------------------------------------

    /**
     * Returns a string that contains the contents of this node,
     * which is typically the character data contained directly
     * under this node in the DOM tree.
     */
    public static String getOptNodeData(Node node) {
        // First, the most common case - a single Text node:
        //--------------------------------------------------------------
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Node firstChild = node.getFirstChild();
            // The fast path applies only when the element has exactly one child and that child is
            // a text node. Anything else goes through the recursive walk below.
            if (firstChild != null && firstChild.getNextSibling() == null &&
                firstChild.getNodeType() == Node.TEXT_NODE)
            {
                // Found our most common case, return element text data
                return ((CharacterData) firstChild).getData();
            }
        }
        //--------------------------------------------------------------
        // Otherwise go through all child nodes of the given node and
        // accumulate the values of text, CDATA and attribute nodes.
        //--------------------------------------------------------------
        StringBuilder buf = new StringBuilder(25);
        subGetNodeData(node, buf);
        // The result is never null. A node without text data gives "".
        return buf.length() > 0 ? buf.toString() : "";
    }

    private static void subGetNodeData(Node node, StringBuilder buf) {
        // Only attribute, text and CDATA nodes add data. Comments, processing instructions and
        // entity references add nothing. An element's own attributes are not its children, so they
        // are never included.
        switch (node.getNodeType()) {
            case Node.ATTRIBUTE_NODE: {
                buf.append(node.getNodeValue());
                break;
            }
            case Node.CDATA_SECTION_NODE:
            case Node.TEXT_NODE: {
                buf.append(node.getNodeValue());
                break;
            }
            case Node.ELEMENT_NODE:
            case Node.DOCUMENT_NODE: {
                //--------------------------------------------------------------
                for(Node child = node.getFirstChild();
                    child != null;
                    child = child.getNextSibling())
                {
                    subGetNodeData(child, buf);
                }
                //--------------------------------------------------------------
                break;
            }
        }
    }

    /**
     * Like getOptNodeData(), but throws an exception
     * if the node doesn't have any data in it.
     */
    @NotNull
    public static String getReqNodeData(Node node) throws SAXException {
        // Whitespace-only text counts as present, because only the empty string is rejected.
        final String s = getOptNodeData(node);
        if (s == null || s.isEmpty()) {
            throw new SAXException("Missing/empty required node text value");
        }
        assert s != null;
        return s;
    }

    @Nullable
    public final String getOptContextNodeData() {
        return getOptNodeData(contextNode);
    }

    @NotNull
    public final String getReqContextNodeData() throws SAXException {
        final String s = getOptNodeData(contextNode);
        if (s == null || s.isEmpty()) {
            throw makeSAXException("Missing/empty required string for context node", null);
        }
        assert s != null;
        return s;
    }

    //--------------------------------------------------------------

    /**
     * Prefixes control characters, single and double quotes and
     * backslashes with a backslash. If there is nothing to escape,
     * the input string is returned as is.
     */
    @Nullable
    public static String escapeStringArg(@Nullable String s) {
        // When nothing needs escaping, the very same string instance is returned.
        if (s == null || ! needsToEscapeStringArg(s))
            return s;

        int len = s.length();
        char ch;
        StringBuilder sb = new StringBuilder(len + 5);

        for (int i = 0; i < len; i++) {
            ch = s.charAt(i);

            // A control character gets a backslash in front but is kept as is. For example a
            // newline becomes a backslash followed by the raw newline, and a"b becomes a\"b.
            if (ch < 32 || ch == '\'' || ch == '\\' || ch == '"')
                sb.append('\\');

            sb.append(ch);
        }

        return sb.toString();
    }

    /**
     * Helper to the above escapeStringArg() function. Returns true
     * if the string contains any character that needs escaping.
     */
    private static boolean needsToEscapeStringArg(@Nullable String s) {
        if (s == null) return false;

        int len = s.length();
        char ch;
        for (int i = 0; i < len; i++) {
            ch = s.charAt(i);
            if (ch < 32 || ch == '\'' || ch == '\\' || ch == '"')
                return true;
        }

        return false;
    }

    //--------------------------------------------------------------
    //-- Caching routines
    //--------------------------------------------------------------

    @NotNull
    protected PathProgram getProgram(@NotNull String xpath) throws SAXException {
        PathProgram pp;

        // The lookup and the compile are done outside a shared lock, so other lookups do not wait
        // on a compile. Two threads missing the same xpath may both compile it, and the later put
        // replaces the earlier entry.
        synchronized (cache) {
            pp = cache.get(xpath);
            if (pp != null) pp.numTimesExecuted++;
        }

        if (pp != null) {
            return pp;
        }

        // If compiling throws, nothing is put in the cache, so the same xpath is compiled again on
        // its next use.
        pp = PathCompiler.compile(xpath);

        synchronized (cache) {
            pp.numTimesExecuted++;
            cache.put(xpath, pp);
        }

        return pp;
    }

    //--------------------------------------------------------------
    //-- INTERNAL:
    //--------------------------------------------------------------

    @NotNull
    protected PathRuntime getRuntime(@NotNull String xpath, PathRuntime.Interest interest)
    throws SAXException {
        PathProgram pp = getProgram(xpath);
        // A fresh runtime is made on each call, while the compiled program is shared through the
        // cache.
        PathRuntime r  = new PathRuntime(pp, interest);

        // The context node is cast to Element here, so a context that is not an Element fails with
        // ClassCastException. This is why a Document passed to the one-argument constructor is
        // replaced by its document element.
        r.execute((Element) contextNode);

        return r;
    }

}/*public class XmlArgs*/
