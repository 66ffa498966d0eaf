package com.cyvodex.jdbc;

import com.cyvodex.util.VersionInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for URLs jdbc:IRIS://host[:port][/namespace[/logfile[:eventClass[:nodelay[:ssl[:featureOption]]]]]]
 * [?username=..&amp;password=..]. Properties (see IRISDriverProperties; DriverManager passes
 * "user" and "password") override the values of the URL.
 */
public class IRISDriver implements java.sql.Driver {
	static final String URL_PREFIX = "jdbc:IRIS://";

	static {
		try {
			DriverManager.registerDriver(new IRISDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public IRISDriver() {
	}

	/**
	 * Null for a URL of another driver. An invalid jdbc:IRIS:// URL gives the parser's error.
	 */
	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		ConnectionParameters cp = new ConnectionParameters(url, info);
		if (!cp.valid) {
			// The constructor keeps the parse error to itself; parsing again gives it to the caller.
			ConnectInput check = new ConnectInput();
			try {
				check.setURL(url);
			} finally {
				check.closeLogFile();
			}
			throw new SQLException("Invalid URL: " + url, "S1000");
		}
		// a log file named in the URL or the properties starts with the driver's header
		cp.writeLogFileHeader();
		return new IRISConnection(cp);
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return url != null && url.startsWith(URL_PREFIX);
	}

	/**
	 * All properties the driver knows, each with the value the URL and info give it.
	 */
	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		ConnectionParameters cp = null;
		if (acceptsURL(url)) {
			cp = new ConnectionParameters(url, info);
			cp.closeLogFile();
		}
		if (cp == null || !cp.valid)
			cp = new ConnectionParameters();
		IRISDriverProperties[] all = IRISDriverProperties.values();
		DriverPropertyInfo[] result = new DriverPropertyInfo[all.length];
		for (int i = 0; i < all.length; i++) {
			IRISDriverProperties p = all[i];
			Object value = (info == null) ? null : info.get(p.getKey());
			if (value == null) {
				try {
					value = p.dpi.field.get(cp);
				} catch (IllegalAccessException e) {
					value = null;
				}
			}
			if (value instanceof LogFileStream)
				value = ((LogFileStream) value).getLogFileName();
			DriverPropertyInfo d = new DriverPropertyInfo(p.getKey(), value == null ? null : value.toString());
			d.description = p.dpi.description;
			d.choices = p.dpi.choices;
			d.required = false;
			result[i] = d;
		}
		return result;
	}

	@Override
	public int getMajorVersion() {
		return versionPart(0);
	}

	@Override
	public int getMinorVersion() {
		return versionPart(1);
	}

	private static int versionPart(int index) {
		String[] parts = VersionInfo.getClientVersion().split("\\.");
		try {
			return parts.length > index ? Integer.parseInt(parts[index].replaceAll("\\D.*", "")) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
