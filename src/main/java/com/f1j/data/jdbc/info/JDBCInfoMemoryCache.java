/*
 * Keeps database metadata in memory for the abstract cache, in three kinds of slot: single fields
 * for the catalog array and quote info, name-keyed maps for driver property values, and
 * parent-keyed maps forming two chains, catalog to schemas to tables to columns and schema to
 * packages to procedures to parameters. Each get returns null on a miss, which a caller cannot
 * tell apart from a stored null. The scoped cacheRefresh overloads remove a parent's entry and
 * then recurse into the children listed in the removed array, so one call drops a whole subtree;
 * the no-argument one empties everything.
 */
package com.f1j.data.jdbc.info;

import java.util.HashMap;
import java.util.Map;

/**
 * Package-private and final, so only classes in this package can create it and its behaviour
 * cannot be overridden.
 */
final class JDBCInfoMemoryCache extends JDBCInfoAbstractCache
{
	//================================
	//
	// Instance fields
	//
	//================================

	// Cached Catalogs
	private CatalogInfo[] m_catalogArrayInfos;

	// Cached property values keyed by method name
	private final Map      m_stringPropertyMap = new HashMap();
	/**
	 * Property values are split by type so each getter can cast without checking; the same method
	 * name may hold an entry in more than one of these maps.
	 */
	private final Map      m_stringArrayPropertyMap = new HashMap();
	private final Map      m_integerPropertyMap = new HashMap();
	private final Map      m_booleanPropertyMap = new HashMap();
	/**
	 * A single slot rather than a map; null means not cached yet, and among the refresh methods
	 * only the no-argument one resets it.
	 */
	private SQLQuoteInfo   m_quoteInfo;
	
	// Cached Schemas mapped by Catalog keys
	private final Map      m_schemaMap = new HashMap();

	// Cached Packages mapped by Schema keys
	private final Map      m_packageMap = new HashMap();
	
	// Cached Tables mapped by Schema keys
	private final Map      m_tableMap = new HashMap();
	
	// Cached Columns mapped by Table keys
	private final Map      m_columnMap = new HashMap();
	
	// Cached Procedures mapped by Package keys
	private final Map      m_procedureMap = new HashMap();
	
	// Cached Parameters mapped by Procedure keys
	private final Map      m_parameterMap = new HashMap();

	
	//================================
	//
	// Constructors
	//
	//================================

	/********************************************
	 *
	 * Constructor
	 *
	 *******************************************/
	public JDBCInfoMemoryCache(JDBCInfo info)
	{
		super(info);
	}

