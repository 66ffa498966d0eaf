package com.cyvodex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;

/**
 * One physical connection (its Device) handed out by an IRISPool. getConnection wraps the device in
 * a logical IRISConnection; closing that connection calls release, which gives the device back to
 * the pool and tells the listeners. After that this object holds no device any more.
 */
public class IRISPooledConnection implements javax.sql.PooledConnection {

	Device device;
	IRISPool pool = null; // set by the data source that checked this out of its pool
	private IRISConnection logical = null;
	private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<ConnectionEventListener>();

	/**
	 * Opens a new physical connection with its own copy of the parameters.
	 */
	IRISPooledConnection(ConnectionParameters cp) throws SQLException {
		ConnectionParameters params;
		try {
			params = (ConnectionParameters) cp.clone();
		} catch (CloneNotSupportedException e) {
			throw new SQLException("Connection parameters cannot be copied: " + e.getMessage());
		}
		device = new IRISConnection(params).device;
	}

	/**
	 * Wraps a device that is already open.
	 */
	IRISPooledConnection(Device dev) throws SQLException {
		device = dev;
	}

	/**
	 * The logical connection gets parameters of its own, so the pooled link set here is not shared
	 * with other connections of the same pool.
	 */
	@Override
	public synchronized Connection getConnection() throws SQLException {
		if (device == null)
			throw new SQLException("Pooled connection is closed.", "08003");
		if (logical != null && !logical.isClosed())
			throw new SQLException("Pooled connection already has an open connection.");
		try {
			device.conParams = (ConnectionParameters) device.conParams.clone();
		} catch (CloneNotSupportedException e) {
			throw new SQLException("Connection parameters cannot be copied: " + e.getMessage());
		}
		logical = new IRISConnection(device);
		logical.conParams.pooled = this;
		return logical;
	}

	/**
	 * Called by IRISConnection.close of the logical connection.
	 */
	synchronized void release() throws SQLException {
		Device dev = device;
		device = null;
		logical = null;
		if (dev == null)
			return;
		if (pool != null)
			pool.releaseConnection(dev);
		else
			dev.close();
		ConnectionEvent event = new ConnectionEvent(this);
		for (ConnectionEventListener listener : listeners)
			listener.connectionClosed(event);
	}

	/**
	 * Closes the physical connection; an open logical connection is marked closed with it.
	 */
	@Override
	public synchronized void close() throws SQLException {
		Device dev = device;
		if (dev == null)
			return;
		if (logical != null && !logical.isClosed()) {
			logical.conParams.pooled = null;
			logical.closed = true;
		}
		logical = null;
		device = null;
		dev.markedToClose = true;
		if (pool != null)
			pool.releaseConnection(dev);
		else
			dev.close();
	}

	@Override
	public void addConnectionEventListener(ConnectionEventListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeConnectionEventListener(ConnectionEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Statements are not pooled, so no statement events are sent.
	 */
	@Override
	public void addStatementEventListener(StatementEventListener listener) {
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
	}
}
