package com.f1j.data.jdbc.info;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

class JDBCInfoImpl implements JDBCInfo {
	/**
	 * Shared by all instances; it records procedure listing failures and parameter lookup
	 * warnings.
	 */
	private static final com.f1j.data.jdbc.Logger s_logger = new com.f1j.data.jdbc.Logger();

	/**
	 * Creates a new JDBCInfoImpl
	 */
	JDBCInfoImpl(Connection connection) {
		m_connection = connection;
	}

	/**
	 * Every later call uses the new connection; this object keeps nothing read from the old one.
	 */
	void setConnection(Connection connection) {
		m_connection = connection;
	}

	/**
	 * Returns the connection for which this info object was generated
	 * 
	 * @return the connection
	 */
	@Override
	public Connection getConnection() {
		return m_connection;
	}

	/**
	 * Returns a String describing the database and version running on the
	 * server. This will be used as a message in the about data dialog
	 * 
	 * @return a descriptive String of the running database and its version
	 * @exception SQLException
	 *                if the meta data can't be retreived
	 */
	@Override
	public String getDatabaseString() throws SQLException {
		// Each part makes its own metadata call, and a null name or version appears as "null" in
		// the text.
		return getDatabaseProductName() + " " + getDatabaseProductVersion();
	}

	/**
	 * Returns a String describing the driver used to connect to the server
	 * 
	 * @return a descriptive String of the driver and its version
	 * @exception SQLException
	 *                if the meta data can't be retreived
	 */
	@Override
	public String getDriverString() throws SQLException {
		return getDriverName() + " " + getDriverVersion();
	}

	/**
	 * Returns the name of the database product
	 * 
	 * @return the name of the DBMS
	 * @exception SQLException
	 *                if the meta data cannot be obtained
	 */
	@Override
	public String getDatabaseProductName() throws SQLException {
		return m_connection.getMetaData().getDatabaseProductName();
	}

	/**
	 * Returns the version of the database product
	 * 
	 * @return the version of the DBMS
	 * @exception SQLException
	 *                if the meta data cannot be obtained
	 */
	@Override
	public String getDatabaseProductVersion() throws SQLException {
		return m_connection.getMetaData().getDatabaseProductVersion();
	}

	/**
	 * Returns the name of the JDBC driver
	 * 
	 * @return the name of the JDBC driver
	 * @exception SQLException
	 *                if the meta data cannot be obtained
	 */
	@Override
	public String getDriverName() throws SQLException {
		return m_connection.getMetaData().getDriverName();
	}

	/**
	 * Returns the version of the JDBC driver
	 * 
	 * @return the version of the JDBC driver
	 * @exception SQLException
	 *                if the meta data cannot be obtained
	 */
	@Override
	public String getDriverVersion() throws SQLException {
		return m_connection.getMetaData().getDriverVersion();
	}

	/**
	 * Returns the JDBC connection URL
	 * 
	 * @return the URL of the connection
	 * @exception SQLException
	 *                if the URL cannot be obtained from the meta data
	 */
	@Override
	public String getURL() throws SQLException {
		return m_connection.getMetaData().getURL();
	}

	/**
	 * Returns the maximum size name of a table
	 * 
	 * @return the maximum length for a table identifier, 0 means no limit
	 * @exception SQLException
	 *                if the driver fails to supply maximum table name length
	 */
	@Override
	public int getMaxTableNameLength() throws SQLException {
		return m_connection.getMetaData().getMaxTableNameLength();
	}

	/**
	 * Returns the maximum size name of a column
	 * 
	 * @return the maximum length for a column identifier, 0 means no limit
	 * @exception SQLException
	 *                if the driver fails to supply maximum column name length
	 */
	@Override
	public int getMaxColumnNameLength() throws SQLException {
		return m_connection.getMetaData().getMaxColumnNameLength();
	}

	/**
	 * Returns the SQL keywords that are reserved by the current DBMS and are
	 * thus unknown to JDBC
	 * 
	 * @return the keywords, separated by commas
	 * @exception SQLException
	 *                if the driver fails to obtain this information
	 */
	@Override
	public String getSQLKeywords() throws SQLException {
		return m_connection.getMetaData().getSQLKeywords();
	}

	/**
	 * Returns the string used to quote identifiers in a statement
	 * 
	 * @return the quote string used by the server
	 * @exception SQLException
	 *                if the quote string cannot be obtained from the meta data
	 */
	@Override
	public String getIdentifierQuoteString() throws SQLException {
		return m_connection.getMetaData().getIdentifierQuoteString();
	}

