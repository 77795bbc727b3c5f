package com.f1j.data.query;

import com.f1j.util.F1Exception;
import com.f1j.util.InvalidArgumentException;

/**
 * Thrown when a value given to a query is out of its range.
 */
public class InvalidValueException extends InvalidArgumentException
{
    /** The priority of a query is outside 1 to 1000. */
    public static final F1Exception.EType INVALID_PRIORITY_VALUE = InvalidArgumentException.eGeneric;

    public InvalidValueException(F1Exception.EType type)
    {
        super(type);
    }
}
