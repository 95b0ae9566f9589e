/*
 * Declares a marker annotation with no attributes for methods and fields, retained at runtime so
 * reflection can find it.
 */
package org.eldalix.annotation.global;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD}) @Retention(RetentionPolicy.RUNTIME)
public @interface TOverrides {
}
