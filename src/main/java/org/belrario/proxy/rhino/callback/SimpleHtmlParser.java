/*
 * Finds where one nested HTML element subtree ends by moving a single cursor forward from a start
 * index. skipSubTree pushes each non-void open tag onto a stack, and each close tag pops entries
 * by close priority. It stops once a close tag empties a stack that was not empty, and
 * parseSubTree returns the text scanned. Comments, CDATA, other declarations and script or style
 * bodies are passed over without touching the stack. Every private helper advances the shared idx,
 * so each one resumes where the last stopped.
 */
package org.belrario.proxy.rhino.callback;

import dk.brivinor.lib.foundation.misc.StringUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.belrario.proxy.globals.log.DatePrefixedLogger;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.jetbrains.annotations.NotNull;

/**
 * <p>A simple HTML parser that only looks for nested tag structures.
 */
public class SimpleHtmlParser extends PrefixedLogger {

    @NotNull final String html;
    /**
     * Cursor shared by all methods; it can pass html.length(), because eat() and some skips
     * advance beyond the end.
     */
    int idx;

    /**
     * Open elements not yet closed, innermost last.
     */
    final List<StackElement> stack = new ArrayList<StackElement>();

    final static boolean debugFlag = false;

    /**
     * Constructor.
     * @param html The HTML stuff to parse.
     * @param idx Starting char index.
     */
    public SimpleHtmlParser(@NotNull Logger logger, @NotNull String html, int idx) {
        super(logger, "SHP");
        this.html = html;
        this.idx = idx;
    }

    /**
     * Parse a HTML sub-tree.
     * @return a substring containing a single HTML sub-tree.
     */
    public String parseSubTree() {
        int start = idx;
        skipSubTree();
        // Clamped because idx can overshoot the end, by three after an unterminated comment or by
        // one after a close tag with no '>'.
        int end = Math.min(idx, html.length());
        return html.substring(start, end);
    }

