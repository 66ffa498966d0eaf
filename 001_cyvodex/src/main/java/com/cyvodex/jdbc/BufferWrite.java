/*
 * Builds outgoing protocol messages in the byte array m_aData, where the first HEADER_SIZE bytes
 * are the message header and the payload is appended from m_iOffset. A caller sets the header with
 * writeHeader or writeHeaderSYSIO, appends values through setParameter, setVectorBuffer,
 * setSQLText or the stream writers, then calls dumpData to write the count and payload length into
 * the header and send the bytes. Batch parameters are encoded one column at a time by
 * setVectorBuffer. A second call then compacts that column's buffer in place, dropping the rows
 * that failed validation.
 */
package com.cyvodex.jdbc;

import com.cyvodex.util.ListUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.BatchUpdateException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;

public class BufferWrite extends ListWriter {

	/**
	 * Size of the temporary array used by writeStream and writeReader; 32768 bytes or chars are
	 * read per call.
	 */
	private static final int STREAM_BUF_SIZE = 32*1024;

	private static final int maxBufferSize = 65536;

	/**
	 * Initial payload capacity used by the two constructors that call clearList; HEADER_SIZE is
	 * added on top so the header never eats into it.
	 */
	private static int CHUNKSIZE = 256; // The Default value

	private int maxFieldSize = 0;

	public BufferWrite(String locale)
	{
		super(CHUNKSIZE + MessageHeader.HEADER_SIZE, locale );
		// Moves both offsets past the header so the first payload write cannot overwrite it.
		clearList();
	}

	BufferWrite(ConnectionInformation info)
	{
		super(CHUNKSIZE + MessageHeader.HEADER_SIZE, info );
		clearList();
		setConnectionInfo(info);
	}

	/**
	 * This constructor does not call clearList, so the offsets stay as ListWriter leaves them.
	 */
	public BufferWrite(int nLen, String locale)
	{
		super(nLen + MessageHeader.HEADER_SIZE, locale);
	}

	@Override
	public void clearList()
	{
		// Only the offsets are reset; the header bytes keep whatever was last written there.
		m_iOffset = 
				MessageHeader.HEADER_SIZE;
		m_lastReadOffset =
				MessageHeader.HEADER_SIZE; 
	}

	public void setConnectionInfo(ConnectionInformation info)
	{
		setLocale( info.serverLocale );
		setCompactDoubleEnabled( info.compactDoubleEnabled );
		// m_isUnicodeServer decides the locale passed for ASCII streams and the bytes-per-char
		// estimate in writeReader.
		m_isUnicodeServer = info.isUnicodeServer;
	}

	void dumpData(OutputStream out, int count, LogFileStream logFile, String jobID, int deviceID) throws IOException
	{
		dumpData(out, count, m_iOffset, logFile, jobID, deviceID);
	}

	void dumpData(OutputStream out, int count, int length, LogFileStream logFile, String jobID, int deviceID) throws IOException
	{
		// The length field excludes the header, so a buffer whose offset sits 40 bytes past the
		// header records 40, while all `length` bytes, header included, are written and flushed.
		MessageHeader.setCount(m_aData, count );
		MessageHeader.setMessageLength(m_aData, length - MessageHeader.HEADER_SIZE); 
		out.write(m_aData, 0, length);
		out.flush();
		// Logging runs only after the write and flush succeed and records exactly the bytes that
		// were sent.
		if ( logFile != null )
		{
			logFile.dump( m_aData, 0, length, LogFileStream.LOG_SENT, null, jobID, deviceID);
		}
	}

	public void writeHeader(int statementID, byte[] type)
	{
		MessageHeader.setStatementID(m_aData, statementID);
		MessageHeader.setMsgType(m_aData, type);
		// Resetting the offset discards any payload already appended, so the header must be
		// written before the values.
		m_iOffset = MessageHeader.HEADER_SIZE;
	}

