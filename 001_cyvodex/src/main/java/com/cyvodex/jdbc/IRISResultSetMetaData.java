/*
 * Answers JDBC column-metadata questions for an IRISStatement by checking the column number
 * against the statement's current column list, then asking the statement's per-column helpers.
 * Answers that depend only on the type (signedness, display width, type name, Java class name)
 * come from four static switch helpers keyed on the column's java.sql.Types code, which also cover
 * the driver's own IRIStypes temporal and GUID codes. Schema, table and catalog names pass through
 * nonNull, so callers get an empty string rather than null.
 */
package com.cyvodex.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Describes the columns of a statement's result through the column helpers of IRISStatement. The
 * columns are read when the call is made, so a re-executed statement describes its new result.
 * Column numbers are 1-based.
 */
public class IRISResultSetMetaData extends IRISWrapper implements ResultSetMetaData
{
	/**
	 * All answers are read through this statement on each call; nothing is cached here.
	 */
	private final IRISStatement statement;

	IRISResultSetMetaData(IRISStatement stmt)
	{
		statement = stmt;
	}

	/**
	 * Every per-column method calls this first. Because the count is read afresh, a statement with
	 * no column list (count 0) rejects every number; with 3 columns, 0 and 4 both throw with
	 * SQLState 07009.
	 */
	private void checkColumn(int column) throws SQLException
	{
		if (column < 1 || column > getColumnCount())
			throw new SQLException("Column index out of range: " + column, "07009");
	}

	public int getColumnCount() throws SQLException
	{
		return (statement.columns == null) ? 0 : statement.columns.size();
	}

	public boolean isAutoIncrement(int column) throws SQLException
	{
		checkColumn(column);
		return statement.isAutoIncrement(column);
	}

	public boolean isCaseSensitive(int column) throws SQLException
	{
		checkColumn(column);
		return statement.isCaseSensitive(column);
	}

	public boolean isSearchable(int column) throws SQLException
	{
		checkColumn(column);
		// Reported true for every valid column without asking the statement.
		return true;
	}

	public boolean isCurrency(int column) throws SQLException
	{
		checkColumn(column);
		return statement.isCurrency(column);
	}

	public int isNullable(int column) throws SQLException
	{
		checkColumn(column);
		return statement.getColumnNullable(column);
	}

	public boolean isSigned(int column) throws SQLException
	{
		checkColumn(column);
		return isSignedType(statement.getColumnType(column));
	}

	public int getColumnDisplaySize(int column) throws SQLException
	{
		checkColumn(column);
		return displaySize(statement.getColumnType(column), statement.getColumnPrecision(column), statement.getColumnScale(column));
	}

	public String getColumnLabel(int column) throws SQLException
	{
		checkColumn(column);
		String label = statement.getColumnLabel(column);
		// A null or empty label falls back to the column name, so a column without an alias
		// reports its name.
		return (label == null || label.isEmpty()) ? statement.getColumnName(column) : label;
	}

	public String getColumnName(int column) throws SQLException
	{
		checkColumn(column);
		return statement.getColumnName(column);
	}

	public String getSchemaName(int column) throws SQLException
	{
		checkColumn(column);
		// A null schema from the statement becomes an empty string.
		return nonNull(statement.getColumnSchemaName(column));
	}

	public int getPrecision(int column) throws SQLException
	{
		checkColumn(column);
		return statement.getColumnPrecision(column);
	}

	public int getScale(int column) throws SQLException
	{
		checkColumn(column);
		return statement.getColumnScale(column);
	}

	public String getTableName(int column) throws SQLException
	{
		checkColumn(column);
		return nonNull(statement.getColumnTableName(column));
	}

	public String getCatalogName(int column) throws SQLException
	{
		checkColumn(column);
		return nonNull(statement.getColumnCatalogName(column));
	}

	public int getColumnType(int column) throws SQLException
	{
		checkColumn(column);
		return statement.getColumnType(column);
	}

	public String getColumnTypeName(int column) throws SQLException
	{
		checkColumn(column);
		return typeName(statement.getColumnType(column));
	}

