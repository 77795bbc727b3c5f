/*
 * Converts between a book's JdbcQuery objects and editable JDBCQueryDef models. newQueryDef starts
 * a def for a JDBC data source, loadQuery reads one from a JdbcQuery, and createQuery and
 * saveQuery write one back under a metadata mode.
 */
package com.f1j.data.jdbc.querydef;

import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.source.JDBC;
import java.util.List;

/**
 * Makes, loads and saves JDBC query defs for the data queries of a book.
 */
public interface JDBCQueryDefinitionHandler {
    /**
     * The external parameters and defined names passed here are the names that criteria and
     * procedure parameters can refer to.
     */
    JDBCQueryDef newQueryDef(JDBC dataSourceJdbcObj, String queryName, boolean isDataSetCacheQuery, List<ExternalParameter> externalParams, List<String> definedNamesList);

    JDBCQueryDef loadQuery(JdbcQuery jdbcQueryObj, List<ExternalParameter> externalParams, List<String> definedNamesList, boolean useExternalParams, boolean synchronize) throws Exception;

    JdbcQuery createQuery(JDBC dataSourceJdbcObj, JDBCQueryDef jdbcQueryDefObj, DataQueryImpl.MetaDataMode metaDataMode) throws Exception;

    void saveQuery(JdbcQuery jdbcQueryObj, JDBCQueryDef jdbcQueryDefObj, DataQueryImpl.MetaDataMode metaDataMode) throws Exception;
}
