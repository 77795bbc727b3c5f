package com.f1j.util;

/**
 * Thrown when a name is invalid.
 */
public class InvalidNameException extends InvalidArgumentException
{
    /** the general case */
    public static final F1Exception.EType eGeneric = new F1Exception.EType(Resources.class, Resources.rscErrorInvalidName, (short) 31);
    /** the defined name is invalid */
    public static final F1Exception.EType eInvalidDefinedName = new F1Exception.EType(Resources.class, Resources.rscInvalidDefinedNameException, (short) 31);

    /**
     * Constructs the exception with the general type.
     */
    public InvalidNameException()
    {
        super(eGeneric);
    }

    /**
     * Constructs the exception with the given type.
     * @param type the reason for this exception
     */
    public InvalidNameException(F1Exception.EType type)
    {
        super(type);
    }

    /**
     * Constructs the exception with the given type and the arguments of its message.
     * @param type the reason for this exception
     * @param args the strings put into the message
     */
    public InvalidNameException(F1Exception.EType type, String[] args)
    {
        super(type, args);
    }
}
