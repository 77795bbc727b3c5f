package com.f1j.util;

/**
 * Thrown when the selection does not allow the requested operation.
 */
public class SelectionException extends InvalidStateException
{
    /** the general case */
    public static final F1Exception.EType eGeneric = new F1Exception.EType(Resources.class, Resources.rscSelectionException, (short) 35);

    /**
     * Constructs the exception with the general type.
     */
    public SelectionException()
    {
        super(eGeneric);
    }

    /**
     * Constructs the exception with the given type.
     * @param type the reason for this exception
     */
    public SelectionException(F1Exception.EType type)
    {
        super(type);
    }
}
