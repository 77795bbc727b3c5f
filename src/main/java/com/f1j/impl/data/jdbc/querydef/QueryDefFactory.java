/*
 * Single shared factory that builds JDBC query definitions and maps public API query definitions
 * to the internal type. createQueryDef passes its arguments straight to JDBCQueryDefImpl; fromAPI
 * delegates the cast, which may throw ClassCastException.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.source.JDBC;
import com.f1j.util.ShareableArrayList;

import java.util.ArrayList;

public class QueryDefFactory {

    public static QueryDefFactory getInstance() {
        return s_instance;
    }

    public JDBCQueryDef createQueryDef(String sql, JDBC parentJDBC, boolean doParameterMatching,
    		ShareableArrayList<ExternalParameterImpl> parameters, ArrayList<String> parameterNames)  {
        return new JDBCQueryDefImpl(parentJDBC, sql, doParameterMatching, parameters, parameterNames);
    }
    
    public JDBCQueryDef fromAPI(com.f1j.data.jdbc.querydef.JDBCQueryDef queryDef)
        throws ClassCastException
    {
        return JDBCQueryDefImpl.fromAPI(queryDef);
    }

    private static QueryDefFactory s_instance = new QueryDefFactory();

}
