/*
 * Declares a runtime-visible type annotation holding a file name, a fragment name, a
 * child-fragment flag and a template name; the strings default to empty and the flag to false.
 */
package org.eldalix.annotation.global;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface TCompile {
	String filename() default "";
	String fragment() default "";
	boolean fragmentChilds() default false;
	/**
	 * the template name compiled to
	 */
	String tpname() default "";
}
