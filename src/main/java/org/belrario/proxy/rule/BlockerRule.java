/*
 * A rule of type Blocker; AbstractRule reads all the matching fields, and this class adds only a
 * debug string.
 */
package org.belrario.proxy.rule;

import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import org.jetbrains.annotations.NotNull;

/**
 * A blocker rule.
 */
public class BlockerRule extends AbstractRule {

    /**
     * Constructor.
     */
    public BlockerRule(boolean isPreview, int filterId, @NotNull String filterName, @NotNull XmlArgs xa) throws Exception {
        super(isPreview, filterId, filterName, xa, RuleType.Blocker);
    }

    /**
     * Return debug string.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("Block{");
        // Writes the priority, the mobile flag and the host, path and query parts, separated by
        // ';'.
        toStringMatching(sb);
        sb.append("}");
        appendFilterName(sb);
        return sb.toString();
    }
}
