package com.cyvodex.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date, time and number conversions for ListWriter's typed setters.
 * <ul>
 * <li>Horolog date: days since 1840-12-31 (day 1 = 1841-01-01; ListWriter.DATE_MINVAL/MAXVAL are
 * 0001-01-01 and 9999-12-31).</li>
 * <li>Horolog time: seconds since midnight, fractions as decimals.</li>
 * <li>POSIX: the wall-clock time read as UTC, in microseconds since 1970-01-01, stored as
 * micros + 0x1000000000000000 when micros &gt;= 0 and micros - 0x6000000000000000 when negative
 * (ListWriter.POSIX_MINVAL/MAXVAL are 0001-01-01 00:00 and 9999-12-31 23:59:59.999999).</li>
 * </ul>
 * A Calendar argument names the time zone whose wall clock is meant; null means the default zone.
 * Timestamps returned here show the intended wall clock in the default zone (their toString()).
 */
class ValidateNFormat {
	static final LocalDate HOROLOG_EPOCH = LocalDate.of(1840, 12, 31);
	private static final LocalDate POSIX_TIME_DATE = LocalDate.of(1970, 1, 1);
	private static final long POSIX_POSITIVE_BASE = 0x1000000000000000L;
	private static final long POSIX_NEGATIVE_BASE = 0x6000000000000000L;

	private static final Pattern DATE = Pattern.compile("(\\d{1,4})-(\\d{1,2})-(\\d{1,2})");
	private static final Pattern TIME = Pattern.compile(
			"(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{0,9}))?)?\\s*(?:([AaPp])[Mm])?");
	private static final Pattern TIMESTAMP = Pattern.compile(
			"(\\d{1,4})-(\\d{1,2})-(\\d{1,2})(?:(?:\\s+|T)(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{0,9}))?)?)?");

	private ValidateNFormat() {
	}

	private static ZoneId zone(Calendar cal) {
		return cal == null ? ZoneId.systemDefault() : cal.getTimeZone().toZoneId();
	}

	private static LocalDateTime wallClock(long millis, Calendar cal) {
		return Instant.ofEpochMilli(millis).atZone(zone(cal)).toLocalDateTime();
	}

	/**
	 * fromText: millis is the local midnight of a parsed date text, so the default zone is used
	 * whatever cal says.
	 */
	static int HorologFromDate(long millis, Calendar cal, boolean fromText) {
		LocalDate d = Instant.ofEpochMilli(millis).atZone(fromText ? ZoneId.systemDefault() : zone(cal)).toLocalDate();
		return (int) ChronoUnit.DAYS.between(HOROLOG_EPOCH, d);
	}

	/** Whole seconds since midnight. */
	static int HorologFromTime(long millis, Calendar cal) {
		return wallClock(millis, cal).toLocalTime().toSecondOfDay();
	}

	/**
	 * nanos, when not 0, replaces the millisecond fraction of millis (Timestamp.getNanos()).
	 * timeOnly: only the time of day counts, on 1970-01-01.
	 */
	static long PosixFromTime(long millis, int nanos, Calendar cal, boolean timeOnly) {
		LocalDateTime ldt = wallClock(millis, cal);
		if (nanos != 0)
			ldt = ldt.withNano(nanos);
		if (timeOnly)
			ldt = LocalDateTime.of(POSIX_TIME_DATE, ldt.toLocalTime());
		return posix(ldt);
	}

	static long PosixFromTimestamp(Timestamp ts, Calendar cal) {
		return PosixFromTime(ts.getTime(), ts.getNanos(), cal, false);
	}

	private static long posix(LocalDateTime ldt) {
		long micros = Math.addExact(Math.multiplyExact(ldt.toEpochSecond(ZoneOffset.UTC), 1_000_000L), ldt.getNano() / 1000);
		return micros >= 0 ? micros + POSIX_POSITIVE_BASE : micros - POSIX_NEGATIVE_BASE;
	}

	/**
	 * A value in the POSIX ranges is returned as it is; any other value is taken as a horolog day
	 * and becomes the POSIX value of its midnight.
	 */
	static long PosixIfHorologValue(long value) throws SQLException {
		if (value >= POSIX_POSITIVE_BASE || value <= -POSIX_NEGATIVE_BASE - 1)
			return value;
		try {
			return posix(HOROLOG_EPOCH.plusDays(value).atStartOfDay());
		} catch (DateTimeException | ArithmeticException e) {
			throw new SQLValidationException("Value out of range for a horolog date: " + value);
		}
	}

