/*
 * Walks a compiled path program over a DOM tree by depth-first recursion. execute starts the first
 * component on the context element, and the iteration helpers are called back from PathBase
 * methods for each element reached. An element that passes every component's test through to the
 * last one is collected according to the Interest chosen at construction. currentComponentIndex is
 * mutable shared state, so one runtime runs one traversal at a time. Results are never cleared by
 * execute, so repeated calls add to the same lists and count.
 */
package dk.brivinor.lib.foundation.xml.xpath;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class PathRuntime {
    final Interest interest;
    final PathProgram program;
    /**
     * Index into program.paths of the component currently being applied; it rises as the walk
     * descends and falls back as it returns.
     */
    private int currentComponentIndex;

    /**
     * Created lazily, so it stays null when nothing was collected; the same applies to
     * elementResult.
     */
    List<String> stringResult;
    List<Element> elementResult;
    int matchCount;

    /** The type of result we are after using the given PathProgram */
    enum Interest { Element, String, Count }

    public PathRuntime(PathProgram program, Interest interest) {
        this.program = program;
        this.interest = interest;
    }

    //==========================================================================
    //
    //  Operation
    //

    public void execute(Element contextElement) throws SAXException {
        currentComponentIndex = 0;
        // An empty program collects nothing and leaves any earlier results as they are.
        if (program.paths.length == 0) return; // Degenerate case
        program.paths[currentComponentIndex].execute(this, contextElement);
    }

    //==========================================================================
    //
    //  ITERATION HELPERS
    //
    //  PathProgram calls here through the methods of PathBase
    //

    public void executeNextPathBase(PathBase currentComponent, Element currentElement) throws SAXException {
        // A null test lets every element through; otherwise a null or empty result rejects it.
        if (currentComponent.test != null) {
            // Skip this element unless the test evaluates to true
            String s = currentComponent.test.evaluate(this, currentElement);
            if (!stringToBoolean(s)) {
                return;
            }
        }
        // The last component has no successor, so reaching it means the element matched.
        if (isLastComponent()) {
            collectElement(currentElement);
            return;
        }
        // The decrement after the recursive call restores this component's index for the next
        // element it visits. With three components the index goes 0, 1, 2, and matches are
        // collected at 2, before it returns to 1.
        currentComponentIndex++;
        program.paths[currentComponentIndex].execute(this, currentElement);
        currentComponentIndex--;
    }

    public boolean isLastComponent() {
        return currentComponentIndex == program.paths.length - 1;
    }

    public void collectElement(Element e) throws SAXException {
        switch (interest) {
            case Count:
                matchCount++;
                return;
            case String:
                // With a String interest an element contributes its node data, and null or empty
                // data is skipped.
                String s = XmlArgs.getOptNodeData(e);
                if (s != null && !s.isEmpty()) doCollectString(s);
                return;
            case Element:
                if (elementResult == null) elementResult = new ArrayList<Element>();
                elementResult.add(e);
                return;
            default:
                throw new SAXException("Invalid interest = " + interest);
        }
    }

    public void collectString(String s) throws SAXException {
        switch (interest) {
            case Count:
                matchCount++;
                return;
            case String:
                doCollectString(s);
                return;
            case Element:
                // Strings cannot satisfy a request for elements, so this is reported as an error.
                throw new SAXException("Collected string when interested in elements!");
            default:
                throw new SAXException("Invalid interest = " + interest);
        }
    }

    private void doCollectString(String s) {
        if (stringResult == null) stringResult = new ArrayList<String>();
        stringResult.add(s);
    }
    
    /**
     * Any non-empty string counts as true, so "false" and "0" both pass a test.
     */
    public static boolean stringToBoolean(String s) {
    	return s != null && !s.isEmpty();
    }

}