	public boolean isReadOnly(int column) throws SQLException
	{
		checkColumn(column);
		return statement.isReadOnly(column);
	}

	public boolean isWritable(int column) throws SQLException
	{
		checkColumn(column);
		// Always the negation of isReadOnly for the same column.
		return !statement.isReadOnly(column);
	}

	public boolean isDefinitelyWritable(int column) throws SQLException
	{
		checkColumn(column);
		// Reported false for every valid column.
		return false;
	}

	public String getColumnClassName(int column) throws SQLException
	{
		checkColumn(column);
		return className(statement.getColumnType(column));
	}

	private static String nonNull(String s)
	{
		return (s == null) ? "" : s;
	}

	/**
	 * The shared type helpers below are also used by the parameter metadata. The three temporal
	 * codes 1091, 1092 and 1093 (day number, time of day, POSIX time) count as DATE, TIME and
	 * TIMESTAMP.
	 */
	static boolean isSignedType(int type)
	{
		// Only the numeric codes count as signed; BIT, BOOLEAN, character, binary and temporal
		// codes return false.
		switch (type)
		{
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
				return true;
			default:
				return false;
		}
	}

	static int displaySize(int type, int precision, int scale)
	{
		switch (type)
		{
			case Types.BIT:
			case Types.BOOLEAN:
				return 1;
			case Types.TINYINT:
				return 4;
			case Types.SMALLINT:
				return 6;
			case Types.INTEGER:
				return 11;
			case Types.BIGINT:
				return 20;
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
				return 25;
			case Types.NUMERIC:
			case Types.DECIMAL:
				// Sign and decimal point come on top of the digits.
				return precision + ((scale > 0) ? 2 : 1);
			case Types.DATE:
			case IRIStypes.DATE_HOROLOG:
				return 10;
			case Types.TIME:
			case IRIStypes.TIME_HOROLOG:
				// 8 fits hh:mm:ss; a scale of 3 adds a point and three fraction digits, giving 12.
				return (scale > 0) ? 9 + scale : 8;
			case Types.TIMESTAMP:
			case IRIStypes.TIMESTAMP_POSIX:
				// 19 fits yyyy-mm-dd hh:mm:ss; a scale of 6 gives 26.
				return (scale > 0) ? 20 + scale : 19;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				// Two characters per byte, so precision 16 gives 32.
				return precision * 2;
			default:
				// Character and other unlisted types report their precision unchanged.
				return precision;
		}
	}

	static String typeName(int type)
	{
		switch (type)
		{
			case IRIStypes.DATE_HOROLOG:
				return "DATE";
			case IRIStypes.TIME_HOROLOG:
				return "TIME";
			case IRIStypes.TIMESTAMP_POSIX:
				return "TIMESTAMP";
			case IRIStypes.GUID:
				return "GUID";
			default:
				try
				{
					// JDBCType.valueOf throws IllegalArgumentException for a code that is not a
					// standard JDBC type; the catch below makes such codes report VARCHAR.
					return java.sql.JDBCType.valueOf(type).getName();
				}
				catch (IllegalArgumentException e)
				{
					return "VARCHAR";
				}
		}
	}

	static String className(int type)
	{
		switch (type)
		{
			case Types.BIT:
			case Types.BOOLEAN:
				return "java.lang.Boolean";
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return "java.lang.Integer";
			case Types.BIGINT:
				return "java.lang.Long";
			case Types.REAL:
				return "java.lang.Float";
			case Types.FLOAT:
			case Types.DOUBLE:
				return "java.lang.Double";
			case Types.NUMERIC:
			case Types.DECIMAL:
				return "java.math.BigDecimal";
			case Types.DATE:
			case IRIStypes.DATE_HOROLOG:
				return "java.sql.Date";
			case Types.TIME:
			case IRIStypes.TIME_HOROLOG:
				return "java.sql.Time";
			case Types.TIMESTAMP:
			case IRIStypes.TIMESTAMP_POSIX:
				return "java.sql.Timestamp";
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				// This is the Class.getName form of byte[].
				return "[B";
			default:
				// Every code not listed above, GUID and character types included, maps to String.
				return "java.lang.String";
		}
	}
}
