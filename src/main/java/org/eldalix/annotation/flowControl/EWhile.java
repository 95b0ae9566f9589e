package org.eldalix.annotation.flowControl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Methods only, unlike EIf, which also takes fields. The inverse flag defaults to false.
 */
@Target(ElementType.METHOD) @Retention(RetentionPolicy.RUNTIME)
public @interface EWhile {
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
