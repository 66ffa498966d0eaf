package com.cyvodex.util;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Version facts of the driver, sent to the server at login and written to the log header.
 */
public class VersionInfo {
	/** Used when the jar's manifest has no Implementation-Version (e.g. running from classes). */
	private static final String DEFAULT_VERSION = "3.1.0";
	private static final String JDBC_VERSION = "4.3";

	private VersionInfo() {
	}

	/** File name of the jar (or class directory) the driver was loaded from; "" if unknown. */
	public static String getJarFileName() {
		try {
			URL url = VersionInfo.class.getProtectionDomain().getCodeSource().getLocation();
			return new File(url.toURI()).getName();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getClientVersion() {
		Package p = VersionInfo.class.getPackage();
		String v = (p == null) ? null : p.getImplementationVersion();
		return (v == null) ? DEFAULT_VERSION : v;
	}

	/** Modification time of the compiled VersionInfo class (inside the jar or on disk). */
	public static String compiledAt() {
		try {
			URL url = VersionInfo.class.getResource("VersionInfo.class");
			URLConnection c = url.openConnection();
			c.setUseCaches(false);
			long t = c.getLastModified();
			if (c.getInputStream() != null)
				c.getInputStream().close();
			if (t <= 0)
				return "";
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
		} catch (Exception e) {
			return "";
		}
	}

	/** The JDBC specification version the driver implements. */
	public static String getJDBCVersion() {
		return JDBC_VERSION;
	}
}
