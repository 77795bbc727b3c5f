package com.obvivio.data.factory;

import com.obvivio.oda.IResultSet;

/**
 * A result set of an Oda 1.x driver's statement.
 */
public interface AcOdaResultSet extends IResultSet
{
}
