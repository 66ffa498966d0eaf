package com.cyvodex.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Reads list elements (see DBList) in order from a byte range. The read position is
 * m_item.nextOffset; the range ends at m_end. Reading past the end throws
 * BufferRO.NoMoreDataException.
 */
public class ListReader {
	byte[] m_aData;
	int m_end;
	ListItem m_item;
	String m_locale;
	boolean m_wasNull;

	ListReader(byte[] buffer, int offset, int end, String locale) {
		m_aData = buffer;
		m_end = end;
		m_locale = locale;
		m_item = new ListItem(buffer, end);
		m_item.nextOffset = offset;
	}

	public ListReader(byte[] buffer, int length, String locale) {
		this(buffer, 0, length, locale);
	}

	/**
	 * Reads item.buffer from item.nextOffset up to the item's length.
	 */
	public ListReader(ListItem item, String locale) {
		this(item.buffer, item.nextOffset, item.length, locale);
	}

	/** Moves to the next element and returns it. */
	ListItem nextItem() throws SQLException {
		int off = m_item.nextOffset;
		if (off >= m_end)
			throw new BufferRO.NoMoreDataException();
		m_item.buffer = m_aData;
		m_item.length = m_end;
		try {
			DBList.getListElement(off, m_item);
		} catch (ArrayIndexOutOfBoundsException e) {
			m_item.nextOffset = off;
			throw new SQLException("Malformed list element at offset " + off, "S1000");
		}
		if (m_item.nextOffset > m_end) {
			m_item.nextOffset = off;
			throw new SQLException("Malformed list element at offset " + off, "S1000");
		}
		m_wasNull = m_item.isNull;
		return m_item;
	}

	public byte[] getBuffer() {
		return m_aData;
	}

	public int getOffset() {
		return m_item.nextOffset;
	}

	void setOffset(int offset) {
		m_item.nextOffset = offset;
	}

	public int getEndLength() {
		return m_end;
	}

	public void clearList() {
		m_item.nextOffset = 0;
		m_end = 0;
	}

	public boolean isEnd() {
		return m_item.nextOffset >= m_end;
	}

	public void moveToEnd() {
		m_item.nextOffset = m_end;
	}

	/** True if the element read last was NULL or undefined. */
	public boolean isNull() {
		return m_wasNull;
	}

	/** True if the element at the read position is undefined (01). */
	public boolean isUndefined() {
		return !isEnd() && m_aData[m_item.nextOffset] == 1;
	}

	public void next() throws SQLException {
		nextItem();
	}

	/** Skips the next element, but stays on it when it is undefined. */
	public void nextUnlessUndefined() throws SQLException {
		if (isEnd())
			throw new BufferRO.NoMoreDataException();
		if (!isUndefined())
			nextItem();
	}

	/** NULL gives 0 (see isNull); text is converted. */
	public int getInt() throws SQLException {
		return DBList.getInt(nextItem());
	}

	public long getLong() throws SQLException {
		return DBList.getLong(nextItem());
	}

	public Long getLongObject() throws SQLException {
		ListItem it = nextItem();
		return it.isNull ? null : DBList.getLong(it);
	}

	public double getDouble() throws SQLException {
		return DBList.getDouble(nextItem());
	}

	public Double getDoubleObject() throws SQLException {
		ListItem it = nextItem();
		return it.isNull ? null : DBList.getDouble(it);
	}

	public BigDecimal getBigDecimal() throws SQLException {
		return DBList.getBigDecimal(nextItem());
	}

	public boolean getBoolean() throws SQLException {
		ListItem it = nextItem();
		if (it.isNull)
			return false;
		if (it.type == DBList.BYTES || it.type == DBList.UNICODE) {
			String s = DBList.getString(it, m_locale).trim();
			if (s.equalsIgnoreCase("true"))
				return true;
			if (s.equalsIgnoreCase("false") || s.isEmpty())
				return false;
		}
		return DBList.getDouble(it) != 0;
	}

	public String getString() throws SQLException {
		return DBList.getString(nextItem(), m_locale);
	}

	public byte[] getBytes() throws SQLException {
		return DBList.getByteArray(nextItem());
	}

	/** Null, String, Long, BigDecimal or Double; see DBList.getObject. */
	public Object getObject() throws SQLException {
		return DBList.getObject(nextItem(), m_locale);
	}

	/** A timestamp sent as text (yyyy-mm-dd[ hh:mm:ss[.f]]). */
	public Timestamp getTimestamp() throws SQLException {
		String s = getString();
		if (s == null)
			return null;
		return ValidateNFormat.parseTimestampStringToTimestamp(s, 0, null, true);
	}

	/** The next element's data read as a list. */
	public ListReader getInnerList() throws SQLException {
		ListItem it = nextItem();
		return new ListReader(m_aData, it.dataOffset, it.dataOffset + it.dataLength, m_locale);
	}

	/**
	 * A reader over the elements from begin up to the read position. With nullReturn a NULL element
	 * is put in front of them (the return value the server did not send).
	 */
	public ListReader getOutputParameterList(int begin, boolean nullReturn) throws SQLException {
		int end = m_item.nextOffset;
		if (!nullReturn)
			return new ListReader(m_aData, begin, end, m_locale);
		byte[] b = new byte[end - begin + 2];
		DBList.setNull(b, 0);
		System.arraycopy(m_aData, begin, b, 2, end - begin);
		return new ListReader(b, 0, b.length, m_locale);
	}

	/** Reads the next element; returns its text if it is an object reference, else null. */
	public String getNextOREF() throws SQLException {
		ListItem it = nextItem();
		if (!DBList.isOREF(it.type))
			return null;
		return DBList.getString(it, m_locale);
	}
}
