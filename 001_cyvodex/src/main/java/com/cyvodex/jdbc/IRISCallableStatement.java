/*
 * Lets a caller mark call parameters as outputs and read their values back after an execution,
 * converting each returned list element to the Java type asked for. Registration turns the user's
 * index into a position in parameters, marks that position through inherited members and records
 * the requested java.sql.Types code. Every getter by index goes through outputItem, which finds
 * the element for that position and records whether it was NULL, so wasNull answers for the getter
 * called last. getObject picks a getter from the registered type, else from the type the server
 * described. Any getter fails until an execution has produced an output list, and every member
 * that takes a parameter name, a Calendar, a type map or a LOB type throws
 * SQLFeatureNotSupportedException.
 */
package com.cyvodex.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A prepared CALL with output parameters and an optional return value ("{? = call f(?)}"). The
 * statement is prepared as a stored procedure; executing it fills outputParameterList (see
 * IRISStatement.getOutputParameters) with one element per parameter, the return value first, and
 * the getters read the registered parameters from there. Parameter indexes are 1-based and count
 * the return value, as in JDBC. Parameters given by name are not supported.
 */
public class IRISCallableStatement extends IRISPreparedStatement implements java.sql.CallableStatement {

	/**
	 * Keyed by the position parameterIndex returns, not by the caller's 1-based index.
	 * registerOutParameter fills it and outputType reads it; a position with no entry falls back
	 * to the server-described type.
	 */
	private final Map<Integer, Integer> registeredTypes = new HashMap<Integer, Integer>(); // by parameters index
	/**
	 * Every outputItem call overwrites this from the item's isNull, so it reflects only the getter
	 * called last. getDate, getTime and getTimestamp set it through getString. It starts false, so
	 * wasNull before any getter answers false.
	 */
	private boolean lastWasNull = false;

	/**
	 * The result set type and concurrency are fixed: a callable statement here is always
	 * forward-only and read-only.
	 */
	IRISCallableStatement(IRISConnection conn, String sql) throws SQLException {
		super(conn, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, sql, null);
	}

	/**
	 * A call with a return value is prepared like any call (the plain prepared statement refuses
	 * it); other text is prepared as in IRISPreparedStatement. Runs from the constructor, so it uses
	 * no field of this class.
	 */
	@Override
	synchronized void prepare(String sql) throws SQLException {
		cleanUp();
		preparse(sql);
		// preparse sets statementType. Folding CALLWITHRESULT into CALL sends "{? = call f(?)}"
		// down the same stored-procedure path as a call without a return value.
		if (statementType == StatementType.CALLWITHRESULT)
			statementType = StatementType.CALL;
		// Text that is not a call, such as a plain SELECT given to prepareCall, goes to the
		// superclass prepare with the original text, and nothing more is done here.
		if (statementType != StatementType.CALL) {
			super.prepare(sql);
			return;
		}
		// The lookup uses the sqlText field, not the sql argument. When getCachedInfo reports
		// true, the stored-procedure preparation below is skipped.
		if (getCachedInfo(sqlText))
			return;
		// Reached only for a call whose information getCachedInfo did not supply.
		prepareStoredProcedure();
	}

	/**
	 * The position in parameters of user parameter i (1-based, the return value included).
	 */
	private int parameterIndex(int i) throws SQLException {
		// A non-null execParams stops every index lookup with SQLFeatureNotSupportedException,
		// before the range check runs.
		if (execParams != null)
			throw new SQLFeatureNotSupportedException("Output values of named parameters are not supported.");
		// Rejects i below 1, i at or past the end of userIndex, and any negative entry. Example:
		// with userIndex of length 3, i = 3 fails. Slot 0 is never reached, because i starts at 1.
		if (parameters.userIndex == null || i < 1 || i >= parameters.userIndex.length || parameters.userIndex[i] < 0)
			throw new SQLException("Invalid parameter index: " + i, "07009");
		// The same number then indexes parameters, registeredTypes and the output index, so
		// everything after this point uses the position and not i.
		return parameters.userIndex[i];
	}

	@Override
	public synchronized void registerOutParameter(int i, int sqlType) throws SQLException {
		// The index is resolved first, so an invalid i throws before any mode or type is recorded.
		int index = parameterIndex(i);
		setParameterMode(index);
		// Registering the same parameter again replaces the type stored earlier.
		registeredTypes.put(index, sqlType);
	}

	@Override
	public synchronized void registerOutParameter(int i, int sqlType, int scale) throws SQLException {
		int index = parameterIndex(i);
		// The scale goes only to the inherited setter. registeredTypes keeps the type alone, so
		// getObject for NUMERIC or DECIMAL returns the value without applying this scale.
		setParameterModeAndScale(index, scale);
		registeredTypes.put(index, sqlType);
	}

	@Override
	public void registerOutParameter(int i, int sqlType, String typeName) throws SQLException {
		// typeName is dropped; the registration is the same as the two-argument form.
		registerOutParameter(i, sqlType);
	}

