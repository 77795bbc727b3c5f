package com.f1j.util.enums;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This annotation instructs the enum processing code to respect the ordering defined for the enum when creating
 * EnumAdapter instances.  Note that the ordering is not inherent to the enum itself, as overriding {@link Enum}'s
 * {@code ordinal()} method to implement custom ordering would create other issues (e.g., {@link Enum#compareTo(Enum)}
 * no longer respecting the order defined by {@code ordinal()}).
 * 
 * <p>This annotation fully supports enum classes where some, all, or none of the enum instances are explicitly
 * annotated with {@link PublishOrdinal} or {@link UnpublishName}.</p>
 * 
 * <p>These annotation is described by elements, each of which have default values, so the @IntentionalOrder 
 * annotation should not be parenthesized unless a non-default value is intended.</p>
 *
 * @see PublishOrdinal
 * @see PublishName
 * @see UnpublishName
 */
@Target ({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)

public @interface IntentionalOrder
{
    /** 
     * This is the starting ordinal assigned to the first element in the target enum.  For example, an ordinal base
     * of one causes the first element to have an ordinal of one, the second enum value to have an ordinal of two, etc.
     * <p>The default base is zero to mirror the behavior of {@link Enum}.</p>
     * 
     * @see PublishOrdinal
     */
    int ordinalBase() default 0;
}
