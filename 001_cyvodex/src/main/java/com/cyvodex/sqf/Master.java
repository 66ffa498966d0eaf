// Sharding is not part of this build: only the members the driver calls.
package com.cyvodex.sqf;

import com.cyvodex.jdbc.IRISConnection;

import java.sql.SQLException;

/**
 * Sharding is not part of this build. The only member the driver calls fails with an exception
 * naming it.
 */
public class Master {

	public Master(IRISConnection conn, String host, int port, String namespace, String user, String password,
			String logFileName) throws SQLException {
		throw new SQLException("Sharding is not part of this build: no shard master for " + host + ":" + port + "/" + namespace + ".");
	}
}
