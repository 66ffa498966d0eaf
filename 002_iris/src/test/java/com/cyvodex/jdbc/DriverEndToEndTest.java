/*
 * Exercises the driver end to end through DriverManager, the pool data source and driver-specific
 * classes. The server runs on an ephemeral port, started before all tests and stopped after them.
 * Each test uses its own namespace, so tables created in one test never clash with another's.
 * Helpers build URLs from the server's port, open connections and read columns, counts or int
 * lists. Several tests name a wire log in the URL and search it afterwards.
 */
package com.cyvodex.jdbc;

import com.lormevia.standin.StandInServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import javax.sql.PooledConnection;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The driver's jobs end to end: DriverManager connections to a stand-in server on an ephemeral
 * port. Each test works in a namespace of its own.
 */
class DriverEndToEndTest {
	static final String USER = "_SYSTEM";
	static final String PASSWORD = "SYS";
	static StandInServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the server pick a free port, which url() reads back through getPort.
		server = StandInServer.start(0, USER, PASSWORD);
	}

	@AfterAll
	static void stopServer() {
		// Stops the shared server once, after every test has run.
		server.stop();
	}

	static String url(String host, String ns) {
		// Builds host:port/namespace; tests append "/logfile" or query parameters to it.
		return "jdbc:IRIS://" + host + ":" + server.getPort() + "/" + ns;
	}

	static Connection connect(String ns) throws SQLException {
		return DriverManager.getConnection(url("127.0.0.1", ns), USER, PASSWORD);
	}

	/** The values of one column of every row; the result set is closed. */
	static List<String> column(ResultSet rs, String label) throws SQLException {
		List<String> values = new ArrayList<>();
		// A try with an existing variable closes rs even when a getter throws.
		try (rs) {
			while (rs.next())
				values.add(rs.getString(label));
		}
		return values;
	}

	static int count(Connection c, String table) throws SQLException {
		// The argument is appended after "from", so a caller can pass a table name followed by a
		// WHERE clause.
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select count(*) from " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	// 5
	@Test
	void connectsOverTcpWithEveryUrlFormAndRefusesBadLogins() throws Exception {
		// Both the numeric and the named local host must end up on a plain TCP connection.
		for (String host : new String[] { "127.0.0.1", "localhost" }) {
			try (Connection c = DriverManager.getConnection(url(host, "J5"), USER, PASSWORD)) {
				assertThat(c.unwrap(IRISConnection.class).isUsingSharedMemory()).isFalse();
				assertThat(count(c, "information_schema.schemata")).isPositive();
			}
		}
		// Credentials may also be given as query parameters instead of arguments.
		try (Connection c = DriverManager.getConnection(url("127.0.0.1", "J5") + "?username=" + USER + "&password=" + PASSWORD)) {
			assertThat(c.isClosed()).isFalse();
		}
		// A wrong password surfaces as SQLState 08S01 from connecting, with the server's 28000
		// error as its cause.
		assertThatThrownBy(() -> DriverManager.getConnection(url("127.0.0.1", "J5"), USER, "wrong"))
				.isInstanceOf(SQLException.class)
				.satisfies(e -> assertThat(((SQLException) e).getSQLState()).isEqualTo("08S01"))
				.cause().isInstanceOf(SQLException.class).hasMessageContaining("Invalid Username/Password")
				.satisfies(e -> assertThat(((SQLException) e).getSQLState()).isEqualTo("28000"));
		// A non-numeric port is refused as an invalid URL.
		assertThatThrownBy(() -> DriverManager.getConnection("jdbc:IRIS://127.0.0.1:notaport/J5", USER, PASSWORD))
				.isInstanceOf(SQLException.class).hasMessageContaining("Invalid URL");
	}

	// 6
	@Test
	void statementsRunDdlAndDmlAndReportServerErrors() throws Exception {
		try (Connection c = connect("J6"); Statement st = c.createStatement()) {
			// DDL reports 0. A multi-row insert reports one count covering all its rows.
			assertThat(st.executeUpdate("create table t6 (id int primary key, name varchar(20))")).isZero();
			assertThat(st.executeUpdate("insert into t6 values (1, 'a'), (2, 'b'), (3, 'c')")).isEqualTo(3);
			// execute returns false for an update and leaves its count in getUpdateCount.
			assertThat(st.execute("update t6 set name = 'x' where id > 1")).isFalse();
			assertThat(st.getUpdateCount()).isEqualTo(2);
			assertThat(st.execute("select name from t6 order by id")).isTrue();
			try (ResultSet rs = st.getResultSet()) {
				List<String> names = new ArrayList<>();
				while (rs.next())
					names.add(rs.getString(1));
				assertThat(names).containsExactly("a", "x", "x");
			}
			// maxRows 2 caps the rows read at 2, though the table has 3.
			st.setMaxRows(2);
			try (ResultSet rs = st.executeQuery("select id from t6")) {
				int n = 0;
				while (rs.next())
					n++;
				assertThat(n).isEqualTo(2);
			}
			// The SQLState comes from the server: 37000 for a syntax error, S0002 for a missing
			// table.
			assertThatThrownBy(() -> st.executeQuery("select id from t6 where"))
					.isInstanceOf(SQLException.class)
					.satisfies(e -> assertThat(((SQLException) e).getSQLState()).isEqualTo("37000"));
			assertThatThrownBy(() -> st.executeUpdate("delete from no_such_table"))
					.isInstanceOf(SQLException.class)
					.satisfies(e -> assertThat(((SQLException) e).getSQLState()).isEqualTo("S0002"));
			// maxRows 0 removes the limit again.
			st.setMaxRows(0);
			assertThat(st.executeQuery("select count(*) from t6").next()).isTrue();
		}
	}

	// 7
	@Test
	void preparedStatementsBindTheCommonTypesAndRunAgain() throws Exception {
		try (Connection c = connect("J7")) {
			c.createStatement().executeUpdate("create table t7 (s varchar(20), i int, l bigint, d double, m decimal(12,3), "
					+ "b boolean, dt date, tm time, ts timestamp, n varchar(5))");
			String insert = "insert into t7 values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			try (PreparedStatement ps = c.prepareStatement(insert)) {
				// Two rows carry every common type, with the last column set to SQL NULL. Each
				// pass sets every parameter again on the same PreparedStatement.
				for (int k = 1; k <= 2; k++) {
					ps.setString(1, "row" + k);
					ps.setInt(2, k);
					ps.setLong(3, 10_000_000_000L * k);
					ps.setDouble(4, 1.5 * k);
					ps.setBigDecimal(5, new BigDecimal("12.345").multiply(BigDecimal.valueOf(k)));
					ps.setBoolean(6, k == 1);
					ps.setDate(7, Date.valueOf("2024-03-0" + k));
					ps.setTime(8, Time.valueOf("10:20:3" + k));
					ps.setTimestamp(9, Timestamp.valueOf("2024-03-01 10:20:30.5"));
					ps.setNull(10, Types.VARCHAR);
					assertThat(ps.executeUpdate()).isEqualTo(1);
				}
			}
			// the same text again: the statement cache serves the second prepare
			for (int k = 1; k <= 2; k++) {
				try (PreparedStatement q = c.prepareStatement("select * from t7 where i = ? and s = ?")) {
					q.setInt(1, k);
					q.setString(2, "row" + k);
					try (ResultSet rs = q.executeQuery()) {
						assertThat(rs.next()).isTrue();
						// The long value lies above the int range, so it must not be narrowed.
						assertThat(rs.getLong(3)).isEqualTo(10_000_000_000L * k);
						assertThat(rs.getDouble(4)).isEqualTo(1.5 * k);
						assertThat(rs.getBigDecimal(5)).isEqualByComparingTo(new BigDecimal("12.345").multiply(BigDecimal.valueOf(k)));
						assertThat(rs.getBoolean(6)).isEqualTo(k == 1);
						assertThat(rs.getDate(7)).isEqualTo(Date.valueOf("2024-03-0" + k));
						assertThat(rs.getTime(8)).isEqualTo(Time.valueOf("10:20:3" + k));
						// The timestamp's .5 fraction must survive the round trip.
						assertThat(rs.getTimestamp(9)).isEqualTo(Timestamp.valueOf("2024-03-01 10:20:30.5"));
						assertThat(rs.getString(10)).isNull();
						assertThat(rs.next()).isFalse();
					}
				}
			}
			// a cached statement whose table changed is prepared again and sees the new column
			try (PreparedStatement q = c.prepareStatement("select * from t7 where i = ?")) {
				q.setInt(1, 1);
				q.executeQuery().close();
				// The ALTER after the first execution changes the table under the prepared
				// statement. The next executeQuery must see 11 columns and the default value 9.
				c.createStatement().executeUpdate("alter table t7 add column extra int default 9");
				try (ResultSet rs = q.executeQuery()) {
					assertThat(rs.getMetaData().getColumnCount()).isEqualTo(11);
					assertThat(rs.next()).isTrue();
					assertThat(rs.getInt("EXTRA")).isEqualTo(9);
				}
			}
		}
	}

	// 8
	@Test
	void forwardOnlyResultSetsReadManyFetchesWithEveryGetter() throws Exception {
		try (Connection c = connect("J8A"); Statement st = c.createStatement()) {
			st.executeUpdate("create table t8 (id int, name varchar(30), big bigint, d double, amt decimal(10,2), "
					+ "flag boolean, dt date, tm time, ts timestamp, bin varbinary(4), opt varchar(5))");
			// 3000 rows force several fetches in a forward-only result set. opt is NULL in every
			// third row.
			st.executeUpdate("insert into t8 select x, 'name-' || x, x * 1000000000, x / 4.0, x + 0.25, mod(x, 2) = 0, "
					+ "date '2024-01-01', time '12:34:56', timestamp '2024-01-01 12:34:56', x'0102', "
					+ "case when mod(x, 3) = 0 then null else 'o' end from system_range(1, 3000)");
			try (ResultSet rs = st.executeQuery("select * from t8 order by id")) {
				ResultSetMetaData md = rs.getMetaData();
				assertThat(md.getColumnCount()).isEqualTo(11);
				assertThat(md.getColumnName(2)).isEqualToIgnoringCase("name");
				assertThat(md.getColumnLabel(5)).isEqualToIgnoringCase("amt");
				assertThat(md.getColumnType(1)).isEqualTo(Types.INTEGER);
				assertThat(md.getColumnType(2)).isEqualTo(Types.VARCHAR);
				assertThat(rs.findColumn("D")).isEqualTo(4);
				int rows = 0;
				int nulls = 0;
				while (rs.next()) {
					int x = ++rows;
					// Each column is read by index and again by label in the same row, so reading
					// a column must not consume it.
					assertThat(rs.getInt(1)).isEqualTo(x);
					assertThat(rs.getInt("ID")).isEqualTo(x);
					assertThat(rs.getString(2)).isEqualTo("name-" + x);
					assertThat(rs.getString("NAME")).isEqualTo("name-" + x);
					assertThat(rs.getLong(3)).isEqualTo(x * 1_000_000_000L);
					assertThat(rs.getLong("BIG")).isEqualTo(x * 1_000_000_000L);
					assertThat(rs.getDouble(4)).isEqualTo(x / 4.0);
					assertThat(rs.getDouble("D")).isEqualTo(x / 4.0);
					assertThat(rs.getBigDecimal(5)).isEqualByComparingTo(BigDecimal.valueOf(x).add(new BigDecimal("0.25")));
					assertThat(rs.getBigDecimal("AMT")).isEqualByComparingTo(BigDecimal.valueOf(x).add(new BigDecimal("0.25")));
					assertThat(rs.getBoolean(6)).isEqualTo(x % 2 == 0);
					assertThat(rs.getBoolean("FLAG")).isEqualTo(x % 2 == 0);
					assertThat(rs.getDate(7)).isEqualTo(Date.valueOf("2024-01-01"));
					assertThat(rs.getDate("DT")).isEqualTo(Date.valueOf("2024-01-01"));
					assertThat(rs.getTime(8)).isEqualTo(Time.valueOf("12:34:56"));
					assertThat(rs.getTime("TM")).isEqualTo(Time.valueOf("12:34:56"));
					assertThat(rs.getTimestamp(9)).isEqualTo(Timestamp.valueOf("2024-01-01 12:34:56"));
					assertThat(rs.getTimestamp("TS")).isEqualTo(Timestamp.valueOf("2024-01-01 12:34:56"));
					assertThat(rs.getBytes(10)).containsExactly(1, 2);
					assertThat(rs.getBytes("BIN")).containsExactly(1, 2);
					// getObject gives the column's natural type: an Integer for id and a String
					// for name.
					assertThat(rs.getObject(1)).isEqualTo(x);
					assertThat(rs.getObject("NAME")).isEqualTo("name-" + x);
					String opt = rs.getString("OPT");
					if (x % 3 == 0) {
						assertThat(opt).isNull();
						// wasNull reflects the last getter called, here getString on opt.
						assertThat(rs.wasNull()).isTrue();
						nulls++;
					} else
						assertThat(rs.wasNull()).isFalse();
				}
				// Of 3000 rows, every third one, 1000 rows, has NULL in opt.
				assertThat(rows).isEqualTo(3000);
				assertThat(nulls).isEqualTo(1000);
			}
		}
	}

	// 8
	@Test
	void scrollInsensitiveAndUpdatableResultSets() throws Exception {
		try (Connection c = connect("J8B")) {
			try (Statement st = c.createStatement()) {
				st.executeUpdate("create table t8s (id int primary key, v varchar(10))");
				st.executeUpdate("insert into t8s select x, 'v' || x from system_range(1, 50)");
			}
			try (Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					ResultSet rs = st.executeQuery("select id from t8s order by id")) {
				// Moves by absolute, relative and previous; absolute(-2) counts from the end,
				// giving 49 of 50.
				assertThat(rs.absolute(20)).isTrue();
				assertThat(rs.getInt(1)).isEqualTo(20);
				assertThat(rs.relative(-5)).isTrue();
				assertThat(rs.getInt(1)).isEqualTo(15);
				assertThat(rs.previous()).isTrue();
				assertThat(rs.getInt(1)).isEqualTo(14);
				assertThat(rs.last()).isTrue();
				assertThat(rs.getInt(1)).isEqualTo(50);
				assertThat(rs.getRow()).isEqualTo(50);
				assertThat(rs.first()).isTrue();
				assertThat(rs.getInt(1)).isEqualTo(1);
				assertThat(rs.absolute(-2)).isTrue();
				assertThat(rs.getInt(1)).isEqualTo(49);
				// Moving past the end returns false and leaves the cursor after the last row.
				assertThat(rs.absolute(51)).isFalse();
				assertThat(rs.isAfterLast()).isTrue();
			}
			try (PreparedStatement ps = c.prepareStatement("select id from t8s where id > ? order by id",
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				ps.setInt(1, 40);
				try (ResultSet rs = ps.executeQuery()) {
					// Ids above 40 are 41 to 50, so the last row is row 10 and row 3 holds 43.
					assertThat(rs.last()).isTrue();
					assertThat(rs.getRow()).isEqualTo(10);
					assertThat(rs.absolute(3)).isTrue();
					assertThat(rs.getInt(1)).isEqualTo(43);
				}
			}
			try (Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
					ResultSet rs = st.executeQuery("select id, v from t8s where id <= 3 order by id")) {
				assertThat(rs.getConcurrency()).isEqualTo(ResultSet.CONCUR_UPDATABLE);
				assertThat(rs.absolute(2)).isTrue();
				// The value is changed by label on row 2 and updateRow writes it. The change shows
				// in this result set and in a fresh query.
				rs.updateString("V", "changed");
				rs.updateRow();
				assertThat(rs.getString("V")).isEqualTo("changed");
			}
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select v from t8s where id = 2")) {
				rs.next();
				assertThat(rs.getString(1)).isEqualTo("changed");
			}
			assertThat(count(c, "t8s where v = 'changed'")).isEqualTo(1);
		}
	}

	// 9
	@Test
	void transactionsCommitRollBackAndKeepSavepoints() throws Exception {
		try (Connection c = connect("J9"); Connection other = connect("J9")) {
			c.createStatement().executeUpdate("create table t9 (id int)");
			c.setAutoCommit(false);
			// the driver logs in READ UNCOMMITTED: the other connection must not see dirty rows
			other.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			assertThat(other.getTransactionIsolation()).isEqualTo(Connection.TRANSACTION_READ_COMMITTED);
			Statement st = c.createStatement();
			st.executeUpdate("insert into t9 values (1)");
			// The rollback removes row 1, and rolling back to sp undoes row 3 while keeping row 2.
			c.rollback();
			assertThat(count(c, "t9")).isZero();
			st.executeUpdate("insert into t9 values (2)");
			Savepoint sp = c.setSavepoint();
			st.executeUpdate("insert into t9 values (3)");
			c.rollback(sp);
			Savepoint named = c.setSavepoint("keep it");
			st.executeUpdate("insert into t9 values (4)");
			// After release the savepoint can no longer be a rollback target.
			c.releaseSavepoint(named);
			assertThatThrownBy(() -> c.rollback(named)).isInstanceOf(SQLException.class);
			// Before the commit, other sees none of the rows because it reads committed data only.
			assertThat(count(other, "t9")).isZero();
			c.setSavepoint("step");
			// The commit makes rows 2 and 4 visible to other.
			c.commit();
			try (ResultSet rs = other.createStatement().executeQuery("select id from t9 order by id")) {
				List<Integer> ids = new ArrayList<>();
				while (rs.next())
					ids.add(rs.getInt(1));
				assertThat(ids).containsExactly(2, 4);
			}
			// the savepoints ended with the commit: the name is free again
			Savepoint step = c.setSavepoint("step");
			st.executeUpdate("insert into t9 values (5)");
			// Row 5 is rolled back, so the final count stays at 2.
			c.rollback(step);
			c.setAutoCommit(true); // ends the transaction and its savepoints too
			c.setAutoCommit(false);
			c.setSavepoint("step");
			c.commit();
			assertThat(count(c, "t9")).isEqualTo(2);
		}
	}

	// 7, 8
	@Test
	void longTextAndBinaryValuesGoAsStreamsAndComeBackAsStreams(@TempDir Path dir) throws Exception {
		// Each repeat is 8 UTF-16 units, since the supplementary character takes two.
		String text = "\u00e9\u4e2d\ud83d\ude00-abc".repeat(2500); // 20,000 chars
		String ascii = "plain ascii";
		byte[] bytes = new byte[20_000];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		byte[] small = { 0, -1, 65 };
		// A calendar at UTC+14 checks that setTimestamp and getTimestamp with the same Calendar
		// agree.
		Calendar far = Calendar.getInstance(TimeZone.getTimeZone("Pacific/Kiritimati"));
		Timestamp ts = Timestamp.valueOf("2024-03-01 10:20:30.5");
		Path log = dir.resolve("wire.log");
		// A path after the namespace names the wire log file.
		try (Connection c = DriverManager.getConnection(url("127.0.0.1", "J7L") + "/" + log, USER, PASSWORD);
				Statement st = c.createStatement()) {
			st.executeUpdate("create table l (id int primary key, c clob, b blob, t timestamp)");
			try (PreparedStatement ps = c.prepareStatement("insert into l values (?, ?, ?, ?)")) {
				ps.setInt(1, 1);
				// The stream lengths count characters for the Reader and bytes for the
				// InputStream.
				ps.setCharacterStream(2, new StringReader(text), text.length());
				ps.setBinaryStream(3, new ByteArrayInputStream(bytes), bytes.length);
				ps.setTimestamp(4, ts, far);
				ps.executeUpdate();
				ps.setInt(1, 2);
				ps.setObject(2, text); // over 10,000 characters: a stream too
				ps.setBytes(3, small);
				ps.executeUpdate();
				ps.setInt(1, 3);
				ps.setAsciiStream(2, new ByteArrayInputStream(ascii.getBytes(StandardCharsets.US_ASCII)), ascii.length());
				ps.setObject(3, small);
				ps.executeUpdate();
				ps.setInt(1, 4);
				ps.setString(2, "short \u00e9\u4e2d");
				ps.setNull(3, Types.BLOB);
				ps.executeUpdate();
				ps.setInt(1, 5);
				ps.setNull(2, Types.CLOB);
				ps.executeUpdate();
			}
			// Expected values by id: rows 1 and 2 hold the long text, row 3 the ASCII text, row 4
			// a short string and row 5 null. The blobs are listed the same way.
			String[] texts = { text, text, ascii, "short \u00e9\u4e2d", null };
			byte[][] blobs = { bytes, small, small, null, null };
			try (ResultSet rs = st.executeQuery("select c, b, t from l order by id")) {
				Reader previous = null;
				for (int i = 0; i < texts.length; i++) {
					assertThat(rs.next()).isTrue();
					if (previous != null)
						assertThatThrownBy(previous::read).isInstanceOf(IOException.class); // closed by next()
					// getCharacterStream returns null for SQL NULL, and wasNull then reports true.
					previous = rs.getCharacterStream("C");
					assertThat(rs.wasNull()).isEqualTo(texts[i] == null);
					assertThat(previous == null ? null : read(previous)).isEqualTo(texts[i]);
					// The same column can be read again as a String after its stream was consumed.
					assertThat(rs.getString(1)).isEqualTo(texts[i]);
					InputStream b = rs.getBinaryStream(2);
					assertThat(b == null ? null : b.readAllBytes()).isEqualTo(blobs[i]);
					assertThat(rs.getBytes("B")).isEqualTo(blobs[i]);
				}
			}
			// A scrollable result set returns the long clob and blob from getObject as a String
			// and a byte[].
			try (Statement scroll = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					ResultSet rs = scroll.executeQuery("select c, b, t from l where id in (1, 3)")) {
				assertThat(rs.next()).isTrue();
				assertThat(rs.getObject(1)).isEqualTo(text);
				assertThat(rs.getObject(2)).isEqualTo(bytes);
				// Reading back with the same calendar restores the value that was set.
				assertThat(rs.getTimestamp(3, far)).isEqualTo(ts);
				assertThat(rs.next()).isTrue();
				assertThat(rs.getAsciiStream(1).readAllBytes()).isEqualTo(ascii.getBytes(StandardCharsets.US_ASCII));
			}
		}
		// The log must hold a "Sent:" entry whose second following line contains SM, and another
		// whose second following line contains SB.
		assertThat(Files.readString(log, StandardCharsets.ISO_8859_1))
				.containsPattern("Sent: .*\\R.*\\R.*SM").containsPattern("Sent: .*\\R.*\\R.*SB");
	}

	static String read(Reader r) throws IOException {
		StringWriter w = new StringWriter();
		// transferTo copies until the reader's end of stream.
		r.transferTo(w);
		return w.toString();
	}

	// 10
	@Test
	void batchesGiveCountsAndAFailingMemberThrows() throws Exception {
		try (Connection c = connect("J10"); Statement st = c.createStatement()) {
			st.executeUpdate("create table t10 (id int primary key, v int)");
			st.addBatch("insert into t10 values (1, 0)");
			st.addBatch("insert into t10 values (2, 0)");
			st.addBatch("update t10 set v = 1");
			// A statement batch gives one count per member: 1, 1, and 2 for the update of both
			// rows.
			assertThat(st.executeBatch()).containsExactly(1, 1, 2);
			try (PreparedStatement ps = c.prepareStatement("insert into t10 values (?, ?)")) {
				for (int i = 3; i <= 5; i++) {
					ps.setInt(1, i);
					ps.setInt(2, i);
					ps.addBatch();
				}
				// A prepared batch gives one count per parameter set.
				assertThat(ps.executeBatch()).containsExactly(1, 1, 1);
				ps.setInt(1, 6);
				ps.setInt(2, 6);
				ps.addBatch();
				ps.setInt(1, 1); // duplicate key
				ps.setInt(2, 1);
				ps.addBatch();
				// Key 1 already exists, so the second set fails and executeBatch throws
				// BatchUpdateException.
				assertThatThrownBy(ps::executeBatch).isInstanceOf(BatchUpdateException.class);
			}
			// The earlier executeBatch calls are expected to have emptied this statement's batch,
			// so only these two members run.
			st.addBatch("insert into t10 values (7, 7)");
			st.addBatch("insert into t10 values (2, 2)"); // duplicate key
			// The counts in the exception start with the successful insert's 1.
			assertThatThrownBy(st::executeBatch).isInstanceOf(BatchUpdateException.class)
					.satisfies(e -> assertThat(((BatchUpdateException) e).getUpdateCounts()).startsWith(1));
		}
		// a status that has recorded no row error has no current exception
		assertThat(new BatchUpdateStatus(1, 0).getMessage()).isNull();
	}

	// 11
	@Test
	void generatedKeysReturnTheIdentityValue() throws Exception {
		try (Connection c = connect("J11"); Statement st = c.createStatement()) {
			st.executeUpdate("create table t11 (id int generated by default as identity primary key, v varchar(5))");
			// With RETURN_GENERATED_KEYS, getGeneratedKeys returns the identity value: 1 for the
			// first row, 2 for the second.
			st.executeUpdate("insert into t11 (v) values ('a')", Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = st.getGeneratedKeys()) {
				assertThat(keys.next()).isTrue();
				assertThat(keys.getInt(1)).isEqualTo(1);
			}
			try (PreparedStatement ps = c.prepareStatement("insert into t11 (v) values (?)", Statement.RETURN_GENERATED_KEYS)) {
				ps.setString(1, "b");
				ps.executeUpdate();
				try (ResultSet keys = ps.getGeneratedKeys()) {
					assertThat(keys.next()).isTrue();
					assertThat(keys.getInt(1)).isEqualTo(2);
				}
			}
		}
	}

	// 12
	@Test
	void callableStatementsRunFunctionsAndProcedures() throws Exception {
		try (Connection c = connect("J12"); Statement st = c.createStatement()) {
			// An alias over Math.abs gives a function whose value comes back through parameter 1
			// of the call escape.
			st.executeUpdate("create alias abs_of for \"java.lang.Math.abs(int)\"");
			try (CallableStatement cs = c.prepareCall("{? = call abs_of(?)}")) {
				cs.registerOutParameter(1, Types.INTEGER);
				cs.setInt(2, -42);
				cs.execute();
				// Running again with a new input must refresh the output parameter.
				assertThat(cs.getInt(1)).isEqualTo(42);
				cs.setInt(2, -7);
				cs.execute();
				assertThat(cs.getInt(1)).isEqualTo(7);
			}
			st.executeUpdate("create table t12 (v int)");
			// The procedure takes a Connection before v. The call passes only v, and the test
			// expects the server to supply the connection.
			st.executeUpdate("create alias add_row as $$ void addRow(java.sql.Connection c, int v) throws java.sql.SQLException {"
					+ " java.sql.PreparedStatement p = c.prepareStatement(\"insert into t12 values (?)\");"
					+ " p.setInt(1, v); p.executeUpdate(); } $$");
			try (CallableStatement cs = c.prepareCall("{call add_row(?)}")) {
				cs.setInt(1, 5);
				cs.execute();
			}
			assertThat(count(c, "t12 where v = 5")).isEqualTo(1);
			st.executeUpdate("create alias upto as $$ java.sql.ResultSet upTo(java.sql.Connection c, int n) throws java.sql.SQLException {"
					+ " java.sql.PreparedStatement p = c.prepareStatement(\"select x from system_range(1, ?)\");"
					+ " p.setInt(1, n); return p.executeQuery(); } $$");
			// A procedure that returns a result set is read through executeQuery; 1 + 2 + 3 + 4 =
			// 10.
			try (CallableStatement cs = c.prepareCall("{call upto(?)}")) {
				cs.setInt(1, 4);
				try (ResultSet rs = cs.executeQuery()) {
					int sum = 0;
					while (rs.next())
						sum += rs.getInt(1);
					assertThat(sum).isEqualTo(10);
				}
			}
			// a prepared statement of a call that a plain statement ran first
			assertThat(ints(st.executeQuery("{call upto(3)}"))).containsExactly(1, 2, 3);
			// execute returns true because the call yields a result set.
			try (PreparedStatement ps = c.prepareStatement("{call upto(3)}")) {
				assertThat(ps.execute()).isTrue();
				assertThat(ints(ps.getResultSet())).containsExactly(1, 2, 3);
			}
		}
	}

	// 13
	@Test
	void databaseMetaDataNamesServerDriverUrlAndUser() throws Exception {
		try (Connection c = connect("J13")) {
			DatabaseMetaData md = c.getMetaData();
			// The product version names the server and the H2 version it runs on.
			assertThat(md.getDatabaseProductVersion())
					.isEqualTo("CyvoDex Stand-in Server Version 1.0 (H2 " + org.h2.engine.Constants.VERSION + ")");
			assertThat(md.getDatabaseMajorVersion()).isEqualTo(1);
			assertThat(md.getDriverName()).isEqualTo("CyvoDex IRIS JDBC");
			// The driver version must begin with its major version and a dot.
			assertThat(md.getDriverVersion()).startsWith(md.getDriverMajorVersion() + ".");
			assertThat(md.getURL()).startsWith("jdbc:IRIS://").contains(":" + server.getPort() + "/J13");
			assertThat(md.getUserName()).isEqualTo(USER);
			assertThat(md.getConnection()).isSameAs(c);
			c.createStatement().executeUpdate("create table Dept (ID int primary key, Name varchar(30))");
			c.createStatement().executeUpdate("create table Emp (ID int primary key, DeptID int references Dept(ID), Name varchar(30))");
			// Unquoted identifiers come back in upper case, so the metadata calls use DEPT and
			// EMP.
			assertThat(column(md.getTables(null, null, "%", new String[] { "TABLE" }), "TABLE_NAME")).contains("DEPT", "EMP");
			assertThat(column(md.getTables(null, null, "NONE%", null), "TABLE_NAME")).isEmpty();
			assertThat(column(md.getColumns(null, null, "EMP", "%"), "COLUMN_NAME")).containsExactly("ID", "DEPTID", "NAME");
			// DATA_TYPE is read as text: 4 is Types.INTEGER and 12 is Types.VARCHAR.
			assertThat(column(md.getColumns(null, null, "EMP", "%"), "DATA_TYPE")).containsExactly("4", "4", "12");
			assertThat(column(md.getPrimaryKeys(null, null, "EMP"), "COLUMN_NAME")).containsExactly("ID");
			// The foreign key on DeptID names DEPT as the primary-key table.
			assertThat(column(md.getImportedKeys(null, null, "EMP"), "PKTABLE_NAME")).containsExactly("DEPT");
			assertThat(column(md.getSchemas(), "TABLE_SCHEM")).contains("PUBLIC");
		}
	}

	static PooledConnection pooled(IRISConnectionPoolDataSource ds) {
		try {
			// Wraps the checked SQLException so the call can run inside supplyAsync; get() later
			// reports it as the cause.
			return ds.getPooledConnection();
		} catch (SQLException e) {
			throw new CompletionException(e);
		}
	}

	// 14
	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void poolReusesTheIdlePhysicalConnectionWithinItsLimit() throws Exception {
		IRISConnectionPoolDataSource ds = new IRISConnectionPoolDataSource();
		ds.setURL(url("127.0.0.1", "J14"));
		ds.setUser(USER);
		ds.setPassword(PASSWORD);
		// The pool allows one physical connection at most, with a wait timeout of 1 for a free
		// one.
		ds.setMaxPoolSize(1);
		ds.setConnectionWaitTimeout(1);
		PooledConnection first = ds.getPooledConnection();
		Connection c1 = first.getConnection();
		// The server job id identifies the physical connection, so a matching id later shows it
		// was reused.
		String job = c1.unwrap(IRISConnection.class).getIRISJobID();
		c1.createStatement().executeUpdate("create table t14 (id int)");
		// While c1 is open the pool is full, so another request fails once the wait ends.
		assertThatThrownBy(ds::getPooledConnection).isInstanceOf(SQLException.class);
		// Closing the logical connection returns the physical one to the pool.
		c1.close();
		PooledConnection second = ds.getPooledConnection();
		try (Connection c2 = second.getConnection()) {
			assertThat(c2.unwrap(IRISConnection.class).getIRISJobID()).isEqualTo(job);
			// The table made through c1 is visible, and empty, on the reused connection.
			assertThat(count(c2, "t14")).isZero();
		}
		second.close();

		// recycled connections in use are closed when released, not kept idle
		ds.setMaxPoolSize(2);
		IRISPooledConnection a = (IRISPooledConnection) ds.getPooledConnection();
		IRISPooledConnection b = (IRISPooledConnection) ds.getPooledConnection();
		Connection ca = a.getConnection(), cb = b.getConnection();
		// After recycleInUseConnections, releasing in-use connections closes them, leaving the
		// pool count at 0.
		a.pool.recycleInUseConnections();
		ca.close();
		cb.close();
		assertThat(a.pool.getPoolCount()).isZero();

		// a caller waiting on a full pool gets the released connection while another waits to open one
		ds.setMaxPoolSize(1);
		ds.setConnectionWaitTimeout(10);
		Connection held = ds.getPooledConnection().getConnection();
		// The waiter starts first and blocks on the full pool; the opener asks 300 ms later.
		CompletableFuture<PooledConnection> waiter = CompletableFuture.supplyAsync(() -> pooled(ds));
		Thread.sleep(300);
		CompletableFuture<PooledConnection> opener = CompletableFuture.supplyAsync(() -> pooled(ds));
		Thread.sleep(300);
		// Closing held hands its physical connection to one caller, and closing that caller's
		// connection lets the other proceed. Both futures must finish within the timeouts.
		held.close();
		((PooledConnection) CompletableFuture.anyOf(waiter, opener).get(5, TimeUnit.SECONDS)).getConnection().close();
		waiter.get(5, TimeUnit.SECONDS).close();
		opener.get(5, TimeUnit.SECONDS).close();

		// the waiter gets an SQLException when the released connection fails its reset and ping
		StandInServer gone = StandInServer.start(0, USER, PASSWORD);
		IRISConnectionPoolDataSource goneDs = new IRISConnectionPoolDataSource();
		goneDs.setURL("jdbc:IRIS://127.0.0.1:" + gone.getPort() + "/J14");
		goneDs.setUser(USER);
		goneDs.setPassword(PASSWORD);
		goneDs.setMaxPoolSize(1);
		goneDs.setConnectionWaitTimeout(10);
		// The server is stopped before last is released, so the connection handed to the waiting
		// caller fails. Its future then ends with an SQLException cause.
		Connection last = goneDs.getPooledConnection().getConnection();
		CompletableFuture<PooledConnection> late = CompletableFuture.supplyAsync(() -> pooled(goneDs));
		Thread.sleep(300);
		gone.stop();
		last.close();
		assertThatThrownBy(() -> late.get(5, TimeUnit.SECONDS)).hasCauseInstanceOf(SQLException.class);
	}

	// 15
	@Test
	void wireLogNamedInTheUrlGetsTheHeaderAndMessages(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("wire.log");
		try (Connection c = DriverManager.getConnection(url("127.0.0.1", "J15") + "/" + log, USER, PASSWORD);
				Statement st = c.createStatement()) {
			st.executeQuery("select 'logged-text' from dual").close();
		}
		String text = Files.readString(log, java.nio.charset.StandardCharsets.ISO_8859_1);
		// The log begins with a header naming the driver class and then records sent messages,
		// including DQ, and received ones.
		assertThat(text).contains("Driver Name:    com.cyvodex.jdbc.IRISDriver")
				.containsPattern("Sent: .*\\R.*\\R.*DQ").containsPattern("Received: ");
	}

	// 16
	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void pingCancelAndNamespaces(@TempDir Path dir) throws Exception {
		try (Connection c = connect("J16"); Statement st = c.createStatement()) {
			assertThat(c.isValid(5)).isTrue();
			CompletableFuture<Throwable> query = CompletableFuture.supplyAsync(() -> {
				try {
					// A cross join of 100,000 by 100,000 rows runs long enough to be canceled.
					st.executeQuery("select sum(a.x * b.x) from system_range(1, 100000) a, system_range(1, 100000) b");
					return null;
				} catch (Throwable t) {
					return t;
				}
			});
			// After one second the query must still be running, so cancel reaches it during
			// execution.
			Thread.sleep(1000);
			assertThat(query.isDone()).isFalse();
			st.cancel();
			// The canceled query fails with an SQLException mentioning "canceled", and the
			// connection stays usable afterwards.
			assertThat(query.get(30, TimeUnit.SECONDS)).isInstanceOf(SQLException.class).hasMessageContaining("canceled");
			assertThat(c.isValid(5)).isTrue();
			assertThat(count(c, "dual")).isEqualTo(1);
		}
		Path log = dir.resolve("namespaces.log");
		// getNamespaces opens and closes its own connection, logging to the given file. The list
		// must include USER and J16, the namespace used above.
		assertThat(IRISConnection.getNamespaces("127.0.0.1", server.getPort(), USER, PASSWORD, log.toString()))
				.contains("USER", "J16");
		// the connection is closed afterwards, so its disconnect is logged
		assertThat(Files.readString(log, StandardCharsets.ISO_8859_1)).containsPattern("Sent: .*\\R.*\\R.*DC");
	}

	// 17
	@Test
	void vectorFilesAColumnIntoTheTable() throws Exception {
		try (Connection c = connect("J17")) {
			c.createStatement().executeUpdate("create table t17 (id int auto_increment, v int, d date)");
			IRISVector vector = new IRISVector(c.unwrap(IRISConnection.class));
			// The vector sends values into column v of t17. The values passed to add and end
			// together make five rows in insert order.
			vector.setVectorProperties("t17", "v", new ArrayList<>(List.of("1")));
			vector.add(new ArrayList<>(List.of(10, 20, 30)));
			vector.end(new ArrayList<>(List.of(40, 50)));
			try (ResultSet rs = c.createStatement().executeQuery("select v from t17 order by id")) {
				List<Integer> values = new ArrayList<>();
				while (rs.next())
					values.add(rs.getInt(1));
				assertThat(values).containsExactly(10, 20, 30, 40, 50);
			}
			// a column type that the vector encoding does not list is refused
			vector.setField("d");
			assertThatThrownBy(() -> vector.add(new ArrayList<>(List.of(Date.valueOf("2024-01-02")))))
					.isInstanceOf(SQLException.class).hasMessageContaining("Unsupported parameter Type");
		}
	}

	/**
	 * Reads column 1 of every row and leaves the result set open.
	 */
	static List<Integer> ints(ResultSet rs) throws SQLException {
		List<Integer> values = new ArrayList<>();
		while (rs.next())
			values.add(rs.getInt(1));
		return values;
	}

	// 18
	@Test
	void sqlDialectStatementsRunInTheCompatibilityMode() throws Exception {
		// Both dialects must accept TOP and bracketed identifiers, and report no further result
		// after the first.
		for (String dialect : new String[] { "MSSQL", "SYBASE" }) {
			Properties p = new Properties();
			p.setProperty("user", USER);
			p.setProperty("password", PASSWORD);
			p.setProperty("SQLDialect", dialect);
			try (Connection c = DriverManager.getConnection(url("127.0.0.1", "J18"), p); Statement st = c.createStatement()) {
				assertThat(st.execute("SELECT TOP 2 X FROM SYSTEM_RANGE(1, 5)")).isTrue();
				assertThat(ints(st.getResultSet())).containsExactly(1, 2);
				assertThat(st.getMoreResults()).isFalse();
				// An update count of -1 after getMoreResults returns false means there are no more
				// results.
				assertThat(st.getUpdateCount()).isEqualTo(-1);
				st.executeUpdate("CREATE TABLE [t18" + dialect + "] (X INT)");
				assertThat(st.executeUpdate("INSERT INTO [t18" + dialect + "] VALUES (1), (2)")).isEqualTo(2);
				// The prepared statement runs again with new values, alternating execute and
				// executeQuery, and each run must return fresh rows.
				try (PreparedStatement ps = c.prepareStatement("SELECT TOP 2 X AS [N] FROM SYSTEM_RANGE(1, 5) WHERE X > ?")) {
					ps.setInt(1, 3);
					assertThat(ps.execute()).isTrue();
					assertThat(ints(ps.getResultSet())).containsExactly(4, 5);
					assertThat(ps.getMoreResults()).isFalse();
					ps.setInt(1, 4);
					assertThat(ps.execute()).isTrue();
					assertThat(ints(ps.getResultSet())).containsExactly(5);
					ps.setInt(1, 3);
					assertThat(ints(ps.executeQuery())).containsExactly(4, 5);
					assertThat(ps.getMoreResults()).isFalse();
					ps.setInt(1, 4);
					assertThat(ints(ps.executeQuery())).containsExactly(5);
				}
				// A syntax error carries the server's message text.
				assertThatThrownBy(() -> st.execute("SELECT X FROM"))
						.isInstanceOf(SQLException.class).hasMessageContaining("Syntax error in SQL statement");
			}
		}
		try (Connection c = connect("J18"); Statement st = c.createStatement()) {
			// Without a dialect the bracketed alias is refused, which shows that the dialect took
			// effect above.
			assertThatThrownBy(() -> st.executeQuery("SELECT X AS [N] FROM SYSTEM_RANGE(1, 2)")).isInstanceOf(SQLException.class);
		}
	}
}
