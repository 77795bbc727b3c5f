package com.f1j.util;

/**
 * Thrown when data is invalid or corrupt.
 */
public class InvalidDataException extends F1Exception
{
    /** the general case */
    public static final F1Exception.EType eGeneric = new F1Exception.EType(Resources.class, Resources.rscErrorBadArgument, (short) 2);

    /**
     * Constructs the exception with the general type.
     */
    public InvalidDataException()
    {
        super(eGeneric);
    }

    /**
     * Constructs the exception with the given type.
     * @param type the reason for this exception
     */
    public InvalidDataException(F1Exception.EType type)
    {
        super(type);
    }

    /**
     * Constructs the exception with the given type, a detail message and its cause.
     * @param type the reason for this exception
     * @param message the detail put into the type's message, or null
     * @param cause the exception that led to this one
     */
    public InvalidDataException(F1Exception.EType type, String message, Throwable cause)
    {
        super(type, cause, message == null ? null : new String[] { message });
    }
}
