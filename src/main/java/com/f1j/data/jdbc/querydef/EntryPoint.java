package com.f1j.data.jdbc.querydef;

import com.f1j.impl.data.jdbc.querydef.JDBCQueryDefinitionHandlerImpl;

/**
 * Where callers outside the implementation get the handler that makes, loads and saves JDBC
 * query defs.
 */
public class EntryPoint {

    private EntryPoint() {
    }

    public static JDBCQueryDefinitionHandler getDefinitionHandler() {
        return JDBCQueryDefinitionHandlerImpl.getInstance().getAPI();
    }
}
