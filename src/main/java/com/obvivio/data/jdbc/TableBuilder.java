package com.obvivio.data.jdbc;

/** Interface for building tables in different dialects. */
public interface TableBuilder {
    /** @return A create table sql statement. */
    String getCreateTable();

    /** @return A bind variable sql statement for inserting values into a table. */
    String getInsert();

    /** @return A bind variable sql statement for getting values from a table. */
    String getSelect();
}
