// The Native API is not part of this build: only the members the driver calls.
package com.cyvodex.jdbc;

import java.sql.SQLException;

/**
 * Proxies for server objects belong to the Native API, which is not part of this build. The only
 * member the driver calls fails with an exception naming the Native API.
 */
public class IRISObject {

	public IRISObject(IRISConnection conn, String oref) throws SQLException {
		throw new SQLException(IRIS.NOT_IN_BUILD + ": no proxy for server object " + oref + ".");
	}
}