	public void writeHeader(byte[] type)
	{
		writeHeader( 0, type );
	}

	void set2ByteInt(int data)
	{
		// Writes the low two bytes of data at the current offset and advances past them.
		stuffRawInt( m_iOffset, data, 2 );
		m_iOffset += 2;
	}

	void setRawBytes(byte[] b)
	{
		// The copy always starts right after the header, whatever the current offset is, and the
		// capacity check covers header plus b.
		checkBufferSize( b.length + MessageHeader.HEADER_SIZE );
		System.arraycopy( b, 0, m_aData, MessageHeader.HEADER_SIZE, b.length );
		m_iOffset += ( b.length + MessageHeader.HEADER_SIZE );
	}

	/**
	 * Called twice per batch column: first to encode every row into this buffer and store it in
	 * par.outBuffer, then again to remove rows listed in batchStatus. It returns at once when the
	 * errors cover every row, and the second pass returns when there are no errors.
	 */
	void setVectorBuffer(Parameter par, BatchUpdateStatus batchStatus) throws SQLException {
		int i = 0;
		// Offsets of rows
		int[] listOffsets;
		// start position where to copy data
		int toStart;
		// source position and length of data portions to copy
		int fromStart = 0;
		int length = 0;

		if(par.values.size() <= batchStatus.getErrors() )
			return;

		if(par.outBuffer != null) {
			// Buffer already built: compact it by dropping the rows that failed validation
			if(batchStatus.getErrors() == 0)
				return;
			byte [] inBuffer = par.outBuffer.getBuffer();
			// listOffsets[r] is the start of row r's item. The loop below treats getRowErrors as
			// ascending row numbers and slides each run of good rows down over the failed ones.
			listOffsets = ResultSetRow.indexLists(inBuffer, par.outBuffer.getLength(), MessageHeader.HEADER_SIZE, par.values.size());
			Integer [] arrayRowErrors = batchStatus.getRowErrors();
			toStart = listOffsets[arrayRowErrors[0]];
			// Trace with 5 rows and errors at rows 1 and 3: toStart is offset[1], row 2 is copied
			// there, and the tail copy then moves row 4 up to the buffer end. Adjacent errors such
			// as 1 and 2 leave no gap, so nothing is copied for them.
			for(i = 1 ; i < batchStatus.getErrors(); ++i) {
				if (arrayRowErrors[i-1] != (arrayRowErrors[i]-1)) {
					fromStart = listOffsets[arrayRowErrors[i-1]+1];
					length = listOffsets[arrayRowErrors[i]] - fromStart;
					BufferUtils.copyByteArray(inBuffer, fromStart, inBuffer, toStart, length);
					toStart += length;
				}
			}
			if(i <= batchStatus.getErrors()) {
				fromStart = listOffsets[arrayRowErrors[i-1]+1];
				length = par.outBuffer.getBufferOffset() - fromStart;
				BufferUtils.copyByteArray(inBuffer, fromStart, inBuffer, toStart, length);
				toStart+=length;
			}
			// The new end offset shrinks the payload to the surviving rows.
			par.outBuffer.setBufferOffset(toStart);
			return;
		}


		// Stays true throughout, so every truncate argument below is par.truncate and DATE and
		// TIME always take the horolog encodings.
		Boolean forInsert = true;
		int type = par.type; int nullable = par.nullable;
		int precision = par.precision; int truncate = par.truncate;
		// The counter starts at -1 so the first value gets index 0 into `par.scalesOrCalendars`, which
		// holds one entry per row.
		int cnt = -1;

		for (Object value : par.values) {
			cnt++;
			try {
				// A null row is rejected for a non-nullable parameter; otherwise it becomes an FI
				// null item and no type setter runs.
				if (value == null) {
					if (nullable == java.sql.ParameterMetaData.parameterNoNulls) {
						throw new SQLValidationException( "[SQLCODE: <-108>:<Required field missing; INSERT or UPDATE not allowed>]\n", "is required", 108 );
					}

					setFINull();
					continue;
				}
				switch(type) {
					case java.sql.Types.BIT:
						setBit(value);
						break;
					case java.sql.Types.FLOAT:
					case java.sql.Types.DOUBLE:
						setDouble(value,(Double)par.minVal, (Double)par.maxVal);
						break;
					case java.sql.Types.DECIMAL:
					case java.sql.Types.NUMERIC:
					case java.sql.Types.REAL:
						// A per-row scale is used when scalesOrCalendars holds entries, indexed by
						// the row counter; an empty list means no explicit scale.
						setBigDecimal(value, (par.scalesOrCalendars.size()==0)?null:(Integer) par.scalesOrCalendars.get(cnt) ,
								(BigDecimal) par.minVal, (BigDecimal) par.maxVal, par.scale);
						break;
					case java.sql.Types.BIGINT:
						setLong(value, (Long) par.minVal, (Long) par.maxVal);
						break;
					case java.sql.Types.VARBINARY:
						setBinary(value, par.precision, forInsert?par.truncate:2);
						break;
					case java.sql.Types.TINYINT:
						setByte(value,(Long)par.minVal, (Long)par.maxVal);
						break;
					case java.sql.Types.SMALLINT:
						setShort(value, (Long)par.minVal, (Long)par.maxVal);
						break;
					case java.sql.Types.INTEGER:
						setInt(value, (Long)par.minVal, (Long) par.maxVal);
						break;
					// `forInsert` is true throughout this method, so DATE falls through to the
					// DATE_HOROLOG encoding.
					case java.sql.Types.DATE:
						if (!forInsert)  
						{
							setOldTemporalParameter(value, null );
							break;
						}
					case IRIStypes.DATE_HOROLOG:
						setDateH(value, null, (Long) par.minVal, (Long) par.maxVal);
						break;
					// This case falls through to TIME_HOROLOG in the same way.
					case java.sql.Types.TIME: {
						if (!forInsert) 
						{
							setOldTemporalParameter(value, (par.scalesOrCalendars.size()==0)?null:(Calendar) par.scalesOrCalendars.get(cnt) );
							break;
						}
					}
					case IRIStypes.TIME_HOROLOG:
						setTimeH(value, (par.scalesOrCalendars.size()==0)?null:(Calendar) par.scalesOrCalendars.get(cnt), 
								(BigDecimal)par.minVal, (BigDecimal)par.maxVal, par.scale);
						break;
					case java.sql.Types.TIMESTAMP:
						setTimestamp(value, (par.scalesOrCalendars.size()==0)?null:(Calendar) par.scalesOrCalendars.get(cnt),
								(Timestamp) par.minVal, 
								(Timestamp) par.maxVal, forInsert ? par.truncate : 2);
						break;
					case IRIStypes.TIMESTAMP_POSIX:
						setPosix(value, (par.scalesOrCalendars.size()==0)?null:(Calendar) par.scalesOrCalendars.get(cnt), 
								(Long) par.minVal, (Long) par.maxVal, forInsert ? par.truncate : 2);
						break;
					case java.sql.Types.NCHAR:
					case java.sql.Types.NVARCHAR:
					case java.sql.Types.CHAR:
					case java.sql.Types.VARCHAR:
						// A byte[] bound to a character column is encoded as binary with the
						// column precision instead of being converted to a string.
						if (value instanceof byte[]) {
							setBinary(value, par.precision, forInsert?par.truncate:2);
						}
						else {
							setFIString(value, precision, (Long) par.minVal, truncate);
						}
						break;
					case IRIStypes.GUID:
						setGUID( value );
						break;
					default:
						// This is a plain SQLException, so the validation catch below does not
						// handle it and it ends the whole encoding.
						throw new SQLException("Unsupported parameter Type: " + par.type);
				}
			} catch(SQLValidationException ex) {
				// A validation failure records the row and writes an undefined item so each row
				// still occupies one item. If setException throws BatchUpdateException, no
				// placeholder is written and the loop moves on.
				ex.parName = par.name;
				try {
					batchStatus.setException(ex, false, cnt);
					// A placeholder keeps one item per row, so `listOffsets` row indexes still
					// match `batchStatus`'s row numbers during compaction.
					setUndefined();
				} catch (BatchUpdateException e) { 
					continue;
				}
			}
		}
		// Marks the column as encoded, which sends the next call into the compaction branch.
		par.outBuffer = this;
	}

