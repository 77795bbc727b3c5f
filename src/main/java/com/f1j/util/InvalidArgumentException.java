package com.f1j.util;

/**
 * Thrown when a method is passed an argument it cannot accept.
 */
public class InvalidArgumentException extends F1Exception
{
    /** the general case */
    public static final F1Exception.EType eGeneric = new F1Exception.EType(Resources.class, Resources.rscIllegalArgumentException, (short) 2);
    /** the string is too long */
    public static final F1Exception.EType eStringTooLong = new F1Exception.EType(Resources.class, Resources.rscIllegalArgumentStringTooLong, (short) 25);

    /**
     * Constructs the exception with the general type.
     */
    public InvalidArgumentException()
    {
        super(eGeneric);
    }

    /**
     * Constructs the exception with the given type.
     * @param type the reason for this exception
     */
    public InvalidArgumentException(F1Exception.EType type)
    {
        super(type);
    }

    /**
     * Constructs the exception with the given type and the arguments of its message.
     * @param type the reason for this exception
     * @param args the strings put into the message
     */
    public InvalidArgumentException(F1Exception.EType type, String[] args)
    {
        super(type, args);
    }

    /**
     * Constructs the exception with the given message.
     * @param message the message already in the user's language
     */
    public InvalidArgumentException(String message)
    {
        super(message);
    }
}
