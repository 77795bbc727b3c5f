package com.f1j.ss.matrix;

import com.f1j.util.F1Exception;

/**
 * This exception is thrown to indicate that a matrix range data set is
 * invalid or corrupt.
 */
public class InvalidDataException extends com.f1j.util.InvalidDataException
{
    /**
     * The data set is corrupt or has an invalid format.
     */
    public static final F1Exception.EType eInvalidOrCorruptDataSet = new F1Exception.EType(
        Resources.class, 0x40000022);

    /**
     * Keeps the given type and cause and passes no further detail.
     */
    public InvalidDataException(F1Exception.EType type,
        Throwable cause)
    {
        super(type, null, cause);
    }
}
