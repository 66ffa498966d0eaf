package com.cyvodex.jdbc;

import java.io.PrintWriter;
import java.sql.SQLException;

class ConnectInput extends IRISWrapper
{
	String host = "127.0.0.1";
	protected LogFileStream logFile = null;		// For API logging
	int port = 1972;
	String namespace = "USER";
	String username = "";
	String password = "";
	String accesstoken = null;

	String eventClass = "";
	boolean nodelay = true;
	int securityLevel = 0;
	boolean valid = false;
	boolean useSharedMemory = true;
	int featureOption = IRISConnection.Feature.optionDefaultOptions;

	ConnectInput()
	{
	}

	/**
	 * A malformed URL does not throw. It leaves valid false, and any log file opened while parsing
	 * is closed again.
	 */
	ConnectInput(String url) throws SQLException
	{
		try
		{
			setURL(url);
			valid = true;
		}
		catch (SQLException sqlEx)
		{
			closeLogFile();
			valid = false;
		}
	}

	void closeLogFile()
	{
		if (null != logFile)
			logFile.close();
	}


	/**
	 * The security field is "true" only for level 10 and empty otherwise. The server part shows
	 * "SHM|||||" whenever shared memory is on.
	 */
	public String getURL()
	{
		return String.format
			("jdbc:IRIS://%s:%d/%s/%s:%s:%s:%s:%s",
			 getServerName(), port, namespace, getLogFileName(), eventClass, nodelay,
			 (securityLevel == 10) ? "true" : "",featureOption);
	}

	public void setURL(String u) throws SQLException
	{
		if (null == u || u.isEmpty() || !u.startsWith("jdbc:IRIS://"))
			throw new SQLException("Invalid URL: " + u, "S1000");

		// The 12 must stay equal to the length of the prefix checked above.
		String temp = u.substring(12);			// Weed off "jdbc:IRIS://"
		int pos;

		if (temp.isEmpty())
			throw new SQLException("Invalid URL: " + u, "S1000");

		boolean hasPort = false;
		// Credentials are cut off first so the '?' part never ends up in the host, namespace or
		// log file name.
		temp = parseCredentials(temp);

		// Take host/instance name (up to ':' or '/'
		if (temp.startsWith("["))		// Possible IPv6 addr
		{
			int pos1 = temp.indexOf("]");
			if (pos1 == -1)
				throw new SQLException("Invalid URL: " + u, "S1000");

			setHost(temp.substring(1, pos1));
			temp = temp.substring(pos1+1);
			if (temp.isEmpty())
				return;

			hasPort = temp.startsWith(":");
			if (!hasPort  && !temp.startsWith("/"))
				throw new SQLException("Invalid URL: " + u, "S1000");

			temp = temp.substring(1);				// Cut off ':' or '/'
		}
		else
		{
			// A ':' before any '/' means a port follows. Without one, a '/' ends the host, and
			// with neither the whole rest is the host.
			pos = temp.indexOf(":");
			if (pos == -1 || (temp.indexOf('/') != -1 && temp.indexOf('/') < pos))
				pos = temp.indexOf('/');
			else
				hasPort = true;

			if (pos == -1)								// No more info
				setHost(temp.substring(0));
			else
				setHost(temp.substring(0, pos));

			if (pos == -1)								// No more info
				return;

			temp = temp.substring(pos + 1);
		}

		// No more string or port string is next
		if (hasPort)
		{
			pos = temp.indexOf("/");					// Find next '/'
			try
			{
				if (pos == -1)    				// No more info
				{
					// A port with no trailing '/' ends the URL. A non-numeric port becomes an
					// SQLException.
					port = Integer.parseInt(temp);
					return;
				}
				port = Integer.parseInt(temp.substring(0, pos));
			}
			catch (NumberFormatException ex)
			{
				throw new SQLException("Invalid URL: " + u, "S1000");
			}
			temp = temp.substring(pos + 1);
		}

		// Move to namespace name
		pos = temp.indexOf("/");
		// An empty namespace such as "1972//log" is rejected.
		if (pos == 0)
			throw new SQLException("Invalid URL: " + u, "S1000");

		if (pos == -1)							// No more info
		{
			// A trailing '/' with nothing after it keeps the default namespace.
			if (temp.isEmpty())
				return;
			namespace = temp;
			return;
		}
		namespace = temp.substring(0, pos);
		temp = temp.substring(pos + 1);

		// Move to Log file name
		pos = temp.indexOf(":");
		if (pos == -1)							// No more info
		{
			setLogFileNoThrow(temp);
			return;
		}

		// Window path?
		if (pos > 0 && (pos + 1) < temp.length() &&
			(temp.charAt(pos + 1) == '\\' ||
			 temp.charAt(pos + 1) == '/'))
		{
			// To deal with windows path: Try find next
			if (temp.indexOf(":", pos + 1) != -1)
				pos = temp.indexOf(":", pos + 1);
			else
				pos = temp.length();
		}
		setLogFileNoThrow(temp.substring(0, pos));
		// pos equals the length only when the Windows path branch found no further ':'.
		if (pos == temp.length())				// No more info
			return;

		temp = temp.substring(pos + 1);
		parseExtension(temp, u);
	}

