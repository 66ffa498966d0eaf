package com.cyvodex.jdbc;

import java.lang.ref.WeakReference;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A CONCUR_UPDATABLE result set. The statement's query was preparsed in mode 2, so every row
 * carries one extra trailing element after its columns: the row id (%ID), not described in the
 * column info (NULL when the query is not a simple one-table query; such rows cannot be changed).
 *
 * updateRow, deleteRow and insertRow run UPDATE ... WHERE %ID = ?, DELETE ... WHERE %ID = ? and
 * INSERT on the table named in the column info, as separate prepared statements on the same
 * connection. Updated values show on the current row until the cursor moves; a deleted row is
 * marked (rowDeleted) and its values can no longer be read; inserted rows are not added to the
 * cursor. refreshRow re-runs the query (IRISStatement.updateResultSet, or the prepared statement's
 * own execute) and reads the current row again.
 *
 * A TYPE_SCROLL_INSENSITIVE statement is moved by an IRISStaticResultSet over the same statement;
 * its staticFetch indexes the extra element because this object is the statement's result set.
 */
class IRISUpdatableResultSet extends IRISResultSet
{
	/** The static cursor that does the moving for a scroll-insensitive statement, else null. */
	private IRISStaticResultSet scroll = null;

	/** Values given since the cursor came to the current row, not yet sent (column -> value). */
	private final Map<Integer, Object> updates = new TreeMap<Integer, Object>();
	/** Values sent by updateRow for the current row. */
	private final Map<Integer, Object> applied = new TreeMap<Integer, Object>();
	/** Values of the insert row while the cursor is on it, else null. */
	private Map<Integer, Object> insertValues = null;
	private boolean rowWasUpdated = false;
	private boolean rowWasDeleted = false;

	IRISUpdatableResultSet(IRISStatement stmt) throws SQLException
	{
		super(stmt);

		if (stmt.resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE)
			startScroll();
	}

	private void startScroll() throws SQLException
	{
		scroll = new IRISStaticResultSet(statement);
		statement.weakResultSetReference = new WeakReference<IRISResultSet>(this);
	}

	int rowElementCount()
	{
		return columnCount() + 1;
	}

	ResultSetRow newRowIndex(int offset) throws SQLException
	{
		if (IRISConnection.Feature.isFastSelectOption(statement.statementFeatureOption))
			throw new SQLException("An updatable result set cannot read fast select rows.", "S1000");

		return super.newRowIndex(offset);
	}

	public int getConcurrency() throws SQLException
	{
		return ResultSet.CONCUR_UPDATABLE;
	}

	//-- Moving: each move leaves the insert row and forgets the current row's changes

	private void leaveRow()
	{
		insertValues = null;
		updates.clear();
		applied.clear();
		rowWasUpdated = false;
		rowWasDeleted = false;
	}

	/**
	 * Takes the position of the static cursor after it moved.
	 */
	private boolean moved(boolean result)
	{
		rsRow = scroll.rsRow;
		currentRow = scroll.currentRow;
		isAfterLast = scroll.isAfterLast;
		return result;
	}

	synchronized public boolean next() throws SQLException
	{
		throwIfClosed();
		leaveRow();
		if (scroll != null)
			return moved(scroll.next());
		return super.next();
	}

	synchronized public boolean previous() throws SQLException
	{
		throwIfClosed();
		leaveRow();
		if (scroll != null)
			return moved(scroll.previous());
		return super.previous();
	}

	synchronized public boolean first() throws SQLException
	{
		throwIfClosed();
		leaveRow();
		if (scroll != null)
			return moved(scroll.first());
		return super.first();
	}

	synchronized public boolean last() throws SQLException
	{
		throwIfClosed();
		leaveRow();
		if (scroll != null)
			return moved(scroll.last());
		return super.last();
	}

	synchronized public boolean absolute(int row) throws SQLException
	{
		throwIfClosed();
		leaveRow();
		if (scroll != null)
			return moved(scroll.absolute(row));
		return super.absolute(row);
	}

	synchronized public boolean relative(int rows) throws SQLException
	{
		throwIfClosed();
		leaveRow();
		if (scroll != null)
			return moved(scroll.relative(rows));
		return super.relative(rows);
	}

