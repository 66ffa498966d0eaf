/*
 * Reads the rows of a query out of the server's fetch replies and turns each column value into the
 * Java type a JDBC getter asks for. next() calls advance. advance walks the current reply one row
 * at a time through a ResultSetRow and calls fetchRows when that reply runs out. fetchRows takes a
 * reply already read out of band, or else reads the pending one, and keeps one fetch request ahead
 * while the server reports more rows. Every getter goes through columnValue, which checks the
 * closed state, the column range and the cursor position, sets wasNull, and hands the raw value to
 * one of the static toXxx conversions. The cursor shares the statement's input buffer, its fetch
 * counters and its fetchDone flag, and it holds the connection's messageCount lock whenever it
 * sends or reads a fetch.
 */
package com.cyvodex.jdbc;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A forward-only, read-only cursor over the rows of a statement's query.
 *
 * Rows come in fetch replies. The statement reads the first one (DQ reply 2, the PQ reply, ...)
 * into statement.input.wire; the rows start at that reply's read position when next() is first
 * called. Without fast select a row is columnCount consecutive list elements (one more, the row
 * id, for an updatable result set); with fast select a row is one element holding the columns at
 * their slot positions. ResultSetRow indexes one row at a time.
 *
 * Status 100 on a fetch reply ends the data (statement.fetchDone). Status 0 means more rows: while
 * InStream reads such a reply it calls requestFetch, which sends the next fetch request at once
 * (read-ahead); its reply is read when the rows in hand are used up, or earlier by readOOBFetch
 * when other traffic must pass on the connection first. Such an early reply waits in
 * statement.input.messages until the rows in hand are used up.
 *
 * IRISStaticResultSet (scroll-insensitive) overrides the navigation members and fetches with FX;
 * the getters here serve both.
 */
public class IRISResultSet extends IRISWrapper implements ResultSet
{
	/**
	 * Owner of the column list, the input buffer, the server cursor number and the fetch counters
	 * (outstandingReads, nextServerNumber, fetchDone) that this cursor reads and changes.
	 */
	IRISStatement statement;
	/**
	 * Set only by close; throwIfClosed checks it at the start of most public members.
	 */
	boolean closed = false;
	/**
	 * Once true, next returns false without touching the wire. It is set when there are no
	 * columns, when maxRows is reached, when there is no reply, or when fetchDone is set and the
	 * rows in hand are used up.
	 */
	boolean isAfterLast = false;
	/** 0 before the first row; otherwise the 1-based number of the current row. */
	long currentRow = 0;
	/**
	 * Index over the rows of rowData. When it is null, advance builds a new index at rowData's
	 * current offset; fetchRows nulls it so the next reply is indexed from its start.
	 */
	ResultSetRow rsRow = null;
	/** Streams handed out for values that came as literals; closed when the cursor moves. */
	List<Object> streamsFetchedAsLiterals = new ArrayList<Object>();

	/** The server result set object this cursor reads, for IRISConnection.getIRISResultSet. */
	String oref = null;
	/** The reply whose rows rsRow indexes; null until next() first needs rows. */
	BufferRO rowData = null;
	/**
	 * Set by every columnValue call that gets past its checks; getObject(int, Class) reads it to
	 * turn the 0 or false of a primitive getter into null.
	 */
	boolean wasNull = false;

	/**
	 * Created on the first requestFetch and then reused for every later fetch request of this
	 * cursor.
	 */
	private OutStream fetchOutput = null;
	/**
	 * Upper-cased column names and labels mapped to 1-based column numbers, built lazily by
	 * findColumn.
	 */
	private Map<String, Integer> columnIndex = null;
	/**
	 * The list the map was built from, compared by identity, so a new statement.columns list makes
	 * findColumn rebuild the map.
	 */
	private List<IRISStatement.Column> indexedColumns = null;

	/**
	 * Only registers itself with the statement; rowData stays null until the first next() takes
	 * the statement's wire.
	 */
	IRISResultSet(IRISStatement stmt) throws SQLException
	{
		statement = stmt;
		// InStream finds the result set through this reference to request read-ahead fetches and
		// to read them out of band.
		statement.weakResultSetReference = new WeakReference<IRISResultSet>(this);
	}

	/**
	 * The rows of the server result set object oref; the reply to GET_RESULT_SET_OBJECT is in the
	 * statement's wire, past its column info.
	 */
	IRISResultSet(IRISStatement stmt, String oref) throws SQLException
	{
		// The delegated constructor runs first, so this cursor is the statement's weak result set
		// as well.
		this(stmt);
		this.oref = oref;
	}

	/**
	 * SQLState 24000 marks a closed cursor; all navigation and getters report it before any other
	 * error.
	 */
	void throwIfClosed() throws SQLException
	{
		if (closed)
			throw new SQLException("This ResultSet object is closed.", "24000");
	}

	/**
	 * Closes the readers and streams the getters handed out for the current row.
	 */
	void closeLiteralStreams() throws SQLException
	{
		for (Object o : streamsFetchedAsLiterals)
		{
			try
			{
				if (o instanceof Closeable)
					((Closeable) o).close();
			}
			catch (IOException e)
			{
				// An IOException ends the loop here, before the clear, with the message wrapped in
				// an SQLException.
				throw new SQLException("Error closing stream: " + e.getMessage());
			}
		}
		// With the list empty, the next call to next() skips this method.
		streamsFetchedAsLiterals.clear();
	}

	//-- Fetching

	/**
	 * Sends the request for the next batch of rows with the given message count, without waiting
	 * for the reply. The reply is matched by statement.nextServerNumber. FD fetches a plain query,
	 * SF a stored procedure's result and MD one of multiple result sets; each carries the cursor
	 * number in the header and has an empty body.
	 */
	void requestFetch(int messageCount) throws SQLException
	{
		// The lock serialises this with fetchRows and readOOBFetch, so the header, the send and
		// the counter changes form one step.
		synchronized (statement.connection.messageCount)
		{
			// A separate buffer: the statement's own may be in use when InStream calls this.
			if (fetchOutput == null)
				fetchOutput = new OutStream(statement.connection);

			// The header carries only the server cursor number and the message type chosen by
			// fetchMessageType; the body stays empty.
			fetchOutput.wire.writeHeader(statement.serverCursorNumber, fetchMessageType());
			// The message count goes out with the request and is stored below, so the reply can be
			// matched to it.
			fetchOutput.send(messageCount);

			// InStream uses this number to recognise the reply to this request.
			statement.nextServerNumber = messageCount;
			// Counts requests whose reply has not yet been read. fetchRows sends a new request
			// only when this is zero, so from there at most one request is outstanding.
			statement.outstandingReads++;
			// Other reads on the connection now take this reply out of the way first.
			statement.connection.activeFetchStatement = statement;
		}
	}

