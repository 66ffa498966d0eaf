package com.cyvodex.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class InStream {
	/**
	 * The order of these values matters: readMessage(IRISStatement, ...) treats type < FETCH_DATA,
	 * that is SEND_DATA and BYTE_STREAM, as reads that must first drain a pending fetch.
	 */
	final static int SEND_DATA = 0;
	final static int BYTE_STREAM = 1;
	final static int FETCH_DATA = 2;
	final static int OOB_FETCH = 3;
	final static int GATEWAY = 4;
	final static int IRISNATIVE = 5;

	public IRISConnection connection;
	private LogFileStream logFile;
	public BufferRO wire;

	/**
	 * Capacity 1: add() throws IllegalStateException if an out-of-band result is still queued, so
	 * at most one can wait here.
	 */
	LinkedBlockingQueue<BufferRO> messages = new LinkedBlockingQueue<BufferRO>(1);

	// SYSIO return codes are sent in the header error field offset by this base
	static final int sysioErrorBase = 51712;

	public InStream(IRISConnection conn) {
		this.connection = conn;
		this.logFile = this.connection.getLogFile();
	}

	/**
	 * Returns null for a Unicode server or an ISO8859_1 locale. Otherwise it returns the server
	 * locale to use for string conversion.
	 */
	private String getLocale() {
		// locale is used for string conversion
		// if we are doing unicode      
		// or for ISO8859_1         
		// then dont set locale 
		// else use the server locale
		if ((connection.connectionInfo.isUnicodeServer 
				|| connection.connectionInfo.serverLocale.toUpperCase().matches("ISO8859_1"))){
			return null;
		} else {
			return connection.connectionInfo.serverLocale;
		}
	}

	/**
	 * A result below 1 (-1 at end of stream) closes the input stream and the connection, then
	 * throws SQLSTATE 08S01.
	 */
	private int read(byte[] buffer, int offset, int count) throws SQLException, IOException {
		int len;

		len = connection.device.getInputStream().read(buffer, offset, count);
		if (len < 1) {
			connection.device.getInputStream().close();
			if (connection != null) {
				connection.close();
			}
			if (len == 0) {
				throw new SQLException("Server unexpectedly closing communication device", "08S01", 461);
			} else {
				throw new SQLException("Communication error:  Server closed communication device", "08S01", 461);
			}
		}
		return len;
	}

	/**
	 * Loops until exactly count bytes arrive. read() returns at least 1 or throws, so the loop
	 * always ends. A count of 0 reads nothing.
	 */
	private int readBuffer(byte[] buffer, int offset, int count) throws SQLException, IOException {
		int cb = 0, sz;

		while (cb < count) {
			sz = read(buffer, offset + cb, count - cb);
			cb += sz;
		}
		return cb;
	}

	// read one message
	private int readBuffer(BufferRO list) throws SQLException, IOException {
		int count = list.Header.getMessageLength();
		int offset = list.getEndLength();
		int cb = 0, sz;

		while (cb < count) {
			sz = read(list.getBuffer(), offset + cb, count - cb);
			cb += sz;
		}
		list.addToEndLength(cb);

		if (logFile != null) {
			logFile.dump(list.getBuffer(), offset, cb, LogFileStream.LOG_RECEIVED, list.Header.hBuffer, (connection == null) ? "-1" : connection.connectionInfo.srvJobNumber, (connection == null ? -1 : connection.device.hashCode()));
		}

		return cb;
	}
	//returns true if reentrancy is found
	//otherwise it returns false
	private boolean checkHeader(MessageHeader header, int msgCount, int stmt_id, int type) throws SQLException, IOException {
		// Every header is 14 bytes.
		readBuffer(header.hBuffer, 0, MessageHeader.HEADER_SIZE);
		//check for valid header
		boolean okAndNotReentrant = header.getCount()==msgCount && stmt_id==header.getStatementID();  
		if(okAndNotReentrant){
			return false; //normal return
		}
		
		if(isHeaderInitiatedFromIRIS(header, type)) return true; //reentrancy case
		
		// For IRISNATIVE the statement id is not checked; a matching count is enough.
		if(type==IRISNATIVE && header.getCount()==msgCount){
			//sysio message header case
			//not reentrancy and is ok
			return false;
		}
		
		//do sanity checking
		//see if it looks like the head of the real message
		boolean looksLikeNormalReply = header.getMessageLength() > 0 && header.getCount() == 0 && header.getStatementID() == 0 && header.getError() == 0;
		// A header with a body and zero count, statement id and error is accepted as a normal
		// reply.
		if (looksLikeNormalReply) {
			// it looks like a non-error message header
			return false; // normal return
		}
		
		//most likely corrupted stream
		//one of these messages must be set
		String errorMsg;
		// A count mismatch is reported before a statement mismatch. A stmt_id of 0 skips the
		// statement check.
		if (header.getCount() != msgCount) {
			errorMsg = "Invalid Message Count (452); expected: " + msgCount + " got: " + header.getCount()
					+ ". Server returned: " + header.getError() + ". Closing Connection";
			if(logFile != null){
				logFile.logApiTime("ERROR: " + errorMsg, connection == null ? "-1" : connection.connectionInfo.srvJobNumber, (connection == null ? -1 : connection.device.hashCode()));
			}
			closeOnBadHeader(header);
			throw new SQLException(errorMsg, "08S01", 452);
		} else if (stmt_id != 0 && stmt_id != header.getStatementID()) {
			errorMsg = "Invalid Statement Number (452); expected: " + stmt_id + " got: " + header.getStatementID()
			+ ". Server returned: " + header.getError();
			if(logFile != null){
				logFile.logApiTime("ERROR: " + errorMsg, connection == null ? "-1" : connection.connectionInfo.srvJobNumber, (connection == null ? -1 : connection.device.hashCode()));
			}
			
			closeOnBadHeader(header);
			throw new SQLException(errorMsg + ". Connection closed", "08S01", 452);
		} else {
			errorMsg = "Invalid message received";
		}
		closeOnBadHeader(header);
		throw new SQLException(errorMsg);
	}

	/**
	 * Before reading, it drains a pending out-of-band fetch of another statement. It also drains
	 * one of this statement when the read is SEND_DATA or BYTE_STREAM.
	 */
	int readMessage(IRISStatement stmt, int type, int allowError) throws SQLException { // need the statement id in the header.

		int stmt_id = stmt.serverCursorNumber;
		int ret;
		// fetching data before reading completely OOB
		// make sure we read it and process it
		if (connection.activeFetchStatement != null && (connection.activeFetchStatement != stmt || (connection.activeFetchStatement == stmt && type < FETCH_DATA))
                && connection.activeFetchStatement.weakResultSetReference != null && connection.activeFetchStatement.outstandingReads > 0) {
			// I am not active or if active for the wrong type.
			connection.activeFetchStatement.weakResultSetReference.get().readOOBFetch();
		}
		// Scroll-insensitive result sets are read as SEND_DATA. This statement then never becomes
		// the active fetch statement and no read-ahead is requested.
		if (type == FETCH_DATA && stmt != null && stmt.resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE) {
			type = SEND_DATA;
		}
		
		ret = readMessage(stmt, connection.messageCount.count, stmt_id, type, allowError, type == FETCH_DATA);

		// Only a forward-only fetch that returns 0 stays active; any other read clears the active
		// statement.
		if (type == FETCH_DATA && ret == 0) {

			connection.activeFetchStatement = stmt;
		} else {
			connection.activeFetchStatement = null;
		}
		return ret;
	}

	int readMessage(int stmt_id, int type, int allowError) throws SQLException {

		connection.checkOutStandingFetches();

		return (readMessage(null, connection.messageCount.count, stmt_id, type, allowError, false));
	}

	// message count passed in for dialog and prepare and execute msg structs
	int readMessage(Object inObj, int messageCount, int stmt_id, int type, int allowError) throws SQLException {

		connection.checkOutStandingFetches();

		return (readMessage(inObj, messageCount, stmt_id, type, allowError, false));
	}

	// does not increment or do anything with receive count.
	private int readMessage(Object inObj, int messageCount, int stmt_id, int type, int allowError, boolean requestData)
			throws SQLException {

		// keep servicing requests initiated by IRIS until the expected reply arrives
		while (readMessageInternal(inObj, messageCount, stmt_id, type, allowError, requestData)) {
			// dispatch
			connection.getGateway().dispatchReentrancy(this, wire.Header.getError());
			//assume any statement
			connection.checkOutStandingFetches();
		}

		// Stream errors are raised inside readMessageInternal, so BYTE_STREAM always returns 0.
		if (type == BYTE_STREAM) {
			return 0;
		}
		return wire.Header.getError();
	}

	// type = 1 is a byte stream.
	private boolean readMessageInternal(Object inObj, int messageCount, int stmt_id, int type, int allowError,
			boolean requestData) throws SQLException {
		// Returns true when the header is a request started by IRIS. The caller then dispatches it
		// and reads again.
		int MessageLength = 0;
		int highBit = 1;
		boolean isReentrantMessage = false;

		MessageHeader header = new MessageHeader();
		try {

			if (type == BYTE_STREAM) { // read a list of messages

				Stream cstream = (Stream) inObj; // for byte stream case
				// The stream is refilled from offset 0 on each call.
				cstream.RawBytesPtr = 0;

				// A non-zero high bit means more parts of this message follow.
				while (highBit != 0) {
					isReentrantMessage = checkHeader(header, messageCount, stmt_id, type);
					if (isReentrantMessage) {
						throw new SQLException("Cannot handle reentrancy in the middle of a stream");
					}
					MessageLength = header.getMessageLength();
					highBit = header.getHighBit();

					if (MessageLength == 0) {
						if (logFile != null) {
							if (highBit == 0) {
								logFile.dump(null, 0, 0, LogFileStream.LOG_RECEIVED, header.hBuffer, connection.connectionInfo.srvJobNumber, connection.device.hashCode());
							}
						}
						break; // null stream
					}

					MessageLength = readStream(header, cstream);

				}
				// Error 403 is thrown here even though the zero-length part ended the loop.
				if (header.getError() == 403) {
					throw new SQLException("Null stream 403 error! ", "S1000", header.getError());
				}
			} else { // fetching data/other ops

				BufferRO list = null;
				IRISStatement stmt = (IRISStatement) inObj;

				// fetch or execute with reads still outstanding
				if (stmt != null && stmt.outstandingReads > 0) {
					messageCount = stmt.nextServerNumber;
					stmt.outstandingReads--;
				}

				while (highBit != 0) { // create all buffers
					isReentrantMessage = checkHeader(header, messageCount, stmt_id, type);
					if (!isReentrantMessage) { // not reentrancy
						// On a canceled statement a zero error is rewritten to 100.
						if (stmt != null && stmt.canceled && header.getError() == 0) {
							header.setError(100);
						}

						// fetch next message if doing forward only.
						if (requestData && header.getError() == 0 && stmt != null && stmt.weakResultSetReference != null) {
							stmt.weakResultSetReference.get().requestFetch(stmt.connection.messageCount.getCount());
							requestData = false;
						}
					}

					highBit = header.getHighBit();
					// The first part allocates the buffer and later parts grow it.
					if (list == null) {
						list = new BufferRO(this.wire, header, getLocale(), type == FETCH_DATA);
					} else {
						list.growBuffer(header);
					}
					readBuffer(list);

				}

				// queue out-of-band fetch results, otherwise publish to the shared wire
				if (type == OOB_FETCH && !isReentrantMessage) {
					// put in list
					messages.add(list);
				} else {
					// put into wire that is shared
					synchronized (this) {
						this.wire = list;
					}
				}
			}

			if (isReentrantMessage) {
				return true;
			}

			int error = this.wire.Header.getError();
			// Codes at or above sysioErrorBase are left for readHeaderSYSIO to interpret.
			if (error != 0 && error < sysioErrorBase) {
				try {

					if (this.connection != null) {
						error = this.connection.processError(error, allowError);
					}

				} catch (Exception e) {

					// make sure there are no messages left -- this is happening becuase of
					// exceptions in dispatch
					if (!this.messages.isEmpty()) {
						this.messages.remove();
					}

					throw e;
				}
			}
		} catch (SocketTimeoutException e) {
			// A timeout leaves the input stream open; any other IOException closes it first.
			throw new SQLException(e.getClass().getSimpleName() + ": " + e.getMessage(), "08S01", 461);
		} catch (IOException e) {

			try {
				this.connection.device.getInputStream().close();
			} catch (IOException ex) {
			}

			throw new SQLException("Communication error: " + e.getClass().getSimpleName() + ": " + e.getMessage(), "08S01", 461);
		}

		return false;
	}

	private int readStream(MessageHeader header, Stream cstream) throws SQLException, IOException {
		int cb;
		int MessageLength;
		int RawBytesPtr = cstream.RawBytesPtr;

		MessageLength = header.getMessageLength();
		// Example: with RawBytesPtr 100, a 50-byte part and a 120-byte array, a 150-byte array is
		// made and the first 100 bytes are copied into it.
		if ((RawBytesPtr + MessageLength) > cstream.RawBytes.length) { // grow the raw byte buffer
			byte[] b = new byte[RawBytesPtr + MessageLength];
			if (RawBytesPtr > 0) {
				BufferUtils.copyByteArray(cstream.RawBytes, 0, b, 0, RawBytesPtr);
			}
			cstream.RawBytes = b;
		}

		cb = readBuffer(cstream.RawBytes, RawBytesPtr, MessageLength);
		RawBytesPtr += cb;
		if (logFile != null) {
			logFile.dump(cstream.RawBytes, RawBytesPtr - MessageLength, MessageLength, LogFileStream.LOG_RECEIVED, header.hBuffer, connection.connectionInfo.srvJobNumber, connection.device.hashCode());
		}

		cstream.RawBytesPtr = RawBytesPtr;

		return cb;
	}

	// if we get a bad header it is because someone sent us messages not intended
	// for this connections
	// there is not knowing a) how they got there, and b) consuming them to send to
	// log file
	// the safest approach is to close.
	// try to consume for debugging sake, but cant determine if would fix problem
	private void closeOnBadHeader(MessageHeader header) {
		// The leftover bytes are consumed and logged only when logging is on and the connection
		// does not use shared memory. The connection is closed either way.
		if (this.logFile != null && !this.connection.isUsingSharedMemory()) {
			logAndConsumeBadMessage(header);
		}
		try {
			this.connection.close();

		} catch (Exception ex) {

			// If close() throws, the input stream is still closed.
			try {
				this.connection.device.getInputStream().close();
			} catch (Exception i) {
				// don't do anything.
			}
		}
	}

	// use to suck what we can from that is coming from server before shutting down
	// server
	private void logAndConsumeBadMessage(MessageHeader header) {
		BufferRO list;

		if (header.getMessageLength() == 0) {
			// we dumped the header out, can return right away.
			logFile.dump(header, LogFileStream.LOG_RECEIVED, (this.connection == null) ? "-1" : this.connection.connectionInfo.srvJobNumber, (this.connection == null ? -1 : this.connection.device.hashCode()));
			return;
		}

		try {
			// A 1-second socket timeout keeps the draining reads from blocking indefinitely.
			this.connection.device.setSoTimeout(1000);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		// will write bad message along with good tail
		list = new BufferRO(this.wire, header, getLocale(), true);
		// consume and log the rest the message
		while (header.getMessageLength() > 0) {
			try {
				readBuffer(list);

				if (this.connection.isUsingSharedMemory()) {
					header = new MessageHeader();
					continue;
				}
				readBuffer(header.hBuffer, 0, MessageHeader.HEADER_SIZE);

				list.clearList();
				list.growBuffer(header);

			} catch (Exception e) {
				// Any exception replaces the header with a new MessageHeader.
				header = new MessageHeader();
			}
		}
	}

	public int readMessage() throws SQLException {
		this.connection.checkOutStandingFetches();
		// This overload expects a request started by IRIS, so a normal reply is an error.
		if (!readMessageInternal(null, -1, -1, GATEWAY, -1, false)) {
			throw new SQLException("Invalid message received");
		}

		// The result is the high byte of the error minus 48. Example: error 0x3100 gives 0x31 - 48
		// = 1.
		return (((this.wire.Header.getError() & 0xff00) >> 8) - 48);
	}

	public int readMessage(int sequenceNumber) throws SQLException {
		this.connection.checkOutStandingFetches();
		// This overload is the reverse: a request started by IRIS here is an error.
		if (readMessageInternal(null, sequenceNumber, 0, GATEWAY, -1, false)) {
			throw new SQLException("Invalid message received");
		}

		return (((this.wire.Header.getError() & 0xff00) >> 8) - 48);
	}

	public boolean checkSHeader(byte[] hash, Socket sock) throws SQLException, IOException, NoSuchAlgorithmException {
		MessageHeader sheader = new MessageHeader();
		try {
			int timeout = sock.getSoTimeout();
			// Waits at most 5 seconds for the header, then restores the previous timeout.
			sock.setSoTimeout(5000);
			readBuffer(sheader.hBuffer, 0, MessageHeader.HEADER_SIZE);
			sock.setSoTimeout(timeout);

		} catch (Exception e) {
			if (logFile != null)
				logFile.logApi(e.getMessage());
			return false;
		}

		if (logFile != null) {
			logFile.dump(sheader, LogFileStream.LOG_RECEIVED, true);
		}

		// Only a header with no body and no error can pass.
		if (!(sheader.getMessageLength() == 0) || !(sheader.getError() == 0)) {
			return false;
		}

		// Header bytes starting at offset 4 are hashed with SHA-256 and must equal the given hash
		// byte for byte.
		byte[] headerBytes = BufferUtils.copyByteArray(sheader.hBuffer, 4, 8);

		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] inHash = md.digest(headerBytes);
		if (hash.length != inHash.length) {
			return false;
		}
		for (int i = 0; i < hash.length; i++) {
			if (hash[i] != inHash[i]) {
				return false;
			}
		}
		return true;
	}

	// throws exceptions from server
	public final int readHeaderXEP(boolean read_data) throws SQLException, Exception {

		wire.clearList();
		readBuffer(wire.Header.hBuffer, 0, MessageHeader.HEADER_SIZE);
		int MessageLength = wire.Header.getMessageLength();
		int error = wire.Header.getError();
		// Both 0 and 1 count as success. Other codes throw with the body text if there is a body,
		// or with the code alone.
		if (error != 1 && error != 0) {
			if (MessageLength > 0) {
				wire.setBuffer(wire.Header);
				readBuffer(wire);
				throw new Exception(wire.getString());
			} else {
				if (logFile != null) {
					logFile.dump(wire.Header, LogFileStream.LOG_RECEIVED);
				}
				throw new Exception("XEPError occured: " + error);
			}
		}

		// With read_data false the body stays unread on the socket; readBytesXEP reads it
		// directly.
		if (read_data) {
			if (MessageLength > 0) {
				wire.setBuffer(wire.Header);
				readBuffer(wire);
			} else if (logFile != null) {
				logFile.dump(wire.Header, LogFileStream.LOG_RECEIVED);
			}
		} else if (logFile != null) {
			logFile.dump(wire.Header, LogFileStream.LOG_RECEIVED);
		}

		return error;
	}

	byte[] readBytesXEP() throws SQLException, Exception {
		this.readHeaderXEP(false);
		return readBytesXEP(this.wire.Header.getMessageLength());
	}

	// throws exceptions from server
	private byte[] readBytesXEP(int len) throws SQLException, IOException {

		byte[] ba = new byte[len];
		readBuffer(ba, 0, len);
		if (logFile != null) {
			logFile.dump(ba, 0, len, LogFileStream.LOG_RECEIVED, this.wire.Header.hBuffer, connection.connectionInfo.srvJobNumber, connection.device.hashCode());
		}
		return ba;
	}

	// throws exceptions from server
	List<byte[]> readListofByteArraysXEP2() throws Exception {

		List<byte[]> byteArrays = new ArrayList<byte[]>();
		int len;
		// Messages are collected until one with a zero length arrives.
		while (true) {
			readHeaderXEP(true);
			len = wire.Header.getMessageLength();
			if (len == 0) {
				break;
			}
			byteArrays.add(wire.getBuffer());
		}
		return byteArrays;
	}

	// reads a SYSIO reply header; any non-zero return code not listed as allowed is thrown
	public void readHeaderSYSIO(long msgid) throws SQLException {
		// With an empty allowed list, any non-zero SYSIO code throws.
		List<Integer> noAllowedErrors = new ArrayList<Integer>();
		readHeaderSYSIO(msgid, noAllowedErrors);
	}

	public int readHeaderSYSIO(long msgid, List<Integer> allowedErrors) throws SQLException {
		while (true) {
			this.connection.checkOutStandingFetches();
			if (!readMessageInternal(null, (int) msgid, 0, IRISNATIVE, -1, false)) {
				break;
			}
			connection.getGateway().dispatchReentrancy(this, wire.Header.getError());
		}
		// Example: error 51712 gives code 0, and 51715 gives code 3.
		int sysioReturnCode = this.wire.Header.getError() - sysioErrorBase;
		if (sysioReturnCode != 0) {
			String errorMsg = "No error from SYSIO";
			if (this.wire.Header.getMessageLength() > 0) {
				ListItem it = readBodySingleNodeSYSIO();
				errorMsg = DBList.getString(it, getLocale());
			}
			if (!allowedErrors.contains(sysioReturnCode)) {
				throw new SQLException("Exception thrown on server (code = " + sysioReturnCode + ") : " + errorMsg);
			}
		}

		return sysioReturnCode;
	}

	// Reads the next list element from the body of the current message.
	public ListItem readBodySingleNodeSYSIO() {
		// The clone is needed because getListElement changes the item it is given.
		ListItem it = this.wire.m_item.clone(); // Copy buffer wire.m_item - it will be change immediately in the next code line
		DBList.getListElement(it.nextOffset, it);
		this.wire.setOffset(it.nextOffset);
		return it;
	}

	public int readBodyManyNodesSYSIO(List<ListReader> listReaders) throws IOException {
		int[] dataLengthAndOffset = { 0, 0 };
		int dataLength = 0, dataOffset = 0;
		byte[] readVal = null, nextReadVal;
		boolean foundEndingSequence = false;
		int readOffset = 0, copyOffset = 0, copyLength = 0, lengthRead = 0;

		while (foundEndingSequence == false) {

			// The same array is kept and filled further when nothing has been consumed yet and it
			// still has room.
			if (copyOffset == 0 && readVal != null && copyLength < readVal.length) {
				// if we have not moved an offset we can keep the same array, provided we were
				// not at capacity
				readOffset = copyLength;
			} else {
				dataLength = dataLengthAndOffset[0];
				dataOffset = dataLengthAndOffset[1];

				// An unfinished element larger than the carried bytes gets an array sized for it
				// plus 2. Otherwise the carried bytes get 64 KiB more room.
				if (dataOffset + dataLength > copyLength) {
					// if we have a value too big for our array, allocate enough room for it
					nextReadVal = new byte[(dataOffset + dataLength) + 2];
				} else {
					// otherwise assume we are moving through area that we have already processed
					nextReadVal = new byte[copyLength + 65536];
				}

				if (copyLength > 0) {
					System.arraycopy(readVal, copyOffset, nextReadVal, 0, copyLength);
					readOffset = copyLength;
				} else {
					readOffset = 0;
				}
				readVal = nextReadVal;
			}
			int bytesRead = connection.device.getInputStream().read(readVal, readOffset, readVal.length - readOffset);
			if (bytesRead < 0)
				throw new IOException("Communication error:  Server closed communication device");

			if (logFile != null) {
				logFile.dump(readVal, readOffset, bytesRead, LogFileStream.LOG_RECEIVED, null, this.connection.connectionInfo.srvJobNumber, this.connection.device.hashCode());
			}
			lengthRead += bytesRead;
			// increment our copy offset so the next array we use will not start at the beginning, and we still have our copy data in the new array
			copyOffset = indexBytesToCacheList(readVal, readOffset + bytesRead, listReaders, dataLengthAndOffset);
			copyLength = (readOffset + bytesRead) - copyOffset;

			if (copyOffset == -1) {
				// reached end of message so leave
				foundEndingSequence = true;
			}
		}

		// exclude the two-byte ending sequence
		return lengthRead - 2;
	}

	/**
	 * Find the appropriate length and offset for the ListItems in the passed byte
	 * array, wrap them in ListReader objects, and add them to the passed list.
	 * 
	 * @param readArr             byte array we are converting into ListItem objects
	 * @param numBytes            Number of bytes read so far in the passed byte array
	 *                            (the full array may not be 100% full).
	 * @param listReaders         list that ListReader objects for the items pointed
	 *                            to by the passed byte[] will be added to.
	 * @param dataLengthAndOffset Pre-initialized length 2 array that receives the
	 *                            data length and data offset of the last value
	 *                            examined.
	 * @return offset where data begins, if we over-read and ended on an incomplete
	 *         value. If we have hit EOM return -1. If full array is used, return
	 *         the index to use in the next read.
	 */
	private int indexBytesToCacheList(byte[] readArr, int numBytes, List<ListReader> listReaders, int[] dataLengthAndOffset) {
		int dataLength = 0, dataOffset = 0, readOffset = 0;
		while (readOffset < numBytes) {
			// we have 3 padding bytes, plus potentially 2 unknown bytes, and then we have
			// to have at least one character for the '/' '=' '+' etc. if is not the end of
			// the message
			if (numBytes - readOffset < (3 + 2 + 1)) {
				if(!isEndingSequenceSYSIO(readArr, numBytes)) return readOffset;
			}
			// create a new ListItem that wraps the byte buffer where the Data resides from
			// beginning to end
			DBList.getDataLengthAndOffset(readArr, readOffset, dataLengthAndOffset);
			dataLength = dataLengthAndOffset[0];
			dataOffset = dataLengthAndOffset[1];

			if (dataLength == 0 && isEndingSequenceSYSIO(readArr, readOffset + 2)) {
				// this was our end of message ending sequence so we can stop now safely
				return -1;
			}
			if ((readOffset + dataOffset + dataLength) > numBytes) {
				// we over read an ListItem so we want to return without creating this list item
				// object
				return readOffset;
			}
			// Each ListItem wraps the array up to the element's end, with nextOffset at the
			// element's start.
			ListItem li = new ListItem(readArr, readOffset + dataOffset + dataLength);
			li.nextOffset = readOffset;

			// the connection will be used to set string encoding etc for reading
			ListReader listReader = new ListReader(li, getLocale());
			listReaders.add(listReader);
			readOffset = readOffset + dataOffset + dataLength;
		}

		return readOffset;
	}

	// the message ends with the two bytes 0x02 0xFF before the end offset
	private static boolean isEndingSequenceSYSIO(byte[] buffer, int endOffset) {
		// endOffset must be at least 2.
		return buffer[endOffset - 2] == 2 && buffer[endOffset - 1] == -1;
	}


	public boolean isHeaderInitiatedFromIRIS(MessageHeader header, int type)
	{
		int data_length = header.getMessageLength();
		int message_id = header.getCount();
		int statement_id = header.getStatementID();
		
		// An even positive message id is a request started by IRIS. For GATEWAY an id of 0 also
		// counts. Example: id 4 is true, id 3 is not.
		boolean matches_gateway_reentrance_case_1 = ( type == InStream.GATEWAY || message_id > 0) && message_id%2 == 0;
		if (matches_gateway_reentrance_case_1) {
			// this is a reentrance case into Gateway
			return true;
		} else {
			// case when IRIS has initiated communication
			// regular gateway case:
			int function_code = header.getError();
			boolean matches_gateway_reentrance_case_2 = type == InStream.GATEWAY && data_length == 0 && function_code == 0;
			if (matches_gateway_reentrance_case_2) {
				// this is a reentrance case
				return true;
			}
			// cases when CyvoDex IRIS tries to close the connection
			boolean matches_gateway_reentrance_case_3 = data_length == 0 && message_id == 0 && statement_id == 0
					&& (function_code == 0x5159 || function_code == 0x3459);
			if (matches_gateway_reentrance_case_3) {
				// this is a reentrance case
				return true;
			}
		}
		return false;
	}

	// Old constructor, kept for backwards compatibility.
	@Deprecated
	public InStream(InputStream i, LogFileStream l) { }

	@Deprecated
	public void setDevInStream(InputStream inStream) { }

	@Deprecated
	public void setConnection(IRISConnection conn) {
		this.connection = conn;
	}

	@Deprecated
	public void setLocale(ConnectionInformation connInfo) { }

	@Deprecated
	public void setLocale(String inLocale, boolean isUnicodeServer) { }
}
