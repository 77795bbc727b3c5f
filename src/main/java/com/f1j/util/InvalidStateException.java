package com.f1j.util;

/**
 * Thrown when an object is not in a state in which the requested operation can be done.
 */
public class InvalidStateException extends F1Exception
{
    /** the general case */
    public static final F1Exception.EType eGeneric = new F1Exception.EType(Resources.class, Resources.rscIllegalStateException, (short) 1);

    /**
     * Constructs the exception with the general type.
     */
    public InvalidStateException()
    {
        super(eGeneric);
    }

    /**
     * Constructs the exception with the given type.
     * @param type the reason for this exception
     */
    public InvalidStateException(F1Exception.EType type)
    {
        super(type);
    }

    /**
     * Constructs the exception with the given type and cause.
     * @param type the reason for this exception
     * @param cause the exception that led to this one
     */
    public InvalidStateException(F1Exception.EType type, Throwable cause)
    {
        super(type, cause);
    }
}