	/**
	 * The checks run in order, so a statement with multiple result sets gets MD even when it is a
	 * callable statement or a call query.
	 */
	private byte[] fetchMessageType()
	{
		if (statement.multipleResultSets)
			return IRISConnection.MULTIPLE_RESULT_SETS_FETCH_DATA;

		// Both a callable statement and a direct or prepared call query fetch a stored procedure's
		// result with SF.
		if (statement instanceof IRISCallableStatement || statement.statementType == IRISStatement.StatementType.DIRECT_CALL_QUERY
				|| statement.statementType == IRISStatement.StatementType.PREPARED_CALL_QUERY)
			return IRISConnection.STORED_PROCEDURE_FETCH_DATA;

		return IRISConnection.FETCH_DATA;
	}

	/**
	 * Reads the pending read-ahead reply so that another reply can be read; it is queued in
	 * statement.input.messages until the rows in hand are used up. InStream does not look at the
	 * queued reply's status (it reads with every code allowed); fetchRows does.
	 */
	void readOOBFetch() throws SQLException
	{
		// Held under the same lock as requestFetch, so the counter it tests cannot change between
		// the test and the read.
		synchronized (statement.connection.messageCount)
		{
			// Does nothing when no fetch is pending. With a pending fetch, it reads the reply with
			// every status allowed (-1) and lets InStream queue it.
			if (statement.outstandingReads > 0)
				statement.input.readMessage(statement, InStream.OOB_FETCH, -1);
		}
	}

	/**
	 * Makes the next batch of rows the current one: a reply already read out of band, or else the
	 * reply to the pending fetch request (one is sent first when none is pending).
	 */
	private void fetchRows() throws SQLException
	{
		// Rows of a server result set object come only in the reply already in the wire, so
		// running out of them here ends in this exception and no fetch is sent.
		if (oref != null)
			throw new SQLFeatureNotSupportedException("A server result set object is read from one reply only.");

		synchronized (statement.connection.messageCount)
		{
			// poll gives null when no reply was read out of band, which selects the second branch.
			BufferRO next = statement.input.messages.poll();
			int err;

			if (next != null)
			{
				// The wire is swapped under the input stream's own lock, so nothing using that
				// stream sees it half changed.
				synchronized (statement.input)
				{
					statement.input.wire = next;
				}

				// The queued reply was read with every code allowed, so its status is checked
				// here, with 100 (end of data) allowed. A status of 0 then sends the next
				// read-ahead request when none is pending.
				err = next.Header.getError();
				if (err != 0)
					err = statement.connection.processError(err, IRISConnection.ALLOW_ERROR_100);

				// The server has more: keep one request ahead, as a FETCH_DATA read would have.
				if (err == 0 && statement.outstandingReads == 0)
					requestFetch(statement.connection.messageCount.getCount());
			}
			else
			{
				// No request is pending, for example after an out-of-band reply was taken, so one
				// is sent first so that readMessage has a reply to wait for.
				if (statement.outstandingReads == 0)
					requestFetch(statement.connection.messageCount.getCount());

				// While reading a status-0 reply, InStream itself calls requestFetch (see the
				// class comment), so the read-ahead request goes out during this call.
				err = statement.input.readMessage(statement, InStream.FETCH_DATA, IRISConnection.ALLOW_ERROR_100);
				next = statement.input.wire;
			}

			// The statement records the end of data for status 100. advance checks that flag
			// before it ever calls fetchRows again.
			statement.handleError100(err);

			// The new reply becomes the row source, and rsRow is nulled so advance indexes the new
			// reply from its own offset.
			rowData = next;
			rsRow = null;
		}
	}

	/**
	 * Elements per row: the columns, plus the row id for an updatable result set.
	 */
	int rowElementCount()
	{
		// ResultSetRow gets this count as the number of consecutive list elements per row when
		// fast select is off.
		return columnCount();
	}

	int columnCount()
	{
		// With no column info the count is 0, and advance then ends the cursor at once.
		return (statement.columns == null) ? 0 : statement.columns.size();
	}

	ResultSetRow newRowIndex(int offset) throws SQLException
	{
		// With fast select a row is one element holding the columns at slot positions, so the
		// index needs the columns and the statement's maxRowItemCount.
		if (IRISConnection.Feature.isFastSelectOption(statement.statementFeatureOption))
			return new ResultSetRow(statement.columns, statement.maxRowItemCount, offset);

		// Without fast select the index steps over this many elements for each row.
		return new ResultSetRow(rowElementCount(), offset);
	}

	/**
	 * Moves to the next row, fetching as needed; false at the end.
	 */
	boolean advance() throws SQLException
	{
		// A statement without columns yields no rows, so the cursor moves straight to after-last.
		if (columnCount() == 0)
		{
			isAfterLast = true;
			return false;
		}

		// maxRows is also sent to the server; rows beyond it are dropped here too.
		if (statement.maxRows > 0 && currentRow >= statement.maxRows)
		{
			// For example, with maxRows 10 and currentRow 10, the cursor ends here even if the
			// reply holds an eleventh row.
			isAfterLast = true;
			return false;
		}

		// Each pass returns a row, reports the end, or fetches the next reply and tries again on
		// it.
		while (true)
		{
			if (rsRow == null)
			{
				// On the first call the rows start at the read position of the reply the statement
				// left in its wire.
				if (rowData == null)
					rowData = statement.input.wire;

				// No reply at all gives an empty result.
				if (rowData == null)
				{
					isAfterLast = true;
					return false;
				}

				// The index starts at the reply's current offset, which is just past any column
				// info the statement already read.
				rsRow = newRowIndex(rowData.getOffset());
			}

			// True when a whole row was found before the end length of the reply; currentRow then
			// counts it.
			if (rsRow.indexRow(rowData.getBuffer(), rowData.getEndLength()))
			{
				currentRow++;
				return true;
			}

			// A row cut off at the end of the reply is reported as an error and is not completed
			// from the next reply.
			if (rsRow.partialIndex)
				throw new SQLException("Incomplete row in the fetched data.", "S1000");

			// This is tested only after the reply in hand is used up, so every row already
			// received is returned before the end is reported.
			if (statement.fetchDone)
			{
				isAfterLast = true;
				return false;
			}

			// fetchRows replaces rowData and nulls rsRow, so the next pass indexes the new reply
			// from its start.
			fetchRows();
		}
	}

	//-- Navigation (forward only)

	synchronized public boolean next() throws SQLException
	{
		// Closed state is checked first, then streams from the previous row are closed; isEmpty
		// skips the loop when none were handed out.
		throwIfClosed();
		if (!streamsFetchedAsLiterals.isEmpty())
			closeLiteralStreams();

		// After the end the cursor stays put and reads nothing more from the wire.
		if (isAfterLast)
			return false;

		return advance();
	}