	/**
	 * Gets type meta data from the server
	 * 
	 * @return an array of two HashMaps, the first mapping SQL type codes to
	 *         literal prefixes and the second mapping SQL type codes to
	 *         literal suffixes, as SQLQuoteInfo takes them
	 * @exception SQLException
	 *                if the driver fails to supply the type information
	 */
	private HashMap[] getTypeInfo() throws SQLException {
		ResultSet rsTypes = m_connection.getMetaData().getTypeInfo();
		HashMap typeNames = new HashMap();
		HashMap typeInfo = new HashMap();

		// A later row for the same SQL type replaces an earlier one
		try {
			while (rsTypes.next()) {
				int nType = rsTypes.getInt(2);
				String strTypeName = rsTypes.getString(4);
				String strCreateParams = rsTypes.getString(5);
				typeNames.put(Integer.valueOf(nType), strTypeName);
				typeInfo.put(Integer.valueOf(nType), strCreateParams);
			}
		} finally {
			safeResultSetClose(rsTypes);
		}
		return new HashMap[] { typeNames, typeInfo };
	}

	/**
	 * Returns an indication as to whether or not newlines must be kept out of
	 * the SQL sent on the JDBC connection
	 * 
	 * @return <code>true</code> if so
	 */
	@Override
	public boolean noNewlinesInSQL() {
		return false;
	}

	/**
	 * Returns an indication as to whether or not stored procudures are
	 * supported
	 * 
	 * @return <code>true</code> if so
	 */
	@Override
	public boolean supportsStoredProcedures() throws SQLException {
		return m_connection.getMetaData().supportsStoredProcedures();
	}

	/**
	 * Returns an indication as to whether or not stored procedure arguments
	 * are to be in literal form or substituted for a question mark in the
	 * call statement
	 * 
	 * @return <code>true</code> if the arguments are to be in the literal
	 *         form
	 */
	@Override
	public boolean supportsLiteralsForStoredProcedureArguments() {
		return true;
	}

	/**
	 * Returns an indication as to whether or not named result sets are
	 * supported
	 * 
	 * @return <code>true</code> if so
	 */
	@Override
	public boolean supportsNamedResultSets() {
		return false;
	}