    /**
     * Skip everything until end of current sub-tree.
     */
    public void skipSubTree() {
        while (idx < html.length()) {
            while (true) {
                // Past the end, peek() yields ' ', so no '<' is found there and the length check
                // below ends the scan.
                char ch = eat();
                if (ch == '<')
                    break;
                if (idx >= html.length())
                    return;
            }

            skipWhitespace();

            char ch = eat();
            switch (ch) {
                case '/':
                    // A close tag ends the subtree only if it empties a stack that held something.
                    // Example: from 0 in "<div><b>x</div>y", </div> pops b (7) and then div (4),
                    // so parseSubTree returns "<div><b>x</div>".
                    boolean hadStack = !stack.isEmpty();
                    parseElementCloseTag();
                    if (hadStack && stack.isEmpty())
                        return;
                    continue;

                case '!':
                    parseMarkupDeclaration();
                    continue;

                default:
                    // Anything else after '<', such as '?' or a digit, is treated as text.
                    if (!(ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z'))
                        continue;

                    // Must be an element open-tag
                    idx--;
                    int start = idx - 1;
                    String s = parseTagName();
                    parseElementAttributes();
                    // A tag ending in '/' leaves its '>' unread, and the next text scan eats both
                    // characters.
                    boolean empty = peek() == '/' || emptyTags.contains(s);
                    if (idx < html.length() && html.charAt(idx) == '>')
                        idx++;

                    if (s.equals("script") || s.equals("style")) {
                        // The end tag is matched in any case, as s was lower-cased.
                        int x = idx;
                        // Finds the next "</" followed by the tag name in any case, stepping past
                        // each "</" that misses. For <script>, "</b>" is passed and "</SCRIPT >"
                        // matches.
                        while ((x = html.indexOf("</", x)) >= 0 && !html.regionMatches(true, x + 2, s, 0, s.length()))
                            x += 2;
                        // With no end tag, the rest of the input counts as the body and the scan
                        // stops.
                        if (x < 0) {
                            ln("Didn't find end-tag for <" + s + ">");
                            idx = html.length();
                            continue;
                        }
                        idx = x + 2 + s.length();
                        skipWhitespace();
                        if (peek() == '>')
                            idx++;
                        continue; // Open-tag with content removed.
                    }

                    if (!empty)
                        stack.add(new StackElement(s));
            }
        }
    }

    /**
     * Called with idx just after "</". Entries whose priority is at or above the closing tag's are
     * popped, stopping after one of equal priority; a lower one on top stops it. Example: </td>
     * (3) over table (2) pops nothing, while </table> over table, td, td pops all three.
     */
    private void parseElementCloseTag() {
        int start = idx - 2;
        skipWhitespace(); // Just accept white-space if you really must.
        String s = parseTagName();

        // Skip extra non-standard stuff.
        while (idx < html.length() && html.charAt(idx) != '>')
            ++idx;
        ++idx;

        // Void tags never enter the stack, so their close tags pop nothing.
        if (emptyTags.contains(s))
            return;

        StackElement se = new StackElement(s);

        // Pop open elements until one with the same close priority has been removed.
        while (true) {
            if (stack.isEmpty())
                return;
            int p = stack.get(stack.size() - 1).closePriority;
            if (p < se.closePriority)
                return;
            stack.remove(stack.size() - 1);
            if (p == se.closePriority)
                return;
        }
    }

    /**
     * Called with idx just after "<!". Any other declaration runs up to the next '>' but not past
     * it, and the next text scan consumes it.
     */
    private void parseMarkupDeclaration() {
        int start = idx - 2;

        // CDATA?
        if (peek() == '[' && html.substring(idx).startsWith("[CDATA[")) {
            int x = html.indexOf("]]>", idx);
            if (x < 0) {
                ln("Didn't find end of <![CDATA[");
                idx = html.length();
                return;
            }
            idx = x + 3;
            return;
        }

        // Comment?
        if (peek() == '-' && peek(1) == '-') {
            idx += 2;
            while (true) {
                if (idx >= html.length()) {
                    // An unterminated comment leaves idx three past the end, which parseSubTree
                    // clamps.
                    idx += 3;
                    return; // Won't complain.
                }
                if (peek() == '-' && peek(1) == '-' && peek(2) == '>') {
                    idx += 3;
                    return;
                }
                ++idx;
            }
        }

        // Something else - accept anything.
        while (idx < html.length() && peek() != '>')
            ++idx;
    }

    /**
     * Reads a lower-cased name up to '>', '/' or whitespace; the name is empty for "</>".
     */
    private String parseTagName() {
        skipWhitespace();

        StringBuilder sb = new StringBuilder();
        while (idx < html.length()) {
            char ch = html.charAt(idx);
            if (ch == '>' || ch == '/' || Character.isWhitespace(ch))
                break;
            ++idx;
            sb.append(Character.toLowerCase(ch));
        }
        return sb.toString();
    }

    /**
     * Stops at '/' or '>' outside values. A value quoted after '=' may contain either one, an
     * unquoted value may contain '/'.
     */
    private void parseElementAttributes() {
        while (idx < html.length()) {
            char ch = html.charAt(idx);
            if (ch == '/' || ch == '>')
                return;
            ++idx;
            if (ch != '=')
                continue;
            skipWhitespace();
            if (idx >= html.length())
                break;
            ch = html.charAt(idx++);
            if (ch != '\'' && ch != '"') {
                // An unquoted value, such as href=/a/b, runs to whitespace or '>'.
                while (idx < html.length() && html.charAt(idx) != '>' && !Character.isWhitespace(html.charAt(idx)))
                    ++idx;
                continue;
            }
            while (idx < html.length()) {
                if (html.charAt(idx) == ch)
                    break;
                ++idx;
            }
            // Steps past the closing quote, or past the end when it is missing.
            ++idx;
        }
    }

    private void skipWhitespace() {
        while (idx < html.length()) {
            char ch = html.charAt(idx);
            if (!Character.isWhitespace(ch))
                break;
            ++idx;
        }
    }

    private char eat() {
        char ch = peek();
        ++idx;
        return ch;
    }

    private char peek() {
        // Past the end this returns ' ', so callers see the end as whitespace and need their own
        // length checks.
        return idx < html.length() ? html.charAt(idx) : ' ';
    }

    private char peek(int delta) {
        int x = idx + delta;
        return x >= 0 && x < html.length() ? html.charAt(x) : ' ';
    }

    static Set<String> makeSet(@NotNull String list) {
        Set<String> set = new HashSet<String>();
        for (String s : StringUtils.splitByChar(list, ','))
            set.add(s);
        return Collections.unmodifiableSet(set);
    }

    /**
     * Void elements: never pushed, and their close tags are ignored.
     */
    static final Set<String> emptyTags = makeSet("area,base,basefont,br,col,frame,hr,img,input,isindex,link,meta,param");

    private static void addClosePriority(int level, @NotNull String names, @NotNull Map<String, Integer> map) {
        for (String s : StringUtils.splitByChar(names, ','))
            map.put(s, level);
    }

    /**
     * Maps a tag to its close priority; a smaller number is an outer level that closes everything
     * above it on the stack.
     */
    static final Map<String, Integer> closePriorityMap;
    static final int defaultClosePriority;
    static {
        Map<String, Integer> map = new HashMap<String, Integer>();

        int p = 0;
        ++p;
        addClosePriority(p, "form", map);
        ++p;
        addClosePriority(p, "table", map);
        ++p;
        addClosePriority(p, "td,th", map);
        ++p;
        addClosePriority(p, "div,p", map);

        // Unlisted tags get 5, between div/p (4) and span/nobr (6). The full ladder is form 1,
        // table 2, td/th 3, span/nobr 6, b/font/i 7.
        defaultClosePriority = ++p;

        ++p;
        addClosePriority(p, "span,nobr", map);
        ++p;
        addClosePriority(p, "b,font,i", map);

        closePriorityMap = Collections.unmodifiableMap(map);
    }

    /**
     * Holds an open element and fixes its close priority when created.
     */
    static class StackElement {
        final String tag;
        final int closePriority;

        StackElement(String tag) {
            this.tag = tag;
            Integer p = closePriorityMap.get(tag);
            closePriority = p != null ? p : SimpleHtmlParser.defaultClosePriority;
        }
    }

    /**
     * Test routine.
     */
    public static void main(String [] args) {
        try {
            StringBuilder sb = new StringBuilder();
            Reader r = new InputStreamReader(System.in);
            int x;
            while ((x = r.read()) >= 0)
                sb.append((char)x);

            Logger logger = new DatePrefixedLogger();
            logger.ln("Read " + sb.length() + " chars input.");
            SimpleHtmlParser shp = new SimpleHtmlParser(logger, sb.toString(), 0);
            String s = shp.parseSubTree();

            System.err.print("SUBTREE: {{{");
            System.out.print(s);
            System.out.flush();
            System.err.println("}}}");

        } catch (Exception ex) {
            System.err.println("Got exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
