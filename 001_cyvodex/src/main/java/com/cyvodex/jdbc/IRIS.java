// The Native API is not part of this build: only the members the driver calls.
package com.cyvodex.jdbc;

import java.sql.SQLException;

/**
 * The Native API (server objects, globals and class methods called from Java) is not part of this
 * build. Only the members the driver calls are present; each one fails with an exception naming
 * the Native API.
 */
public class IRIS {
	static final String NOT_IN_BUILD = "The Native API is not part of this build";

	private IRIS() {
	}

	public static IRIS createIRIS(IRISConnection conn) throws SQLException {
		throw new SQLException(NOT_IN_BUILD + ".");
	}

	public void releaseClosedIrisObjects(boolean remote) throws SQLException {
		throw new SQLException(NOT_IN_BUILD + ".");
	}
}
