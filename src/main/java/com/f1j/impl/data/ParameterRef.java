package com.f1j.impl.data;

import com.f1j.data.jdbc.querydef.ExternalParameter;

/**
 * Interface used to store SQL parameter information parsed from a Parameter Reference.
 * This information is contained in the definition of a Parameter Query table.
 *
 */
public interface ParameterRef
{
    /**
     * Returns the parameter reference name (as defined in the query spec as ":ParamRef")
     *
     * @return the name of the parameter.
     */
    public String getName();

    /**
     * returns the type of the parameter in SQL terms (eg. VARCHAR)
     *
     * @return the parameter type.
     */
    public int getSQLType();

    /**
     * returns the name of the parameter type
     *
     * @return the parameter type name.
     */
    public String getSQLTypeName();

    /**
     * The ExternalParameter associated with this reference, returned alongside its SQL type and
     * name.
     */
    public ExternalParameter getExternalParameter();

    /**
     * Nullability is returned as a short code, not as a boolean.
     */
    public short getNullable();

    /**
     * The default value is returned as a String, whatever getSQLType reports.
     */
    public String getDefaultValue();

}
