package com.cyvodex.jdbc;

import java.sql.SQLException;

/**
 * Describes every parameter of a prepared statement as it goes to the server, numbered from 1 in
 * the order of the markers in the preparsed text: user '?' parameters, literals the preparser
 * replaced by markers, and defaults. The descriptions are those the server sent back.
 */
public class InternalParameterMetaData
{
	private final ParameterCollection parameters;

	InternalParameterMetaData(ParameterCollection params)
	{
		parameters = params;
	}

	private Parameter parameter(int param) throws SQLException
	{
		if (param < 1 || param > getParameterCount())
			throw new SQLException("Parameter index out of range: " + param, "07009");
		return parameters.get(param - 1);
	}

	public int getParameterCount()
	{
		return (parameters == null) ? 0 : parameters.size();
	}

	public String getParameterName(int param) throws SQLException
	{
		return parameter(param).name;
	}

	public int getParameterType(int param) throws SQLException
	{
		return parameter(param).type;
	}

	public int getPrecision(int param) throws SQLException
	{
		return parameter(param).precision;
	}

	public int getScale(int param) throws SQLException
	{
		int scale = parameter(param).scale;
		return (scale == -1) ? 0 : scale;
	}

	public int isNullable(int param) throws SQLException
	{
		return parameter(param).nullable;
	}

	/**
	 * One of the java.sql.ParameterMetaData parameterMode constants.
	 */
	public int getParameterMode(int param) throws SQLException
	{
		return IRISParameterMetaData.jdbcMode(parameter(param).mode);
	}

	/**
	 * True for a '?' of the user's text, false for a replaced literal or a default.
	 */
	public boolean isUserParameter(int param) throws SQLException
	{
		Parameter.ParameterMode mode = parameter(param).mode;
		return mode != Parameter.ParameterMode.REPLACED_LITERAL && mode != Parameter.ParameterMode.DEFAULT_PARAMETER;
	}
}
