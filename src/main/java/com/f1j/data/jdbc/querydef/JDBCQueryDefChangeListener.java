package com.f1j.data.jdbc.querydef;

/**
 * Is told of each change made to a JDBC query def: its tables, columns, joins and fields, and
 * the query as a whole.
 */
public interface JDBCQueryDefChangeListener {

    void tableAdded(TableReference table);

    void tableRemoved(TableReference table);

    void tableUpdated(TableReference table);

    void columnUpdated(ColumnReference column);

    void joinConditionAdded(JoinCondition joinCondition);

    void joinConditionRemoved(JoinCondition joinCondition);

    void joinConditionUpdated(JoinCondition joinCondition);

    void fieldAdded(QueryField field);

    void fieldRemoved(QueryField field);

    void fieldMoved(QueryField field);

    void fieldUpdated(QueryField field);

    void tableSynchronized(TableReference table);

    void procedureSynchronized(ProcedureReference procedureReference);

    void queryModified();
}
