/*
 * Declares SDisplayBlock, a runtime-retained method or field annotation with empty-array selector
 * elements, warnIfUnused defaulting to true and an inverse flag defaulting to false.
 */
package org.eldalix.annotation.attribute.sub;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.METHOD, ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface SDisplayBlock {
	String[] value() default {};
	String[] id() default {};
	String[] className() default {};
	String[] tag() default {};
	boolean warnIfUnused() default true;
	boolean inverse() default false;
}
