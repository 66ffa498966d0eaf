/*
 * Sends count bytes from a BufferWrite through its dumpData, which also gets the log file, job
 * number and device hash code for logging. An instance built from a connection writes to the
 * connection's device stream. The deprecated constructor writes to a raw stream with job "-1" and
 * device -1. An IOException becomes an SQLException with state 08S01.
 */
package com.cyvodex.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public final class OutStream {
	private LogFileStream logFile;
	public BufferWrite wire;
	private IRISConnection connection;
	private OutputStream output; // set by the deprecated constructor, which has no connection
	
	public OutStream(IRISConnection conn) {
		wire = new BufferWrite(conn.connectionInfo);
		connection = conn;
		logFile = connection.conParams.logFile; 
	}
	
	public final synchronized void send(int count) throws SQLException {
		try {
			if (connection==null) {
				wire.dumpData(output, count, logFile, "-1", -1);				
			} else {
				wire.dumpData(connection.device.outStream, count, logFile, connection.connectionInfo.srvJobNumber, connection.device.hashCode());
			}
		} catch(IOException e) {
			throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461);
		}
	}
	
	/**
	 * Swaps in another write buffer and returns the previous one so the caller can put it back.
	 */
	final synchronized BufferWrite setWire(BufferWrite w) {
		BufferWrite old;
		old = wire;
		wire = w;
		return old;
	} 
	@Deprecated
	public OutStream(OutputStream output, LogFileStream LF) {
		logFile = LF;
		this.output = output;
		wire = new BufferWrite((String)null);
	}
	
	@Deprecated
	public void setDevOutStream(OutputStream out) {
	}
	
	@Deprecated
	public void setConnection(IRISConnection conn) {
	}

}
