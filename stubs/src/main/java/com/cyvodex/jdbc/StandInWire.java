// Stand-in for the database server (not the real server): its message codec.
package com.cyvodex.jdbc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * The stand-in server's side of the driver's framing and value encoding. It lives in the
 * driver's package so that it can use the driver's own MessageHeader, ListReader/DBList and
 * BufferWrite, which are package-private in parts; both sides then agree by construction.
 */
public final class StandInWire {
	private StandInWire() {
	}

	/** One request: its header fields and its body. */
	public static final class Request {
		public final int count;
		public final int statementId;
		/** The two type characters, e.g. "DQ". */
		public final String type;
		public final byte[] body;

		Request(int count, int statementId, String type, byte[] body) {
			this.count = count;
			this.statementId = statementId;
			this.type = type;
			this.body = body;
		}

		/** A reader over the body's list elements from the start. */
		public Reader reader() {
			return new Reader(body, 0);
		}

		/** A reader over the body's list elements after skip raw bytes. */
		public Reader reader(int skip) {
			return new Reader(body, skip);
		}

		/** Raw little-endian 32-bit integer at offset of the body. */
		public int raw4(int offset) {
			return DBList.read4ByteInt(body, offset);
		}
	}

	/**
	 * Reads one request; continuation parts (high bit of the statement id) are joined. Returns
	 * null at end of stream before a header.
	 */
	public static Request read(InputStream in) throws IOException {
		MessageHeader h = new MessageHeader();
		if (!readFully(in, h.hBuffer, 0, MessageHeader.HEADER_SIZE, true))
			return null;
		byte[] body = new byte[h.getMessageLength()];
		readFully(in, body, 0, body.length, false);
		int count = h.getCount();
		int stmt = h.getStatementID();
		String type = new String(new char[] { (char) (h.hBuffer[12] & 0xff), (char) (h.hBuffer[13] & 0xff) });
		while (h.getHighBit() != 0) {
			readFully(in, h.hBuffer, 0, MessageHeader.HEADER_SIZE, false);
			byte[] more = new byte[body.length + h.getMessageLength()];
			System.arraycopy(body, 0, more, 0, body.length);
			readFully(in, more, body.length, h.getMessageLength(), false);
			body = more;
		}
		return new Request(count, stmt, type, body);
	}

	private static boolean readFully(InputStream in, byte[] b, int off, int len, boolean eofOk) throws IOException {
		int done = 0;
		while (done < len) {
			int n = in.read(b, off + done, len - done);
			if (n < 0) {
				if (eofOk && done == 0)
					return false;
				throw new EOFException("connection closed in the middle of a message");
			}
			done += n;
		}
		return true;
	}

	/** Reads the list elements of a body in order. Strings are read as on a Unicode server. */
	public static final class Reader {
		private final ListReader list;

		Reader(byte[] body, int offset) {
			list = new ListReader(body, offset, body.length, null);
		}

		private Reader(ListReader list) {
			this.list = list;
		}

		public boolean atEnd() {
			return list.isEnd();
		}

		/** The next element is a string (or byte array / NULL), as opposed to a number. */
		public boolean nextIsText() {
			if (atEnd())
				return false;
			ListItem it = new ListItem(list.m_aData, list.m_end);
			DBList.getListElement(list.getOffset(), it);
			return it.type == DBList.BYTES || it.type == DBList.UNICODE;
		}

		public int getInt() throws SQLException {
			return list.getInt();
		}

		public long getLong() throws SQLException {
			return list.getLong();
		}

		/** Null for NULL. */
		public String getString() throws SQLException {
			return list.getString();
		}

		/** Null, String, Long, BigDecimal or Double; UNDEFINED for an undefined element. */
		public Object getObject() throws SQLException {
			if (list.isUndefined()) {
				list.next();
				return UNDEFINED;
			}
			return list.getObject();
		}

		/** The next element's data read as a list (a nested or embedded list). */
		public Reader getInnerList() throws SQLException {
			return new Reader(list.getInnerList());
		}

		public void skip() throws SQLException {
			list.next();
		}
	}

	/** Marks an undefined element (a parameter left to its default). */
	public static final Object UNDEFINED = new Object() {
		@Override
		public String toString() {
			return "undefined";
		}
	};

	/**
	 * A reply body, written with the driver's BufferWrite as a Unicode server with compact doubles
	 * off.
	 */
	public static final class Reply {
		private final BufferWrite wire;

		public Reply() {
			ConnectionInformation info = new ConnectionInformation();
			info.isUnicodeServer = true;
			info.compactDoubleEnabled = false;
			wire = new BufferWrite(info);
		}

		public Reply set(int v) throws SQLException {
			wire.set(v);
			return this;
		}

		public Reply set(long v) throws SQLException {
			wire.set(v);
			return this;
		}

		public Reply set(double v) throws SQLException {
			wire.set(v);
			return this;
		}

		/** Null writes NULL. */
		public Reply set(String v) throws SQLException {
			wire.set(v);
			return this;
		}

		/** Null writes NULL. */
		public Reply set(BigDecimal v) throws SQLException {
			if (v == null)
				wire.setNull();
			else
				wire.set(v);
			return this;
		}

		/** Null writes NULL. */
		public Reply set(byte[] v) throws SQLException {
			wire.set(v);
			return this;
		}

		public Reply setNull() {
			wire.setNull();
			return this;
		}

		/** A raw little-endian 16-bit integer (handshake reply). */
		public Reply setRaw2(int v) {
			wire.set2ByteInt(v);
			return this;
		}

		/** Number of body bytes written so far. */
		public int length() {
			return wire.getBufferOffset() - MessageHeader.HEADER_SIZE;
		}

		/** Writes header and body: the given count and statement id, and status in bytes 12..13. */
		public void send(OutputStream out, int count, int statementId, int status) throws IOException {
			byte[] data = wire.getBuffer();
			MessageHeader.setStatementID(data, statementId);
			MessageHeader.setMsgType(data, new byte[] { (byte) status, (byte) (status >> 8) });
			wire.dumpData(out, count, null, "-1", -1);
		}
	}
}
