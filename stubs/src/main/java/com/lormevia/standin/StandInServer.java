// Stand-in for the database server (not the real server): it answers the driver's protocol and
// hands the SQL to embedded H2.
package com.lormevia.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small server that speaks the driver's wire protocol and runs every statement on an
 * in-memory H2 database, one per namespace, kept while the server runs. It accepts one user name
 * and password. Each connection is served on its own thread.
 *
 * <pre>
 * java -cp ... com.lormevia.standin.StandInServer [port [user [password]]]   (1972 _SYSTEM SYS)
 * </pre>
 */
public final class StandInServer {
	public static final int DEFAULT_PORT = 1972;
	public static final String DEFAULT_USER = "_SYSTEM";
	public static final String DEFAULT_PASSWORD = "SYS";

	final String user;
	final String password;
	private final ServerSocket serverSocket;
	private final Thread acceptThread;
	private final AtomicInteger nextJob = new AtomicInteger(1001);
	/** Sessions by job number, for cancel requests from a second connection. */
	final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
	/** One connection per namespace database that keeps it open while the server runs. */
	private final Map<String, Connection> namespaces = new TreeMap<>();
	private volatile boolean stopped;

	private StandInServer(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(port));
		acceptThread = new Thread(this::acceptLoop, "standin-accept-" + getPort());
		acceptThread.setDaemon(true);
	}

	/** Starts a server on port (0 = any free port) that accepts user / password. */
	public static StandInServer start(int port, String user, String password) throws IOException {
		StandInServer server = new StandInServer(port, user, password);
		try {
			server.keepNamespace("USER");
		} catch (SQLException e) {
			server.serverSocket.close();
			throw new IOException("Cannot open the namespace database: " + e.getMessage(), e);
		}
		server.acceptThread.start();
		return server;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Closes the listening socket and every connection, and drops the namespace databases. */
	public void stop() {
		stopped = true;
		try {
			serverSocket.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (Session s : new ArrayList<>(sessions.values()))
			s.close();
		synchronized (namespaces) {
			for (Connection c : namespaces.values()) {
				try (Statement st = c.createStatement()) {
					st.execute("SHUTDOWN");
				} catch (SQLException e) {
					// already gone
				}
			}
			namespaces.clear();
		}
		try {
			acceptThread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void acceptLoop() {
		while (!stopped) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (SocketException e) {
				return; // closed by stop()
			} catch (IOException e) {
				if (stopped)
					return;
				continue;
			}
			Session session = new Session(this, socket, nextJob.getAndIncrement());
			Thread t = new Thread(session, "standin-job-" + session.job);
			t.setDaemon(true);
			t.start();
		}
	}

	static String url(String namespace) {
		return "jdbc:h2:mem:" + namespace + ";DB_CLOSE_DELAY=-1";
	}

	/** Creates the namespace's database on first use and keeps it open; returns its name. */
	private String keepNamespace(String namespace) throws SQLException {
		String ns = namespace.toUpperCase();
		synchronized (namespaces) {
			if (stopped)
				throw new SQLException("Server is stopping");
			if (!namespaces.containsKey(ns))
				namespaces.put(ns, DriverManager.getConnection(url(ns)));
		}
		return ns;
	}

	/** A new connection to the namespace's database (created on first use). */
	Connection openNamespace(String namespace) throws SQLException {
		return DriverManager.getConnection(url(keepNamespace(namespace)));
	}

	List<String> namespaceNames() {
		synchronized (namespaces) {
			return new ArrayList<>(namespaces.keySet());
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String user = args.length > 1 ? args[1] : DEFAULT_USER;
		String password = args.length > 2 ? args[2] : DEFAULT_PASSWORD;
		StandInServer server = start(port, user, password);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("Stand-in database server (H2 " + org.h2.engine.Constants.VERSION + ") listening on "
				+ server.serverSocket.getInetAddress().getHostAddress() + ":" + server.getPort() + ", user " + user);
		System.out.flush();
		server.acceptThread.join();
	}
}
