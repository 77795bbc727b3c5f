/*
 * Reads a query definition saved in the older binary layout from a BifReader and replays it into
 * an RWJDBCQueryDef through that object's setters and add methods. read consumes the stream
 * strictly in order: query text, a state word that unless it is -1 is followed by designer state
 * (tables grouped by schema, fields with their filters, joins, sort rows), then a stored procedure
 * block, then optional SQL-generation flags and UTF-8 SQL. Three maps link the parts: parsed table
 * identifiers by alias or name, added table references by identifier, and column references by
 * identifier. Later records use these maps to resolve names to objects created earlier, or to
 * create those objects on demand. fixupLegacyStoredProcedureParameters is a separate pass, run
 * once parameters are loaded, that rewrites output-parameter markers in the SQL the query def
 * holds.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.querydef.EAggregateType;
import com.f1j.data.jdbc.querydef.EJoinOperator;
import com.f1j.data.jdbc.querydef.EJoinType;
import com.f1j.data.jdbc.querydef.ESortType;
import com.f1j.data.jdbc.querydef.ETableType;
import com.f1j.data.query.CacheReader;
import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.query.DatabaseQueryParamCollectionImpl;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.query.DatabaseQueryParameterImpl;
import com.f1j.ss.Bif;
import com.f1j.ss.BifReader;
import com.f1j.util.InvalidFileException;

import java.io.IOException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LegacyQueryDefReader
{
    /**
     * Target that receives the tables, fields, joins, SQL text and custom properties this reader
     * produces.
     */
    private final RWJDBCQueryDef m_rw;
    /**
     * Parsed table identifiers keyed by alias, or by table name when there is no alias; the first
     * entry for a key is kept, and getTableReference uses it as a last resort.
     */
    private final Map<String, LegacyIdentifier> m_tableIdMap = new HashMap<String, LegacyIdentifier> ();
    /**
     * Table references already added to m_rw, keyed by identifier, so a table found here is not
     * added again.
     */
    private final Map<LegacyIdentifier, RWTableReference> m_tableMap = new HashMap<LegacyIdentifier, RWTableReference> ();
    /**
     * Columns created on demand by getColumnReference, so fields and joins naming the same column
     * share one reference.
     */
    private final Map<LegacyIdentifier, RWColumnReference> m_columnMap = new HashMap<LegacyIdentifier, RWColumnReference> ();

    private static String WILDCARD = "*"; //"All fields"
    private static final String DESIGNER_PROPS_PREFIX = "F1QueryEditor.";
    private static String TABLE_LOCATION_KEY = "TableLocation.";
    private static String SPLITTER_LOCATION_KEY = "SplitterLocation";
    private static String TABLE_SORT_COLUMNS = "TableSorted.";

    private static final int STATE_FLAG_NO_STATE = -1;

    private static final int STORED_PROCEDURE_FLAG_CUSTOM_PROCEDURE = 1;
    private static final int STORED_PROCEDURE_FLAG_PROCEDURE_DESIGN = 0;

    private static final int SQL_GENERATION_FLAG_SUPPRESS_CATALOGS = 1;
    private static final int SQL_GENERATION_FLAG_SUPPRESS_SCHEMAS = 2; 
    private static final int SQL_GENERATION_FLAG_SUPPRESS_TABLES = 4;
    private static final int SQL_GENERATION_FLAG_SUPPRESS_PACKAGES = 8;

    private static final int STATE_FLAG_IS_AGGREGATED = 0x1;
    /**
     * Bits 4 to 19 of the state word hold the splitter location plus one; zero there means no
     * stored location.
     */
    private static final int STATE_SPLITTER_MASK = 0xFFFF0;
    
    private static final int QUERY_FIELD_LITERAL = 2;

    private static final int TABLE_TYPE_VIEW = 1;
    /**
     * The low four bits of a table's flags give its type, and the bit with value 16 marks the
     * table as sorted.
     */
    private static final int TABLE_TYPE_MASK = 15;
    private static final int TABLE_SORT_BIT = 16;


    public LegacyQueryDefReader (RWJDBCQueryDef rw)
    {
        m_rw = rw;
    }

    /** Once we've loaded the procedure data, we've also loaded the out and inout parameters 
     * in the parameter collection --name, type, direction -- but that's it.  Force a fixup
     * on the parameter list so we don't have to do it everywhere else. */
    public void fixupLegacyStoredProcedureParameters (
            final DatabaseQueryParamCollection legacyParams, 
            final boolean isCustom)
    {
        // With no parameters there is nothing to rewrite.
        if ((legacyParams.get () == null) || (legacyParams.get ().length <= 0))
            return;
        
        // Rewrites only the SQL text that matches how the query is stored, custom or generated.
        String sql = isCustom ? m_rw.getCustomSQL () : m_rw.getGeneratedSQL ();
        if ((sql == null) || (sql.length () <= 0))
            return;

        for (final DatabaseQueryParameter legacyParam : legacyParams.get ())
        {
            // Pure input parameters keep their ':name' marker; only output and in/out parameters
            // are rewritten.
            if (!legacyParam.isOutputParameter())
                continue;
            final StringBuffer buf = new StringBuffer ();
            if (legacyParam.isInputParameter ())
            {
                // An in/out parameter keeps ':name' ahead of the '|name' suffix, unless its type
                // is -10.
                if (legacyParam.getType () != -10) {
                    buf.append (':').append (legacyParam.getName ());
                }
                else
                {
                    // An in/out parameter of type -10 is removed and re-added at the same index
                    // with the lowest flag bit cleared, and the type check below leaves its marker
                    // in the SQL untouched.
                    if (legacyParam.isNamedParameter ())
                        legacyParams.removeParameter (legacyParam.getName ());
                    else
                        legacyParams.removeParameter (legacyParam.getIndex ());
                    // Depends on the concrete collection and parameter classes; other
                    // implementations would throw ClassCastException here.
                    final int flags = ((DatabaseQueryParameterImpl)legacyParam).getFlags () & ~1;
                    ((DatabaseQueryParamCollectionImpl) legacyParams).addParameterInternal (legacyParam.getIndex (), flags, legacyParam.getType (), legacyParam.getName ());
                }
            }
            
            // Example: output parameter "rc" turns ":rc" into "|rc"; in/out parameter "x" turns
            // ":x" into ":x|x".
            buf.append ('|').append (legacyParam.getName ());
            if (legacyParam.getType () != -10)
                sql = sql.replaceAll (Pattern.quote (":"+legacyParam.getName ()) + "(?!\\w)", Matcher.quoteReplacement (buf.toString ()));            
        }
        if (isCustom)
            m_rw.setCustomSQL (sql);
        else
            m_rw.setGeneratedSQL (sql);
    }
    
    public void read (
            final BifReader reader, 
            final CacheReader cacheReader) throws Exception
    {
        int stateFlags;
        boolean isCustom = false;
        boolean isProcedure = false;
        // Stored text; replaced later by the UTF-8 SQL block when that block is present and
        // non-empty.
        String queryText = reader.readString ();
        
        stateFlags = reader.getInt ();
        // -1 means no designer state was saved, so the text is treated as custom SQL.
        if (stateFlags != STATE_FLAG_NO_STATE) {        
            if (!readStateInformation (stateFlags, reader))
                isCustom = true;
        } else
            isCustom = true;

        // Files older than read version 12 carry constraints data here; the cache reader consumes
        // it so the fields after it line up.
        if (reader.getF1Version () < Bif.kF1ReadVersion12) {
            //Skip legacy constraints data.
            cacheReader.read (reader);
        }

        stateFlags = reader.getInt ();
        // 0 introduces a procedure design block and 1 marks a custom procedure; any other value
        // leaves both flags unchanged.
        if (stateFlags == STORED_PROCEDURE_FLAG_PROCEDURE_DESIGN) {
            isProcedure = readStoredProcedureDesign (reader);
        } else if (stateFlags == STORED_PROCEDURE_FLAG_CUSTOM_PROCEDURE) {
            isCustom = true;
            isProcedure = true;
        }

        if (reader.getF1Version () < Bif.kF1ReadVersion11) {
            //Legacy undefined parameter data is ignored completely in the query def.
        }
        
        // The trailing sections are optional, so each one is read only while bytes remain, and in
        // this order.
        if (reader.bytesLeft () > 0) {
            //These flags determine how the query def will generate SQL.  Just read 
            //them for now.
            readSQLGenerationPreferences (reader);
        }
        if (reader.bytesLeft () > 0) {
            // Length-prefixed UTF-8 bytes; a zero length keeps the earlier query text.
            final byte [] sqlBytes = new byte [reader.getInt ()];
            if (sqlBytes.length > 0) {
                reader.get (sqlBytes, 0, sqlBytes.length);
                queryText = new String (sqlBytes, "UTF-8");
            }
        }
        
        if (isCustom)
            m_rw.setCustomSQL (queryText);
        else
            m_rw.setGeneratedSQL (queryText);
        m_rw.setIsStoredProcQuery (isProcedure);
    }

    private boolean readStateInformation (
            final int stateFlags, 
            final BifReader reader) throws InvalidFileException, IOException
    {
        // Marks the query def as loaded from the legacy layout and takes aggregation from bit 0 of
        // the state word.
        m_rw.setLegacy (true);
        m_rw.setUsingAggregation ((stateFlags & STATE_FLAG_IS_AGGREGATED) != 0);
        // Example: state word 0xC91 gives (0xC90 >> 4) - 1 = 201 - 1 = 200; with no splitter bits
        // set the result is -1, which is replaced by 200.
        int splitterLocation = ((stateFlags & STATE_SPLITTER_MASK) >> 4) - 1;
        if (splitterLocation < 0)
            splitterLocation = 200; //arbitrary
        m_rw.setCustomProperty (DESIGNER_PROPS_PREFIX + SPLITTER_LOCATION_KEY, 
            String.valueOf (splitterLocation));
        // Order matters: fields and joins resolve names against the tables read first, and aliases
        // are fixed only after all fields exist.
        readSchemaAndTableData (reader);
        readFields (reader);
        m_rw.fixupFieldAliases ();
        readJoins (reader);
        readSorting (reader);
        return true;
    }
    

    private void readFields (final BifReader reader) throws InvalidFileException, IOException
    {
        int numFields;
        if ((numFields = reader.getInt ()) > 0) {
            for (int sqlFieldNum = 0; sqlFieldNum < numFields; sqlFieldNum++) {
                // Each field record holds a selectable flag, an ignored int, a sort code, an
                // aggregate code, field flags, name and caption, followed by its filters.
                boolean selectable = reader.getInt () != 0;
                reader.getInt ();
                ESortType sortDirection = this.getSortTypeFromLegacyConstant (reader.getInt ());
                EAggregateType aggregateFunction = EAggregateType.NONE;
                // The aggregate code is always consumed to keep the stream aligned, but it is
                // applied only when aggregation is on; otherwise the field gets NONE.
                int aggregateFunctionID = reader.getInt ();
                if (m_rw.isUsingAggregation ())
                    aggregateFunction = getAggregateTypeFromLegacyConstant (aggregateFunctionID);
                final int flags = reader.getInt ();
                final String fieldName = reader.readString ();
                final String caption = reader.readString ();
                RWQueryField field;
                // Flag value 2 marks a literal expression added by its text; any other value is
                // parsed as a column identifier.
                if (flags == QUERY_FIELD_LITERAL) {
                    field = m_rw.addField (fieldName, aggregateFunction, sortDirection, selectable, caption.length () > 0 ? caption : null, false);
                } else {
                    final LegacyIdentifier ident = new LegacyIdentifier (fieldName, 0);
                    // A '*' column adds the whole table as one field.
                    if (WILDCARD.equals (ident.getColumn ())) {
                        RWTableReference table = getTableReference (ident.getTableId ());
                        field = m_rw.addField (table, aggregateFunction, sortDirection, selectable);
                    } else {
                        RWColumnReference column = getColumnReference (ident);
                        // An empty caption is passed as null.
                        field = m_rw.addField (column, aggregateFunction, sortDirection, selectable, caption.length () > 0 ? caption : null, false);
                    }
                }
                int filterNum, filterCount;
                // Filters attach to the field just added.
                if ((filterCount = reader.getInt ()) > 0) {
                    for (filterNum = 0; filterNum < filterCount; filterNum++)
                        readFilter (field, reader);
                }
            }
        }
    }

    private void readFilter (RWQueryField field, BifReader reader) throws InvalidFileException, IOException
    {
        // Record layout: ignored int, criterion text, ignored short, selected criterion int,
        // ignored short.
        reader.getInt ();
        String filterString = reader.readString ();
        reader.getShort ();
        int selectedCriterion = reader.getInt ();
        reader.getShort ();
        
        filterString = fixFilter (filterString);
        field.setCriterion (filterString, selectedCriterion);
    }

    private String fixFilter (String filterString)
    {
        filterString = filterString.trim();
        // Example: "  =:?p " is trimmed to "=:?p" and becomes ":?p"; only the "=:?" and "=:!"
        // prefixes lose their '='.
        if ((filterString.startsWith("=:?")) || (filterString.startsWith("=:!")))
            filterString = filterString.substring(1);
        
        return filterString;
    }

    private void readSorting (final BifReader reader) throws InvalidFileException, IOException
    {
        int sortRow, numSortRows;

        numSortRows = reader.getInt ();
        // Each sort row is four ints, all discarded, so the data after it still lines up.
        for (sortRow = 0; sortRow < numSortRows; sortRow++) {
            reader.getInt ();
            reader.getInt ();
            reader.getInt ();
            reader.getInt ();
            
            //We do not yet support field sorting.
            //Sort order and direction come from selected field itself and position in the field list.
        }

    }
    
    private void readJoins (final BifReader reader) throws InvalidFileException, IOException
    {
        int joinRow, numJoinRows;

        numJoinRows = reader.getInt ();
        for (joinRow = 0; joinRow < numJoinRows; joinRow++) {
            // Each join row holds a type code, an operator code, and the left and right column
            // identifiers; unknown columns and tables are created on demand.
            final int joinType = reader.getInt ();
            final int joinOp = reader.getInt ();
            final String leftColumn = reader.readString ();
            final String rightColumn = reader.readString ();
            m_rw.addJoinCondition (getColumnReference(leftColumn), 
                getColumnReference(rightColumn), getJoinTypeFromLegacyConstant (joinType), getJoinOpFromLegacyConstant (joinOp));
        }
    }

    private void readSchemaAndTableData (final BifReader reader) throws InvalidFileException, IOException
    {
        int schemaCount;
        // When schemas are present, an extra int after the count is skipped and each schema name
        // precedes its own table list; with no schemas, a single table list follows with no
        // parent.
        if ((schemaCount = reader.getInt ()) > 0) {
            //Deal with schemas only -- put catalogs in the schemas where necessary.
            reader.getInt ();
            for (int schemaNum = 0; schemaNum < schemaCount; schemaNum++) {
                String schemaName = reader.readString ();
                readTables (new LegacyIdentifier (schemaName, 2), reader);
            }
        } else
            readTables (null, reader);
    }

    private void readTables (final LegacyIdentifier parentSchemaId,
                             final BifReader reader) throws InvalidFileException, IOException
    {    
        int tableCount = reader.getInt ();
        for (int tableNum = 0; tableNum < tableCount; tableNum++)
        {
            final LegacyIdentifier parsedId = new LegacyIdentifier (reader.readString (), 1);
            // Catalog and schema missing from the stored table identifier are inherited from the
            // enclosing schema's identifier, when there is one.
            String catalog = parsedId.getCatalog () == null ? (parentSchemaId != null ? parentSchemaId.getCatalog () : null) : parsedId.getCatalog ();
            String schema = parsedId.getSchema () == null ? (parentSchemaId != null ? parentSchemaId.getSchema () : null) : parsedId.getSchema ();
            String table = parsedId.getTable ();
            String alias = null;
            
            // Designer rectangle of the table.
            final int left = reader.getInt ();
            final int top = reader.getInt ();
            final int right = reader.getInt ();
            final int bottom = reader.getInt ();
            
            final int flags = reader.getInt ();
            // Example: flags 17 give type 1, which maps to VIEW, and sorted true.
            final int type = flags & TABLE_TYPE_MASK;
            final boolean isTableSorted = (flags & TABLE_SORT_BIT) > 0;
            
            reader.getInt (); //unused
            final String legacyAliasId = reader.readString ();
            final String legacyTableName = reader.readString ();
            // A non-empty stored table name becomes the real table, and the name parsed above, or
            // failing that the alias id, becomes the alias.
            if (legacyTableName.length () > 0) {
                alias = table != null ? table : legacyAliasId;
                table = legacyTableName;
            }
            final LegacyIdentifier legacyTableId = new LegacyIdentifier (new String [] { catalog, schema, table, null }, alias);
            // The first table registered under a key is kept; later duplicates do not replace it.
            if (m_tableIdMap.get (alias != null ? alias : table) == null) {
                m_tableIdMap.put (alias != null ? alias : table, legacyTableId);
            }

            // Only tables with a full, non-negative rectangle are added now, with their location
            // and sort properties; the others stay in m_tableIdMap until a field or join names
            // them.
            if (left > -1 && top > -1 && right > -1 && bottom > -1)
            {
                RWTableReference rwTable = addTableReference (legacyTableId, type);
                m_rw.setCustomProperty (getTableLocationKey (rwTable), "" + left + "," + top + "," + right + "," + bottom);
                m_rw.setCustomProperty (getTableSortKey (rwTable), String.valueOf(isTableSorted));
            }
        }
    }
    
    /**
     * Adds the table to m_rw and records it under its identifier so getTableReference finds it
     * later.
     */
    private RWTableReference addTableReference (final LegacyIdentifier tableId, final int type)
    {
        final RWTableReference rwTable = m_rw.addTable (tableId.getCatalog (), 
            tableId.getSchema (), tableId.getTable (), tableId.getTableAlias (), getTableType (type), true);
        m_tableMap.put (tableId, rwTable);
        return rwTable;
    }

    private RWTableReference getTableReference (LegacyIdentifier id)
    {
        RWTableReference result = m_tableMap.get (id);
        // The fallbacks apply only when the identifier has neither a catalog nor a schema.
        if (((id.getSchema () == null) || (id.getSchema ().length () == 0)) 
                && ((id.getCatalog () == null) || (id.getCatalog ().length () == 0)))
        {
            //See if we can't find the table by id other than catalog and schema.  It might have 
            //been found in a schema but still come back with an empty schema.
            if (result == null) {
                //This is not very efficient -- consider adding table and field name maps to 
                //the legacy reader, if needed.
                for (final LegacyIdentifier idToTest : m_tableMap.keySet()) {
                    // The first key whose table or alias matches wins; HashMap iteration order
                    // leaves the choice among several matches unspecified.
                    if (id.getTable().equals(idToTest.getTable()) || id.getTable().equals(idToTest.getTableAlias())) {
                        result = m_tableMap.get (idToTest);
                        break;
                    }
                }
            }

            if (result == null) {
                //Finally, we have a list of table objects that include id from older file 
                //standards.  This information should contain catalogs, schema, and table 
                //correctly parsed out; they might in fact be empty strings instead of null, 
                //as allowed by the rw import-export, but at least we have a parsed id.
                LegacyIdentifier tableId = m_tableIdMap.get (id.getTable ());
                if (tableId != null)
                    id = tableId;
            }
        }

        // If nothing matched, the table is created with type 0, which getTableType maps to TABLE.
        if (result == null)
        {
            result = addTableReference (id, 0 /*type*/);
            m_tableMap.put (id, result);
        }

        return result;
    }

    private boolean readStoredProcedureDesign (final BifReader reader) throws InvalidFileException, IOException
    {
        String catalog = reader.readString ();
        String schema = reader.readString ();
        String procName = reader.readString ();
        String designName = reader.readString ();
        String specificName = null;
        // The specific name is optional and read only when bytes remain.
        if (reader.bytesLeft () > 0)
            specificName = reader.readString (); 
        // A blank procedure name adds nothing and returns false, so read leaves the query marked
        // as not a procedure.
        if (procName != null && procName.trim ().length () > 0) {
            m_rw.addProcedure (catalog, schema, specificName, procName, designName, true);
            return true;
        }
        return false;
    }

    private void readSQLGenerationPreferences (final BifReader reader) throws InvalidFileException, IOException
    {
        // Each bit sets one suppression option (1 catalogs, 2 schemas, 4 tables, 8 packages); for
        // example, 6 suppresses schemas and tables.
        int flags = reader.getInt ();
        m_rw.setSuppressTables ((flags & SQL_GENERATION_FLAG_SUPPRESS_TABLES) > 0);
        m_rw.setSuppressSchemas ((flags & SQL_GENERATION_FLAG_SUPPRESS_SCHEMAS) > 0);
        m_rw.setSuppressCatalogs ((flags & SQL_GENERATION_FLAG_SUPPRESS_CATALOGS) > 0);
        m_rw.setSuppressPackages ((flags & SQL_GENERATION_FLAG_SUPPRESS_PACKAGES) > 0);
    }

    private ETableType getTableType (final int modelType)
    {
        ETableType type;
        // Only 1 maps to VIEW; every other code, 0 included, gives TABLE.
        switch (modelType) {
        case TABLE_TYPE_VIEW:
            type = ETableType.VIEW;
            break;
        default:
            type = ETableType.TABLE;
            break;
        }
        return type;
    }

    private ESortType getSortTypeFromLegacyConstant (final int modelSort)
    {
        ESortType sortDirection;
        // Codes 1 and 3 mean ascending, 2 and 4 descending, and anything else no sort.
        switch (modelSort) {
        case 1:
        case 3:
            sortDirection = ESortType.ASCENDING;
            break;
        case 2:
        case 4:
            sortDirection = ESortType.DESCENDING;
            break;
        default:
            sortDirection = ESortType.NONE;
            break;
        }
        return sortDirection;
    }

    private EJoinOperator getJoinOpFromLegacyConstant (final int modelOp)
    {
        EJoinOperator joinOp;
        // 0 and unknown codes fall back to EQUALS.
        switch (modelOp) {
        case 1:
            joinOp = EJoinOperator.NOTEQUALS;
            break;
        case 2:
            joinOp = EJoinOperator.GREATERTHAN;
            break;
        case 3:
            joinOp = EJoinOperator.GREATEREQUAL;
            break;
        case 4:
            joinOp = EJoinOperator.LESSTHAN;
            break;
        case 5:
            joinOp = EJoinOperator.LESSEQUAL;
            break;
        default:
            joinOp = EJoinOperator.EQUALS;
            break;
        }
        return joinOp;
    }

    private EJoinType getJoinTypeFromLegacyConstant (final int modelType)
    {
        EJoinType joinType;
        // Unknown codes, 0 included, give INNER.
        switch (modelType) {
        case 1:
            joinType = EJoinType.LEFT;
            break;
        case 2:
            joinType = EJoinType.RIGHT;
            break;
        default:
            joinType = EJoinType.INNER;
            break;
        }
        return joinType;
    }

    private EAggregateType getAggregateTypeFromLegacyConstant (final int modelFn)
    {
        EAggregateType functionType;
        // 7 means no aggregate, while 0 and unknown codes become GROUP.
        switch (modelFn) {
        case 1:
            functionType = EAggregateType.SUM;
            break;
        case 2:
            functionType = EAggregateType.AVG;
            break;
        case 3:
            functionType = EAggregateType.MIN;
            break;
        case 4:
            functionType = EAggregateType.MAX;
            break;
        case 5:
            functionType = EAggregateType.COUNT;
            break;
        case 6:
            functionType = EAggregateType.WHERE;
            break;
        case 7:
            functionType = EAggregateType.NONE;
            break;
        default:
            functionType = EAggregateType.GROUP;
            break;
        }
        return functionType;
    }

    /**
     * Keyed by alias when present and not empty, so two uses of one table get separate properties,
     * for example "F1QueryEditor.TableLocation.o1".
     */
    private String getTableLocationKey (final RWTableReference table)
    {
        return DESIGNER_PROPS_PREFIX + TABLE_LOCATION_KEY
                + (table.getAlias () != null && table.getAlias ().length () > 0 ? table.getAlias () : table.getName ());
    }

    /**
     * Uses the same key scheme as the location key, under the TableSorted. prefix.
     */
    private String getTableSortKey (final RWTableReference table)
    {
        return DESIGNER_PROPS_PREFIX + TABLE_SORT_COLUMNS
            + (table.getAlias () != null && table.getAlias ().length () > 0 ? table.getAlias () : table.getName ());
    }
    
    /**
     * Parses the stored field text into a column identifier and resolves it.
     */
    private RWColumnReference getColumnReference (final String legacyFieldId)
    {
        return getColumnReference (new LegacyIdentifier (legacyFieldId, 0));
    }

    private RWColumnReference getColumnReference (final LegacyIdentifier columnId)
    {
        // On a cache miss the owning table is resolved or created, a column is added to it as
        // VARCHAR with placeholder metadata, and the result is cached.
        RWColumnReference rwColumn = m_columnMap.get (columnId);
        if (rwColumn == null)
        {
            final LegacyIdentifier tableId = columnId.getTableId ();
            assert (tableId != null && tableId.getTable () != null) : "A column should have a table";
            final RWTableReference table = getTableReference (tableId);
            assert (table != null) : "We should always come up with a table";
            rwColumn = table.addColumn (columnId.getColumn (), Types.VARCHAR, "", 0, 0, "", false, 0, true);
            m_columnMap.put (columnId, rwColumn);
        }
        return rwColumn;
    }

}
