package com.f1j.data.jdbc.querydef;

/**
 * Makes the name under which a parameter of a query is known outside it.
 */
public interface ParameterNameGenerator {

    /**
     * Returns a name made of the given parameter name that can stand in SQL.
     */
    String getNormalizedName(String paramName);
}
