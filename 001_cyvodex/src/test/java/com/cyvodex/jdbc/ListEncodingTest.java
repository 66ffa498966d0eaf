/*
 * Round-trips values through BufferWrite or ListWriter and back through ListReader. Values must
 * come back in the order they were set, using the matching getter. The tests also check the
 * message header written in front of a BufferWrite list, and buffer growth near exact capacities.
 * Encoders must refuse parameter types they do not list.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ListEncodingTest {

	/**
	 * BufferWrite keeps 14 header bytes before the list, so the reader starts at offset 14 and
	 * ends at the written length.
	 */
	private static ListReader reader(BufferWrite w) {
		return new ListReader(w.getBuffer(), 14, w.getLength(), null);
	}

	@Test
	void headerCarriesLengthCountStatementAndType() throws Exception {
		BufferWrite w = new BufferWrite("");
		// writeHeader records the statement id and the type. The length and count are checked on
		// the bytes that dumpData produces.
		w.writeHeader(7, IRISConnection.DIRECT_QUERY);
		w.set(42);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The count passed here, 5, is the value getCount reads back from the header.
		w.dumpData(out, 5, null, "-1", 0);
		MessageHeader h = new MessageHeader();
		System.arraycopy(out.toByteArray(), 0, h.hBuffer, 0, 14);
		assertEquals(out.size() - 14, h.getMessageLength());
		assertEquals(5, h.getCount());
		assertEquals(7, h.getStatementID());
		assertEquals(0, h.getHighBit());
		// getError reads the two type bytes as one value, with 'D' in the low byte and 'Q' in the
		// high byte.
		assertEquals('D' | ('Q' << 8), h.getError());

		// A continuation header keeps the statement id and sets the bit that getHighBit reports as
		// 1.
		w.writeContinuationHeader(7, IRISConnection.DIRECT_QUERY, true);
		System.arraycopy(w.getBuffer(), 0, h.hBuffer, 0, 14);
		assertEquals(7, h.getStatementID());
		assertEquals(1, h.getHighBit());
	}

	@Test
	void numbersRoundTrip() throws SQLException {
		BufferWrite w = new BufferWrite("");
		// The values sit at the one-byte and sign boundaries (127/128, -129) and at the int
		// extremes, so each integer size is round-tripped.
		int[] ints = { 0, 1, -1, 127, 128, 200, -129, Integer.MAX_VALUE, Integer.MIN_VALUE };
		for (int i : ints)
			w.set(i);
		w.set(1L << 40);
		w.set(Long.MIN_VALUE);
		w.set(3.25);
		w.set(-0.1);
		w.set(new BigDecimal("12.50"));
		w.set(new BigDecimal("-0.001"));
		// A 24-digit decimal comes back as 123456789012345678900000, so the check uses compareTo
		// rather than equals.
		w.set(new BigDecimal("123456789012345678901234.5"));
		w.set(true);
		w.set(false);
		ListReader r = reader(w);
		for (int i : ints)
			assertEquals(i, r.getInt());
		assertEquals(1L << 40, r.getLong());
		assertEquals(Long.MIN_VALUE, r.getLong());
		assertEquals(3.25, r.getDouble());
		assertEquals(-0.1, r.getDoubleObject());
		assertEquals(new BigDecimal("12.50"), r.getBigDecimal());
		// A decimal can also be read as text, and -0.001 keeps its written form.
		assertEquals("-0.001", r.getString());
		assertEquals(0, new BigDecimal("123456789012345678900000").compareTo(r.getBigDecimal()));
		assertTrue(r.getBoolean());
		// false comes back as the integer 0.
		assertEquals(0, r.getInt());
		assertTrue(r.isEnd());
		// Reading past the end throws NoMoreDataException rather than returning a default.
		assertThrows(BufferRO.NoMoreDataException.class, r::getInt);
	}

	@Test
	void stringsBytesNullAndUndefinedRoundTrip() throws SQLException {
		// A 300-character string and a string of over 40,000 characters that begins with non-ASCII
		// text cover elements far longer than the short strings.
		String medium = "x".repeat(300);
		String wide = "会诊记录" + "y".repeat(40000);
		BufferWrite w = new BufferWrite("");
		w.set("abc");
		w.set("");
		w.set("naïve");
		w.set("会诊");
		w.set(medium);
		w.set(wide);
		w.set(new byte[] { 1, 2, 3 });
		w.set(new byte[0]);
		w.setNull();
		w.setUndefined();
		w.set((String) null);
		w.set(Timestamp.valueOf("2024-01-02 03:04:05.0"));
		w.set(Timestamp.valueOf("2024-01-02 03:04:05.120"));
		w.set(java.sql.Date.valueOf("2024-01-02"));
		w.set(Time.valueOf("13:14:15"));
		w.set(new int[] { 1, -2, 3 });
		ListReader r = reader(w);
		assertEquals("abc", r.getString());
		assertEquals("", r.getString());
		assertEquals("naïve", r.getString());
		assertEquals("会诊", r.getString());
		assertEquals(medium, r.getString());
		assertEquals(wide, r.getString());
		assertArrayEquals(new byte[] { 1, 2, 3 }, r.getBytes());
		assertArrayEquals(new byte[0], r.getBytes());
		assertNull(r.getString());
		// isNull and isUndefined inspect the next element without consuming it. Both hold for the
		// undefined element, and the two getObject calls then consume the undefined element and
		// the null String.
		assertTrue(r.isNull());
		assertTrue(r.isUndefined());
		assertNull(r.getObject());
		assertNull(r.getObject());
		// A timestamp comes back as text, with a zero fraction dropped and trailing zeros trimmed
		// (.120 becomes .12).
		assertEquals("2024-01-02 03:04:05", r.getString());
		assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.12"), r.getTimestamp());
		assertEquals("2024-01-02", r.getString());
		assertEquals("13:14:15", r.getString());
		// An int array is written as a nested list. getInnerList reads it, and getObject gives its
		// elements as Long.
		ListReader inner = r.getInnerList();
		assertEquals(1L, inner.getObject());
		assertEquals(-2, inner.getInt());
		assertEquals("3", inner.getString());
		assertTrue(inner.isEnd());
		assertTrue(r.isEnd());
	}

	@Test
	void wideElementsFitBuffersThatEndJustPastTheirData() throws SQLException {
		// The outer writer starts only 6 bytes larger than the inner list's data, which holds a
		// 70,000-byte element. It must still grow to hold the whole nested element.
		ListWriter inner = new ListWriter("");
		inner.set(new byte[70000]);
		ListWriter outer = new ListWriter(inner.getLength() + 6, "");
		outer.set(inner);
		assertArrayEquals(Arrays.copyOf(inner.getBuffer(), inner.getLength()),
				new ListReader(outer.getBuffer(), 0, outer.getLength(), null).getBytes());

		for (int size : new int[] { 200, 20000 }) {
			int[] array = new int[size];
			Arrays.fill(array, 1000);
			ListWriter sized = new ListWriter("");
			sized.set(array);
			// Capacities from 8 below to 8 above the exact encoded length put the buffer end just
			// before, at and after the data.
			for (int capacity = sized.getLength() - 8; capacity <= sized.getLength() + 8; capacity++) {
				ListWriter w = new ListWriter(capacity, "");
				w.set(array);
				ListReader items = new ListReader(w.getBuffer(), 0, w.getLength(), null).getInnerList();
				for (int i = 0; i < size; i++)
					assertEquals(1000, items.getInt());
				assertTrue(items.isEnd());
			}
		}

		byte[] data = new byte[256]; // fills the default buffer after the header
		Arrays.fill(data, (byte) 7);
		BufferWrite w = new BufferWrite("");
		// writeInputStream puts a 4-byte length and then the raw bytes right after the header, so
		// the data starts at offset 18.
		w.writeInputStream(new ByteArrayInputStream(data), data.length, 1, Types.LONGVARBINARY);
		assertEquals(14 + 4 + data.length, w.getLength());
		assertArrayEquals(data, Arrays.copyOfRange(w.getBuffer(), 18, w.getLength()));
	}

	@Test
	void parameterOfAnUnlistedTypeIsRefused() {
		// A BigDecimal typed DECIMAL is refused by setParameter, and a LONGVARCHAR parameter is
		// refused by setVectorBuffer.
		Parameter par = new Parameter(new ArrayList<Object>(List.of(new BigDecimal("1.5"))));
		par.type = Types.DECIMAL;
		assertThrows(SQLException.class, () -> new BufferWrite("").setParameter(par, 0, false));
		par.type = Types.LONGVARCHAR;
		assertThrows(SQLException.class, () -> new BufferWrite("").setVectorBuffer(par, new BatchUpdateStatus(1, 0)));
	}
}
