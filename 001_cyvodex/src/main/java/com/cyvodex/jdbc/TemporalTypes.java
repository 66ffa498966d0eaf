package com.cyvodex.jdbc;

/**
 * Contains type codes for date and time formats.
 */
public class TemporalTypes {
	
	/**
	 * Type code for a date in $HOROLOG form.
	 */
	
	static final public int DATE_HOROLOG = 1091;
	
	/**
	 * Type code for a time in $HOROLOG form.
	 */
	
	static final public int TIME_HOROLOG = 1092;
	
	/**
	 * Type code for a POSIX timestamp.
	 */
	
	static final public int TIMESTAMP_POSIX = 1093;
}