	/**
	 * Encodes every value without min/max bounds and with truncate mode 2. A validation failure
	 * either propagates with the row number or is replaced by an FI null. DATE and TIME have no
	 * case here, so they reach the default and throw.
	 */
	void setVectorBuffer(Parameter par, boolean throwException) throws SQLException
	{
		int type = par.type; int nullable = par.nullable;

		// Incremented before use, so rows are numbered from 1: the first value reports row 1.
		int cnt = 0;
		for (Object value : par.values) {

			cnt++;
			try {
				if (value == null) {
					if (nullable == java.sql.ParameterMetaData.parameterNoNulls) {
						throw new SQLValidationException( "[SQLCODE: <-108>:<Required field missing; INSERT or UPDATE not allowed>]\n", "is required", 108 );
					}

					setFINull();
					continue;
				}

				switch(type) {
					case java.sql.Types.BIT:
						setBit(value);
						break;
					case java.sql.Types.FLOAT:
					case java.sql.Types.DOUBLE:
						setDouble(value,null, null);
						break;
					case java.sql.Types.DECIMAL:
					case java.sql.Types.NUMERIC:
					case java.sql.Types.REAL:
						setBigDecimal(value, null,
								null, null, par.scale);
						break;
					case java.sql.Types.BIGINT:
						setLong(value, null, null);
						break;
					case java.sql.Types.VARBINARY:
						setBinary(value, par.precision, 2);
						break;
					case java.sql.Types.TINYINT:
						setByte(value,null, null);
						break;
					case java.sql.Types.SMALLINT:
						setShort(value, null, null);
						break;
					case java.sql.Types.INTEGER:
						setInt(value, null, null);
						break;
					case IRIStypes.DATE_HOROLOG:
						setDateH(value, null, null, null);
						break;
					case IRIStypes.TIME_HOROLOG:
						setTimeH(value, null, null, null, par.scale);
						break;
					case java.sql.Types.TIMESTAMP:
						setTimestamp(value, null, null, null, 
								2);
						break;
					case IRIStypes.TIMESTAMP_POSIX:
						setPosix(value, null, null, null, 2);
						break;
					case java.sql.Types.NCHAR:
					case java.sql.Types.NVARCHAR:
					case java.sql.Types.CHAR:
					case java.sql.Types.VARCHAR:
						if (value instanceof byte[]) {
							setBinary(value, par.precision, 2);
						}
						else {
							setFIString(value, par.precision, null, 2);
						}
						break;
					case IRIStypes.GUID:
						setGUID( value );
						break;
					default:
						throw new SQLException("Unsupported parameter Type: " + par.type);
				}
			} catch(SQLValidationException ex) {
				if( throwException ) 
				{
					ex.parName = par.name;
					ex.setRowNumber( cnt );
					throw ex;
				}
				else
					setFINull();
			}
		}
	}

