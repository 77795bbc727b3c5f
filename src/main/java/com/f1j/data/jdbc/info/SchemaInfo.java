package com.f1j.data.jdbc.info;

/**
 * This is an interface to the information about a particular schema.
 */
public interface SchemaInfo {

    /**
     * Returns the (non-qualified) name of this schema gained in the same fashion as
     * DatabaseMetaData.getSchemas()
     * 
     * @return the (non-qualified) name of this schema
     */
    public String getName();

    /**
     * Gets the complete name for this schema
     */
    public String getQualifiedName();

    /**
     * Gets the catalog that this schema belongs to
     */
    public CatalogInfo getCatalog();
}
