/*
 * Declares SCollection, a runtime-retained method or field annotation whose styles element has no
 * default, so every use must supply it; the other arrays default empty.
 */
package org.eldalix.annotation.attribute.sub;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.METHOD, ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface SCollection {
  String[] value() default {};
  String[] id() default {};
  String[] className() default {};
  String[] tag() default {};
  boolean warnIfUnused() default true;
  String[] styles();
}