	/**
	 * Encodes the single value at index cnt. The flag fi picks FI nulls, par.truncate versus mode
	 * 2, and horolog versus setOldTemporalParameter for DATE and TIME. Types.NULL is handled as a
	 * string, and the LONGVARBINARY and LONGVARCHAR types go through setObject.
	 */
	void setParameter(Parameter par, int cnt, boolean fi ) throws SQLException
	{
		Object value = null;
		try
		{
			value = par.values.get( cnt );
			if (value == null) {
				// Only in FI mode is a non-nullable parameter checked; otherwise a plain null item
				// is written.
				if( fi ) {
					if (par.nullable == java.sql.ParameterMetaData.parameterNoNulls) {
						throw new SQLValidationException( "[SQLCODE: <-108>:<Required field missing; INSERT not allowed> <Field '", "is required", 108, false ); }
					setFINull();
				}
				else
					setNull();
				return;
			}
			switch( par.type )
			{
				case java.sql.Types.BIT:
					setBit( value );
					break;
				case java.sql.Types.FLOAT:
				case java.sql.Types.DOUBLE:
					setDouble( value, (Double)par.minVal, (Double)par.maxVal );
					break;
				case java.sql.Types.NUMERIC:
				{
					setBigDecimal(value, (par.scalesOrCalendars.size()==0)?null:(Integer)par.scalesOrCalendars.get( cnt ),
							(BigDecimal)par.minVal, (BigDecimal)par.maxVal, par.scale );

				}
				break;
				case java.sql.Types.REAL:
					setBigDecimal(value, (par.scalesOrCalendars.size()==0)?null:(Integer)par.scalesOrCalendars.get( cnt ),
							(BigDecimal)par.minVal, (BigDecimal)par.maxVal, par.scale );

					break;

				case java.sql.Types.BIGINT:
					setLong( value, (Long) par.minVal, (Long) par.maxVal );
					break;

				case java.sql.Types.VARBINARY:
					setBinary(value, par.precision, fi ? par.truncate : 2);
					break;
				case java.sql.Types.TINYINT:
					setByte(value,(Long)par.minVal, (Long)par.maxVal);
					break;
				case java.sql.Types.SMALLINT:
					setShort(value,(Long)par.minVal, (Long)par.maxVal);
					break;
				case java.sql.Types.INTEGER:
					setInt(value,(Long)par.minVal, (Long)par.maxVal);
					break;
				// When fi is true, DATE falls through to the DATE_HOROLOG case; TIME below does
				// the same with TIME_HOROLOG.
				case java.sql.Types.DATE:
					if( !fi )  
					{ // treat as usual parameter
						setOldTemporalParameter(value, null);
						break;
					}
				case IRIStypes.DATE_HOROLOG:
					setDateH(value, null, (Long) par.minVal, (Long) par.maxVal);
					break;
				case java.sql.Types.TIME:
					if( !fi ) 
					{
						setOldTemporalParameter(value, (par.scalesOrCalendars.size()==0)?null:(Calendar)par.scalesOrCalendars.get(cnt));
						break;
					}
				case IRIStypes.TIME_HOROLOG:
					setTimeH(value, (par.scalesOrCalendars.size()==0)?null:(Calendar)par.scalesOrCalendars.get(cnt), 
							(BigDecimal) par.minVal, (BigDecimal) par.maxVal, par.scale);
					break;
				case java.sql.Types.TIMESTAMP:
					setTimestamp(value, (par.scalesOrCalendars.size()==0)?null:(Calendar)par.scalesOrCalendars.get(cnt),
							(Timestamp) par.minVal, (Timestamp) par.maxVal, fi ? par.truncate : 2 );
					break;
				case IRIStypes.TIMESTAMP_POSIX:
					setPosix(value, (par.scalesOrCalendars.size()==0)?null:(Calendar)par.scalesOrCalendars.get(cnt), 
							(Long) par.minVal, (Long) par.maxVal, (fi ? par.truncate : 2) );
					break;
				case java.sql.Types.NCHAR:
				case java.sql.Types.NVARCHAR:
				case java.sql.Types.NULL:
				case java.sql.Types.CHAR:
				case java.sql.Types.VARCHAR:
					if (value instanceof byte[]) {
						setBinary(value, par.precision, fi ? par.truncate : 2);
						break;
					}
					// Non-FI callers still get par.truncate replaced by mode 2, so only FI
					// encoding truncates by the parameter's rule.
					setString(value, par.precision, (Long) par.minVal, fi ? par.truncate : 2);
					break;
				case IRIStypes.GUID:
					setGUID( value );
					break;
				case java.sql.Types.LONGVARBINARY:
				case java.sql.Types.LONGVARCHAR:
					setObject(value);
					break;

				default:
					throw new SQLException("Unsupported parameter Type: " + par.type);

			}
		} catch( SQLValidationException ex )
		{
			// In FI mode the failure propagates with the parameter name. Otherwise the value is
			// written through setObject, a generic fallback that skips the min/max and precision
			// checks.
			if(fi)
			{
				ex.parName = par.name;
				throw ex;
			}
			else
			{
				setObject( value );
			}
		}
	}

