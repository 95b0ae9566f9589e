package org.eldalix.annotation.flowControl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike the member-level annotations, this applies only to types and is read at runtime.
 */
@Target(ElementType.TYPE) @Retention(RetentionPolicy.RUNTIME)
public @interface EScopeTag {
	String[] value() default {};
	String[] id() default {};
	String[] className() default {};
	String[] tag() default {};
	/**
	 * Warn when the tags named here are not present in the template
	 */
	boolean warnIfUnused() default true;
}
