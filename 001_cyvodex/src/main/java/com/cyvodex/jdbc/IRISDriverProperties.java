package com.cyvodex.jdbc;

import java.lang.reflect.Field;
import java.sql.DriverPropertyInfo;
import java.util.HashMap;

/**
 * The connection properties the driver accepts. Each entry names its java.util.Properties key and
 * the ConnectInput/ConnectionParameters field that ConnectionParameters.applyProperties sets; a
 * value from the properties overrides the one from the URL. Int properties with choices also accept
 * a choice name (see applyProperties).
 */
public enum IRISDriverProperties {
	USER("user", "username", "User name"),
	PASSWORD("password", "password", "Password"),
	ACCESS_TOKEN("accessToken", "accesstoken", "OAuth 2.0 access token, sent instead of the password"),
	NAMESPACE("namespace", "namespace", "Namespace to connect to"),
	LOG_FILE("logFile", "logFile", "File that receives the wire log"),
	EVENT_CLASS("eventClass", "eventClass", "Event class sent at login"),
	NODELAY("nodelay", "nodelay", "TCP_NODELAY on the socket"),
	SHARED_MEMORY("sharedMemory", "useSharedMemory", "Use shared memory for a local host (TCP in this build)"),
	CONNECTION_SECURITY_LEVEL("connectionSecurityLevel", "securityLevel",
			"Connection security level: 0 password, 1-3 service principal, 10 TLS", "0", "1", "2", "3", "10"),
	SERVICE_PRINCIPAL_NAME("servicePrincipalName", "principalName", "Service principal name for security levels 1-3"),
	SSL_CONFIGURATION_NAME("SSLConfigurationName", "sSLConfigName", "TLS configuration name"),
	KEY_RECOVERY_PASSWORD("keyRecoveryPassword", "keyRecoveryPassword", "Password of the TLS key"),
	SSL_CONTEXT("SSLContext", "sslctx", "javax.net.ssl.SSLContext for TLS connections"),
	TRANSACTION_ISOLATION_LEVEL("TransactionIsolationLevel", "isolationLevel",
			"Default transaction isolation level: 1, 2 or 32 (READ VERIFIED)",
			"TRANSACTION_READ_UNCOMMITTED", "TRANSACTION_READ_COMMITTED"),
	DIALECT("SQLDialect", "sqlDialect", "SQL dialect: 0 default, 1 MSSQL, 2 Sybase", "DEFAULT", "MSSQL", "SYBASE"),
	FEATURE_OPTION("featureOption", "featureOption",
			"Feature option bits 0-63; +n sets and -n clears bits of the default 59"),
	CONNECTION_TIMEOUT("connectionTimeout", "connectionTimeout", "Seconds to wait for the connection to open (0 = no limit)"),
	NETWORKTIMEOUT("networkTimeout", "networkTimeout", "Milliseconds to wait for a reply (0 = no limit)"),
	COMMITTIMEOUT("commitTimeout", "commitTimeout", "Milliseconds to wait for a commit reply"),
	PREPARSE_CACHE_SIZE("preparseCacheSize", "preparseCacheSize", "Size of the client preparse cache"),
	MAX_STATEMENT_CACHE_SIZE("maxStatementCacheSize", "maxStatementCacheSize", "Cached server statements before the cache is trimmed"),
	KEEP_ALIVE("keepAlive", "keepAlive", "SO_KEEPALIVE on the socket"),
	SO_RCVBUF("soRcvBuf", "soRcvBuf", "Socket receive buffer size"),
	SO_SNDBUF("soSndBuf", "soSndBuf", "Socket send buffer size"),
	STREAM_PREFETCH_SIZE("streamPrefetchSize", "streamPrefetchSize", "Stream prefetch size"),
	QUERY_PREFETCH_SIZE("queryPrefetchSize", "queryPrefetchSize", "Query prefetch size");

	/** A DriverPropertyInfo (key, description, choices) with the field the property sets. */
	public static final class PropertyInfo extends DriverPropertyInfo {
		public final Field field;

		PropertyInfo(String key, Field field, String description, String[] choices) {
			super(key, null);
			this.field = field;
			this.description = description;
			this.choices = choices;
		}
	}

	public final PropertyInfo dpi;

	/**
	 * An int property always gets a choices array (maybe empty) because applyProperties searches it
	 * for a name that is not a number; other properties get null when they have no choices.
	 */
	IRISDriverProperties(String key, String fieldName, String description, String... choices) {
		Field f = findField(fieldName);
		dpi = new PropertyInfo(key, f, description, (choices.length == 0 && f.getType() != int.class) ? null : choices);
	}

	private static Field findField(String name) {
		for (Class<?> c = ConnectionParameters.class; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalStateException("No connection field " + name);
	}

	/** The Properties key of this entry. */
	public String getKey() {
		return dpi.name;
	}

	/** Key to entry. */
	static HashMap<String, IRISDriverProperties> getPropertiesHashMap() {
		HashMap<String, IRISDriverProperties> map = new HashMap<String, IRISDriverProperties>();
		for (IRISDriverProperties p : values())
			map.put(p.dpi.name, p);
		return map;
	}
}