	/**
	 * Chooses an encoding by the value's runtime class. The LocalDate, LocalTime and LocalDateTime
	 * types are converted to their java.sql equivalents, and a String goes to set(String) only
	 * when cal is null. An Integer cal is a scale: a Number or String becomes a BigDecimal
	 * truncated toward zero, so 12.345 with scale 2 gives 12.34 and -12.345 gives -12.34. Anything
	 * else raises an S1003 validation error.
	 */
	public void setOldTemporalParameter(Object value, Object cal) throws SQLException
	{
		if (value == null) {
			setNull();
		} 
		else if ((value instanceof Date )) {
			set( (Date) value, (Calendar)cal );
		}
		else if ((value instanceof Time )) {
			set( (Time) value, (Calendar)cal );
		}
		else if ((value instanceof Timestamp )) {
			set( (Timestamp) value, (Calendar)cal );
		}
		else if ((value instanceof LocalDate )) {
			set( Date.valueOf((LocalDate) value), (Calendar)cal );
		}
		else if ((value instanceof LocalTime )) {
			set( Time.valueOf((LocalTime) value), (Calendar)cal );
		}
		else if ((value instanceof LocalDateTime )) {
			set( Timestamp.valueOf((LocalDateTime) value), (Calendar)cal );
		}
		else if( (cal == null) & (value instanceof String) ) {
			set( (String) value );
		} 
		else if( (cal instanceof Integer) )
		{
			// an Integer in place of the calendar is the scale
			if( value instanceof Number )
			{
				set(new BigDecimal(value.toString()).setScale( ((Integer) cal).intValue(), RoundingMode.DOWN) );
			}
			else if( value instanceof String )
			{
				set(new BigDecimal(value.toString()).setScale( ((Integer) cal).intValue(), RoundingMode.DOWN) );
			}
			else
				throw new SQLValidationException( "Type out of range " + value.getClass().getName() + " " 
						+ (cal==null?"":cal.getClass().getName()), "S1003", 104 );
		}
		else
			throw new SQLValidationException( "Type out of range " + value.getClass().getName() + " " 
					+ (cal==null?"":cal.getClass().getName()), "S1003", 104 );
	}

