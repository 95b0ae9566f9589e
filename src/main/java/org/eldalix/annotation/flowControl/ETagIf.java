package org.eldalix.annotation.flowControl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Readable at runtime on methods and fields. Unlike ETagIfNot, it carries an inverse flag, which
 * defaults to false.
 */
@Target({ElementType.METHOD, ElementType.FIELD}) @Retention(RetentionPolicy.RUNTIME)
public @interface ETagIf {
	String[] value() default {};
	String[] id() default {};
	String[] className() default {};
	String[] tag() default {};

	/**
	 * Warn when the tags named here are not present in the template
	 */
	boolean warnIfUnused() default true;
	/**
	 * invert the result
	 */
	boolean inverse() default false;
}
