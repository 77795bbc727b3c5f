package com.f1j.data.query;

import com.f1j.util.F1Exception;

/**
 * This interface represents a field which is calculated at run-time from
 * fields returned by the query engine.
 *
 */
public interface CalculatedField
{
    /**
     * Gets the name of this calculated field.
     * @return the name of this calculated field
     */
    String getName();
    /**
     * Gets the query who owns this calculated field.
     */
    DataQuery getQuery();
    /**
     * Get the current expression used to calculate the value of this field.
     * @return the expression used to calculate this field.
     */
    String getExpression();
    /**
     * Set the expression used to calculate the value of this field.
     * @param expn the expression used to calculate this field.
     * @throws F1Exception if <code>expn</code> is not a valid expression.  
     */
    void setExpression( String expn )
                        throws F1Exception;
}
