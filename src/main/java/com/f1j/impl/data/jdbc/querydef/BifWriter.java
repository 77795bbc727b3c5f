package com.f1j.impl.data.jdbc.querydef;

import com.f1j.ss.BifBookWriter;
import com.f1j.ss.BifRecords;

import java.util.HashMap;

/**
 * Converts the data model of a JDBC query definition to BIF records.
 */
public class BifWriter implements BifRecords {

    // Fields.

    private com.f1j.ss.BifWriter m_writer;

    /**
     * Record layouts here must match BifReader field by field, since the reader reads positionally
     * with no field tags.
     */
    private RWJDBCQueryDef m_queryDefRW;

    /**
     * Creates an instance of the class.
     * @param writer Associated BIF writer
     * @param queryDefRW Associated JDBC query definition
     */
    public BifWriter(BifBookWriter writer, RWJDBCQueryDef queryDefRW) {
        super();
        m_writer = writer;
        m_queryDefRW = queryDefRW;
    }

    /**
     * Write the query definition.
     *
     * @throws Exception Internal error during write
     */
    public void write() throws Exception {
        writeQueryDefProps();
        
        // Custom SQL persists only the properties record, with the statement text.
        // Stored-procedure queries persist procedure and parameters instead of tables, fields,
        // joins and criteria.
        if (!m_queryDefRW.isCustomSQL()) {
            if (!m_queryDefRW.isStoredProcQuery()) {
                writeTables();
                writeColumns();  // Tables must already be defined.
                writeFields();  // Columns must already be defined.
                writeJoins();  // Columns must already be defined.
                writeCriteria();    // Query fields must already be defined.
            } else {
                // The procedure must come before its parameters; the reader attaches parameters to
                // it.
                writeProcedures();
                writeParameters();
            }
        }
    }

    /**
     * Write the query definition properties.
     *
     * @throws Exception Internal error during write
     */
    private void writeQueryDefProps() throws Exception {
        m_writer.start(63420);

        writeMap(m_queryDefRW.getCustomProperties());

        // If a custom SQL statement has been supplied then write it;  otherwise, write
        // the generated SQL statement.
        boolean isCustomSQL = m_queryDefRW.isCustomSQL();
        // Decides whether the reader stores the following text as custom or generated SQL.
        m_writer.putShort(isCustomSQL ? (short)1 : 0);    
        byte[] bytes;
        String sql = isCustomSQL ? m_queryDefRW.getCustomSQL() : m_queryDefRW.getGeneratedSQL();
        if( sql != null ){
            bytes = sql.getBytes("UTF-8"); //$NON-NLS-1$
            // The prefix is the UTF-8 byte count, not the character count; for example, "é" gives
            // length 2.
            m_writer.putInt(bytes.length);
            if( bytes.length > 0 ){
                m_writer.put(bytes);
            }
        } else {
            // A null statement is written as length 0, so it reads back unset.
            m_writer.putInt(0);
        }

        m_writer.putShort(m_queryDefRW.isStoredProcQuery() ? (short)1 : 0);

        m_writer.writeString(m_queryDefRW.getCurrentSourceCatalogName());
        m_writer.writeString(m_queryDefRW.getCurrentSourceSchemaName());
        m_writer.writeString(m_queryDefRW.getCurrentSourcePackageName());

        m_writer.putShort(m_queryDefRW.isUsingAggregation() ? (short)1 : 0);

        m_writer.putShort(m_queryDefRW.isSuppressCatalogs() ? (short)1 : 0);
        m_writer.putShort(m_queryDefRW.isSuppressSchemas() ? (short)1 : 0);
        m_writer.putShort(m_queryDefRW.isSuppressTables() ? (short)1 : 0);
        m_writer.putShort(m_queryDefRW.isSuppressPackages() ? (short)1 : 0);
        
        // Legacy flag; the BIF reader accepts files without it:
        m_writer.putShort(m_queryDefRW.isLegacy() ? (short)1 : 0);
        
        // The legacy flag must stay the last value, since the reader reads it only when bytes
        // remain.
        m_writer.write();
    }

