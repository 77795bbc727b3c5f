/*
 * Pairs a schema name with its owning catalog and builds the qualified name on each call from that
 * catalog's qualified name.
 */
package com.f1j.data.jdbc.info;

import com.f1j.util.StringHelpers;

/**
 * Stores basic schema info
 */
class SchemaInfoImpl implements SchemaInfo {

    private final CatalogInfo m_catalogInfo;
    private final String m_name;

    /**
     * myCatalog must not be null, because getQualifiedName calls it.
     */
    SchemaInfoImpl(CatalogInfo myCatalog, String name) {
        m_name = StringHelpers.toEmptyIfPossible(name);
        m_catalogInfo = myCatalog;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public String getQualifiedName() {
        // Catalog "cat" and schema "dbo" give "cat.dbo"; a null or empty catalog name gives just
        // "dbo", with no leading dot.
        String result;
        // the catalog may have no name
        String catQualName = m_catalogInfo.getQualifiedName();
        if (catQualName != null && catQualName.length() > 0) {
            result = catQualName + "." + m_name;
        } else {
            result = m_name;
        }
        return result;
    }

    @Override
    public CatalogInfo getCatalog() {
        return m_catalogInfo;
    }

    @Override
    public String toString() {
        return getName();
    }

}
