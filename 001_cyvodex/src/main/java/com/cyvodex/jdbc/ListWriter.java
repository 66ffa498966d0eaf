/*
 * Builds a growable byte buffer of length-prefixed, typed list elements and reads such elements
 * back from it. Each plain set overload first reserves room with checkBufferSize, then passes the
 * buffer and the write offset m_iOffset to a DBList encoder and keeps the offset it returns. The
 * validating setters (setBigDecimal, setDouble, setDateH, setTimeH, setTimestamp, setPosix and the
 * like) convert an Object to the target form, check it against caller bounds or class defaults,
 * and then call a plain set overload. Array setters reserve a two-byte header, write each element,
 * and let wrapArray rewrite the header once the total size is known. getBytes and atEnd read with
 * m_lastReadOffset, while getInt and getString advance m_iOffset itself, so a buffer installed by
 * setList is read from position zero.
 */
package com.cyvodex.jdbc;

import com.cyvodex.util.ListUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * One instance is both writer and reader of a single backing array; bytes before m_iOffset are the
 * elements written so far, and anything after it is spare capacity or stale data.
 */
public class ListWriter
{
    /**
     * Starting capacity for the constructors that take no length; larger sizes are reached only
     * through growBuffer.
     */
    private static int CHUNKSIZE = 256;

	static final int LARGE_INITIAL_SIZE = 100000;

    /**
     * Doubled by every growBuffer call, so later growth rounds up to ever larger multiples; it
     * stays a power of two, which the mask in growBuffer depends on.
     */
    private int m_BucketSize = 1024;	// used for allocation always multiple of this
    /**
     * May be longer than the written data, and setList can swap in a caller's array directly.
     */
    byte m_aData[];
    /**
     * Next write position and length of the valid data; getInt and getString also use it as a read
     * cursor and move it forward.
     */
    int m_iOffset = 0;

    /**
     * Read cursor for getBytes and atEnd, kept apart from the write offset; clearList zeroes it,
     * but reset and setList leave it where it was.
     */
    protected int m_lastReadOffset = 0;

    /**
     * Passed to DBList when strings are encoded or decoded and when toString renders the list; the
     * date and time string writers pass null in its place.
     */
    private String m_locale = null;

    /**
     * Forwarded to DBList for String, setFI and setOref values; true unless a
     * ConnectionInformation says otherwise.
     */
    boolean m_isUnicodeServer = true;

    /**
     * When true, set(double) and set(float) use DBList's compact encoders instead of setDouble.
     */
    private boolean m_compactDoubleEnabled = false;

    public static ListWriter createListWriter()
    {
        return new ListWriter();
    }

    /**
     * Starts with CHUNKSIZE bytes and no locale, so string encoding gets a null locale until
     * setLocale is called.
     */
    public ListWriter()
    {
        m_aData = new byte [CHUNKSIZE];
        m_iOffset = 0;
        m_locale = null;
    }

	public ListWriter(String locale)
	{
        m_aData = new byte [CHUNKSIZE];
		m_iOffset = 0;
		m_locale = locale;
	}

	/**
	 * nLen is only the starting capacity; even zero works, because growBuffer sizes the new array
	 * from the bytes needed, not from the current length.
	 */
	public ListWriter(int nLen, String locale)
	{
        m_aData = new byte [nLen];
		m_iOffset = 0;
		m_locale = locale;
	}

	/**
	 * Copies the server locale, Unicode flag and compact-double flag once; later changes to info
	 * are not seen by this writer.
	 */
	ListWriter(int nLen, ConnectionInformation info)
	{
		m_aData = new byte [nLen];
		m_iOffset = 0;
		m_locale = info.serverLocale;
        m_isUnicodeServer = info.isUnicodeServer;
        m_compactDoubleEnabled = info.compactDoubleEnabled;
	}

	/**
	 * Returns the live backing array, not a copy; only the first getLength() bytes are meaningful,
	 * and a later write that grows the buffer leaves a held reference pointing at the old array.
	 */
	public byte[] getBuffer()
	{
		return m_aData;
	}

	/**
	 * The allocated array is kept for reuse; its old bytes stay in place and are overwritten by
	 * the next writes.
	 */
	public void clearList()
	{
		m_iOffset = 0;	// thats all we need to do.
        m_lastReadOffset = 0;
	}

    public int getLength()
	{
		return m_iOffset;
	}

	void setLocale(String locale) { m_locale = locale; }
	String getLocale() { return m_locale; }

    /**
     * Returns true if this list has compact double (4-byte) encoding enabled.
     */
    public boolean isCompactDoubleEnabled()
    {
        return m_compactDoubleEnabled;
    }

    public void setCompactDoubleEnabled(boolean value)
    {
        m_compactDoubleEnabled = value;
    }

    /**
     * Replaces the backing array with BufferUtils.copyByteArray of its first m_iOffset bytes and
     * returns this, so the call can be chained.
     */
    public ListWriter trim()
	{
		m_aData = BufferUtils.copyByteArray(m_aData, 0, m_iOffset);
		return this;
	}

	/**
	 * The argument is relative to m_iOffset. For example, with 250 of 256 bytes used,
	 * checkBufferSize(10) asks growBuffer for room for 260 bytes.
	 */
	void checkBufferSize(int additional)
	{
		if ((m_iOffset + additional) > m_aData.length)
		{
			growBuffer(m_iOffset + additional);
		}
	}

	/**
	 * Takes an absolute end position rather than a count past m_iOffset; stuffRawInt uses it
	 * because it writes at a given offset.
	 */
	void ensureBufferSize(int needed)
	{
		if (needed > m_aData.length)
		{
			growBuffer(needed);
		}
	}

	/**
	 * Copies the other list's raw bytes with no header of their own, so its elements become
	 * elements of this list; set(ListWriter) instead nests them as one byte element.
	 */
	public void append(ListWriter list) throws SQLException
	{
		int len = list.m_iOffset;
		checkBufferSize(len);
		System.arraycopy(list.m_aData, 0, m_aData, m_iOffset, len);
		m_iOffset += len;
	}

	/**
	 * The length comes before the source offset, unlike System.arraycopy.
	 */
	public void append(byte byteArray[], int len, int offset) throws SQLException
	{
		checkBufferSize(len);

		System.arraycopy(byteArray, offset, m_aData, m_iOffset, len);

		m_iOffset += len;
	}

	public void append(byte byteArray[], int len) throws SQLException
	{
		append(byteArray, len, 0);
	}

	public void append(byte byteArray[]) throws SQLException
	{
		append(byteArray, byteArray.length, 0);
	}

    // An overflow in the size computation comes out negative and is rejected
    private void growBuffer(int needed)
    {
        //compute new size
        needed = (needed + (needed >> 4) + m_BucketSize - 1) & ~(m_BucketSize-1);
        //next bigger power of 2
        m_BucketSize *= 2;

        // The new size is the need plus one sixteenth, rounded up to a multiple of the bucket
        // size.
        if (needed < 0)
        {
            throw new RuntimeException("Exceeded maximum amount of memory that can be allocated for a given row.");
        }
        // Worked numbers with a 1024 bucket: a need of 300 gives 300 + 18 + 1023 = 1341, masked
        // down to 1024. The bucket then becomes 2048, so a later need of 1100 gives 1100 + 68 +
        // 2047 = 3215, masked to 2048.
        byte []newBuffer = new byte[needed];
        // Only the written bytes are carried over; whatever lay past m_iOffset in the old array is
        // dropped.
        System.arraycopy(m_aData, 0, newBuffer, 0, m_iOffset);
        m_aData = newBuffer;
    }

    /**
     * A null array writes a null element into the current buffer instead of replacing it. A
     * non-null array becomes the backing buffer, and the cursor goes to zero so that getInt and
     * getString read from its start.
     */
    public void setList(byte byteArray[])
    {
        if (null == byteArray)
        {
            setNull();
            return;
        }

        m_aData = byteArray;
        m_iOffset = 0;
    }

    /**
     * Returns a copy sized exactly to the written bytes, so later writes here do not affect the
     * caller.
     */
    public byte []getData()
    {
        byte []data = new byte[m_iOffset];
        System.arraycopy(m_aData, 0, data, 0, m_iOffset);
        return data;
    }

    /**
     * Unlike clearList, this leaves the getBytes read cursor untouched.
     */
    void reset()
    {
        m_iOffset = 0;
    }

	/**
	 * Decodes the element at m_iOffset and moves m_iOffset past it, so calls must follow the order
	 * of elements in the buffer.
	 */
	int getInt() throws SQLException
	{
		ListItem it = new ListItem(m_aData);
		m_iOffset = DBList.getListElement(m_iOffset, it);

		return DBList.getInt(it);
	}

	/**
	 * Same cursor handling as getInt; the text is decoded with m_locale.
	 */
	String getString() throws SQLException
	{
		ListItem it = new ListItem(m_aData);
		m_iOffset = DBList.getListElement(m_iOffset, it);

		return DBList.getString(it, m_locale);
	}

	/**
	 * The first byte, 2, is the element's whole length counting itself and the type byte, with no
	 * data bytes after them.
	 */
	public void setNull()
	{
		checkBufferSize(2);
		m_aData[m_iOffset++] = 2;
		m_aData[m_iOffset++] = DBList.BYTES;
	}