	/**
	 * Sends the text as a chunk count followed by chunks of at most 31904 chars. For example,
	 * 70000 chars give 3 chunks of 31904, 31904 and 6192. Empty text writes a single empty string
	 * with no count.
	 */
	public void setSQLText(String sqlText) throws SQLException 
	{
		int chunksize = 31904;
		int len = sqlText.length();
		if (len == 0) {
			set(sqlText);
			return;
		}
		int bindex = 0;
		// Ceiling division: one extra chunk when there is a remainder.
		int chunknum = (len%chunksize==0?(len/chunksize):(len/chunksize+1));
		set(chunknum);
		int eindex;
		for (int i = 1; i <= chunknum; i++) {
			eindex=bindex+chunksize;
			// Clamps the last chunk to the text end.
			eindex = (eindex>len?len:eindex);
			set(sqlText.substring(bindex, eindex));
			bindex = eindex;
		}
	}

	// helper methods for setMaxFieldSize and getMaxFieldSize
	void setMaxFieldSize( int max )
	{
		maxFieldSize = max;
	}

	int getMaxFieldSize()
	{
		return maxFieldSize;
	}

	void writeBatchCount(int count)
	{
		// -1 reserves the 4-byte count slot right after the header by advancing the offset. Any
		// other count only overwrites that slot, so it must already be reserved.
		if(count == -1)
		{
			m_iOffset+=4;
		}
		stuffRawInt(MessageHeader.HEADER_SIZE, count, 4 );
	}

