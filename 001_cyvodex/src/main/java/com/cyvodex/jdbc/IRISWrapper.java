/*
 * unwrap returns this, cast to iface, when this is an instance of it, and otherwise throws
 * SQLException with state S1009; isWrapperFor applies the same test.
 */
package com.cyvodex.jdbc;

import java.sql.SQLException;

/**
 * java.sql.Wrapper for the driver's objects: each object wraps only itself.
 */
public class IRISWrapper implements java.sql.Wrapper {

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// A null iface never matches here, so the method throws instead of failing on null.
		if (iface != null && iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException(getClass().getName() + " is not a wrapper for " + (iface == null ? null : iface.getName()), "S1009");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface != null && iface.isInstance(this);
	}
}
