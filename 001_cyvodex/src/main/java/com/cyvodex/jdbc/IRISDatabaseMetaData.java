/*
 * Answers DatabaseMetaData calls for one IRISConnection in three ways: fixed constants, values
 * read from that connection (its parameters and the connectionInfo filled at login), and catalog
 * requests sent to the server. Driver and JDBC version numbers come from parsing VersionInfo texts
 * with versionPart. Each catalog method passes a request code and its arguments to catalogQuery.
 * catalogQuery builds a fresh forward-only statement and, while holding the connection's
 * messageCount lock, writes the request, sends it and reads the reply's column description. It
 * then wraps the statement in an IRISResultSet.
 */
package com.cyvodex.jdbc;

import com.cyvodex.util.VersionInfo;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Describes the connection's server and this driver: product and version from what the server
 * reported at login, driver name and version from VersionInfo, the URL and user of the connection,
 * and fixed answers about supported features.
 */
public class IRISDatabaseMetaData extends IRISWrapper implements DatabaseMetaData {

	/**
	 * Every call reads this connection: its parameters, its login info, its cursor numbers and its
	 * message lock; it is fixed at construction.
	 */
	private final IRISConnection connection;

	/**
	 * Package-private, so only classes in this package can create the metadata object for a
	 * connection.
	 */
	IRISDatabaseMetaData(IRISConnection conn) {
		connection = conn;
	}

	/**
	 * The number in the given dot-separated place of a version text such as "3.1.0", or 0 when
	 * there is none. Leading non-digits of the text are skipped.
	 */
	static int versionPart(String version, int place) {
		// A null text yields 0, so the driver and JDBC version getters return 0 rather than
		// throwing.
		if (version == null)
			return 0;
		// Skips a prefix such as "v" in "v3.1.0"; a text with no digit at all leaves start at its
		// length.
		int start = 0;
		while (start < version.length() && !Character.isDigit(version.charAt(start)))
			start++;
		// The dot is escaped because split takes a regex; "3.1.0" gives ["3","1","0"], and an
		// all-letter text gives the single part "", which then yields 0 below.
		String[] parts = version.substring(start).split("\\.");
		// A missing place gives 0, e.g. place 1 of "12".
		if (place >= parts.length)
			return 0;
		// Only the part's leading digits count, so "1-beta" gives 1 and "0rc2" gives 0.
		int end = 0;
		while (end < parts[place].length() && Character.isDigit(parts[place].charAt(end)))
			end++;
		// A part with no leading digit, such as "x" or "", gives 0 instead of passing an empty
		// string to parseInt.
		if (end == 0)
			return 0;
		// parseInt can still throw NumberFormatException when the digits exceed the int range,
		// e.g. "99999999999".
		return Integer.parseInt(parts[place].substring(0, end));
	}

	// ***** The server, the driver and the connection *****

	@Override
	public Connection getConnection() throws SQLException {
		// Returns the connection this object was built for, not a new one.
		return connection;
	}

	@Override
	public String getURL() throws SQLException {
		// Both the URL and the user come from the connection's own parameters rather than from the
		// server.
		return connection.conParams.getURL();
	}

