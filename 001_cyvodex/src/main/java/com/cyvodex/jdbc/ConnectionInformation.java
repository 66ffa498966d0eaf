package com.cyvodex.jdbc;

import java.sql.SQLException;

/**
 * Values reported by the server. The fields keep these defaults until set.
 */
public final class ConnectionInformation implements java.lang.Cloneable {

	public boolean isUnicodeServer = true;
	public int protocolVersion = IRISConnection.PROTOCOL_VERSION;
	public String serverLocale = "ISO8859_1";
	public String srvJobNumber = "-1";
	public boolean compactDoubleEnabled = false;	
	int delimitedIds = 0;
	String serverVersion = null;
	int serverMajorVersion  = 0;
	int serverMinorVersion = 0;	
	public String irisInstallDir = null;
	int sqlEmptyString = 0;
	
	// bit mask of supported isolation levels
	int supportedIsolationLevels = 0;
	
	
	// parse the serverVersion string
	void parseServerVersion(String svrVersion) throws SQLException {
		serverVersion = svrVersion;
		String tmp = svrVersion;
		try {
			tmp = tmp.substring(tmp.indexOf("Version") + 8);
			// The dot is written as \x2E because split takes a regex, where a bare '.' matches any
			// character.
			String[] versions = tmp.split("\\x2E"); // Split versions around the dot
					
			serverMajorVersion = Integer.parseInt(versions[0]);
			serverMinorVersion = Integer.parseInt(versions[1]);
		} catch (Exception e) {
			// Not important for now!!
		}
	}

	/**
	 * Set the conversion locale. The server requests us to set our locale to one of
	 * special values, while JVM doesn't understand them. Fix them here rather than
	 * having them fixed somewhere deep inside.
	 */
	public void setServerLocale(String locale) {
		serverLocale = getServerLocale(locale);
	}	

	/**
	 * Maps server locale names to Java charset names, ignoring case. Unknown names are returned
	 * unchanged.
	 */
	public static String getServerLocale(String locale) {
		if (locale.equalsIgnoreCase("UNICODE") || locale.equalsIgnoreCase("LATIN1"))
			return "ISO8859_1";
		if (locale.equalsIgnoreCase("LATIN7"))
			return "ISO8859_13";
		if (locale.equalsIgnoreCase("LATIN9"))
			return "Latin9";
		if (locale.equalsIgnoreCase("LATINA"))
			return "ISO8859_6";
		if (locale.equalsIgnoreCase("LATINT"))
			return "ISO8859_11";
		if (locale.equalsIgnoreCase("LATIN2"))
			return "ISO8859_2";
		if (locale.equalsIgnoreCase("LATIN3"))
			return "ISO8859_3";
		if (locale.equalsIgnoreCase("LATINC"))
			return "ISO8859_5";
		if (locale.equalsIgnoreCase("LATING"))
			return "ISO8859_7";
		if (locale.equalsIgnoreCase("LATINH"))
			return "ISO8859_8";
		if (locale.equalsIgnoreCase("CP866"))
			return "Cp866";
		if (locale.equalsIgnoreCase("CP874"))
			return "Cp874";
		if (locale.equalsIgnoreCase("CP1250"))
			return "Cp1250";
		if (locale.equalsIgnoreCase("CP1251"))
			return "Cp1251";
		if (locale.equalsIgnoreCase("CP1252"))
			return "Cp1252";
		if (locale.equalsIgnoreCase("CP1253"))
			return "Cp1253";
		if (locale.equalsIgnoreCase("CP1255"))
			return "Cp1255";
		if (locale.equalsIgnoreCase("CP1256"))
			return "Cp1256";
		if (locale.equalsIgnoreCase("CP1257"))
			return "Cp1257";
		return locale;
	}

	/**
	 * Every field is a primitive or an immutable String, so the shallow copy is independent.
	 */
	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e); // should never happen
		}
	}
}
