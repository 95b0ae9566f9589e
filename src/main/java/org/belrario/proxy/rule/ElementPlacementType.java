/*
 * Names where an element goes in a page: at the start or end of the head or the body.
 */
package org.belrario.proxy.rule;

import org.jetbrains.annotations.Nullable;

public enum ElementPlacementType {

    HeadStart,
    HeadEnd,
    BodyStart,
    BodyEnd,

    ;

    public static ElementPlacementType fromXmlValue(
            @Nullable String v) throws IllegalArgumentException {
        // A missing placement means body end; any unknown value throws.
        if (v == null || v.equals("body-end"))
            return BodyEnd;
        if (v.equals("head-start"))
            return HeadStart;
        if (v.equals("head-end"))
            return HeadEnd;
        if (v.equals("body-start"))
            return BodyStart;
        throw new IllegalArgumentException("Invalid placement='" + v + "'");
    }
}
