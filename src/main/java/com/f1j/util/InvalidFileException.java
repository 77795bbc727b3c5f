package com.f1j.util;

/**
 * Thrown when a file cannot be read or written because its contents are invalid.
 */
public class InvalidFileException extends F1Exception
{
    /** the general case */
    public static final F1Exception.EType eGeneric = new F1Exception.EType(Resources.class, Resources.rscInvalidFileException, (short) 12);
    /** the file holds features that cannot be read */
    public static final F1Exception.EType eContainsUnsupportedFeatures = new F1Exception.EType(Resources.class, Resources.rscContainsUnsupportedFeatures, (short) 45);

    /**
     * Constructs the exception with the general type.
     */
    public InvalidFileException()
    {
        super(eGeneric);
    }

    /**
     * Constructs the exception with the given type.
     * @param type the reason for this exception
     */
    public InvalidFileException(F1Exception.EType type)
    {
        super(type);
    }

    /**
     * Constructs the exception for the given cause.
     * @param cause the exception that made the file unreadable
     */
    public InvalidFileException(Throwable cause)
    {
        super(cause);
    }
}
