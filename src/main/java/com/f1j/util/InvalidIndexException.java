package com.f1j.util;

/**
 * Thrown when an index lies outside the range of valid indices, a kind of invalid argument.
 */
public class InvalidIndexException extends InvalidArgumentException
{
    /** the general case */
    public static final F1Exception.EType eGeneric = new F1Exception.EType(Resources.class, Resources.rscErrorIndexOutOfBounds, (short) 78);

    /**
     * Constructs the exception with the general type.
     */
    public InvalidIndexException()
    {
        super(eGeneric);
    }

    /**
     * Constructs the exception with the given type.
     * @param type the reason for this exception
     */
    public InvalidIndexException(F1Exception.EType type)
    {
        super(type);
    }
}
