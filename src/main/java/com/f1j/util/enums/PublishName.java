package com.f1j.util.enums;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This annotation instructs the enum processing code to publish the annotation's string as an alternative to
 * the value that the enum exposes through {@link Enum#name()}.
 *
 * <p>As a practice, the annotation's argument is typically identical to the enum's {@link Enum#name()} value, but
 * with different case (e.g., upper case for {@link Enum#name()} and lower case for the published name).</p>
 *
 * <p>The {@code valueOf} behavior of an enum can be overridden or extended with the Adaptor Pattern implemented here.
 * Note that the {@link Enum#name()} itself can't be altered, as {@link Enum#valueOf(Class, String)} won't work.  Both
 * EnumClassAdapter and EnumAdapterMap provide a number of useful ways to lookup an {@link EnumAdapter} from its
 * published ordinal, published name, or enum value.</p>
 * 
 * <p>This annotation may not be applied to an enum instance in the same enum class as another instance with a
 * same name, either inherent to the enum ({@link Enum#name()}) or custom (another {@link PublishName} annotation on
 * the same enum class).</p>
 *
 *
 * @see PublishOrdinal
 * @see UnpublishName
 * @see IntentionalOrder
 */
@Target ({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)

public @interface PublishName
{
    /**
     * The published name.
     */
    String value();
}
