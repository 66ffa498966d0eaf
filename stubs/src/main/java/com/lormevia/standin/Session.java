// Stand-in for the database server (not the real server): one client connection.
package com.lormevia.standin;

import com.cyvodex.jdbc.StandInWire;
import com.cyvodex.jdbc.StandInWire.Reader;
import com.cyvodex.jdbc.StandInWire.Reply;
import com.cyvodex.jdbc.StandInWire.Request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves one connection: reads requests, runs them on the namespace's H2 database and writes the
 * replies the driver expects. Requests are answered in order; a few (AN, AF, UC, CS, DC) get no
 * reply. A failing request is answered with an error status only, and the text of the error is
 * kept for the following OE request.
 */
final class Session implements Runnable {
	static final int PROTOCOL_VERSION = 69;
	/** A fetch reply stops adding rows once its body holds this many bytes. */
	static final int BATCH_BYTES = 16 * 1024;
	static final int NO_MORE_DATA = 100;
	static final int CURSOR_UNKNOWN = 404;
	static final int INVALID_USER = 402;
	static final int NOT_SUPPORTED = 409;

	private final StandInServer server;
	private final Socket socket;
	final int job;
	private InputStream in;
	private OutputStream out;
	private Connection db;
	private String lastError = "";
	private boolean changedInTransaction;
	private final Map<Integer, Cursor> cursors = new HashMap<>();
	/** Stream data stored by SM / SB, by the id sent back; bound when the id comes as a value. */
	private final Map<String, Object> streams = new HashMap<>();
	private int streamCount;
	/** The H2 statement running now, for cancel requests from another connection. */
	private volatile Statement running;
	private volatile boolean closed;

	Session(StandInServer server, Socket socket, int job) {
		this.server = server;
		this.socket = socket;
		this.job = job;
	}

	/** A server cursor: the statement defined under one statement id, and its results. */
	static final class Cursor {
		String sql;
		PreparedStatement ps;
		List<Wire.Param> params = new ArrayList<>();
		/** additionalParameterInfo flags: bit 0 = rows carry a row id element, bit 1 = it is the last column. */
		int rowIdFlags;
		boolean query;
		ResultSet rs;
		List<Wire.Column> cols = new ArrayList<>();
		/** Names and types of the columns the client was given for this cursor. */
		String described;
		int h2ColumnCount;
		boolean onRow;
		List<Object[]> rows;
		List<Wire.Column> keyCols;
		List<Object[]> keyRows;
		Call call;
		/** The SQL dialect a PD defined the cursor under (0 for the other requests). */
		int dialect;

