package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.PooledConnection;

/**
 * Connection parameters (URL, user, password) plus pool limits. The first getPooledConnection
 * creates this data source's IRISPool, which opens minPoolSize connections at once, keeps at most
 * maxPoolSize, and waits up to connectionWaitTimeout seconds for an idle one when full.
 */
public class IRISConnectionPoolDataSource extends ConnectionParameters implements javax.sql.ConnectionPoolDataSource {

	int maxPoolSize = 40;
	int minPoolSize = 0;
	int connectionWaitTimeout = 0;
	private IRISPool pool = null;

	public IRISConnectionPoolDataSource() {
	}

	private synchronized IRISPool getPool() throws SQLException {
		if (pool == null)
			pool = new IRISPool(this);
		return pool;
	}

	/**
	 * Reuses an idle connection of the pool, opens a new one below maxPoolSize, or waits for one to
	 * be released.
	 */
	@Override
	public PooledConnection getPooledConnection() throws SQLException {
		IRISPool p = getPool();
		IRISPooledConnection pc;
		try {
			pc = p.getPooledConnection(this);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SQLException("Interrupted while waiting for a pooled connection.");
		}
		pc.pool = p;
		return pc;
	}

	@Override
	public PooledConnection getPooledConnection(String user, String password) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void setUser(String user) {
		this.username = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public synchronized void setMaxPoolSize(int max) {
		maxPoolSize = max;
		if (pool != null)
			pool.update(this);
	}

	public int getMinPoolSize() {
		return minPoolSize;
	}

	public synchronized void setMinPoolSize(int min) {
		minPoolSize = min;
		if (pool != null)
			pool.update(this);
	}

	/**
	 * In seconds.
	 */
	public int getConnectionWaitTimeout() {
		return connectionWaitTimeout;
	}

	public synchronized void setConnectionWaitTimeout(int timeout) {
		connectionWaitTimeout = timeout;
		if (pool != null)
			pool.update(this);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		connectionTimeout = seconds;
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return connectionTimeout;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
