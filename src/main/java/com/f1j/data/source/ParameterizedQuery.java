package com.f1j.data.source;

import com.f1j.util.F1Exception;

/**
 * A Query whose text has parameters, given by their place in the text.
 */
public interface ParameterizedQuery extends Query
{
    /**
     * Sets the parameter at index item to newValue, with the SQL type given.
     */
    public void setParameter(int item, int type, String newValue) throws F1Exception;
}