	@Override
	public String getUserName() throws SQLException {
		return connection.conParams.getUser();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	@Override
	public String getDatabaseProductName() throws SQLException {
		return "CyvoDex IRIS";
	}

	/**
	 * The version text the server sent at login.
	 */
	@Override
	public String getDatabaseProductVersion() throws SQLException {
		return connection.connectionInfo.serverVersion;
	}

	@Override
	public int getDatabaseMajorVersion() throws SQLException {
		// The server's major and minor numbers are stored in connectionInfo, not parsed from
		// serverVersion with versionPart as the driver's numbers are.
		return connection.connectionInfo.serverMajorVersion;
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException {
		return connection.connectionInfo.serverMinorVersion;
	}

	@Override
	public String getDriverName() throws SQLException {
		return "CyvoDex IRIS JDBC";
	}

	@Override
	public String getDriverVersion() throws SQLException {
		return VersionInfo.getClientVersion();
	}

	@Override
	public int getDriverMajorVersion() {
		// The first dot-separated number of the client version, e.g. "3.1.0" gives 3; the minor
		// getter below takes place 1 and gives 1.
		return versionPart(VersionInfo.getClientVersion(), 0);
	}

	@Override
	public int getDriverMinorVersion() {
		return versionPart(VersionInfo.getClientVersion(), 1);
	}

	@Override
	public int getJDBCMajorVersion() throws SQLException {
		// The JDBC level is parsed the same way from its own text, e.g. "4.2" gives 4 here and 2
		// in the minor getter.
		return versionPart(VersionInfo.getJDBCVersion(), 0);
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException {
		return versionPart(VersionInfo.getJDBCVersion(), 1);
	}

	// ***** Transactions, result sets and statements, as the driver handles them *****

	@Override
	public boolean supportsTransactions() throws SQLException {
		return true;
	}

	/**
	 * The levels the server reported at login, as setTransactionIsolation checks them.
	 */
	@Override
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		// The level is tested as a bit of the login mask; with the standard constants and a mask
		// of 3, READ_UNCOMMITTED (1) and READ_COMMITTED (2) pass while REPEATABLE_READ (4) fails.
		// TRANSACTION_NONE is 0, and (mask & 0) == 0 would always hold, so it is excluded first.
		return level != Connection.TRANSACTION_NONE
				&& (connection.connectionInfo.supportedIsolationLevels & level) == level;
	}

	@Override
	public int getDefaultTransactionIsolation() throws SQLException {
		// A constant, not derived from the login mask.
		return Connection.TRANSACTION_READ_UNCOMMITTED;
	}

	@Override
	public boolean supportsResultSetType(int type) throws SQLException {
		// TYPE_SCROLL_SENSITIVE is not reported, and catalogQuery itself only builds forward-only
		// statements.
		return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	@Override
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		// The type is checked first, so (TYPE_SCROLL_SENSITIVE, CONCUR_READ_ONLY) gives false even
		// though the concurrency alone would pass.
		return supportsResultSetType(type)
				&& (concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE);
	}

	@Override
	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		// Agrees with getResultSetHoldability below: CLOSE_CURSORS_AT_COMMIT gives false.
		return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	@Override
	public int getSQLStateType() throws SQLException {
		return DatabaseMetaData.sqlStateSQL;
	}

	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	@Override
	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		return false;
	}

	@Override
	public String getIdentifierQuoteString() throws SQLException {
		// A double quote encloses identifiers; the backslash below escapes '_' and '%' in the
		// pattern arguments of the catalog methods.
		return "\"";
	}

	@Override
	public String getSearchStringEscape() throws SQLException {
		return "\\";
	}

	@Override
	public String getCatalogSeparator() throws SQLException {
		return ".";
	}

	@Override
	public String getCatalogTerm() throws SQLException {
		return "catalog";
	}

	@Override
	public String getSchemaTerm() throws SQLException {
		return "schema";
	}

	@Override
	public String getProcedureTerm() throws SQLException {
		return "procedure";
	}

	@Override
	public String getExtraNameCharacters() throws SQLException {
		// This method and the keyword and function lists below answer with an empty
		// comma-separated list rather than null.
		return "";
	}

	@Override
	public String getSQLKeywords() throws SQLException {
		return "";
	}

	@Override
	public String getNumericFunctions() throws SQLException {
		return "";
	}

	@Override
	public String getStringFunctions() throws SQLException {
		return "";
	}

	@Override
	public String getSystemFunctions() throws SQLException {
		return "";
	}

	@Override
	public String getTimeDateFunctions() throws SQLException {
		return "";
	}

	// ***** Fixed answers *****

	@Override
	public boolean allProceduresAreCallable() throws SQLException {
		// None of these constants consults connectionInfo, so they stay the same whatever server
		// version the login reported.
		return true;
	}

	@Override
	public boolean allTablesAreSelectable() throws SQLException {
		return true;
	}

	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException {
		return true;
	}

	@Override
	public boolean nullsAreSortedLow() throws SQLException {
		// Of the four null-ordering answers, only this one is true; at start, at end and high all
		// give false.
		return true;
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException {
		// Read with supportsMixedCaseIdentifiers, which gives false, this says unquoted names keep
		// their case when stored but are matched regardless of case.
		return true;
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsBatchUpdates() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsColumnAliasing() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException {
		// Generated keys can be requested, but generatedKeyAlwaysReturned gives false.
		return true;
	}

	@Override
	public boolean supportsGroupBy() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsLikeEscapeClause() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsMultipleResultSets() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsNonNullableColumns() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		// Cursors are reported as surviving a commit but not a rollback, consistent with
		// HOLD_CURSORS_OVER_COMMIT.
		return true;
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsOuterJoins() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSavepoints() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsStoredProcedures() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsTableCorrelationNames() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsUnion() throws SQLException {
		return true;
	}

	@Override
	public boolean supportsUnionAll() throws SQLException {
		return true;
	}

	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		return false;
	}

	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return false;
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return false;
	}

	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return false;
	}

	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return false;
	}

	/**
	 * False goes with the "." catalog separator, for a catalog written before the schema.
	 */
	@Override
	public boolean isCatalogAtStart() throws SQLException {
		return false;
	}

	@Override
	public boolean locatorsUpdateCopy() throws SQLException {
		return false;
	}

	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException {
		return false;
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException {
		return false;
	}

	@Override
	public boolean nullsAreSortedHigh() throws SQLException {
		return false;
	}

	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return false;
	}

	/**
	 * Catalog names are not accepted in these statements, although getCatalogs still sends its
	 * request to the server.
	 */
	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsConvert() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsFullOuterJoins() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsMultipleOpenResults() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsPositionedDelete() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException {
		return false;
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException {
		return false;
	}

	@Override
	public boolean usesLocalFilePerTable() throws SQLException {
		return false;
	}

	@Override
	public boolean usesLocalFiles() throws SQLException {
		return false;
	}

	/**
	 * For this and the other visibility and detection answers, the result set type argument is
	 * ignored, so every type gets false.
	 */
	@Override
	public boolean deletesAreDetected(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean insertsAreDetected(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean othersDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean othersInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean ownDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean ownInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	@Override
	public boolean updatesAreDetected(int type) throws SQLException {
		return false;
	}

	// ***** Limits: 0 means no known limit *****

	@Override
	public int getMaxBinaryLiteralLength() throws SQLException {
		// Each limit is the constant 0, with no request to the server.
		return 0;
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInGroupBy() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxConnections() throws SQLException {
		// The pool limits of IRISConnectionPoolDataSource are not reflected here.
		return 0;
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxIndexLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxRowSize() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxStatementLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxStatements() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxTableNameLength() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxUserNameLength() throws SQLException {
		return 0;
	}

	// ***** Catalog queries *****

	/**
	 * Sends a catalog request with the method's arguments in their JDBC order (an array as its count,
	 * then its items) under a cursor number of its own, and returns a forward-only result set over
	 * the reply's columns; the rows are fetched as a query's are.
	 */
	private ResultSet catalogQuery(byte[] request, Object... args) throws SQLException {
		// Each catalog call gets its own read-only, forward-only statement; the statement holds
		// the cursor number and streams the result set later uses.
		IRISStatement statement = new IRISStatement(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
		// Locking messageCount keeps the cursor number, request and reply of this call together,
		// so another thread locking the same object cannot interleave its message on the
		// connection.
		synchronized (connection.messageCount) {
			// The cursor number is taken inside the lock, and the statement keeps it for later
			// requests on the same server cursor.
			statement.serverCursorNumber = connection.getServerCursorNumber();
			// The header carries the cursor number and request code and must precede any argument.
			statement.output.wire.writeHeader(statement.serverCursorNumber, request);
			for (Object arg : args) {
				// Arrays are found by reflection, so both the String[] of getTables and the
				// primitive int[] of getUDTs are handled. A null array fails the test and is
				// written as a single null value, not as a count of 0.
				if (arg != null && arg.getClass().isArray()) {
					int n = Array.getLength(arg);
					// The count goes first; a types array of {"TABLE","VIEW"} is written as 2,
					// "TABLE", "VIEW".
					statement.output.wire.set(n);
					for (int i = 0; i < n; i++)
						statement.output.wire.setObject(Array.get(arg, i));
				} else
					statement.output.wire.setObject(arg);
			}
			// The send is stamped with the connection's current message count.
			statement.output.send(connection.messageCount.getCount());

			// When readMessage returns ALLOW_ERROR_100, fetchDone is set on the statement, which
			// records that the reply has already signalled the end of its rows.
			if (statement.input.readMessage(statement, InStream.SEND_DATA, IRISConnection.ALLOW_ERROR_100) == IRISConnection.ALLOW_ERROR_100)
				statement.fetchDone = true;
			// The column description is read from the same reply while the lock is still held, so
			// the result set knows its columns before any row is fetched.
			statement.columnInfo(statement.input.wire);
		}
		// The result set is built after the lock is released; the statement it wraps stays bound
		// to the server cursor number.
		return new IRISResultSet(statement);
	}

	@Override
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
		// Arguments are written in the order given here, which matches the JDBC signature;
		// changing the order changes what the request carries.
		return catalogQuery(IRISConnection.JDBC_GET_ATTRIBUTES, catalog, schemaPattern, typeNamePattern, attributeNamePattern);
	}

	@Override
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
		// scope and nullable are boxed by the varargs call and written as one value each.
		return catalogQuery(IRISConnection.JDBC_BESTROWID, catalog, schema, table, scope, nullable);
	}

	@Override
	public ResultSet getCatalogs() throws SQLException {
		// A request with no arguments sends only the header.
		return catalogQuery(IRISConnection.JDBC_CATALOGS);
	}

	@Override
	public ResultSet getClientInfoProperties() throws SQLException {
		return catalogQuery(IRISConnection.JDBC_CLIENT_INFO_PROPERTIES);
	}

	@Override
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_COLUMNPRIV, catalog, schema, table, columnNamePattern);
	}

	@Override
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_COLUMNS, catalog, schemaPattern, tableNamePattern, columnNamePattern);
	}

	@Override
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_CROSSREFERENCE, parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
	}

	@Override
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_EXPORTEDKEYS, catalog, schema, table);
	}

	@Override
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_GET_FUNCTION_COLUMNS, catalog, schemaPattern, functionNamePattern, columnNamePattern);
	}

	@Override
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_GET_FUNCTIONS, catalog, schemaPattern, functionNamePattern);
	}

	@Override
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_IMPORTEDKEYS, catalog, schema, table);
	}

	@Override
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_INDEXINFO, catalog, schema, table, unique, approximate);
	}

	@Override
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_PRIMARYKEYS, catalog, schema, table);
	}

	@Override
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_PROCEDURECOL, catalog, schemaPattern, procedureNamePattern, columnNamePattern);
	}

	@Override
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_PROCEDURES, catalog, schemaPattern, procedureNamePattern);
	}

	@Override
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_PSEUDO_COLUMNS, catalog, schemaPattern, tableNamePattern, columnNamePattern);
	}

	@Override
	public ResultSet getSchemas() throws SQLException {
		// This overload and the one below share the JDBC_SCHEMAS code; this one writes no
		// arguments after the header, while the other writes two.
		return catalogQuery(IRISConnection.JDBC_SCHEMAS);
	}

	@Override
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_SCHEMAS, catalog, schemaPattern);
	}

	@Override
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_SUPER_TABLES, catalog, schemaPattern, tableNamePattern);
	}

	@Override
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_SUPER_TYPES, catalog, schemaPattern, typeNamePattern);
	}

	@Override
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_TABLEPRIV, catalog, schemaPattern, tableNamePattern);
	}

	@Override
	public ResultSet getTableTypes() throws SQLException {
		return catalogQuery(IRISConnection.JDBC_TABLETYPES);
	}

	@Override
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		// types may be null, which is written as one null value instead of a count.
		return catalogQuery(IRISConnection.JDBC_TABLES, catalog, schemaPattern, tableNamePattern, types);
	}

	@Override
	public ResultSet getTypeInfo() throws SQLException {
		return catalogQuery(IRISConnection.JDBC_TYPEINFO);
	}

	@Override
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
		// The int[] of types is written by reflection as its count followed by each boxed int.
		return catalogQuery(IRISConnection.JDBC_UDTS, catalog, schemaPattern, typeNamePattern, types);
	}

	@Override
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
		return catalogQuery(IRISConnection.JDBC_VERSIONCOL, catalog, schema, table);
	}
}
