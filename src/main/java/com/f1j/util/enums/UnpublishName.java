package com.f1j.util.enums;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This annotation instructs the enum processing code to suppress publishing a name (whether published by the enum
 * itself, or custom published with an annotation).
 *
 * <p>Note that the {@code valueOf} behavior of an enum can be overridden or extended with the Adaptor Pattern 
 * implemented here.  Both {@link EnumClassAdapter} and {@link EnumAdapterMap} provide a number of useful ways to 
 * lookup an EnumAdapter from its published ordinal, published name, or enum value.</p>
 * 
 * <p>This annotation may not be applied to an enum instance that also set a custom name using the 
 * {@link PublishName} annotation.  Otherwise, this annotation suppresses the {@link EnumAdapter#getPublishedName()}
 * regardless of whether the enum instance normally has a name through the {@link Enum#name()} mechanism.</p>
 * 
 * @see PublishName
 * @see PublishOrdinal
 * @see IntentionalOrder
 */
@Target ({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)

public @interface UnpublishName
{
}
