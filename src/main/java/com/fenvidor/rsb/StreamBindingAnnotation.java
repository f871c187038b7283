package com.fenvidor.rsb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to flag a field for custom serialization.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StreamBindingAnnotation {
	/**
	 * Chooses the binary form used for the flagged field.
	 */
	TypeBinding streamType();
}
