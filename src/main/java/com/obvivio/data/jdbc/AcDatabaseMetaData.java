/*
 * Wraps a driver's DatabaseMetaData so that every call reaches the driver through one held
 * delegate, while failures and returned objects pass through this layer's own handling. getWrapper
 * is the entry point: it returns null for null, reuses an object that is already a wrapper, and
 * otherwise builds a new one around the driver object. Nearly every method forwards to the
 * delegate inside a try block and passes any Throwable to the inherited throwSQLException,
 * returning a placeholder only if that call returns normally. A returned Connection, and most
 * returned ResultSet values, go through the protected wrapper hooks, and the catalog queries
 * bracket the driver call with enter and exit assertions for tracing. The table and table-type
 * listings try the driver call a second time after an SQLException.
 */
package com.obvivio.data.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Acts as a DatabaseMetaData by holding the driver object and forwarding to it. throwSQLException,
 * enter and exit are not declared here, so they come through AcJDBCWrapper.
 */
public class AcDatabaseMetaData extends AcJDBCWrapper implements
		DatabaseMetaData {
	
	/**
	 * Driver object that every call is forwarded to. It is final and set only by the constructor,
	 * so a wrapper stays bound to one delegate for its whole life. getWrapper never passes null,
	 * but the constructor does not check, so a subclass calling it must supply a real object.
	 * Otherwise each forwarding call fails with a NullPointerException that takes the same
	 * Throwable path as a driver failure.
	 */
	private final DatabaseMetaData m_databaseMetaData;

	/**
	 * Get a wrapped {@link DatabaseMetaData} for the given {@link DatabaseMetaData}.
	 */
	public static DatabaseMetaData getWrapper(DatabaseMetaData databaseMetaData) {
		// Null in gives null out, so a caller can wrap whatever the driver returned without
		// checking it first.
		if (databaseMetaData == null) {
			return null;
		}
		else if (databaseMetaData instanceof AcDatabaseMetaData) {
			return databaseMetaData;
		}
		else {
			// Any other driver object gets a fresh wrapper on each call. Two calls with the same
			// driver object give two distinct wrappers that share one delegate.
			return new AcDatabaseMetaData(databaseMetaData);
		}
	}
	
	/**
	 * Hook used only by getConnection, delegating to AcConnection.getWrapper. Because it is
	 * protected, a subclass can override it to return a different Connection wrapper without
	 * touching getConnection.
	 */
	protected Connection getConnectionWrapper(Connection connection) {
		return AcConnection.getWrapper(connection);
	}
	
	/**
	 * Hook used by the ResultSet-returning catalog queries; it delegates to AcResultSet.getWrapper
	 * with null as the second argument. Overriding it changes every wrapped result set produced
	 * here, except those from the four queries further down that return the driver's result set
	 * directly.
	 */
	protected ResultSet getResultSetWrapper(ResultSet resultSet) {
		return AcResultSet.getWrapper(resultSet, null);
	}
	
	/**
	 * Protected, so code outside this package must use getWrapper, which handles null and
	 * already-wrapped input, unless it subclasses this type.
	 */
	protected AcDatabaseMetaData(DatabaseMetaData databaseMetaData) {
		m_databaseMetaData = databaseMetaData;
	}

	/**
	 * The forwarding methods from here on share one shape: call the delegate and, on any
	 * Throwable, hand it to throwSQLException. That Throwable can be an SQLException from the
	 * driver, a runtime exception or an Error.
	 */
	@Override
	public boolean allProceduresAreCallable() throws SQLException {
		try {
			return m_databaseMetaData.allProceduresAreCallable();
		} catch (Throwable e) {
			// The return statement after throwSQLException is needed because the compiler cannot
			// tell that the call ends the method. The false value is reached only if
			// throwSQLException returns normally.
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean allTablesAreSelectable() throws SQLException {
		try {
			return m_databaseMetaData.allTablesAreSelectable();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * The driver's answer passes through untouched; nothing about transactions is tracked or
	 * changed by this wrapper.
	 */
	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		try {
			return m_databaseMetaData.dataDefinitionCausesTransactionCommit();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		try {
			return m_databaseMetaData.dataDefinitionIgnoredInTransactions();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * type is a ResultSet type constant such as ResultSet.TYPE_SCROLL_INSENSITIVE. It reaches the
	 * driver unchecked, so how an unsupported value is answered is up to the driver.
	 */
	@Override
	public boolean deletesAreDetected(int type) throws SQLException {
		try {
			return m_databaseMetaData.deletesAreDetected(type);
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		try {
			return m_databaseMetaData.doesMaxRowSizeIncludeBlobs();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * Same ResultSet type argument as deletesAreDetected, forwarded as is.
	 */
	@Override
	public boolean insertsAreDetected(int type) throws SQLException {
		try {
			return m_databaseMetaData.insertsAreDetected(type);
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * Read together with getCatalogSeparator when building qualified names; both answers come
	 * straight from the driver.
	 */
	@Override
	public boolean isCatalogAtStart() throws SQLException {
		try {
			return m_databaseMetaData.isCatalogAtStart();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * Reflects the driver's view only, since this wrapper keeps no read-only flag of its own.
	 */
	@Override
	public boolean isReadOnly() throws SQLException {
		try {
			return m_databaseMetaData.isReadOnly();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean locatorsUpdateCopy() throws SQLException {
		try {
			return m_databaseMetaData.locatorsUpdateCopy();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException {
		try {
			return m_databaseMetaData.nullPlusNonNullIsNull();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * The four null-ordering queries from here are separate driver calls. The wrapper neither
	 * combines their answers nor checks that they agree with one another.
	 */
	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException {
		try {
			return m_databaseMetaData.nullsAreSortedAtEnd();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException {
		try {
			return m_databaseMetaData.nullsAreSortedAtStart();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean nullsAreSortedHigh() throws SQLException {
		try {
			return m_databaseMetaData.nullsAreSortedHigh();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean nullsAreSortedLow() throws SQLException {
		try {
			return m_databaseMetaData.nullsAreSortedLow();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * The six visibility checks from here each take a ResultSet type constant, for example
	 * ResultSet.TYPE_FORWARD_ONLY, and pass it on unchanged.
	 */
	@Override
	public boolean othersDeletesAreVisible(int type) throws SQLException {
		try {
			return m_databaseMetaData.othersDeletesAreVisible(type);
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean othersInsertsAreVisible(int type) throws SQLException {
		try {
			return m_databaseMetaData.othersInsertsAreVisible(type);
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		try {
			return m_databaseMetaData.othersUpdatesAreVisible(type);
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean ownDeletesAreVisible(int type) throws SQLException {
		try {
			return m_databaseMetaData.ownDeletesAreVisible(type);
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean ownInsertsAreVisible(int type) throws SQLException {
		try {
			return m_databaseMetaData.ownInsertsAreVisible(type);
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		try {
			return m_databaseMetaData.ownUpdatesAreVisible(type);
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * Nothing is cached in this wrapper. A caller that asks all six identifier-case questions
	 * makes six separate driver calls, and each call can fail on its own.
	 */
	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		try {
			return m_databaseMetaData.storesLowerCaseIdentifiers();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		try {
			return m_databaseMetaData.storesLowerCaseQuotedIdentifiers();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException {
		try {
			return m_databaseMetaData.storesMixedCaseIdentifiers();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		try {
			return m_databaseMetaData.storesMixedCaseQuotedIdentifiers();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException {
		try {
			return m_databaseMetaData.storesUpperCaseIdentifiers();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		try {
			return m_databaseMetaData.storesUpperCaseQuotedIdentifiers();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * The three ANSI-92 level checks are independent; a true answer at one level is not used here
	 * to infer the others.
	 */
	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		try {
			return m_databaseMetaData.supportsANSI92EntryLevelSQL();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException {
		try {
			return m_databaseMetaData.supportsANSI92FullSQL();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		try {
			return m_databaseMetaData.supportsANSI92IntermediateSQL();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * Schema-change capability checks forward without side effects on the connection.
	 */
	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		try {
			return m_databaseMetaData.supportsAlterTableWithAddColumn();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		try {
			return m_databaseMetaData.supportsAlterTableWithDropColumn();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsBatchUpdates() throws SQLException {
		try {
			return m_databaseMetaData.supportsBatchUpdates();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * Catalog-placement checks. A failure in one of them does not stop a caller from trying the
	 * next, because no state is kept between calls.
	 */
	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		try {
			return m_databaseMetaData.supportsCatalogsInDataManipulation();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		try {
			return m_databaseMetaData.supportsCatalogsInIndexDefinitions();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		try {
			return m_databaseMetaData.supportsCatalogsInPrivilegeDefinitions();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		try {
			return m_databaseMetaData.supportsCatalogsInProcedureCalls();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		try {
			return m_databaseMetaData.supportsCatalogsInTableDefinitions();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsColumnAliasing() throws SQLException {
		try {
			return m_databaseMetaData.supportsColumnAliasing();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * The no-argument form asks about CONVERT in general. The two-int overload further down asks
	 * about one specific pair of java.sql.Types codes.
	 */
	@Override
	public boolean supportsConvert() throws SQLException {
		try {
			return m_databaseMetaData.supportsConvert();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException {
		try {
			return m_databaseMetaData.supportsCoreSQLGrammar();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException {
		try {
			return m_databaseMetaData.supportsCorrelatedSubqueries();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * Two-line signature, same forwarding shape; the boolean goes back exactly as the driver gives
	 * it.
	 */
	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions()
			throws SQLException {
		try {
			return m_databaseMetaData.supportsDataDefinitionAndDataManipulationTransactions();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly()
			throws SQLException {
		try {
			return m_databaseMetaData.supportsDataManipulationTransactionsOnly();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		try {
			return m_databaseMetaData.supportsDifferentTableCorrelationNames();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException {
		try {
			return m_databaseMetaData.supportsExpressionsInOrderBy();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException {
		try {
			return m_databaseMetaData.supportsExtendedSQLGrammar();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * Join-support checks are separate calls even though a full outer join answer usually implies
	 * the limited one; no such inference is made here.
	 */
	@Override
	public boolean supportsFullOuterJoins() throws SQLException {
		try {
			return m_databaseMetaData.supportsFullOuterJoins();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsGroupBy() throws SQLException {
		try {
			return m_databaseMetaData.supportsGroupBy();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException {
		try {
			return m_databaseMetaData.supportsGroupByBeyondSelect();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException {
		try {
			return m_databaseMetaData.supportsGroupByUnrelated();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		try {
			return m_databaseMetaData.supportsIntegrityEnhancementFacility();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsLikeEscapeClause() throws SQLException {
		try {
			return m_databaseMetaData.supportsLikeEscapeClause();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException {
		try {
			return m_databaseMetaData.supportsLimitedOuterJoins();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException {
		try {
			return m_databaseMetaData.supportsMinimumSQLGrammar();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		try {
			return m_databaseMetaData.supportsMixedCaseIdentifiers();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		try {
			return m_databaseMetaData.supportsMixedCaseQuotedIdentifiers();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * Each multiplicity and parameter check is answered by the driver alone.
	 */
	@Override
	public boolean supportsMultipleOpenResults() throws SQLException {
		try {
			return m_databaseMetaData.supportsMultipleOpenResults();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsMultipleResultSets() throws SQLException {
		try {
			return m_databaseMetaData.supportsMultipleResultSets();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException {
		try {
			return m_databaseMetaData.supportsMultipleTransactions();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException {
		try {
			return m_databaseMetaData.supportsNamedParameters();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsNonNullableColumns() throws SQLException {
		try {
			return m_databaseMetaData.supportsNonNullableColumns();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * The four cursor and statement persistence checks forward separately, with no relation
	 * enforced between the commit and rollback answers.
	 */
	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		try {
			return m_databaseMetaData.supportsOpenCursorsAcrossCommit();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		try {
			return m_databaseMetaData.supportsOpenCursorsAcrossRollback();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		try {
			return m_databaseMetaData.supportsOpenStatementsAcrossCommit();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		try {
			return m_databaseMetaData.supportsOpenStatementsAcrossRollback();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException {
		try {
			return m_databaseMetaData.supportsOrderByUnrelated();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsOuterJoins() throws SQLException {
		try {
			return m_databaseMetaData.supportsOuterJoins();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsPositionedDelete() throws SQLException {
		try {
			return m_databaseMetaData.supportsPositionedDelete();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException {
		try {
			return m_databaseMetaData.supportsPositionedUpdate();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * type is a ResultSet.TYPE_ constant and concurrency a ResultSet.CONCUR_ constant, for example
	 * TYPE_FORWARD_ONLY with CONCUR_READ_ONLY. Both reach the driver untouched.
	 */
	@Override
	public boolean supportsResultSetConcurrency(int type, int concurrency)
			throws SQLException {
		try {
			return m_databaseMetaData.supportsResultSetConcurrency(type, concurrency);
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * Takes one ResultSet.TYPE_ constant; the same value is accepted by
	 * supportsResultSetConcurrency above.
	 */
	@Override
	public boolean supportsResultSetType(int type) throws SQLException {
		try {
			return m_databaseMetaData.supportsResultSetType(type);
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsSavepoints() throws SQLException {
		try {
			return m_databaseMetaData.supportsSavepoints();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * Schema-placement checks parallel the catalog-placement group above, with the same forwarding
	 * and failure handling.
	 */
	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException {
		try {
			return m_databaseMetaData.supportsSchemasInDataManipulation();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		try {
			return m_databaseMetaData.supportsSchemasInIndexDefinitions();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		try {
			return m_databaseMetaData.supportsSchemasInPrivilegeDefinitions();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		try {
			return m_databaseMetaData.supportsSchemasInProcedureCalls();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		try {
			return m_databaseMetaData.supportsSchemasInTableDefinitions();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException {
		try {
			return m_databaseMetaData.supportsSelectForUpdate();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException {
		try {
			return m_databaseMetaData.supportsStatementPooling();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsStoredProcedures() throws SQLException {
		try {
			return m_databaseMetaData.supportsStoredProcedures();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * The four subquery checks are separate calls.
	 */
	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException {
		try {
			return m_databaseMetaData.supportsSubqueriesInComparisons();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException {
		try {
			return m_databaseMetaData.supportsSubqueriesInExists();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException {
		try {
			return m_databaseMetaData.supportsSubqueriesInIns();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		try {
			return m_databaseMetaData.supportsSubqueriesInQuantifieds();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsTableCorrelationNames() throws SQLException {
		try {
			return m_databaseMetaData.supportsTableCorrelationNames();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * level is a Connection.TRANSACTION_ constant such as TRANSACTION_SERIALIZABLE, forwarded as
	 * is.
	 */
	@Override
	public boolean supportsTransactionIsolationLevel(int level)
			throws SQLException {
		try {
			return m_databaseMetaData.supportsTransactionIsolationLevel(level);
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsTransactions() throws SQLException {
		try {
			return m_databaseMetaData.supportsTransactions();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsUnion() throws SQLException {
		try {
			return m_databaseMetaData.supportsUnion();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsUnionAll() throws SQLException {
		try {
			return m_databaseMetaData.supportsUnionAll();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean updatesAreDetected(int type) throws SQLException {
		try {
			return m_databaseMetaData.updatesAreDetected(type);
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean usesLocalFilePerTable() throws SQLException {
		try {
			return m_databaseMetaData.usesLocalFilePerTable();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean usesLocalFiles() throws SQLException {
		try {
			return m_databaseMetaData.usesLocalFiles();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * holdability is ResultSet.HOLD_CURSORS_OVER_COMMIT or ResultSet.CLOSE_CURSORS_AT_COMMIT,
	 * passed through unchanged.
	 */
	@Override
	public boolean supportsResultSetHoldability(int holdability)
			throws SQLException {
		try {
			return m_databaseMetaData.supportsResultSetHoldability(holdability);
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		try {
			return m_databaseMetaData.supportsStoredFunctionsUsingCallSyntax();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * The driver object answers this, not the wrapper. Whether this object wraps a given interface
	 * is decided by the delegate's own implementation.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface)
			throws SQLException {		
		// With assertions enabled, enter must return true or an AssertionError stops the call
		// before the driver is reached. With assertions disabled, the message is never built.
		// Class.toString gives a trace such as isWrapperFor(interface java.sql.ResultSet).
		assert enter("isWrapperFor(" + iface + ")");
		try {
			return m_databaseMetaData.isWrapperFor(iface);
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
		finally {
			// exit runs in finally, so the trace closes on both the normal and the failing path.
			// Its text matches the enter text so that the two can be paired.
			assert exit("isWrapperFor(" + iface + ")");
		}
	}

	/**
	 * Forwarded like the other boolean checks; the fallback false applies only if
	 * throwSQLException returns.
	 */
	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		try {
			return m_databaseMetaData.autoCommitFailureClosesAllResultSets();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * fromType and toType are java.sql.Types codes, for example Types.INTEGER to Types.VARCHAR.
	 * They go to the driver without validation.
	 */
	@Override
	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		try {
			return m_databaseMetaData.supportsConvert(fromType, toType);
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * The version getters return the driver's ints directly. The fallback 0 is reached only if
	 * throwSQLException returns.
	 */
	@Override
	public int getDatabaseMajorVersion() throws SQLException {
		try {
			return m_databaseMetaData.getDatabaseMajorVersion();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException {
		try {
			return m_databaseMetaData.getDatabaseMinorVersion();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	/**
	 * Unlike its neighbours, this method rethrows an SQLException from the driver as is and skips
	 * throwSQLException. Only other Throwables take the shared path.
	 */
	@Override
	public int getDefaultTransactionIsolation() throws SQLException {
		try {
			return m_databaseMetaData.getDefaultTransactionIsolation();
		} catch (SQLException e) {
			throw e;
		} catch (Throwable e) {
			throwSQLException(e);
			// This fallback 0 matches the value of Connection.TRANSACTION_NONE, so it cannot be
			// told apart from that answer by value alone.
			return 0;
		}
	}

	/**
	 * The interface declares no SQLException here, so there is no try block. Any runtime exception
	 * from the driver reaches the caller unchanged, bypassing throwSQLException.
	 */
	@Override
	public int getDriverMajorVersion() {
		return m_databaseMetaData.getDriverMajorVersion();
	}

	/**
	 * Same unguarded forwarding as getDriverMajorVersion.
	 */
	@Override
	public int getDriverMinorVersion() {
		return m_databaseMetaData.getDriverMinorVersion();
	}

	/**
	 * JDBC version numbers come from the driver and are not checked against anything in this
	 * layer.
	 */
	@Override
	public int getJDBCMajorVersion() throws SQLException {
		try {
			return m_databaseMetaData.getJDBCMajorVersion();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException {
		try {
			return m_databaseMetaData.getJDBCMinorVersion();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	/**
	 * In the getMax family, JDBC uses 0 to mean no limit or unknown. That is the same value
	 * returned here if throwSQLException returns.
	 */
	@Override
	public int getMaxBinaryLiteralLength() throws SQLException {
		try {
			return m_databaseMetaData.getMaxBinaryLiteralLength();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException {
		try {
			return m_databaseMetaData.getMaxCatalogNameLength();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException {
		try {
			return m_databaseMetaData.getMaxCharLiteralLength();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxColumnNameLength() throws SQLException {
		try {
			return m_databaseMetaData.getMaxColumnNameLength();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxColumnsInGroupBy() throws SQLException {
		try {
			return m_databaseMetaData.getMaxColumnsInGroupBy();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException {
		try {
			return m_databaseMetaData.getMaxColumnsInIndex();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException {
		try {
			return m_databaseMetaData.getMaxColumnsInOrderBy();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException {
		try {
			return m_databaseMetaData.getMaxColumnsInSelect();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException {
		try {
			return m_databaseMetaData.getMaxColumnsInTable();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	/**
	 * The limit is the driver's figure; this wrapper does not count or enforce connections.
	 */
	@Override
	public int getMaxConnections() throws SQLException {
		try {
			return m_databaseMetaData.getMaxConnections();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException {
		try {
			return m_databaseMetaData.getMaxCursorNameLength();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxIndexLength() throws SQLException {
		try {
			return m_databaseMetaData.getMaxIndexLength();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException {
		try {
			return m_databaseMetaData.getMaxProcedureNameLength();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxRowSize() throws SQLException {
		try {
			return m_databaseMetaData.getMaxRowSize();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException {
		try {
			return m_databaseMetaData.getMaxSchemaNameLength();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxStatementLength() throws SQLException {
		try {
			return m_databaseMetaData.getMaxStatementLength();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	/**
	 * Reports a driver limit only; statements created elsewhere are not counted here.
	 */
	@Override
	public int getMaxStatements() throws SQLException {
		try {
			return m_databaseMetaData.getMaxStatements();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxTableNameLength() throws SQLException {
		try {
			return m_databaseMetaData.getMaxTableNameLength();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException {
		try {
			return m_databaseMetaData.getMaxTablesInSelect();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	@Override
	public int getMaxUserNameLength() throws SQLException {
		try {
			return m_databaseMetaData.getMaxUserNameLength();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	/**
	 * Returns ResultSet.HOLD_CURSORS_OVER_COMMIT or ResultSet.CLOSE_CURSORS_AT_COMMIT as the
	 * driver reports it.
	 */
	@Override
	public int getResultSetHoldability() throws SQLException {
		try {
			return m_databaseMetaData.getResultSetHoldability();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	/**
	 * The driver reports DatabaseMetaData.sqlStateXOpen or sqlStateSQL, which tells callers how to
	 * read SQLState codes from exceptions.
	 */
	@Override
	public int getSQLStateType() throws SQLException {
		try {
			return m_databaseMetaData.getSQLStateType();
		} catch (Throwable e) {
			throwSQLException(e);
			return 0;
		}
	}

	/**
	 * Forwarded boolean; null is never involved, and the fallback is false.
	 */
	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException {
		try {
			return m_databaseMetaData.supportsGetGeneratedKeys();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}

	/**
	 * For the String getters, the fallback is null. A caller that sees null cannot tell, from the
	 * value alone, a driver returning null apart from throwSQLException returning.
	 */
	@Override
	public String getCatalogSeparator() throws SQLException {
		try {
			return m_databaseMetaData.getCatalogSeparator();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	@Override
	public String getCatalogTerm() throws SQLException {
		try {
			return m_databaseMetaData.getCatalogTerm();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	/**
	 * Product name and version are separate calls, so a caller building a combined label makes two
	 * driver round trips.
	 */
	@Override
	public String getDatabaseProductName() throws SQLException {
		try {
			return m_databaseMetaData.getDatabaseProductName();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException {
		try {
			return m_databaseMetaData.getDatabaseProductVersion();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	@Override
	public String getDriverName() throws SQLException {
		try {
			return m_databaseMetaData.getDriverName();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	@Override
	public String getDriverVersion() throws SQLException {
		try {
			return m_databaseMetaData.getDriverVersion();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	@Override
	public String getExtraNameCharacters() throws SQLException {
		try {
			return m_databaseMetaData.getExtraNameCharacters();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	@Override
	public String getIdentifierQuoteString() throws SQLException {
		try {
			return m_databaseMetaData.getIdentifierQuoteString();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	/**
	 * The comma-separated function list is returned unparsed, exactly as the driver formats it.
	 */
	@Override
	public String getNumericFunctions() throws SQLException {
		try {
			return m_databaseMetaData.getNumericFunctions();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	@Override
	public String getProcedureTerm() throws SQLException {
		try {
			return m_databaseMetaData.getProcedureTerm();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	@Override
	public String getSQLKeywords() throws SQLException {
		try {
			return m_databaseMetaData.getSQLKeywords();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	@Override
	public String getSchemaTerm() throws SQLException {
		try {
			return m_databaseMetaData.getSchemaTerm();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	/**
	 * The returned escape is what callers prefix to a literal % or _ in the pattern arguments of
	 * getTables, getColumns and the other pattern queries.
	 */
	@Override
	public String getSearchStringEscape() throws SQLException {
		try {
			return m_databaseMetaData.getSearchStringEscape();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	@Override
	public String getStringFunctions() throws SQLException {
		try {
			return m_databaseMetaData.getStringFunctions();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	@Override
	public String getSystemFunctions() throws SQLException {
		try {
			return m_databaseMetaData.getSystemFunctions();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	@Override
	public String getTimeDateFunctions() throws SQLException {
		try {
			return m_databaseMetaData.getTimeDateFunctions();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	/**
	 * URL and user name are read from the driver on each call, not stored here.
	 */
	@Override
	public String getURL() throws SQLException {
		try {
			return m_databaseMetaData.getURL();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	@Override
	public String getUserName() throws SQLException {
		try {
			return m_databaseMetaData.getUserName();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	/**
	 * Returns the driver's RowIdLifetime enum constant directly.
	 */
	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		try {
			return m_databaseMetaData.getRowIdLifetime();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}	

	/**
	 * The driver's Connection passes through getConnectionWrapper before it is returned, so
	 * subclasses control which Connection object callers receive.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		try {
			// Wrapping happens inside the try block, so an exception raised while wrapping is
			// handled the same way as a driver failure.
			return getConnectionWrapper(m_databaseMetaData.getConnection());
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	/**
	 * This and the other catalog queries below add enter and exit trace assertions around the
	 * forwarding call.
	 */
	@Override
	public ResultSet getCatalogs() throws SQLException {
		assert enter("getCatalogs()");
		try {
			// getResultSetWrapper runs inside the try block, so a failure while wrapping the
			// driver's result set reaches throwSQLException as well.
			return getResultSetWrapper(m_databaseMetaData.getCatalogs());
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getCatalogs()");
		}
	}

	/**
	 * The no-argument form. The two-argument getSchemas overload further down returns the driver's
	 * result set unwrapped.
	 */
	@Override
	public ResultSet getSchemas() throws SQLException {
		assert enter("getSchemas()");
		try {
			return getResultSetWrapper(m_databaseMetaData.getSchemas());
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getSchemas()");
		}
	}
	
	/**
	 * Holds the forwarding and failure handling for table types in one place, so getTableTypes can
	 * call it twice with identical behaviour.
	 */
	private ResultSet getWrappedTableTypes() throws SQLException {
		try {
			return getResultSetWrapper(m_databaseMetaData.getTableTypes());
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	/**
	 * Only SQLException is caught for the retry. Any other exception leaving the helper propagates
	 * at once without a second attempt.
	 */
	@Override
	public ResultSet getTableTypes() throws SQLException {
		assert enter("getTableTypes()");
		try {
			// First attempt. An SQLException from the driver, or one produced by
			// throwSQLException, triggers exactly one more attempt.
			return getWrappedTableTypes();
		}
		catch (SQLException e) {
			// Second attempt, with the first exception discarded. If this one also fails, its
			// exception leaves the catch block and reaches the caller.
			return getWrappedTableTypes();
		}
		finally {
			// exit runs once per call, even when the driver was called twice.
			assert exit("getTableTypes()");
		}
	}

	/**
	 * Forwarded and wrapped like getCatalogs; no arguments, so the trace text is fixed.
	 */
	@Override
	public ResultSet getTypeInfo() throws SQLException {
		assert enter("getTypeInfo()");
		try {
			return getResultSetWrapper(m_databaseMetaData.getTypeInfo());
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getTypeInfo()");
		}
	}

	@Override
	public ResultSet getExportedKeys(String catalog, String schema,
			String table) throws SQLException {		
		// String concatenation renders null arguments as the text null, so a trace can read
		// getExportedKeys(null, null, ORDERS).
		assert enter("getExportedKeys(" + catalog + ", " + schema + ", " + table + ")");
		try {
			return getResultSetWrapper(m_databaseMetaData.getExportedKeys(catalog, schema, table));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getExportedKeys(" + catalog + ", " + schema + ", " + table + ")");
		}
	}

	/**
	 * Same three arguments as getExportedKeys, but this asks for the keys the table imports rather
	 * than the keys it exports.
	 */
	@Override
	public ResultSet getImportedKeys(String catalog, String schema,
			String table) throws SQLException {
		assert enter("getImportedKeys(" + catalog + ", " + schema + ", " + table + ")");
		try {
			return getResultSetWrapper(m_databaseMetaData.getImportedKeys(catalog, schema, table));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getImportedKeys(" + catalog + ", " + schema + ", " + table + ")");
		}
	}

	/**
	 * catalog and schema can be null to leave them unconstrained. table names one table, not a
	 * pattern.
	 */
	@Override
	public ResultSet getPrimaryKeys(String catalog, String schema, String table)
			throws SQLException {
		assert enter("getPrimaryKeys(" + catalog + ", " + schema + ", " + table + ")");
		try {
			return getResultSetWrapper(m_databaseMetaData.getPrimaryKeys(catalog, schema, table));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getPrimaryKeys(" + catalog + ", " + schema + ", " + table + ")");
		}
	}

	/**
	 * schemaPattern and procedureNamePattern are LIKE-style patterns in which % and _ match; the
	 * escape comes from getSearchStringEscape.
	 */
	@Override
	public ResultSet getProcedures(String catalog, String schemaPattern,
			String procedureNamePattern) throws SQLException {
		assert enter("getProcedures(" + catalog + ", " + schemaPattern + ", " + procedureNamePattern + ")");
		try {
			return getResultSetWrapper(m_databaseMetaData.getProcedures(catalog, schemaPattern, procedureNamePattern));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getProcedures(" + catalog + ", " + schemaPattern + ", " + procedureNamePattern + ")");
		}
	}

	/**
	 * Pattern arguments pass through unaltered; no escaping is added by this wrapper.
	 */
	@Override
	public ResultSet getTablePrivileges(String catalog, String schemaPattern,
			String tableNamePattern) throws SQLException {
		assert enter("getTablePrivileges(" + catalog + ", " + schemaPattern + ", " + tableNamePattern + ")");
		try {
			return getResultSetWrapper(m_databaseMetaData.getTablePrivileges(catalog, schemaPattern, tableNamePattern));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getTablePrivileges(" + catalog + ", " + schemaPattern + ", " + tableNamePattern + ")");
		}
	}

	/**
	 * Exact table name, as with getPrimaryKeys. The result is wrapped like the other catalog
	 * queries.
	 */
	@Override
	public ResultSet getVersionColumns(String catalog, String schema,
			String table) throws SQLException {
		assert enter("getVersionColumns(" + catalog + ", " + schema + ", " + table + ")");
		try {
			return getResultSetWrapper(m_databaseMetaData.getVersionColumns(catalog, schema, table));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getVersionColumns(" + catalog + ", " + schema + ", " + table + ")");
		}
	}

	@Override
	public ResultSet getBestRowIdentifier(String catalog, String schema,
			String table, int scope, boolean nullable) throws SQLException {
		// scope is one of DatabaseMetaData.bestRowTemporary, bestRowTransaction or bestRowSession.
		// Both scope and nullable appear in the trace as their int and boolean text.
		assert enter("getBestRowIdentifier(" + catalog + ", " + schema + ", " + table + ", " + scope + ", " + nullable + ")");
		try {
			return getResultSetWrapper(m_databaseMetaData.getBestRowIdentifier(catalog, schema, table, scope, nullable));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getBestRowIdentifier(" + catalog + ", " + schema + ", " + table + ", " + scope + ", " + nullable + ")");
		}
	}

	@Override
	public ResultSet getIndexInfo(String catalog, String schema, String table,
			boolean unique, boolean approximate) throws SQLException {
		// unique true limits the rows to unique indexes. approximate true allows the driver to
		// return approximate statistics.
		assert enter("getIndexInfo(" + catalog + ", " + schema + ", " + table + ", " + unique + ", " + approximate + ")");
		try {
			return getResultSetWrapper(m_databaseMetaData.getIndexInfo(catalog, schema, table, unique, approximate));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getIndexInfo(" + catalog + ", " + schema + ", " + table + ", " + unique + ", " + approximate + ")");
		}
	}

	@Override
	public ResultSet getUDTs(String catalog, String schemaPattern,
			String typeNamePattern, int[] types) throws SQLException {
		// Only the array length is traced, and the ternary guards null: types {Types.STRUCT,
		// Types.DISTINCT} traces 2, and a null array traces null.
		assert enter("getUDTs(" + catalog + ", " + schemaPattern + ", " + typeNamePattern + ", " + (types == null ? "null" : types.length) + ")");
		try {
			// types goes to the driver unchanged, including null, which JDBC treats as all
			// user-defined types.
			return getResultSetWrapper(m_databaseMetaData.getUDTs(catalog, schemaPattern, typeNamePattern, types));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getUDTs(" + catalog + ", " + schemaPattern + ", " + typeNamePattern + ", " + (types == null ? "null" : types.length) + ")");
		}
	}

	@Override
	public ResultSet getColumnPrivileges(String catalog, String schema,
			String table, String columnNamePattern) throws SQLException {
		// Here table is an exact name and only the column argument is a pattern.
		assert enter("getColumnPrivileges(" + catalog + ", " + schema + ", " + table + ", " + columnNamePattern + ")");
		try {
			return getResultSetWrapper(m_databaseMetaData.getColumnPrivileges(catalog, schema, table, columnNamePattern));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getColumnPrivileges(" + catalog + ", " + schema + ", " + table + ", " + columnNamePattern + ")");
		}
	}

	@Override
	public ResultSet getColumns(String catalog, String schemaPattern,
			String tableNamePattern, String columnNamePattern)
			throws SQLException {
		// Every name argument except catalog is a pattern; all four appear in the trace text.
		assert enter("getColumns(" + catalog + ", " + schemaPattern + ", " + tableNamePattern + ", " + columnNamePattern + ")");
		try {
			return getResultSetWrapper(m_databaseMetaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getColumns(" + catalog + ", " + schemaPattern + ", " + tableNamePattern + ", " + columnNamePattern + ")");
		}
	}

	@Override
	public ResultSet getProcedureColumns(String catalog, String schemaPattern,
			String procedureNamePattern, String columnNamePattern)
			throws SQLException {
		// Same argument layout as getColumns, applied to procedures and their parameters.
		assert enter("getProcedureColumns(" + catalog + ", " + schemaPattern + ", " + procedureNamePattern + ", " + columnNamePattern + ")");
		try {
			return getResultSetWrapper(m_databaseMetaData.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getProcedureColumns(" + catalog + ", " + schemaPattern + ", " + procedureNamePattern + ", " + columnNamePattern + ")");
		}
	}
	
	/**
	 * Holds the forwarding and failure handling for getTables, so the retry there repeats the
	 * exact same call.
	 */
	private ResultSet getWrappedTables(String catalog, String schemaPattern,
			String tableNamePattern, String[] types) throws SQLException {
		try {
			return getResultSetWrapper(m_databaseMetaData.getTables(catalog, schemaPattern, tableNamePattern, types));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	@Override
	public ResultSet getTables(String catalog, String schemaPattern,
			String tableNamePattern, String[] types) throws SQLException {
		// As in getUDTs, only the length of types is traced: {"TABLE", "VIEW"} traces 2.
		assert enter("getTables(" + catalog + ", " + schemaPattern + ", " + tableNamePattern + ", " + (types == null ? "null" : types.length) + ")");
		try {
			// First attempt. Any SQLException from it leads to one repeat with the same arguments.
			return getWrappedTables(catalog, schemaPattern, tableNamePattern, types);
		}
		catch (SQLException e) {
			// The retry reuses the caller's array as is. A second failure leaves this catch block
			// and reaches the caller.
			return getWrappedTables(catalog, schemaPattern, tableNamePattern, types);
		}
		finally {
			assert exit("getTables(" + catalog + ", " + schemaPattern + ", " + tableNamePattern + ", " + (types == null ? "null" : types.length) + ")");
		}
	}

	@Override
	public ResultSet getCrossReference(String parentCatalog,
			String parentSchema, String parentTable, String foreignCatalog,
			String foreignSchema, String foreignTable) throws SQLException {
		// The first three arguments name the parent (primary key) table and the last three the
		// foreign key table; all six appear in the trace.
		assert enter("getCrossReference(" + parentCatalog + ", " + parentSchema + ", " + parentTable + ", " + foreignCatalog + ", " + foreignSchema + ", " + foreignTable + ")");
		try {
			return getResultSetWrapper(m_databaseMetaData.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getCrossReference(" + parentCatalog + ", " + parentSchema + ", " + parentTable + ", " + foreignCatalog + ", " + foreignSchema + ", " + foreignTable + ")");
		}
	}
	
	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getSchemas(java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		
		// The driver's result set is returned directly, not passed through getResultSetWrapper,
		// and this method has no enter and exit trace.
		try {
			return m_databaseMetaData.getSchemas(catalog, schemaPattern);
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getClientInfoProperties()
	 */
	@Override
	public ResultSet getClientInfoProperties() throws SQLException {
		
		// Like the two-argument getSchemas, the driver's result set comes back unwrapped and
		// untraced.
		try {
			return m_databaseMetaData.getClientInfoProperties();
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getFunctions(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
		
		// Returned as the driver gives it, without getResultSetWrapper; functionNamePattern
		// follows the same LIKE-style rules as the other patterns.
		try {
			return m_databaseMetaData.getFunctions(catalog, schemaPattern, functionNamePattern);
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getFunctionColumns(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
		
		// Also returned without getResultSetWrapper; the failure handling matches the rest of the
		// file.
		try {
			return m_databaseMetaData.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern);
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getSuperTables(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		
		// Traced and wrapped, unlike the four queries just above.
		assert enter("getSuperTables(" + catalog + ", " + schemaPattern + ", " + tableNamePattern + ")");
		
		try {
			return getResultSetWrapper(m_databaseMetaData.getSuperTables(catalog, schemaPattern, tableNamePattern));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getSuperTables(" + catalog + ", " + schemaPattern + ", " + tableNamePattern + ")");
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getSuperTypes(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		
		// Same tracing and wrapping as getSuperTables, for user-defined types instead of tables.
		assert enter("getSuperTypes(" + catalog + ", " + schemaPattern + ", " + typeNamePattern + ")");
		
		try {
			return getResultSetWrapper(m_databaseMetaData.getSuperTypes(catalog, schemaPattern, typeNamePattern));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getSuperTypes(" + catalog + ", " + schemaPattern + ", " + typeNamePattern + ")");
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.DatabaseMetaData#getAttributes(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
		
		// Four arguments, three of them patterns; all four appear in the trace.
		assert enter("getAttributes(" + catalog + ", " + schemaPattern + ", " + typeNamePattern + ", " + attributeNamePattern + ")");
		
		try {
			return getResultSetWrapper(m_databaseMetaData.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getAttributes(" + catalog + ", " + schemaPattern + ", " + typeNamePattern + ", " + attributeNamePattern + ")");
		}
	}

	/**
	 * Delegated, so unwrap(AcDatabaseMetaData.class) is asked of the driver object rather than
	 * answered by this wrapper.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		assert enter("unwrap(" + iface + ")");
		try {
			// The delegate's result goes back as is; whatever the driver throws for an unsupported
			// interface goes to throwSQLException.
			return m_databaseMetaData.unwrap(iface);
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("unwrap(" + iface + ")");
		}
	}

	@Override
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		// Traced and wrapped like getColumns, with the same four-argument layout.
		assert enter("getPseudoColumns(" + catalog + ", " + schemaPattern + ", " + tableNamePattern + ", " + columnNamePattern + ")");
		try {
			return getResultSetWrapper(m_databaseMetaData.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
		} catch (Throwable e) {
			throwSQLException(e);
			return null;
		}
		finally {
			assert exit("getPseudoColumns(" + catalog + ", " + schemaPattern + ", " + tableNamePattern + ", " + columnNamePattern + ")");
		}
	}

	/**
	 * Plain forwarding with no trace. The fallback false applies only if throwSQLException
	 * returns.
	 */
	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		try {
			return m_databaseMetaData.generatedKeyAlwaysReturned();
		} catch (Throwable e) {
			throwSQLException(e);
			return false;
		}
	}
}
