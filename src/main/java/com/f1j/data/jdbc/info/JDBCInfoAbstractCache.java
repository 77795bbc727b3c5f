/*
 * Caches the answers of another JDBCInfo so each metadata question reaches the database at most
 * once until a refresh. Every cached getter reads a cache hook first and, on a null result, asks
 * the wrapped object and stores the answer with the matching put hook. Scalar values go through
 * getString, getInt and getBoolean, keyed by the calling method's name. Arrays use per-owner hooks
 * keyed by the parent catalog, schema, package, table or procedure. Subclasses supply the storage
 * by implementing the abstract get, put and cacheRefresh hooks. Cache reads and writes run while
 * holding this object's lock.
 */
package com.f1j.data.jdbc.info;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets information about the connection using a cache and defering database
 * calls to the JDBCInfo class passed as a parameter.
 */

abstract class JDBCInfoAbstractCache
    implements JDBCInfo {

    /**
     * Source for every cache miss and every forwarded refresh; it is set once and never replaced.
     */
    private final JDBCInfo m_jdbcInfo;

    /**
     * No null check is made here, so a null argument only fails later, with a NullPointerException
     * on the first forwarded call.
     */
    public JDBCInfoAbstractCache( JDBCInfo ji ) {
        m_jdbcInfo = ji;
    }

    // synchronized methods
    final public synchronized void refresh() {
        // The wrapped object refreshes before the cache is cleared, and both steps hold this
        // object's lock, so no getter can run in between; the next miss after the clear reads from
        // an already refreshed source.
        m_jdbcInfo.refresh();
        cacheRefresh();
    }

    final public synchronized void refresh( CatalogInfo catalog ) {
        // Same order as the full refresh, limited to one catalog; what cacheRefresh(catalog)
        // actually drops is decided by the subclass.
        m_jdbcInfo.refresh( catalog );
        cacheRefresh( catalog );
    }

    final public synchronized void refresh( TableInfo table ) {
        m_jdbcInfo.refresh( table );
        cacheRefresh( table );
    }

    final public synchronized void refresh( SchemaInfo schema ) {
        m_jdbcInfo.refresh( schema );
        cacheRefresh( schema );
    }
    
    final public synchronized void refresh( PackageInfo packageInfo ) {
        m_jdbcInfo.refresh( packageInfo );
        cacheRefresh( packageInfo );
    }
    
    final public synchronized void refresh( ProcedureInfo procedureInfo ) {
        m_jdbcInfo.refresh( procedureInfo );
        cacheRefresh( procedureInfo );
    }


    // these methods are not synchronized themselves;
    // cache access goes through the synchronized helpers below
    final public Connection getConnection() throws SQLException {
        // Never cached and never locked: every call goes straight to the wrapped object.
        return m_jdbcInfo.getConnection();
    }

    final public String getDatabaseString() throws SQLException {
        // The cache key is the method's own name, so every property needs a distinct key string or
        // two properties would share one cache slot.
        return getString( "getDatabaseString",
            new StringPropertyGetter() {
            public String get() throws SQLException {
                // Runs only on a cache miss, while getString holds this object's lock.
                return m_jdbcInfo.getDatabaseString();
            }
        }
        );
    }

    final public String getDriverString() throws SQLException {
        return getString( "getDriverString",
            new StringPropertyGetter() {
            public String get() throws SQLException {
                return m_jdbcInfo.getDriverString();
            }
        }
        );
    }

    final public String getDatabaseProductName() throws SQLException {
        return getString( "getDatabaseProductName",
            new StringPropertyGetter() {
            public String get() throws SQLException {
                return m_jdbcInfo.getDatabaseProductName();
            }
        }
        );
    }

    final public String getDatabaseProductVersion() throws SQLException {
        return getString( "getDatabaseProductVersion",
            new StringPropertyGetter() {
            public String get() throws SQLException {
                return m_jdbcInfo.getDatabaseProductVersion();
            }
        }
        );
    }

    final public String getDriverName() throws SQLException {
        return getString( "getDriverName",
            new StringPropertyGetter() {
            public String get() throws SQLException {
                return m_jdbcInfo.getDriverName();
            }
        }
        );
    }

    final public String getDriverVersion() throws SQLException {
        return getString( "getDriverVersion",
            new StringPropertyGetter() {
            public String get() throws SQLException {
                return m_jdbcInfo.getDriverVersion();
            }
        }
        );
    }

    final public String getURL() throws SQLException {
        return getString( "getURL",
            new StringPropertyGetter() {
            public String get() throws SQLException {
                return m_jdbcInfo.getURL();
            }
        }
        );
    }

    final public int getMaxTableNameLength() throws SQLException {
        // Goes through getInt, which boxes the value, so a cached 0 or negative length still
        // counts as a hit rather than a miss.
        return getInt( "getMaxTableNameLength",
            new IntPropertyGetter() {
            public int get() throws SQLException {
                return m_jdbcInfo.getMaxTableNameLength();
            }
        }
        );
    }

    final public int getMaxColumnNameLength() throws SQLException {
        return getInt( "getMaxColumnNameLength",
            new IntPropertyGetter() {
            public int get() throws SQLException {
                return m_jdbcInfo.getMaxColumnNameLength();
            }
        }
        );
    }

    final public String getSQLKeywords() throws SQLException {
        return getString( "getSQLKeywords",
            new StringPropertyGetter() {
            public String get() throws SQLException {
                return m_jdbcInfo.getSQLKeywords();
            }
        }
        );
    }


    final public String getIdentifierQuoteString() throws SQLException {
        return getString( "getIdentifierQuoteString",
            new StringPropertyGetter() {
            public String get() throws SQLException {
                return m_jdbcInfo.getIdentifierQuoteString();
            }
        }
        );
    }
    

    final public boolean noNewlinesInSQL() throws SQLException {
        // Goes through getBoolean; a cached false is a boxed non-null value, so it is a hit and is
        // not fetched again.
        return getBoolean( "noNewlinesInSQL",
            new BooleanPropertyGetter() {
            public boolean get() throws SQLException {
                return m_jdbcInfo.noNewlinesInSQL();
            }
        }
        );
    }
    
    final public boolean supportsCatalogs() throws SQLException {
        return getBoolean( "supportsCatalogs",
            new BooleanPropertyGetter() {
            public boolean get() throws SQLException {
                return m_jdbcInfo.supportsCatalogs();
            }
        }
        );
    }

    final public boolean supportsSchemas() throws SQLException {
        return getBoolean( "supportsSchemas",
            new BooleanPropertyGetter() {
            public boolean get() throws SQLException {
                return m_jdbcInfo.supportsSchemas();
            }
        }
        );
    }

    final public boolean supportsPackages() throws SQLException {
        return getBoolean( "supportsPackages",
            new BooleanPropertyGetter() {
            public boolean get() throws SQLException {
                return m_jdbcInfo.supportsPackages();
            }
        }
        );
    }
    
    final public boolean supportsStoredProcedures() throws SQLException {
        return getBoolean( "supportsStoredProcedures",
                new BooleanPropertyGetter() {
                    public boolean get() throws SQLException {
                        return m_jdbcInfo.supportsStoredProcedures();
                    }
                }
                );
    }
    
    /**
     * Not final, unlike most getters here, so a subclass may override it and bypass the cache
     * entirely.
     */
    public boolean supportsLiteralsForStoredProcedureArguments() throws SQLException {
        return getBoolean( "supportsLiteralsForStoredProcedureArguments",
                new BooleanPropertyGetter() {
                    public boolean get() throws SQLException {
                        return m_jdbcInfo.supportsLiteralsForStoredProcedureArguments();
                    }
                }
                );
    }
    
    public boolean supportsNamedResultSets() throws SQLException {
        return getBoolean( "supportsNamedResultSets",
                new BooleanPropertyGetter() {
                    public boolean get() throws SQLException {
                        return m_jdbcInfo.supportsNamedResultSets();
                    }
                }
                );
    }

    final public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return getBoolean( "supportsCatalogsInTableDefinitions",
            new BooleanPropertyGetter() {
            public boolean get() throws SQLException {
                return m_jdbcInfo.supportsCatalogsInTableDefinitions();
            }
        }
        );
    }

    final public boolean requiresQuotesForMixedCase() throws SQLException {
        return getBoolean( "requiresQuotesForMixedCase",
            new BooleanPropertyGetter() {
            public boolean get() throws SQLException {
                return m_jdbcInfo.requiresQuotesForMixedCase();
            }
        }
        );
    }

    final public boolean requiresQuotesForLowerCase() throws SQLException {
        return getBoolean( "requiresQuotesForLowerCase",
            new BooleanPropertyGetter() {
            public boolean get() throws SQLException {
                return m_jdbcInfo.requiresQuotesForLowerCase();
            }
        }
        );
    }

    final public boolean requiresQuotesForLeadingDigit() throws SQLException {
        return getBoolean( "requiresQuotesForLeadingDigit",
            new BooleanPropertyGetter() {
            public boolean get() throws SQLException {
                return m_jdbcInfo.requiresQuotesForLeadingDigit();
            }
        }
        );
    }

    final public boolean requiresQuotesForAll() throws SQLException {
        return getBoolean( "requiresQuotesForAll",
            new BooleanPropertyGetter() {
            public boolean get() throws SQLException {
                return m_jdbcInfo.requiresQuotesForAll();
            }
        }
        );
    }

    /**
     * Uses its own cache slot rather than a named key; a null from getCacheQuoteInfo is a miss,
     * and the fetched value is put even when it is null.
     */
    final public synchronized SQLQuoteInfo getQuoteInfo() throws SQLException {
        SQLQuoteInfo quoteInfo = getCacheQuoteInfo();
        if ( quoteInfo == null ) {
            quoteInfo = m_jdbcInfo.getQuoteInfo();
            putCacheQuoteInfo( quoteInfo );
        }
        return quoteInfo;
    }

    
    public boolean usesBeginAndEndTagsInSQL() throws SQLException {
        return getBoolean( "usesBeginAndEndTagsInSQL",
                new BooleanPropertyGetter() {
                    public boolean get() throws SQLException {
                        return m_jdbcInfo.usesBeginAndEndTagsInSQL();
                    }
                }
                );
    }
    
    public boolean usesColonEqualsInSQL() throws SQLException {
        return getBoolean( "usesColonEqualsInSQL",
                new BooleanPropertyGetter() {
                    public boolean get() throws SQLException {
                        return m_jdbcInfo.usesColonEqualsInSQL();
                    }
                }
      );
    }

    public boolean usesCallStatementInSQL() throws SQLException {
        return getBoolean( "usesCallStatementInSQL",
                new BooleanPropertyGetter() {
                    public boolean get() throws SQLException {
                        return m_jdbcInfo.usesCallStatementInSQL();
                    }
                }
      );
    }
    
    public boolean omitsEmptyParensInSQL() throws SQLException {
        return getBoolean( "omitsEmptyParensInSQL",
                new BooleanPropertyGetter() {
                    public boolean get() throws SQLException {
                        return m_jdbcInfo.omitsEmptyParensInSQL();
                    }
                }
      );
    }
    
    public boolean usesSQLDateOrTime() throws SQLException {
        return getBoolean( "usesSQLDateOrTime",
                new BooleanPropertyGetter() {
                    public boolean get() throws SQLException {
                        return m_jdbcInfo.usesSQLDateOrTime();
                    }
                }
      );
    }
    

    final public synchronized String[] getTableTypes() throws SQLException {
        // "getTableTypes" is the only key this class uses with the string-array hooks.
        String types[] = getCacheStringArray( "getTableTypes" );
        if ( types == null ) {
            types = m_jdbcInfo.getTableTypes();
            putCacheStringArray( "getTableTypes", types );

        }
        return types;
    }
        
    public String getDefaultCatalogName()throws SQLException {

        return getString( "getDefaultCatalogName",
                new StringPropertyGetter() {
                    public String get() throws SQLException {
                        return m_jdbcInfo.getDefaultCatalogName();
                    }
                }
        );
        
    }
    

    final public synchronized CatalogInfo[] getCatalogs() throws SQLException {
        // The catalog list has a single cache slot with no owner key, because catalogs are the top
        // of the hierarchy.
        CatalogInfo[] catalogsList = getCacheCatalogs();
        if ( catalogsList == null ) {
            catalogsList = m_jdbcInfo.getCatalogs();
            putCacheCatalogs( catalogsList );
        }
        return catalogsList;
    }

	
    public String getDefaultSchemaName() throws SQLException {
        
        return getString( "getDefaultSchemaName",
                new StringPropertyGetter() {
                    public String get() throws SQLException {
                        return m_jdbcInfo.getDefaultSchemaName();
                    }
                }
        );
    
    }

    public String getDefaultPackageName() throws SQLException {
    
        return getString( "getDefaultPackageName",
                new StringPropertyGetter() {
                    public String get() throws SQLException {
                        return m_jdbcInfo.getDefaultPackageName();
                    }
                }
        );

    }
    
    
	
    final public synchronized SchemaInfo[] getSchemas( CatalogInfo catalog ) throws SQLException {
        // Keyed by the catalog object; whether two catalogs with the same name reach one entry
        // depends on the subclass's lookup and on CatalogInfo's equality.
        SchemaInfo[] schemasList = getCacheSchemas( catalog );
        if ( schemasList == null ) {
            schemasList = m_jdbcInfo.getSchemas( catalog );
            putCacheSchemas( catalog, schemasList );
        }
        return schemasList;

    }
    
    final public synchronized PackageInfo[] getPackages( SchemaInfo schema ) throws SQLException {

        // Packages and tables are both owned by a schema but use separate hooks, so filling one
        // does not fill the other.
        PackageInfo[] packagesList = getCachePackages( schema );
        if ( packagesList == null ) {
            packagesList = m_jdbcInfo.getPackages( schema );
            putCachePackages( schema, packagesList );
        }
        return packagesList;
        
    }
    

    final public synchronized TableInfo[] getTables( SchemaInfo schema ) throws SQLException {

        TableInfo[] tablesList = getCacheTables( schema );
        if ( tablesList == null ) {
            tablesList = m_jdbcInfo.getTables( schema );
            putCacheTables( schema, tablesList );
        }
        return tablesList;

    }

    final public synchronized ColumnInfo[] getColumns( TableInfo table ) throws SQLException {

        // Keyed by table, so refresh(table) can drop one table's columns without touching the rest
        // of the schema.
        ColumnInfo[] columnsList = getCacheColumns( table );
        if ( columnsList == null ) {
            columnsList = m_jdbcInfo.getColumns( table );
            putCacheColumns( table, columnsList );
        }
        return columnsList;

    }

    final public synchronized ProcedureInfo[] getProcedureInfo( PackageInfo packageInfo, String name) throws SQLException {
    	// The name "%" means all procedures, so the request goes to getProcedures, which also
    	// fills the per-package cache. The lock is reentrant, so calling another synchronized
    	// method here does not block.
    	if ("%".equals(name)) {
    		return getProcedures( packageInfo );
    	} else {
 
        	// Only a full per-package list is ever stored, and that list is put only by
        	// getProcedures.
        	ProcedureInfo[] procedureList = getCacheProcedures( packageInfo );

        	if ( procedureList == null ) {
    			//We don't have all the procedures in the Cache.
        		procedureList = m_jdbcInfo.getProcedureInfo( packageInfo, name );
        		return procedureList;
        	}
        	//We already have the list of all procedures, but need to filter by name.
        	List matches = new ArrayList();
        	// With cached procedures named A, B, A and name "A", two entries come back in cache
        	// order; a name with no match gives an empty array, never null. A null name throws a
        	// NullPointerException at the equals call whenever the package's list is cached.
        	for (ProcedureInfo p : procedureList) {
        		if (name.equals(p.getName())) {
        			matches.add( p );
        		}
        	}
        	return (ProcedureInfo[]) matches.toArray(new ProcedureInfo[matches.size()]);
    	}
	}

	final public synchronized ProcedureInfo[] getProcedures( PackageInfo packageInfo ) throws SQLException {

        // A null from the hook is a miss; the wrapped object's list is then put as is, so later
        // calls for the same package are hits.
        ProcedureInfo[] procedureList = getCacheProcedures( packageInfo );

        if ( procedureList == null ) {
            procedureList = m_jdbcInfo.getProcedures( packageInfo );
            putCacheProcedures( packageInfo, procedureList );
        }
        
        return procedureList;

    }
    
    final public synchronized ParameterInfo[] getParameters( ProcedureInfo procedureInfo ) throws SQLException {

        // Keyed by procedure, matching the refresh(ProcedureInfo) overload, which can drop one
        // procedure's parameters.
        ParameterInfo[] parameterList = getCacheParameters( procedureInfo );
        if ( parameterList == null ) {
            parameterList = m_jdbcInfo.getParameters( procedureInfo );
            putCacheParameters( procedureInfo, parameterList );
        }
        return parameterList;

    }
    
    

    // cache-specific methods
    protected abstract void cacheRefresh();
    
    /**
     * Each cacheRefresh hook runs after the wrapped object's matching refresh while this object's
     * lock is held; the subclass decides which entries belong to the given scope.
     */
    protected abstract void cacheRefresh( CatalogInfo catalog );

    protected abstract void cacheRefresh( SchemaInfo schema );
    
    protected abstract void cacheRefresh( PackageInfo packageInfo );

    protected abstract void cacheRefresh( TableInfo table );
    
    protected abstract void cacheRefresh( ProcedureInfo procedureInfo );

    /**
     * The getters in this class treat a null return from any get hook as a miss, and each put hook
     * receives whatever the wrapped object returned, possibly null.
     */
    protected abstract String getCacheString( String name );

    protected abstract void putCacheString( String name, String value );

    protected abstract Integer getCacheInt( String name );

    protected abstract void putCacheInt( String name, Integer value );

    protected abstract Boolean getCacheBoolean( String name );

    protected abstract void putCacheBoolean( String name, Boolean value );

    protected abstract String[] getCacheStringArray( String name );

    protected abstract void putCacheStringArray( String name,
        String[] value );

    protected abstract SQLQuoteInfo getCacheQuoteInfo();

    protected abstract void putCacheQuoteInfo( SQLQuoteInfo quoteInfo );

    protected abstract CatalogInfo[] getCacheCatalogs();

    protected abstract void putCacheCatalogs( CatalogInfo[] catalogs );

    protected abstract SchemaInfo[] getCacheSchemas( CatalogInfo catalog );

    protected abstract void putCacheSchemas( CatalogInfo catalog, SchemaInfo[] schemas );

    protected abstract TableInfo[] getCacheTables( SchemaInfo schema );

    protected abstract void putCacheTables( SchemaInfo schema, TableInfo[] tables );

    protected abstract ColumnInfo[] getCacheColumns( TableInfo table );

    protected abstract void putCacheColumns( TableInfo table, ColumnInfo[] columns );

    protected abstract ProcedureInfo[] getCacheProcedures( PackageInfo packageInfo );

    protected abstract void putCacheProcedures( PackageInfo packageInfo, ProcedureInfo[] procedures );

    protected abstract PackageInfo[] getCachePackages( SchemaInfo schema );
    
    protected abstract void putCachePackages( SchemaInfo schema, PackageInfo[] packages );

    protected abstract ParameterInfo[] getCacheParameters( ProcedureInfo procedureInfo );
    
    protected abstract void putCacheParameters( ProcedureInfo procedureInfo, ParameterInfo[] parameters );
    
    
    // implementation
    private synchronized String getString( String propName,
        StringPropertyGetter get ) throws SQLException {
        // The check and the fill happen under one lock, so concurrent first calls reach the
        // wrapped object once, unless the fetched value is null and keeps reading as a miss.
        String prop = getCacheString( propName );
        if ( prop == null ) {
            prop = get.get();
            putCacheString( propName, prop );
        }
        return prop;
    }

    private synchronized int getInt( String propName,
        IntPropertyGetter get ) throws SQLException {
        Integer prop = getCacheInt( propName );
        if ( prop == null ) {
            // Boxing gives a non-null Integer for every int, so a value such as 0 is stored and
            // every later call is a hit; new Integer allocates a fresh object each time.
            prop = new Integer( get.get() );
            putCacheInt( propName, prop );
        }
        return prop.intValue();
    }

    private synchronized boolean getBoolean( String propName,
        BooleanPropertyGetter get ) throws SQLException {
        Boolean prop = getCacheBoolean( propName );
        if ( prop == null ) {
            // Same pattern as getInt: both true and false box to non-null values, so either one
            // ends the fetching after the first call.
            prop = new Boolean( get.get() );
            putCacheBoolean( propName, prop );
        }
        return prop.booleanValue();
    }

    // inner classes
    private interface StringPropertyGetter {
        /**
         * Callback run only on a cache miss; each getter passes an anonymous instance that
         * forwards to the wrapped object.
         */
        public String get() throws SQLException;
    }

    private interface IntPropertyGetter {
        public int get() throws SQLException;
    }

    private interface BooleanPropertyGetter {
        public boolean get() throws SQLException;
    }

}