	/** Seconds since midnight with the millisecond fraction, e.g. 3600.25. */
	static BigDecimal TimeHorologFromTime(Time t, Calendar cal) {
		int seconds = HorologFromTime(t.getTime(), cal);
		long ms = Math.floorMod(t.getTime(), 1000L);
		if (ms == 0)
			return BigDecimal.valueOf(seconds);
		return BigDecimal.valueOf(seconds * 1000L + ms, 3).stripTrailingZeros();
	}

	/** Seconds since midnight with the nanosecond fraction. */
	static BigDecimal TimeHorologFromTimestamp(Timestamp ts, Calendar cal) {
		int seconds = HorologFromTime(ts.getTime(), cal);
		if (ts.getNanos() == 0)
			return BigDecimal.valueOf(seconds);
		return BigDecimal.valueOf(seconds).add(BigDecimal.valueOf(ts.getNanos(), 9)).stripTrailingZeros();
	}

	/** Midnight of horolog day value. */
	static Timestamp TimeStampFromHorolog(long value, Calendar cal) throws SQLException {
		try {
			return Timestamp.valueOf(HOROLOG_EPOCH.plusDays(value).atStartOfDay());
		} catch (DateTimeException | ArithmeticException e) {
			throw new SQLValidationException("Value out of range for a horolog date: " + value);
		}
	}

	/** Midnight of the date's day in cal's zone. */
	static Timestamp TimestampFromDate(java.sql.Date d, Calendar cal) {
		return Timestamp.valueOf(wallClock(d.getTime(), cal).toLocalDate().atStartOfDay());
	}

	/** The time of day in cal's zone, on 1970-01-01. */
	static Timestamp TimestampFromTime(Time t, int nanos, Calendar cal) {
		LocalTime lt = wallClock(t.getTime(), cal).toLocalTime();
		if (nanos != 0)
			lt = lt.withNano(nanos);
		return Timestamp.valueOf(LocalDateTime.of(POSIX_TIME_DATE, lt));
	}

	/** The timestamp's wall clock in cal's zone; the timestamp itself when cal is null. */
	static Timestamp TimestampNormalize(Timestamp ts, Calendar cal) {
		if (cal == null)
			return ts;
		return Timestamp.valueOf(ts.toInstant().atZone(zone(cal)).toLocalDateTime());
	}

