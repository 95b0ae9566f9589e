package org.eldalix.annotation.flowControl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The only annotation among these that may sit on types as well as on methods and fields.
 */
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD}) @Retention(RetentionPolicy.RUNTIME)
public @interface EZap {
	String[] value() default {};
	String[] id() default {};
	String[] className() default {};
	String[] tag() default {};
	/**
	 * Warn when the tags named here are not present in the template
	 */
	boolean warnIfUnused() default true;
}
