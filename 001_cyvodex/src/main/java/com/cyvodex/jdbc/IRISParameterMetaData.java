package com.cyvodex.jdbc;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * Describes the user parameters ('?' markers) of a prepared statement, numbered from 1 as the
 * setters number them. Replaced literals and defaults made by the preparser are not user
 * parameters and are not shown here (InternalParameterMetaData shows them).
 */
public class IRISParameterMetaData extends IRISWrapper implements ParameterMetaData
{
	private final ParameterCollection parameters;

	IRISParameterMetaData(ParameterCollection params)
	{
		parameters = params;
	}

	private Parameter parameter(int param) throws SQLException
	{
		if (param < 1 || param > getParameterCount())
			throw new SQLException("Parameter index out of range: " + param, "07009");
		return parameters.getUserParameter(param);
	}

	public int getParameterCount() throws SQLException
	{
		return (parameters == null) ? 0 : parameters.userParametersSize();
	}

	public int isNullable(int param) throws SQLException
	{
		return parameter(param).nullable;
	}

	public boolean isSigned(int param) throws SQLException
	{
		return IRISResultSetMetaData.isSignedType(parameter(param).type);
	}

	public int getPrecision(int param) throws SQLException
	{
		return parameter(param).precision;
	}

	/**
	 * The -1 no-scale marker is reported as 0, as for columns.
	 */
	public int getScale(int param) throws SQLException
	{
		int scale = parameter(param).scale;
		return (scale == -1) ? 0 : scale;
	}

	public int getParameterType(int param) throws SQLException
	{
		return parameter(param).type;
	}

	public String getParameterTypeName(int param) throws SQLException
	{
		return IRISResultSetMetaData.typeName(parameter(param).type);
	}

	public String getParameterClassName(int param) throws SQLException
	{
		return IRISResultSetMetaData.className(parameter(param).type);
	}

	public int getParameterMode(int param) throws SQLException
	{
		return jdbcMode(parameter(param).mode);
	}

	/**
	 * A parameter that was never registered for output is an input parameter.
	 */
	static int jdbcMode(Parameter.ParameterMode mode)
	{
		if (mode == null)
			return parameterModeUnknown;

		switch (mode)
		{
			case INPUT_OUTPUT:
				return parameterModeInOut;
			case OUTPUT:
			case RETURN_VALUE:
				return parameterModeOut;
			case UNUSED:
				return parameterModeUnknown;
			default:
				return parameterModeIn;
		}
	}
}
