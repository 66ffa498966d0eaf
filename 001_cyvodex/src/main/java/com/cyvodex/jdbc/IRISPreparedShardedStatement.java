// Sharding is not part of this build: only the members the driver calls.
package com.cyvodex.jdbc;

import com.cyvodex.sqf.Master;

import java.sql.SQLException;

/**
 * Sharded inserts are not part of this build. The only member the driver calls fails with an
 * exception naming sharding.
 */
public class IRISPreparedShardedStatement extends IRISPreparedStatement {

	IRISPreparedShardedStatement(Master master, IRISConnection conn, int rst, int rsc, String sql, String agk)
			throws SQLException {
		super(conn);
		throw new SQLException("Sharding is not part of this build: sharded insert not supported: " + sql);
	}
}
