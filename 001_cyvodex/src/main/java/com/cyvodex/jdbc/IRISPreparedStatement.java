package com.cyvodex.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Prepared form of IRISStatement: SQL is sent to the server once, and parameter values are then
 * bound per index and sent on each execute or batch. Parameter indexes are 1-based, as in JDBC.
 */
public class IRISPreparedStatement extends IRISStatement implements java.sql.PreparedStatement {

	IRISPreparedStatement(IRISConnection conn, int rst, int rsc, String sql, String agk) throws SQLException {
		super(conn, rst, rsc, agk);
		LogMessage("IRISPreparedStatement", sql);

		prepare(sql);
	}

	/**
	 * stmtType is used as an ordinal into StatementType.values(), so the caller's numbering must
	 * follow the enum's declaration order.
	 */
	IRISPreparedStatement(IRISConnection conn, int rst, String sql, int stmtType, long paramCount) throws SQLException {
		// Prepare call, extended connection feature support
		super(conn, rst, ResultSet.CONCUR_READ_ONLY, null);
		prepare(sql, StatementType.values()[stmtType], paramCount);
	}

	/**
	 * Builds a statement with no SQL and does not prepare anything; the caller has to set up the
	 * statement before executing it.
	 */
	IRISPreparedStatement(IRISConnection conn) throws SQLException {
		super(conn, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
	}

	@Override
	public synchronized ResultSet executeQuery() throws SQLException {

		if (closed) {
			throw new SQLException("This Statement object is closed.", "08003");
		}
		if (connection == null || connection.isClosed()) {
			throw new SQLException("Connection not open.", "08003");
		}

		genericExecuteCalled = false;
		Query();

		// With multiple result sets, the column description of the first set is read from the
		// reply only after Query(), unless they have all been consumed.
		if (multipleResultSets && !mrsDone) {
			columnInfo(input.wire);
		}
		// A query has no update count, so -1 is stored, as JDBC expects.
		updateCnt = -1;


		return myResultSet;
	}

	/*
	 * executeQuery(String sql) is not permitted on a prepared statement
	 */

	public ResultSet executeQuery(String sql) throws SQLException {
		throw new SQLException("executeQuery(String sql) form not allowed.", "S1000");
	}

	synchronized void Query() throws SQLException {
		// write all parameters and create a new result set

		fetchDone = false;
		mrsDone = false;

		// DIRECT_CALL_QUERY is accepted here, but Update() does not reject it.
		if (statementType != StatementType.QUERY && statementType != StatementType.PREPARED_CALL_QUERY
				&& statementType != StatementType.DIRECT_CALL_QUERY) {
			throw new SQLException("executeQuery called with a non-query.", "24000", 24000);
		}

		if (execParams != null) {
			// user specified parameters (using server cached query)
			bindExecParameters();
		}

		validateParameters();

		createResultSet();

		if (this instanceof IRISCallableStatement || statementType == StatementType.PREPARED_CALL_QUERY) {
			storedProcedureQuery();
			return;
		} else {
			synchronized (connection.messageCount) {

				// Scroll-insensitive result sets are run as a static cursor; every other type uses
				// the plain prepared-query execute.
				if (resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE) {
					output.wire.writeHeader(serverCursorNumber, IRISConnection.EXECUTE_STATIC_CURSOR);
				} else {
					output.wire.writeHeader(serverCursorNumber, IRISConnection.PREPARED_QUERY_EXECUTE);
				}

				// The field order is parameters, then timeout, then max rows, and the server reads
				// them in that order.
				writeParameters(output.wire);
				output.wire.set(queryTimeout);
				// return number of rows asked for
				output.wire.set(maxRows);
				output.send(connection.messageCount.getCount());

				handleError504(input.readMessage(this, InStream.FETCH_DATA, IRISConnection.ALLOW_ERRORS_100_AND_404));
			}
		} // end if iscallable
	}

	public synchronized int executeUpdate() throws SQLException {
		if (multipleResultSets) {
			throw new SQLException("execute() must be used to retrieve multiple result sets.", "08003");
		}

		if (closed) {
			throw new SQLException("This Statement object is closed.", "08003");
		}

		if (connection == null || connection.isClosed()) {
			throw new SQLException("Connection not open.", "08003");
		}

		genericExecuteCalled = false;

		Update();

		// The count is read from the reply only for a single execute. For a batch, executeBatch
		// reads one count per set. With multiple result sets, it is read only when no SQL dialect
		// is set.
		if (parameterSets == 0 && (!multipleResultSets || getSQLDialect() == IRISConnection.SQL_DIALECT_DEFAULT)) {
			updateCnt = input.wire.getInt();
		}

		if (statementType == StatementType.STMT_USE) {
			connection.resetOnUse();
		}

		return updateCnt;

	}

	/*
	 * executeUpdate(String sql) is not permitted on a prepared statement
	 */

	public synchronized int executeUpdate(String sql) throws SQLException {
		throw new SQLException("executeUpdate(String sql) form not allowed.", "S1000");
	}

	/*****
	 * executeUpdate and execute both call this method to do the database work.
	 */

	synchronized void Update() throws SQLException {

		// Outside a batch, any batch status left from an earlier run is dropped. executeBatch
		// creates bus before calling here, so a batch keeps it.
		if (!runningBatch)
			bus = null;

		if (statementType == StatementType.QUERY || statementType == StatementType.PREPARED_CALL_QUERY) {
			throw new SQLException("executeUpdate called with a query.", "24000", 24000);
		}

		if (execParams != null) {
			// user specified parameters (using server cached query)
			bindExecParameters();
		}

		validateParameters();

		if (this instanceof IRISCallableStatement || statementType == StatementType.PREPARED_CALL_UPDATE
				|| statementType == StatementType.DIRECT_CALL_UPDATE) {
			storedProcedureUpdate();
			return;
		} else {

			output.wire.writeHeader(serverCursorNumber, IRISConnection.PREPARED_UPDATE_EXECUTE);
			// messageCount stays -1 unless the fast-insert writer returns a count; -1 means the
			// connection's message count is used when sending.
			int messageCount = 0;
			if (IRISConnection.Feature.isFastInsertOption(statementFeatureOption)) {
				try {
					// Client/Server streaming for fast insert
					messageCount = writeFastInsertParameters(output.wire);
				} catch (SQLException ex) {
					// clear the pending message associated with the exception
					// and release the prepare from local cache
					output.wire.clearList();
					connection.cachedPrepares.markAsNotBeingExecuted(serverCursorNumber, this);
					throw ex;
				}
			} else {
				messageCount = writePSUpdateParameters(output.wire);
			}
			synchronized (connection.messageCount) {
				if (messageCount != -1) {
					output.send(messageCount);
				} else
					output.send(connection.messageCount.getCount());

				try {
					int error = input.readMessage(this, InStream.SEND_DATA, IRISConnection.ALLOW_ERRORS_100_AND_404);
					// A 404 reply makes the batch status start over with the fast insert option
					// turned off, and update404() takes over the rest of the handling.
					if (error == IRISConnection.ALLOW_ERROR_404) {
						// signal to override previous client side fast insert option
						if (bus != null) {
							bus = new BatchUpdateStatus(parameterSets, 1);
							statementFeatureOption = IRISConnection.Feature.optionNone;
						}
						update404();
						return;
					}
					// Reset on SQL 'USE' command
					if (statementType == StatementType.STMT_USE)
						connection.resetOnUse();
				} catch (Exception ex) {
					// Any failure while reading the reply releases the cached prepare from its
					// executing state before the exception is rethrown.
					connection.cachedPrepares.markAsNotBeingExecuted(serverCursorNumber, this);
					throw ex;
				}

				// Without generated keys the prepare is released at once. With them, it is left
				// marked as executing after this method returns.
				if (autoGeneratedKeyColumn == null) {
					connection.cachedPrepares.markAsNotBeingExecuted(serverCursorNumber, this);
					return;
				}

				connection.cachedPrepares.markAsBeingExecuted(serverCursorNumber, this);
			}
		} // end if isCallable


	}

	/**
	 * Writes one row per parameter set; a plain execute has parameterSets 0 and is sent as a
	 * single set. It always returns -1.
	 */
	synchronized int writePSUpdateParameters(BufferWrite wire) throws SQLException {
		int sets = parameterSets;
		int messageCount = -1;
		if (parameterSets == 0)
			sets = 1;

		// Header fields come before the rows: the generated-key column, 0, the set count, then the
		// parameter count.
		wire.set(autoGeneratedKeyColumn);
		wire.set(0);

		wire.set(sets);
		wire.set(parameters.size());

		for (int j = 0; j < sets; j++)
			for (int i = 0; i < parameters.size(); i++) {

				// Replaced literals, and parameters with fewer values than this row, send their
				// first value instead.
				Parameter par = parameters.get(i);
				// Wire parameter works off first value for parameters that
				// are not passed into the database.
				if (par.mode == Parameter.ParameterMode.REPLACED_LITERAL || par.values.size() < j + 1)
					wire.setParameter(par, 0, false);
				else {
					if (par.mode == Parameter.ParameterMode.DEFAULT_PARAMETER)
						wire.setUndefined();

					else if (par.values.get(j) instanceof IRISStatement.StreamWrapper)
						wire.setObject(sendStream(i, (StreamWrapper) par.values.get(j)));
					else
						wire.setParameter(par, j, false);

				}

			}

		return messageCount;
	}

	public void setNull(int i, int jdbcType) throws SQLException {
		setGeneric(i, null);
	}

	public void setBoolean(int i, boolean x) throws SQLException {
		setGeneric(i, x ? Boolean.TRUE : Boolean.FALSE);
	}

	public void setByte(int i, byte x) throws SQLException {
		setGeneric(i, Short.valueOf((short) x));
	}

	public void setShort(int i, short x) throws SQLException {
		setGeneric(i, Short.valueOf(x));
	}

	public void setInt(int i, int x) throws SQLException {
		setGeneric(i, Integer.valueOf(x));
	}

	public void setLong(int i, long x) throws SQLException {
		setGeneric(i, Long.valueOf(x));
	}

	public void setFloat(int i, float x) throws SQLException {
		setGeneric(i, Float.valueOf(x));
	}

	public void setDouble(int i, double x) throws SQLException {
		setGeneric(i, Double.valueOf(x));
	}

	public void setBigDecimal(int i, BigDecimal x) throws SQLException {
		setGeneric(i, x);
	}

	public void setString(int i, String x) throws SQLException {
		setGeneric(i, x);
	}

	public void setBytes(int i, byte[] x) throws SQLException {
		// byte arrays larger than 10000 bytes bound to LONGVARBINARY are sent as streams
		if (getUserParameterType(i) == Types.LONGVARCHAR) {
			throw new SQLException(
					"Unsupported type conversion: byte[] to java.sql.Types.LONGVARCHAR.",
					"S1000");
		} else if (getUserParameterType(i) == Types.LONGVARBINARY) {
			if (x == null) {
				setGeneric(i, null);
				return;
			}
			// Arrays over 10000 bytes go as a stream; 10000 bytes or less are bound inline.
			if (x.length > 10000)
				setBinaryStream(i, new java.io.ByteArrayInputStream(x), x.length);
			else
				setGeneric(i, x);
		} else {
			setGeneric(i, x);
		}
	}

	public void setDate(int i, java.sql.Date x) throws SQLException {
		setGeneric(i, x);
	}

	public void setTime(int i, java.sql.Time x) throws SQLException {
		setGeneric(i, x);
	}

	public void setTimestamp(int i, java.sql.Timestamp x) throws SQLException {
		setGeneric(i, x);
	}

	public void setAsciiStream(int i, java.io.InputStream x, int length) throws SQLException {
		if (x == null) {
			setGeneric(i, null);
			return;
		}
		// Marks the stream's starting position, where the stream supports marking.
		if (x.markSupported()) {
			x.mark(0);
		}

		setGeneric(i, new StreamWrapper(x, 0, length));
	}

	@Deprecated
	public void setUnicodeStream(int i, java.io.InputStream x, int length) throws SQLException {
		throw new SQLException("This api is no longer supported.", "S1000");
	}

	public void setBinaryStream(int i, java.io.InputStream x, int length) throws SQLException {
		if (x == null) {
			setGeneric(i, null);
			return;
		}
		if (getUserParameterType(i) == Types.LONGVARCHAR) {
			throw new SQLException(
					"Unsupported type conversion: (binary) InputStream to java.sql.Types.LONGVARCHAR.",
					"S1000");
		}
		if (x.markSupported()) {
			x.mark(0);
		}
		setGeneric(i, new StreamWrapper(x, 1, length));
	}

	/*
	 * Clears the current parameter values immediately. You generally don't need to
	 * clear the parameters as they are overwritten anyway.
	 */

	public synchronized void clearParameters() throws SQLException {
		// While batch sets are pending, nothing is cleared; those values are dropped only by the
		// batch path.
		if (parameterSets < 1) {
			for (int i = 0; i < parameters.size(); i++) {
				unbindParameter(i);
			}
			parameterSets = 0;
		}
	}

	/**
	 * The target type is ignored, and the value is bound according to the parameter's own type.
	 */
	public void setObject(int i, Object x, int targetJdbcType) throws SQLException {
		setObject(i, x);
	}

	public void setObject(int i, Object x, int targetJdbcType, int scale) throws SQLException {
		if (x == null) {
			setGeneric(i, null);
			return;
		}

		// Only DECIMAL and NUMERIC keep the scale; it is passed along as the value's extra bind
		// data.
		if (targetJdbcType == java.sql.Types.DECIMAL || targetJdbcType == java.sql.Types.NUMERIC) {

			setGeneric(i, x, Integer.valueOf(scale));
		} else {

			setObject(i, x); // Scale ignored for non-decimal or numeric

		}
	}

	public synchronized void setObject(int i, Object x) throws SQLException {

		if (x == null) {
			setGeneric(i, null);
			return;
		}

		// A list binds a whole column of values, one per row; setGeneric then marks the parameters
		// as array bound.
		if (x instanceof ArrayList) {
			setGeneric(i, x);
			return;
		}

		int jdbcType = getUserParameterType(i);


		// Long types send strings, byte arrays and char arrays over 10000 elements as streams of
		// unknown length (-1). Streams, readers, clobs and blobs are passed on to their own
		// setters.
		if (jdbcType == Types.LONGVARCHAR || jdbcType == Types.LONGVARBINARY) {
			if (x instanceof String) {
				if (((String) x).length() > 10000) {
					setCharacterStream(i, new java.io.StringReader((String) x), -1);// -1 means unknown length
				} else {
					setGeneric(i, x);
				}
			} else if (x instanceof byte[]) {
				if (((byte[]) x).length > 10000) {
					setBinaryStream(i, new java.io.ByteArrayInputStream((byte[]) x), ((byte[]) x).length);
				} else {
					setGeneric(i, x);
				}
			} else if (x instanceof char[]) {
				if (((char[]) x).length > 10000) {
					setCharacterStream(i, new java.io.CharArrayReader((char[]) x), ((char[]) x).length);
				} else {
					setGeneric(i, x);
				}
			} else if (x instanceof InputStream) {
				if (jdbcType == Types.LONGVARCHAR)
					setAsciiStream(i, (InputStream) x, -1);
				else
					setBinaryStream(i, (InputStream) x, -1);
			} else if (x instanceof Reader && jdbcType == Types.LONGVARCHAR) {
				setCharacterStream(i, (Reader) x, -1);
			} else if (x instanceof Clob && jdbcType == Types.LONGVARCHAR) {
				setClob(i, (Clob) x);
			} else if (x instanceof Blob && jdbcType == Types.LONGVARBINARY) {
				setBlob(i, (Blob) x);
			} else {
				// The value is bound as it is if it is already wrapped; a LONGVARBINARY target
				// takes nothing else. A LONGVARCHAR target takes numbers, booleans, dates, times,
				// timestamps and bytes, and rejects anything else.
				if (x instanceof StreamWrapper)
					setGeneric(i, x);
				else if (jdbcType == Types.LONGVARBINARY)
					throw new SQLException("Unsupported type conversion: " + x.getClass().getName()
							+ " to java.sql.Types.LONGVARBINARY.", "S1000");
				else if (x instanceof Integer || x instanceof Long || x instanceof Short || x instanceof Float
						|| x instanceof Double || x instanceof BigDecimal || x instanceof java.lang.Boolean
						|| x instanceof java.sql.Date || x instanceof java.sql.Time || x instanceof java.sql.Timestamp)
					setGeneric(i, x);
				else if (x instanceof java.lang.Byte) {
					setGeneric(i, x);
				} else
					throw new SQLException("Unsupported type conversion: " + x.getClass().getName()
							+ " to java.sql.Types.LONGVARCHAR.", "S1000");

			}
		}

		else
		{
			if (jdbcType == Types.STRUCT)
				throw new SQLException("java.sql.Types.STRUCT not supported.", "IM001");
			else {
				setGeneric(i, x);
			}
		}
	}

	public synchronized boolean execute() throws SQLException {
		if (closed) {
			throw new SQLException("This Statement object is closed.", "08003");
		}

		if (connection == null || connection.isClosed()) {
			throw new SQLException("Connection not open.", "08003");
		}

		genericExecuteCalled = true;

		// Multiple result sets are handled completely by executeMultipleResultSets and never reach
		// Query or Update.
		if (multipleResultSets) {
			return executeMultipleResultSets(true);
		}

		if (statementType == StatementType.QUERY || statementType == StatementType.PREPARED_CALL_QUERY
				|| statementType == StatementType.DIRECT_CALL_QUERY) {
			Query();
			updateCnt = -1;
			return true;
		} else {
			Update();

			if (parameterSets == 0 && (!multipleResultSets || getSQLDialect() == IRISConnection.SQL_DIALECT_DEFAULT)) {
				updateCnt = input.wire.getInt();
			}

			if (statementType == StatementType.STMT_USE) {
				connection.resetOnUse();
			}

			return false;
		}
	}

	/*
	 * execute(String sql) is not permitted on a prepared statement
	 */

	public boolean execute(String sql) throws SQLException {
		throw new SQLException("execute(String sql) form not allowed.", "S1000");
	}

	synchronized void prepare(String sql) throws SQLException {
		cleanUp();

		preparse(sql);

		prepareInternal();
	}

	synchronized void prepare(String sql, StatementType statementType, long paramCount) throws SQLException {
		cleanUp();
		preparse(sql, statementType, paramCount);

		prepareInternal();
	}

	private synchronized void prepareInternal() throws SQLException {
		// CALLWITHRESULT cannot be used as a prepared statement; it fails before any server round
		// trip.
		if (statementType == StatementType.CALLWITHRESULT)
			throw new java.sql.SQLException("No output parameters allowed.");

		// handle SQL dialects here
		if (getSQLDialect() != IRISConnection.SQL_DIALECT_DEFAULT) {
			prepareDialect();
			return;
		}

		// Prepare a call in the same fashion as a server-side prepared call (with Out
		// params)
		if (statementType == StatementType.CALL) {
			// If cached information exists for this text, it is reused and no stored-procedure
			// prepare is sent.
			if (getCachedInfo(sqlText))
				return;

			prepareStoredProcedure();
			return;
		}

		// Do not attempt to cache DDL queries, they will result in schema changes
		if ((statementType != StatementType.DDL_ALTER_DROP && statementType != StatementType.DDL_OTHER)
				&& getCachedInfo(sqlText))
			return;

		// The cursor number is taken before the cache is updated, and the PREPARE message below is
		// sent on that number.
		serverCursorNumber = connection.getServerCursorNumber();
		connection.updateCache();


		synchronized (connection.messageCount) {
			/*****
			 * write out local data
			 *****/
			output.wire.writeHeader(serverCursorNumber, IRISConnection.PREPARE);
			output.wire.setSQLText(sqlText);
			output.wire.append(additionalParameterInfo);

			/*****
			 * get data from the db
			 *****/
			output.send(connection.messageCount.getCount());
			try {
				input.readMessage(this, InStream.SEND_DATA, IRISConnection.ALLOW_ERROR_0);

				// fast option fields
				if (connection.isFastOption())
					checkStatementFeature(input.wire);

				// Query replies give column info first and then parameter info; other statements
				// give only parameter info. The reads must follow the order of the reply.
				if (statementType == StatementType.QUERY) {
					columnInfo(input.wire);
					parameterInfo(input.wire);
				} else {
					parameterInfo(input.wire);
				}
			} catch (SQLException ex) {
			
				// After a failed prepare the cursor number is handed back for reuse, and nothing
				// is added to the cache.
				connection.recycledServerCursorNumber = serverCursorNumber;
				throw ex;
			}
		} // End Syncronized messageCount

		// The prepare is cached only when addToServerCache is set. Otherwise its cursor number is
		// recycled right away.
		if (addToServerCache)
			connection.addCachedPrepare(this, statementType == StatementType.QUERY);
		else {
			// Just recycle the prepare that we used temporarily
			connection.recycledServerCursorNumber = serverCursorNumber;
		}

	}

	protected synchronized void prepareDialect() throws SQLException {
		serverCursorNumber = connection.getServerCursorNumber();


		synchronized (connection.messageCount) {

			/*****
			 * write out local data
			 *****/
			output.wire.writeHeader(serverCursorNumber, IRISConnection.PREPARE_DIALECT);
			output.wire.set(sqlDialect);
			output.wire.set(sqlText);

			/*****
			 * get data from the db
			 *****/

			output.send(connection.messageCount.getCount());
			input.readMessage(this, InStream.SEND_DATA, IRISConnection.ALLOW_ERROR_0);

			// get the parameter types out
			int parameterCount = input.wire.getInt();
			for (int i = 0; i < parameterCount; i++)
				parameters.add(new Parameter());
			readParameterData(input.wire, parameterCount, false);

			multipleResultSets = true;
			mrsDone = false;
		}

	}

	synchronized void setGeneric(int i, Object obj) throws SQLException {


		// With execParams set, the value is stored straight on the exec parameter and marked as a
		// bound input; the local parameter list is left as it is.
		if (execParams != null) {
			Parameter execParam = getExecParam(i);

			execParam.value = obj;
			// Have direct binding for represented parameter objects, no need to delayedbind
			// wire data
			execParam.mode = Parameter.ParameterMode.INPUT;
			execParam.bound = true;
			return;
		}

		setGeneric(i, obj, null);
	}

	/**
	 * scaleOrCalendar holds a Calendar or a scale. On the execParams path only obj is stored, so
	 * scaleOrCalendar is not kept.
	 */
	void setGeneric(int i, Object obj, Object scaleOrCalendar) throws SQLException {
		if (execParams != null) {
			Parameter execParam = getExecParam(i);

			execParam.value = obj;
			// Have direct binding for represented parameter objects, no need to delayedbind
			// wire data
			execParam.mode = Parameter.ParameterMode.INPUT;
			execParam.bound = true;
			return;
		}

		synchronized (parameters) {
			if (obj instanceof ArrayList)
				parameters.arrayBound = true;
			// The current number of batch sets goes along with the value so that bind can tell
			// which set the value belongs to.
			parameters.getUserParameter(i).bind(obj, scaleOrCalendar, parameterSets);
		}
	}


	void validateParameters() throws SQLException {
		int i = 0;
		// Columnar style transmission limits the number of parameter sets
		if ((IRISConnection.Feature.isFastColumnarOption(statementFeatureOption)) && (parameterSets > 1000000))
			throw new SQLException("Batch size is limited to less than One Million for Columnar data!", "S1000");

		// Skip the return value parameter
		if (hasReturnValue == IGNORE_RETURN_VALUE || hasReturnValue == NULL_RETURN_VALUE)
			i++;

		for (; i < parameters.size(); i++) {
			Parameter parameter = parameters.get(i);			

			// An unbound parameter is an error unless the statement uses named parameters, in
			// which case it is sent as the default.
			if (Parameter.ParameterMode.UNKNOWN == parameter.mode) {
				if (!parameters.hasNamedParameters()) {
					connection.cachedPrepares.markAsNotBeingExecuted(serverCursorNumber, this);
					throw new SQLException("Not all parameters bound/registered.", "07001", 7001);
				} else
					parameter.mode = Parameter.ParameterMode.DEFAULT_PARAMETER;
			}
			// Prepare columnar data buffers
			if ((IRISConnection.Feature.isFastColumnarOption(statementFeatureOption)) && (runningBatch)
					&& (parameter.isVector())) {
				// Validate global limit that can be imposed for big string lists on wire
				if ((parameter.type == Types.VARCHAR) && (parameter.precision > 12)) {
					// The limit falls as precision rises: precision 100 gives 15000000 / 100 =
					// 150000 values at most.
					int max = 15000000 / parameter.precision;
					if (parameter.values.size() > max) {
						throw new SQLException(
								"Batch size is limited to less than " + max + " for this insert of Columnar data!",
								"S1000");
					}
				}
				// Any earlier column buffer is dropped, and it is rebuilt for this run from the
				// values and the batch status.
				parameter.outBuffer = null;
				BufferWrite tmpBuffer = new BufferWrite(connection.getServerLocale());
				tmpBuffer.setVectorBuffer(parameter, bus);
			}
		}


	}

	public synchronized void setDefault(int i) throws SQLException {
		parameters.getUserParameter(i).mode = Parameter.ParameterMode.DEFAULT_PARAMETER;
	}

	public synchronized void addBatch() throws SQLException {

		if (closed) {
			throw new SQLException("This Statement object is closed", "08003");
		}

		int cnt = 0;
		boolean first = true;

		// Array binding: parameterSets comes from the lists that have more than one value, and all
		// of those must have the same length. Single-value parameters are not checked here.
		if (parameters.arrayBound && parameters.size() > 0) {
			for (int i = 1; i <= parameters.userParametersSize(); i++) {
				// Validate proper number of rows on columnlists only
				cnt = parameters.getUserParameter(i).values.size();
				if (cnt > 1) {
					if (first) {
						parameterSets = cnt;
						first = false;
					} else {
						if (parameterSets != cnt)
							throw new SQLException("Unmatched columnwise parameter values: " + parameterSets
									+ " rows expected, but found only " + cnt + " in " + i + " parameter!", "S1000");
					}
				}
			}
			// If parameters are array bound, no need to process further
			if (parameterSets > 1)
				return;
		}

		parameterSets++;

		for (int i = 0; i < parameters.size(); i++) {
			// A parameter missing only its latest value reuses its previous value
			Parameter par = parameters.get(i);

			if (par.mode != Parameter.ParameterMode.REPLACED_LITERAL && par.values.size() != parameterSets) {
				// The first set must have every parameter bound. After that, a parameter may lack
				// only the newest value, which is then copied from the previous set. For example,
				// with 2 sets and a parameter holding 1 value, that value is used again.
				if (parameterSets == 1 || par.values.size() + 1 != parameterSets) {
					connection.cachedPrepares.markAsNotBeingExecuted(serverCursorNumber, this);
					throw new SQLException("Not all parameters bound for this addBatch.", "S1000");
				} else {
					// scalesOrCalendars is appended first, while values.size() - 1 still points at the last
					// value that was actually bound.
					par.scalesOrCalendars.add(par.scalesOrCalendars.get(par.values.size() - 1));
					par.values.add(par.values.get(par.values.size() - 1));
				}
			}
		}

	}

	public void addBatch(String sql) throws java.sql.SQLException {
		throw new SQLException("addBatch(String sql) form not allowed.", "S1000");
	}

	public void setCharacterStream(int i, java.io.Reader reader, int length) throws SQLException {

		if (reader == null) {
			setGeneric(i, null);
			return;
		}

		setGeneric(i, new StreamWrapper(reader, 4, length));
	}

	public void setBlob(int i, java.sql.Blob x) throws SQLException {
		if (x == null) {
			setGeneric(i, null);
			return;
		}
		if (getUserParameterType(i) != Types.LONGVARBINARY)
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		// The blob's length is cast to int before it is passed on.
		setBinaryStream(i, x.getBinaryStream(), (int) x.length());
	}

	public void setClob(int i, java.sql.Clob x) throws SQLException {
		if (x == null) {
			setGeneric(i, null);
			return;
		}
		if (getUserParameterType(i) != Types.LONGVARCHAR)
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		setCharacterStream(i, x.getCharacterStream(), (int) x.length());
	}

	public void setRef(int i, Ref x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setArray(int i, Array x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public synchronized ResultSetMetaData getMetaData() throws SQLException {
		return new IRISResultSetMetaData(this);
	}

	public void setDate(int i, java.sql.Date x, java.util.Calendar cal) throws SQLException {
		setGeneric(i, x, cal);
	}

	public void setTime(int i, java.sql.Time x, java.util.Calendar cal) throws SQLException {
		setGeneric(i, x, cal);
	}

	public void setTimestamp(int i, java.sql.Timestamp x, java.util.Calendar cal) throws SQLException {

		setGeneric(i, x, cal);

	}

	public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {

		setGeneric(paramIndex, null);
	}

	public void setURL(int i, java.net.URL x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return new IRISParameterMetaData(parameters);
	}

	/**
	 * Retrieves an InternalParameterMetaData object describing the parameters of
	 * this <code>PreparedStatement</code>.
	 * 
	 * @return the InternalParameterMetaData object for this PreparedStatement.
	 * @exception SQLException if an error occurs
	 */
	public InternalParameterMetaData getInternalParameterMetaData() throws SQLException {
		return new InternalParameterMetaData(parameters);
	}

	/**
	 * Sets the designated parameter to the given <code>String</code> object.
	 * Requires a Unicode server.
	 * 
	 * @param parameterIndex of the first parameter is 1, the second is 2, ...
	 * @param value          the parameter value
	 */
	public void setNString(int parameterIndex, String value) throws SQLException {
		throwIfNotUnicodeServer();
		setString(parameterIndex, value);
	}

	/**
	 * Sets the designated parameter to a <code>Reader</code> object. Requires a
	 * Unicode server.
	 * 
	 * @param parameterIndex index of the first parameter is 1, the second is 2, ...
	 * @param value          the parameter value
	 * @param length         the number of characters in the parameter data.
	 */
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		throwIfNotUnicodeServer();
		setCharacterStream(parameterIndex, value, length);
	}

	/**
	 * Sets the designated parameter to a <code>Reader</code> object holding CLOB
	 * data. The parameter must be of type LONGVARCHAR.
	 * 
	 * @param i      index of the first parameter is 1, the second is 2, ...
	 * @param reader An object that contains the data to set the parameter value
	 *               to.
	 * @param length the number of characters in the parameter data.
	 */
	public void setClob(int i, java.io.Reader reader, long length) throws SQLException {

		if (reader == null) {
			setGeneric(i, null);
			return;
		}
		if (getUserParameterType(i) != Types.LONGVARCHAR)
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		setCharacterStream(i, reader, length);
	}

	/**
	 * Sets the designated parameter to an <code>InputStream</code> object holding
	 * BLOB data. The parameter must be of type LONGVARBINARY.
	 * 
	 * @param i           index of the first parameter is 1, the second is 2, ...
	 * @param inputStream An object that contains the data to set the parameter
	 *                    value to.
	 * @param length      the number of bytes in the parameter data.
	 */
	public void setBlob(int i, java.io.InputStream inputStream, long length) throws SQLException {
		if (inputStream == null) {
			setGeneric(i, null);
			return;
		}
		if (getUserParameterType(i) != Types.LONGVARBINARY)
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		setBinaryStream(i, inputStream, length);
	}

	/**
	 * Sets the designated parameter to a <code>Reader</code> object holding NCLOB
	 * data. Requires a Unicode server.
	 * 
	 * @param parameterIndex index of the first parameter is 1, the second is 2, ...
	 * @param reader         An object that contains the data to set the parameter
	 *                       value to.
	 * @param length         the number of characters in the parameter data.
	 */
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throwIfNotUnicodeServer();
		setClob(parameterIndex, reader, length);
	}

	/**
	 * Lengths over 2^31 - 1 are replaced by available(). A result of 0 or a failing available()
	 * throws, and smaller lengths, including -1, are passed through as they are.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		if (length > Integer.MAX_VALUE) {
			// fall back to the number of bytes available from the stream
			int avLen = 0;
			try {
				avLen = x.available();
			} catch (Exception e) {
			}
			if (avLen == 0 || avLen > Integer.MAX_VALUE) {
				throw new SQLException("Stream too long: " + length);
			}
			length = avLen;
		}
		setAsciiStream(parameterIndex, x, (int) length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		if (length > Integer.MAX_VALUE) {
			// fall back to the number of bytes available from the stream
			int avLen = 0;
			try {
				avLen = x.available();
			} catch (Exception e) {
			}
			if (avLen == 0 || avLen > Integer.MAX_VALUE) {
				throw new SQLException("Stream too long: " + length);
			}
			length = avLen;
		}
		setBinaryStream(parameterIndex, x, (int) length);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		// Reader lengths have no fallback: anything over 2^31 - 1 is rejected.
		if (length > Integer.MAX_VALUE) {
			throw new SQLException("Stream too long: " + length);
		}
		setCharacterStream(parameterIndex, reader, (int) length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		setAsciiStream(parameterIndex, x, -1);
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		setBinaryStream(parameterIndex, x, -1);
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		setCharacterStream(parameterIndex, reader, -1);
	}

	/**
	 * Sets the designated parameter to a <code>Reader</code> object. Requires a
	 * Unicode server.
	 * 
	 * @param parameterIndex index of the first parameter is 1, the second is 2, ...
	 * @param value          the parameter value
	 */
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		throwIfNotUnicodeServer();
		setCharacterStream(parameterIndex, value);
	}