    /**
     * Write the tables included in the query definition.
     *
     * @throws Exception Internal error during write
     */
    private void writeTables() throws Exception {
        for (RWTableReference table : m_queryDefRW.getTables()) {
            m_writer.start(63427);

            writeReferenceToTable(table);

            // Enums are stored by ordinal and read back through values(), so enum constant order
            // is part of the file format.
            m_writer.putInt(table.getType().ordinal());
            m_writer.putShort(table.isValid() ? (short)1 : 0);

            m_writer.write();
        }
    }

    /**
     * Write the columns included in the query definition.
     *
     * @throws Exception Internal error during write
     */
    private void writeColumns() throws Exception {
        // Written only after every table record, because reading a column looks up its table.
        for (RWTableReference table : m_queryDefRW.getTables()) {
            for (RWColumnReference column : table.getColumns()) {
                m_writer.start(63426);

                writeReferenceToColumn(column);

                m_writer.putInt(column.getSQLType());
                m_writer.writeString(column.getSQLTypeName());
                m_writer.putInt(column.getSQLPrecision());
                m_writer.putInt(column.getSQLScale());
                m_writer.writeString(column.getSQLRemarks());
                m_writer.putShort(column.isPrimaryKey() ? (short)1 : 0);
                m_writer.putInt(column.getReferenceCount());
                m_writer.putShort(column.isValid() ? (short)1 : 0);

                m_writer.write();
            }
        }
    }

    /**
     * Write the fields included in the query definition. The query definition
     * uses fields to model three kinds of entities: columns, "wildcards",
     * and literals.
     *
     * @throws Exception Internal error during write
     */
    private void writeFields() throws Exception {
        for (RWQueryField field : m_queryDefRW.getFields()) {
            m_writer.start(63425);

            // Alias values are written for every field kind; the reader uses them only for column
            // and literal fields.
            m_writer.writeString(field.getAlias());
            m_writer.putShort((short)(field.isAggregateAlias() ? 1 : 0));
            m_writer.putInt(field.getAggregateType().ordinal());
            m_writer.putShort(field.isShown() ? (short)1 : 0);
            m_writer.putInt(field.getSortType().ordinal());

            if (field.isColumn()) {
                m_writer.putShort(BifConstants.QUERY_FIELD_COLUMN);
                writeReferenceToColumn(field.getColumn());
            }
            else if (field.isWildcard()) {
                m_writer.putShort(BifConstants.QUERY_FIELD_TABLE);
                writeReferenceToTable(field.getTable());
            }
            else if (field.isLiteral()) {
                m_writer.putShort(BifConstants.QUERY_FIELD_LITERAL);
                m_writer.writeString(field.getLiteral());
            }
            else {
                assert false : "Corrupt query field is none of column, wildcard, or literal";
            }

            m_writer.write();
        }
    }

    /**
     * Write the joins included in the query definition.
     *
     * @throws Exception Internal error during write
     */
    private void writeJoins() throws Exception {
        for (RWJoinCondition condition : m_queryDefRW.getJoinConditions()) {
            m_writer.start(63424);

            writeReferenceToColumn(condition.getLeftColumn());
            writeReferenceToColumn(condition.getRightColumn());
            m_writer.putInt(condition.getType().ordinal());
            m_writer.putInt(condition.getOperator().ordinal());

            m_writer.write();
        }
    }

    /**
     * Write the criteria for each field included in the query definition.
     *
     * @throws Exception Internal error during write
     */
    private void writeCriteria() throws Exception {
        for (RWQueryField field : m_queryDefRW.getFields()) {
            for (RWCriterion criterion : field.getCriteria()) {
                // Null entries in a field's criteria are skipped. Each criterion is its own record
                // and repeats the field reference.
                if (criterion != null) {
                    m_writer.start(63423);

                    writeReferenceToField(field);
                    m_writer.writeString(criterion.getCriterionString());
                    m_writer.putInt(criterion.getLevel());

                    m_writer.write();
                }
            }
        }
    }

