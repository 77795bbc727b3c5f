package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.querydef.EAggregateType;
import com.f1j.data.jdbc.querydef.EJoinOperator;
import com.f1j.data.jdbc.querydef.EJoinType;
import com.f1j.data.jdbc.querydef.ESortType;
import com.f1j.data.jdbc.querydef.ETableType;
import com.f1j.ss.BifRecords;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidFileException;

import java.io.IOException;
import java.util.HashMap;

/**
 * The BIF sub-reader class which reads query-related data for the BIFReader.
 */
public class BifReader implements com.f1j.ss.BifReader.SubReader, BifRecords {

    // Fields.

    private com.f1j.ss.BifReader m_reader;

    /**
     * Must be set through setQueryDefRW before read is called; every record handler dereferences
     * it.
     */
    private RWJDBCQueryDef m_queryDefRW;
    
    /**
     * Creates an instance of the reader.
     * @param reader Associated BIF reader
     */
    public BifReader(com.f1j.ss.BifReader reader) {
        super();
        m_reader = reader;
    }

    /**
     * Sets active query def 
     * @param qryDefRW a query definition assumed active before
     * the invocation of {@link #read(int)}
     */
    public void setQueryDefRW(RWJDBCQueryDef qryDefRW) {
        m_queryDefRW = qryDefRW;
    }

    /*
     * @see com.f1j.ss.BifReader.SubReader#read(int)
     */
    public boolean read(int record) throws Exception {
        boolean result = true;

        try {
            switch (record) {
                case 63420:
                    readQueryDefProperties();
                    break;

                case 63421:
                    readParameter();
                    break;

                case 63422:
                    readProcedure();
                    break;

                case 63423:
                    readCriteria();
                    break;

                case 63424:
                    readJoin();
                    break;

                case 63425:
                    readField();
                    break;

                case 63426:
                    readColumn();
                    break;

                case 63427:
                    readTable();
                    break;

                default:
                    result = false;
                    break;
            }
        } catch (IOException e) {
            // I/O and file-format errors pass through unchanged; any other failure is reported as
            // an invalid file.
            throw e;
        } catch (InvalidFileException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidFileException(e);
        }

        return result;
    }
    
    /*
     * @see com.f1j.ss.BifReader.SubReader#onBookFinished()
     */
    public void onBookFinished() throws F1Exception {
    	//Nothing interesting to perform here
    }

    /**
     * Read the query definition properties.
     *
     * @throws Exception Internal error during read
     */
    private void readQueryDefProperties() throws Exception {
        // Values are read in exactly the order BifWriter.writeQueryDefProps writes them.
        m_queryDefRW.setCustomProperties(readMap());

        boolean isCustomSQL = m_reader.getShortBoolean();
        int length = m_reader.getInt();
        // Checked before allocating, so a corrupt length cannot exceed the remaining record. A
        // negative length is treated like zero.
        if (length > m_reader.bytesLeft()) {
            com.f1j.ss.BifReader.throwCorruptFile();
        }
        if( length > 0 ){

        	byte[] bytes = new byte[length];
        	m_reader.get(bytes, 0, length);
        	
        	// The same flag tells the writer which of the two statements it stored.
        	if( isCustomSQL ){
        		m_queryDefRW.setCustomSQL(new String(bytes, "UTF-8")); //$NON-NLS-1$
        	} else {
        		m_queryDefRW.setGeneratedSQL(new String(bytes, "UTF-8")); //$NON-NLS-1$
        	}

        }

        m_queryDefRW.setIsStoredProcQuery(m_reader.getShortBoolean());

        m_queryDefRW.setCurrentSourceCatalogName(m_reader.getString());
        m_queryDefRW.setCurrentSourceSchemaName(m_reader.getString());
        m_queryDefRW.setCurrentSourcePackageName(m_reader.getString());

        m_queryDefRW.setUsingAggregation(m_reader.getShortBoolean());

        m_queryDefRW.setSuppressCatalogs(m_reader.getShortBoolean());
        m_queryDefRW.setSuppressSchemas(m_reader.getShortBoolean());
        m_queryDefRW.setSuppressTables(m_reader.getShortBoolean());
        m_queryDefRW.setSuppressPackages(m_reader.getShortBoolean());
        
        // Files written in the older format don't contain the flag which
        // indicates legacy mode:
        if (m_reader.bytesLeft() > 0) {
	        m_queryDefRW.setLegacy(m_reader.getShortBoolean());
        }
    }