	/**
	 * The fields are eventClass:nodelay:ssl:featureOption. Only "false" clears nodelay and only
	 * "true" sets security level 10; any other text keeps the current value. A fifth field is
	 * rejected.
	 */
	private void parseExtension(String ext, String url) throws SQLException
	{
		// Check for all the extensions to URL
		int pos = ext.indexOf(":");
		if (pos == -1)							// No more info
			eventClass = ext;
		else
		{
			eventClass = ext.substring(0, pos);
			ext = ext.substring(pos + 1);

			pos = ext.indexOf(":");
			if (pos == -1)						// No more info
			{
				if (ext.equalsIgnoreCase("false"))
					nodelay = false;
			}
			else
			{
				if (ext.substring(0, pos).equalsIgnoreCase("false"))
					nodelay = false;
				ext = ext.substring(pos + 1);

				pos = ext.indexOf(":");
				if (pos == -1)					// No more info
				{
					if (ext.equalsIgnoreCase("true"))
						securityLevel = 10;
				}
				else
				{
					if (ext.substring(0, pos).equalsIgnoreCase("true"))
						securityLevel = 10;
					
                    ext = ext.substring(pos + 1);
                    if (ext.indexOf(':')!=-1) throw new SQLException("Invalid URL: " + url, "S1000");
                    // The feature option text may start with '+' or '-' to set or clear bits.
                    if (!ext.isEmpty()) setFeatureOption(ext);
				}
			}
		}
	}

	// Takes username/password from the query part after '?' and returns the part before it
	private String parseCredentials(String str)
	{
		int pos1 = str.indexOf("?");
		if (pos1 == -1)
			return str;

		String cred = str.substring(pos1 + 1);
		int idx;
		String key, value;

		while ((idx = cred.indexOf('=')) != -1) {
			key = cred.substring(0, idx);
			cred = cred.substring(idx + 1);

			idx = cred.indexOf('&');
			if (key.equals("username"))
			{
				if (idx == -1)
				{
					username = cred;
					break;
				}
				else
					username = cred.substring(0, idx);
			}
			else if (key.equals("password"))
			{
				if (idx == -1)		
				{
					password = cred;
					break;
				}
				else
					password = cred.substring(0, idx);
			}
			cred = cred.substring(idx + 1);
		}
		return str.substring(0, pos1);
	}

	void writeToLog(String msg) {
		if (logFile == null)
			return;
		logFile.logApi(msg);
	}

	public String getUser() {
		return username;
	}
	public String getPassword() {
		return password;
	}
	public String getAccessToken() {
		return accesstoken;
	}
	public String getServerName() {
		// When shared memory is on, host is not reported here.
		return useSharedMemory ? "SHM|||||" : host;
	}
    
	/**
	 * A host starting "SHM|" always turns shared memory on. A local host keeps it on only if it
	 * was already on, and any other host turns it off.
	 */
	void setHost(String host) {
		this.host = host;
		// enable shm only if the host looks like a local host
       	useSharedMemory = host.startsWith("SHM|") || useSharedMemory && (host.equalsIgnoreCase("localhost") || host.contains("127.0.0.1"));
	}
	public int getPortNumber() {
		return port;
	}

	public String getDatabaseName() {
		return namespace;
	}

	public String getEventClass() {
		return eventClass;
	}

