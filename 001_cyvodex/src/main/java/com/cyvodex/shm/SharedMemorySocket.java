// Shared memory is not part of this build: connections to a local host stay on TCP.
package com.cyvodex.shm;

import java.sql.SQLException;

/**
 * Only the host string check that ConnectionParameters uses (see Device.establishSHMSocket).
 */
public class SharedMemorySocket {
	private SharedMemorySocket() {
	}

	/**
	 * Checks a shared-memory host string "SHM|" followed by '|'-separated fields (the last one
	 * the connection timeout, e.g. "SHM|||||15") and returns it.
	 */
	public static String ValidateHostString(String host) throws SQLException {
		if (host == null || !host.startsWith("SHM|"))
			throw new SQLException("Invalid shared memory host: " + host);
		return host;
	}
}
