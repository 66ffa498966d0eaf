// Stand-in for the database server (not the real server): how H2's columns, parameters, values
// and errors are described to the driver.
package com.lormevia.standin;

import com.cyvodex.jdbc.StandInWire.Reply;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

final class Wire {
	private Wire() {
	}

	/** A result column as described in columnInfo. */
	static final class Column {
		String name;
		String label;
		String table;
		String schema;
		String catalog;
		int type; // the type sent (see columnType)
		int precision;
		int scale;
		int nullable;
		boolean autoIncrement;
		boolean caseSensitive;
		boolean currency;
		boolean readOnly;
	}

	/** A parameter as described in parameterInfo. */
	static final class Param {
		int h2Type; // H2's type, used to bind the value
		int type;   // the type sent (see paramType)
		int precision;
		int scale;
		int nullable;
	}

	/**
	 * The column type sent for an H2 type: booleans as BIT, large text as LONGVARCHAR, large
	 * binaries as LONGVARBINARY, other binary kinds as VARBINARY, anything without a driver
	 * counterpart as VARCHAR (sent as text).
	 */
	static int columnType(int h2Type) {
		switch (h2Type) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case Types.BIT:
			case Types.VARBINARY:
				return h2Type;
			case Types.BOOLEAN:
				return Types.BIT;
			case Types.BINARY:
				return Types.VARBINARY;
			case Types.LONGVARCHAR:
			case Types.CLOB:
				return Types.LONGVARCHAR;
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return Types.LONGVARBINARY;
			default:
				return Types.VARCHAR;
		}
	}

	/**
	 * The parameter type sent for an H2 type. It decides how the driver encodes the values
	 * (BufferWrite.setParameter), so only types it encodes are used: DECIMAL goes as NUMERIC, REAL
	 * and FLOAT as DOUBLE, fixed and national text as VARCHAR, the rest as its column type (large
	 * text and binaries as LONGVARCHAR and LONGVARBINARY, whose streams the driver stores with
	 * SM / SB first).
	 */
	static int paramType(int h2Type) {
		switch (h2Type) {
			case Types.DECIMAL:
			case Types.NUMERIC:
				return Types.NUMERIC;
			case Types.REAL:
			case Types.FLOAT:
				return Types.DOUBLE;
			case Types.CHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
				return Types.VARCHAR;
			default:
				return columnType(h2Type);
		}
	}

	static List<Column> columns(ResultSetMetaData md) throws SQLException {
		List<Column> cols = new ArrayList<>();
		if (md == null)
			return cols;
		for (int i = 1; i <= md.getColumnCount(); i++) {
			Column c = new Column();
			c.name = md.getColumnName(i);
			c.label = md.getColumnLabel(i);
			c.table = nz(md.getTableName(i));
			c.schema = nz(md.getSchemaName(i));
			c.catalog = nz(md.getCatalogName(i));
			c.type = columnType(md.getColumnType(i));
			c.precision = md.getPrecision(i);
			c.scale = md.getScale(i);
			c.nullable = md.isNullable(i);
			c.autoIncrement = md.isAutoIncrement(i);
			c.caseSensitive = md.isCaseSensitive(i);
			c.currency = md.isCurrency(i);
			c.readOnly = md.isReadOnly(i);
			cols.add(c);
		}
		return cols;
	}

	static List<Param> params(ParameterMetaData pm) throws SQLException {
		List<Param> ps = new ArrayList<>();
		for (int i = 1; i <= pm.getParameterCount(); i++) {
			Param p = new Param();
			p.h2Type = pm.getParameterType(i);
			p.type = paramType(p.h2Type);
			p.precision = pm.getPrecision(i);
			p.scale = pm.getScale(i);
			p.nullable = pm.isNullable(i);
			ps.add(p);
		}
		return ps;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/** Column names and types, to see whether a result still has the columns described before. */
	static String signature(List<Column> cols) {
		StringBuilder sb = new StringBuilder();
		for (Column c : cols)
			sb.append(c.name).append(':').append(c.type).append(',');
		return sb.toString();
	}

	/** columnInfo: count, then per column name, type, precision, scale, nullable, label, table, schema, catalog, flags. */
	static void writeColumns(Reply r, List<Column> cols) throws SQLException {
		r.set(cols.size());
		for (Column c : cols) {
			r.set(c.name);
			r.set(c.type);
			r.set(c.precision);
			r.set(c.scale);
			r.set(c.nullable);
			r.set(c.label);
			r.set(c.table);
			r.set(c.schema);
			r.set(c.catalog);
			char[] flags = "000000000000".toCharArray();
			if (c.autoIncrement)
				flags[0] = 1;
			if (c.caseSensitive)
				flags[1] = 1;
			if (c.currency)
				flags[2] = 1;
			if (c.readOnly)
				flags[3] = 1;
			r.set(new String(flags));
		}
	}

	/** parameterInfo without its flags word: count, then per parameter type, precision, scale, nullable. */
	static void writeParams(Reply r, List<Param> params) throws SQLException {
		r.set(params.size());
		for (Param p : params) {
			r.set(p.type);
			r.set(p.precision);
			r.set(p.scale);
			r.set(p.nullable);
		}
	}

	/** The value of column i of the current row in the form sent for the column's type. */
	static Object value(ResultSet rs, int i, int type) throws SQLException {
		Object v;
		switch (type) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				v = rs.getInt(i);
				break;
			case Types.BIGINT:
				v = rs.getLong(i);
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
				v = rs.getBigDecimal(i);
				break;
			case Types.REAL:
				// a float keeps its shortest decimal form (0.1f is sent as 0.1)
				v = Double.valueOf(Float.toString(rs.getFloat(i)));
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				v = rs.getDouble(i);
				break;
			case Types.BIT:
				v = rs.getBoolean(i) ? 1 : 0;
				break;
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				v = rs.getBytes(i);
				break;
			case Types.DATE: {
				java.sql.Date d = rs.getDate(i);
				v = d == null ? null : d.toString();
				break;
			}
			case Types.TIME: {
				java.sql.Time t = rs.getTime(i);
				v = t == null ? null : t.toString();
				break;
			}
			case Types.TIMESTAMP: {
				java.sql.Timestamp t = rs.getTimestamp(i);
				v = t == null ? null : t.toString();
				break;
			}
			default:
				v = rs.getString(i);
		}
		return rs.wasNull() ? null : v;
	}

	/** Writes a value made by value(): Integer, Long, BigDecimal, Double, byte[], String or null. */
	static void writeValue(Reply r, Object v) throws SQLException {
		if (v == null)
			r.setNull();
		else if (v instanceof Integer)
			r.set(((Integer) v).intValue());
		else if (v instanceof Long)
			r.set(((Long) v).longValue());
		else if (v instanceof BigDecimal) {
			try {
				r.set((BigDecimal) v);
			} catch (SQLException e) {
				r.set(((BigDecimal) v).toPlainString()); // beyond the 64-bit mantissa
			}
		} else if (v instanceof Double)
			r.set(((Double) v).doubleValue());
		else if (v instanceof byte[])
			r.set((byte[]) v);
		else
			r.set(v.toString());
	}

	/** A value read from a request, made fit for binding to an H2 parameter of h2Type. */
	static Object bindable(Object v, int h2Type) {
		if (v instanceof String) {
			switch (h2Type) {
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
				case Types.BLOB:
					// byte arrays travel as 8-bit strings, read back as Latin-1
					return ((String) v).getBytes(StandardCharsets.ISO_8859_1);
				default:
					return v;
			}
		}
		return v;
	}

	/** The driver's error code (see IRISConnection.getSQLState) that fits an H2 error. */
	static int errorCode(SQLException e) {
		switch (e.getErrorCode()) {
			case 42000: // syntax error
			case 42001:
			case 90022: // function not found
			case 42121: // duplicate column name
				return 1;
			case 42102: // table or view not found
			case 42103:
			case 42104:
			case 90079: // schema not found
				return 30;
			case 42122: // column not found
				return 31;
			case 23502: // NULL not allowed
				return 108;
			case 23503: // referential integrity
			case 23505: // unique index
			case 23506:
			case 23507:
			case 23513: // check constraint
			case 23514:
				return 104;
			case 22003: // numeric value out of range
				return 22003;
			case 22001: // value too long
			case 22018: // data conversion error
			case 90008: // invalid value
				return 22005;
			case 22007: // cannot parse date/time
				return 22008;
			case 90012: // parameter not set
				return 7001;
			default:
				break;
		}
		String state = e.getSQLState();
		if (state != null) {
			if (state.startsWith("42"))
				return 1;
			if (state.startsWith("23"))
				return 104;
		}
		return GENERAL_ERROR;
	}

	/** Code for any other failure (SQLSTATE S1000). */
	static final int GENERAL_ERROR = 400;
}
