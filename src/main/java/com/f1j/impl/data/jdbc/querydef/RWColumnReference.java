package com.f1j.impl.data.jdbc.querydef;

/**
 * Read-write view of a column reference. QueryFieldImpl adjusts the reference count when a field
 * is pointed at the column, and again when the field releases it or is killed.
 */
public interface RWColumnReference {

    /**
     * Returns the name of the column.
     * 
     * @return name the column name
     */
    String getName();

    /**
     * Returns the reference count to the column.
     * 
     * @return referenceCount the current reference count
     */
    int getReferenceCount();

    /**
     * Returns the SQL data type of this column.
     * 
     * @return type the SQL type
     */
    int getSQLType();

    /**
     * Returns the SQL type name.
     * 
     * @return The SQLTypeName
     */
    String getSQLTypeName();

    /**
     * Returns the SQL data precision of this column.
     * 
     * @return precision the precision
     */
    int getSQLPrecision();

    /**
     * Returns the SQL data scale of this column.
     * 
     * @return scale the scale
     */
    int getSQLScale();

    /**
     * Returns any available remark associated with the column.
     */
    String getSQLRemarks();

    /**
     * Whether this column is part of the primary key.
     * 
     * @return true if this column is part of the primary key, otherwise false
     */
    boolean isPrimaryKey();

    /**
     * Sets whether this column is valid.
     * 
     * @param valid true if this column is valid, otherwise false
     */
    void setValid(boolean valid);

    /**
     * Whether this column is valid.
     * 
     * @return true if this column is valid, otherwise false
     */
    boolean isValid();

    /**
     * Returns the table to which this column belongs.
     * 
     * @return the table
     */
    RWTableReference getTable();
}