	/**
	 * Parses yyyy-mm-dd[( |T)hh:mm[:ss[.fffffffff]]]; a date alone is midnight. inDefaultZone
	 * true: the result's toString() is the text (cal is not applied). false: the text is the wall
	 * clock in cal's zone. tzoffset is not used.
	 */
	static Timestamp parseTimestampStringToTimestamp(String s, int tzoffset, Calendar cal, boolean inDefaultZone) throws SQLException {
		Matcher m = TIMESTAMP.matcher(s.trim());
		if (!m.matches())
			throw new SQLValidationException("Invalid timestamp: " + s);
		try {
			LocalDateTime ldt = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
					Integer.parseInt(m.group(3)),
					m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
					m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
					m.group(6) == null ? 0 : Integer.parseInt(m.group(6)),
					nanos(m.group(7)));
			if (inDefaultZone || cal == null)
				return Timestamp.valueOf(ldt);
			return Timestamp.from(ldt.atZone(zone(cal)).toInstant());
		} catch (DateTimeException e) {
			throw new SQLValidationException("Invalid timestamp: " + s);
		}
	}

	private static int nanos(String fraction) {
		if (fraction == null || fraction.isEmpty())
			return 0;
		StringBuilder sb = new StringBuilder(fraction);
		while (sb.length() < 9)
			sb.append('0');
		return Integer.parseInt(sb.toString());
	}

	/**
	 * Local midnight (default zone) of the date at the start of s (yyyy-mm-dd, an optional time
	 * part is ignored).
	 */
	static long parseDateStringToTicks(String s) throws SQLException {
		String t = s.trim();
		int blank = t.indexOf(' ') > 0 ? t.indexOf(' ') : t.indexOf('T');
		if (blank > 0)
			t = t.substring(0, blank);
		Matcher m = DATE.matcher(t);
		if (!m.matches())
			throw new SQLValidationException("Invalid date: " + s);
		try {
			LocalDate d = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
			return d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (DateTimeException e) {
			throw new SQLValidationException("Invalid date: " + s);
		}
	}

	/** A number text with its fraction cut off: "12.9" gives 12, "-1.5" gives -1. */
	static long parseLongTruncate(String s) throws SQLException {
		try {
			return new BigDecimal(s.trim()).setScale(0, RoundingMode.DOWN).longValueExact();
		} catch (NumberFormatException | ArithmeticException e) {
			throw new SQLValidationException("Invalid integer: " + s);
		}
	}

	/**
	 * Milliseconds since midnight of hh:mm[:ss[.fff]] with an optional AM/PM, e.g. "01:02:03.250 PM"
	 * gives 13:02:03.250.
	 */
	static long parseTimeString(String s) throws SQLException {
		Matcher m = TIME.matcher(s.trim());
		if (!m.matches())
			throw new SQLValidationException("Invalid time: " + s);
		int h = Integer.parseInt(m.group(1));
		int min = Integer.parseInt(m.group(2));
		int sec = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
		if (m.group(5) != null) {
			if (h < 1 || h > 12)
				throw new SQLValidationException("Invalid time: " + s);
			h = h % 12 + (Character.toUpperCase(m.group(5).charAt(0)) == 'P' ? 12 : 0);
		}
		if (h > 23 || min > 59 || sec > 59)
			throw new SQLValidationException("Invalid time: " + s);
		return ((h * 60L + min) * 60 + sec) * 1000 + nanos(m.group(4)) / 1_000_000;
	}

	/**
	 * Whole seconds since midnight of a time of day t (milliseconds, default zone), seen in cal's
	 * zone.
	 */
	static long NormalizedTime(long t, Calendar cal) {
		if (cal == null)
			return t / 1000;
		Instant instant = LocalDateTime.of(POSIX_TIME_DATE, LocalTime.ofNanoOfDay(t * 1_000_000L))
				.atZone(ZoneId.systemDefault()).toInstant();
		return instant.atZone(zone(cal)).toLocalTime().toSecondOfDay();
	}

	/**
	 * Integer value of a number, boolean or number text; fractions are cut off. Values outside the
	 * int range are refused.
	 */
	static int normalizeToInt(Object value) throws SQLException {
		long l;
		if (value instanceof Integer || value instanceof Short || value instanceof Byte || value instanceof Long)
			l = ((Number) value).longValue();
		else if (value instanceof Boolean)
			l = ((Boolean) value) ? 1 : 0;
		else if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || d < Integer.MIN_VALUE || d >= Integer.MAX_VALUE + 1.0)
				throw new SQLValidationException(value + " out of Integer range");
			l = (long) d;
		} else if (value instanceof BigDecimal)
			l = rangeChecked(((BigDecimal) value).setScale(0, RoundingMode.DOWN).toBigInteger(), value);
		else if (value instanceof BigInteger)
			l = rangeChecked((BigInteger) value, value);
		else if (value instanceof String) {
			String s = ((String) value).trim();
			if (s.equalsIgnoreCase("true"))
				l = 1;
			else if (s.equalsIgnoreCase("false"))
				l = 0;
			else
				l = parseLongTruncate(s);
		} else if (value instanceof Character)
			l = parseLongTruncate(value.toString());
		else
			throw new SQLValidationException(value.getClass().getName() + " input: " + value + " Unsupported type conversion for Integer");
		if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE)
			throw new SQLValidationException(value + " out of Integer range");
		return (int) l;
	}

	private static long rangeChecked(BigInteger bi, Object value) throws SQLException {
		if (bi.bitLength() > 63)
			throw new SQLValidationException(value + " out of Integer range");
		return bi.longValue();
	}

	/** "0A1b" gives {0x0A, 0x1B}; an odd length or a non-hex digit is refused. */
	static byte[] hexStringToByteArray(String hex) throws SQLException {
		if (hex.length() % 2 != 0)
			throw new SQLValidationException("Odd number of hex digits: " + hex);
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new SQLValidationException("Invalid hex digit in: " + hex);
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}
}
