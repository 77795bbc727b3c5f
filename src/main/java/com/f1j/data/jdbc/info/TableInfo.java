package com.f1j.data.jdbc.info;

/**
 * This is an interface to the information about a particular table.
 */
public interface TableInfo {

    /**
     * Returns the (non-qualified) name of this table
     * 
     * @return the (non-qualified) name of this table
     */
    public String getName();

    /**
     * Gets the complete name for this table
     */
    public String getQualifiedName();

    /**
     * Gets the schema that this table belongs to
     */
    public SchemaInfo getSchema();

    /**
     * Describes the type of table. This is simply a String returned by
     * DataBaseMetaData.getTables(). Typical types are "TABLE", "VIEW", etc.
     * Returns an empty string if the type is unknown.
     */
    public String getType();

    /**
     * Gets comments about this table. If none, returns an empty string.
     */
    public String getRemarks();
}
