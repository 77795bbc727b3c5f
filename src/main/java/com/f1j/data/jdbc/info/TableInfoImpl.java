/*
 * Holds one table's name, type and remarks with its owning schema, and derives the qualified name
 * from that schema on each call, so the full name is built bottom-up through schema and then
 * catalog.
 */
package com.f1j.data.jdbc.info;

import com.f1j.util.StringHelpers;

/**
 * Stores basic table info
 */
class TableInfoImpl implements TableInfo {

    private SchemaInfo m_schemaInfo;
    private String m_name;
    private String m_type;
    private String m_remarks;

    /**
     * schemaInfo must not be null, because getQualifiedName calls it; name, type and remarks each
     * pass through StringHelpers.toEmptyIfPossible first.
     */
    TableInfoImpl(SchemaInfo schemaInfo, String name, String type,
            String remarks) {
        m_schemaInfo = schemaInfo;
        m_name = StringHelpers.toEmptyIfPossible(name);
        m_type = StringHelpers.toEmptyIfPossible(type);
        m_remarks = StringHelpers.toEmptyIfPossible(remarks);
    }

    @Override
    public SchemaInfo getSchema() {
        return m_schemaInfo;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public String getQualifiedName() {
        // The dot is added only when the schema's qualified name is not empty. Schema "cat.dbo" and table "orders"
        // give "cat.dbo.orders".
        String schemaName = m_schemaInfo.getQualifiedName();
        if (schemaName.isEmpty()) {
            return m_name;
        }
        return schemaName + "." + m_name;
    }

    @Override
    public String getType() {
        return m_type;
    }

    @Override
    public String getRemarks() {
        return m_remarks;
    }

    @Override
    public String toString() {
        // Shows the unqualified name only, not the dotted one.
        return getName();
    }

}
