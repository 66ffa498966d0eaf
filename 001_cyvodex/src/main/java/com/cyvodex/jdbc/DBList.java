package com.cyvodex.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Encoders and decoders of list elements. An element is a length prefix, one type byte and the
 * data bytes (D = number of data bytes):
 * <pre>
 * short   D+2 &lt;= 255:        [D+2]                        [type] [data]
 * medium  D+1 &lt; 65536:       [00] [D+1 : u16 LE]          [type] [data]
 * long    otherwise:          [00 00 00] [D+1 : u32 LE]    [type] [data]
 * </pre>
 * The one-byte element 01 has no type byte and no data: it is "undefined" (a parameter left to its
 * default). Type bytes:
 * <pre>
 * 01 BYTES    8-bit string, byte array or nested list. No data = NULL (02 01).
 *             The single data byte 00 = empty string / empty byte array (03 01 00).
 * 02 UNICODE  string as UTF-16LE, two bytes per char; used only for strings with a char above 255
 * 04 INTEGER  signed integer, two's complement little-endian, fewest bytes (0 bytes = 0, up to 8)
 * 06 DECIMAL  1 byte signed exponent e, then a mantissa m as in INTEGER; value = m * 10^e
 * 08 DOUBLE   IEEE 754 little-endian: 8 bytes (double) or 4 bytes (float, compact form)
 * 19 OREF     object reference, 8-bit string (0x1A legacy oref; bit 0x20 = passed by reference)
 * </pre>
 * Booleans are INTEGER 0/1. Dates, times and timestamps are 8-bit strings.
 */
public class DBList {
	public static final int UNDEFINED = 0;
	public static final int BYTES = 0x01;
	public static final int UNICODE = 0x02;
	public static final int INTEGER = 0x04;
	public static final int DECIMAL = 0x06;
	public static final int DOUBLE = 0x08;
	public static final int OREF = 0x19;
	public static final int OREF_LEGACY = 0x1A;
	public static final int BY_REFERENCE = 0x20;

	private DBList() {
	}

	// ---------------------------------------------------------------- framing

	/**
	 * Reads the element at offset into item (item.buffer must be set) and returns the offset of the
	 * element that follows, which is also stored in item.nextOffset.
	 */
	public static int getListElement(int offset, ListItem item) {
		byte[] buf = item.buffer;
		int b0 = buf[offset] & 0xff;
		int next;
		if (b0 == 1) {
			item.type = UNDEFINED;
			item.dataOffset = offset + 1;
			item.dataLength = 0;
			item.isNull = true;
			item.nextOffset = offset + 1;
			return offset + 1;
		}
		if (b0 != 0) {
			item.type = buf[offset + 1] & 0xff;
			item.dataOffset = offset + 2;
			item.dataLength = b0 - 2;
			next = offset + b0;
		} else if (buf[offset + 1] == 0 && buf[offset + 2] == 0) {
			int n = read4ByteInt(buf, offset + 3);
			item.type = buf[offset + 7] & 0xff;
			item.dataOffset = offset + 8;
			item.dataLength = n - 1;
			next = offset + 7 + n;
		} else {
			int n = (buf[offset + 1] & 0xff) | ((buf[offset + 2] & 0xff) << 8);
			item.type = buf[offset + 3] & 0xff;
			item.dataOffset = offset + 4;
			item.dataLength = n - 1;
			next = offset + 3 + n;
		}
		item.isNull = (item.type == BYTES && item.dataLength == 0);
		item.nextOffset = next;
		return next;
	}

	/**
	 * lengthAndOffset[0] = data length, lengthAndOffset[1] = data offset from the element start.
	 */
	public static void getDataLengthAndOffset(byte[] buf, int offset, int[] lengthAndOffset) {
		int b0 = buf[offset] & 0xff;
		if (b0 == 1) {
			lengthAndOffset[0] = 0;
			lengthAndOffset[1] = 1;
		} else if (b0 != 0) {
			lengthAndOffset[0] = b0 - 2;
			lengthAndOffset[1] = 2;
		} else if (buf[offset + 1] == 0 && buf[offset + 2] == 0) {
			lengthAndOffset[0] = read4ByteInt(buf, offset + 3) - 1;
			lengthAndOffset[1] = 8;
		} else {
			lengthAndOffset[0] = ((buf[offset + 1] & 0xff) | ((buf[offset + 2] & 0xff) << 8)) - 1;
			lengthAndOffset[1] = 4;
		}
	}