	/**
	 * A single length byte of 1 with no type byte, so this takes one byte less than setNull.
	 */
	void setFINull() {
		checkBufferSize(1);
		m_aData[m_iOffset++] = 1;
	}

	/**
	 * DBList.setInt chooses how many bytes the value needs; the six-byte reservation covers its
	 * widest form.
	 */
	public void set(int i) throws SQLException
	{
		checkBufferSize(6);	// at most 6 bytes
		m_iOffset = DBList.setInt(m_aData, m_iOffset, i);
	}

    /**
     * A null box writes a null element; otherwise the value takes the primitive int path.
     */
    public void set(Integer value) throws SQLException
    {
        // Check for null
        if (value == null) {
          setNull();
        } else {
          set(value.intValue());
        }
    }

    public void set(Short value) throws SQLException
    {
        // Check for null
        if (value == null) {
          setNull();
        } else {
          set(value.intValue());
        }
    }

	/**
	 * A short takes the same int encoder, and so the same six-byte reservation.
	 */
	public void set(short i) throws SQLException
	{
		checkBufferSize(6);	// at most 6 bytes
		m_iOffset = DBList.setInt(m_aData, m_iOffset, i);
	}

    /**
     * The byte is widened to short and then written through the int encoder, so -5 is stored as
     * the integer -5.
     */
    public final void set(Byte value) throws SQLException
    {
        // Check for null
        if (null == value)
          setNull();
        else
          set((short)value.byteValue());
    }

	/**
	 * Reserves two bytes per character plus the length header and a type byte. For example, "abc"
	 * reserves 6 + 1 + 1 = 8 bytes. An empty string is sized as one data byte. The actual encoding
	 * is left to DBList.setString, which uses m_locale and m_isUnicodeServer.
	 */
	public void set(String s) throws SQLException
	{
        if (s == null)
        {
            setNull();
            return;
        }

        int length = s.length() * 2; //bytes
        if (0 == length)
            length = 1;	// to avoid edge cases
        checkBufferSize(length + getBytesForLength(length) + 1);
        m_iOffset = DBList.setString(m_aData, m_iOffset, s, m_locale, m_isUnicodeServer);
    }

    /**
     * Same sizing and encoding as set(String), except that a null s is not turned into setNull:
     * s.length() throws for it.
     */
    public void setFI(String s) throws SQLException
    {
        int length = s.length() * 2; //bytes
        if (0 == length) {
            length = 1;	// to avoid edge cases
        }
        checkBufferSize(length + getBytesForLength(length) + 1);
        m_iOffset = DBList.setString(m_aData, m_iOffset, s, m_locale, m_isUnicodeServer);
    }

    /**
     * Sized like set(String), but the bytes come from DBList.setOref.
     */
    public void setOref(String s) throws SQLException
    {
        int length = s.length() * 2; //bytes
        if (0 == length) {
            length = 1;	// to avoid edge cases
        }
        checkBufferSize(length + getBytesForLength(length) + 1);
        m_iOffset = DBList.setOref(m_aData, m_iOffset, s, m_locale, m_isUnicodeServer);
    }

	public void set(long l) throws SQLException
	{
		checkBufferSize(10); // 9 for long plus some for type
		m_iOffset = DBList.setLong(m_aData, m_iOffset, l);
	}

    public void set(Long l) throws SQLException
    {
        // Check for null
        if (null == l)
          setNull();
        else
          set(l.longValue());
    }

	/**
	 * Both encoders fit in the ten bytes reserved here, so the flag only chooses the format and
	 * never changes the reservation.
	 */
	public void set(double d) throws SQLException
	{
		checkBufferSize(10); // 9 for double or 5 for float plus some for type

		if (m_compactDoubleEnabled)
		{
			m_iOffset = DBList.setCompactDouble(m_aData, m_iOffset, d);
		}

		else m_iOffset = DBList.setDouble(m_aData, m_iOffset, d);
	}

    public void set(Double d) throws SQLException
    {
        // Check for null
        if (d == null) {
          setNull();
        } else {
          set(d.doubleValue());
        }
    }

	/**
	 * With compact encoding on, the float gets its own encoder and a six-byte reservation.
	 * Otherwise it is widened to double, and because the flag is off, set(double) then takes the
	 * setDouble branch.
	 */
	public void set(float f) throws SQLException
	{
    	if (m_compactDoubleEnabled)
    	{
    		checkBufferSize(6);
    		m_iOffset = DBList.setCompactFloat(m_aData, m_iOffset, f);
    	}
        else
        {
        	double d = f;
        	set(d);
        }
    }

    /**
     * Reserves the data length plus its length header plus a type byte; for example, 300 bytes
     * reserve 300 + 3 + 1. A zero-length array is written by DBList.stuffEmptyString rather than
     * setByteArray.
     */
    public void set(byte b[]) throws SQLException
    {
        if (null == b)
        {
            setNull();
            return;
        }
        int length = b.length;
        checkBufferSize(length + getBytesForLength(length) + 1);
        if (0 == length) {
            m_iOffset = DBList.stuffEmptyString(m_aData,m_iOffset);
        }
        else {
            m_iOffset = DBList.setByteArray(m_aData, m_iOffset, b, length); //data header
        }
    }

  /**
   * Writes the first len bytes of b.
   */
  public void set(byte b[], int len) throws SQLException
  {
    set(b, 0, len);
  }

  /**
   * Copies len bytes starting at offset in b. A null b writes a null element whatever len is.
   */
  public void set(byte b[], int offset, int len) throws SQLException
  {
    if (null == b)
    {
      setNull();
      return;
    }
    checkBufferSize(len + getBytesForLength(len) + 1);
    if (0 == len) {
      m_iOffset = DBList.stuffEmptyString( m_aData, m_iOffset);
    }
    else {
      m_iOffset = DBList.setByteArray( m_aData, m_iOffset, b, offset, len); //data header
    }
  }

  /**
   * Append byte array for a FastInsert
   */
  void appendFI(byte b[], int offset, int len) throws SQLException
  {
    if (null == b)
    {
      setNull();
      return;
    }
    checkBufferSize(len + getBytesForLength(len) + 1);
    // Uses DBList.appendByteArray with no special case for zero length, unlike set(byte[], int,
    // int); the reservation is the same.
    m_iOffset = DBList.appendByteArray(m_aData, m_iOffset, b, offset, len);
  }

	/**
	 * Nests the other list's written bytes as one byte element; getListSizeForLengthTypeData adds
	 * room for its length header and type byte.
	 */
	public void set(ListWriter list)
	{
		if (null == list)
		{
			setNull();
			return;
		}

		checkBufferSize(getListSizeForLengthTypeData(list.m_iOffset));
		m_iOffset = DBList.setByteArray(m_aData, m_iOffset, list.m_aData, list.m_iOffset);
	}

	/**
	 * With noHeader true, the source's MessageHeader bytes are left out and only the rest is
	 * nested; with false it behaves like set(ListWriter).
	 */
	void set(ListWriter list, boolean noHeader)
	{
		if (null == list)
		{
			setNull();
			return;
		}

    if (noHeader) {
      // skip the 14-byte header of the source list
      int lenBuff = list.m_iOffset - MessageHeader.HEADER_SIZE;
      checkBufferSize( getListSizeForLengthTypeData( lenBuff) );
      m_iOffset = DBList.setByteArray(m_aData, m_iOffset, list.m_aData, MessageHeader.HEADER_SIZE, lenBuff );
    }
    else {
      set(list);
    }
	}

	/*
	 * Support for new data types
	 */
	public void set(boolean booleanValue) throws SQLException
	{
		checkBufferSize(4);
		m_iOffset = DBList.setBoolean(m_aData, m_iOffset, booleanValue);
	}

	public void set(BigInteger value) throws SQLException
	{
		checkBufferSize(11);
		m_iOffset = DBList.setBigInteger(m_aData, m_iOffset, value);
	}

	public void set(BigDecimal value) throws SQLException
	{
		checkBufferSize(11);
		m_iOffset = DBList.setBigDecimal(m_aData, m_iOffset, value);
	}

  	public void set(Time value) throws SQLException
  	{
  		set(value, (Calendar)null);
  	}

    /**
     * A null calendar writes Time.toString; otherwise the time is formatted as HH:mm:ss with the
     * caller's calendar set on the formatter. Either way, fractions of a second are not written.
     */
    void set(Time value, Calendar calendar) throws SQLException
    {
        if (null == value)
        {
            setNull();
            return;
        }

        checkBufferSize(10); // at most 9 bytes

        if ( calendar == null )
        {
        	// Date and time strings are written with a null locale and the Unicode flag false,
        	// regardless of this writer's settings.
        	m_iOffset = DBList.setString(m_aData, m_iOffset, value.toString(), null, false);
        }
        else
        {
        	TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("HH:mm:ss");
        	dateFormat.setCalendar(calendar);
			m_iOffset = DBList.setString(m_aData, m_iOffset, dateFormat.format(new Date(value.getTime())), null, false);
        }
    }

	/**
	 * A java.util.Date goes out as Timestamp.toString through set(String). Unlike set(Timestamp),
	 * it therefore uses m_locale and the Unicode flag and skips canonizeTimestampString.
	 */
	public void set(Date value) throws SQLException
	{
		if (null == value)
	      {
	          setNull();
	          return;
	      }

		set(new Timestamp(value.getTime()).toString());
	}

