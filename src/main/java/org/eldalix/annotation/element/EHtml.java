package org.eldalix.annotation.element;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so reflection can read it; allowed on methods and fields only.
 */
@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.METHOD, ElementType.FIELD})
public @interface EHtml {
	String[] value() default {};
	/**
	 * Specifies the possible IDs that this can operate on.
	 */
	String[] id() default {};
	String[] className() default {};
	String[] tag() default {};
	/**
	 * Warn when the tags named here are not present in the template
	 */
	boolean warnIfUnused() default true;
}