	public boolean getNodelay() {
		return nodelay;
	}

	public int getConnectionSecurityLevel() {
		return securityLevel;
	}

	public Boolean getSharedMemory() {
		return useSharedMemory;
	}

	public LogFileStream getLogFile() {
		if (logFile == null)
			return null;
		return logFile;
	}
	
    public int getFeatureOption() { return this.featureOption; };
    /**
     * Only the low six bits (0 to 63) are allowed, so 64 is rejected.
     */
    public void setFeatureOption(int feature) throws SQLException {
        if ((feature&(~IRISConnection.Feature.optionAllowedOptions)) != 0) throw new SQLException("Invalid Feature Option request: "+feature);
        this.featureOption = feature;
    };
    
    // for set Feature Option with a string
    public void setFeatureOption(String sfeature) throws SQLException{            
        int add = 0 ;   // '+' = 1   '-'= -1
        int feature;
        try {
            feature = Math.abs(Integer.parseInt(sfeature));
        } catch (NumberFormatException e) {
            throw new SQLException("Invalid Feature Option request: "+sfeature);
        }
                    
        if ((feature&(~IRISConnection.Feature.optionAllowedOptions)) != 0) throw new SQLException("Invalid Feature Option request: "+feature);
        
        if (sfeature.startsWith("+")) {
            add = 1;
        } else {
            if (sfeature.startsWith("-")){
                add = -1;
            }
        }
        
        switch (add) {
            case 0:
                this.featureOption = feature;
                break;
            case -1:
                this.featureOption = this.featureOption & (~feature);
                break;
            case 1:
                this.featureOption = this.featureOption | feature;
                break;
        }
    };
    
    ////////    @LogFile   @LogFile   ////////

	public void setLogFile(String fileName) throws SQLException {
		if (fileName == null || fileName.isEmpty()) {
			if (logFile != null) logFile.close();
			logFile = null;
			return;
		}

		try {
			// Don't got to re-open the same file again
			if (logFile != null)
			{
				// Hack alert: Sorry for windows but because its case
				// insensitive but not case free, we need to check other way.
				if (logFile.getLogFileName().equalsIgnoreCase(fileName))
					return;
				logFile.close(); // close the old file before jumping to new one!
			}
			logFile = new LogFileStream(fileName);
		} catch (Exception e) {
			throw new SQLException("Invalid log file name: " + fileName, "S1000");
		}
	}

	/**
	 * This is called internally and internally, we make sure a true value
	 * is passed. We must not throw an SQLException if it fails.
	 */
	protected void setLogFileNoThrow(String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			if (logFile != null) logFile.close();
			logFile = null;
			return;
		}

		try {
			// Don't got to re-open the same file again
			if (logFile != null)
			{
				// Hack alert: Sorry for windows but windows is case
				// insensitive but not case free, we need to check other way.
				if (logFile.getLogFileName().equalsIgnoreCase(fileName))
					return;
				logFile.close(); // close the old file before jumping to new one!
				logFile = null;
			}
			logFile = new LogFileStream(fileName);
		} catch (Exception e) {
			logFile = null;
		}
	}

	/**
	 * This function is exposed to the user, like file -> name
	 */
	public void setLogFile(LogFileStream lf) {
		// Passing the current stream changes nothing.
		if (lf == logFile)
			return;
		// close the old file before jumping to new one!
		closeLogFile();
		logFile = lf;
	}

	public PrintWriter getLogWriter() {
		if (logFile == null)
			return null;
		return logFile.getPrintWriter();
	}

	/**
	 * Passing the current writer changes nothing. Null drops the reference without closing.
	 */
	public void setLogWriter(PrintWriter pw) {
		if (pw == null) {
			logFile = null;
		} else {
			if (logFile != null) {
				if (logFile.getPrintWriter() == pw)
					return;
				logFile.close(); // close the old file before jumping to new one!
			}
			logFile = new LogFileStream(pw);
		}
	}

	/**
	 * Empty rather than null, so getURL prints an empty field.
	 */
	public String getLogFileName() {
		if (logFile != null)
			return logFile.getLogFileName();
		return "";
	}

	void writeLogFileHeader()
	{
		if (logFile == null)
			return;
		logFile.dumpHeader();
	}
}