    /**
     * Read a table definition and add it to the query definition.
     *
     * @throws Exception Internal error during read
     */
    private void readTable() throws Exception {
        String catalog = m_reader.getString();
        String schema = m_reader.getString();
        String name = m_reader.getString();
        String alias = m_reader.getString();

        int indexType = m_reader.getInt();
        // Enums are stored by ordinal, so reordering ETableType constants changes the meaning of
        // stored files. The range check prevents an index error.
        if (indexType < 0 || indexType >= ETableType.values().length) {
            com.f1j.ss.BifReader.throwCorruptFile();
        }

        boolean valid = m_reader.getShortBoolean();
        m_queryDefRW.addTable(catalog, schema, name, alias, ETableType.values()[indexType],
                valid);
    }

    /**
     * Read a column definition and add it to the query definition.
     *
     * @throws Exception Internal error during read
     */
    private void readColumn() throws Exception {
        // The table record must already have been read; otherwise the file is reported corrupt.
        RWTableReference table = readExistingTable();
        String name = m_reader.getString();
        int sqlType = m_reader.getInt();
        String sqlTypeName = m_reader.getString();
        int sqlPrecision = m_reader.getInt();
        int sqlScale = m_reader.getInt();
        String sqlRemarks = m_reader.getString();
        boolean primaryKey = m_reader.getShortBoolean();
        int referenceCount = m_reader.getInt();
        // A negative count is corrupt; zero is allowed.
        if (referenceCount < 0) {
            com.f1j.ss.BifReader.throwCorruptFile();
        }

        boolean valid = m_reader.getShortBoolean();

        table.addColumn(name, sqlType, sqlTypeName, sqlPrecision, sqlScale,
                sqlRemarks, primaryKey, referenceCount, valid);
    }

    /**
     * Read a field definition and add it to the query definition.
     *
     * @throws Exception Internal error during read
     */
    private void readField() throws Exception {
        String alias = m_reader.getString();
        boolean isAggregateAlias = m_reader.getShortBoolean();

        int indexAggrType = m_reader.getInt();
        if (indexAggrType < 0 || indexAggrType >= EAggregateType.values().length) {
            com.f1j.ss.BifReader.throwCorruptFile();
        }

        EAggregateType aggrType = EAggregateType.values()[indexAggrType];

        boolean shown = m_reader.getShortBoolean();

        int indexSortType = m_reader.getInt();
        if (indexSortType < 0 || indexSortType >= ESortType.values().length) {
            com.f1j.ss.BifReader.throwCorruptFile();
        }

        ESortType sortType = ESortType.values()[indexSortType];

        // The tag decides what follows. Wildcard table fields are added without the alias values
        // read above.
        switch (m_reader.getShort()) {
            case BifConstants.QUERY_FIELD_TABLE:
                RWTableReference table = readExistingTable();
                m_queryDefRW.addField(table, aggrType, sortType, shown);
                break;

            case BifConstants.QUERY_FIELD_COLUMN:
                RWColumnReference column = readExistingColumn();
                m_queryDefRW.addField(column, aggrType, sortType, shown, alias, isAggregateAlias);
                break;

            case BifConstants.QUERY_FIELD_LITERAL:
                String literal = m_reader.getString();
                m_queryDefRW.addField(literal, aggrType, sortType, shown, alias, isAggregateAlias);
                break;

            default:
                // An unknown tag fails here instead of going through throwCorruptFile.
                throw new InvalidFileException();
        }
    }

    /**
     * Read a join for the query definition.
     *
     * @throws Exception Internal error during read
     */
    private void readJoin() throws Exception {
        RWColumnReference leftColumn = readExistingColumn();
        RWColumnReference rightColumn = readExistingColumn();

        int indexJoinType = m_reader.getInt();
        if (indexJoinType < 0 || indexJoinType >= EJoinType.values().length) {
            com.f1j.ss.BifReader.throwCorruptFile();
        }

        int indexJoinOperator = m_reader.getInt();
        if (indexJoinOperator < 0 || indexJoinOperator >= EJoinOperator.values().length) {
            com.f1j.ss.BifReader.throwCorruptFile();
        }

        m_queryDefRW.addJoinCondition(leftColumn, rightColumn,
                EJoinType.values()[indexJoinType], EJoinOperator.values()[indexJoinOperator]);
    }

    /**
     * Read criteria for one field (column, expression or aggregate expression)
     *
     * @throws Exception Internal error during read
     */
    private void readCriteria() throws Exception {
        RWQueryField field = readExistingField();
        // Java evaluates arguments left to right, so the string is read before the level, matching
        // the writer.
        field.setCriterion(m_reader.getString(), m_reader.getInt());
    }

