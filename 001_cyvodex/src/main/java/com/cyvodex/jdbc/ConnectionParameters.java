/*
 * Holds everything needed to open a connection: the URL settings parsed by the superclass, plus
 * driver properties applied onto fields by reflection. The constructor parses the URL first, then
 * applies the Properties, then calls reconcileURLandProps to check combinations of settings and
 * decide between shared memory and TCP. updateConParams repeats the last two steps with new
 * values. getHash builds a key from the connection's identity and credentials, and clone and copy
 * produce copies that are not linked to a pooled connection.
 */
package com.cyvodex.jdbc;

import com.cyvodex.shm.SharedMemorySocket;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

public class ConnectionParameters extends ConnectInput implements java.lang.Cloneable
{
	protected String principalName = null;
	protected String sSLConfigName = null;
	protected String keyRecoveryPassword = null;

	protected int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	protected int sqlDialect = IRISConnection.SQL_DIALECT_DEFAULT;
	int connectionTimeout = DriverManager.getLoginTimeout();
	int preparseCacheSize = 50;
	int maxStatementCacheSize = 500;
	boolean keepAlive = true;
	int soRcvBuf = 32768;
	int soSndBuf = 32768;
	int streamPrefetchSize = 0;
	SSLContext sslctx = null;
	int queryPrefetchSize = 32768;
	int networkTimeout = 0;	// By default, no timeout		
	int commitTimeout = 10000; // default of 10s
	boolean addToPool = false;
	IRISPooledConnection pooled = null;
	boolean ping = true;
	int connectionLifetime = 0;
	public boolean autobalance = true;
	public boolean isPiped = false;

	int loaderPoolSize = 0;
	
	ConnectionParameters()
	{
	}
	
	/**
	 * 
	 * @param url The connection URL
	 * @param props The list of properties (optional)
	 * @throws SQLException
	 */

	public ConnectionParameters(String url, Properties props) throws SQLException
	{
		super(url);
		// The superclass constructor does not throw on a bad URL; it closes the log file and
		// leaves valid false. Properties are then skipped, so callers must check valid.
		if (! this.valid) return;
		try {
			// Properties go in before reconciling, so the checks see the final security level, SSL
			// context and host.
			applyProperties(props);
			reconcileURLandProps();
		} catch (SQLException ex)
		{
			// A log file opened from the URL or the properties is closed before the error is
			// passed on.
			closeLogFile();
			throw ex;
		} 
	}
	
	/**
	 * Overwrites the values currently in the ConnectionParmaters
	 */
	public void updateConParams(String h, int p, String n, String u, String pass, String log, Properties props) throws SQLException {
		// The host is assigned directly rather than through setHost, so useSharedMemory keeps its
		// earlier value until reconcileURLandProps checks the new host.
		host = h;
		port = p;
		namespace = n;
		username = u;
		password = pass;
		setLogFileNoThrow(log);
		try {
			applyProperties(props);
			reconcileURLandProps();
		} catch (SQLException ex)
		{
			closeLogFile();
			throw ex;
		} 
		
	}

	static HashMap<String,IRISDriverProperties> hash = IRISDriverProperties.getPropertiesHashMap();
	
