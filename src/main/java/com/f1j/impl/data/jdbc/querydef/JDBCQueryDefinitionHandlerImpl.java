/*
 * Provides one shared handler that creates, loads and saves JDBC query definitions for data
 * sources. Public callers use the API view, which converts public ExternalParameter and
 * JDBCQueryDef objects to their implementation classes and delegates to the private methods.
 * Saving clears the definition's modified flag once the query has accepted it.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.querydef.ExternalParameter;
import com.f1j.data.jdbc.querydef.JDBCQueryDefinitionHandler;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.source.JDBC;
import com.f1j.util.F1Exception;
import com.f1j.util.ShareableArrayList;

import java.util.List;

public class JDBCQueryDefinitionHandlerImpl {

    static final String DESIGNER_PROPS_PREFIX = "F1QueryEditor.";
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final JDBCQueryDefinitionHandlerImpl s_instance = new JDBCQueryDefinitionHandlerImpl();

    private API m_api = new API();

    public static JDBCQueryDefinitionHandlerImpl getInstance() {
        return s_instance;
    }

    public JDBCQueryDefinitionHandler getAPI() {
        return m_api;
    }

    private JDBCQueryDefinitionHandlerImpl() {
        // singleton; use getInstance().
    }

    private JDBCQueryDefImpl newQueryDef(JDBC dataSourceJdbcObj, String queryName, boolean isDataSetCacheQuery, ShareableArrayList<ExternalParameterImpl> externalParams, List<String> definedNamesList) {
        return new JDBCQueryDefImpl(dataSourceJdbcObj, queryName, isDataSetCacheQuery, externalParams, definedNamesList);
    }

    /**
     * Delegates to the query object, passing the flags and lists through unchanged.
     */
    private JDBCQueryDef loadQuery(JdbcQuery jdbcQueryObj, ShareableArrayList<ExternalParameterImpl> externalParams, List<String> definedNamesList, boolean useExternalParams, boolean synchronize) throws Exception {
        return jdbcQueryObj.getQueryDef(useExternalParams, synchronize, externalParams, definedNamesList);
    }

    /**
     * Adds a new query to the data source's collection under the definition's name and sets its
     * data handler type to 0. It then saves the definition into it, so the returned query holds
     * the definition and the definition is marked unmodified.
     */
    private JdbcQuery createQuery(JDBC dataSourceJdbcObj, JDBCQueryDef jdbcQueryDefObj, DataQueryImpl.MetaDataMode metaDataMode) throws Exception {
        JdbcQuery jdbcQueryObj = (JdbcQuery) dataSourceJdbcObj.getDataQueryCollection().factory(jdbcQueryDefObj.getName());
        jdbcQueryObj.setDataHandlerType(0);
        saveQuery(jdbcQueryObj, jdbcQueryDefObj, metaDataMode);
        return jdbcQueryObj;
    }

    /**
     * On success the definition is marked unmodified. An F1Exception with error code 92 also marks
     * it unmodified before being rethrown; any other exception leaves the flag as it was.
     */
    private void saveQuery(JdbcQuery jdbcQueryObj, JDBCQueryDef jdbcQueryDefObj, DataQueryImpl.MetaDataMode metaDataMode) throws Exception {
        try {
            jdbcQueryObj.setQueryDef(jdbcQueryDefObj, metaDataMode);
        } catch (F1Exception exc) {
            if (exc.getError() == 92) {
                jdbcQueryDefObj.setModified(false);
            }
            throw exc;
        }
        jdbcQueryDefObj.setModified(false);
    }

    private class API implements JDBCQueryDefinitionHandler {

        public com.f1j.data.jdbc.querydef.JDBCQueryDef newQueryDef(JDBC dataSourceJdbcObj, String queryName, boolean isDataSetCacheQuery, List<ExternalParameter> externalParams, List<String> definedNamesList) {
            return JDBCQueryDefinitionHandlerImpl.this.newQueryDef(dataSourceJdbcObj, queryName, isDataSetCacheQuery, getExternalParamImpls(externalParams), definedNamesList).getAPI();
        }

        public com.f1j.data.jdbc.querydef.JDBCQueryDef loadQuery(JdbcQuery jdbcQueryObj, List<ExternalParameter> externalParams, List<String> definedNamesList, boolean useExternalParams, boolean synchronize) throws Exception {
            return JDBCQueryDefinitionHandlerImpl.this.loadQuery(jdbcQueryObj, getExternalParamImpls(externalParams), definedNamesList, useExternalParams, synchronize).getAPI();
        }

        public JdbcQuery createQuery(JDBC dataSourceJdbcObj, com.f1j.data.jdbc.querydef.JDBCQueryDef jdbcQueryDefObj, DataQueryImpl.MetaDataMode metaDataMode) throws Exception {
            return JDBCQueryDefinitionHandlerImpl.this.createQuery(dataSourceJdbcObj, JDBCQueryDefImpl.fromAPI(jdbcQueryDefObj), metaDataMode);
        }

        public void saveQuery(JdbcQuery jdbcQueryObj, com.f1j.data.jdbc.querydef.JDBCQueryDef jdbcQueryDefObj, DataQueryImpl.MetaDataMode metaDataMode) throws Exception {
            JDBCQueryDefinitionHandlerImpl.this.saveQuery(jdbcQueryObj, JDBCQueryDefImpl.fromAPI(jdbcQueryDefObj), metaDataMode);
        }

        /**
         * A null list gives an empty list. Each element goes through
         * ExternalParameterImpl.fromAPI, so a null element becomes a null entry and another
         * implementation throws ClassCastException.
         */
        private ShareableArrayList<ExternalParameterImpl> getExternalParamImpls(List<ExternalParameter> externalParams) {
            ShareableArrayList<ExternalParameterImpl> externalParamImpls = new ShareableArrayList<ExternalParameterImpl>();
            if (externalParams != null) {
                for (ExternalParameter externalParam : externalParams) {
                    externalParamImpls.add(ExternalParameterImpl.fromAPI(externalParam));
                }
            }
            return externalParamImpls;
        }
    }
}