	/**
	 * The element of the last execution's output list that belongs to user parameter i: element k
	 * is parameters.get(k), found through the index prepListIndex made of the list. A list that
	 * ended early gives NULL for the missing values.
	 */
	private synchronized ListItem outputItem(int i) throws SQLException {
		// closed is checked first, so a closed statement reports that even when the index is also
		// invalid.
		if (closed)
			throw new SQLException("This Statement object is closed.", "08003");
		int index = parameterIndex(i);
		// A parameter that was never made an output fails here, even when the output list holds a
		// value for its position.
		if (!isOutParameter(index))
			throw new SQLException("Parameter " + i + " is not registered as an output parameter.", "07009");
		// With no output list to read, every getter fails with HY010 instead of returning a
		// default.
		if (outputParameterList == null)
			throw new SQLException("No output values: the statement has not been executed.", "HY010");
		// A new item over the list's bytes up to getEndLength. Reading through it does not move
		// outputParameterList's own position, so getters can be called in any order and more than
		// once.
		ListItem item = new ListItem(outputParameterList.getBuffer(), outputParameterList.getEndLength());
		ResultSetRow outputIndex = parameters.outputIndex;
		// Positions at or past rowIndex.length - 1 count as missing and read as NULL. Example:
		// rowIndex of length 3 covers positions 0 and 1, so position 2 gives NULL.
		if (outputIndex == null || outputIndex.rowIndex == null || index >= outputIndex.rowIndex.length - 1)
			item.isNull = true;
		else
			DBList.getListElement(outputIndex.getOffset(index), item);
		// Recorded before any conversion, so wasNull is correct even when the getter that called
		// this then throws on the value.
		lastWasNull = item.isNull;
		return item;
	}

	/**
	 * The type to convert to: the registered one, else the one the server described.
	 */
	private int outputType(int i) throws SQLException {
		int index = parameterIndex(i);
		// Unregistered positions use the server-described Descriptor type. For a parameter that
		// was never made an output, the getter that getObject picks then fails in outputItem.
		Integer t = registeredTypes.get(index);
		return t != null ? t : parameters.get(index).type;
	}

	@Override
	public synchronized boolean wasNull() throws SQLException {
		// Answers only for the getter called last; see lastWasNull.
		return lastWasNull;
	}

	@Override
	public String getString(int i) throws SQLException {
		// The server locale picks the charset for 8-bit strings. NULL and undefined give null, and
		// numbers give their text.
		return DBList.getString(outputItem(i), connection.getServerLocale());
	}

	@Override
	public boolean getBoolean(int i) throws SQLException {
		ListItem item = outputItem(i);
		// NULL gives false; wasNull tells it apart from a stored false.
		if (item.isNull)
			return false;
		int t = item.type & ~DBList.BY_REFERENCE;
		// Numbers are compared as doubles and are true when non-zero: 0.5 is true, while 0 and 0.0
		// are false.
		if (t == DBList.INTEGER || t == DBList.DECIMAL || t == DBList.DOUBLE)
			return DBList.getDouble(item) != 0;
		// Other types are read as text and trimmed, so " TRUE " is true and a blank text is false.
		String s = DBList.getString(item, connection.getServerLocale()).trim();
		if (s.equalsIgnoreCase("true"))
			return true;
		if (s.equalsIgnoreCase("false") || s.isEmpty())
			return false;
		try {
			// Any other text must parse as a number. "2" and "-1e3" are true, "0.00" is false, and
			// "yes" throws 22018.
			return new BigDecimal(s).signum() != 0;
		} catch (NumberFormatException e) {
			throw new SQLException("Invalid boolean: " + s, "22018", 22018);
		}
	}

	@Override
	public byte getByte(int i) throws SQLException {
		// The long is narrowed by a cast with no range check, so 300 becomes 44.
		return (byte) DBList.getLong(outputItem(i));
	}

	@Override
	public short getShort(int i) throws SQLException {
		// Narrowed by a cast with no range check: 70000 becomes 4464.
		return (short) DBList.getLong(outputItem(i));
	}

	@Override
	public int getInt(int i) throws SQLException {
		// DBList.getInt casts the long, so values outside the int range wrap; NULL gives 0.
		return DBList.getInt(outputItem(i));
	}

	@Override
	public long getLong(int i) throws SQLException {
		// Decimals and doubles are truncated toward zero by DBList.getLong, so 2.9 gives 2 and
		// -2.9 gives -2.
		return DBList.getLong(outputItem(i));
	}

	@Override
	public float getFloat(int i) throws SQLException {
		// The double is narrowed to float and may lose precision; NULL gives 0.
		return (float) DBList.getDouble(outputItem(i));
	}

	@Override
	public double getDouble(int i) throws SQLException {
		// Text elements are parsed after trimming; text that is not a number throws 22018.
		return DBList.getDouble(outputItem(i));
	}

