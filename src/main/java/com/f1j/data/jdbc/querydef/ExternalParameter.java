package com.f1j.data.jdbc.querydef;

import com.obvivio.util.DataType;

/**
 * A parameter given to a query def from outside it, such as a report parameter,
 * which criteria and stored procedure parameters can refer to by name.
 */
public interface ExternalParameter {
    DataType getType();

    String getName();

    boolean isDefaultValueSet();

    String getDefaultValue();

    boolean getAllowNullValue();

    boolean getAllowBlankValue();

    boolean isOdaParameter();
}