    /**
     * Write the stored procedure model.
     *
     * @throws Exception Internal error during write
     */
    private void writeProcedures() throws Exception {
        RWProcedureReference storedProc = m_queryDefRW.getStoredProcedure();

        m_writer.start(63422);

        m_writer.writeString(storedProc.getCatalog());
        m_writer.writeString(storedProc.getSchema());
        m_writer.writeString(storedProc.getPackage());
        m_writer.writeString(storedProc.getName());
        m_writer.writeString(storedProc.getSignature());
        m_writer.putShort(storedProc.isValid() ? (short)1 : 0);

        m_writer.write();
    }

    /**
     * Write the stored procedure parameters.
     *
     * @throws Exception Internal error during write
     */
    private void writeParameters() throws Exception {
        RWProcedureReference storedProc = m_queryDefRW.getStoredProcedure();
        for (int nParam=0; nParam<storedProc.getParameterCount(); nParam++) {
            RWParameterReference param = storedProc.getParameter(nParam);

            m_writer.start(63421);

            // The original name is written; the reader passes it back to addParameter as the name.
            m_writer.writeString(param.getOriginalName());
            m_writer.putShort(param.isResultSet() ? (short)1 : 0);
            m_writer.putShort(param.isReturn() ? (short)1 : 0);
            m_writer.putInt(param.getIndex());

            m_writer.putShort(param.getType());

            m_writer.putInt(param.getSQLType());
            m_writer.writeString(param.getSQLTypeName());
            m_writer.putInt(param.getSQLPrecision());
            m_writer.putInt(param.getSQLScale());
            m_writer.writeString(param.getSQLRemarks());
            m_writer.putShort(param.getNullable());
            m_writer.putShort(param.isOutput() ? (short)1 : 0);
            m_writer.putShort(param.isInput() ? (short)1 : 0);
            m_writer.writeString(param.getLiteralValue());
            
            m_writer.writeString(param.getExternalParameterName());
            // The defined name must stay last; the reader treats it as optional trailing data.
            m_writer.writeString(param.getDefinedName());

            m_writer.write();
        }
    }

    /**
     * Write a reference to a table.
     *
     * @param table Reference to the table
     * @throws Exception Internal error during write
     */
    private void writeReferenceToTable(RWTableReference table) throws Exception {
        m_writer.writeString(table.getCatalog());
        m_writer.writeString(table.getSchema());
        m_writer.writeString(table.getName());
        m_writer.writeString(table.getAlias());
    }

    /**
     * Write a reference to a column.
     *
     * @param column Reference to the column
     * @throws Exception Internal error during write
     */
    private void writeReferenceToColumn(RWColumnReference column) throws Exception {
        // The table identity comes before the column name, matching readExistingColumn.
        writeReferenceToTable(column.getTable());

        m_writer.writeString(column.getName());
    }

    /**
     * Write a reference to a field.
     *
     * @param field Reference to an existing field.
     * @throws Exception Internal error during write
     */
    private void writeReferenceToField(RWQueryField field) throws Exception {
        boolean isLiteral = field.isLiteral();

        // 1 marks a column reference and 0 a literal, as read by BifReader.readExistingField.
        m_writer.putShort(isLiteral ? (short)0 : 1);

        if (!isLiteral) {
            writeReferenceToColumn(field.getColumn());
        }
        else {
            m_writer.writeString(field.getLiteral());
        }

        m_writer.writeString(field.getAlias());
    }

    /**
     * Serializes a HashMap to be restored from the file.
     *
     * @param map HashMap to serialize; nullable
     * @throws Exception Internal error during write
     */
    private void writeMap(HashMap<String, String> map) throws Exception {
        // A null map is written as count 0 and reads back as an empty map, not null.
        int numElements = (map == null) ? 0 : map.size();
        m_writer.putInt(numElements);

        if (map != null) {
            for (String key : map.keySet()) {
                m_writer.putString(key);
                m_writer.putString(map.get(key));
            }
        }
    }
}
