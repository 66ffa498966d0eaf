/*
 * Defines the package-private int type codes used for column and parameter types. The standard
 * names carry the same values as java.sql.Types, so they compare directly. The driver's own date
 * and time codes use values that no standard name here uses. Being static final compile-time
 * constants, the values are copied into each class that reads them, so changing one needs those
 * classes recompiled.
 */
package com.cyvodex.jdbc;

/**
 * Type codes as int constants. These equal the java.sql.Types codes of the same standard names.
 */
class IRIStypes {

	// Open ODBC 2.0 Data Types

	final static int BIT = -7;
	final static int TINYINT = -6;
	final static int SMALLINT = 5;
	final static int INTEGER = 4;
	final static int BIGINT = -5;
	final static int FLOAT = 6;
	final static int REAL = 7;
	final static int DOUBLE = 8;
	final static int NUMERIC = 2;
	final static int DECIMAL = 3;
	final static int CHAR = 1;
	final static int VARCHAR = 12;
	final static int LONGVARCHAR = -1;
	final static int DATE = 91;
	final static int TIME = 92;
	final static int TIMESTAMP = 93;
	final static int BINARY = -2;
	final static int VARBINARY = -3;
	final static int LONGVARBINARY = -4;

	final static int NULL = 0;
	final static int OTHER = 1111;

	// Java Data Types
	final static int JAVA_OBJECT = 2000;
	final static int DISTINCT = 2001;
	final static int STRUCT = 2002;
	final static int ARRAY = 2003;
	final static int BLOB = 2004;
	final static int CLOB = 2005;
	final static int REF = 2006;
	final static int DATALINK = 70;

	final static int BOOLEAN = 16;

	// JDBC 4.0 New Data Types

	final static int ROWID = -8;
	final static int NCHAR = -15;
	final static int NVARCHAR = -9;
	final static int LONGNVARCHAR = -16;
	final static int NCLOB = 2011;
	final static int SQLXML = 2009;

	// CyvoDex Terminologies

	final static int DATE_HOROLOG = 1091;
	/**
	 * Each Horolog or POSIX code is its standard counterpart plus 1000: TIME 92 becomes 1092, just
	 * as DATE 91 gives 1091 and TIMESTAMP 93 gives 1093.
	 */
	final static int TIME_HOROLOG = 1092;
	final static int TIMESTAMP_POSIX = 1093;
	/**
	 * The ODBC date, time and timestamp codes 9, 10 and 11 differ from the standard 91, 92 and 93,
	 * so each form keeps a code of its own.
	 */
	final static int DATE_ODBC = 9;
	final static int TIME_ODBC = 10;
	final static int TIMESTAMP_ODBC = 11;

	// IRISType only
	final static int GUID = -11;
}
