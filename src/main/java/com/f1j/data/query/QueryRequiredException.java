package com.f1j.data.query;

import com.f1j.util.F1Exception;

/**
 * Thrown when the metadata of a query can only be had by running it, and running it is not
 * allowed.
 */
public class QueryRequiredException extends F1Exception
{
    public QueryRequiredException()
    {
        super((short) 76);
    }
}
