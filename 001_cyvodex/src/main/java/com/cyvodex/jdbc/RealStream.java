package com.cyvodex.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Stores a stream parameter of a LONGVARCHAR (-1) or LONGVARBINARY (-4) parameter on the server
 * before the statement is sent, and returns the server's id of the stored stream, which then goes
 * out as the parameter's value.
 *
 * Request: STORE_CHARACTER_STREAM 'SM' for LONGVARCHAR, STORE_BINARY_STREAM 'SB' for
 * LONGVARBINARY, statement id = the statement's cursor. The body is raw, not list elements: a
 * 4-byte little-endian count of characters (or bytes), then the data as BufferWrite writes it
 * (writeReader for a Reader, writeInputStream otherwise). Reply: status 0, body one string, the
 * stream id.
 */
class RealStream
{
	static Object sendStream(IRISConnection conn, Object data, int length, int streamType, int jdbcType, int cursor) throws SQLException, IOException
	{
		byte[] type = (jdbcType == Types.LONGVARBINARY) ? IRISConnection.STORE_BINARY_STREAM : IRISConnection.STORE_CHARACTER_STREAM;

		// The raw writers need the length up front; a stream of unknown length is read first.
		if (length < 0)
		{
			if (streamType == 4)
			{
				String s = FakeStream.readChars((Reader) data, -1);
				data = new StringReader(s);
				length = s.length();
			}
			else
			{
				byte[] b = FakeStream.readBytes((InputStream) data, -1);
				data = new ByteArrayInputStream(b);
				length = b.length;
			}
		}

		synchronized (conn.messageCount)
		{
			OutStream out = new OutStream(conn);

			out.wire.writeHeader(cursor, type);

			if (streamType == 4)
				out.wire.writeReader((Reader) data, length);
			else
				out.wire.writeInputStream((InputStream) data, length, streamType, jdbcType);

			out.send(conn.messageCount.getCount());

			conn.inMessage.readMessage(cursor, InStream.SEND_DATA, 0);

			return conn.inMessage.wire.getString();
		}
	}
}
