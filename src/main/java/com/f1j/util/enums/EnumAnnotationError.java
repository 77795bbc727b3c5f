package com.f1j.util.enums;

/** A runtime error indicating that an enum annotation is invalid.
 * 
 *  <p>Specifically, when the adapter for a given enum class is constructed, the class is processed to look for
 *  conflicts (e.g., multiple instances publish overlapping ordinals), non-public enum classes, and so forth.  Misused
 *  annotations are called out with this error.  Like other {@link Error} subclasses, it's not intended for client code
 *  to catch these errors, but catching {@link Error} or {@link Throwable} at a high level of the call stack and
 *  providing a meaningful diagnostic might lead to fast resolution if unexpected user input causes this error.</p>
 * 
 * @see EnumAdapterMap
 * @see EnumAdapter
 * @see EnumClassAdapter
 *
 */
public class EnumAnnotationError extends Error
{
    EnumAnnotationError(String s)
    {
        super(s);
    }
}