	int getBufferOffset()
	{
		return m_iOffset;
	}

	void setBufferOffset(int offset)
	{
		m_iOffset = offset;
	}

	/**
	 * Zeroes the message header and moves the offset past it.
	 */
	void reserveHeader()
	{
		// Makes room for the header when the offset is still inside it, then zeroes every header
		// byte.
		if( m_iOffset < MessageHeader.HEADER_SIZE )
		{
			checkBufferSize( MessageHeader.HEADER_SIZE );
		}
		for( int i = 0; i < MessageHeader.HEADER_SIZE ; i++ )
		{
			m_aData[i] = 0;
		}
		m_iOffset = MessageHeader.HEADER_SIZE;
	}

	public void resetHeader() 
	{
		// Unlike reserveHeader, leaves the header bytes as they are.
		m_iOffset = MessageHeader.HEADER_SIZE;
	}

	void writeContinuationHeader(int statementID, byte[] type, boolean setContinuation)
	{
		// Unlike writeHeader, the offset is kept and the current payload length is recorded.
		MessageHeader.setMessageLength( m_aData, m_iOffset- MessageHeader.HEADER_SIZE );
		if(setContinuation)
		{
			// The continuation flag is the top bit of the statement ID, so ID 5 becomes
			// 0x80000005.
			MessageHeader.setStatementID(m_aData, statementID|0x8000_0000);
		}else
		{
			MessageHeader.setStatementID(m_aData, statementID);
		}
		MessageHeader.setMsgType( m_aData, type );
	}

	/**
	 * Stream data from the <code>InputStream</code> to the data buffer.
	 * this method is able to handle both binary and character data.
	 * @param in The <code>InputStream</code> to read data from.
	 * @param len Number of bytes to read.
	 * @param streamType 0 for ASCII data, 1 for binary data
	 * @throws IOException
	 */
	public static int writeStream( InputStream in, int streamType,
			int sqlType, byte[] data, int len, int offset, int lengthOffset,
			String serverLocale) throws IOException
			{
		// Returns the bytes written at offset. If lengthOffset is non-negative, it also stores a
		// 4-byte count there: characters converted for ASCII streams, bytes read for binary
		// streams.
		int charsRead = 0;
		int bytesWritten = 0;
		switch( streamType )
		{
			case 0:
				// characters will be converted to the server representation

				int maxlen = data.length - offset-1;// keep 1 byte spare

				byte[] buffer = new byte[STREAM_BUF_SIZE];
				while ( len > charsRead ) 
				{ 
					int readCount = ( len - charsRead > STREAM_BUF_SIZE ? STREAM_BUF_SIZE : len- charsRead);
					readCount = in.read( buffer, 0, readCount);
					if (readCount == -1)
					{
						break; // EOF Reached
					}
					boolean resizeRequired = false;
					for ( int i=0; i< readCount; i++)
					{
						// A result of 0 means the converted character does not fit, so reading
						// stops early and the stored count covers only the characters that were
						// written.
						int utf8bytes = ListUtil.getUTF8FromAscii( buffer, i, data, offset+bytesWritten, maxlen-bytesWritten, serverLocale );
						if(utf8bytes == 0)
						{
							// need to resize the buffer
							resizeRequired = true;
							break;
						}
						charsRead++;
						bytesWritten+=utf8bytes;

					}
					if(resizeRequired)
					{
						break;
					}
				}
				break;
			case 1:
				while( len > bytesWritten)
				{ 
					// Reads straight into the target until len bytes arrive or the stream ends, so
					// a short stream records its real length.
					int bytes = in.read(data, offset+bytesWritten, len-bytesWritten);
					if (bytes == -1) 
					{
						break; // EOF Reached
					}
					bytesWritten+=bytes;
				}
				charsRead = bytesWritten;
				break;
			default:
				throw new IOException( "Unsupported Stream type: " + streamType);
		}
		if (lengthOffset>=0)
		{
			DBList.stuffRawInt(data, lengthOffset, charsRead, 4 );
		}
		return bytesWritten;
			}