	@Override
	public BigDecimal getBigDecimal(int i) throws SQLException {
		// Returns null, not zero, for NULL.
		return DBList.getBigDecimal(outputItem(i));
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
		BigDecimal value = getBigDecimal(i);
		// Rounds HALF_UP, so 2.345 at scale 2 gives 2.35; null stays null.
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	@Override
	public byte[] getBytes(int i) throws SQLException {
		// Numbers come back as the ISO-8859-1 bytes of their text, so INTEGER 12 gives the two
		// bytes of "12".
		return DBList.getByteArray(outputItem(i));
	}

	/**
	 * Dates, times and timestamps arrive as text; a timestamp text also gives a date or a time.
	 */
	@Override
	public Date getDate(int i) throws SQLException {
		String s = getString(i);
		if (s == null)
			return null;
		s = s.trim();
		try {
			// Only the first 10 characters are parsed, so a timestamp text in yyyy-mm-dd hh:mm:ss
			// form keeps its yyyy-mm-dd part.
			return Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
		} catch (IllegalArgumentException e) {
			// Date.valueOf throws IllegalArgumentException on text it cannot parse, which becomes
			// SQLSTATE 22007 with the trimmed text.
			throw new SQLException("Invalid date: " + s, "22007");
		}
	}

	@Override
	public Time getTime(int i) throws SQLException {
		String s = getString(i);
		if (s == null)
			return null;
		s = s.trim();
		String t = s;
		// Text after the first space is taken as the time, so a timestamp text gives its time
		// part.
		int space = t.indexOf(' ');
		if (space >= 0)
			t = t.substring(space + 1);
		// Fractional seconds are cut off, because Time.valueOf accepts only hh:mm:ss.
		int dot = t.indexOf('.');
		if (dot >= 0)
			t = t.substring(0, dot);
		try {
			return Time.valueOf(t);
		} catch (IllegalArgumentException e) {
			throw new SQLException("Invalid time: " + s, "22007");
		}
	}

	@Override
	public Timestamp getTimestamp(int i) throws SQLException {
		String s = getString(i);
		if (s == null)
			return null;
		s = s.trim();
		try {
			// A 10-character text is taken as a date alone and given midnight. Text of any other
			// length goes to Timestamp.valueOf as it is.
			return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
		} catch (IllegalArgumentException e) {
			throw new SQLException("Invalid timestamp: " + s, "22007");
		}
	}

	/**
	 * The Java class follows the registered type (see outputType).
	 */
	@Override
	public Object getObject(int i) throws SQLException {
		// The type is chosen before any read. An unregistered position uses the described type.
		int type = outputType(i);
		Object value;
		switch (type) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
				// Returned directly, because getString already gives null for NULL.
				return getString(i);
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				// Primitive getters give 0 or false for NULL, so these cases break to the null
				// check at the end instead of returning.
				value = getInt(i);
				break;
			case Types.BIGINT:
				value = getLong(i);
				break;
			case Types.REAL:
				value = getFloat(i);
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				value = getDouble(i);
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				// Returned directly, because getBigDecimal already gives null for NULL.
				return getBigDecimal(i);
			case Types.BIT:
			case Types.BOOLEAN:
				value = getBoolean(i);
				break;
			case Types.DATE:
				return getDate(i);
			case Types.TIME:
				return getTime(i);
			case Types.TIMESTAMP:
				return getTimestamp(i);
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return getBytes(i);
			default:
				// Unlisted types take the value as the element carries it: null, Long, BigDecimal,
				// Double or String.
				return DBList.getObject(outputItem(i), connection.getServerLocale());
		}
		// lastWasNull was just set by the getter called above, which turns its 0 or false for NULL
		// into null.
		return lastWasNull ? null : value;
	}

	// ***** Not supported: parameters by name, calendars, type maps, LOBs and other SQL types *****

	@Override
	public Array getArray(int i) throws SQLException {
		// Each member from here to the end throws SQLFeatureNotSupportedException without checking
		// its arguments or whether the statement is closed.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Array getArray(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Blob getBlob(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public byte getByte(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Reader getCharacterStream(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Clob getClob(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Date getDate(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Date getDate(int i, Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public double getDouble(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public float getFloat(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getInt(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public long getLong(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Reader getNCharacterStream(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public NClob getNClob(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public String getNString(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public String getNString(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Object getObject(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public <T> T getObject(int i, Class<T> type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Ref getRef(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public RowId getRowId(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public SQLXML getSQLXML(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public short getShort(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public String getString(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Time getTime(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Time getTime(int i, Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public URL getURL(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public URL getURL(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Registration by name fails here, so no named output can be recorded; use the index forms
	 * above.
	 */
	@Override
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The setters by name fail in the same way; parameters must be set by index through the
	 * inherited setters.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setClob(String parameterName, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNClob(String parameterName, Reader reader) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNString(String parameterName, String value) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setObject(String parameterName, Object x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setString(String parameterName, String x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setURL(String parameterName, URL val) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
}
