/*
 * Declares an annotation for methods and fields, kept at runtime, holding value, id, class-name
 * and tag lists plus a warning flag.
 */
package org.eldalix.annotation.attribute.content;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.METHOD, ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface AHref {
	String[] value() default {};
	String[] id() default {};
	String[] className() default {};
	String[] tag() default {};
	// Defaults to true, so leaving it out keeps the warning on.
	boolean warnIfUnused() default true;

}