	public void writeInputStream(InputStream in, int len,
			int streamType, int sqlType) throws SQLException 
			{
		try
		{
			// Layout is a 4-byte length prefix at the original offset followed by the data. ASCII
			// reserves two bytes per char, so len 100 checks for 204 bytes.
			int originalOffset = m_iOffset;
			// For ASCII streams (type 0) characters may take two bytes,
			// so the buffer needs room for 2*len bytes
			int needed = ( streamType == 0 ? len*2 : len );
			checkBufferSize( needed + 4 );
			// A null locale is passed for Unicode servers, and the server locale is used for the
			// conversion otherwise.
			String locale = (m_isUnicodeServer ? null : getLocale());

			m_iOffset+=4; // length of stream.
			int bytes = writeStream(in, streamType, sqlType, 
					m_aData, len, m_iOffset, originalOffset, 
					locale);
			m_iOffset+=bytes;
		} catch (IOException e) {
			throw new SQLException("Error writing stream: " + e.getMessage() );
		}
			}

	void writeReader(Reader reader, int len) throws SQLException
	{
		// The prefix slot is skipped now and filled with the character count once reading ends.
		int startOffset = m_iOffset;
		m_iOffset += 4;
		try
		{
			int chars = 0;
			// Reader is returning Unicode Characters.
			// on a Unicode server each character can take up to 3 bytes
			int needed = (m_isUnicodeServer ? len*3 : len*2 );
			checkBufferSize( needed );
			char[] buffer = new char[STREAM_BUF_SIZE];
			while (len > 0)
			{ 
				int charsread = ( len > STREAM_BUF_SIZE ? STREAM_BUF_SIZE : len);
				charsread = reader.read( buffer, 0, charsread);
				if (charsread == -1)
					break; // EOF Reached
				chars += charsread;
				len -= charsread;

				for(int i=0; i<charsread; i++)
				{
					int n = ListUtil.getUTFBytes(buffer[i], m_aData, m_iOffset, m_aData.length - m_iOffset);
					m_iOffset += n;
					// A non-positive result from getUTFBytes means the char did not fit, which
					// aborts the write.
					if (n <= 0) throw new SQLException( "Buffer length is not enough", "S1000");
				}
			}
			// The count is chars actually read, which is below len if the reader ended early.
			DBList.stuffRawInt(m_aData, startOffset, chars, 4 );

		} catch (IOException e) {
			throw new SQLException("Error writing stream: " + e.getMessage() );
		}
	}


	@Override
	public String toString()
	{
		byte[] buffer = new byte[m_iOffset - MessageHeader.HEADER_SIZE];
		System.arraycopy( m_aData, MessageHeader.HEADER_SIZE, buffer, 0, m_iOffset-MessageHeader.HEADER_SIZE);
		// Shows the buffer up to the current offset, header included.
		return "Header +" + DBList.toString( m_aData, m_iOffset, null );
	}

	public void writeHeaderSYSIO(int statementID, long type)
	{
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// The type is offset by 0xc240 and stored as two little-endian bytes, so type 1 gives
		// 0xc241, sent as 0x41 then 0xc2.
		bb.putShort((short)(type + 0xc240)); 
		writeHeader(statementID, bb.array());
	}

	public void writeHeaderSYSIO(long type)
	{
		// Uses statement ID 0.
		writeHeaderSYSIO(0, type);
	}


}
