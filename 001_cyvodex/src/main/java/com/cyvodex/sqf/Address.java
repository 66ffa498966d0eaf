// Sharding is not part of this build: only the members the driver calls.
package com.cyvodex.sqf;

/**
 * Sharding is not part of this build. This holds only the members the driver reads: where a
 * shard lives and, optionally, the credentials to log in there.
 */
public class Address {
	public String host;
	public int port;
	public String namespace;
	public String user;
	public String password;
	public String logFile;

	/**
	 * Without credentials the connection's own are used.
	 */
	public boolean hasCredentials() {
		return user != null && password != null;
	}
}