	void applyProperties(Properties props) throws SQLException
	{
	    if (props != null)
	        for (Map.Entry<Object,Object> entry : props.entrySet()) {
				// Keys missing from the property table are skipped, so unknown properties are
				// ignored without error.
				IRISDriverProperties idp = hash.get(entry.getKey());
				if (idp==null)
					continue; // This is okay.
				Object obj = entry.getValue();
				try {
					// Dispatches on the reflected field type's toString form: "int" and "boolean"
					// for primitives, "class ..." for object types.
					switch (idp.dpi.field.getType().toString()) {
						case "class java.lang.String":
							idp.dpi.field.set(this,obj);
							break;
						case "boolean":
							// A String value goes through parseBoolean, so anything except a
							// case-insensitive "true" gives false.
							if (obj instanceof String)
								idp.dpi.field.set(this,Boolean.parseBoolean((String)obj));
							else
								idp.dpi.field.set(this,(boolean)obj);
							break;
						case "int":
							// -1 marks a failed conversion: it stays -1 when the string is neither
							// a number nor a listed choice. A literal -1 is rejected the same way.
							int value = -1;
							if (obj instanceof String) {
								try{ 
									value = Integer.parseInt((String)obj); 
								} catch (Exception ex) {
									// Look for the string in the field's choices
									// Choice value 0 is on index 0, choice 1 is on index 1, etc.
									if (idp.name().equalsIgnoreCase("TRANSACTION_ISOLATION_LEVEL"))
									{
										// choice value 1 is on index 0, choice 2 is on index 1, etc.
										for (int i = 0; i < idp.dpi.choices.length; i++)
										{
											// Isolation-level choices are numbered from 1, so the
											// second choice gives 2.
											if (idp.dpi.choices[i].equalsIgnoreCase((String)obj))
											{
												value= i+1;
												break;
											}
										}
									}
									else if (idp.name().equalsIgnoreCase("DIALECT")) {
										for (int i = 0; i < idp.dpi.choices.length; i++)
										{
											if (idp.dpi.choices[i].equalsIgnoreCase((String)obj))
											{
												value= i;
												break;
											}
										}
									}
									else if (idp.name().equalsIgnoreCase("FEATURE_OPTION")) {
										for (int i = 0; i < idp.dpi.choices.length; i++)
										{
											if (idp.dpi.choices[i].equalsIgnoreCase((String)obj))
											{
												value= i;
												break;
											}
										}
									}
									else if (idp.name().equalsIgnoreCase("NETWORKTIMEOUT")) {
										for (int i = 0; i < idp.dpi.choices.length; i++)
										{
											if (idp.dpi.choices[i].equalsIgnoreCase((String)obj))
											{
												value= i;
												break;
											}
										}
									}
									else if (idp.name().equalsIgnoreCase("COMMITTIMEOUT")) {
										for (int i = 0; i < idp.dpi.choices.length; i++)
										{
											if (idp.dpi.choices[i].equalsIgnoreCase((String)obj))
											{
												value= i;
												break;
											}
										}
									}
								}
							}
							else {
								// Non-String values must be Integer; any other type fails the cast
								// and is reported by the generic handler below.
								value = (int)obj;
							} 
							if (value == -1)
								throw new SQLException("Invalid Value for Property Key: '"+entry.getKey()+"' or Value: '"+entry.getValue()+"'");
							// These properties go through their validating setters; all other int
							// properties are written straight to the field.
							if (idp.name().equalsIgnoreCase("CONNECTION_SECURITY_LEVEL"))
								setConnectionSecurityLevel(value);
							else if (idp.name().equalsIgnoreCase("FEATURE_OPTION")) {
								// A String keeps its sign, so "+n" adds bits and "-n" clears bits
								// on the current option. For example, current 1 with "+2" gives 3,
								// provided those bits are allowed.
								if (obj instanceof String) {
									setFeatureOption((String)obj);
								} else
									setFeatureOption(value);
								
							} else if (idp.name().equalsIgnoreCase("DIALECT")) 
								setSQLDialect(value);
							else if (idp.name().equalsIgnoreCase("TRANSACTION_ISOLATION_LEVEL"))
								setTransactionIsolationLevel(value);
							else
								idp.dpi.field.set(this,value);
							break;
						case "class com.cyvodex.jdbc.LogFileStream":
							// The log-file property is a file name opened without throwing, so a
							// bad name leaves logging off rather than failing the connection.
							this.setLogFileNoThrow((String)obj);
							break;	
						case "class javax.net.ssl.SSLContext":
							idp.dpi.field.set(this,(javax.net.ssl.SSLContext)obj);
							break;
						default:
							idp.dpi.field.set(this,obj);
							break;
					}
				} catch (SQLException sqlex) {
					// SQLExceptions from the setters pass through unchanged; reflection and cast
					// errors are wrapped with the key and value.
					throw sqlex;
				} catch (Exception e) {
		            throw new SQLException("Invalid Property Key: '"+entry.getKey()+"' or Value: '"+entry.getValue()+"'", e);
				}
	        }
	}

	
	void reconcileURLandProps() throws SQLException
	{
		// Security levels 1 to 3 require a service principal name.
		if (securityLevel > 0 && securityLevel < 4 && principalName == null)
			throw new SQLException("No Service Principal Name: Connection Security Level is: " + securityLevel);
		
		if (isPooled() && accesstoken != null )
			throw new SQLException("OAuth2 AccessToken cannot be used in a pooled connection!");
		
		// Any security level other than 0, or an SSL context, turns off shared memory before the
		// OS check.
		if (securityLevel != 0 || sslctx != null)
			useSharedMemory = false;

		if (useSharedMemory)
		{
            boolean isWindows   = com.cyvodex.util.MachineInfo.getOSName().contains("WINDOWS");
            boolean isMac       = com.cyvodex.util.MachineInfo.getOSName().contains("MAC OS X");
            boolean isLinux     = com.cyvodex.util.MachineInfo.getOSName().contains("LINUX");
			// Shared memory stays on only when the OS name reports Windows, macOS or Linux.
			useSharedMemory = useSharedMemory && (this.securityLevel == 0) && ( isWindows || isMac || isLinux);
		}
		
		// An "SHM|" host is validated if shared memory survived; otherwise it falls back to the
		// loopback address.
		if (this.host.startsWith("SHM|"))
		{
			if (useSharedMemory) this.host = SharedMemorySocket.ValidateHostString(this.host);
			else this.host = "127.0.0.1";
		}
		// enable shm only if the host looks like a local host
		else if (useSharedMemory) {
		    // A local host becomes an SHM host string carrying the connection timeout, with 0
		    // replaced by 1: timeout 0 gives "SHM|||||1".
		    if (this.host.equalsIgnoreCase("localhost") || this.host.contains("127.0.0.1"))
		        this.host = "SHM|||||"+(this.connectionTimeout==0 ? 1 : this.connectionTimeout);
		    else
		        useSharedMemory = false;
		}

	}
	
