package com.f1j.data.query;

import com.f1j.util.F1Exception;

/**
 * Thrown when a result listener is added that the result of the query cannot serve.
 */
public class UnsupportedListenerException extends F1Exception
{
    public UnsupportedListenerException()
    {
        super((short) 76);
    }
}
