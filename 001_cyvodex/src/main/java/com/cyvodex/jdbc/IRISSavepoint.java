package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * A savepoint of the connection's current transaction. The connection keeps no savepoint message,
 * so the savepoint is set, rolled back to and released with SQL statements sent on the connection.
 * Unnamed savepoints carry the connection's counter as id and a generated name (SAV&lt;id&gt;PT);
 * named ones carry id -1.
 */
public class IRISSavepoint implements java.sql.Savepoint {

	private final IRISConnection connection;
	private final String name;
	private final int id;

	IRISSavepoint(IRISConnection conn, String name, int id) throws SQLException {
		this.connection = conn;
		this.name = name;
		this.id = id;
		execute("SAVEPOINT ");
	}

	@Override
	public int getSavepointId() throws SQLException {
		if (id == -1)
			throw new SQLException("Named savepoint has no id.");
		return id;
	}

	@Override
	public String getSavepointName() throws SQLException {
		if (id != -1)
			throw new SQLException("Unnamed savepoint has no name.");
		return name;
	}

	void release() throws SQLException {
		execute("RELEASE SAVEPOINT ");
	}

	void rollback() throws SQLException {
		execute("ROLLBACK TO SAVEPOINT ");
	}

	/**
	 * A savepoint name cannot be a statement parameter, so it goes into the text: as it is when it
	 * is a plain identifier, otherwise as a delimited identifier.
	 */
	private void execute(String command) throws SQLException {
		String identifier = name;
		if (!name.matches("[A-Za-z_][A-Za-z0-9_]*"))
			identifier = "\"" + name.replace("\"", "\"\"") + "\"";
		Statement st = connection.createStatement();
		try {
			st.executeUpdate(command + identifier);
		} finally {
			st.close();
		}
	}
}
