package org.eldalix.annotation.flowControl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.eldalix.annotation.global.NotSpecified;

/**
 * Methods only, not fields.
 */
@Target(ElementType.METHOD) @Retention(RetentionPolicy.RUNTIME)
public @interface EScopingWhile {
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
	/**
	 * The default is NotSpecified because annotation members cannot default to null; it means no
	 * scope was given.
	 */
	Class<?> scope() default NotSpecified.class;
}