	public void close() throws SQLException
	{
		// Tested outside the lock, so a repeated close returns at once.
		if (closed)
			return;

		synchronized (this)
		{
			// Streams handed out for the current row are closed before the cursor gives up its
			// reply.
			closeLiteralStreams();

			// Only the statement's current result set owns the pending fetches. The cached cursor
			// stays marked as the statement's until the statement closes or runs again.
			if (statement.weakResultSetReference != null && statement.weakResultSetReference.get() == this)
				statement.cleanUpFetches();

			// Dropping rsRow and rowData releases the reply buffer this cursor held.
			closed = true;
			rsRow = null;
			rowData = null;
		}
	}

	public boolean isClosed() throws SQLException
	{
		return closed;
	}

	/**
	 * After next() has found no rows at all, isAfterLast is true, so an empty result is not
	 * before-first.
	 */
	synchronized public boolean isBeforeFirst() throws SQLException
	{
		throwIfClosed();
		// For example, a new cursor gives true; after one next() returning a row currentRow is 1
		// and it gives false.
		return currentRow == 0 && !isAfterLast;
	}

	synchronized public boolean isAfterLast() throws SQLException
	{
		throwIfClosed();
		return isAfterLast;
	}

	synchronized public boolean isFirst() throws SQLException
	{
		throwIfClosed();
		// Exactly one row has been returned and the end has not been reached.
		return currentRow == 1 && !isAfterLast;
	}

	public boolean isLast() throws SQLException
	{
		// Throws without checking the closed state, and it does not look ahead to the next row.
		throw new SQLFeatureNotSupportedException("isLast is not supported on a forward-only result set.");
	}

	private SQLException forwardOnly()
	{
		// Shared by every navigation member except next. Each of them calls throwIfClosed first,
		// so on a closed cursor the closed error wins.
		return new SQLException("Operation not allowed on a TYPE_FORWARD_ONLY result set.", "24000");
	}

	public void beforeFirst() throws SQLException
	{
		throwIfClosed();
		throw forwardOnly();
	}

	public void afterLast() throws SQLException
	{
		throwIfClosed();
		throw forwardOnly();
	}

	public boolean first() throws SQLException
	{
		throwIfClosed();
		throw forwardOnly();
	}

	public boolean last() throws SQLException
	{
		throwIfClosed();
		throw forwardOnly();
	}

	public boolean absolute(int row) throws SQLException
	{
		throwIfClosed();
		throw forwardOnly();
	}

	public boolean relative(int rows) throws SQLException
	{
		throwIfClosed();
		throw forwardOnly();
	}

	public boolean previous() throws SQLException
	{
		throwIfClosed();
		throw forwardOnly();
	}

	public void setFetchDirection(int direction) throws SQLException
	{
		// Only FETCH_FORWARD passes; any other direction gives SQLState IM001, and an accepted one
		// changes nothing.
		if (direction != ResultSet.FETCH_FORWARD)
			throw new SQLException("Unsupported fetch direction.", "IM001");
	}

	public int getFetchDirection() throws SQLException
	{
		return ResultSet.FETCH_FORWARD;
	}

	/**
	 * The fetch size is the statement's: the static cursor asks for batches of that size.
	 */
	public void setFetchSize(int rows) throws SQLException
	{
		// The size is stored on the statement, so it also applies to later result sets of that
		// statement.
		throwIfClosed();
		statement.setFetchSize(rows);
	}

	public int getFetchSize() throws SQLException
	{
		throwIfClosed();
		return statement.fetchSize;
	}

