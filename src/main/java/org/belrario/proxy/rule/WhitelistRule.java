/*
 * Rule of type Whitelist that adds no behaviour of its own: the constructor hands every argument
 * to AbstractRule together with RuleType.Whitelist. toString writes the base class's matching text
 * inside "Whitelist{...}" and puts the filter name after the closing brace.
 */
package org.belrario.proxy.rule;

import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import org.jetbrains.annotations.NotNull;

public class WhitelistRule extends AbstractRule {

    //--------------------
    // CONSTRUCTORS
    //--------------------------------------

    public WhitelistRule(boolean isPreview, int filterId,
            @NotNull String filterName, @NotNull XmlArgs xa) throws Exception {
        super(isPreview, filterId, filterName, xa,
                RuleType.Whitelist);
    }


    //--------------------
    // METHODS
    //--------------------------------------

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("Whitelist{");
        super.toStringMatching(sb);
        sb.append("}");
        super.appendFilterName(sb);
        return sb.toString();
    }

} // class WhitelistRule
