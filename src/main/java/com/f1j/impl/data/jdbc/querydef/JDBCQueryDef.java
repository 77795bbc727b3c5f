package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.info.JDBCInfo;
import com.f1j.data.jdbc.querydef.ProcedureReference;
import com.f1j.data.query.JdbcQuery;
import com.f1j.impl.data.query.DataQueryDef;
import com.f1j.util.Group;
import com.f1j.util.ShareableArrayList;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * T is the implementing type itself, so inherited DataQueryDef methods can work with the concrete
 * type.
 */
public interface JDBCQueryDef<T extends JDBCQueryDef<T>> extends DataQueryDef<T> {

    RWJDBCQueryDef getRW();

    com.f1j.data.jdbc.querydef.JDBCQueryDef getAPI();

    boolean setName(String newQueryDefName);

    void setIsDataSetCacheQuery();

    boolean isLegacy();

    /**
     * Indicates whether this JDBCQueryDef's definition has been modified since
     * the query was last saved into the Book.
     *
     * @return true if the query definition has been modified; false otherwise.
     */
    boolean isModified();

    /**
     * JDBCQueryDefinitionHandlerImpl clears this flag after a successful save.
     */
    void setModified(boolean modified);

    String getSQLText(Group group, boolean isForDisplay);

    void setCustomSQL(String customSQL);

    boolean isCustomSQL();

    void setStoredProcQuery(boolean isStoredProcQuery);

    boolean isStoredProcQuery();

    boolean isSelectQuery();

    Iterator<String> getReferencedTableNames();

    JDBCInfo getJDBCInfo();

    /**
     * The suppress flags control whether catalog and schema qualifiers appear in generated names.
     */
    void setSuppressCatalogs(boolean isSuppressed);

    void setSuppressSchemas(boolean isSuppressed);

    int getSQLTypeForParameter(String paramName);

    /**
     * The name has changed for a source dataset, so synchronize this query def
     * with this new name.
     *
     * @param oldDestinationName name before change
     * @param newDestinationName name after change
     */
    void sourceDatasetRenamed(String oldDestinationName, String newDestinationName);

    /**
     * Synchronizes the shared data of this query def with the underlying
     * connection; call when loading or saving the query def.
     */
    void synchronize();

    /**
     * Causes this JDBCQueryDef to be filled out by parsing the SQL text
     * in JdbcQuery.
     *
     * @param jdbcQuery is the one to be parsed.
     * @return the ProcedureReference (if it exists) for this query.
     * @throws Exception if the SQL can't be parsed
     */

    ProcedureReference parseSQL(JdbcQuery jdbcQuery) throws Exception;

    /**
     * Populate the stored procedure parameters in the query object.
     *
     * @param jdbcQuery being set for stored procedure parameters.
     */

    void setStoredProcedureParameters(JdbcQuery jdbcQuery) throws Exception;

    /**
     * Sets list of all externally provided parameters.
     */
    void setExternalParameters(ShareableArrayList<ExternalParameterImpl> extParams);

    /**
     * Sets list of all user-defined names.
     */
    void setDefinedNames(List<String> definedNames);

    /**
     * These checks can fail by throwing, so callers must handle the exception rather than test a
     * result.
     */
    void checkTables() throws Exception;

    void updateTables() throws SQLException;

    /**
     * @param procName procedure name, possibly qualified (say "proc1" or
     * "database.dbo.proc1").
     */
    void updateStoredProcedure(String procName) throws SQLException;

}