	public int getType() throws SQLException
	{
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public int getConcurrency() throws SQLException
	{
		return ResultSet.CONCUR_READ_ONLY;
	}

	/**
	 * Returns 0 after the end; the long row count is narrowed to int.
	 */
	synchronized public int getRow() throws SQLException
	{
		throwIfClosed();
		if (isAfterLast)
			return 0;
		return (int) currentRow;
	}

	public int getHoldability() throws SQLException
	{
		// A fixed answer, not taken from the statement or the connection.
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public SQLWarning getWarnings() throws SQLException
	{
		throwIfClosed();
		return null;
	}

	public void clearWarnings() throws SQLException
	{
		throwIfClosed();
	}

	public String getCursorName() throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
		throwIfClosed();
		// A new metadata object on each call, reading the statement's current column list.
		return new IRISResultSetMetaData(statement);
	}

	/**
	 * A server result set object has no user statement behind it.
	 */
	public Statement getStatement() throws SQLException
	{
		throwIfClosed();
		// For a server result set object the statement only carries the reply, so null is
		// returned.
		return (oref != null) ? null : statement;
	}

	/**
	 * Labels are matched without regard to case, then names; the first matching column wins.
	 */
	public int findColumn(String label) throws SQLException
	{
		// Closed state is checked before the map is used.
		throwIfClosed();

		List<IRISStatement.Column> cols = statement.columns;
		// With no column info, the empty list gives an empty map, and every lookup ends in the
		// not-found error.
		if (cols == null)
			cols = new ArrayList<IRISStatement.Column>();

		// The map is rebuilt when there is none yet or the statement's column list was replaced.
		if (columnIndex == null || indexedColumns != cols)
		{
			Map<String, Integer> map = new HashMap<String, Integer>();

			// Columns are walked from last to first, so when two share a name the lowest number is
			// put last and wins. For example, columns 1 and 3 both named A give A to 1.
			for (int i = cols.size(); i >= 1; i--)
			{
				String name = cols.get(i - 1).name;
				if (name != null)
					map.put(name.toUpperCase(), i);
			}
			// Labels go in after names, so a label replaces a name it matches. For example, label
			// X on column 2 and name X on column 4 give X to 2.
			for (int i = cols.size(); i >= 1; i--)
			{
				String lab = cols.get(i - 1).label;
				// An empty label is skipped so it does not claim the empty key.
				if (lab != null && !lab.isEmpty())
					map.put(lab.toUpperCase(), i);
			}

			columnIndex = map;
			indexedColumns = cols;
		}

		// A null label skips the lookup and gives the not-found error with SQLState S0022.
		Integer i = (label == null) ? null : columnIndex.get(label.toUpperCase());
		if (i == null)
			throw new SQLException("Column '" + label + "' not found.", "S0022");

		// Unboxed to the 1-based column number the index getters expect.
		return i;
	}

	//-- Row status and updates (an IRISUpdatableResultSet overrides these)

	public boolean rowUpdated() throws SQLException
	{
		// A read-only cursor never reports row changes; only the closed check can fail.
		throwIfClosed();
		return false;
	}

	public boolean rowInserted() throws SQLException
	{
		throwIfClosed();
		return false;
	}

	public boolean rowDeleted() throws SQLException
	{
		throwIfClosed();
		return false;
	}

	SQLException notUpdatable()
	{
		// SQLState 24000, the same state a closed cursor reports.
		return new SQLException("ResultSet is not updatable (CONCUR_READ_ONLY).", "24000");
	}

	/**
	 * Every updateXxx ends here with the value as given (null for updateNull).
	 */
	void update(int column, Object value) throws SQLException
	{
		// The closed check comes first, so a closed cursor reports closed rather than not
		// updatable.
		throwIfClosed();
		throw notUpdatable();
	}

	public void insertRow() throws SQLException
	{
		throwIfClosed();
		throw notUpdatable();
	}

	public void updateRow() throws SQLException
	{
		throwIfClosed();
		throw notUpdatable();
	}

	public void deleteRow() throws SQLException
	{
		throwIfClosed();
		throw notUpdatable();
	}

	public void refreshRow() throws SQLException
	{
		// Throws without checking the closed state.
		throw new SQLFeatureNotSupportedException();
	}

	public void cancelRowUpdates() throws SQLException
	{
		throwIfClosed();
		throw notUpdatable();
	}

	public void moveToInsertRow() throws SQLException
	{
		throwIfClosed();
		throw notUpdatable();
	}

	public void moveToCurrentRow() throws SQLException
	{
		throwIfClosed();
		throw notUpdatable();
	}

	//-- Reading values

	BufferRO rowBuffer()
	{
		// Before the first next() rowData is still null, and values come from the statement's
		// wire.
		return (rowData != null) ? rowData : statement.input.wire;
	}

	void checkColumn(int column) throws SQLException
	{
		// Column numbers run from 1 to columnCount; any other value gives SQLState 07009.
		if (column < 1 || column > columnCount())
			throw new SQLException("Column index out of range: " + column, "07009");
	}

	void checkRow() throws SQLException
	{
		// Fails before the first row, after the end, and after close has nulled rsRow.
		if (currentRow == 0 || isAfterLast || rsRow == null)
			throw new SQLException("Invalid cursor position.", "24000");
	}

	/**
	 * The list element at index (0-based) of the current row, or null when the row does not
	 * hold it (fast select).
	 */
	ListItem rowElement(int index) throws SQLException
	{
		// A negative offset means a fast-select row does not hold this element; the caller then
		// treats the value as null.
		int offset = rsRow.getOffset(index);
		if (offset < 0)
			return null;

		BufferRO data = rowBuffer();
		// The item spans the whole reply up to its end length; getListElement fills it with the
		// element found at offset.
		ListItem li = new ListItem(data.getBuffer(), data.getEndLength());
		DBList.getListElement(offset, li);
		return li;
	}

	/**
	 * The value of a column of the current row as it came: null, String, Long, BigDecimal or
	 * Double; with binary, the data bytes of a string element instead of its text. Sets wasNull.
	 */
	Object columnValue(int column, boolean binary) throws SQLException
	{
		throwIfClosed();
		checkColumn(column);
		checkRow();

		ListItem li = rowElement(column - 1);
		Object value = null;

		// A missing element and an SQL null element both give null, and wasNull becomes true.
		if (li != null && !li.isNull)
		{
			// The raw-bytes path applies only to byte and unicode string elements; numbers stay
			// decoded even when binary is asked for.
			if (binary && (li.type == DBList.BYTES || li.type == DBList.UNICODE))
			{
				// The single data byte 00 is the empty value.
				if (li.dataLength == 1 && li.buffer[li.dataOffset] == 0)
					value = new byte[0];
				else
					value = DBList.getByteArray(li);
			}
			else
				value = DBList.getObject(li, rowBuffer().m_locale);
		}

		// Set only after all checks pass, so a getter that throws leaves the previous wasNull in
		// place.
		wasNull = (value == null);
		return value;
	}

	int columnType(int column)
	{
		// The statement's type for this column decides how getObject reads and converts it.
		return statement.getColumnType(column);
	}

	static boolean isBinaryType(int type)
	{
		// Columns of these types are read as raw bytes by getObject.
		return type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY;
	}

	public boolean wasNull() throws SQLException
	{
		throwIfClosed();
		return wasNull;
	}

	/**
	 * Text elements pass through as they are; numbers are turned into text by toStringValue.
	 */
	public String getString(int column) throws SQLException
	{
		return toStringValue(columnValue(column, false));
	}

	public String getNString(int column) throws SQLException
	{
		return getString(column);
	}

	public boolean getBoolean(int column) throws SQLException
	{
		return toBoolean(columnValue(column, false));
	}

	public byte getByte(int column) throws SQLException
	{
		// Converted to long first and then range checked, so 200 gives SQLState 22003 instead of
		// wrapping to -56.
		long v = toLong(columnValue(column, false));
		if (v < Byte.MIN_VALUE || v > Byte.MAX_VALUE)
			throw outOfRange(v);
		return (byte) v;
	}

	public short getShort(int column) throws SQLException
	{
		long v = toLong(columnValue(column, false));
		if (v < Short.MIN_VALUE || v > Short.MAX_VALUE)
			throw outOfRange(v);
		return (short) v;
	}

	public int getInt(int column) throws SQLException
	{
		// toInt converts to long and then checks the int range.
		return toInt(columnValue(column, false));
	}

	public long getLong(int column) throws SQLException
	{
		return toLong(columnValue(column, false));
	}

	public float getFloat(int column) throws SQLException
	{
		// Narrowing from double; a value beyond float range becomes infinity here and is not
		// reported.
		return (float) toDouble(columnValue(column, false));
	}

	public double getDouble(int column) throws SQLException
	{
		return toDouble(columnValue(column, false));
	}

	public BigDecimal getBigDecimal(int column) throws SQLException
	{
		return toBigDecimal(columnValue(column, false));
	}

	@Deprecated
	public BigDecimal getBigDecimal(int column, int scale) throws SQLException
	{
		// Rounds half up, so 1.235 with scale 2 gives 1.24; SQL null stays null.
		BigDecimal v = getBigDecimal(column);
		return (v == null) ? null : v.setScale(scale, RoundingMode.HALF_UP);
	}

	public byte[] getBytes(int column) throws SQLException
	{
		// Asks for raw bytes, so a string element comes back as its data bytes and not as decoded
		// text.
		return toBytes(columnValue(column, true));
	}

	public Date getDate(int column) throws SQLException
	{
		return toDate(columnValue(column, false));
	}

	public Time getTime(int column) throws SQLException
	{
		return toTime(columnValue(column, false));
	}

	public Timestamp getTimestamp(int column) throws SQLException
	{
		return toTimestamp(columnValue(column, false));
	}

	/**
	 * The value as the Java class the column type maps to (see IRISResultSetMetaData.className).
	 */
	public Object getObject(int column) throws SQLException
	{
		// Checked here before columnType reads the statement's column info, so a bad index gives
		// SQLState 07009 first.
		checkColumn(column);
		int type = columnType(column);
		// Binary columns are read as raw bytes so that toBytes gets them unchanged.
		Object v = columnValue(column, isBinaryType(type));

		if (v == null)
			return null;

		// The column type chooses the Java class; TINYINT and SMALLINT come back as Integer, not
		// Byte or Short.
		switch (type)
		{
			case Types.BIT:
			case Types.BOOLEAN:
				return toBoolean(v);
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return toInt(v);
			case Types.BIGINT:
				return toLong(v);
			case Types.REAL:
				return (float) toDouble(v);
			case Types.FLOAT:
			case Types.DOUBLE:
				return toDouble(v);
			case Types.NUMERIC:
			case Types.DECIMAL:
				return toBigDecimal(v);
			case Types.DATE:
			case IRIStypes.DATE_HOROLOG:
				return toDate(v);
			case Types.TIME:
			case IRIStypes.TIME_HOROLOG:
				return toTime(v);
			case Types.TIMESTAMP:
			case IRIStypes.TIMESTAMP_POSIX:
				return toTimestamp(v);
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return toBytes(v);
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
				return toStringValue(v);
			// Other types, for example OTHER, are returned as they were decoded.
			default:
				return v;
		}
	}

	public Object getObject(int column, Map<String, Class<?>> map) throws SQLException
	{
		// A null or empty type map is treated as no map at all.
		if (map == null || map.isEmpty())
			return getObject(column);
		throw new SQLFeatureNotSupportedException();
	}

	@SuppressWarnings("unchecked")
	public <T> T getObject(int column, Class<T> type) throws SQLException
	{
		// A null class gives SQLState S1009 before any value is read.
		if (type == null)
			throw new SQLException("Type must not be null.", "S1009");

		// Each branch calls the matching getter, so that getter's range checks and wasNull setting
		// apply.
		Object v;
		if (type == String.class)
			v = getString(column);
		else if (type == Integer.class)
			v = getInt(column);
		else if (type == Long.class)
			v = getLong(column);
		else if (type == Short.class)
			v = getShort(column);
		else if (type == Byte.class)
			v = getByte(column);
		else if (type == Double.class)
			v = getDouble(column);
		else if (type == Float.class)
			v = getFloat(column);
		else if (type == Boolean.class)
			v = getBoolean(column);
		else if (type == BigDecimal.class)
			v = getBigDecimal(column);
		else if (type == byte[].class)
			v = getBytes(column);
		else if (type == Date.class)
			v = getDate(column);
		else if (type == Time.class)
			v = getTime(column);
		else if (type == Timestamp.class)
			v = getTimestamp(column);
		else if (type == LocalDate.class)
		{
			Date d = getDate(column);
			v = (d == null) ? null : d.toLocalDate();
		}
		else if (type == LocalTime.class)
		{
			Time t = getTime(column);
			v = (t == null) ? null : t.toLocalTime();
		}
		else if (type == LocalDateTime.class)
		{
			Timestamp ts = getTimestamp(column);
			v = (ts == null) ? null : ts.toLocalDateTime();
		}
		else if (type == Object.class)
			v = getObject(column);
		else
			throw new SQLFeatureNotSupportedException("Conversion to " + type.getName() + " is not supported.");

		// Primitive getters give 0 or false for SQL null, so wasNull turns them into null. For
		// example, Integer.class on a NULL column gives null, not 0.
		return wasNull ? null : (T) v;
	}

	//-- Conversions; also applied to values given to an updatable result set

	private static SQLException outOfRange(Object v)
	{
		// SQLState 22003 with vendor code 22003 for values outside the target type's range.
		return new SQLException("Numeric value out of range: " + v, "22003", 22003);
	}

	private static SQLException badConversion(Object v, String to)
	{
		// SQLState 22018 for text that cannot be read as the target type.
		return new SQLException("Invalid value for " + to + ": " + v, "22018", 22018);
	}

	static String toStringValue(Object v)
	{
		// null stays null, so the getters that use this return null for SQL null.
		if (v == null)
			return null;
		if (v instanceof String)
			return (String) v;
		// Plain notation avoids an exponent, so 1E+3 becomes "1000".
		if (v instanceof BigDecimal)
			return ((BigDecimal) v).toPlainString();
		// ISO-8859-1 maps each byte to one character, so no byte is lost or rejected.
		if (v instanceof byte[])
			return new String((byte[]) v, StandardCharsets.ISO_8859_1);
		return v.toString();
	}

	static BigDecimal toBigDecimal(Object v) throws SQLException
	{
		if (v == null)
			return null;
		if (v instanceof BigDecimal)
			return (BigDecimal) v;
		// Going through the decimal text keeps 0.1 as 0.1 instead of its binary expansion.
		if (v instanceof Double || v instanceof Float)
			return new BigDecimal(v.toString());
		// Other Number types are taken through longValue, so any fraction they carry is dropped.
		if (v instanceof Number)
			return BigDecimal.valueOf(((Number) v).longValue());
		if (v instanceof Boolean)
			return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
		// Text is trimmed first, so " 12.5 " parses as 12.5.
		String s = toStringValue(v).trim();
		try
		{
			return new BigDecimal(s);
		}
		catch (NumberFormatException e)
		{
			throw badConversion(v, "a number");
		}
	}

	static long toLong(Object v) throws SQLException
	{
		// SQL null reads as 0, as JDBC primitive getters require.
		if (v == null)
			return 0;
		if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte)
			return ((Number) v).longValue();
		if (v instanceof Boolean)
			return ((Boolean) v) ? 1 : 0;
		if (v instanceof Double || v instanceof Float)
		{
			double d = ((Number) v).doubleValue();
			// NaN and doubles beyond the long range give 22003; others are cut toward zero, so
			// -2.7 gives -2.
			if (Double.isNaN(d) || d < Long.MIN_VALUE || d > Long.MAX_VALUE)
				throw outOfRange(v);
			return (long) d;
		}
		try
		{
			// BigDecimal and text are cut toward zero ("12.9" gives 12). longValueExact fails
			// above the long range, giving 22003. Text that is not a number fails earlier in
			// toBigDecimal with 22018.
			return toBigDecimal(v).setScale(0, RoundingMode.DOWN).longValueExact();
		}
		catch (ArithmeticException e)
		{
			throw outOfRange(v);
		}
	}

