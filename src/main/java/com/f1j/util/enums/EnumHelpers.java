package com.f1j.util.enums;

/** A set of useful helper methods to facilitate common operations on enums beyond those provided by the SDK.
 *
 */
public class EnumHelpers
{
    /** Compare two {@link Enum} values based on their {@link Enum#ordinal()} values.  This is similar to
     * {@link Comparator#compare(Object, Object)} except that it treats null's like enums with a custom ordinal.
     * Passing -1 for {@code nullOrdinal} places {@code null}s first when sorted in ascending order.
     * Using {@link Integer#MAX_VALUE} would place them last when sorted in ascending order.
     *
     * @param <T>        The enum type.
     * @param e1         The first enum to compare.
     * @param e2         The second enum to compare.
     * @param nullOrdinal The ordinal value to use for {@code null}.  Using -1 is like the default {@code null} behavior
     *                   in {@link Comparator#compare(Object, Object)}, while {@link Integer#MAX_VALUE} is an easy
     *                   way to pull {@code null}s to the end of a sorted list.
     *
     * @return An integer less than, equal to, or greater that 0 exactly when the first value is less than, equal to, or
     *         greater than the second value.  Nulls are treated like an enum with ordinal {@code nullOrdinal}.  If
     *         {@code nullOrdinal} is -1 and a value is not null, this method mimics the behavior you would get if you
     *         wrote {@code Integer.compare(e1, e2)} with {@code int e1 = -1}, and so forth for other cases.
     *
     * @see Comparator#compare(Object, Object)
     */
    public static <T extends Enum<T>> int compare(T e1, T e2, int nullOrdinal)
    {
        return (e1 == null ? nullOrdinal : e1.ordinal()) -
               (e2 == null ? nullOrdinal : e2.ordinal());
    }
}