	synchronized public void beforeFirst() throws SQLException
	{
		throwIfClosed();
		leaveRow();
		if (scroll == null)
		{
			super.beforeFirst();
			return;
		}
		scroll.beforeFirst();
		moved(true);
	}

	synchronized public void afterLast() throws SQLException
	{
		throwIfClosed();
		leaveRow();
		if (scroll == null)
		{
			super.afterLast();
			return;
		}
		scroll.afterLast();
		moved(true);
	}

	synchronized public boolean isBeforeFirst() throws SQLException
	{
		return (scroll != null) ? scroll.isBeforeFirst() : super.isBeforeFirst();
	}

	synchronized public boolean isAfterLast() throws SQLException
	{
		return (scroll != null) ? scroll.isAfterLast() : super.isAfterLast();
	}

	synchronized public boolean isFirst() throws SQLException
	{
		return (scroll != null) ? scroll.isFirst() : super.isFirst();
	}

	public boolean isLast() throws SQLException
	{
		return (scroll != null) ? scroll.isLast() : super.isLast();
	}

	synchronized public int getRow() throws SQLException
	{
		return (scroll != null) ? scroll.getRow() : super.getRow();
	}

	public int getType() throws SQLException
	{
		return (scroll != null) ? scroll.getType() : super.getType();
	}

	public void close() throws SQLException
	{
		if (scroll != null)
			scroll.closed = true;
		super.close();
	}

	//-- Values: the insert row, then changes to the current row, then the row as fetched

	Object columnValue(int column, boolean binary) throws SQLException
	{
		throwIfClosed();
		checkColumn(column);

		Map<Integer, Object> changed = null;

		if (insertValues != null)
			changed = insertValues;
		else if (rowWasDeleted)
			throw new SQLException("The current row has been deleted.", "24000");
		else if (updates.containsKey(column))
			changed = updates;
		else if (applied.containsKey(column))
			changed = applied;

		if (changed == null)
			return super.columnValue(column, binary);

		Object value = changed.get(column);
		wasNull = (value == null);
		return value;
	}

	void update(int column, Object value) throws SQLException
	{
		throwIfClosed();
		checkColumn(column);

		if (insertValues != null)
		{
			insertValues.put(column, value);
			return;
		}

		checkCurrentRow();
		updates.put(column, value);
	}

	private void checkCurrentRow() throws SQLException
	{
		if (insertValues != null)
			throw new SQLException("The cursor is on the insert row.", "24000");
		checkRow();
		if (rowWasDeleted)
			throw new SQLException("The current row has been deleted.", "24000");
	}

	public boolean rowUpdated() throws SQLException
	{
		throwIfClosed();
		return rowWasUpdated;
	}

	public boolean rowDeleted() throws SQLException
	{
		throwIfClosed();
		return rowWasDeleted;
	}

	synchronized public void updateRow() throws SQLException
	{
		throwIfClosed();
		checkCurrentRow();

		if (updates.isEmpty())
			return;

		Object id = rowId();
		StringBuilder sql = new StringBuilder("UPDATE ").append(tableName()).append(" SET ");
		List<Object> values = new ArrayList<Object>();

		for (Map.Entry<Integer, Object> e : updates.entrySet())
		{
			if (!values.isEmpty())
				sql.append(", ");
			sql.append(columnName(e.getKey())).append(" = ?");
			values.add(e.getValue());
		}
		sql.append(" WHERE %ID = ?");
		values.add(id);

		if (execute(sql.toString(), values) == 0)
			throw new SQLException("The row to update was not found (row id " + id + ").", "24000");

		applied.putAll(updates);
		updates.clear();
		rowWasUpdated = true;
	}

	synchronized public void deleteRow() throws SQLException
	{
		throwIfClosed();
		checkCurrentRow();

		Object id = rowId();
		List<Object> values = new ArrayList<Object>();
		values.add(id);

		if (execute("DELETE FROM " + tableName() + " WHERE %ID = ?", values) == 0)
			throw new SQLException("The row to delete was not found (row id " + id + ").", "24000");

		updates.clear();
		applied.clear();
		rowWasDeleted = true;
	}