	static int toInt(Object v) throws SQLException
	{
		// Built on toLong, so 3000000000 passes toLong and then fails here with 22003.
		long l = toLong(v);
		if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE)
			throw outOfRange(v);
		return (int) l;
	}

	static double toDouble(Object v) throws SQLException
	{
		// SQL null reads as 0.0.
		if (v == null)
			return 0;
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		if (v instanceof Boolean)
			return ((Boolean) v) ? 1 : 0;
		// Trimmed text is parsed, so "abc" gives 22018.
		String s = toStringValue(v).trim();
		try
		{
			return Double.parseDouble(s);
		}
		catch (NumberFormatException e)
		{
			throw badConversion(v, "a number");
		}
	}

	/**
	 * Numbers are true when not zero; text may also be true or false.
	 */
	static boolean toBoolean(Object v) throws SQLException
	{
		// SQL null reads as false.
		if (v == null)
			return false;
		if (v instanceof Boolean)
			return (Boolean) v;
		// Any non-zero number is true, so 2 and -0.5 are true and 0.0 is false.
		if (v instanceof Number)
			return toDouble(v) != 0;
		String s = toStringValue(v).trim();
		if (s.equalsIgnoreCase("true"))
			return true;
		// "false" in any case and blank text are false.
		if (s.equalsIgnoreCase("false") || s.isEmpty())
			return false;
		try
		{
			// Numeric text is compared with zero, so "0.00" is false and "-1" is true; other text
			// gives 22018.
			return new BigDecimal(s).signum() != 0;
		}
		catch (NumberFormatException e)
		{
			throw badConversion(v, "a boolean");
		}
	}

	static byte[] toBytes(Object v)
	{
		// Unlike the number conversions, SQL null stays null here.
		if (v == null)
			return null;
		if (v instanceof byte[])
			return (byte[]) v;
		// Text is encoded one byte per character; characters above U+00FF cannot be encoded and
		// come out as the replacement byte.
		return toStringValue(v).getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Text yyyy-mm-dd (a time part is ignored), or a number: a day count of the horolog calendar
	 * (day 1 = 1841-01-01).
	 */
	static Date toDate(Object v) throws SQLException
	{
		if (v == null)
			return null;
		if (v instanceof Date)
			return (Date) v;
		// Keeps the date part of the timestamp's wall clock in the default time zone.
		if (v instanceof Timestamp)
			return Date.valueOf(((Timestamp) v).toLocalDateTime().toLocalDate());
		if (v instanceof java.util.Date)
			return new Date(((java.util.Date) v).getTime());
		if (v instanceof LocalDate)
			return Date.valueOf((LocalDate) v);
		if (v instanceof LocalDateTime)
			return Date.valueOf(((LocalDateTime) v).toLocalDate());
		// A number is read as a horolog day count and converted by ValidateNFormat, keeping only
		// the date.
		if (v instanceof Number)
			return Date.valueOf(ValidateNFormat.TimeStampFromHorolog(toLong(v), null).toLocalDateTime().toLocalDate());

		// Text is parsed as a timestamp, and only its date part is kept.
		Timestamp ts = ValidateNFormat.parseTimestampStringToTimestamp(toStringValue(v), 0, null, true);
		return Date.valueOf(ts.toLocalDateTime().toLocalDate());
	}

	/**
	 * Text hh:mm[:ss[.fff]] or a whole timestamp text, or a number of seconds since midnight.
	 */
	static Time toTime(Object v) throws SQLException
	{
		if (v == null)
			return null;
		if (v instanceof Time)
			return (Time) v;
		if (v instanceof Timestamp)
			return timeOfDay(((Timestamp) v).toLocalDateTime().toLocalTime());
		if (v instanceof java.util.Date)
			return new Time(((java.util.Date) v).getTime());
		if (v instanceof LocalTime)
			return timeOfDay((LocalTime) v);
		if (v instanceof LocalDateTime)
			return timeOfDay(((LocalDateTime) v).toLocalTime());
		if (v instanceof Number)
		{
			// A number is seconds since midnight and may have a fraction. For example, 3661.5
			// gives 3661500000000 nanoseconds, which is 01:01:01.5.
			long nanos = toBigDecimal(v).movePointRight(9).longValue();
			// Only 0 up to but not including 86400 seconds fit in a day; 86400 or a negative value
			// gives 22003.
			if (nanos < 0 || nanos >= 86_400_000_000_000L)
				throw outOfRange(v);
			return timeOfDay(LocalTime.ofNanoOfDay(nanos));
		}

		String s = toStringValue(v).trim();
		// A '-' after the first character marks date-time text, whose time part is taken.
		if (s.indexOf('-') > 0)
			return timeOfDay(ValidateNFormat.parseTimestampStringToTimestamp(s, 0, null, true).toLocalDateTime().toLocalTime());
		// The parsed time is multiplied by 1,000,000 into nanoseconds, so parseTimeString's result
		// is used as milliseconds since midnight.
		return timeOfDay(LocalTime.ofNanoOfDay(ValidateNFormat.parseTimeString(s) * 1_000_000L));
	}

	/** A Time keeps milliseconds. */
	private static Time timeOfDay(LocalTime lt)
	{
		// Time.valueOf takes whole seconds, and the milliseconds are added back; anything below a
		// millisecond is dropped. For example, 10:00:00.123456789 gives 10:00:00.123.
		Time t = Time.valueOf(lt.withNano(0));
		return new Time(t.getTime() + lt.getNano() / 1_000_000);
	}

	/**
	 * Text yyyy-mm-dd[ hh:mm[:ss[.f]]] or hh:mm[:ss] (on 1970-01-01), or a horolog day count.
	 */
	static Timestamp toTimestamp(Object v) throws SQLException
	{
		// Unlike toDate and toTime, java.util.Date values that are not Timestamps go through the
		// single getTime branch below.
		if (v == null)
			return null;
		if (v instanceof Timestamp)
			return (Timestamp) v;
		if (v instanceof java.util.Date)
			return new Timestamp(((java.util.Date) v).getTime());
		if (v instanceof LocalDateTime)
			return Timestamp.valueOf((LocalDateTime) v);
		if (v instanceof LocalDate)
			return Timestamp.valueOf(((LocalDate) v).atStartOfDay());
		// A number is taken as a horolog day count, through toLong, so a fraction is dropped.
		if (v instanceof Number)
			return ValidateNFormat.TimeStampFromHorolog(toLong(v), null);

		String s = toStringValue(v).trim();
		// Text with no '-' after its first character but with a ':' is a bare time, placed on
		// 1970-01-01; "08:30" gives 1970-01-01 08:30:00.
		if (s.indexOf('-') <= 0 && s.indexOf(':') > 0)
			return Timestamp.valueOf(LocalDateTime.of(LocalDate.of(1970, 1, 1),
					LocalTime.ofNanoOfDay(ValidateNFormat.parseTimeString(s) * 1_000_000L)));
		// All other text is parsed as a full date-time.
		return ValidateNFormat.parseTimestampStringToTimestamp(s, 0, null, true);
	}

	//-- Getters by label

	public String getString(String label) throws SQLException
	{
		// Each label getter resolves the label with findColumn and then calls the index getter, so
		// a bad label fails with S0022 before any value is read.
		return getString(findColumn(label));
	}

	public String getNString(String label) throws SQLException
	{
		return getNString(findColumn(label));
	}

	public boolean getBoolean(String label) throws SQLException
	{
		return getBoolean(findColumn(label));
	}

	public byte getByte(String label) throws SQLException
	{
		return getByte(findColumn(label));
	}

	public short getShort(String label) throws SQLException
	{
		return getShort(findColumn(label));
	}

	public int getInt(String label) throws SQLException
	{
		return getInt(findColumn(label));
	}

	public long getLong(String label) throws SQLException
	{
		return getLong(findColumn(label));
	}

	public float getFloat(String label) throws SQLException
	{
		return getFloat(findColumn(label));
	}

	public double getDouble(String label) throws SQLException
	{
		return getDouble(findColumn(label));
	}

	public BigDecimal getBigDecimal(String label) throws SQLException
	{
		return getBigDecimal(findColumn(label));
	}

	@Deprecated
	public BigDecimal getBigDecimal(String label, int scale) throws SQLException
	{
		return getBigDecimal(findColumn(label), scale);
	}

	public byte[] getBytes(String label) throws SQLException
	{
		return getBytes(findColumn(label));
	}

	public Date getDate(String label) throws SQLException
	{
		return getDate(findColumn(label));
	}

	public Time getTime(String label) throws SQLException
	{
		return getTime(findColumn(label));
	}

	public Timestamp getTimestamp(String label) throws SQLException
	{
		return getTimestamp(findColumn(label));
	}

	public Object getObject(String label) throws SQLException
	{
		return getObject(findColumn(label));
	}

	public Object getObject(String label, Map<String, Class<?>> map) throws SQLException
	{
		return getObject(findColumn(label), map);
	}

	public <T> T getObject(String label, Class<T> type) throws SQLException
	{
		return getObject(findColumn(label), type);
	}

	//-- Updaters: all go through update(column, value)

	public void updateNull(int column) throws SQLException
	{
		// A null value stands for SQL null in update.
		update(column, null);
	}

	public void updateBoolean(int column, boolean x) throws SQLException
	{
		// Primitives are boxed, so update sees Boolean, Byte, Short and so on.
		update(column, x);
	}

	public void updateByte(int column, byte x) throws SQLException
	{
		update(column, x);
	}

	public void updateShort(int column, short x) throws SQLException
	{
		update(column, x);
	}

	public void updateInt(int column, int x) throws SQLException
	{
		update(column, x);
	}

	public void updateLong(int column, long x) throws SQLException
	{
		update(column, x);
	}

	public void updateFloat(int column, float x) throws SQLException
	{
		update(column, x);
	}

	public void updateDouble(int column, double x) throws SQLException
	{
		update(column, x);
	}

	public void updateBigDecimal(int column, BigDecimal x) throws SQLException
	{
		update(column, x);
	}

	public void updateString(int column, String x) throws SQLException
	{
		update(column, x);
	}

	public void updateNString(int column, String x) throws SQLException
	{
		update(column, x);
	}

	public void updateBytes(int column, byte[] x) throws SQLException
	{
		update(column, x);
	}

	public void updateDate(int column, Date x) throws SQLException
	{
		update(column, x);
	}

	public void updateTime(int column, Time x) throws SQLException
	{
		update(column, x);
	}

	public void updateTimestamp(int column, Timestamp x) throws SQLException
	{
		update(column, x);
	}

	public void updateObject(int column, Object x) throws SQLException
	{
		update(column, x);
	}

	/**
	 * The scale applies to BigDecimal values.
	 */
	public void updateObject(int column, Object x, int scaleOrLength) throws SQLException
	{
		// The scale is applied only to BigDecimal, rounding half up, so 2.345 with scale 2 gives
		// 2.35; other values ignore scaleOrLength.
		if (x instanceof BigDecimal)
			x = ((BigDecimal) x).setScale(scaleOrLength, RoundingMode.HALF_UP);
		update(column, x);
	}

	public void updateNull(String label) throws SQLException
	{
		updateNull(findColumn(label));
	}

	public void updateBoolean(String label, boolean x) throws SQLException
	{
		updateBoolean(findColumn(label), x);
	}

	public void updateByte(String label, byte x) throws SQLException
	{
		updateByte(findColumn(label), x);
	}

	public void updateShort(String label, short x) throws SQLException
	{
		updateShort(findColumn(label), x);
	}

	public void updateInt(String label, int x) throws SQLException
	{
		updateInt(findColumn(label), x);
	}

	public void updateLong(String label, long x) throws SQLException
	{
		updateLong(findColumn(label), x);
	}

	public void updateFloat(String label, float x) throws SQLException
	{
		updateFloat(findColumn(label), x);
	}

	public void updateDouble(String label, double x) throws SQLException
	{
		updateDouble(findColumn(label), x);
	}

	public void updateBigDecimal(String label, BigDecimal x) throws SQLException
	{
		updateBigDecimal(findColumn(label), x);
	}

	public void updateString(String label, String x) throws SQLException
	{
		updateString(findColumn(label), x);
	}

	public void updateNString(String label, String x) throws SQLException
	{
		updateNString(findColumn(label), x);
	}

	public void updateBytes(String label, byte[] x) throws SQLException
	{
		updateBytes(findColumn(label), x);
	}

	public void updateDate(String label, Date x) throws SQLException
	{
		updateDate(findColumn(label), x);
	}

	public void updateTime(String label, Time x) throws SQLException
	{
		updateTime(findColumn(label), x);
	}

	public void updateTimestamp(String label, Timestamp x) throws SQLException
	{
		updateTimestamp(findColumn(label), x);
	}

	public void updateObject(String label, Object x) throws SQLException
	{
		updateObject(findColumn(label), x);
	}

	public void updateObject(String label, Object x, int scaleOrLength) throws SQLException
	{
		updateObject(findColumn(label), x, scaleOrLength);
	}

	//-- Streams over the value the current row holds (null for SQL NULL), closed by next()

	public InputStream getAsciiStream(int column) throws SQLException
	{
		// The value is read as decoded text and encoded one byte per character by toBytes.
		return literalStream(toBytes(columnValue(column, false)));
	}

	/** Two-byte characters, high byte first. */
	@Deprecated
	public InputStream getUnicodeStream(int column) throws SQLException
	{
		// Two bytes per character, high byte first, so "A" gives 00 41.
		String s = getString(column);
		return literalStream((s == null) ? null : s.getBytes(StandardCharsets.UTF_16BE));
	}

	public InputStream getBinaryStream(int column) throws SQLException
	{
		// Goes through getBytes, so a string element's raw data bytes are streamed.
		return literalStream(getBytes(column));
	}

	public InputStream getAsciiStream(String label) throws SQLException
	{
		return getAsciiStream(findColumn(label));
	}

	@Deprecated
	public InputStream getUnicodeStream(String label) throws SQLException
	{
		return getUnicodeStream(findColumn(label));
	}

	public InputStream getBinaryStream(String label) throws SQLException
	{
		return getBinaryStream(findColumn(label));
	}

	public Reader getCharacterStream(int column) throws SQLException
	{
		// The decoded text is wrapped in a reader that is registered for closing on the next move.
		return literalStream(getString(column));
	}

	public Reader getCharacterStream(String label) throws SQLException
	{
		return getCharacterStream(findColumn(label));
	}

	public Reader getNCharacterStream(int column) throws SQLException
	{
		return getCharacterStream(column);
	}

	public Reader getNCharacterStream(String label) throws SQLException
	{
		return getCharacterStream(findColumn(label));
	}

	/** A ByteArrayInputStream ignores close(), so the bytes are handed out buffered. */
	private InputStream literalStream(byte[] value)
	{
		// SQL null gives null, and nothing is registered.
		if (value == null)
			return null;
		// Closing a BufferedInputStream makes later reads fail, so a stream kept past next()
		// cannot still be read.
		InputStream s = new BufferedInputStream(new ByteArrayInputStream(value));
		// Registered so that next() and close() close it.
		streamsFetchedAsLiterals.add(s);
		return s;
	}

	private Reader literalStream(String value)
	{
		if (value == null)
			return null;
		// A StringReader also fails on reads after close, so a kept reader stops working once the
		// cursor moves.
		Reader r = new StringReader(value);
		streamsFetchedAsLiterals.add(r);
		return r;
	}

	//-- Calendars: the value is the wall clock of the calendar's time zone

	public Date getDate(int column, Calendar cal) throws SQLException
	{
		// The date is read in the default zone, then shifted by inZone to cal's zone.
		return (Date) inZone(getDate(column), cal);
	}

	public Date getDate(String label, Calendar cal) throws SQLException
	{
		return getDate(findColumn(label), cal);
	}

	public Time getTime(int column, Calendar cal) throws SQLException
	{
		return (Time) inZone(getTime(column), cal);
	}

	public Time getTime(String label, Calendar cal) throws SQLException
	{
		return getTime(findColumn(label), cal);
	}

	public Timestamp getTimestamp(int column, Calendar cal) throws SQLException
	{
		return (Timestamp) inZone(getTimestamp(column), cal);
	}

	public Timestamp getTimestamp(String label, Calendar cal) throws SQLException
	{
		return getTimestamp(findColumn(label), cal);
	}

	/**
	 * A value read in the default time zone, its wall clock taken as that of cal's zone instead,
	 * as ListWriter.set(Date|Time|Timestamp, Calendar) writes it; of the same class as v.
	 */
	static java.util.Date inZone(java.util.Date v, Calendar cal)
	{
		// A null value or a null calendar leaves the value unchanged.
		if (v == null || cal == null)
			return v;
		// Date and Time are wrapped as a Timestamp so that the wall clock can be taken with
		// toLocalDateTime.
		Timestamp local = (v instanceof Timestamp) ? (Timestamp) v : new Timestamp(v.getTime());
		// The wall clock is reinterpreted in cal's zone. For example, with a default zone of UTC
		// and a value of 10:00, a calendar at UTC+2 gives the instant 08:00 UTC.
		Timestamp t = Timestamp.from(local.toLocalDateTime().atZone(cal.getTimeZone().toZoneId()).toInstant());
		// The result is rewrapped in the same class as v, so the casts in the calendar getters
		// hold.
		if (v instanceof Date)
			return new Date(t.getTime());
		if (v instanceof Time)
			return new Time(t.getTime());
		return t;
	}

	//-- Not supported: LOBs, arrays, refs, row ids, XML, URLs, stream updates

	public Ref getRef(int column) throws SQLException
	{
		// This and the other LOB, array, ref, row id, XML and URL getters throw without checking
		// the closed state.
		throw new SQLFeatureNotSupportedException();
	}

	public Blob getBlob(int column) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public Clob getClob(int column) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public Array getArray(int column) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public Ref getRef(String label) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public Blob getBlob(String label) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public Clob getClob(String label) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public Array getArray(String label) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public NClob getNClob(int column) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public NClob getNClob(String label) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public SQLXML getSQLXML(int column) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public SQLXML getSQLXML(String label) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public RowId getRowId(int column) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public RowId getRowId(String label) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public java.net.URL getURL(int column) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public java.net.URL getURL(String label) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Stream updates do not go through update; they throw SQLFeatureNotSupportedException, not the
	 * not-updatable error.
	 */
	public void updateAsciiStream(int column, InputStream x, int length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBinaryStream(int column, InputStream x, int length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateCharacterStream(int column, Reader x, int length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateAsciiStream(String label, InputStream x, int length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBinaryStream(String label, InputStream x, int length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateCharacterStream(String label, Reader reader, int length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateAsciiStream(int column, InputStream x, long length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBinaryStream(int column, InputStream x, long length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateCharacterStream(int column, Reader x, long length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateAsciiStream(String label, InputStream x, long length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBinaryStream(String label, InputStream x, long length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateCharacterStream(String label, Reader reader, long length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateAsciiStream(int column, InputStream x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBinaryStream(int column, InputStream x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateCharacterStream(int column, Reader x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateAsciiStream(String label, InputStream x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBinaryStream(String label, InputStream x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateCharacterStream(String label, Reader reader) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNCharacterStream(int column, Reader x, long length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNCharacterStream(String label, Reader reader, long length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNCharacterStream(int column, Reader x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNCharacterStream(String label, Reader reader) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateRef(int column, Ref x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateRef(String label, Ref x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Blob updates of all kinds throw directly, whether the value comes as a Blob or as a stream.
	 */
	public void updateBlob(int column, Blob x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBlob(String label, Blob x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBlob(int column, InputStream inputStream, long length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBlob(String label, InputStream inputStream, long length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBlob(int column, InputStream inputStream) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateBlob(String label, InputStream inputStream) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Clob and NClob updates throw directly as well, including the reader forms with and without a
	 * length.
	 */
	public void updateClob(int column, Clob x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateClob(String label, Clob x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateClob(int column, Reader reader, long length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateClob(String label, Reader reader, long length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateClob(int column, Reader reader) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateClob(String label, Reader reader) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNClob(int column, NClob nClob) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNClob(String label, NClob nClob) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNClob(int column, Reader reader, long length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNClob(String label, Reader reader, long length) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNClob(int column, Reader reader) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateNClob(String label, Reader reader) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Array, row id and XML updates also throw without checking the closed state.
	 */
	public void updateArray(int column, Array x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateArray(String label, Array x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateRowId(int column, RowId x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateRowId(String label, RowId x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateSQLXML(int column, SQLXML xmlObject) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public void updateSQLXML(String label, SQLXML xmlObject) throws SQLException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