	/**
	 * Writes the prefix and type byte of an element with dataLength data bytes; returns the offset
	 * of the data.
	 */
	static int putHeader(byte[] buf, int offset, int dataLength, int type) {
		if (dataLength + 2 <= 0xff) {
			buf[offset] = (byte) (dataLength + 2);
			buf[offset + 1] = (byte) type;
			return offset + 2;
		}
		int n = dataLength + 1;
		if (n < 0x10000) {
			buf[offset] = 0;
			buf[offset + 1] = (byte) n;
			buf[offset + 2] = (byte) (n >> 8);
			buf[offset + 3] = (byte) type;
			return offset + 4;
		}
		buf[offset] = 0;
		buf[offset + 1] = 0;
		buf[offset + 2] = 0;
		stuffRawInt(buf, offset + 3, n, 4);
		buf[offset + 7] = (byte) type;
		return offset + 8;
	}

	private static int typeOffset(byte[] buf, int offset) {
		if (buf[offset] != 0)
			return offset + 1;
		if (buf[offset + 1] == 0 && buf[offset + 2] == 0)
			return offset + 7;
		return offset + 3;
	}

	public static void stuffRawInt(byte[] buf, int offset, int value, int len) {
		for (int i = 0; i < len; i++)
			buf[offset + i] = (byte) (value >> (8 * i));
	}

	public static int read4ByteInt(byte[] buf, int offset) {
		return (buf[offset] & 0xff) | ((buf[offset + 1] & 0xff) << 8) | ((buf[offset + 2] & 0xff) << 16)
				| ((buf[offset + 3] & 0xff) << 24);
	}

	// ---------------------------------------------------------------- writers (return the new offset)

	public static int setUndefined(byte[] buf, int offset) {
		buf[offset] = 1;
		return offset + 1;
	}

	static int setNull(byte[] buf, int offset) {
		buf[offset] = 2;
		buf[offset + 1] = BYTES;
		return offset + 2;
	}

	public static int setInt(byte[] buf, int offset, int value) {
		return setLong(buf, offset, value);
	}

	public static int setLong(byte[] buf, int offset, long value) {
		int n = signedLength(value);
		int pos = putHeader(buf, offset, n, INTEGER);
		for (int i = 0; i < n; i++)
			buf[pos + i] = (byte) (value >> (8 * i));
		return pos + n;
	}

	/** Fewest bytes that hold value as two's complement (0 for 0). */
	private static int signedLength(long value) {
		if (value == 0)
			return 0;
		int n = 1;
		while (n < 8) {
			long min = -(1L << (8 * n - 1));
			if (value >= min && value <= -min - 1)
				break;
			n++;
		}
		return n;
	}

	public static int setBoolean(byte[] buf, int offset, boolean value) {
		return setLong(buf, offset, value ? 1 : 0);
	}

	public static int setDouble(byte[] buf, int offset, double value) {
		int pos = putHeader(buf, offset, 8, DOUBLE);
		long bits = Double.doubleToLongBits(value);
		for (int i = 0; i < 8; i++)
			buf[pos + i] = (byte) (bits >> (8 * i));
		return pos + 8;
	}

	/** A double that a float holds exactly is sent as 4 bytes, any other as 8. */
	public static int setCompactDouble(byte[] buf, int offset, double value) {
		float f = (float) value;
		if ((double) f == value)
			return setCompactFloat(buf, offset, f);
		return setDouble(buf, offset, value);
	}

	public static int setCompactFloat(byte[] buf, int offset, float value) {
		int pos = putHeader(buf, offset, 4, DOUBLE);
		stuffRawInt(buf, pos, Float.floatToIntBits(value), 4);
		return pos + 4;
	}

	public static int setBigInteger(byte[] buf, int offset, BigInteger value) throws SQLException {
		if (value == null)
			return setNull(buf, offset);
		if (value.bitLength() < 64)
			return setLong(buf, offset, value.longValue());
		return setBigDecimal(buf, offset, new BigDecimal(value));
	}

	/**
	 * The mantissa must fit 64 bits: a longer value is rounded to 19 (else 18) significant digits,
	 * and more than 128 fraction digits are rounded away.
	 */
	public static int setBigDecimal(byte[] buf, int offset, BigDecimal value) throws SQLException {
		if (value == null)
			return setNull(buf, offset);
		BigDecimal bd = value;
		if (bd.unscaledValue().bitLength() > 63)
			bd = bd.round(new MathContext(19, RoundingMode.HALF_UP));
		if (bd.unscaledValue().bitLength() > 63)
			bd = bd.round(new MathContext(18, RoundingMode.HALF_UP));
		if (bd.scale() > 128)
			bd = bd.setScale(128, RoundingMode.HALF_UP);
		if (bd.scale() < -127)
			bd = bd.setScale(-127);
		if (bd.unscaledValue().bitLength() > 63)
			throw new SQLException("Decimal value out of range: " + value, "22003", 22003);
		long m = bd.unscaledValue().longValue();
		int n = signedLength(m);
		int pos = putHeader(buf, offset, n + 1, DECIMAL);
		buf[pos++] = (byte) (-bd.scale());
		for (int i = 0; i < n; i++)
			buf[pos + i] = (byte) (m >> (8 * i));
		return pos + n;
	}