	/**
	 * The key uppercases host and namespace, then adds the credential that fits the security
	 * level: username plus the password's hashCode for 0, principal for 1 to 3, and SSL config
	 * name for 10.
	 */
	public String getHash() {
	    String base = 
	            host.toUpperCase() + ":" +
	            Integer.toString(port) + "/"+
	            namespace.toUpperCase() + "/:"+
	            (eventClass!=null?eventClass:"")+":"+
	            Integer.toString(featureOption)+":"+
	            Integer.toString(securityLevel)+":"+
	            Integer.toString(networkTimeout)+"?";
		switch (securityLevel) {
			case 0:
				return base + username+Integer.toString(password.hashCode());
			case 1:
			case 2:
			case 3:
				return base + principalName;
			case 10:
				return base + sSLConfigName;
		}
		// basically we never should break this far...
		return base;
	}
	
	// create a clone of this element
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		// The shallow copy shares the LogFileStream object, so ref() is called on it.
		ConnectionParameters cp = (ConnectionParameters) super.clone();
		if (cp.logFile != null) cp.logFile.ref();
		// A clone is never tied to the original's pooled connection.
		cp.pooled = null;
		try {
		    // Reconciling again reapplies host and shared-memory rules on the copy; errors are
		    // ignored.
		    cp.reconcileURLandProps();
		} catch (SQLException ex){
		    // we should assume that this has already been tested in the original
		    // object.
		}
		return cp;
	}
	
	public ConnectionParameters copy() throws CloneNotSupportedException
	{
		// Unlike clone, this neither calls ref() on the shared log stream nor reconciles again.
		ConnectionParameters cp = (ConnectionParameters) super.clone();
		cp.pooled = null;
		return cp;
	}
	
	protected void setConnectionSecurityLevel(int level) throws SQLException {
		// Accepted levels are 0 to 3 and 10.
		if ((level >= 0 && level < 4) || level == 10) {
			this.securityLevel = level;
			return;
		}
		throw new SQLException("Invalid Connection Security Level request: "+level);
	}
    
	public int getSQLDialect() {
		return this.sqlDialect;
	}

	public void setSQLDialect(int dialect) throws SQLException {
		// Accepted dialects are 0, 1 and 2.
		if (dialect >=0 && dialect < 3)
			this.sqlDialect = dialect;
		else
			throw new SQLException("Invalid SQLDialect request: "+dialect);
	}

	public int getTransactionIsolationLevel() {
		return this.isolationLevel;
	}

	public void setTransactionIsolationLevel(int level) throws SQLException {
		// Accepted values are 1, 2 and TRANSACTION_READ_VERIFIED.
		if ((level > 0 && level < 3) || level == IRISConnection.TRANSACTION_READ_VERIFIED)
			this.isolationLevel = level;
		else
			throw new SQLException("Invalid TransactionIsolationLevel request: "+level);
	}

	public void setServerName(String s) {
		// Goes through setHost, so useSharedMemory is recomputed from the new name.
		setHost(s);
	}

	public void setPortNumber(int p) {
		this.port = p;
	}

	public void setDatabaseName(String d) {
		this.namespace = d;
	}
	
	public void setSharedMemory(boolean sharedMemory) {
		// An SHM host string requires shared memory, so turning it off here throws.
		if(this.host.startsWith("SHM|") && !sharedMemory)
			throw new java.lang.IllegalStateException("Shared Memory cannot be false if hostname is " + this.host);
		useSharedMemory = sharedMemory;
	}
	
	public boolean isPooled() {
		// A connection counts as pooled when it is flagged for the pool or already linked to a
		// pooled connection.
		return addToPool || pooled != null;
	}

	public void addToPool(boolean addToPool) {
		this.addToPool = addToPool;
	}
}