	public void set(java.sql.Date value) throws SQLException
	{
		set(value, (Calendar)null);
	}

    /**
     * Same shape as the Time writer but with a yyyy-MM-dd pattern, and 30 bytes reserved.
     */
    void set(java.sql.Date value, Calendar calendar) throws SQLException
    {
    	if (null == value)
    	{
    	   setNull();
    	   return;
    	}
   		checkBufferSize(30);

   		if ( calendar == null )
   		{
    		m_iOffset = DBList.setString(m_aData, m_iOffset, value.toString(), null, false);
    	}
    	else
    	{
    		TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("yyyy-MM-dd");
    		dateFormat.setCalendar(calendar);
			m_iOffset = DBList.setString(m_aData, m_iOffset, dateFormat.format(new Date(value.getTime())), null, false);
    	}
    }

    public void set(Timestamp value) throws SQLException
    {
    	set(value, (Calendar)null);
	}

    /**
     * A null calendar writes the canonized Timestamp.toString. With a calendar, a formatter is
     * built with or without milliseconds, depending on whether any nanoseconds are set.
     */
    void set(Timestamp value, Calendar calendar) throws SQLException
    {
        if (null == value)
        {
            setNull();
            return;
        }

        checkBufferSize(32); //at most 31 bytes

        if ( calendar == null )
        {
        	// ListUtil.canonizeTimestampString adjusts the text before it is written.
        	m_iOffset = DBList.setString(m_aData, m_iOffset, ListUtil.canonizeTimestampString(value.toString()), null, false);
        }
        else
        {
        	TLSimpleDateFormat dateFormat;

        	// The format doesn't support NANOs yet we attempt to add those later
        	if ( value.getNanos() > 0 )
        	{
                dateFormat = new TLSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        	}
        	else
        	{
                dateFormat = new TLSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }

        	dateFormat.setCalendar(calendar);
    		String sValue = dateFormat.format(value);

    		//we do own formatting if nanos is bigger than 3 digits
    		if ( value.getNanos() > 0 ) {
    			String sOriginalValue = value.toString();
    			// Timestamp.toString gives 19 characters up to the seconds, then a dot and the
    			// fraction without trailing zeros, so more than 23 characters means more than
    			// three fraction digits. For example, nanos 123456000 print as .123456, which
    			// replaces the .SSS part of the calendar-formatted text, while 123000000 prints as
    			// .123 and keeps the formatted milliseconds.
    			if ( sOriginalValue.length() > 23 ) {
    				// Only the fraction digits are taken from toString; the date and time digits
    				// still come from the calendar formatter.
    				int i = sOriginalValue.indexOf('.');
    				String fraction = sOriginalValue.substring(i);

    				i = sValue.indexOf('.');
    				sValue = sValue.substring(0, i);

    				sValue = sValue + fraction;
    			}
    		}

        	m_iOffset = DBList.setString(m_aData, m_iOffset, sValue, null, false);
        }
    }

    void setPosix(Time value) throws SQLException
    {
        setPosix(value, (Calendar) null);
    }

    /**
     * The time's milliseconds and the calendar go to ValidateNFormat.PosixFromTime, with nanos
     * passed as 0 and the last flag true. The java.sql.Date variant passes false. The resulting
     * long is stored with the long encoder.
     */
    void setPosix(Time value, Calendar calendar) throws SQLException
    {
        if (null == value)
        {
          setNull();
          return;
        }

        checkBufferSize(10); // 9 for long plus some for type
        m_iOffset = DBList.setLong(m_aData, m_iOffset,
		ValidateNFormat.PosixFromTime(value.getTime(), 0, calendar, true));
    }

    void setPosix(java.sql.Date value) throws SQLException
    {
        setPosix(value, (Calendar) null);
    }

    void setPosix(java.sql.Date value, Calendar calendar) throws SQLException
    {
        if (null == value)
        {
          setNull();
          return;
        }

        checkBufferSize(10); // 9 for long plus some for type
        m_iOffset = DBList.setLong(m_aData, m_iOffset,
                	ValidateNFormat.PosixFromTime(value.getTime(), 0, calendar, false));
    }

    /**
     * Static form of the java.sql.Date posix write, into a caller's buffer at a given offset.
     * Nothing here checks for null or grows that buffer; the instance setPosix methods reserve ten
     * bytes for the same write.
     */
    public static int setDatePosix(byte buffer[], int offset, java.sql.Date value, Calendar calendar) throws SQLException
    {
        return DBList.setLong(buffer, offset,
                	ValidateNFormat.PosixFromTime(value.getTime(), 0, calendar, false));
    }

    void setPosix(Timestamp value) throws SQLException
    {
    	setPosix(value, (Calendar)null);
    }

    /**
     * Unlike the Time and Date variants, the whole Timestamp goes to
     * ValidateNFormat.PosixFromTimestamp rather than just its milliseconds.
     */
    void setPosix(Timestamp value, Calendar calendar) throws SQLException
    {
        if (null == value)
        {
            setNull();
            return;
        }

        checkBufferSize(10); // 9 for long plus some for type
        m_iOffset = DBList.setLong(m_aData, m_iOffset,
		ValidateNFormat.PosixFromTimestamp(value, calendar));
    }

    public void setH(Time value) throws SQLException
    {
    	setH (value, (Calendar)null);
    }

    /**
     * The time becomes a BigDecimal from ValidateNFormat.TimeHorologFromTime and is written with
     * set(BigDecimal), so a fractional part can be kept.
     */
    void setH(Time value, Calendar calendar) throws SQLException
    {
        if (null == value)
        {
          setNull();
          return;
        }

        //remember we can have up to 9 fractions
        set(ValidateNFormat.TimeHorologFromTime(value, calendar));
    }

    /**
     * Writes the integer from HorologFromTime as text and appends the caller's fraction digits
     * only when they parse to a number above zero. For example, 3600 with "500" gives "3600.500",
     * and with "000" gives "3600". Text that is not a number makes Integer.valueOf throw.
     */
    void setH(Time value, String fractions, Calendar calendar) throws SQLException
    {
        if (null == value)
        {
          setNull();
          return;
        }

        checkBufferSize(10); // 9 for long plus some for type
        String out = Integer.toString(ValidateNFormat.HorologFromTime(value.getTime(), calendar));
        if (Integer.valueOf(fractions).intValue() > 0) {
            out += ".";
            out += fractions;
        }
        m_iOffset = DBList.setString(m_aData, m_iOffset, out, null, false);
    }

    public void setH(java.sql.Date value) throws SQLException
    {
        setH(value, (Calendar)null);
    }

    /**
     * Unlike the other date writers, the date value is stored with the int encoder rather than as
     * a string or a long.
     */
    void setH(java.sql.Date value, Calendar calendar) throws SQLException
    {
      if (null == value)
      {
        setNull();
        return;
      }
		checkBufferSize(10); // 9 for long plus some for type
		// the calendar is not applied to the horolog date
		m_iOffset = DBList.setInt(m_aData, m_iOffset, ValidateNFormat.HorologFromDate(value.getTime(), null, false));
    }

	/**
	 * Writes DBList's undefined marker, with a generous 32-byte reservation.
	 */
	public void setUndefined( ) {
		checkBufferSize(32);
		m_iOffset = DBList.setUndefined(m_aData, m_iOffset);
	}

	/**
	 * Saves a value into the list by its runtime type; no conversions are done,
	 * so unsupported types are rejected.
	 */
	public void setObject(Object value) throws SQLException
	{
		// Null writes a null element. Each branch hands the value to the matching set overload: a
		// Byte goes to set(short), char[] and Character become strings, and java.time values are
		// first turned into their java.sql counterparts.
		if (value == null)
		{
			setNull();
		}
		else if (value instanceof String)
		{
			set((String)value);
		}
		else if (value instanceof Integer)
		{
			set((Integer)value);
		}
		else if (value instanceof Double)
		{
			set((Double)value);
		}
		else if (value instanceof Float)
		{
			set((Float)value);
		}
		else if (value instanceof byte [])
		{
			set((byte [])value);
		}
		else if (value instanceof char [])
		{
			set(new String((char [])value));
		}
		else if (value instanceof ListWriter)
		{
			set((ListWriter)value);
		}
		else if (value instanceof BigDecimal)
		{
			set((BigDecimal)value);
		}
		else if (value instanceof java.sql.Date)
		{
			set((java.sql.Date)value);
		}
		else if (value instanceof java.sql.Time)
		{
			set((java.sql.Time)value);
		}
		else if (value instanceof java.sql.Timestamp)
		{
			set((java.sql.Timestamp)value);
		}
		else if (value instanceof Long)
		{
			set((Long)value);
		}
		else if (value instanceof java.math.BigInteger)
		{
			set((java.math.BigInteger)value);
		}
		else if (value instanceof Byte)
		{
			set((short)((Byte)value).byteValue());
		}
		else if (value instanceof Short)
		{
			set((Short)value);
		}
		else if (value instanceof Character)
		{
			set(value.toString());
		}
		else if (value instanceof Boolean)
		{
			set(((Boolean) value).booleanValue());
		}
		else if (value instanceof LocalDateTime)
		{
			set(java.sql.Timestamp.valueOf((LocalDateTime) value));
		}
		else if (value instanceof LocalDate)
		{
			set(java.sql.Date.valueOf((LocalDate) value));
		}
		else if (value instanceof LocalTime)
		{
			set(java.sql.Time.valueOf((LocalTime) value));
		}
		else
		{
			// Anything else, such as a plain java.util.Date or a UUID, is refused with SQLState
			// S1003.
			throw new SQLException("Type out of range: " + value.getClass().getName(), "S1003");
		}
	}

