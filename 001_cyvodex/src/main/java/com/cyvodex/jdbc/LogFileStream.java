/*
 * Writes a timestamped text log of protocol traffic and API calls, either to a file or to standard
 * output, and formats each message as a hex-and-ASCII dump. The path string picks the target, and
 * its prefixes and file name choose truncation, filtering and 14- or 16-byte dump rows. Every dump
 * overload leads to the seven-argument dump. That method builds one record in buffer and asciiDump
 * through formatOffset, appendCurrent, formatLine and formatLastLine, then prints it in one call.
 * ref and close count the writer's holders, and checkForOpenPrintWriter reopens a file-backed
 * writer in append mode once that count has fallen to zero.
 */
package com.cyvodex.jdbc;

import com.cyvodex.util.VersionInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("nls")
public final class LogFileStream  implements AutoCloseable {
	
	
	// Message types
	final static int LOG_RECEIVED = 0;
    final static int LOG_SENT = 1;
	private final static String lineSeparator = System.getProperty("line.separator");
	
	// Time format
	private TLSimpleDateFormat simpleDateFormat = new TLSimpleDateFormat("MM/dd/yy-HH:mm:ss.SSS");
	private PrintWriter output;
	/**
	 * buffer collects the whole record being built, while asciiDump holds only the
	 * printable-character column of the current dump row.
	 */
	private StringBuffer buffer;
	private StringBuffer asciiDump;
	/**
	 * A "-" path prefix sets this, and dump then drops the filtered message kinds.
	 */
	public boolean bSkipLogging = false;
	/**
	 * Holds a header copy stored by dump(header, type, true) until the next dump call writes it
	 * first, or until a filtered message discards it.
	 */
	private byte[] delayedWriteBuffer = null;
	private String logFileName = null;
	/**
	 * Counts holders of the file writer; the file constructor starts it at 1, and close shuts the
	 * writer once it reaches zero or below.
	 */
	private int refCount = 0;
	private boolean closed;
	/**
	 * Set for standard output so that close never closes System.out.
	 */
	private boolean cantClose = false;

	public int bytesPerLine=16; // either 16 or 14

	/**
	 * Accepts a null log, so callers can log unconditionally when logging is off.
	 */
	public static void log(LogFileStream lf, String msg) {
		if (lf!=null) {
			lf.logApi(msg);
		}
	}
	
	/**
	 * An existing writer leaves logFileName null and refCount at 0, so it is never reopened and
	 * the first close call closes it; bytesPerLine keeps its default of 16.
	 */
	public LogFileStream(PrintWriter pw) {
		output = pw;
		buffer = new StringBuffer();
		asciiDump = new StringBuffer(20);
		logFileName = null;
	}
	
	public LogFileStream(String path) throws IOException {
		boolean bNewFile= false;
		buffer = new StringBuffer();
		asciiDump = new StringBuffer(20);
		// "+" is checked before "-", so the two prefixes combine only as "+-path"; "+" deletes the
		// existing file so logging starts empty, and otherwise records are appended.
		if (path.startsWith("+")) {
			bNewFile=true;
			path = path.substring(1);
		}
		if (path.startsWith("-")) {
			bSkipLogging = true;
			path = path.substring(1);
		}
		
		// The match ignores case; standard output keeps the default 16 bytes per row, and its
		// writer has no autoflush, so the writing methods flush explicitly.
		if (path.toUpperCase().contentEquals("SYSTEM.OUT")) {
			output = new PrintWriter(System.out);
			cantClose = true;
			return;
		}
		
		File lf = new File(path);
		String filename = lf.getName();
		// A file name ending in "16" before the extension selects 16 bytes per line
		int pos = filename.lastIndexOf(".");
		if ((pos>2) && filename.substring(pos-2, pos).equals("16")) {
			bytesPerLine = 16;
		} else {
			bytesPerLine = 14;
		}
		logFileName = path;
		if (bNewFile) {
			lf.delete();
		}
		output = new PrintWriter(new FileOutputStream(lf, true), true);
		refCount++;
	}
	
	/**
	 * Increments only when a reference is already held; if the file had to be reopened, the
	 * reopening sets the count instead.
	 */
	protected synchronized void ref() {
		if (checkForOpenPrintWriter()) {
			refCount++;
		}
	}
	
	/**
	 * With no reference held but a file name known, reopens the file for appending and sets the
	 * count to 1; if the file can't be opened, the old writer stays in place.
	 */
	protected boolean checkForOpenPrintWriter() {
		if (refCount>0) return true;
		if (logFileName != null) {
			try {
				output = new PrintWriter(new FileOutputStream(new File(logFileName), true), true);
				refCount++;
			} catch (FileNotFoundException e) {
				// ignore
			}
		}
		return false;
	}

