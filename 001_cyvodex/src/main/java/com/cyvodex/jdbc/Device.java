package com.cyvodex.jdbc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The transport of one connection: a TCP socket (wrapped in TLS for security level 10) and its
 * streams. It outlives its IRISConnection when pooled. This build has no shared-memory channel: a
 * shared-memory host ("SHM|...", made from localhost/127.0.0.1) is reached over TCP on 127.0.0.1.
 */
public class Device {
	public ConnectionParameters conParams;
	public ConnectionInformation conInfo;
	public Socket socket;
	public OutputStream outStream;
	private InputStream inStream;
	private final IRISConnection connection;

	/** The pool closes the device instead of keeping it when set. */
	boolean markedToClose = false;
	/** Set while the device is handed out; resetConnection clears it. */
	boolean needsReset = false;

	private final long createdAt = System.currentTimeMillis();
	private boolean closed = false;

	/**
	 * Opens the socket to conParams.host:port. Until the login is done, reads time out after the
	 * connection timeout (DriverManager's login timeout by default; 0 = none).
	 */
	Device(IRISConnection conn) throws SQLException {
		connection = conn;
		conParams = conn.conParams;
		conInfo = conn.connectionInfo;
		String host = conParams.host;
		if (host.toUpperCase().startsWith("SHM|"))
			host = "127.0.0.1";
		int timeout = Math.max(0, conParams.connectionTimeout) * 1000;
		Socket s = new Socket();
		try {
			s.setTcpNoDelay(conParams.nodelay);
			s.setKeepAlive(conParams.keepAlive);
			if (conParams.soRcvBuf > 0)
				s.setReceiveBufferSize(conParams.soRcvBuf);
			if (conParams.soSndBuf > 0)
				s.setSendBufferSize(conParams.soSndBuf);
			s.connect(new InetSocketAddress(host, conParams.port), timeout);
			s.setSoTimeout(timeout);
			if (conParams.securityLevel == 10)
				s = startTLS(s, host, conParams.port);
			attach(s);
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException e1) {
				// nothing more to do
			}
			throw new SQLException("Unable to connect to " + host + ":" + conParams.port + " ("
					+ e.getClass().getSimpleName() + ": " + e.getMessage() + ")", "08001", 461, e);
		}
	}

	/** Uses a socket that is already connected. */
	Device(IRISConnection conn, Socket sock) throws SQLException {
		connection = conn;
		conParams = conn.conParams;
		conInfo = conn.connectionInfo;
		try {
			attach(sock);
		} catch (IOException e) {
			throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461, e);
		}
	}

	private void attach(Socket s) throws IOException {
		socket = s;
		inStream = new BufferedInputStream(s.getInputStream(), 65536);
		outStream = new BufferedOutputStream(s.getOutputStream(), 65536);
	}

	/** TLS on the open socket, before any message: the SSLContext property or the JVM default. */
	private Socket startTLS(Socket plain, String host, int port) throws IOException {
		SSLContext ctx = conParams.sslctx;
		if (ctx == null) {
			try {
				ctx = SSLContext.getDefault();
			} catch (NoSuchAlgorithmException e) {
				throw new IOException("No default SSLContext: " + e.getMessage(), e);
			}
		}
		SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket(plain, host, port, true);
		ssl.startHandshake();
		return ssl;
	}

	InputStream getInputStream() {
		return inStream;
	}

	void setSoTimeout(int ms) throws SQLException {
		try {
			socket.setSoTimeout(ms);
		} catch (SocketException e) {
			throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461, e);
		}
	}

	int getSoTimeout() throws SQLException {
		try {
			return socket.getSoTimeout();
		} catch (SocketException e) {
			throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461, e);
		}
	}

	/** The local address the connection uses; sent at login. */
	String getLicenseIP() throws SQLException {
		return socket.getLocalAddress().getHostAddress();
	}

	/** No shared-memory channel in this build: the connection keeps its TCP socket. */
	void establishSHMSocket() throws SQLException {
	}

	boolean isSHMSocket() {
		return false;
	}

	/** True when the device is at least lifetime seconds old. */
	boolean hasElapsed(int lifetime) {
		return System.currentTimeMillis() - createdAt >= lifetime * 1000L;
	}

	void close() throws SQLException {
		close(false);
	}

	/**
	 * Sends DISCONNECT (no reply is read) unless skipDisconnect, then closes the socket. Write errors
	 * are ignored: the server may be gone already.
	 */
	synchronized void close(boolean skipDisconnect) throws SQLException {
		if (closed)
			return;
		closed = true;
		try {
			if (!skipDisconnect) {
				BufferWrite w = new BufferWrite(conInfo);
				w.writeHeader(0, IRISConnection.DISCONNECT);
				w.dumpData(outStream, nextCount(), conParams.logFile, conInfo.srvJobNumber, hashCode());
			}
		} catch (IOException e) {
			// the socket is closed below anyway
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}

	private int nextCount() {
		return connection != null ? connection.messageCount.getCount() : 1;
	}

	/**
	 * PING on the idle device; true when the server answers with status 0.
	 */
	boolean ping() throws SQLException {
		if (closed)
			return false;
		try {
			return exchange(IRISConnection.PING, null, 1) == 0;
		} catch (IOException | SQLException e) {
			return false;
		}
	}

	/**
	 * Brings a device that was handed out (needsReset) back to the state of a new connection:
	 * ROLLBACK, AUTOCOMMIT_ON, UPDATE_CACHE 0 (frees all cursors) and ISOLATION_LEVEL with the
	 * default level. True when that was done; false when no reset was needed or it failed.
	 */
	synchronized boolean resetConnection() throws SQLException {
		if (!needsReset || closed)
			return false;
		try {
			if (exchange(IRISConnection.ROLLBACK, null, 1) != 0)
				return false;
			send(IRISConnection.AUTOCOMMIT_ON, null, 3);
			send(IRISConnection.UPDATE_CACHE, 0, 5);
			if (exchange(IRISConnection.ISOLATION_LEVEL, conParams.isolationLevel, 7) != 0)
				return false;
			needsReset = false;
			return true;
		} catch (IOException | SQLException e) {
			return false;
		}
	}

	private void send(byte[] type, Integer value, int count) throws IOException, SQLException {
		BufferWrite w = new BufferWrite(conInfo);
		w.writeHeader(0, type);
		if (value != null)
			w.set(value.intValue());
		w.dumpData(outStream, count, conParams.logFile, conInfo.srvJobNumber, hashCode());
	}

	/** Sends a request and reads its reply; returns the reply's status. */
	private int exchange(byte[] type, Integer value, int count) throws IOException, SQLException {
		send(type, value, count);
		MessageHeader h = new MessageHeader();
		readFully(h.hBuffer, MessageHeader.HEADER_SIZE);
		byte[] body = new byte[h.getMessageLength()];
		readFully(body, body.length);
		if (conParams.logFile != null)
			conParams.logFile.dump(body, 0, body.length, LogFileStream.LOG_RECEIVED, h.hBuffer, conInfo.srvJobNumber, hashCode());
		if (h.getCount() != count || h.getStatementID() != 0)
			throw new SQLException("Invalid message received", "08S01", 452);
		return h.getError();
	}

	private void readFully(byte[] b, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int r = inStream.read(b, n, len - n);
			if (r < 0)
				throw new EOFException("Server closed communication device");
			n += r;
		}
	}
}