	/**
	 * Sets the designated parameter to a <code>Reader</code> object holding CLOB
	 * data. The parameter must be of type LONGVARCHAR.
	 * 
	 * @param i      index of the first parameter is 1, the second is 2, ...
	 * @param reader An object that contains the data to set the parameter value
	 *               to.
	 */
	public void setClob(int i, Reader reader) throws SQLException {

		if (reader == null) {
			setGeneric(i, null);
			return;
		}
		if (getUserParameterType(i) != Types.LONGVARCHAR)
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		setCharacterStream(i, reader);
	}

	/**
	 * Sets the designated parameter to an <code>InputStream</code> object holding
	 * BLOB data. The parameter must be of type LONGVARBINARY.
	 * 
	 * @param i           index of the first parameter is 1, the second is 2, ...
	 * @param inputStream An object that contains the data to set the parameter
	 *                    value to.
	 */
	public void setBlob(int i, java.io.InputStream inputStream) throws SQLException {
		if (inputStream == null) {
			setGeneric(i, null);
			return;
		}
		if (getUserParameterType(i) != Types.LONGVARBINARY)
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		setBinaryStream(i, inputStream);
	}

	/**
	 * Sets the designated parameter to a <code>Reader</code> object holding NCLOB
	 * data. Requires a Unicode server.
	 * 
	 * @param parameterIndex index of the first parameter is 1, the second is 2, ...
	 * @param reader         An object that contains the data to set the parameter
	 *                       value to.
	 */
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throwIfNotUnicodeServer();
		setClob(parameterIndex, reader);
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throwIfNotUnicodeServer();
		setClob(parameterIndex, value);
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	protected void throwIfNotUnicodeServer() throws SQLException {
		if (!connection.connectionInfo.isUnicodeServer)
			throw new SQLException("Not connected to Unicode server.");
	}