	protected PrintWriter getPrintWriter() {
		return output;
	}
	
	protected String getLogFileName() {
		return logFileName;
	}
	
	private String getCurrentTime() {
		return simpleDateFormat.format(Calendar.getInstance().getTime());
	}

	// dump header and preliminary info to logfile
	public final void dumpHeader() {
		checkForOpenPrintWriter();
		output.print(lineSeparator + "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
		output.print(lineSeparator + "\tStarted At:     " + DateFormat.getDateTimeInstance().format(new Date()));	
		output.print(lineSeparator + "\tDriver Name:    com.cyvodex.jdbc.IRISDriver");
		output.print(lineSeparator + "\tJar File Name:  " + VersionInfo.getJarFileName());
		output.print(lineSeparator + "\tClient Version: " + VersionInfo.getClientVersion());
		output.print(lineSeparator + "\tCompiled At:    " + VersionInfo.compiledAt());
		output.print(lineSeparator + "\tJDBC Version:   " + VersionInfo.getJDBCVersion());
		output.print(lineSeparator + "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-" + lineSeparator);	
		output.flush();	
	}
	
	void dump(MessageHeader header, int type) {
		dump(header, type, false);
	} 

	void dump(MessageHeader header, int type, String jobID, int deviceID) {
		dump(new byte[0], 0, 0, type, header.hBuffer, jobID, deviceID);
	}

	/**
	 * With delayWriteToLog the header is cloned rather than written, so later changes to
	 * header.hBuffer don't reach the logged copy; the next dump call logs it as received.
	 */
	void dump(MessageHeader header, int type, boolean delayWriteToLog) {
		if (delayWriteToLog) {
			delayedWriteBuffer = header.hBuffer.clone();
			return;
		}
		dump(new byte[0], 0, 0, type, header.hBuffer, null, -1);
	}
	
	void dump(BufferRO list, int type, String jobID, int deviceID) {
		dump(list.getBuffer(), list.getOffset(), list.getEndLength()-list.getOffset(), type, list.Header.hBuffer, jobID, deviceID);
	} 
	
	/**
	 * Builds one record: a Sent or Received line with time, thread, job and device, then a header
	 * row, then count message bytes starting at offset. When header is null, the first HEADER_SIZE
	 * bytes of stream serve as the header, and offset and count move past them. The record is
	 * printed with one println under the output lock, and buffer is then cleared.
	 */
	synchronized final void  dump( byte[] stream, int offset, int count, int type, byte[] header, String jobID, int deviceID) {
		checkForOpenPrintWriter();
		asciiDump.delete(0, asciiDump.length());
		// When skipping is enabled, messages of type "YQ" and "Y4" are left out
		if (bSkipLogging && (header!=null)) {
			if ((header[12]=='Y' && header[13]=='Q') 
			   || ("-1".equals(jobID) && header[12]=='Y' && header[13]=='4')) { 
			   delayedWriteBuffer = null;
			   return;
			}
		} else if (bSkipLogging
				&& count == MessageHeader.HEADER_SIZE && offset==0 
				&& type == LOG_SENT 
				&& ( (stream[12]=='Y' && stream[13]=='Q') 
				|| (stream[12]=='Y' && stream[13]=='4'))) {
		   delayedWriteBuffer = null;
		   return;
		}
		// The pending header is cleared before the recursive call so that call does not log it
		// again; it is logged with this call's job and device.
		if (delayedWriteBuffer!=null) {
			byte[] delayedWriteBufferCopy = delayedWriteBuffer.clone();
			delayedWriteBuffer = null;
			dump(new byte[0], 0, 0, LOG_RECEIVED, delayedWriteBufferCopy, jobID, deviceID);
		}

		int i;
		synchronized (buffer) {
			if(type == LOG_SENT) {
				buffer.append(lineSeparator).append("Sent: (").append(getCurrentTime()).append(") [ThreadID = ").
				   append(Thread.currentThread().getId()).append(" ] [JobNumber = ").append(jobID).append(" ] [DeviceID = "+deviceID+" ]").append(lineSeparator);
			} else {
				buffer.append(lineSeparator).append("Received: (").append(getCurrentTime()).append(") [ThreadID = ").
				   append(Thread.currentThread().getId()).append(" ] [JobNumber = ").append(jobID).append(" ] [DeviceID = "+deviceID+" ]").append(lineSeparator);
			}
			buffer.append("Header:").append(lineSeparator);
			if (header != null) {
				formatOffset(0);
				for(i=0; i<MessageHeader.HEADER_SIZE; i++) appendCurrent(header[i]);
				formatLastLine(MessageHeader.HEADER_SIZE);
			} else {
				formatOffset(0);
				for(i=0; i<MessageHeader.HEADER_SIZE; i++) appendCurrent(stream[i]);
				formatLastLine(MessageHeader.HEADER_SIZE);
				offset = MessageHeader.HEADER_SIZE;
				count -= MessageHeader.HEADER_SIZE;
			}
			// x sets where rows break relative to offset. Example: with 16 bytes per row and
			// offset 20, x is 3, so the first break comes at i 35, where i-x is 32, giving 16
			// bytes per row; printed offsets count from the message start.
			int x = offset % bytesPerLine - 1;
			int end = count;
			if(count > 0) buffer.append("Message:").append(lineSeparator);
			if(stream != null) {
				// When stream holds the whole range, the loop runs from offset to offset+count.
				if(stream.length >= offset + count) end+= offset;
				if (end>0) formatOffset(0);
				for (i=offset; i < end; i++) {
					appendCurrent(stream[i]);
					if (((i-x)%bytesPerLine) == 0) {
						formatLine();
						if ((i+1) < end) formatOffset( i-offset+1 );
					}
				}
				// A count%bytesPerLine of 0 means the last row was full, so no padding is added.
				if (asciiDump.length() != 0)formatLastLine((count%bytesPerLine)); //Padd last line
			}
			synchronized (output) {
				output.println(buffer);			
			}
			
			buffer.delete(0, buffer.length());  //clean buffer
			
		}
		
		output.flush();
		
	} // end dump() 

	/**
	 * Bytes 32 to 126 appear as characters, and every other byte as a dot.
	 */
	private synchronized void appendCurrent(byte val) {
		appendCurrentHex(val);
		if ((val >= 32) && (val < 127)) {
			asciiDump.append((char)val);
		} else {
			asciiDump.append(".");
		}
	}
	
	/**
	 * toHexString sign-extends negative bytes, so -2 gives "fffffffe" and only the last two digits
	 * "FE" are kept; after padding and trimming x is always two digits plus a space, so each byte
	 * takes four characters, as in " FE ".
	 */
	private synchronized void appendCurrentHex(byte val) {
		String x=Integer.toHexString(val).toUpperCase();
		if (x.length() == 1) x = "0" + x;
		int len = x.length();
		if (len > 2) x = x.substring(len-2, len);
		x += " ";
		if(x.length() == 2 ) {
			buffer.append("  ").append(x);
		} else if (x.length() == 3) {
			buffer.append(" ").append(x);
		} else {
			buffer.append(x);
		}
	}

	private synchronized void formatLine() {		
		asciiDump.insert(0, "     ");
		buffer.append(asciiDump.toString()).append(lineSeparator);
		asciiDump.delete(0, asciiDump.length());  //clean ascii buffer for next line
	}
	/**
	 * Pads the ASCII column with four spaces per missing byte so it lines up with full rows;
	 * example: 10 of 16 bytes adds 6 × 4 = 24 spaces, matching the six absent hex cells.
	 */
	private synchronized void formatLastLine(int len) { //Need to padd last line before close
		if(len != 0) {
			for (int i=len;i<bytesPerLine;i++) {
				asciiDump.insert(0, "    ");
			}
		}
		formatLine();
	}

	/**
	 * Zero-pads to four hex digits, so 20 gives "  0014: "; values above FFFF print wider.
	 */
	private void formatOffset(int Num) {
		buffer.append("  ");  //2H spaces
		String x=Integer.toHexString(Num);
		int len = x.length();
		while (len++ <4) buffer.append("0");
		buffer.append(x.toUpperCase() + ": ");
	}

	/**
	 * Same layout as logApi, with the job number and device ID added to the stamp line.
	 */
	public final synchronized void logApiTime(String text, String jobID, int deviceID) {
		checkForOpenPrintWriter();
		output.println();
		output.println("("+ getCurrentTime()+ ") [ThreadID = "+Thread.currentThread().getId()+"] [JobNumber = " + jobID + "] [DeviceID = "+deviceID+"]");
		output.println(text);
		output.flush();
	}
	
	public final synchronized void logApi(String text) {
		checkForOpenPrintWriter();
		output.println();
		output.println("("+ getCurrentTime()+ ") [ThreadID = "+Thread.currentThread().getId()+"]");
		output.println(text);
		output.flush();
	}
	
	@Override
	public final synchronized void close(){
		// Standard output is never closed, and its count stays untouched.
		if (cantClose) return;
		refCount--; //ref was called on constructor
		if (refCount<=0) output.close();
	}
}
