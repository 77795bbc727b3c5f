package com.obvivio.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark code that shall be possibly rewritten.
 * 
 * Annotate an annotation type or field.
 */
@Target(value = { ElementType.ANNOTATION_TYPE, ElementType.FIELD })
@Retention(value = RetentionPolicy.SOURCE)
public @interface TodoWarning
{
    String value();
}
