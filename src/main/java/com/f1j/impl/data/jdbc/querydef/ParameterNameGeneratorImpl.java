/*
 * Builds parameter names scoped to a data source and data set fixed at construction, joining them
 * with the parameter name and turning every character other than a letter, digit or underscore
 * into an underscore.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.querydef.ParameterNameGenerator;

public class ParameterNameGeneratorImpl implements ParameterNameGenerator
{
    private final String m_dataSourceName;
    private final String m_dataSetName;
    
    ParameterNameGeneratorImpl (final String dataSourceName, final String dataSetName)
    {
        m_dataSourceName = dataSourceName;
        m_dataSetName = dataSetName;
    }

    @Override
    public String getNormalizedName (final String paramName)
    {
        final String queryName = m_dataSourceName + "_" + m_dataSetName + "_" + paramName;
        String testName = queryName;
        // Each replace swaps every copy of that character at once and keeps the length, so the
        // indexes stay aligned; for example, source "my-db", set "s1" and param "p.x" give
        // "my_db_s1_p_x".
        for (int i = 0; i < queryName.length (); i++)
        {
            if (!Character.isLetterOrDigit (testName.charAt (i)) && testName.charAt (i) != '_')
                testName = testName.replace (queryName.charAt (i), '_'); //Just replace everything that is not a letter+digit or _ to avoid illegal params in sql
        }
        return testName;
    }

}
