package com.f1j.impl.data.jdbc.querydef;

import com.f1j.util.Group;

/**
 * Always returns null, so custom SQL must be set for such queries.
 */
public class NullSQLGenerator implements SQLGenerator
{
    @Override
    public String generateSQL (final Group querySelections)
    {
        //Do nothing -- will lead to null pointer exception if anyone forgets to set custom SQL
        return null;
    }

}