	void setBigDecimal(Object value, Integer userScale, BigDecimal min, BigDecimal max, int scale) throws SQLException
	{
		try
		{
			// Every accepted input type ends up as one BigDecimal, bd, which the bounds and scale
			// steps below work on.
			BigDecimal bd = null;

			// Double and Float go through new BigDecimal(double), which keeps the exact binary
			// value; for example, 0.1 becomes
			// 0.1000000000000000055511151231257827021181583404541015625 before any scaling.
			if (value instanceof String)
	      		bd = new BigDecimal((String) value);
			else if (value instanceof BigDecimal)
				bd = (BigDecimal) value;
			else if (value instanceof BigInteger)
				bd = new BigDecimal((BigInteger) value);
			else if (value instanceof Double)
	      		bd = new BigDecimal((Double) value);
			else if (value instanceof Float)
	      		bd = new BigDecimal((Float) value);
			else if (value instanceof Long)
	      		bd = new BigDecimal((Long) value);
			else if (value instanceof Integer)
	      		bd = new BigDecimal((Integer) value);
			else if (value instanceof Byte)
	      		bd = new BigDecimal((Byte) value);
			else if (value instanceof Short)
	      		bd = new BigDecimal((Short) value);
			else if (value instanceof Boolean)
			{
				// A Boolean maps to 1 or 0.
				if ((boolean)value) {
	      		bd = new BigDecimal(1);
				}
				else {
					bd = new BigDecimal(0);
				}
			}
			else
	      		throw new SQLValidationException(value.getClass().getName() +
	          		" input: " + value.toString() + " Unsupported type conversion for BigDecimal");

			// compareTo returns 1 when min is larger, so this rejects values below min; a null
			// bound is skipped.
			if (min != null && min.compareTo(bd) == 1)
				throw new SQLValidationException(value.getClass().getName() +
          			" input: " + value.toString() + " (BigDecimal: " + bd + ") < MIN (" + min + ")");

			// compareTo returns -1 when max is smaller, so this rejects values above max.
			if (max != null && max.compareTo(bd) == -1)
				throw new SQLValidationException(value.getClass().getName() +
          			" input: " + value.toString() + " (BigDecimal: " + bd + ") > MAX (" + max + ")");

      // A user scale below the column scale truncates; a value already at the column scale is kept;
      // anything else is rounded to the column scale.
      if (userScale != null && userScale < scale) {
        set(bd.setScale(userScale, RoundingMode.DOWN));
      } else if (bd.scale() == scale) {
        set(bd);
      } else {
        set(bd.setScale(scale, RoundingMode.HALF_UP));
      }

			// Worked numbers for a column scale of 2: with userScale 1, 3.456 is stored as 3.4;
			// 3.45 is stored unchanged; with no userScale, 3.456 is rounded to 3.46 and 3.4 is
			// rescaled to 3.40.
			return;
		}
		catch(SQLValidationException e)
		{
			// Validation errors pass through unchanged. Any other failure, such as a
			// NumberFormatException from a malformed numeric string, is rewrapped below with the
			// value's class name.
			throw e;
		}
		catch(Exception ex)
		{
			throw new SQLValidationException("Type not valid for BigDecimal conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
		}
	}

	void setBinary(Object value, int precision, int truncate) throws SQLException
	{
		try
		{
			byte[] bt = null;
			if (value instanceof String)
			{
				String stemp = (String)value;
				// Text without the 0x prefix is stored as a string and checked by character count
				// against precision, whatever truncate is.
				if (!stemp.startsWith("0x"))
				{
					if (stemp.length() > precision)
					{
						throw new SQLValidationException("Truncation (binary precision: " + precision + " length: " + stemp.length());
					}
					set(stemp);
					return;
				}
				else
				{
					// The text after the 0x prefix is turned into bytes by
					// ValidateNFormat.hexStringToByteArray, and those bytes are then checked below
					// like a byte[] value.
					bt = ValidateNFormat.hexStringToByteArray(stemp.substring(2));
				}
			}
			else if ( value instanceof byte[])
			{
				bt = (byte[])value;
			}
			else
				throw new SQLValidationException("Unsupported type conversion for Byte[]");

			// A truncate value of 2 stores the bytes with no length check. Any other value rejects
			// arrays longer than precision rather than cutting them.
			if (truncate == 2)
			{
				set(bt);
			}
			else
			{
				if (bt.length > precision)
					throw new SQLValidationException("Truncation (binary precision: " + precision + " length: " + bt.length);
				else
					set(bt);
			}

			return;
		}
		catch(SQLValidationException e)
		{
			throw e;
		}
		catch(Exception ex)
		{
			throw new SQLValidationException("Type not valid for binary conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
		}
	}

	void setDouble(Object value, Double min, Double max) throws SQLException
	{
    	try
    	{
    		double db;
      		if (value instanceof Double) {
        		db = ((Double)value).doubleValue();
      		} else if (value instanceof String) {
      			// A malformed string makes Double.parseDouble throw NumberFormatException, which
      			// is rewrapped below.
      			db = Double.parseDouble((String)value);
      		} else if (value instanceof BigDecimal) {
      			db = ((BigDecimal) value).doubleValue();
      		} else if (value instanceof BigInteger) {
      			db = ((BigInteger) value).doubleValue();
      		} else if (value instanceof Float) {
        		db = ((Float)value).doubleValue();
      		} else if (value instanceof Long) {
        		db = ((Long)value).doubleValue();
      		} else if (value instanceof Integer) {
        		db = ((Integer)value).doubleValue();
      		} else if (value instanceof Short) {
        		db = ((Short)value).doubleValue();
      		} else if (value instanceof Byte) {
        		db = ((Byte)value).doubleValue();
      		} else if (value instanceof Boolean) {
    			if ((boolean)value) {
    				db = 1;
				}
				else {
					db = 0;
				}
			} else {
        		throw new SQLValidationException(value.getClass().getName() +
          			" input: " + value.toString() + " Unsupported type conversion for Double");
      		}

		    // NaN compares false against both bounds, so it gets past these checks and reaches
		    // set(double).
		    if (min != null && db < min)
		        throw new SQLValidationException(value.getClass().getName() +
		 	         " input: " + value.toString() + " (Double: " + db + ") < MIN (" + min + ")");

		    if (max != null && db > max)
		        throw new SQLValidationException(value.getClass().getName() +
		   	         " input: " + value.toString() + " (Double: " + db + ") > MAX (" + max + ")");

      		set(db);
    	}
    	catch(SQLException e)
    	{
    		throw e;
    	}
    	catch(Exception ex)
    	{
    		throw new SQLValidationException("Type out of range for Double conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
    	}
	}

	void setBit(Object value) throws SQLException
	{
    	try
    	{
			// ValidateNFormat.normalizeToInt does the type conversion, and only 0 or 1 get past
			// the two checks that follow.
			int outInt = ValidateNFormat.normalizeToInt(value);
			if (outInt < 0)
				throw new SQLValidationException(value.getClass().getName() + " input: " + value.toString() + " (Bit: " + outInt + ") < MIN (0)");

			if (outInt > 1)
				throw new SQLValidationException(value.getClass().getName() + " input: " + value.toString() + " (Bit: " + outInt + ") > MAX (1)");

			set(outInt);
    	}
    	catch(SQLValidationException e)
    	{
    		throw e;
    	}
    	catch(Exception ex)
    	{
    		throw new SQLValidationException("Type out of range for Bit conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
    	}
	}

	void setByte(Object value, Long min, Long max) throws SQLException
	{
    	try
    	{
			int outInt = ValidateNFormat.normalizeToInt(value);

			// The caller's bounds are tested before the fixed -128 to 127 range, so 200 with a max
			// of 100 is reported against 100 rather than 127.
			if (min != null && outInt < min.intValue())
				throw new SQLValidationException(value.getClass().getName() + " input: " + value.toString() + " (TinyInt: " + outInt + ") < MIN (" + min + ")");

			if (outInt < -128)
				throw new SQLValidationException(value.getClass().getName() + " input: " + value.toString() + " (TinyInt: " + outInt + ") < MIN (" + -128 + ")");

			if (max != null && outInt > max.intValue())
				throw new SQLValidationException(value.getClass().getName() + " input: " + value.toString() + " (TinyInt: " + outInt + ") > MAX (" + max + ")");

			if (outInt > 127)
				throw new SQLValidationException(value.getClass().getName() + " input: " + value.toString() + " (TinyInt: " + outInt + ") > MAX (" + 127 + ")");

			set(outInt);
    	}
    	catch(SQLValidationException e)
    	{
    		throw e;
    	}
    	catch(Exception ex)
    	{
    		throw new SQLValidationException("Type out of range for TinyInt conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
    	}
	}

	void setShort(Object value, Long min, Long max) throws SQLException
	{
    	try
    	{
			// Here the fixed short range is tested first and the caller's bounds second, the
			// opposite order from setByte.
			int outInt = ValidateNFormat.normalizeToInt(value);

			if (outInt < Short.MIN_VALUE || outInt > Short.MAX_VALUE)
				throw new SQLValidationException("(" + value.getClass().getName() + ": " + outInt + ") out of Short range)");

			if (min != null && outInt < min.intValue())
				throw new SQLValidationException(value.getClass().getName() + " input: " + value.toString() + " (SmallInt: " + outInt + ") < MIN (" + min + ")");

			if (max != null && outInt > max.intValue())
				throw new SQLValidationException(value.getClass().getName() + " input: " + value.toString() + " (SmallInt: " + outInt + ") > MAX (" + max + ")");

			set(outInt);
    	}
    	catch(SQLValidationException e)
    	{
    		throw e;
    	}
    	catch(Exception ex)
    	{
    		throw new SQLValidationException("Type out of range for SmallInt conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
    	}
	}

	void setInt(Object value, Long min, Long max) throws SQLException
	{
    	try
    	{
			// The caller's min and max are compared after both are narrowed with intValue().
			int outInt = ValidateNFormat.normalizeToInt(value);

			if (min != null && outInt < min.intValue())
				throw new SQLValidationException(value.getClass().getName() + " input: " + value.toString() + " (Integer: " + outInt + ") < MIN (" + min + ")");

			if (outInt < Integer.MIN_VALUE)
				throw new SQLValidationException(value.getClass().getName() + " input: " + value.toString() + " (Integer: " + outInt + ") < MIN (" + Integer.MIN_VALUE + ")");

			if (max != null && outInt > max.intValue())
				throw new SQLValidationException(value.getClass().getName() + " input: " + value.toString() + " (Integer: " + outInt + ") > MAX (" + max + ")");

			if (outInt > Integer.MAX_VALUE)
				throw new SQLValidationException(value.getClass().getName() + " input: " + value.toString() + " (Integer: " + outInt + ") < MAX (" + Integer.MAX_VALUE + ")");

			set(outInt);
    	}
    	catch(SQLValidationException e)
    	{
    		throw e;
    	}
    	catch(Exception ex)
    	{
    		throw new SQLValidationException("Type out of range for Integer conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
    	}
	}

	void setLong(Object value, Long min, Long max) throws SQLException
	{
    	try
    	{
      		long outLong;
			// Each branch produces one long, outLong, which the bounds checks below test before it
			// is written with set(long).
			if (value instanceof Long)
				outLong = ((Long) value).longValue();
			else if (value instanceof String)
				outLong = ValidateNFormat.parseLongTruncate((String)value);
			else if (value instanceof BigDecimal)
			{
				// The fraction is cut toward zero, so 12.9 becomes 12 and -12.9 becomes -12.
				BigDecimal bd = ((BigDecimal)value).setScale(0, RoundingMode.DOWN);
				outLong = bd.longValue();

				// longValue silently keeps only the low 64 bits, so converting back and comparing
				// detects values beyond the long range, such as 1E+19, and rejects them.
				if (new BigDecimal(outLong).compareTo(bd) != 0)
					throw new SQLValidationException("(" + value.getClass().getName() + ": " + outLong + ") out of Long range)");
			}
			else if (value instanceof BigInteger)
			{
				outLong = ((BigInteger)value).longValue();
				// Same round-trip test for BigInteger: a value whose low 64 bits do not equal the
				// whole number is rejected.
				if (new BigInteger(Long.valueOf(outLong).toString()).compareTo((BigInteger)value)!=0)
					throw new SQLValidationException("(" + value.getClass().getName() + ": " + outLong + ") out of Long range)");
			}
			else if (value instanceof Double)
				outLong = ((Double)value).longValue();
			else if (value instanceof Float)
				outLong = ((Float)value).longValue();
			else if (value instanceof Integer)
				outLong = ((Integer)value).longValue();
			else if (value instanceof Short)
				outLong = ((Short)value).longValue();
			else if (value instanceof Byte)
				outLong = ((Byte)value).longValue();
			else if (value instanceof Boolean)
			{
				if ((boolean)value) {
	      		outLong = 1;
				}
				else {
					outLong = 0;
				}
			}
			else
	      		throw new SQLValidationException(value.getClass().getName() +
          			" input: " + value.toString() + " Unsupported type conversion for Long");

			// With these null-tolerant bounds, a call with no min and no max accepts any long the
			// conversion produced.
			if (min != null && outLong < min)
				throw new SQLValidationException(value.getClass().getName() +
          			" input: " + value.toString() + " (BigInt: " + outLong + ") < MIN (" + min + ")");

			if (max != null && outLong > max)
				throw new SQLValidationException(value.getClass().getName() +
          			" input: " + value.toString() + " (BigInt: " + outLong + ") > MAX (" + max + ")");

			set(outLong);
    	}
    	catch(SQLValidationException e)
    	{
    		throw e;
    	}
    	catch(Exception ex)
    	{
    		throw new SQLValidationException("Type out of range for BigInt conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
    	}
	}

    /**
     * A null UUID writes a null element; any other goes through setGUID.
     */
    public void set(java.util.UUID value) throws SQLException
    {
        if (value == null)
            setNull();
        else
            setGUID(value);
    }

	void setGUID(Object value) throws SQLException
	{
    	String str = value.toString();

		// This check sits outside the try block, so its exception reaches the caller as is,
		// without the wrapping message.
		if (str.length() != 36)
			throw new SQLValidationException("String length not 36 for GUID, only: " + str.length());

    	try
    	{
    		// The value is written as UUID.toString of the parsed result, which uses lowercase
    		// hex, so an uppercase GUID string is stored in lowercase.
    		UUID v = UUID.fromString(str);
      		set(v.toString());
    	}
    	catch(Exception ex)
    	{
    		throw new SQLValidationException("Format not valid for GUID conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
    	}
	}

	void setString(Object value, int precision, Long minLength, int truncate) throws SQLException
	{
    	try
    	{
			String str = value.toString();
			// A truncate value of 2 writes the text with no length checks. Otherwise, minLength is
			// enforced, and overlong text is rejected when truncate is 0 and cut to precision for
			// any other value. For example, "abcdefg" with precision 5 and truncate 1 is stored as
			// "abcde".
			if (truncate == 2)
			{
				set(str);
			}
			else
			{
				// The error message quotes at most the first 10 characters of the value.
				if (minLength != null && str.length() < minLength.intValue())
					throw new SQLValidationException("Varchar too small ( Value: '" + str.substring(0, str.length() > 10? 10:str.length()) + " ...' Length: " + str.length() + ") minlen: (" + minLength + ")");

				if (str.length() > precision)
				{
					if (truncate == 0)
						throw new SQLValidationException("Truncation (Varchar Value: '" + str.substring(0, str.length() > 10? 10:str.length()) + " ...' Length: " + str.length() + ") > maxlen:  (" + precision + ")");

					set(str.substring(0, precision));
				}
				else
				{
					set(str);
				}
			}
    	}
    	catch(SQLValidationException e)
    	{
    		throw e;
    	}
    	catch(Exception ex)
    	{
    		throw new SQLValidationException("Type not valid for varchar conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
    	}
	}

    /**
     * Same rules as setString, but the writes go through setFI.
     */
    void setFIString(Object value, int precision, Long minLength, int truncate) throws SQLException {
        try {
            String str = value.toString();
            if (truncate == 2) {
                setFI(str);
            } else {
                if (minLength != null && str.length() < minLength.intValue()) {
                    throw new SQLValidationException("Varchar too small ( Value: '" + str.substring(0, str.length() > 10 ? 10 : str.length()) + "...' Length: " + str.length() + ") minlen: (" + minLength + ")");
                }

                if (str.length() > precision) {
                    if (truncate == 0) {
                        throw new SQLValidationException("Truncation (Varchar Value: '" + str.substring(0, str.length() > 10 ? 10 : str.length()) + "...' Length: " + str.length() + ") > maxlen:  (" + precision + ")");
                    }

                    setFI(str.substring(0, precision));
                } else {
                    setFI(str);
                }
            }
        } catch (SQLValidationException e) {
            throw e;
        } catch (Exception ex) {
            throw new SQLValidationException("Type not valid for varchar conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
        }
    }

	/**
	 * Default date bounds for setDateH, used only when the caller passes no min or max.
	 */
	static long DATE_MAXVAL = 2980013;
	static long DATE_MINVAL = -672045;

	/**
	 * Fixed lower and upper bounds for setTimeH; unlike the date defaults, these apply in addition
	 * to any caller bounds.
	 */
	static BigDecimal TIME_MAXVAL = new BigDecimal("86399.999999999");
	static BigDecimal TIME_MINVAL = new BigDecimal(0);

	/**
	 * Default timestamp bounds for setTimestamp, skipped when tzoffset is 2. A value equal to the
	 * minimum passes, while a value equal to the maximum is rejected.
	 */
	static Timestamp TIMESTAMP_MAXVAL = new Timestamp(253402318800000L);
	static Timestamp TIMESTAMP_MINVAL = new Timestamp(-4070890800000L);

	/**
	 * Default posix bounds, used when the caller gives none; setPosix also applies a separate
	 * range check to each value.
	 */
	static long POSIX_MAXVAL = 1406323805406846975L;
	static long POSIX_MINVAL = -6979664624441081856L;

	void setDateH(Object value, Calendar cal, Long min, Long max) throws SQLException
	{
    	try
    	{
			long lv;
      		// Every branch sets lv, the value that is finally written with set(long) after the
      		// bounds checks.
      		if (value instanceof String)
      		{
      			String st = (String) value;
      			try
	      		{
	      			// A string is first parsed as a date and converted with the calendar. Text the
	      			// date parser rejects is tried as a plain number. If both fail, the result is
	      			// "Invalid Date" with no detail.
	      			lv = ValidateNFormat.HorologFromDate(ValidateNFormat.parseDateStringToTicks(st), cal, true);
	      		}
	      		catch (Exception ex)
	      		{
	      			try
					{
			      		lv = ValidateNFormat.parseLongTruncate(st);
	      			}
	      			catch (Exception ex1)
	      			{
	      				throw new SQLValidationException("Invalid Date");
	      			}
      			}
      		}
			else if ( value instanceof java.sql.Date)
			{
				// java.sql.Date and Timestamp both go through HorologFromDate, with the last flag
				// false where the string path passes true.
				lv = ValidateNFormat.HorologFromDate(((java.sql.Date) value).getTime(), cal, false);
			}
			else if ( value instanceof Timestamp)
			{
				lv = ValidateNFormat.HorologFromDate(((Timestamp) value).getTime(), cal, false);
			}
			else if (value instanceof BigDecimal)		//number columns can come as these
				lv = ((BigDecimal) value).longValue();
			else if (value instanceof BigInteger)
				lv = ((BigInteger) value).longValue();
      		else if (value instanceof Long)
	      		lv = ((Long) value).longValue();
      		else if (value instanceof Double)
				lv = ((Double)value).longValue();
			else if (value instanceof Float)
				lv = ((Float)value).longValue();
			else if (value instanceof Integer)
				lv = ((Integer)value).longValue();
			else if (value instanceof Short)
				lv = ((Short)value).longValue();
			else if (value instanceof Byte)
				lv = ((Byte)value).longValue();
			else if (value instanceof Boolean)
				lv = ((Boolean)value).booleanValue() ? 1 : 0;
			else
	      		throw new SQLValidationException(value.getClass().getName() +
          				" input: " + value.toString() + " Unsupported type conversion for Date");
			// A caller's min replaces DATE_MINVAL rather than adding to it, so a min below
			// DATE_MINVAL widens the accepted range.
			if (min != null)
			{
				if (lv < min)
					throw new SQLValidationException(value.getClass().getName() +
          					" input: " + value.toString() + " (Date: " + lv + ") < MIN (" + min + ")");
			}
			else
			{
				if (lv < DATE_MINVAL)
					throw new SQLValidationException(value.getClass().getName() +
          					" input: " + value.toString() + " (Date: " + lv + ") < DATE_MINVAL (" + DATE_MINVAL + ")");
			}
			// The same replacement rule holds for max and DATE_MAXVAL.
			if (max != null)
			{
				if (lv > max)
					throw new SQLValidationException(value.getClass().getName() +
          					" input: " + value.toString() + " (Date: " + lv + ") > MAX (" + max + ")");
			}
			else if (lv > DATE_MAXVAL)
				throw new SQLValidationException(value.getClass().getName() +
          					" input: " + value.toString() + " (Date: " + lv + ") > DATE_MAXVAL (" + DATE_MAXVAL + ")");
			set(lv);
    	}
    	catch(SQLValidationException e)
    	{
    		throw e;
    	}
    	catch(Exception ex)
    	{
    		throw new SQLValidationException("Type out of range for Date conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
    	}
	}

	void setTimeH(Object value, Calendar cal, BigDecimal min, BigDecimal max, int scale) throws SQLException {
		BigDecimal bdt = null;

		// Every branch yields a BigDecimal. A Double is cut to the column scale, or to 9 digits
		// when scale is -1, and trailing zeros are stripped, so 0.1 becomes 0.1 rather than its
		// long binary expansion. A Float keeps its exact binary expansion.
		try {
			if (value instanceof String) {
				String st = (String) value;
				if (st.contains(":")) { // a time string is converted to seconds, keeping any fraction digits
					long hlog = ValidateNFormat.NormalizedTime(ValidateNFormat
							.parseTimeString(st), cal);
					// Only digits and dots are kept from the fraction part, so a time such as
					// hh:mm:ss.250 followed by a letter becomes the normalized whole seconds
					// followed by .250.
					if (st.indexOf(".") > 0) {
						st = Long.toString(hlog) + st.substring(st.indexOf("."))
								.replaceAll("[^.0-9]", "");
					} else {
						st = Long.toString(hlog);
					}
				}
				// Text without a colon must already be a decimal number such as 3600.5, or
				// BigDecimal throws and the error is rewrapped below.
				bdt = new BigDecimal(st);
			}
			else if (value instanceof Time)
				bdt = ValidateNFormat.TimeHorologFromTime((Time) value, cal);
			else if (value instanceof java.sql.Timestamp)
				bdt = ValidateNFormat.TimeHorologFromTimestamp((Timestamp) value, cal);
			else if (value instanceof BigDecimal)
				bdt = (BigDecimal) value;
			else if (value instanceof BigInteger)
				bdt = new BigDecimal((BigInteger) value);
			else if (value instanceof Double)
				bdt = new BigDecimal(((Double)value).doubleValue()).setScale(scale == -1 ? 9 : scale, RoundingMode.DOWN).stripTrailingZeros();
			else if (value instanceof Float)
				bdt = new BigDecimal((Float)value);
			else if (value instanceof Long)
				bdt = new BigDecimal((Long) value);
			else if (value instanceof Integer)
				bdt = new BigDecimal((Integer)value);
			else if (value instanceof Short)
				bdt = new BigDecimal((Short)value);
			else if (value instanceof Byte)
				bdt = new BigDecimal((Byte)value);
			else if (value instanceof Boolean)
				bdt = ((Boolean)value).booleanValue() ? new BigDecimal(1) : new BigDecimal(0);
			else
				throw new SQLValidationException(value.getClass().getName() +
						" input: " + value.toString() + " Unsupported type conversion for Time");

			// Both the fixed TIME bounds and any caller bound must hold; the message names the
			// caller's bound when one was given.
			if (TIME_MINVAL.compareTo(bdt) == 1 || (min != null && min.compareTo(bdt) == 1))
				throw new SQLValidationException(value.getClass().getName() +
						" input: " + value.toString() + " (Time: " + bdt + ") < MIN (" + (min != null ? min : TIME_MINVAL) + ")");

			if (TIME_MAXVAL.compareTo(bdt) == -1 || (max != null && max.compareTo(bdt) == -1))
				throw new SQLValidationException(value.getClass().getName() +
						" input: " + value.toString() + " (Time: " + bdt + ") > MAX (" + (max != null ? max : TIME_MAXVAL) + ")");

			// A non-negative scale rounds half up, so 10.5 at scale 0 becomes 11; a negative scale
			// stores the value as converted.
			if (scale >= 0) {
				set(bdt.setScale(scale, RoundingMode.HALF_UP));
			} else {
				set(bdt);
			}
		} catch (SQLValidationException e) {
			throw e;
		} catch (Exception ex) {
			throw new SQLValidationException("Type out of range for Time conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
		}
	}

	void setTimestamp(Object value, Calendar cal, Timestamp min, Timestamp max, int tzoffset) throws SQLException
	{
		Timestamp ts = null;

    	try
    	{
      		if (value instanceof String)
      		{
  				// A string is parsed with tzoffset and the calendar. Numeric inputs below are
  				// treated as horolog values and go through TimeStampFromHorolog after truncation
  				// to long.
  				ts = ValidateNFormat.parseTimestampStringToTimestamp((String) value, tzoffset, cal, true);
      		}
			else if ( value instanceof Timestamp)
			{
				// An existing Timestamp is still passed through TimestampNormalize with the
				// calendar before the range checks.
				ts = ValidateNFormat.TimestampNormalize((Timestamp)value, cal);
			}
			else if ( value instanceof java.sql.Date)
			{
				ts = ValidateNFormat.TimestampFromDate((java.sql.Date)value, cal);
			}
			else if ( value instanceof Time)
				ts = ValidateNFormat.TimestampFromTime((Time)value, 0, cal);
      		else if (value instanceof Long)
				ts = ValidateNFormat.TimeStampFromHorolog((Long)value, cal);
			else if (value instanceof BigInteger)
				ts = ValidateNFormat.TimeStampFromHorolog(((BigInteger) value).longValue(), cal);
			else if (value instanceof Double)
				ts = ValidateNFormat.TimeStampFromHorolog(((Double)value).longValue(), cal);
			else if (value instanceof Float)
				ts = ValidateNFormat.TimeStampFromHorolog(((Float)value).longValue(), cal);
			else if (value instanceof Integer)
				ts = ValidateNFormat.TimeStampFromHorolog(((Integer)value).longValue(), cal);
			else if (value instanceof Short)
				ts = ValidateNFormat.TimeStampFromHorolog(((Short)value).longValue(), cal);
			else if (value instanceof Byte)
				ts = ValidateNFormat.TimeStampFromHorolog(((Byte)value).longValue(), cal);
			else if (value instanceof Boolean)
				ts = ValidateNFormat.TimeStampFromHorolog((((Boolean)value).booleanValue() ? 1 : 0), cal);
			else
	      		throw new SQLValidationException(value.getClass().getName() +
          				" input: " + value.toString() + " Unsupported type conversion for Timestamp");

			// A caller's min replaces the default lower bound; without one, the default applies
			// unless tzoffset is 2.
			if (min != null)
			{
				if (min.compareTo(ts) == 1)
					throw new SQLValidationException(value.getClass().getName() +
          					" input: " + value.toString() + " (TimeStamp: " + ts + ") < MIN (" + min + ")");
			}
			else if (((tzoffset != 2) && (TIMESTAMP_MINVAL.compareTo(ts) == 1)))
				throw new SQLValidationException(value.getClass().getName() +
          					" input: " + value.toString() + " (TimeStamp: " + ts + ") < TIMESTAMP_MINVAL (" + TIMESTAMP_MINVAL.toString() + ")");
			if (max != null)
			{
				if (max.compareTo(ts) == -1)
					throw new SQLValidationException(value.getClass().getName() +
          					" input: " + value.toString() + " (TimeStamp: " + ts + ") > MAX (" + max + ")");
			}
			else if ((tzoffset != 2) && TIMESTAMP_MAXVAL.compareTo(ts) <= 0){
				// This default upper check uses <= 0, so a timestamp exactly equal to
				// TIMESTAMP_MAXVAL is refused.
				throw new SQLValidationException(value.getClass().getName() +
	      					" input: " + value.toString() + " (TimeStamp: " + ts + ") < TIMESTAMP_MAXVAL (" + TIMESTAMP_MAXVAL.toString() + ")");
			}
			set(ts);
    	}
    	catch(SQLValidationException e)
    	{
    		throw e;
    	}
    	catch(Exception ex)
    	{
    		throw new SQLValidationException("Type out of range for Timestamp conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
    	}
	}

	void setPosix(Object value, Calendar cal, Long min, Long max, int tzoffset) throws SQLException
	{
    	try
    	{
			long lv = 0;
      		if (value instanceof String)
      		{
  				// Any failure while parsing a string, including one from the conversion, becomes a
  				// single "Invalid Posix string value" error.
  				try
	      		{
  					// The string is parsed with the last flag false, and its nanoseconds are
  					// passed on to PosixFromTime.
  					Timestamp ts = ValidateNFormat.parseTimestampStringToTimestamp((String)value, tzoffset, cal, false);
      				lv = ValidateNFormat.PosixFromTime(ts.getTime(), ts.getNanos(), cal, false);
	      		}
	      		catch (Exception ex)
	      		{
	      			throw new SQLValidationException("Invalid Posix string value: " + value);
      			}
      		}
			else if ( value instanceof java.sql.Date)
			{
				lv = ValidateNFormat.PosixFromTime(((java.sql.Date) value).getTime(), 0, cal, false);
			}
			else if ( value instanceof Time)
				lv = ValidateNFormat.PosixFromTime(((Time)value).getTime(), 0, cal, true);
			else if ( value instanceof Timestamp)
			{
				Timestamp ts = (Timestamp)value;
				lv = ValidateNFormat.PosixFromTime(ts.getTime(), ts.getNanos(), cal, false);
			}
			else if (value instanceof BigDecimal)
      			lv = ValidateNFormat.PosixIfHorologValue(((BigDecimal) value).longValue());
			else if (value instanceof BigInteger)
      			lv = ValidateNFormat.PosixIfHorologValue(((BigInteger) value).longValue());
			else if (value instanceof Long)
      			lv = ValidateNFormat.PosixIfHorologValue((Long) value);
			else if (value instanceof Double)
    			lv = ValidateNFormat.PosixIfHorologValue(((Double)value).longValue());
			else if (value instanceof Float)
				lv = ValidateNFormat.PosixIfHorologValue(((Float)value).longValue());
			else if (value instanceof Integer)
				lv = ValidateNFormat.PosixIfHorologValue(((Integer)value).longValue());
			else if (value instanceof Short)
				lv = ValidateNFormat.PosixIfHorologValue(((Short)value).longValue());
			else if (value instanceof Byte)
				lv = ValidateNFormat.PosixIfHorologValue(((Byte)value).longValue());
			else if (value instanceof Boolean)
				lv = ValidateNFormat.PosixIfHorologValue((((Boolean)value).booleanValue() ? 1 : 0));
			else
	      		throw new SQLValidationException("Unsupported type conversion for Posix");
			// As with dates, caller bounds replace the POSIX defaults instead of narrowing them.
			if (min != null)
			{
				if (lv < min)
					throw new SQLValidationException(value.getClass().getName() +
          					" input: " + value.toString() + " (Posix: " + lv + ") < MIN (" + min + ")");
			}
			else if (lv < POSIX_MINVAL)
				throw new SQLValidationException(value.getClass().getName() +
          					" input: " + value.toString() + " (Posix: " + lv + ") < MIN (" + POSIX_MINVAL + ")");
			if (max != null)
			{
				if (lv > max)
					throw new SQLValidationException(value.getClass().getName() +
          					" input: " + value.toString() + " (Posix: " + lv + ") > MAX (" + max + ")");
			}
			else if (lv > POSIX_MAXVAL)
				throw new SQLValidationException(value.getClass().getName()  +
        					" value: " + value.toString() + " (Posix: " + lv + ") > MAX (" + POSIX_MAXVAL + ")");
			// This range check applies whatever bounds were given. Non-negative values below
			// 0x1000000000000000, such as 5, are rejected, and so are negative values above
			// -0x6000000000000001, such as -1.
			if (lv >= 0)
			{
				if (lv < 0x1000000000000000L)
					throw new SQLValidationException(value.getClass().getName() +
          					" input: " + value.toString() + " (Posix value out of range!)");
			}
			else if (lv > -0x6000000000000001L)
				throw new SQLValidationException(value.getClass().getName() +
       					" input: " + value.toString() + " (Posix value out of range!)");
			set(lv);
    	}
    	catch(SQLValidationException e)
    	{
    		throw e;
    	}
    	catch(Exception ex)
    	{
    		throw new SQLValidationException("Type out of range for Posix conversion: " + value.getClass().getName() + "\n" + value.toString() + "\n" + ex.getMessage());
    	}
	}

	// Writes the length/type header of an array whose elements start two bytes after originalOffset
	private void wrapArray(int originalOffset) {
		// byteLen counts the two reserved header bytes plus every element written since then.
		int byteLen = m_iOffset - originalOffset;
		// Up to 255 bytes in total, the two reserved bytes become a single length byte (the total
		// itself) and the type byte, and nothing has to move.
		if (byteLen <= 0xff) {
			m_aData[originalOffset] = (byte) byteLen;
			m_aData[originalOffset + 1] = DBList.BYTES;
		} else if (--byteLen < 0x10000) {
			// The copy below ends three bytes past the current end.
			checkBufferSize(3);
			// byteLen now counts the type byte plus the elements. For example, 300 bytes of
			// elements give 302, then 301, which is stored as 0x2D and 0x01 after a zero marker
			// byte.
			System.arraycopy(m_aData, originalOffset + 2, m_aData,
					originalOffset + 4, byteLen);
			m_aData[originalOffset] = 0;
			m_aData[originalOffset + 1] = (byte) byteLen;
			m_aData[originalOffset + 2] = (byte) (byteLen >> 8);
			m_aData[originalOffset + 3] = DBList.BYTES;
			// The header went from two bytes to four, so the write position moves by the
			// difference.
			m_iOffset += 2;
		} else {
			// This is the widest form: three zero bytes, a 32-bit little-endian length, then the
			// type byte, so the header grows by six bytes; the copy ends seven bytes past the end.
			checkBufferSize(7);
			// The elements move six bytes to the right to make room for the eight-byte header.
			System.arraycopy(m_aData, originalOffset + 2, m_aData,
					originalOffset + 8, byteLen);
			m_aData[originalOffset] = 0;
			m_aData[originalOffset + 1] = 0;
			m_aData[originalOffset + 2] = 0;
			// The length bytes are written low byte first.
			m_aData[originalOffset + 3] = (byte) byteLen;
			m_aData[originalOffset + 4] = (byte) (byteLen >> 8);
			m_aData[originalOffset + 5] = (byte) (byteLen >> 16);
			m_aData[originalOffset + 6] = (byte) (byteLen >> 24);
			m_aData[originalOffset + 7] = DBList.BYTES;
			m_iOffset += 6;
		}
	}

	/**
	 * Null entries in the array are written as null elements by set(String).
	 */
	public void set(String[] array) throws SQLException {
		if (null == array) {
			setNull();
			return;
		}
		// Two bytes are held for the header that wrapArray writes once all elements are in; the
		// header can later widen, and the elements are shifted then.
		int originalOffset = m_iOffset;
		m_iOffset += 2;
		for (String element : array) {
			set(element);
		}
		wrapArray(originalOffset);
	}

	public void set(int[] array) throws SQLException {
		if (null == array) {
			setNull();
			return;
		}
		int originalOffset = m_iOffset;
		m_iOffset += 2;
		for (int i = 0; i < array.length; i++) {
			set(array[i]);
		}
		wrapArray(originalOffset);
	}

    /**
     * Boxed arrays can hold nulls; each one goes through the boxed set overload and becomes a null
     * element.
     */
    public void set(Integer[] array) throws SQLException {
		if (null == array) {
			setNull();
			return;
		}
		int originalOffset = m_iOffset;
		m_iOffset += 2;
		for (Integer element : array) {
			set(element);
		}
		wrapArray(originalOffset);
	}

	public void set(long[] array) throws SQLException {
		if (null == array) {
			setNull();
			return;
		}
		int originalOffset = m_iOffset;
		m_iOffset += 2;
		for (int i = 0; i < array.length; i++) {
			set(array[i]);
		}
		wrapArray(originalOffset);
	}

    public void set(Long[] array) throws SQLException {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        m_iOffset += 2;
        for (Long element : array) {
            set(element);
        }
        wrapArray(originalOffset);
    }

	/**
	 * Each element follows the compact-double flag as it stands when written.
	 */
	public void set(double[] array) throws SQLException {
		if (null == array) {
			setNull();
			return;
		}
		int originalOffset = m_iOffset;
		m_iOffset += 2;
		for (int i = 0; i < array.length; i++) {
			set(array[i]);
		}
		wrapArray(originalOffset);
	}

    public void set(Double[] array) throws SQLException {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        m_iOffset += 2;
        for (Double element : array) {
            set(element);
        }
        wrapArray(originalOffset);
    }

    /**
     * A null box writes a null element; otherwise the float path, compact or widened, is taken.
     */
    public void set(Float value) throws SQLException {
		// Check for null
		if (value == null) {
		  setNull();
		} else {
		  set(value.floatValue());
		}
	  }

	public void set(short[] array) throws SQLException {
		if (null == array) {
			setNull();
			return;
		}
		int originalOffset = m_iOffset;
		m_iOffset += 2;
		for (int i = 0; i < array.length; i++) {
			set(array[i]);
		}
		wrapArray(originalOffset);
	}

    public void set(Short[] array) throws SQLException {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        m_iOffset += 2;
        for (Short element : array) {
            set(element);
        }
        wrapArray(originalOffset);
    }

    public void set(Float[] array) throws SQLException {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        m_iOffset += 2;
        for (Float element : array) {
            set(element);
        }
        wrapArray(originalOffset);
    }

	/**
	 * With compact encoding off, each float element is widened and stored as a double.
	 */
	public void set(float[] array) throws SQLException {
		if (null == array) {
			setNull();
			return;
		}
		int originalOffset = m_iOffset;
		m_iOffset += 2;
		for (int i = 0; i < array.length; i++) {
			set(array[i]);
		}
		wrapArray(originalOffset);
	}

	/**
	 * Each element reserves four bytes before DBList.setBoolean writes it.
	 */
	public void set(boolean[] array) throws SQLException {
		if (null == array) {
			setNull();
			return;
		}
		int originalOffset = m_iOffset;
		m_iOffset += 2;
		for (int i = 0; i < array.length; i++) {
			set(array[i]);
		}
		wrapArray(originalOffset);
	}

	public void set(java.sql.Date[] array) throws SQLException {
		if (null == array) {
			setNull();
			return;
		}
		int originalOffset = m_iOffset;
		m_iOffset += 2;
		for (java.sql.Date element : array) {
			set(element);
		}
		wrapArray(originalOffset);
	}

	/**
	 * Elements are written as Time strings without a calendar.
	 */
	public void set(Time[] array) throws SQLException {
		if (null == array) {
			setNull();
			return;
		}
		int originalOffset = m_iOffset;
		m_iOffset += 2;
		for (Time element : array) {
			set(element);
		}
		wrapArray(originalOffset);
	}

	public void set(Timestamp[] array) throws SQLException {
		if (null == array) {
			setNull();
			return;
		}
		int originalOffset = m_iOffset;
		m_iOffset += 2;
		for (Timestamp element : array) {
			set(element);
		}
		wrapArray(originalOffset);
	}

	/**
	 * java.util.Date elements resolve to set(Date), so each one is stored as its Timestamp text.
	 */
	public void set(Date[] array) throws SQLException {
		if (null == array) {
			setNull();
			return;
		}
		int originalOffset = m_iOffset;
		m_iOffset += 2;
		for (Date element : array) {
			set(element);
		}
		wrapArray(originalOffset);
	}

    /**
     * A null box writes a null element; otherwise the primitive boolean writer is used.
     */
    public void set(Boolean value) throws SQLException {
		// Check for null
		if (value == null) {
		  setNull();
		} else {
		  set(value.booleanValue());
		}
	  }

	public void set(Boolean[] array) throws SQLException {
		if (null == array) {
			setNull();
			return;
		}
		int originalOffset = m_iOffset;
		m_iOffset += 2;
		for (Boolean element : array) {
			set(element);
		}
		wrapArray(originalOffset);
	}

	public void set(BigDecimal[] array) throws SQLException {
		if (null == array) {
			setNull();
			return;
		}
		int originalOffset = m_iOffset;
		m_iOffset += 2;
		for (BigDecimal element : array) {
			set(element);
		}
		wrapArray(originalOffset);
	}

    public void set(Byte[] array) throws SQLException {
        if (null == array) {
            setNull();
            return;
        }
        int originalOffset = m_iOffset;
        m_iOffset += 2;
        for (Byte element : array) {
            set(element);
        }
        wrapArray(originalOffset);
    }

    /**
     * charValue widens to int and resolves to set(int), so 'A' is stored as the integer 65.
     * setObject instead writes a Character as a one-character string.
     */
    public void set(Character value) throws SQLException {
		if (value == null) {
		  setNull();
		} else {
		  set(value.charValue());
		}
	  }

	/**
	 * Each element goes through set(Character), so characters are stored as integer codes and null
	 * entries as null elements.
	 */
	public void set(Character[] array) throws SQLException {
		if (null == array) {
			setNull();
			return;
		}
		int originalOffset = m_iOffset;
		m_iOffset += 2;
		for (Character element : array) {
			set(element);
		}
		wrapArray(originalOffset);
	}

	/**
	 * Writes at an absolute offset without moving m_iOffset; the buffer is first grown if offset +
	 * len reaches past its end.
	 */
	void stuffRawInt(int offset, int value, int len)
	{
		ensureBufferSize(offset + len);
		DBList.stuffRawInt(m_aData, offset, value, len);
	}

	int read4ByteInt(byte[] ba, int offset)
	{
		return DBList.read4ByteInt(ba, offset);
	}

	/**
	 * Returns the size of the length header for len data bytes; the increment counts the type
	 * byte. For example, 10 gives 11 and 1 byte, while 254 gives 255 and 3 bytes.
	 */
	int getBytesForLength(int len)
	{
		++len;

		if (len < 0xff)
			return 1;
		else
		if (len < 0x10000)
			return 3;
		else
			return 7;
	}

	/**
	 * Returns header, type byte and data together. For example, 100 gives 101, below 255, so 1 +
	 * 101 = 102 bytes; 300 gives 3 + 301 = 304.
	 */
	int getListSizeForLengthTypeData(int len)
	{
		++len;

		if (len < 0xff) {
      return 1 + len;
		}
    else
    if (len < 0x10000) {
      return 3 + len;
		}
    else {
      return 7 + len;
		}
	}

	/**
	 * True as soon as one character lies above 255; an empty string gives false.
	 */
	boolean isWide(String s)
	{
		for (int j = 0; j < s.length(); j++)
			if (s.charAt(j) > 255)
				return true;

		return false;
	}

	// read position
	public final boolean atEnd()
	{
		// Compares the getBytes cursor with m_iOffset; after clearList, both are zero, so this
		// reports true.
		return (m_lastReadOffset >= m_iOffset);
	}

	/**
	 * Reads the element at m_lastReadOffset and moves that cursor past it. A null element gives
	 * null.
	 */
	public byte []getBytes()
	{

	    ListItem it = new ListItem(m_aData);

        m_lastReadOffset = DBList.getListElement(m_lastReadOffset, it);

        if (it.isNull) {
          return null;
        }

        // An element whose only data byte is 0 is returned as an empty array rather than a
        // one-byte array.
        if (it.dataLength == 1 && m_aData[it.dataOffset] == 0) {
          return new byte[0];
        }
        return DBList.getByteArray(it);

	}

	/**
	 * Copies all m_iOffset written bytes into buffer at offset; the caller's array must have that
	 * much room past offset.
	 */
	public void copyData(byte[] buffer, int offset)
	{
		System.arraycopy(m_aData, 0, buffer, offset, m_iOffset);
	}

    @Override
    public String toString()
    {
        // Renders only the written bytes, decoded with m_locale.
        return DBList.toString(m_aData, m_iOffset, m_locale);
    }
    /**
     * Position recorded by saveCurrentOffset, to be called just before writing the element whose
     * type byte is patched later.
     */
    int m_iSavedOffset = 0;
    void saveCurrentOffset() {
      m_iSavedOffset = m_iOffset;
    }
    /**
     * Changes the type of the element that starts at the saved offset; it has no effect on the
     * write position.
     */
    void setSavedOffsetTypeAsPassByReference() {
      DBList.setTypeAsPassByReference(m_aData, m_iSavedOffset);
    }
    /**
     * Same as the pass-by-reference setter, but it marks the saved element as a legacy oref.
     */
    void setSavedOffsetTypeAsLegacyOref() {
      DBList.setTypeAsLegacyOref(m_aData, m_iSavedOffset);
    }
}