	/**
	 * Returns an indication as to whether or not table identifiers can be
	 * catalog qualified
	 * 
	 * @return <code>true</code> if they can be
	 * @exception SQLException
	 *                if the driver cannot supply this information
	 */
	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return m_connection.getMetaData().supportsCatalogsInTableDefinitions();
	}

	/**
	 * Returns an indication as to whether or not mixed case identifiers must
	 * be quoted to keep their case
	 * 
	 * @return <code>true</code> if so
	 * @exception SQLException
	 *                if the driver cannot supply this information
	 */
	@Override
	public boolean requiresQuotesForMixedCase() throws SQLException {
		DatabaseMetaData dbmd = m_connection.getMetaData();

		// Mixed case is only kept when the identifier is quoted
		return !dbmd.supportsMixedCaseIdentifiers() && dbmd.supportsMixedCaseQuotedIdentifiers();
	}

	/**
	 * Returns an indication as to whether or not all lower case identifiers
	 * need to be quoted
	 * 
	 * @return <code>true</code> if so
	 * @exception SQLException
	 *                if the driver cannot supply this information
	 */
	@Override
	public boolean requiresQuotesForLowerCase() throws SQLException {
		return false;
	}

	/**
	 * Returns an indication as to whether or not identifiers that begin with
	 * digits must be quoted
	 * 
	 * @return <code>true</code> if so
	 * @exception SQLException
	 *                if the driver cannot supply this information
	 */
	@Override
	public boolean requiresQuotesForLeadingDigit() throws SQLException {
		return false;
	}

	/**
	 * Returns an indication as to whether or not identifiers should be quoted
	 * using the identifier quote string regardless of whether or not they
	 * need to be quoted due to embedded spaces or SQL keywords
	 * 
	 * @return <code>true</code> if so
	 * @exception SQLException
	 *                if the driver cannot supply this information
	 */
	@Override
	public boolean requiresQuotesForAll() throws SQLException {
		return false;
	}

	/**
	 * Returns an indication as to whether or not packages are supoorted
	 * 
	 * @return <code>true</code> if they are
	 */
	@Override
	public boolean supportsPackages() {
		return false;
	}

	/**
	 * Returns an indication as to whether or not catalogs are supported
	 * 
	 * @return <code>true</code> if they are
	 */
	@Override
	public boolean supportsCatalogs() {
		return true;
	}

	/**
	 * Returns an indication as to whether or not schemas are supported
	 * 
	 * @return <code>true</code> if they are
	 */
	@Override
	public boolean supportsSchemas() {
		return true;
	}

	/**
	 * Returns a populated SQLQuoteInfo object for use in quoting identifiers
	 * and providing type information
	 * 
	 * @return a populated SQLQuoteInfo object
	 * @exception SQLException
	 *                if the quote strings, etc. cannot be obtained
	 */
	@Override
	public SQLQuoteInfo getQuoteInfo() throws SQLException {
		HashMap nameMaps[] = getTypeInfo();
		return new SQLQuoteInfo(getIdentifierQuoteString(), requiresQuotesForMixedCase(), requiresQuotesForLowerCase(),
				requiresQuotesForLeadingDigit(), requiresQuotesForAll(), getSQLKeywords(), nameMaps[0], nameMaps[1]);
	}

	/**
	 * Returns an indication as to whether or not the BEGIN and END tags should
	 * be used when writing code
	 * 
	 * @return <code>true</code> if they should be used
	 */
	@Override
	public boolean usesBeginAndEndTagsInSQL() {
		return false;
	}

	/**
	 * Returns an indication as to whether or not the :=
	 * "assignment statement" should be used in place of the equal sign
	 * 
	 * @return <code>true</code> if so
	 */
	@Override
	public boolean usesColonEqualsInSQL() {
		return false;
	}

	/**
	 * Returns an indication as to whether or not the CALL statement should be
	 * used in SQL
	 * 
	 * @return <code>true</code> if so
	 */
	@Override
	public boolean usesCallStatementInSQL() {
		return true;
	}

	/**
	 * Returns an indication as to whether or not empty parentheses should be
	 * omitted for stored procedures with no return or arguments
	 * 
	 * @return <code>true</code> if so
	 * 
	 */
	@Override
	public boolean omitsEmptyParensInSQL() {
		return false;
	}

	/**
	 * Returns an indication as to whether or not the application wants date and
	 * time data as SQL typed objects or strings
	 * 
	 * @return <code>true</code> if it would like them as SQL typed objects
	 */
	@Override
	public boolean usesSQLDateOrTime() {
		return true;
	}

	/**
	 * Returns the name of the default catalog
	 * 
	 * @return the name of the default catalog, or the empty string if the catalog
	 *         name cannot be obtained or catalogs are not supported
	 * @exception SQLException
	 *                if the catalog cannot be obtained from the connection
	 */
	@Override
	public String getDefaultCatalogName() throws SQLException {
		// supportsCatalogs is always true at this level, so only a subclass can reach the final
		// return. A null catalog becomes "".
		if (supportsCatalogs()) {
			String catalogName = m_connection.getCatalog();
			return catalogName != null ? catalogName : "";
		}
		return "";
	}

	/**
	 * Returns an array of CatalogInfo objects describing all of the catalogs
	 * available to the driver (i.e. on the DBMS)
	 * 
	 * @return a populated array of CatalogInfo objects, the array will contain
	 *         one dummy catalog ("") if catalogs aren't supported
	 * @exception SQLException
	 *                if the catalog list cannot be obtained
	 */
	@Override
	public CatalogInfo[] getCatalogs() throws SQLException {

		// Create a list of all possible catalog names
		ResultSet rs = m_connection.getMetaData().getCatalogs();

		// Fill an array list with CatalogInfo objects, then dump it
		// into the array
		ArrayList vTmp = new ArrayList();
		try {
			while (rs.next()) {
				vTmp.add(new CatalogInfoImpl(rs.getString(1)));
			}
		} catch (SQLException e) {
			safeResultSetClose(rs);
			throw e;
		}

		// Close the result set now, rather than waiting for the connection
		// to close
		rs.close();

		// Must add an empty catalog if not supported
		if (vTmp.size() == 0) {
			vTmp.add(new CatalogInfoImpl(""));
		}

		return (CatalogInfo[]) vTmp.toArray(new CatalogInfo[vTmp.size()]);
	}

	/**
	 * Returns the name of the default schema
	 * 
	 * @return the name of the default schema
	 * @exception SQLException
	 *                if the meta data cannot be obtained
	 */
	@Override
	public String getDefaultSchemaName() throws SQLException {
		// The connection's user name serves as the default schema; null becomes "".
		String schemaName = m_connection.getMetaData().getUserName();
		return schemaName != null ? schemaName : "";
	}

	/**
	 * Returns the name of the default package
	 * 
	 * @return the name of the default package, or the empty string if the
	 *         package name cannot be obtained or packages are not supported
	 */
	@Override
	public String getDefaultPackageName() {
		return "";
	}

	/**
	 * Returns an array of SchemaInfo objects describing the schemas of the
	 * given catalog
	 * 
	 * @param catalog
	 *            the parent catalog of the schemas to return
	 * @return a populated array of SchemaInfo objects, the array will contain
	 *         one dummy schema ("") if schemas aren't supported
	 * @exception SQLException
	 *                if the schema list cannot be obtained
	 */
	@Override
	public SchemaInfo[] getSchemas(CatalogInfo catalog) throws SQLException {

		// Create a list of all possible schema names
		ResultSet rs = m_connection.getMetaData().getSchemas();

		// Fill an array list with SchemaInfo objects, then dump it
		// into the array
		ArrayList vTmp = new ArrayList();
		try {
			// More than one column means the driver reports a catalog next to each schema. With
			// only one column every schema is kept and attributed to the requested catalog.
			boolean catalogsSupported = (rs.getMetaData().getColumnCount() > 1);
			while (rs.next()) {
				String schemaName = rs.getString(1);
				String catName = catalogsSupported ? rs.getString(2) : "";

				// Fix null catalog names returned from broken drivers
				if (catName == null)
					catName = "";

				if (!catalogsSupported || includeSchema(catalog, catName, schemaName)) {
					vTmp.add(new SchemaInfoImpl(catalog, schemaName));
				}
			}

			// Close the result set now, rather than waiting for the connection to
			// close
			rs.close();
		} catch (SQLException ex) {
			safeResultSetClose(rs);
			throw ex;
		}

		// Must add an empty schema if not supported
		if (vTmp.size() == 0) {
			vTmp.add(new SchemaInfoImpl(catalog, ""));
		}

		return (SchemaInfo[]) vTmp.toArray(new SchemaInfo[vTmp.size()]);
	}

	/**
	 * Returns an array of PackageInfo objects that represent the available
	 * procedures packages for the given schema
	 * 
	 * @param schema
	 *            the schema in which to look for packages
	 * @return an array of PackageInfo objects, the array will have one
	 *         empty package if packages are not supported
	 * @exception SQLException
	 *                if the meta data cannot be obtained
	 */
	@Override
	public PackageInfo[] getPackages(SchemaInfo schema) throws SQLException {
		ArrayList vTmp = new ArrayList();
		// The empty package always comes first, so the array is never empty. At this level
		// packages are unsupported, so it is the only element.
		vTmp.add(new PackageInfoImpl(schema, ""));
		if (supportsPackages()) {
			ResultSet rs = m_connection.getMetaData().getProcedures(null, getSchemaName(schema), "%");
			HashSet vNames = new HashSet();

			// Note: this might be better handled using a lighter weight treemap
			// to sort out duplicates
			try {
				while (rs.next()) {
					String strProc = rs.getString(1);

					// Null names are skipped, and each name is added only once.
					if (strProc != null && !vNames.contains(strProc)) {
						vNames.add(strProc);
						vTmp.add(new PackageInfoImpl(schema, strProc));
					}
				}
			} catch (SQLException e) {
				safeResultSetClose(rs);
				throw e;
			}

			// Close the result set now, rather than waiting for the connection to
			// close
			rs.close();
		}
		return (PackageInfo[]) vTmp.toArray(new PackageInfo[vTmp.size()]);
	}

	/**
	 * Returns an array of TableInfo object describing all of the tables
	 * available in the given schema
	 * 
	 * @param schema
	 *            the parent schema of the tables to return
	 * @return a populated array of TableInfo objects
	 * @exception SQLException
	 *                if the table list cannot be obtained
	 */
	@Override
	public TableInfo[] getTables(SchemaInfo schema) throws SQLException {
		// The type filter is read again from the server on every call, so each call makes two
		// metadata queries.
		ResultSet rs = m_connection.getMetaData().getTables(getCatalogName(schema), getSchemaName(schema), "%",
				filterTableTypes(getTableTypes()));

		// Fill an array list with TableInfo objects, then dump it
		// into the array
		ArrayList vTmp = new ArrayList();

		try {
			while (rs.next()) {
				rs.getString(1);
				rs.getString(2);
				String tableName = rs.getString(3);
				String type = rs.getString(4);
				String remarks = rs.getString(5);
				vTmp.add(new TableInfoImpl(schema, tableName, type, remarks));
			}
		} catch (SQLException ex) {
			safeResultSetClose(rs);
			throw ex;
		}

		// Close the result set now, rather than waiting for connection close
		rs.close();

		return (TableInfo[]) vTmp.toArray(new TableInfo[vTmp.size()]);
	}

	/**
	 * Returns an array of ColumnInfo objects describing all of the columns
	 * in the supplied table
	 * 
	 * @param table
	 *            table for which to get column info
	 * @return a populated array of ColumnInfo objects
	 * @exception SQLException
	 *                if the column list cannot be obtained
	 */
	@Override
	public ColumnInfo[] getColumns(TableInfo table) throws SQLException {
		SchemaInfo schema = table.getSchema();
		DatabaseMetaData dbmd = m_connection.getMetaData();
		ResultSet rs = null;
		ArrayList vTmp = new ArrayList();

		// Get a list of primary keys from the given table
		ArrayList vKeys = new ArrayList();
		try {
			rs = dbmd.getPrimaryKeys(getCatalogName(schema), getSchemaName(schema),
					scrubSearchPattern(table.getName()));
			while (rs.next()) {
				rs.getString(1);
				rs.getString(2);
				rs.getString(3);
				String keyName = rs.getString(4);
				vKeys.add(keyName);
			}

			// Close the result set now, rather than waiting for the connection to
			// close
			rs.close();

			// Just in case the get keys fails, either due to a bug, old driver, etc
		} catch (SQLException caught) {
			vKeys.clear();
			safeResultSetClose(rs);
		}

		// Now get the columns of the given table
		try {
			rs = dbmd.getColumns(getCatalogName(schema), getSchemaName(schema), scrubSearchPattern(table.getName()),
					"%");
			while (rs.next()) {
				rs.getString(1);
				rs.getString(2);
				rs.getString(3);
				String name = rs.getString(4);
				int dataType = rs.getInt(5);
				String dataTypeName = rs.getString(6);
				int size = rs.getInt(7);
				rs.getObject(8);
				String sDigits = rs.getString(9);
				// Integer.MIN_VALUE marks a column whose driver reports no decimal digits (SQL
				// NULL).
				int digits = Integer.MIN_VALUE;
				if (sDigits != null)
					digits = Integer.parseInt(sDigits);
				rs.getInt(10);
				rs.getInt(11);
				String remarks = rs.getString(12);

				// An exact, case-sensitive match against the key column names read above.
				boolean primaryKey = vKeys.contains(name);

				vTmp.add(new ColumnInfoImpl(table, name, dataType, dataTypeName, size, digits, remarks, primaryKey));
			}

			// Close the result set now, rather than waiting for the connection to
			// close
			rs.close();
		} catch (SQLException e) {
			safeResultSetClose(rs);
			throw e;
		}

		return (ColumnInfoImpl[]) vTmp.toArray(new ColumnInfoImpl[vTmp.size()]);
	}

	/**
	 * Returns an array of ProcedureInfo objects describing all of the
	 * procedures available in the given package
	 * 
	 * @param pkg
	 *            the parent package of the procedures to return
	 * @return a populated array of ProcedureInfo objects
	 * @exception SQLException
	 *                if the procedure list cannot be obtained
	 */
	@Override
	public ProcedureInfo[] getProcedures(PackageInfo pkg) throws SQLException {
		return getProcedureInfo(pkg, "%");
	}

	@Override
	public ProcedureInfo[] getProcedureInfo(PackageInfo pkg, String procedureName) throws SQLException {
		// With packages the package name stands in for the catalog; without them the schema's
		// catalog is used. supportsPackages returns false at this level.
		String catalog = supportsPackages() ? pkg.getName() : getCatalogName(pkg.getSchema());
		ResultSet rs = m_connection.getMetaData().getProcedures(scrubSearchPattern(catalog),
				getSchemaName(pkg.getSchema()), procedureName);
		HashSet vNames = new HashSet();
		ArrayList vTmp = new ArrayList();
		ResultSetProcedureCollection procedures = new ResultSetProcedureCollection();

		try {
			while (rs.next()) {
				rs.getString(1);
				rs.getString(2);
				String name = rs.getString(3);
				String remarks = rs.getString(7);
				short type = rs.getShort(8);
				procedures.add(name, remarks, type);
			}

			// Close the result set now, rather than waiting for the connection to
			// close
			rs.close();

			// Iterate over the procedure names we just got
			for (int i = 0; i < procedures.size(); i++) {

				String procName = procedures.getName(i);
				// see if we have already processed this name
				if (!vNames.contains(procName)) {
					vNames.add(procName);
					// Get the parameters of the procedure, grouped by overload version
					ParameterOverloadTree parameters = getParametersHelper(catalog, pkg.getSchema().getName(),
							procName);
					// A null tree means the parameter query failed. That procedure is then left
					// out of the result entirely rather than listed without parameters.
					if (parameters != null) {
						Set overloads = parameters.keySet();
						String strRemarks = procedures.getDescription(i);
						short nType = procedures.getType(i);
						// The query worked but returned no rows, so the procedure still appears
						// once, with overload 0, no types and not in callable form.
						if (overloads.isEmpty()) {
							vTmp.add(new ProcedureInfoImpl(pkg, procName, strRemarks, nType, 0, new ArrayList(), false));
						} else {
							// One ProcedureInfo is built per overload key, in ascending order. The
							// key is passed on unchanged, so a driver without OVERLOAD gives -1
							// here.
							for (Iterator itr = overloads.iterator(); itr.hasNext();) {
								ArrayList vTypes = new ArrayList();
								boolean inCallableForm = false;

								Integer overload = (Integer) itr.next();
								ParameterTree params = parameters.get(overload);

								for (Iterator iter = params.keySet().iterator(); iter.hasNext();) {
									Integer nSequence = (Integer) iter.next();
									Parameter param = params.get(nSequence);

									// The return value's type goes to index 0 however late it
									// comes in sequence order. Example: rows IN a, RETURN r, IN b
									// give the types r, a, b.
									if (param.getType() == DatabaseMetaData.procedureColumnReturn) {
										// Functions have return values
										inCallableForm = true;

										// The return value type goes first in the list
										vTypes.add(0, param.getTypeName());
									} else {
										vTypes.add(param.getTypeName());
									}
								}

								vTmp.add(new ProcedureInfoImpl(pkg, procName, strRemarks, nType, overload.intValue(), vTypes, inCallableForm));
							}
						}
					}
				}
			}

		} catch (SQLException e) {
			// The failure is logged and rethrown. Parameter failures in the loop never reach here,
			// because getParametersHelper returns null instead of throwing.
			safeResultSetClose(rs);
			s_logger.logException(e);
			throw e;
		}
		return (ProcedureInfo[]) vTmp.toArray(new ProcedureInfo[vTmp.size()]);
	}

	/**
	 * Returns an array of ParameterInfo objects describing the parameters of
	 * the given procedure
	 * 
	 * @param p
	 *            the parent procedure of the parameters to return
	 * @return a populated array of ParameterInfo objects
	 * @exception SQLException
	 *                if the parameter list cannot be obtained
	 */
	@Override
	public ParameterInfo[] getParameters(ProcedureInfo p) throws SQLException {
		ArrayList vTmp = new ArrayList();
		// Same catalog choice as in getProcedureInfo, but here the procedure name goes through
		// scrubSearchPattern before it is used as a pattern.
		String catalog = supportsPackages() ? p.getPackage().getName() : p.getPackage().getSchema().getCatalog().getName();
		ParameterOverloadTree parameters = getParametersHelper(catalog, getSchemaName(p.getPackage().getSchema()),
				scrubSearchPattern(p.getName()));
		if (parameters != null) {
			// The overload number on the ProcedureInfo must match a key built by
			// getParametersHelper, including -1 when the driver has no OVERLOAD column. If no key
			// matches, the result is an empty array, as it is when the parameter query fails.
			if (parameters.containsKey(p.getOverloadVersion())) {
				ParameterTree params = parameters.get(p.getOverloadVersion());
				for (Iterator iter = params.keySet().iterator(); iter.hasNext();) {
					Integer nSequence = (Integer) iter.next();
					Parameter param = params.get(nSequence);
					vTmp.add(new ParameterInfoImpl(p, param.getName(), param.getType(), param.getSQLType(),
							param.getTypeName(), param.getPrecision(), param.getScale(), param.getNullable(),
							param.getRemarks(), isCursorType(param.getType(), param.getSQLType(), param.getTypeName())));
				}
			}
			return (ParameterInfo[]) vTmp.toArray(new ParameterInfo[vTmp.size()]);
		}
		return new ParameterInfo[0];
	}

	/**
	 * Always false at this level. Subclasses in this package can override it to flag cursor
	 * parameters.
	 */
	boolean isCursorType(int type, int sqlType, String strType) {
		return false;
	}

	/**
	 * Immutable holder for one getProcedureColumns row as read by getParametersHelper.
	 */
	private final class Parameter {
		private final String m_name;
		private final short m_type;
		private final int m_sqlType;
		private final String m_typeName;
		private final int m_precision;
		private final short m_scale;
		private final short m_nullable;
		private final String m_remarks;

		private Parameter(String strName, short nType, int nSqlType, String strTypeName, int nPrecision, short nScale,
				short nNullable, String strRemarks) {
			m_name = strName;
			m_type = nType;
			m_sqlType = nSqlType;
			m_typeName = strTypeName;
			m_precision = nPrecision;
			m_scale = nScale;
			m_nullable = nNullable;
			m_remarks = strRemarks;
		}

		private String getName() {
			return m_name;
		}

		private short getType() {
			return m_type;
		}

		private int getSQLType() {
			return m_sqlType;
		}

		private String getTypeName() {
			return m_typeName;
		}

		private int getPrecision() {
			return m_precision;
		}

		private short getScale() {
			return m_scale;
		}

		private short getNullable() {
			return m_nullable;
		}

		private String getRemarks() {
			return m_remarks;
		}
	}

	/**
	 * Reads one row per parameter and groups the rows by overload, then by position. Both levels
	 * are TreeMaps, so they iterate in ascending key order. When the metadata query or a read
	 * fails, it logs a warning and returns null. Callers take null to mean "no parameter
	 * information" and do not treat it as an error.
	 */
	private ParameterOverloadTree getParametersHelper(String strCatalog, String strSchema, String strProc) {
		ResultSet rs = null;
		try {
			rs = m_connection.getMetaData().getProcedureColumns(strCatalog, strSchema, strProc, "%");
			ParameterOverloadTree ret = new ParameterOverloadTree();
			while (rs.next()) {
				rs.getString(1);
				rs.getString(2);
				rs.getString(3);
				String paramName = rs.getString(4);
				short nColumnType = rs.getShort(5);
				int nDataType = rs.getInt(6);
				// Without SQL date/time objects, dates and times are handled as timestamps
				if (!usesSQLDateOrTime() && (nDataType == Types.DATE || nDataType == Types.TIME)) {
					nDataType = Types.TIMESTAMP;
				}
				String dataTypeName = rs.getString(7);
				int nPrecision = rs.getInt(8);
				rs.getInt(9);
				short nScale = rs.getShort(10);
				rs.getShort(11);
				short nNullable = rs.getShort(12);
				String strRemarks = rs.getString(13);
				int nSequence;
				try {
					// SEQUENCE is not a standard getProcedureColumns column, so on a driver
					// without it this lookup throws and the position becomes -1, which appends the
					// parameter instead. Driver positions start at 1, so SEQUENCE 1, 2, 3 become
					// keys 0, 1, 2.
					nSequence = rs.getInt("SEQUENCE") - 1;
				} catch (Throwable t) {
					nSequence = -1;
				}
				int nOverload;
				try {
					// OVERLOAD is optional in the same way. Without it every row lands under key
					// -1, so all parameters of all procedures returned for this name form a single
					// overload.
					nOverload = rs.getInt("OVERLOAD") - 1;
				} catch (Throwable t) {
					nOverload = -1;
				}
				Parameter p = new Parameter(paramName, nColumnType, nDataType, dataTypeName, nPrecision, nScale,
						nNullable, strRemarks);
				ParameterTree params = ret.get(nOverload);
				if (params == null) {
					params = new ParameterTree();
					ret.put(nOverload, params);
				}
				if (nSequence > -1) {
					params.put(nSequence, p);
				} else {
					// An appended parameter takes the highest key so far plus one. Rows without a
					// position therefore keep their result set order, starting at key 0.
					params.put(params.lastKey() + 1, p);
				}
			}
			// Close the result set now, rather than waiting for the connection to
			// close
			rs.close();
			return ret;
		} catch (SQLException e) {
			safeResultSetClose(rs);
			s_logger.warning("Encountered an error while getting the parameters for " + strProc + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns a string array of identifiers that represent the types of
	 * tables available from getTables()
	 * 
	 * @return an array of strings, each representing the type of a table
	 * @exception SQLException
	 *                if the table types cannot be obtained
	 */
	@Override
	public String[] getTableTypes() throws SQLException {

		// Get the table types
		ResultSet rsTypes = m_connection.getMetaData().getTableTypes();

		// Fill an array list with table types, then dump it into
		// a String array on the way out
		ArrayList vTmp = new ArrayList();
		try {
			while (rsTypes.next()) {
				String type = rsTypes.getString(1);
				// Null types are skipped and names are trimmed, so padded driver values are
				// compared trimmed in filterTableTypes.
				if (type != null) {
					vTmp.add(type.trim());
				}
			}
		} catch (SQLException e) {
			safeResultSetClose(rsTypes);
			throw e;
		}

		// Close the result set now, rather than waiting for the connection to
		// close
		rsTypes.close();

		return (String[]) vTmp.toArray(new String[vTmp.size()]);
	}

	/**
	 * Updates all of the internal lists of schemas. Not implemented at this
	 * level.
	 */
	@Override
	public void refresh() {
	}

	/**
	 * Updates all of the internal lists of schemas. Not implemented at this
	 * level.
	 */
	@Override
	public void refresh(CatalogInfo catalog) {
	}

	/**
	 * Updates all of the internal lists of columns. Not implemented at this
	 * level.
	 */
	@Override
	public void refresh(TableInfo table) {
	}

	/**
	 * Updates all of the internal lists of schemas. Not implemented at this
	 * level.
	 */
	@Override
	public void refresh(SchemaInfo schema) {
	}

	/**
	 * Updates all of the internal lists of packages. Not implemented at this
	 * level.
	 */
	@Override
	public void refresh(PackageInfo pkg) {
	}

	/**
	 * Updates all of the internal lists of procedures. Not implemented at
	 * this level.
	 */
	@Override
	public void refresh(ProcedureInfo p) {
	}

	protected String getCatalogName(SchemaInfo schema) {
		return schema.getCatalog().getName();
	}

	/**
	 * Schema names go through scrubSearchPattern, so a subclass override reaches every query that
	 * uses this. Catalog names from getCatalogName do not.
	 */
	protected String getSchemaName(SchemaInfo schema) {
		return scrubSearchPattern(schema.getName());
	}

	/**
	 * Returns the string to use as a search pattern; unchanged at this level
	 */
	protected String scrubSearchPattern(String str) {
		return str;
	}

	/**
	 * Gracefully closes a result set
	 * 
	 * @param rs
	 *            the result set to close
	 */
	void safeResultSetClose(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				// Nothing can be done about this, so just forget about it
			}
		}
	}

	// Drops system table types and duplicates
	protected String[] filterTableTypes(String[] validTypes) {
		List v = new ArrayList();
		for (String str : validTypes)
			if (!(str.toLowerCase().startsWith("system")) && !v.contains(str))
				v.add(str);

		return (String[]) v.toArray(new String[v.size()]);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Internal Data
	// ////////////////////////////////////////////////////////////////////////
	private Connection m_connection;

	/**
	 * Exact, case-sensitive comparison. A catalog reported as null has already become "", so it
	 * only matches a catalog named "".
	 */
	protected boolean includeSchema(CatalogInfo catalog, String catalogName, String schemaName) {
		return catalogName.equals(catalog.getName());
	}

	/**
	 * Maps an overload number to its parameters. The TreeMap keeps overloads in ascending order
	 * for iteration.
	 */
	private class ParameterOverloadTree {
		private final TreeMap<Integer, ParameterTree> m_tree = new TreeMap<Integer, ParameterTree>();

		private ParameterTree get(int i) {
			return m_tree.get(i);
		}

		private ParameterTree put(int i, ParameterTree pt) {
			return m_tree.put(i, pt);
		}

		private boolean containsKey(int i) {
			return m_tree.containsKey(new Integer(i));
		}

		private Set<Integer> keySet() {
			return m_tree.keySet();
		}
	}

	/**
	 * Maps a 0-based parameter position to its Parameter and iterates in ascending position order.
	 */
	private class ParameterTree {
		private final TreeMap<Integer, Parameter> m_tree = new TreeMap<Integer, Parameter>();

		private Parameter get(Integer key) {
			return m_tree.get(key);
		}

		private Parameter put(int sequence, Parameter p) {
			return m_tree.put(sequence, p);
		}

		private Set<Integer> keySet() {
			return m_tree.keySet();
		}

		/**
		 * Returns -1 on an empty tree, so that adding one gives the first appended parameter key
		 * 0.
		 */
		private int lastKey() {
			if (m_tree.isEmpty()) {
				return -1;
			}
			return Integer.parseInt(m_tree.lastKey().toString());
		}
	}

	/**
	 * Buffers procedure rows in result set order, repeated names included, so the result set is
	 * closed before the per-procedure parameter queries run.
	 */
	private class ResultSetProcedureCollection {
		private final ArrayList<ResultSetProcedure> m_resultSetProcedures = new ArrayList<ResultSetProcedure>();

		private void add(String name, String description, short type) {
			m_resultSetProcedures.add(new ResultSetProcedure(name, description, type));
		}

		private int size() {
			return m_resultSetProcedures.size();
		}

		private String getName(int i) {
			return m_resultSetProcedures.get(i).getName();
		}

		private String getDescription(int i) {
			return m_resultSetProcedures.get(i).getDescription();
		}

		private short getType(int i) {
			return m_resultSetProcedures.get(i).getType();
		}

		private class ResultSetProcedure {
			private final String m_name;
			private final String m_description;
			private final short m_type;

			private ResultSetProcedure(String name, String description, short nType) {
				m_name = name;
				m_description = description;
				m_type = nType;
			}

			private String getName() {
				return m_name;
			}

			private String getDescription() {
				return m_description;
			}

			private short getType() {
				return m_type;
			}
		}
	}
}