	synchronized public void insertRow() throws SQLException
	{
		throwIfClosed();
		if (insertValues == null)
			throw new SQLException("The cursor is not on the insert row.", "24000");
		if (insertValues.isEmpty())
			throw new SQLException("No column values were given for the insert row.", "24000");

		StringBuilder sql = new StringBuilder("INSERT INTO ").append(tableName()).append(" (");
		StringBuilder marks = new StringBuilder();
		List<Object> values = new ArrayList<Object>();

		for (Map.Entry<Integer, Object> e : insertValues.entrySet())
		{
			if (!values.isEmpty())
			{
				sql.append(", ");
				marks.append(", ");
			}
			sql.append(columnName(e.getKey()));
			marks.append('?');
			values.add(e.getValue());
		}
		sql.append(") VALUES (").append(marks).append(')');

		execute(sql.toString(), values);

		insertValues.clear();
	}

	public void cancelRowUpdates() throws SQLException
	{
		throwIfClosed();
		if (insertValues != null)
			throw new SQLException("The cursor is on the insert row.", "24000");
		updates.clear();
	}

	public void moveToInsertRow() throws SQLException
	{
		throwIfClosed();
		insertValues = new TreeMap<Integer, Object>();
	}

	public void moveToCurrentRow() throws SQLException
	{
		throwIfClosed();
		insertValues = null;
	}

	/**
	 * Runs the query again and reads the current row, found by its number, again; its row id must
	 * still be the same.
	 */
	synchronized public void refreshRow() throws SQLException
	{
		throwIfClosed();
		checkCurrentRow();

		Object id = rowId();
		long row = currentRow;

		statement.cleanUpFetches();

		// The statement's current result set is cleared so that the re-run does not close this
		// one; the result set the re-run makes is dropped unread and this one takes its place.
		statement.myResultSet = null;
		if (statement instanceof IRISPreparedStatement)
			((IRISPreparedStatement) statement).Query();
		else
			statement.updateResultSet();

		IRISResultSet fresh = statement.myResultSet;
		if (fresh != null && fresh != this)
			fresh.closed = true;
		statement.myResultSet = this;
		statement.weakResultSetReference = new WeakReference<IRISResultSet>(this);

		leaveRow();
		rsRow = null;
		rowData = null;
		currentRow = 0;
		isAfterLast = false;

		if (scroll != null)
		{
			startScroll();
			moved(scroll.absolute((int) row));
		}
		else
			while (currentRow < row && advance())
				;

		if (currentRow != row || isAfterLast || !String.valueOf(id).equals(String.valueOf(rowId())))
			throw new SQLException("The current row is no longer in the result.", "24000");
	}

	//-- Statements on the row's table

	/**
	 * The row id of the current row: the element after the columns.
	 */
	private Object rowId() throws SQLException
	{
		checkRow();
		ListItem li = rowElement(columnCount());
		Object id = (li == null) ? null : DBList.getObject(li, rowBuffer().m_locale);

		if (id == null)
			throw new SQLException("The row has no row id; only rows of a simple single-table query can be changed.", "24000");

		return id;
	}

	private String quote(String identifier)
	{
		if (statement.connection.connectionInfo.delimitedIds == 1)
			return "\"" + identifier.replace("\"", "\"\"") + "\"";
		return identifier;
	}

	/**
	 * The table of the first column that names one, with its schema.
	 */
	private String tableName() throws SQLException
	{
		if (statement.columns != null)
		{
			for (IRISStatement.Column c : statement.columns)
			{
				if (c.tableName != null && !c.tableName.isEmpty())
				{
					if (c.schema != null && !c.schema.isEmpty())
						return quote(c.schema) + "." + quote(c.tableName);
					return quote(c.tableName);
				}
			}
		}

		throw new SQLException("The result set's columns name no table to change.", "24000");
	}

	private String columnName(int column) throws SQLException
	{
		if (statement.isReadOnly(column))
			throw new SQLException("Column " + column + " is read-only.", "24000");
		return quote(statement.getColumnName(column));
	}

	private int execute(String sql, List<Object> values) throws SQLException
	{
		PreparedStatement ps = statement.connection.prepareStatement(sql);

		try
		{
			for (int i = 0; i < values.size(); i++)
				ps.setObject(i + 1, values.get(i));

			return ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}
}