    /**
     * Read proc. for the query definition.
     *
     * @throws Exception Internal error during read
     */
    private void readProcedure() throws Exception {
        String catalog = m_reader.getString();
        String schema = m_reader.getString();
        String packageName = m_reader.getString();
        String name = m_reader.getString();
        // A procedure record without a name is rejected.
        if(name == null || name.length()<1){
            com.f1j.ss.BifReader.throwCorruptFile();
        }

        String signature = m_reader.getString();
        boolean valid = m_reader.getShortBoolean();

        m_queryDefRW.addProcedure(catalog, schema, packageName, name, signature, valid);
    }

    /**
     * Read parameter of a proc.
     *
     * @throws Exception Internal error during read
     */
    private void readParameter() throws Exception {
        String name = m_reader.getString();
        boolean isResultSet = m_reader.getShortBoolean();
        boolean isReturn = m_reader.getShortBoolean();

        int index = m_reader.getInt();
        short type = m_reader.getShort();

        int sqlType = m_reader.getInt();
        String sqlTypeName = m_reader.readString();
        int sqlPrecision = m_reader.getInt();
        int sqlScale = m_reader.getInt();
        String sqlRemarks = m_reader.getString();
        short nullable = m_reader.getShort();
        boolean isOutput = m_reader.getShortBoolean();
        boolean isInput = m_reader.getShortBoolean();

        String literalValue = m_reader.getString();

        String externalParameterName = m_reader.getString();
        String definedName = "";    //$NON-NLS-1$
        
        // If there are more bytes to read, expect the defined parameter name:
        if(m_reader.bytesLeft() > 0) {
            definedName = m_reader.getString();
        }

        // The procedure record must precede its parameters, because parameters are added to the
        // current stored procedure.
        RWProcedureReference storedProc = m_queryDefRW.getStoredProcedure();
        storedProc.addParameter(name, isResultSet, isReturn, index, type, sqlType,
                sqlTypeName, sqlPrecision, sqlScale, sqlRemarks, nullable, isOutput, isInput,
                literalValue, externalParameterName, definedName, m_queryDefRW.getDataSource(), m_queryDefRW.getName());
    }

    /**
     * Read existing table.
     *
     * @return Existing table of the queryDef.
     * @throws Exception Internal error during read
     */
    private RWTableReference readExistingTable() throws Exception {
        String catalog = m_reader.getString();
        String schema = m_reader.getString();
        String name = m_reader.getString();
        String alias = m_reader.getString();

        // All four parts (catalog, schema, name, alias) must match a table already added.
        RWTableReference result = m_queryDefRW.findTable(catalog, schema, name, alias);
        if (result == null) {
            com.f1j.ss.BifReader.throwCorruptFile();
        }

        return result;
    }

    /**
     * Read existing column.
     *
     * @return Existing column of the queryDef.
     * @throws Exception Internal error during read
     */
    private RWColumnReference readExistingColumn() throws Exception {
        RWTableReference table = readExistingTable();

        String name = m_reader.getString();

        RWColumnReference result = table.findColumn(name);
        if (result == null) {
            com.f1j.ss.BifReader.throwCorruptFile();
        }

        return result;
    }

    /**
     * Read existing field.
     *
     * @return Existing field as specified in the BIF stream.
     * @throws Exception Internal error during read
     */
    private RWQueryField readExistingField() throws Exception {
        // 1 means a column reference follows and 0 means a literal, mirroring
        // BifWriter.writeReferenceToField.
        boolean isColumn = m_reader.getShortBoolean();

        RWColumnReference column = null;
        String literal = null;

        if (isColumn) {
            column = readExistingColumn();
        } else {
            literal = m_reader.getString();
        }

        String alias = m_reader.getString();

        // The unused one of column and literal is passed as null.
        RWQueryField result = m_queryDefRW.findField(column, literal, alias);
        if (result == null) {
            com.f1j.ss.BifReader.throwCorruptFile();
        }

        return result;
    }

    /**
     * @return New HashMap deserialized from the file.
     * @throws Exception Internal error during read
     */
    private HashMap<String, String> readMap() throws Exception {
        // A count of zero or less yields an empty map. A repeated key keeps its last value. Key is
        // read before value because arguments are evaluated left to right.
        int count = m_reader.getInt();
        HashMap<String, String> result = new HashMap<String, String>();
        for (int i=0; i<count; i++) {
            result.put(m_reader.getString(), m_reader.getString());
        }

        return result;
    }
}
