package com.cyvodex.jdbc;

import java.sql.SQLException;

/**
 * The body of one received message (all its parts), read as a list. InStream reads the body bytes
 * into getBuffer() at getEndLength() and then calls addToEndLength.
 */
public class BufferRO extends ListReader {

	/** Thrown when a read goes past the end of the message. */
	public static class NoMoreDataException extends SQLException {
		private static final long serialVersionUID = 1L;

		public NoMoreDataException() {
			super("No more data in the message", "S1000");
		}
	}

	public MessageHeader Header;

	/**
	 * Makes room for the body announced in header. The previous message's buffer is not reused:
	 * result set rows may still point into it.
	 */
	BufferRO(BufferRO previous, MessageHeader header, String locale, boolean fetch) {
		super(new byte[Math.max(0, header.getMessageLength())], 0, 0, locale);
		Header = header;
	}

	/** Room for one more part of header.getMessageLength() bytes after the bytes read so far. */
	void growBuffer(MessageHeader header) {
		Header = header;
		int needed = m_end + header.getMessageLength();
		if (needed > m_aData.length) {
			byte[] b = new byte[needed];
			System.arraycopy(m_aData, 0, b, 0, m_end);
			m_aData = b;
			m_item.buffer = b;
		}
	}

	/** A new buffer for the body announced in header; reading restarts at 0. */
	void setBuffer(MessageHeader header) {
		Header = header;
		m_aData = new byte[Math.max(0, header.getMessageLength())];
		m_item.buffer = m_aData;
		m_item.nextOffset = 0;
		m_end = 0;
	}

	void addToEndLength(int count) {
		m_end += count;
		m_item.length = m_end;
	}

	/** Two raw bytes, little-endian, unsigned; not a list element. */
	public long getRaw2ByteInt() throws SQLException {
		int off = m_item.nextOffset;
		if (off + 2 > m_end)
			throw new NoMoreDataException();
		m_item.nextOffset = off + 2;
		return (m_aData[off] & 0xff) | ((m_aData[off + 1] & 0xff) << 8);
	}
}
