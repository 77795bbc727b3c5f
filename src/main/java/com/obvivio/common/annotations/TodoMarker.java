package com.obvivio.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark a user-defined Annotation as a TODO.
 * 
 * Use this annotation to annotate your Annotation. Annotations marked this way
 * should be found by annotation processing and find annotated fields, methods
 * and classes.
 */
@Retention(value = RetentionPolicy.SOURCE)
@Target(value = ElementType.ANNOTATION_TYPE)
public @interface TodoMarker
{
    String value() default "Open todo item";
}
