/*
 * Checks how ConnectionParameters turns a JDBC URL and optional Properties into public fields such
 * as host, port, namespace, credentials and option values, and how IRISDriver handles URLs it
 * rejects or does not own. Most tests build parameters directly and read those fields. The last
 * test opens a Device against a local ServerSocket and reads the bytes it writes when closed.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConnectionParametersTest {

	@Test
	void urlFormsAreParsed() throws SQLException {
		ConnectionParameters cp = new ConnectionParameters("jdbc:IRIS://db.example:1973/SAMPLES", null);
		assertTrue(cp.valid);
		assertEquals("db.example", cp.host);
		assertEquals(1973, cp.port);
		assertEquals("SAMPLES", cp.namespace);

		// With no port and no namespace the parser falls back to port 1972 and namespace USER.
		cp = new ConnectionParameters("jdbc:IRIS://db.example", null);
		assertEquals(1972, cp.port);
		assertEquals("USER", cp.namespace);

		// An IPv6 host is written in brackets, and the parser strips them. Username and password
		// may also come as query parameters.
		cp = new ConnectionParameters("jdbc:IRIS://[::1]:1980/NS?username=u1&password=p1", null);
		assertEquals("::1", cp.host);
		assertEquals(1980, cp.port);
		assertEquals("u1", cp.username);
		assertEquals("p1", cp.password);

		// log file left empty, then eventClass:nodelay:ssl:featureOption
		cp = new ConnectionParameters("jdbc:IRIS://db.example:1972/NS/:Ev:false:true:+4", null);
		assertEquals("Ev", cp.eventClass);
		assertFalse(cp.nodelay);
		// A true ssl field is expected to give securityLevel 10.
		assertEquals(10, cp.securityLevel);
		// The '+4' option is ORed into the default feature value, which the expected result shows
		// to be 59.
		assertEquals(59 | 4, cp.featureOption);

		// no port: a ':' after the namespace belongs to the later fields
		cp = new ConnectionParameters("jdbc:IRIS://db.example/NS/:Ev:false", null);
		assertEquals("db.example", cp.host);
		assertEquals(1972, cp.port);
		assertEquals("NS", cp.namespace);
		assertEquals("Ev", cp.eventClass);
		assertFalse(cp.nodelay);
	}

	@Test
	void invalidUrlIsRefusedAndOtherUrlsAreNotOurs() throws SQLException {
		// These URLs produce an invalid object and do not throw: a non-numeric port, an empty
		// namespace before the log field, and a feature option that is not a signed number.
		assertFalse(new ConnectionParameters("jdbc:IRIS://db.example:abc/NS", null).valid);
		assertFalse(new ConnectionParameters("jdbc:IRIS://db.example:1972//log", null).valid);
		assertFalse(new ConnectionParameters("jdbc:IRIS://db.example:1972/NS/:Ev:false:true:x", null).valid);

		IRISDriver driver = new IRISDriver();
		// The driver turns an invalid URL in its own scheme into an SQLException whose message
		// starts "Invalid URL". A URL in another scheme gives null, as JDBC requires, so
		// DriverManager can try other drivers.
		SQLException e = assertThrows(SQLException.class, () -> driver.connect("jdbc:IRIS://db.example:abc/NS", new Properties()));
		assertTrue(e.getMessage().startsWith("Invalid URL"), e.getMessage());
		assertNull(driver.connect("jdbc:other://db.example/NS", new Properties()));
		assertFalse(driver.acceptsURL("jdbc:other://x"));
		// getDriver only finds IRISDriver if the driver is registered with DriverManager.
		assertTrue(DriverManager.getDriver("jdbc:IRIS://db.example/NS") instanceof IRISDriver);
	}

	@Test
	void propertiesOverrideTheUrl() throws SQLException {
		Properties p = new Properties();
		p.setProperty("user", "alice");
		p.setProperty("password", "secret");
		p.setProperty("TransactionIsolationLevel", "TRANSACTION_READ_COMMITTED");
		p.setProperty("SQLDialect", "MSSQL");
		p.setProperty("featureOption", "-3");
		p.setProperty("networkTimeout", "500");
		p.setProperty("nodelay", "false");
		// Keys the parser does not know are skipped without an error.
		p.setProperty("unknownKey", "ignored");
		// Properties override the URL, so user and password from p replace the query's username
		// and password.
		ConnectionParameters cp = new ConnectionParameters("jdbc:IRIS://db.example/NS?username=bob&password=x", p);
		assertEquals("alice", cp.username);
		assertEquals("secret", cp.password);
		// TRANSACTION_READ_COMMITTED maps to the JDBC constant 2, and the MSSQL dialect maps to 1.
		assertEquals(2, cp.isolationLevel);
		assertEquals(1, cp.sqlDialect);
		// '-3' clears the two low bits of the default: 59 & ~3 = 56.
		assertEquals(59 & ~3, cp.featureOption);
		assertEquals(500, cp.networkTimeout);
		assertFalse(cp.nodelay);

		Properties bad = new Properties();
		bad.setProperty("TransactionIsolationLevel", "bogus");
		// An unknown isolation name makes construction fail; there is no fallback to a default.
		assertThrows(SQLException.class, () -> new ConnectionParameters("jdbc:IRIS://db.example/NS", bad));
	}

	@Test
	void localHostTurnsToSharedMemoryHost() throws SQLException {
		// runs on Linux, macOS or Windows, where shared memory stays on for a local host
		ConnectionParameters cp = new ConnectionParameters("jdbc:IRIS://localhost:1972/USER", null);
		// With shared memory on, a local host is rewritten into an "SHM|" host string of the form
		// SharedMemorySocket.ValidateHostString accepts. A remote host stays as given.
		assertTrue(cp.useSharedMemory);
		assertTrue(cp.host.startsWith("SHM|||||"), cp.host);
		assertTrue(new ConnectionParameters("jdbc:IRIS://127.0.0.1/USER", null).host.startsWith("SHM|"));
		assertEquals("db.example", new ConnectionParameters("jdbc:IRIS://db.example/USER", null).host);

		Properties off = new Properties();
		off.setProperty("sharedMemory", "false");
		// Setting the sharedMemory property to false keeps the local host name unchanged.
		assertEquals("localhost", new ConnectionParameters("jdbc:IRIS://localhost/USER", off).host);
		// TLS turns shared memory off
		assertEquals("127.0.0.1", new ConnectionParameters("jdbc:IRIS://127.0.0.1:1972/USER/:x:true:true", null).host);
	}

	@Test
	void sharedMemoryHostConnectsOverTcpAndCloseSendsDisconnect() throws Exception {
		// Port 0 lets the OS choose a free port, so the test needs no fixed port.
		try (ServerSocket server = new ServerSocket(0)) {
			IRISConnection conn = new IRISConnection();
			// An SHM host string whose last field, the timeout, is 1. Device is still expected to
			// connect over TCP to the port.
			conn.conParams.host = "SHM|||||1";
			conn.conParams.port = server.getLocalPort();
			// The TCP connect completes against the listen backlog, so accept() below returns that
			// connection.
			Device device = new Device(conn);
			assertFalse(device.isSHMSocket());
			try (Socket peer = server.accept()) {
				device.close();
				// Closing writes one 14-byte header with no body: message length 0, and the type
				// bytes 'D' and 'C' at offsets 12 and 13.
				byte[] header = new byte[14];
				new DataInputStream(peer.getInputStream()).readFully(header);
				MessageHeader h = new MessageHeader();
				h.hBuffer = header;
				assertEquals(0, h.getMessageLength());
				assertEquals('D', header[12]);
				assertEquals('C', header[13]);
				// read() returning -1 shows that the device closed its socket after sending the
				// disconnect.
				assertEquals(-1, peer.getInputStream().read());
			}
		}
	}
}
