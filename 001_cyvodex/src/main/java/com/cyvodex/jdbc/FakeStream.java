package com.cyvodex.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Reads a stream parameter into memory so it is sent inline as an ordinary value. Stream type 0
 * is an ASCII InputStream and becomes a String, type 1 a binary InputStream and becomes a byte[],
 * type 4 a Reader and becomes a String. A negative length reads to the end of the stream;
 * otherwise at most length units are read.
 */
class FakeStream
{
	static Object sendStream(Object data, int length, int streamType) throws SQLException, IOException
	{
		if (streamType == 4)
			return readChars((Reader) data, length);

		byte[] bytes = readBytes((InputStream) data, length);

		if (streamType == 0)
			return new String(bytes, StandardCharsets.ISO_8859_1);
		if (streamType == 1)
			return bytes;

		throw new SQLException("Unsupported Stream type: " + streamType, "S1000");
	}

	static byte[] readBytes(InputStream in, int length) throws IOException
	{
		return (length < 0) ? in.readAllBytes() : in.readNBytes(length);
	}

	static String readChars(Reader in, int length) throws IOException
	{
		StringBuilder out = new StringBuilder((length > 0) ? length : 8192);
		char[] buffer = new char[8192];
		int total = 0;

		while (length < 0 || total < length)
		{
			int want = (length < 0) ? buffer.length : Math.min(buffer.length, length - total);
			int n = in.read(buffer, 0, want);
			if (n == -1)
				break;
			out.append(buffer, 0, n);
			total += n;
		}

		return out.toString();
	}
}
