/*
 * Holds the ordered path components of a compiled program and prints each one to stderr with its
 * index for debugging.
 */
package dk.brivinor.lib.foundation.xml.xpath;

import org.xml.sax.SAXException;

public final class PathProgram {
    PathBase[] paths;
    public int numTimesExecuted;

    public void debugDump() throws SAXException {
        System.err.println("Debug dump of PathCompiler result tree:");
        for (int i=0; i < paths.length; i++) {
            paths[i].debugDump("  " + i + ": ");
        }
        System.err.println("=============================\n");
    }

}
