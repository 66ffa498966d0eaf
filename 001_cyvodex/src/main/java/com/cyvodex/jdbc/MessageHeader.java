package com.cyvodex.jdbc;

/**
 * The 14-byte header in front of every message. All integers are little-endian:
 * <pre>
 *  0..3   body length (bytes after the header)
 *  4..7   message count
 *  8..11  statement id; bit 31 marks a part that is continued by another part
 * 12..13  request: message type, two ASCII characters; reply: status code (unsigned 16 bit)
 * </pre>
 */
public class MessageHeader {
	public static final int HEADER_SIZE = 14;
	private static final int CONTINUATION_BIT = 0x8000_0000;

	public byte[] hBuffer = new byte[HEADER_SIZE];

	public MessageHeader() {
	}

	public int getMessageLength() {
		return DBList.read4ByteInt(hBuffer, 0);
	}

	public int getCount() {
		return DBList.read4ByteInt(hBuffer, 4);
	}

	/**
	 * The statement id without the continuation bit.
	 */
	public int getStatementID() {
		return DBList.read4ByteInt(hBuffer, 8) & ~CONTINUATION_BIT;
	}

	/**
	 * 1 when another part of this message follows, else 0.
	 */
	public int getHighBit() {
		return (DBList.read4ByteInt(hBuffer, 8) & CONTINUATION_BIT) != 0 ? 1 : 0;
	}

	public int getError() {
		return (hBuffer[12] & 0xff) | ((hBuffer[13] & 0xff) << 8);
	}

	public void setError(int error) {
		hBuffer[12] = (byte) error;
		hBuffer[13] = (byte) (error >> 8);
	}

	public static void setMessageLength(byte[] header, int len) {
		DBList.stuffRawInt(header, 0, len, 4);
	}

	public static void setCount(byte[] header, int count) {
		DBList.stuffRawInt(header, 4, count, 4);
	}

	public static void setStatementID(byte[] header, int id) {
		DBList.stuffRawInt(header, 8, id, 4);
	}

	/**
	 * type[0] goes to byte 12 and type[1] to byte 13. A reply's status is written the same way,
	 * low byte first.
	 */
	public static void setMsgType(byte[] header, byte[] type) {
		header[12] = type[0];
		header[13] = type[1];
	}
}