		void closeResult() {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					// closing anyway
				}
			}
			rs = null;
			onRow = false;
		}

		void close() {
			closeResult();
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					// closing anyway
				}
			}
			ps = null;
		}
	}

	/** How a CALL text is run: its H2 text, whether the client wrote "? =", and the routine's kind. */
	static final class Call {
		String h2Sql;
		boolean clientReturn;
		/** 0 = procedure without value, 1 = function returning a value, 2 = function returning rows. */
		int kind;
		int retStmtType;
		int returnType;
	}

	@Override
	public void run() {
		server.sessions.put(job, this);
		try {
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
			Request req;
			while (!closed && (req = StandInWire.read(in)) != null) {
				if (!handle(req))
					break;
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		} catch (RuntimeException e) {
			System.err.println("stand-in job " + job + ": " + e);
		} finally {
			close();
		}
	}

	/** Closes the socket and the H2 connection; open work is rolled back. */
	void close() {
		closed = true;
		server.sessions.remove(job);
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
		synchronized (cursors) {
			for (Cursor c : cursors.values())
				c.close();
			cursors.clear();
		}
		if (db != null) {
			try {
				if (!db.getAutoCommit())
					db.rollback();
				db.close();
			} catch (SQLException e) {
				// closing anyway
			}
			db = null;
		}
	}

	/** Handles one request; false ends the connection. */
	private boolean handle(Request req) throws IOException {
		try {
			switch (req.type) {
				case "HS":
					handshake(req);
					return true;
				case "CN":
					return login(req);
				case "CI":
					namespaces(req);
					return true;
				case "DC":
					return false;
				case "OE":
					reply(req, 0, new Reply().set(lastError.isEmpty() ? "Unknown error" : lastError));
					return true;
				default:
					break;
			}
			if (db == null) {
				fail(req, NOT_SUPPORTED, "Not logged in");
				return true;
			}
			switch (req.type) {
				case "AN":
					db.setAutoCommit(true);
					changedInTransaction = false;
					return true; // no reply
				case "AF":
					db.setAutoCommit(false);
					return true; // no reply
				case "TC":
					db.commit();
					changedInTransaction = false;
					ok(req);
					return true;
				case "TR":
					db.rollback();
					changedInTransaction = false;
					ok(req);
					return true;
				case "IL":
					isolation(req);
					return true;
				case "IT":
					reply(req, !db.getAutoCommit() && changedInTransaction ? 1 : 0, new Reply());
					return true;
				case "PG":
				case "PB":
				case "SN":
				case "CG":
				case "2F":
					ok(req);
					return true;
				case "P2":
					ping2(req);
					return true;
				case "2E":
					reply(req, 0, new Reply().set(0));
					return true;
				case "GS":
					reply(req, 0, new Reply().set(db.getSchema()));
					return true;
				case "UC":
					releaseCursors(req);
					return true; // no reply
				case "CS":
					return true; // no reply
				case "EI":
					cancel(req);
					return true;
				case "DQ":
				case "DX":
					directQuery(req);
					return true;
				case "PQ":
				case "EX":
					preparedQuery(req);
					return true;
				case "FD":
				case "SF":
				case "MD":
					fetch(req);
					return true;
				case "FX":
					staticFetch(req);
					return true;
				case "CC":
					closeCursor(req);
					return true;
				case "DU":
					directUpdate(req);
					return true;
				case "PP":
					prepare(req);
					return true;
				case "PU":
					preparedUpdate(req);
					return true;
				case "EB":
					statementBatch(req);
					return true;
				case "GG":
					generatedKeys(req);
					return true;
				case "SP":
					prepareCall(req);
					return true;
				case "DS":
					directCall(req);
					return true;
				case "SU":
				case "SQ":
					preparedCall(req);
					return true;
				case "DD":
				case "PD":
				case "MS":
				case "MR":
					dialect(req);
					return true;
				case "FV":
					fileVector(req);
					return true;
				case "BR": case "CA": case "CP": case "CO": case "CR": case "EK": case "IK": case "II": case "PK":
				case "PC": case "PR": case "SC": case "TP": case "TA": case "TT": case "TI": case "VC": case "UT":
				case "SY": case "SL": case "AT": case "FC": case "FN": case "CF": case "CH":
					catalog(req);
					return true;
				case "SM":
				case "SB":
					storeStream(req);
					return true;
				case "SV":
					fail(req, NOT_SUPPORTED, "STORE_VECTOR is not supported by the stand-in server: it has no globals");
					return true;
				default:
					fail(req, NOT_SUPPORTED, "Request " + req.type + " is not supported by the stand-in server");
					return true;
			}
		} catch (SQLException e) {
			if (!NO_REPLY.contains(req.type))
				fail(req, Wire.errorCode(e), e.getMessage());
			return true;
		} catch (RuntimeException e) {
			// a malformed request: answered like a failing statement, the connection stays usable
			if (!NO_REPLY.contains(req.type))
				fail(req, Wire.GENERAL_ERROR, "Stand-in server could not process request " + req.type + ": " + e);
			return true;
		}
	}

	/** Requests the client sends without reading a reply. */
	private static final java.util.Set<String> NO_REPLY = java.util.Set.of("AN", "AF", "UC", "CS", "DC");

	// ------------------------------------------------------------------ replies

	private void reply(Request req, int status, Reply body) throws IOException {
		body.send(out, req.count, req.statementId, status);
	}

	private void ok(Request req) throws IOException {
		reply(req, 0, new Reply());
	}

	/** An error reply with an empty body; the text is kept for OE. */
	private void fail(Request req, int code, String text) throws IOException {
		lastError = text == null ? "" : text;
		reply(req, code, new Reply());
	}

	// ------------------------------------------------------------------ connection requests

	private void handshake(Request req) throws IOException {
		Reply r = new Reply();
		r.setRaw2(PROTOCOL_VERSION);
		r.setRaw2(1); // Unicode server, no compact doubles
		try {
			r.set("UNICODE");
		} catch (SQLException e) {
			throw new IOException(e);
		}
		reply(req, 0, r);
	}

	private boolean login(Request req) throws IOException, SQLException {
		Reader rd = req.reader();
		String namespace = rd.getString();
		String user = rd.getString();
		String password = rd.getString();
		List<Object> rest = new ArrayList<>();
		while (!rd.atEnd())
			rest.add(rd.getObject());
		if (!Scramble.matches(user, server.user) || !Scramble.matches(password, server.password)) {
			fail(req, INVALID_USER, "Invalid Username/Password");
			return false;
		}
		int n = rest.size();
		int autoCommit = n >= 3 ? number(rest.get(n - 3)) : 1;
		int isolation = n >= 3 ? number(rest.get(n - 2)) : 0;
		if (namespace == null || namespace.isEmpty())
			namespace = "USER";
		db = server.openNamespace(namespace);
		db.setAutoCommit(autoCommit != 2);
		if (isolation != 0) {
			try {
				db.setTransactionIsolation(isolation);
			} catch (SQLException e) {
				// keep H2's default
			}
		}
		Reply r = new Reply();
		r.set("CyvoDex Stand-in Server Version 1.0 (H2 " + org.h2.engine.Constants.VERSION + ")");
		r.set(1); // double-quoted identifiers are delimited
		r.set(0);
		r.set(Connection.TRANSACTION_READ_UNCOMMITTED | Connection.TRANSACTION_READ_COMMITTED
				| Connection.TRANSACTION_REPEATABLE_READ | Connection.TRANSACTION_SERIALIZABLE);
		r.set(Integer.toString(job));
		r.set(0);
		r.set(0); // feature options: none (no fast select, fast insert or columnar insert)
		reply(req, 0, r);
		return true;
	}

	private static int number(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}

	/** CI, on a fresh socket without login: plain user name and password, then the namespace list. */
	private void namespaces(Request req) throws IOException, SQLException {
		Reader rd = req.reader();
		String user = rd.getString();
		String password = rd.getString();
		if (!server.user.equals(user) || !server.password.equals(password)) {
			fail(req, INVALID_USER, "Invalid Username/Password");
			return;
		}
		List<String> names = server.namespaceNames();
		Reply r = new Reply().set(names.size());
		for (String ns : names)
			r.set(ns);
		reply(req, 0, r);
	}

	private void isolation(Request req) throws IOException, SQLException {
		int level = req.reader().getInt();
		if (level != 0) {
			try {
				db.setTransactionIsolation(level);
			} catch (SQLException e) {
				// answered with the level in force, which the client reports as rejected
			}
		}
		reply(req, 0, new Reply().set(db.getTransactionIsolation()));
	}

	private void ping2(Request req) throws IOException, SQLException {
		Reader rd = req.reader();
		int flavor = rd.getInt();
		rd.getInt();
		int itemType = rd.getInt();
		List<String> items = new ArrayList<>();
		if (itemType == 0) {
			int n = rd.getInt();
			for (int i = 0; i < n; i++)
				items.add(rd.getString());
		}
		Reply r = new Reply();
		if (flavor == 3) {
			r.set(items.size());
			for (String s : items)
				r.set(s);
		}
		reply(req, 0, r);
	}

	private void cancel(Request req) throws IOException, SQLException {
		Reader rd = req.reader();
		int target = rd.getInt();
		Session s = server.sessions.get(target);
		if (s != null) {
			Statement st = s.running;
			if (st != null)
				st.cancel();
		}
		ok(req);
	}

	private void releaseCursors(Request req) throws SQLException {
		Reader rd = req.reader();
		int n = rd.getInt();
		synchronized (cursors) {
			if (n == 0) {
				for (Cursor c : cursors.values())
					c.close();
				cursors.clear();
			}
			for (int i = 0; i < n; i++) {
				Cursor c = cursors.remove(rd.getInt());
				if (c != null)
					c.close();
			}
		}
	}

	private void closeCursor(Request req) throws IOException {
		Cursor c = cursors.get(req.statementId);
		if (c != null)
			c.closeResult();
		ok(req);
	}

	// ------------------------------------------------------------------ reading request parts

	/** SQL text: a chunk count and the chunks, or one empty string. */
	private static String sqlText(Reader rd) throws SQLException {
		if (rd.nextIsText()) {
			String s = rd.getString();
			return s == null ? "" : s;
		}
		int chunks = rd.getInt();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chunks; i++)
			sb.append(rd.getString());
		return sb.toString();
	}

	/** additionalParameterInfo: flags, marker count, one kind per marker; returns the flags. */
	private static int paramInfo(Reader rd) throws SQLException {
		int flags = rd.getInt();
		int n = rd.getInt();
		for (int i = 0; i < n; i++)
			rd.getInt();
		return flags;
	}

	/** writeParameters: sets, count, then sets x count values. */
	private static List<Object[]> parameterSets(Reader rd) throws SQLException {
		int sets = rd.getInt();
		int n = rd.getInt();
		List<Object[]> values = new ArrayList<>();
		for (int s = 0; s < sets; s++) {
			Object[] v = new Object[n];
			for (int i = 0; i < n; i++)
				v[i] = rd.getObject();
			values.add(v);
		}
		return values;
	}

	// ------------------------------------------------------------------ cursors

	/** (Re)defines the cursor of a statement id with a new H2 statement. */
	private Cursor define(int id, String sql, int rowIdFlags, String keys) throws SQLException {
		Cursor old;
		synchronized (cursors) {
			old = cursors.remove(id);
		}
		if (old != null)
			old.close();
		Cursor c = new Cursor();
		c.rowIdFlags = rowIdFlags;
		c.sql = rowIdSql(sql);
		if (keys == null)
			c.ps = db.prepareStatement(c.sql);
		else if (keys.equals("-1"))
			c.ps = db.prepareStatement(c.sql, Statement.RETURN_GENERATED_KEYS);
		else if (keys.chars().allMatch(Character::isDigit))
			c.ps = db.prepareStatement(c.sql, new int[] { Integer.parseInt(keys) });
		else
			c.ps = db.prepareStatement(c.sql, new String[] { keys });
		c.params = Wire.params(c.ps.getParameterMetaData());
		c.query = c.ps.getMetaData() != null;
		synchronized (cursors) {
			cursors.put(id, c);
		}
		return c;
	}

	/**
	 * The row id %ID (appended by the preparser for updatable result sets, and used in the
	 * UPDATE / DELETE they run) becomes H2's _ROWID_; quoted text and comments are left alone.
	 */
	static String rowIdSql(String sql) {
		if (!sql.contains("%ID") && !sql.contains("%id"))
			return sql;
		StringBuilder sb = new StringBuilder(sql.length() + 8);
		int n = sql.length();
		int i = 0;
		while (i < n) {
			char ch = sql.charAt(i);
			int end = i + 1;
			if (ch == '\'' || ch == '"') {
				end = sql.indexOf(ch, i + 1);
				end = end < 0 ? n : end + 1;
			} else if (sql.startsWith("--", i)) {
				end = sql.indexOf('\n', i);
				end = end < 0 ? n : end;
			} else if (sql.startsWith("/*", i)) {
				end = sql.indexOf("*/", i + 2);
				end = end < 0 ? n : end + 2;
			} else if (ch == '%' && sql.regionMatches(true, i + 1, "ID", 0, 2)
					&& (i + 3 >= n || !Character.isJavaIdentifierPart(sql.charAt(i + 3)))
					&& (i == 0 || !Character.isJavaIdentifierPart(sql.charAt(i - 1)))) {
				sb.append("_ROWID_");
				i += 3;
				continue;
			}
			sb.append(sql, i, end);
			i = end;
		}
		return sb.toString();
	}

	private Cursor cursor(int id) {
		synchronized (cursors) {
			return cursors.get(id);
		}
	}

	private void bind(Cursor c, Object[] values) throws SQLException {
		int n = Math.min(values.length, c.params.size());
		for (int i = 0; i < n; i++) {
			Object v = values[i] == StandInWire.UNDEFINED ? null : values[i];
			Object stored = storedStream(c.params.get(i).type, v);
			c.ps.setObject(i + 1, stored != null ? stored : Wire.bindable(v, c.params.get(i).h2Type));
		}
	}

	/** Runs the cursor's statement; true if it gave a result set (then open in c.rs). */
	private boolean execute(Cursor c, int timeout, int maxRows) throws SQLException {
		c.closeResult();
		c.rows = null;
		c.ps.setQueryTimeout(Math.max(timeout, 0));
		c.ps.setMaxRows(Math.max(maxRows, 0));
		running = c.ps;
		boolean isQuery;
		try {
			isQuery = c.ps.execute();
		} finally {
			running = null;
		}
		if (!isQuery) {
			c.cols = new ArrayList<>();
			c.h2ColumnCount = 0;
			return false;
		}
		c.rs = c.ps.getResultSet();
		List<Wire.Column> cols = Wire.columns(c.rs.getMetaData());
		c.h2ColumnCount = cols.size();
		if ((c.rowIdFlags & 2) != 0 && !cols.isEmpty())
			cols.remove(cols.size() - 1);
		c.cols = cols;
		return true;
	}

	/** The values sent for the current row: the described columns, and the row id if asked for. */
	private static Object[] rowValues(Cursor c) throws SQLException {
		int n = c.cols.size();
		boolean extra = (c.rowIdFlags & 1) != 0;
		Object[] v = new Object[extra ? n + 1 : n];
		for (int i = 0; i < n; i++)
			v[i] = Wire.value(c.rs, i + 1, c.cols.get(i).type);
		if (extra)
			v[n] = (c.rowIdFlags & 2) != 0 && c.h2ColumnCount > n ? c.rs.getObject(n + 1) : null;
		return v;
	}

	private static void writeRow(Reply r, Object[] row) throws SQLException {
		for (Object v : row)
			Wire.writeValue(r, v);
	}

	/** Writes the next rows of the open result; true when the result is exhausted. */
	private static boolean writeBatch(Reply r, Cursor c) throws SQLException {
		if (c.rs == null)
			return true;
		boolean wrote = false;
		while (true) {
			if (!c.onRow) {
				if (!c.rs.next()) {
					c.closeResult();
					return true;
				}
				c.onRow = true;
			}
			if (wrote && r.length() >= BATCH_BYTES)
				return false;
			writeRow(r, rowValues(c));
			c.onRow = false;
			wrote = true;
		}
	}

	/** Sends one fetch reply for the cursor: rows, status 0 if more follow, else 100. */
	private void sendBatch(Request req, Cursor c) throws IOException, SQLException {
		Reply r = new Reply();
		boolean done = writeBatch(r, c);
		reply(req, done ? NO_MORE_DATA : 0, r);
	}

	/** Reads the whole open result into c.rows (scroll-insensitive cursors). */
	private static void materialize(Cursor c) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		if (c.rs != null) {
			while (c.rs.next())
				rows.add(rowValues(c));
			c.closeResult();
		}
		c.rows = rows;
	}

	// ------------------------------------------------------------------ queries

	/**
	 * DQ / DX: SQL, paramInfo, parameters, timeout, maxRows. Reply 1: columnInfo, parameterInfo,
	 * flags; for DQ reply 2 follows at once: the first fetch.
	 */
	private void directQuery(Request req) throws IOException, SQLException {
		Reader rd = req.reader();
		String sql = sqlText(rd);
		int flags = paramInfo(rd);
		List<Object[]> sets = parameterSets(rd);
		int timeout = rd.getInt();
		int maxRows = rd.getInt();
		Cursor c = define(req.statementId, sql, flags, null);
		if (!sets.isEmpty())
			bind(c, sets.get(0));
		execute(c, timeout, maxRows);
		boolean forwardOnly = req.type.equals("DQ");
		if (!forwardOnly)
			materialize(c);
		c.described = Wire.signature(c.cols);
		Reply r = new Reply();
		Wire.writeColumns(r, c.cols);
		Wire.writeParams(r, c.params);
		r.set(1); // cached
		reply(req, 0, r);
		if (forwardOnly)
			sendBatch(req, c);
	}

	/** PQ / EX on a defined cursor: parameters, timeout, maxRows. PQ gets the first fetch, EX only a status. */
	private void preparedQuery(Request req) throws IOException, SQLException {
		Cursor c = cursor(req.statementId);
		if (c == null || c.ps == null || c.call != null) {
			reply(req, CURSOR_UNKNOWN, new Reply());
			return;
		}
		Reader rd = req.reader();
		List<Object[]> sets = parameterSets(rd);
		int timeout = rd.getInt();
		int maxRows = rd.getInt();
		if (!sets.isEmpty())
			bind(c, sets.get(0));
		execute(c, timeout, maxRows);
		if (c.described != null && !c.described.equals(Wire.signature(c.cols))) {
			// the table changed since the client cached the columns: it sends the statement again
			synchronized (cursors) {
				cursors.remove(req.statementId);
			}
			c.close();
			reply(req, CURSOR_UNKNOWN, new Reply());
			return;
		}
		if (req.type.equals("EX")) {
			materialize(c);
			ok(req);
		} else if (c.dialect != 0) {
			// executeQuery of a dialect statement reads columnInfo before the rows
			Reply r = new Reply();
			Wire.writeColumns(r, c.cols);
			reply(req, writeBatch(r, c) ? NO_MORE_DATA : 0, r);
		} else
			sendBatch(req, c);
	}

	/** FD (read-ahead): the next rows of the cursor's open result. */
	private void fetch(Request req) throws IOException, SQLException {
		Cursor c = cursor(req.statementId);
		if (c == null) {
			reply(req, NO_MORE_DATA, new Reply());
			return;
		}
		sendBatch(req, c);
	}

	/** FX: long first row (1-based, 0 = the last row), int batch size. Reply: int first, int count, rows. */
	private void staticFetch(Request req) throws IOException, SQLException {
		Cursor c = cursor(req.statementId);
		List<Object[]> rows = c == null || c.rows == null ? new ArrayList<>() : c.rows;
		Reader rd = req.reader();
		long first = rd.getLong();
		int size = rd.getInt();
		if (size <= 0)
			size = 10;
		int total = rows.size();
		int from;
		int count;
		if (first == 0) {
			from = total;
			count = total > 0 ? 1 : 0;
		} else {
			from = (int) Math.min(first, (long) total + 1);
			count = (int) Math.max(0, Math.min(size, total - from + 1));
		}
		Reply r = new Reply();
		r.set(count == 0 ? (int) Math.min(first, Integer.MAX_VALUE) : from);
		r.set(count);
		for (int i = 0; i < count; i++)
			writeRow(r, rows.get(from - 1 + i));
		boolean end = first == 0 || from + count - 1 >= total;
		reply(req, end ? NO_MORE_DATA : 0, r);
	}

	// ------------------------------------------------------------------ updates

	/**
	 * DU: SQL, paramInfo, key column (or NULL), 0, parameters. Reply: parameterInfo, flags 0 (not
	 * cached), update count.
	 */
	private void directUpdate(Request req) throws IOException, SQLException {
		Reader rd = req.reader();
		String sql = sqlText(rd);
		int flags = paramInfo(rd);
		String keys = rd.getString();
		rd.getInt(); // bulk option
		List<Object[]> sets = parameterSets(rd);
		Cursor c = define(req.statementId, sql, flags, keys);
		int count = update(c, sets, keys != null)[0];
		c.close(); // not cached: the client recycles the number; generated keys stay readable
		Reply r = new Reply();
		Wire.writeParams(r, c.params);
		r.set(0);
		r.set(count);
		reply(req, 0, r);
	}

	/** Runs an update once per parameter set (a batch for several); returns the update counts. */
	private int[] update(Cursor c, List<Object[]> sets, boolean keys) throws SQLException {
		c.closeResult();
		c.keyCols = null;
		c.keyRows = null;
		int[] counts;
		running = c.ps;
		try {
			if (sets.size() <= 1) {
				if (!sets.isEmpty())
					bind(c, sets.get(0));
				boolean isQuery = c.ps.execute();
				counts = new int[] { isQuery ? 0 : Math.max(c.ps.getUpdateCount(), 0) };
			} else {
				for (Object[] set : sets) {
					bind(c, set);
					c.ps.addBatch();
				}
				counts = c.ps.executeBatch();
			}
		} finally {
			running = null;
		}
		if (!db.getAutoCommit())
			changedInTransaction = true;
		if (keys) {
			try (ResultSet k = c.ps.getGeneratedKeys()) {
				c.keyCols = Wire.columns(k.getMetaData());
				c.keyRows = new ArrayList<>();
				while (k.next()) {
					Object[] row = new Object[c.keyCols.size()];
					for (int i = 0; i < row.length; i++)
						row[i] = Wire.value(k, i + 1, c.keyCols.get(i).type);
					c.keyRows.add(row);
				}
			}
		}
		return counts;
	}

	/** PP: SQL, paramInfo. Reply: columnInfo (queries only), parameterInfo, flags 1 (cached). */
	private void prepare(Request req) throws IOException, SQLException {
		Reader rd = req.reader();
		String sql = sqlText(rd);
		int flags = paramInfo(rd);
		Cursor c = define(req.statementId, sql, flags, null);
		Reply r = new Reply();
		if (c.query && isClientQuery(sql)) {
			List<Wire.Column> cols = Wire.columns(c.ps.getMetaData());
			if ((flags & 2) != 0 && !cols.isEmpty())
				cols.remove(cols.size() - 1);
			Wire.writeColumns(r, cols);
			c.described = Wire.signature(cols);
		}
		Wire.writeParams(r, c.params);
		r.set(1);
		reply(req, 0, r);
	}

	/**
	 * Whether the driver treats the text as a query (and reads columnInfo after PP): its first
	 * word, after comments and parentheses, is SELECT or WITH.
	 */
	static boolean isClientQuery(String sql) {
		int i = 0;
		int n = sql.length();
		while (i < n) {
			char ch = sql.charAt(i);
			if (Character.isWhitespace(ch) || ch == '(')
				i++;
			else if (sql.startsWith("--", i)) {
				int e = sql.indexOf('\n', i);
				i = e < 0 ? n : e + 1;
			} else if (sql.startsWith("/*", i)) {
				int e = sql.indexOf("*/", i + 2);
				i = e < 0 ? n : e + 2;
			} else
				break;
		}
		String rest = sql.substring(i).toUpperCase();
		return rest.startsWith("SELECT") || rest.startsWith("WITH");
	}

	/**
	 * PU on a defined cursor: key column (or NULL), 0, parameter sets. Reply: one update count per
	 * set. A failing batch answers with the error and the counts (-3 for failed sets) as body.
	 */
	private void preparedUpdate(Request req) throws IOException, SQLException {
		Cursor c = cursor(req.statementId);
		if (c == null || c.ps == null || c.call != null) {
			reply(req, CURSOR_UNKNOWN, new Reply());
			return;
		}
		Reader rd = req.reader();
		String keys = rd.getString();
		rd.getInt(); // bulk option
		List<Object[]> sets = parameterSets(rd);
		if (keys != null) {
			// the keys need a statement prepared for them
			Cursor k = define(req.statementId, c.sql, c.rowIdFlags, keys);
			c = k;
		}
		int[] counts;
		try {
			counts = update(c, sets, keys != null);
		} catch (BatchUpdateException e) {
			SQLException cause = e.getNextException() != null ? e.getNextException() : e;
			lastError = cause.getMessage();
			Reply r = new Reply();
			int[] got = e.getUpdateCounts();
			for (int i = 0; i < sets.size(); i++)
				r.set(got != null && i < got.length ? got[i] : Statement.EXECUTE_FAILED);
			reply(req, Wire.errorCode(cause), r);
			return;
		}
		Reply r = new Reply();
		for (int n : counts)
			r.set(n);
		reply(req, 0, r);
	}

	/**
	 * EB: raw statement count, 0, then per statement its SQL and parameters. Reply: one update
	 * count per statement. The first failing statement ends the batch: the error status comes with
	 * the counts so far and -3.
	 */
	private void statementBatch(Request req) throws IOException, SQLException {
		int n = req.raw4(0);
		Reader rd = req.reader(4);
		rd.getInt(); // bulk option
		Reply r = new Reply();
		for (int i = 0; i < n; i++) {
			String sql = sqlText(rd);
			List<Object[]> sets = parameterSets(rd);
			try (PreparedStatement ps = db.prepareStatement(rowIdSql(sql))) {
				Cursor c = new Cursor();
				c.ps = ps;
				c.params = Wire.params(ps.getParameterMetaData());
				r.set(update(c, sets, false)[0]);
			} catch (SQLException e) {
				lastError = e.getMessage();
				r.set(Statement.EXECUTE_FAILED);
				reply(req, Wire.errorCode(e), r);
				return;
			}
		}
		reply(req, 0, r);
	}

	/** GG: status 100 with columnInfo and the key rows of the cursor's last execution (or an empty body). */
	private void generatedKeys(Request req) throws IOException, SQLException {
		Cursor c = cursor(req.statementId);
		Reply r = new Reply();
		if (c != null && c.keyCols != null && !c.keyCols.isEmpty()) {
			Wire.writeColumns(r, c.keyCols);
			for (Object[] row : c.keyRows)
				writeRow(r, row);
		}
		reply(req, NO_MORE_DATA, r);
	}

	// ------------------------------------------------------------------ stored procedures

	/**
	 * A CALL text from the preparser: "call f(...)" or, with a return value, "? = call f(...)". H2
	 * runs "CALL f(...)": a function alias gives its value as one row, an alias returning a result
	 * set gives those rows, a procedure (void method) gives nothing.
	 */
	private Call describeCall(String sql) throws SQLException {
		Call call = new Call();
		String s = sql.trim();
		if (s.startsWith("?")) {
			String t = s.substring(1).trim();
			if (t.startsWith("=")) {
				call.clientReturn = true;
				s = t.substring(1).trim();
			}
		}
		call.h2Sql = s;
		call.kind = routineKind(s);
		if (call.kind == 2)
			call.retStmtType = call.clientReturn ? 3 : 1;
		else if (call.kind == 1)
			call.retStmtType = call.clientReturn ? 2 : 1;
		else
			call.retStmtType = call.clientReturn ? 2 : 0;
		return call;
	}

	/** 0 = procedure, 1 = function with a value, 2 = function returning a result set (H2's routine table). */
	private int routineKind(String h2Sql) throws SQLException {
		String t = h2Sql;
		String upper = t.toUpperCase();
		int start = upper.startsWith("CALL") ? 4 : upper.startsWith("EXECUTE") ? 7 : upper.startsWith("EXEC") ? 4 : 0;
		int paren = t.indexOf('(', start);
		String name = (paren < 0 ? t.substring(start) : t.substring(start, paren)).trim();
		if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1)
			name = name.substring(1, name.length() - 1);
		else
			name = name.toUpperCase();
		int dot = name.lastIndexOf('.');
		if (dot >= 0)
			name = name.substring(dot + 1);
		try (PreparedStatement ps = db.prepareStatement(
				"SELECT ROUTINE_TYPE, DATA_TYPE FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_NAME = ?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					if ("PROCEDURE".equals(rs.getString(1)))
						return 0;
					return rs.getString(2) == null ? 2 : 1;
				}
			}
		}
		return 1;
	}

	/** Defines a call cursor: the H2 statement of the call and its description. */
	private Cursor defineCall(int id, String sql) throws SQLException {
		Call call = describeCall(sql);
		Cursor c = define(id, call.h2Sql, 0, null);
		c.call = call;
		ResultSetMetaData md = c.ps.getMetaData();
		call.returnType = md != null && md.getColumnCount() > 0 ? Wire.columnType(md.getColumnType(1)) : java.sql.Types.VARCHAR;
		return c;
	}

	/**
	 * The procedure metadata: retStmtType, columnInfo for queries, then the parameters (the
	 * return value first when the client wrote "? ="): type, precision, scale, nullable, name, mode.
	 */
	private void writeCallMetadata(Reply r, Cursor c) throws SQLException {
		Call call = c.call;
		r.set(call.retStmtType);
		if (call.retStmtType % 2 == 1) {
			List<Wire.Column> cols = call.kind == 2 || !call.clientReturn ? Wire.columns(c.ps.getMetaData()) : new ArrayList<>();
			Wire.writeColumns(r, cols);
		}
		int n = c.params.size() + (call.clientReturn ? 1 : 0);
		r.set(n);
		if (call.clientReturn) {
			r.set(call.returnType);
			r.set(0);
			r.set(0);
			r.set(ResultSetMetaData.columnNullable);
			r.set("RETURN_VALUE");
			r.set(5);
		}
		for (int i = 0; i < c.params.size(); i++) {
			Wire.Param p = c.params.get(i);
			r.set(p.type);
			r.set(p.precision);
			r.set(p.scale);
			r.set(p.nullable);
			r.set("P" + (i + 1));
			r.set(1);
		}
	}

	/** SP: the call text (one string). Reply: the procedure metadata. */
	private void prepareCall(Request req) throws IOException, SQLException {
		String sql = req.reader().getString();
		Cursor c = defineCall(req.statementId, sql);
		Reply r = new Reply();
		writeCallMetadata(r, c);
		reply(req, 0, r);
	}

	/** Procedure parameters: sets, count, values; the return slot is left out for a single call. */
	private static Object[] callValues(Reader rd, Cursor c) throws SQLException {
		List<Object[]> sets = parameterSets(rd);
		Object[] v = sets.isEmpty() ? new Object[0] : sets.get(sets.size() - 1);
		int n = c.params.size();
		if (v.length > n) {
			// a batch sends the return slot too
			Object[] w = new Object[n];
			System.arraycopy(v, v.length - n, w, 0, n);
			v = w;
		}
		return v;
	}

	/**
	 * Runs a call: returns the output values (the return value first when the client wrote "? =",
	 * then every parameter). For a query the rows stay open in c.rs.
	 */
	private List<Object> runCall(Cursor c, Object[] values, int timeout, int maxRows) throws SQLException {
		bind(c, values);
		boolean rows = execute(c, timeout, maxRows);
		Object ret = null;
		if (c.call.kind != 2 && rows) {
			if (c.call.clientReturn || c.call.kind == 0) {
				if (c.rs.next())
					ret = Wire.value(c.rs, 1, c.cols.isEmpty() ? java.sql.Types.VARCHAR : c.cols.get(0).type);
				c.closeResult();
			}
		}
		List<Object> outputs = new ArrayList<>();
		if (c.call.clientReturn)
			outputs.add(ret);
		for (Object v : values)
			outputs.add(v == StandInWire.UNDEFINED ? null : v);
		return outputs;
	}

	private static void writeOutputs(Reply r, List<Object> outputs) throws SQLException {
		for (Object v : outputs) {
			if (v instanceof Boolean)
				v = ((Boolean) v) ? 1 : 0;
			Wire.writeValue(r, v);
		}
	}

	/**
	 * DS: call text, static flag, timeout, maxRows, parameters. Reply: procedure metadata, output
	 * values, then an update count, or for a forward-only query a second message with the rows.
	 */
	private void directCall(Request req) throws IOException, SQLException {
		Reader rd = req.reader();
		String sql = rd.getString();
		int isStatic = rd.getInt();
		int timeout = rd.getInt();
		int maxRows = rd.getInt();
		Cursor c = defineCall(req.statementId, sql);
		Object[] values = callValues(rd, c);
		List<Object> outputs = runCall(c, values, timeout, maxRows);
		boolean query = c.call.retStmtType % 2 == 1;
		Reply r = new Reply();
		writeCallMetadata(r, c);
		writeOutputs(r, outputs);
		replyCall(req, c, r, query, isStatic);
	}

	/**
	 * SU (0, 0, maxRows, parameters) / SQ (static, timeout, maxRows, parameters) on a call cursor.
	 * Reply: output values (SU: and an update count); SQ: then a second message with the rows.
	 */
	private void preparedCall(Request req) throws IOException, SQLException {
		Cursor c = cursor(req.statementId);
		if (c == null || c.call == null) {
			reply(req, CURSOR_UNKNOWN, new Reply());
			return;
		}
		Reader rd = req.reader();
		int isStatic = rd.getInt();
		int timeout = rd.getInt();
		int maxRows = rd.getInt();
		Object[] values = callValues(rd, c);
		List<Object> outputs = runCall(c, values, timeout, maxRows);
		Reply r = new Reply();
		writeOutputs(r, outputs);
		replyCall(req, c, r, !req.type.equals("SU"), isStatic);
	}

	/**
	 * Ends a call's reply: an update count for an update; for a query the rows, kept for a static
	 * cursor or sent in a second message.
	 */
	private void replyCall(Request req, Cursor c, Reply r, boolean query, int isStatic)
			throws IOException, SQLException {
		if (!query) {
			r.set(0);
			reply(req, 0, r);
			return;
		}
		if (isStatic == 1)
			materialize(c);
		reply(req, 0, r);
		if (isStatic != 1)
			sendBatch(req, c);
	}

	// ------------------------------------------------------------------ SQL dialects

	/**
	 * Serializes dialect runs: H2 keeps the mode per database, not per session, so other sessions
	 * of the namespace see it while a dialect statement is prepared or run.
	 */
	private static final Object MODE_LOCK = new Object();

	/**
	 * DD (dialect, SQL, static, timeout, maxRows) defines and runs a statement, PD (dialect, SQL)
	 * defines one and MS (static, timeout, parameters) runs a PD cursor, in H2's compatibility mode
	 * for dialects 1 and 2; the database's own mode is put back without ending a transaction (SET
	 * MODE would commit). PD answers parameterInfo without flags; DD that and, like MS, then a
	 * result: an update count, or -1, columnInfo and the first rows (MD fetches the rest). H2 gives
	 * one result per statement, so MR answers -2.
	 */
	private void dialect(Request req) throws IOException, SQLException {
		Reply r = new Reply();
		if (req.type.equals("MR")) {
			Cursor c = cursor(req.statementId);
			if (c != null)
				c.closeResult();
			reply(req, 0, r.set(-2));
			return;
		}
		Reader rd = req.reader();
		boolean ms = req.type.equals("MS");
		Cursor c = ms ? cursor(req.statementId) : null;
		if (ms && (c == null || c.dialect == 0)) {
			fail(req, NOT_SUPPORTED, "MS is answered only for a statement prepared with a SQL dialect");
			return;
		}
		int dialect = ms ? c.dialect : rd.getInt();
		String sql = ms ? null : rd.getString();
		boolean run = !req.type.equals("PD");
		int isStatic = run ? rd.getInt() : 0;
		int timeout = run ? rd.getInt() : 0;
		int maxRows = req.type.equals("DD") ? rd.getInt() : 0;
		List<Object[]> sets = ms ? parameterSets(rd) : new ArrayList<>();
		org.h2.engine.Database h2 = ((org.h2.engine.SessionLocal) db.unwrap(org.h2.jdbc.JdbcConnection.class).getSession()).getDatabase();
		boolean query = false;
		synchronized (MODE_LOCK) {
			org.h2.engine.Mode own = h2.getMode();
			if (dialect == 1 || dialect == 2)
				h2.setMode(org.h2.engine.Mode.getInstance("MSSQLServer"));
			try {
				if (!ms) {
					c = define(req.statementId, sql, 0, null);
					c.dialect = dialect;
				}
				if (run) {
					if (!sets.isEmpty())
						bind(c, sets.get(0));
					query = execute(c, timeout, maxRows);
				}
			} finally {
				h2.setMode(own);
			}
		}
		if (!ms)
			Wire.writeParams(r, c.params);
		if (!run) {
			reply(req, 0, r);
			return;
		}
		if (!query) {
			if (!db.getAutoCommit())
				changedInTransaction = true;
			reply(req, NO_MORE_DATA, r.set(Math.max(c.ps.getUpdateCount(), 0)));
			return;
		}
		r.set(-1);
		Wire.writeColumns(r, c.cols);
		if (isStatic == 1)
			materialize(c);
		reply(req, isStatic == 1 || writeBatch(r, c) ? NO_MORE_DATA : 0, r);
	}

	// ------------------------------------------------------------------ streams

	/**
	 * SM / SB: a raw body, a 4-byte little-endian count of characters (SM) or bytes (SB), then
	 * the data; SM characters take 1 to 3 UTF-8 bytes each, one char at a time
	 * (BufferWrite.writeReader / writeStream). The data is kept; the reply is one string, its id.
	 */
	private void storeStream(Request req) throws IOException, SQLException {
		int n = req.raw4(0);
		byte[] b = req.body;
		Object data;
		if (req.type.equals("SB"))
			data = java.util.Arrays.copyOfRange(b, 4, 4 + n);
		else {
			StringBuilder sb = new StringBuilder(n);
			for (int i = 4; i < b.length; i++) {
				int ch = b[i] & 0xff;
				if (ch >= 0xE0)
					ch = (ch & 0x0F) << 12 | (b[++i] & 0x3F) << 6 | (b[++i] & 0x3F);
				else if (ch >= 0xC0)
					ch = (ch & 0x1F) << 6 | (b[++i] & 0x3F);
				sb.append((char) ch);
			}
			data = sb.toString();
		}
		String id = "stand-in stream " + job + "/" + ++streamCount;
		streams.put(id, data);
		reply(req, 0, new Reply().set(id));
	}

	/** The stored data a long parameter's value names (taken out of the store), or null. */
	private Object storedStream(int type, Object v) {
		return type == java.sql.Types.LONGVARCHAR || type == java.sql.Types.LONGVARBINARY ? streams.remove(v) : null;
	}

	// ------------------------------------------------------------------ vectors

	/**
	 * FV: table, field, partition ids (embedded list), long start, long length, long last, and
	 * (when data follows) int 0 and the values (embedded list). Each value is inserted into the
	 * field of the table.
	 */
	private void fileVector(Request req) throws IOException, SQLException {
		Reader rd = req.reader();
		String table = rd.getString();
		String field = rd.getString();
		rd.skip(); // partition ids
		rd.getLong(); // start index
		long length = rd.getLong();
		rd.getLong(); // last marker
		if (rd.atEnd() || field == null || field.isEmpty()) {
			ok(req);
			return;
		}
		rd.getInt();
		Reader data = rd.getInnerList();
		try (PreparedStatement ps = db.prepareStatement("insert into " + table + "( " + field + " ) values ( ? )")) {
			int h2Type = ps.getParameterMetaData().getParameterType(1);
			running = ps;
			try {
				for (long i = 0; i < length && !data.atEnd(); i++) {
					Object v = data.getObject();
					ps.setObject(1, Wire.bindable(v == StandInWire.UNDEFINED ? null : v, h2Type));
					ps.executeUpdate();
				}
			} finally {
				running = null;
			}
		}
		if (!db.getAutoCommit())
			changedInTransaction = true;
		ok(req);
	}

	// ------------------------------------------------------------------ catalog requests

	/**
	 * A DatabaseMetaData catalog request (TA getTables, CO getColumns, ...): the method's arguments
	 * in their order, an array as its count and items. H2's DatabaseMetaData answers; the reply
	 * holds columnInfo, and the rows follow through fetches of the request's statement id.
	 */
	private void catalog(Request req) throws IOException, SQLException {
		Reader rd = req.reader();
		java.sql.DatabaseMetaData md = db.getMetaData();
		ResultSet rs;
		switch (req.type) {
			case "BR": rs = md.getBestRowIdentifier(rd.getString(), rd.getString(), rd.getString(), rd.getInt(), rd.getInt() != 0); break;
			case "CA": rs = md.getCatalogs(); break;
			case "CP": rs = md.getColumnPrivileges(rd.getString(), rd.getString(), rd.getString(), rd.getString()); break;
			case "CO": rs = md.getColumns(rd.getString(), rd.getString(), rd.getString(), rd.getString()); break;
			case "CR": rs = md.getCrossReference(rd.getString(), rd.getString(), rd.getString(), rd.getString(), rd.getString(), rd.getString()); break;
			case "EK": rs = md.getExportedKeys(rd.getString(), rd.getString(), rd.getString()); break;
			case "IK": rs = md.getImportedKeys(rd.getString(), rd.getString(), rd.getString()); break;
			case "II": rs = md.getIndexInfo(rd.getString(), rd.getString(), rd.getString(), rd.getInt() != 0, rd.getInt() != 0); break;
			case "PK": rs = md.getPrimaryKeys(rd.getString(), rd.getString(), rd.getString()); break;
			case "PC": rs = md.getProcedureColumns(rd.getString(), rd.getString(), rd.getString(), rd.getString()); break;
			case "PR": rs = md.getProcedures(rd.getString(), rd.getString(), rd.getString()); break;
			case "SC": rs = rd.atEnd() ? md.getSchemas() : md.getSchemas(rd.getString(), rd.getString()); break;
			case "TP": rs = md.getTablePrivileges(rd.getString(), rd.getString(), rd.getString()); break;
			case "TA": rs = md.getTables(rd.getString(), rd.getString(), rd.getString(), strings(rd)); break;
			case "TT": rs = md.getTableTypes(); break;
			case "TI": rs = md.getTypeInfo(); break;
			case "VC": rs = md.getVersionColumns(rd.getString(), rd.getString(), rd.getString()); break;
			case "UT": {
				String catalog = rd.getString(), schema = rd.getString(), type = rd.getString();
				String[] types = strings(rd);
				rs = md.getUDTs(catalog, schema, type, types == null ? null : java.util.Arrays.stream(types).mapToInt(Integer::parseInt).toArray());
				break;
			}
			case "SY": rs = md.getSuperTypes(rd.getString(), rd.getString(), rd.getString()); break;
			case "SL": rs = md.getSuperTables(rd.getString(), rd.getString(), rd.getString()); break;
			case "AT": rs = md.getAttributes(rd.getString(), rd.getString(), rd.getString(), rd.getString()); break;
			case "FC": rs = md.getFunctionColumns(rd.getString(), rd.getString(), rd.getString(), rd.getString()); break;
			case "FN": rs = md.getFunctions(rd.getString(), rd.getString(), rd.getString()); break;
			case "CF": rs = md.getClientInfoProperties(); break;
			default: rs = md.getPseudoColumns(rd.getString(), rd.getString(), rd.getString(), rd.getString()); break;
		}
		Cursor c = new Cursor();
		c.rs = rs;
		c.cols = Wire.columns(rs.getMetaData());
		Cursor old;
		synchronized (cursors) {
			old = cursors.put(req.statementId, c);
		}
		if (old != null)
			old.close();
		Reply r = new Reply();
		Wire.writeColumns(r, c.cols);
		reply(req, 0, r);
	}

	/** An array argument: NULL, or its count and then its items (as text). */
	private static String[] strings(Reader rd) throws SQLException {
		Object n = rd.getObject();
		if (n == null)
			return null;
		String[] a = new String[((Number) n).intValue()];
		for (int i = 0; i < a.length; i++)
			a[i] = rd.getString();
		return a;
	}
}
