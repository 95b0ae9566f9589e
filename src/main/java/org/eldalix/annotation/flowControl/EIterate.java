package org.eldalix.annotation.flowControl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.eldalix.annotation.global.NotSpecified;

@Target({ElementType.METHOD, ElementType.FIELD}) @Retention(RetentionPolicy.RUNTIME)
public @interface EIterate {
	String[] value() default {};
	String[] id() default {};
	String[] className() default {};
	String[] tag() default {};
	/**
	 * Warn when the tags named here are not present in the template
	 */
	boolean warnIfUnused() default true;
	// NotSpecified is the default because an annotation member cannot default to null; it marks
	// that no scope was given.
	Class<?> scope() default NotSpecified.class;
}