	//================================
	//
	// Instance methods
	//
	//================================

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#cacheRefresh()
	 *
	 *******************************************/
	protected void cacheRefresh()
	{
		// Null here makes getCacheCatalogs() report a miss; the scoped refresh overloads never
		// touch this field.
		m_catalogArrayInfos = null;
		m_schemaMap.clear();
		m_packageMap.clear();
		m_tableMap.clear();
		m_columnMap.clear();
		m_procedureMap.clear();
		m_parameterMap.clear();

		// Driver property values are cleared only here; refreshing a catalog, schema or lower
		// level leaves them in place.
		m_quoteInfo = null;
		m_stringPropertyMap.clear();
		m_stringArrayPropertyMap.clear();
		m_integerPropertyMap.clear();
		m_booleanPropertyMap.clear();
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#cacheRefresh(com.f1j.data.jdbc.info.CatalogInfo)
	 *
	 *******************************************/
	protected void cacheRefresh(CatalogInfo info)
	{
		// remove returns the array it took out, so one lookup both drops the entry and yields the
		// children to walk; no entry gives null and the walk stops. Tables, packages and lower
		// entries are reached only through a schema array cached under this catalog.
		SchemaInfo[] schemas = (SchemaInfo[]) m_schemaMap.remove(info);
		if (schemas != null)
		{
			for (int i = 0; i < schemas.length; i++)
			{
				cacheRefresh(schemas[i]);
			}
		}
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#cacheRefresh(com.f1j.data.jdbc.info.SchemaInfo)
	 *
	 *******************************************/
	protected void cacheRefresh(SchemaInfo info)
	{
		// Tables and packages share the schema key but feed disjoint maps, so the order of these
		// two passes does not change the result. For schema S with tables [T1, T2] and packages
		// [P1], this removes S from both maps, the column arrays of T1 and T2, P1's procedure
		// array and the parameter array of each procedure in it.
		TableInfo[] tables = (TableInfo[]) m_tableMap.remove(info);
		if (tables != null)
		{
			for (int i = 0; i < tables.length; i++)
			{
				cacheRefresh(tables[i]);
			}
		}
		
		PackageInfo[] packages = (PackageInfo[]) m_packageMap.remove(info);
		if (packages != null)
		{
			for (int i = 0; i < packages.length; i++)
			{
				cacheRefresh(packages[i]);
			}
		}
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#cacheRefresh(com.f1j.data.jdbc.info.TableInfo)
	 *
	 *******************************************/
	protected void cacheRefresh(TableInfo info)
	{
		// Columns are a leaf level, so one remove is enough; a table with no cached columns makes
		// this a no-op.
		m_columnMap.remove(info);
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#cacheRefresh(com.f1j.data.jdbc.info.PackageInfo)
	 *
	 *******************************************/
	protected void cacheRefresh(PackageInfo info)
	{
		// Same pattern as the schema level: the removed procedure array drives removal of each
		// procedure's parameters.
		ProcedureInfo[] procedures = (ProcedureInfo[]) m_procedureMap.remove(info);
		if (procedures != null)
		{
			for (int i = 0; i < procedures.length; i++)
			{
				cacheRefresh(procedures[i]);
			}
		}
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#cacheRefresh(com.f1j.data.jdbc.info.ProcedureInfo)
	 *
	 *******************************************/
	protected void cacheRefresh(ProcedureInfo info)
	{
		// Leaf level, like columns.
		m_parameterMap.remove(info);
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#getCacheString(java.lang.String)
	 *
	 *******************************************/
	protected String getCacheString(String methodName)
	{
		// Keyed by the caller's method name; null means either never cached or a null was stored.
		return (String) m_stringPropertyMap.get( methodName );
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#putCacheString(java.lang.String, java.lang.String)
	 *
	 *******************************************/
	protected void putCacheString(String methodName, String theString)
	{
		// A second put with the same name replaces the earlier value; HashMap accepts a null
		// value.
		m_stringPropertyMap.put(methodName, theString);
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#getCacheInt(java.lang.String)
	 *
	 *******************************************/
	protected Integer getCacheInt(String methodName)
	{
		// Boxed Integer so a miss can be returned as null instead of a sentinel int.
		return (Integer) m_integerPropertyMap.get( methodName );
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#putCacheInt(java.lang.String, java.lang.Integer)
	 *
	 *******************************************/
	protected void putCacheInt(String methodName, Integer theInt )
	{
		m_integerPropertyMap.put(methodName, theInt);
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#getCacheBoolean(java.lang.String)
	 *
	 *******************************************/
	protected Boolean getCacheBoolean(String methodName)
	{
		// Boxed for the same reason as getCacheInt: null marks a miss.
		return (Boolean) m_booleanPropertyMap.get( methodName );
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#putCacheBoolean(java.lang.String, java.lang.Boolean)
	 *
	 *******************************************/
	protected void putCacheBoolean(String methodName, Boolean theBoolean )
	{
		m_booleanPropertyMap.put(methodName, theBoolean);
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#getCacheStringArray(java.lang.String)
	 *
	 *******************************************/
	protected String[] getCacheStringArray(String methodName)
	{
		// The stored array itself is returned, so changing its elements changes what later callers
		// see.
		return (String[]) m_stringArrayPropertyMap.get( methodName );
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#putCacheStringArray(java.lang.String, java.lang.String[])
	 *
	 *******************************************/
	protected void putCacheStringArray(String methodName, String[] theStringArray )
	{
		m_stringArrayPropertyMap.put( methodName, theStringArray );
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#getCacheQuoteInfo()
	 *
	 *******************************************/
	protected SQLQuoteInfo getCacheQuoteInfo()
	{
		// Null until putCacheQuoteInfo runs, and again after a full refresh.
		return m_quoteInfo;
	}


	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#putCacheQuoteInfo(com.f1j.data.jdbc.info.SQLQuoteInfo)
	 *
	 *******************************************/
	protected void putCacheQuoteInfo(SQLQuoteInfo quoteInfo)
	{
		this.m_quoteInfo = quoteInfo;
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#getCacheCatalogs()
	 *
	 *******************************************/
	protected CatalogInfo[] getCacheCatalogs()
	{
		// Null until putCacheCatalogs runs or after a full refresh; the catalog-level refresh
		// leaves this array in place.
		return m_catalogArrayInfos;
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#putCacheCatalogs(com.f1j.data.jdbc.info.CatalogInfo[])
	 *
	 *******************************************/
	protected void putCacheCatalogs(CatalogInfo[] catalogs)
	{
		m_catalogArrayInfos = catalogs;
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#getCacheSchemas(com.f1j.data.jdbc.info.CatalogInfo)
	 *
	 *******************************************/
	protected SchemaInfo[] getCacheSchemas(CatalogInfo catalog)
	{
		// Lookup uses the catalog's equals and hashCode, so a different but equal CatalogInfo
		// finds the same entry.
		return (SchemaInfo[])m_schemaMap.get(catalog);
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#putCacheSchemas(com.f1j.data.jdbc.info.CatalogInfo, com.f1j.data.jdbc.info.SchemaInfo[])
	 *
	 *******************************************/
	protected void putCacheSchemas(CatalogInfo catalog, SchemaInfo[] schemas)
	{
		// A later put for the same catalog replaces the array, while the tables and packages of
		// the old schemas stay cached until a refresh reaches those schemas.
		m_schemaMap.put(catalog, schemas);
	}
	
	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#putCachePackages(com.f1j.data.jdbc.info.SchemaInfo, com.f1j.data.jdbc.info.PackageInfo[])
	 *
	 *******************************************/
	protected void putCachePackages(SchemaInfo schema, PackageInfo[] packages)
	{
		// Shares the schema key with m_tableMap; cacheRefresh(SchemaInfo) clears both.
		m_packageMap.put(schema, packages);
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#getCachePackages(com.f1j.data.jdbc.info.SchemaInfo)
	 *
	 *******************************************/
	protected PackageInfo[] getCachePackages(SchemaInfo schema)
	{
		return (PackageInfo[])m_packageMap.get(schema);
	}
	
	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#getCacheTables(com.f1j.data.jdbc.info.SchemaInfo)
	 *
	 *******************************************/
	protected TableInfo[] getCacheTables(SchemaInfo schema)
	{
		return (TableInfo[])m_tableMap.get(schema);
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#putCacheTables(com.f1j.data.jdbc.info.SchemaInfo, com.f1j.data.jdbc.info.TableInfo[])
	 *
	 *******************************************/
	protected void putCacheTables(SchemaInfo schema, TableInfo[] tables)
	{
		m_tableMap.put(schema, tables);
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#getCacheColumns(com.f1j.data.jdbc.info.TableInfo)
	 *
	 *******************************************/
	protected ColumnInfo[] getCacheColumns(TableInfo table)
	{
		// Columns are keyed by table and dropped by cacheRefresh(TableInfo), or by a schema or
		// catalog refresh whose cached arrays lead to that table.
		return (ColumnInfo[])m_columnMap.get(table);
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#putCacheColumns(com.f1j.data.jdbc.info.TableInfo, com.f1j.data.jdbc.info.ColumnInfo[])
	 *
	 *******************************************/
	protected void putCacheColumns(TableInfo table, ColumnInfo[] columns)
	{
		m_columnMap.put(table, columns);
	}

	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#getCacheProcedures(com.f1j.data.jdbc.info.PackageInfo)
	 *
	 *******************************************/
	protected ProcedureInfo[] getCacheProcedures(PackageInfo pkg)
	{
		// Procedures are keyed by package and are reached for removal through the schema's package
		// array.
		return (ProcedureInfo[])m_procedureMap.get(pkg);
	}
	
	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#putCacheProcedures(com.f1j.data.jdbc.info.PackageInfo, com.f1j.data.jdbc.info.ProcedureInfo[])
	 *
	 *******************************************/
	protected void putCacheProcedures(PackageInfo pkg, ProcedureInfo[] procedures)
	{
		m_procedureMap.put(pkg, procedures);
	}
	
	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#getCacheParameters(com.f1j.data.jdbc.info.ProcedureInfo)
	 *
	 *******************************************/
	protected ParameterInfo[] getCacheParameters(ProcedureInfo procedure)
	{
		return (ParameterInfo[])m_parameterMap.get(procedure);
	}
	
	
	/********************************************
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoAbstractCache#putCacheParameters(com.f1j.data.jdbc.info.ProcedureInfo, com.f1j.data.jdbc.info.ParameterInfo[])
	 *
	 *******************************************/
	protected void putCacheParameters(ProcedureInfo procedure, ParameterInfo[] parameters)
	{
		// Parameters are keyed by procedure and removed by cacheRefresh(ProcedureInfo), which the
		// package level calls for each procedure it drops.
		m_parameterMap.put(procedure, parameters);
	}
}
