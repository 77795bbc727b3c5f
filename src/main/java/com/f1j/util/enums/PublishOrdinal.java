package com.f1j.util.enums;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This annotation instructs the enum processing code to publish a published ordinal that can be different from an
 * enum's {@link Enum#ordinal()}.
 *
 * <p>The {@code valueOf} behavior of an enum can be overridden or extended with the Adaptor Pattern implemented 
 * here.  Note that the {@link Enum#ordinal()} itself can't be altered, as {@link Enum#compareTo(Enum)} won't work.  
 * Both EnumClassAdapter and EnumAdapterMap provide a number of useful ways to lookup an {@link EnumAdapter} from
 * its published ordinal, published name, or enum value.</p>
 * 
 * <p>Published ordinals can be sparse, dense, or in any order, but must not be duplicated within an enum class.
 * Looking up a published ordinal that no enum instance publishes throws an {@link EnumAdapterException}.</p>
 * 
 * @see PublishName
 * @see UnpublishName
 * @see IntentionalOrder
 */
@Target ({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)

public @interface PublishOrdinal
{
    /**
     * The published ordinal 
     */
    int value();
}