	public static int setString(byte[] buf, int offset, String s, String locale, boolean unicode) throws SQLException {
		if (s.isEmpty())
			return stuffEmptyString(buf, offset);
		if (unicode && isWide(s)) {
			int len = s.length() * 2;
			int pos = putHeader(buf, offset, len, UNICODE);
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				buf[pos++] = (byte) c;
				buf[pos++] = (byte) (c >> 8);
			}
			return pos;
		}
		byte[] data = s.getBytes(unicode ? StandardCharsets.ISO_8859_1 : charset(locale));
		return putBytes(buf, offset, data, 0, data.length, BYTES);
	}

	public static int setOref(byte[] buf, int offset, String s, String locale, boolean unicode) throws SQLException {
		byte[] data = s.getBytes(unicode ? StandardCharsets.ISO_8859_1 : charset(locale));
		return putBytes(buf, offset, data, 0, data.length, OREF);
	}

	public static int stuffEmptyString(byte[] buf, int offset) {
		buf[offset] = 3;
		buf[offset + 1] = BYTES;
		buf[offset + 2] = 0;
		return offset + 3;
	}

	public static int setByteArray(byte[] buf, int offset, byte[] data, int len) {
		return setByteArray(buf, offset, data, 0, len);
	}

	public static int setByteArray(byte[] buf, int offset, byte[] data, int dataOffset, int len) {
		return putBytes(buf, offset, data, dataOffset, len, BYTES);
	}

	/** Copies already encoded element bytes as they are. */
	public static int appendByteArray(byte[] buf, int offset, byte[] data, int dataOffset, int len) {
		System.arraycopy(data, dataOffset, buf, offset, len);
		return offset + len;
	}

	private static int putBytes(byte[] buf, int offset, byte[] data, int dataOffset, int len, int type) {
		int pos = putHeader(buf, offset, len, type);
		System.arraycopy(data, dataOffset, buf, pos, len);
		return pos + len;
	}

	public static void setTypeAsPassByReference(byte[] buf, int offset) {
		buf[typeOffset(buf, offset)] |= BY_REFERENCE;
	}

	public static void setTypeAsLegacyOref(byte[] buf, int offset) {
		int t = typeOffset(buf, offset);
		buf[t] = (byte) (OREF_LEGACY | (buf[t] & BY_REFERENCE));
	}

	public static boolean isOREF(int type) {
		int t = type & ~BY_REFERENCE;
		return t == OREF || t == OREF_LEGACY;
	}

	// ---------------------------------------------------------------- readers

	public static int getInt(ListItem item) throws SQLException {
		return (int) getLong(item);
	}

	public static long getLong(ListItem item) throws SQLException {
		if (item.isNull)
			return 0;
		switch (item.type & ~BY_REFERENCE) {
			case INTEGER:
				return readSigned(item.buffer, item.dataOffset, item.dataLength);
			case DECIMAL:
				return getBigDecimal(item).longValue();
			case DOUBLE:
				return (long) getDouble(item);
			default:
				String s = getString(item, null);
				try {
					return new BigDecimal(s.trim()).longValue();
				} catch (NumberFormatException e) {
					throw new SQLException("Invalid number: " + s, "22018", 22018);
				}
		}
	}

	public static double getDouble(ListItem item) throws SQLException {
		if (item.isNull)
			return 0;
		switch (item.type & ~BY_REFERENCE) {
			case DOUBLE:
				if (item.dataLength == 4)
					return Float.intBitsToFloat(read4ByteInt(item.buffer, item.dataOffset));
				if (item.dataLength == 0)
					return 0;
				return Double.longBitsToDouble(readSigned(item.buffer, item.dataOffset, 8));
			case INTEGER:
				return readSigned(item.buffer, item.dataOffset, item.dataLength);
			case DECIMAL:
				return getBigDecimal(item).doubleValue();
			default:
				String s = getString(item, null);
				try {
					return Double.parseDouble(s.trim());
				} catch (NumberFormatException e) {
					throw new SQLException("Invalid number: " + s, "22018", 22018);
				}
		}
	}

	/** Null for NULL and undefined. */
	public static BigDecimal getBigDecimal(ListItem item) throws SQLException {
		if (item.isNull)
			return null;
		switch (item.type & ~BY_REFERENCE) {
			case DECIMAL:
				int exp = item.buffer[item.dataOffset];
				long m = readSigned(item.buffer, item.dataOffset + 1, item.dataLength - 1);
				return BigDecimal.valueOf(m, -exp);
			case INTEGER:
				return BigDecimal.valueOf(readSigned(item.buffer, item.dataOffset, item.dataLength));
			case DOUBLE:
				return new BigDecimal(Double.toString(getDouble(item)));
			default:
				String s = getString(item, null);
				try {
					return new BigDecimal(s.trim());
				} catch (NumberFormatException e) {
					throw new SQLException("Invalid number: " + s, "22018", 22018);
				}
		}
	}

	/** Null for NULL and undefined; numbers are turned into their text. */
	public static String getString(ListItem item, String locale) throws SQLException {
		if (item.isNull)
			return null;
		switch (item.type & ~BY_REFERENCE) {
			case UNICODE: {
				char[] c = new char[item.dataLength / 2];
				for (int i = 0, p = item.dataOffset; i < c.length; i++, p += 2)
					c[i] = (char) ((item.buffer[p] & 0xff) | ((item.buffer[p + 1] & 0xff) << 8));
				return new String(c);
			}
			case INTEGER:
				return Long.toString(readSigned(item.buffer, item.dataOffset, item.dataLength));
			case DECIMAL:
				return getBigDecimal(item).toPlainString();
			case DOUBLE:
				return Double.toString(getDouble(item));
			default:
				if (item.dataLength == 1 && item.buffer[item.dataOffset] == 0)
					return "";
				return new String(item.buffer, item.dataOffset, item.dataLength, charset(locale));
		}
	}

	/**
	 * The data bytes; the single byte 00 of type 01 is the empty array; numbers give the bytes of
	 * their text. Null for NULL and undefined.
	 */
	public static byte[] getByteArray(ListItem item) {
		if (item.isNull)
			return null;
		int t = item.type & ~BY_REFERENCE;
		if (t == BYTES && item.dataLength == 1 && item.buffer[item.dataOffset] == 0)
			return new byte[0];
		if (t == INTEGER || t == DECIMAL || t == DOUBLE) {
			try {
				return getString(item, null).getBytes(StandardCharsets.ISO_8859_1);
			} catch (SQLException e) {
				// numbers always have a text form
			}
		}
		byte[] b = new byte[item.dataLength];
		System.arraycopy(item.buffer, item.dataOffset, b, 0, item.dataLength);
		return b;
	}

	/**
	 * The element as a Java value: null, String (types 01, 02, orefs), Long, BigDecimal or Double.
	 */
	public static Object getObject(ListItem item, String locale) throws SQLException {
		if (item.isNull)
			return null;
		switch (item.type & ~BY_REFERENCE) {
			case INTEGER:
				return readSigned(item.buffer, item.dataOffset, item.dataLength);
			case DECIMAL:
				return getBigDecimal(item);
			case DOUBLE:
				return getDouble(item);
			default:
				return getString(item, locale);
		}
	}

	private static long readSigned(byte[] buf, int offset, int len) {
		if (len == 0)
			return 0;
		long v = buf[offset + len - 1]; // sign extends
		for (int i = len - 2; i >= 0; i--)
			v = (v << 8) | (buf[offset + i] & 0xff);
		return v;
	}

	// ---------------------------------------------------------------- helpers

	static boolean isWide(String s) {
		for (int j = 0; j < s.length(); j++)
			if (s.charAt(j) > 255)
				return true;
		return false;
	}

	/** Null, empty or an unknown name gives ISO-8859-1. */
	static Charset charset(String locale) {
		if (locale == null || locale.isEmpty())
			return StandardCharsets.ISO_8859_1;
		try {
			return Charset.forName(locale);
		} catch (RuntimeException e) {
			return StandardCharsets.ISO_8859_1;
		}
	}

	/**
	 * The elements of buf[0..length) as text, e.g. [1,"abc",null,undefined]. Bytes that do not form
	 * elements are shown in hex.
	 */
	public static String toString(byte[] buf, int length, String locale) {
		StringBuilder sb = new StringBuilder("[");
		ListItem it = new ListItem(buf, length);
		int off = 0;
		try {
			while (off < length) {
				int next = getListElement(off, it);
				if (next > length || next <= off)
					throw new IllegalStateException();
				if (off > 0)
					sb.append(',');
				if (it.type == UNDEFINED)
					sb.append("undefined");
				else if (it.isNull)
					sb.append("null");
				else if (it.type == BYTES || it.type == UNICODE || isOREF(it.type))
					sb.append('"').append(getString(it, locale)).append('"');
				else
					sb.append(getString(it, locale));
				off = next;
			}
		} catch (Exception e) {
			sb.append(off > 0 ? "," : "").append("0x");
			for (int i = off; i < length && i < buf.length; i++)
				sb.append(String.format("%02X", buf[i]));
		}
		return sb.append(']').toString();
	}
}
