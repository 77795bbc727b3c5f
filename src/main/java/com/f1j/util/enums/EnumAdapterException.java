package com.f1j.util.enums;

/** An exception intended to capture one of several types of errors that might occur in this framework.
 * 
 * @see EnumAnnotationError
 */
public class EnumAdapterException extends RuntimeException
{
    EnumAdapterException(String s)
    {
        super(s);
    }
}