	public synchronized int[] executeBatch() throws SQLException {
		if (closed)
			throw new SQLException("This Statement object is closed.", "08003");

		if (connection == null || connection.isClosed())
			throw new SQLException("Connection not open.", "08003");

		// An empty batch returns an empty array and makes no server call.
		if (parameterSets == 0) {
			return new int[0];
		}

		int i;
		for (i = 0; i < parameters.size(); i++) {
			// A batch may not contain OUT or INOUT parameters.
			if (isOutParameter(i)) {
				throw new SQLException("INOUT/OUT parameters not permitted.", "S1000");
			}
		}

		bus = new BatchUpdateStatus(parameterSets, 1);
		// runningBatch is set after the checks and before executeUpdate, so Update() keeps the batch
		// status created above.
		runningBatch = true;

		try {
			executeUpdate();
		} catch (SQLException sqlExc) {
			// A failed batch execute drops the cached prepare and recycles its cursor number. The
			// failure is recorded in bus only while some rows are still not counted as errors.
			connection.cachedPrepares.remove(Integer.valueOf(serverCursorNumber));
			connection.recycledServerCursorNumber = serverCursorNumber;

			if (bus != null && parameterSets > bus.getErrors()) {
				if (null != input.wire) {
					bus.setException(sqlExc, input.wire.isEnd());
				} else {
					bus.setException(sqlExc, true);
				}
			}

		}
		if (!batchInsertErrorFormat) {
			if (!IRISConnection.Feature.isFastInsertOption(statementFeatureOption)) {
				// Without fast insert the reply has one update count per set, in set order.
				for (i = 0; i < parameterSets; i++) {
					bus.setServerUpdateCount(i, input.wire.getInt());
				}
			} else if (fiParamSetsSent > 1) {
				// With no reply left to read, the batch status is thrown directly, and
				// runningBatch is cleared first.
				if (input.wire == null || input.wire.isEnd()) {
					runningBatch = false;
					throw bus;
				}

				int numErrors = input.wire.getInt();
				if (numErrors != 0) {
					int SqlCode = input.wire.getInt();
					String sqlState = null;
					String errMsg = input.wire.getString();
					int clientErrorCnt = 0;
					int originalRow = 0;
					int rowErrored = 0;
					boolean fileFirstSvrError = true;
					boolean clientError = bus.hadException();
					for (int e = 0; e < numErrors; e++) {
						rowErrored = input.wire.getInt();
						// translate rowErrored to original value with client errors accounted for
						// by incrementing for each client error till next serverError
						if (clientError) {
							// Server row numbers are 1-based and count only the rows that were
							// sent. Rows the client already failed (-3) are skipped over. Example:
							// with row 1 failed by the client and a server error on row 3, rows 0
							// to 2 are scanned, clientErrorCnt becomes 1, row 3 is scanned as
							// well, and the error lands on index 3 + 1 - 1 = 3.
							for (; originalRow < rowErrored + clientErrorCnt; originalRow++) {
								if (bus.updateCount[originalRow] == Statement.EXECUTE_FAILED) {
									clientErrorCnt++;
								}
							}
						}
						// Only the first server error is kept as the exception; later ones just mark
						// their rows.
						bus.updateCount[rowErrored + clientErrorCnt - 1] = Statement.EXECUTE_FAILED;
						if (fileFirstSvrError) {
							bus.setException(new SQLValidationException(errMsg, sqlState, SqlCode, true),
									false, rowErrored + clientErrorCnt - 1);
							fileFirstSvrError = false;
						}
					}
				}// numErrors !=0
			}
		} else if (parameterSets > 1) {// Array handling
			if (input.wire == null || input.wire.isEnd()) {
				runningBatch = false;
				throw bus;
			}

			int numErrors = input.wire.getInt();
			if (numErrors != 0) {
				int SqlCode = 0;
				String sqlState = null;
				String errMsg = "";
				int clientErrorCnt = 0;
				int originalRow = 0;
				int rowErrored = 0;
				boolean clientError = bus.hadException();
				// loop on numErrors getInnerList
				for (int e = 0; e < numErrors; e++) {
					// Each error is an inner list: the row number, then code and message pairs.
					// Only the last pair is kept.
					ListReader rowError = input.wire.getInnerList();
					rowErrored = rowError.getInt();
					while (!rowError.isEnd()) {
						SqlCode = rowError.getInt();
						errMsg = rowError.getString();
					}
					// translate rowErrored to original value with client errors accounted for
					// by incrementing for each client error till next serverError
					if (clientError) {
						for (; originalRow < rowErrored + clientErrorCnt; originalRow++) {
							if (bus.updateCount[originalRow] == Statement.EXECUTE_FAILED) {
								clientErrorCnt++;
							}
						}
					}
					bus.setException(new SQLValidationException(errMsg, sqlState, SqlCode, true), false,
							rowErrored + clientErrorCnt - 1);
				}
			}
		} // (numErrors!=0) Array handling
		if (bus.hadException()) {
			// a single-row batch that failed is reported as failed
			if (parameterSets == 1 && bus.updateCount[0] == (IRISConnection.Feature.isFastInsertOption(statementFeatureOption)?1:0)) {
				bus.updateCount[0] = Statement.EXECUTE_FAILED;
			}
			// The set count is reset before the throw, so the next batch starts empty; clearBatch
			// is called only when the batch succeeds.
			parameterSets = 0;
			runningBatch = false;
			bus.throwException("Not all rows updated.");
		}
		runningBatch = false;
		clearBatch();
		return bus.updateCount;
	}

}
