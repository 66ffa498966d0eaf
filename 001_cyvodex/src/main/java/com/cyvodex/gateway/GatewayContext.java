package com.cyvodex.gateway;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISConnection;

import java.sql.SQLException;

/**
 * Holds the per-thread connections used by the Java gateway and by the Java classes it invokes.
 */
public class GatewayContext {
  // The connection used by the query.
  private static ThreadLocal<IRISConnection> connection = new ThreadLocal<IRISConnection>() {
    @Override
    protected IRISConnection initialValue() {
      return null;
    }
  };

  // The connection used to send output to a stream.
  private static ThreadLocal<IRISConnection> outputConnection = new ThreadLocal<IRISConnection>() {
    @Override
    protected IRISConnection initialValue() {
      return null;
    }
  };
  
  // An IRIS instance constructed from outputConnection.
  private static ThreadLocal<IRIS> outputIRIS = new ThreadLocal<IRIS>() {
    @Override
    protected IRIS initialValue() {
      return null;
    }
  };

  /**
   * Get the connection associated with the current thread, initializing it for XDBC if required.
   * @return The connection of the current thread, or <code>null</code> if none is set.
   * @throws SQLException Thrown if the XDBC initialization fails.
   */
  public static IRISConnection getConnection() throws SQLException {
    return getConnection(true);
  }

  static IRISConnection getConnection(boolean initializeXDBC) throws SQLException {
    // XDBC setup runs lazily, at most once per connection. The flag is cleared only after
    // initXDBCforGateway returns, so a failed setup is retried on the next call.
    if (initializeXDBC && connection.get() != null && connection.get().initializationRequiredForXDBC) {
      connection.get().initXDBCforGateway();
      connection.get().initializationRequiredForXDBC = false;
    }
    return connection.get();
  }

  /**
   * This sets the connection desired
   * 
   * @param conn The connection to be set in <code>GatewayContext</code>.
   */
  public static void setConnection(IRISConnection conn) {
    connection.set(conn);
  }

  /**
   * Get the <code>ClassLoader</code> object to be used by the active service thread.
   * @return The <code>ClassLoader</code> field of the <code>JavaGateway</code> object
   * associated with the active service thread, or <code>null</code> if it cannot be obtained.
   */
  public static ClassLoader getClassLoader() {
    ClassLoader loader = null;
    try {
      // Passing false skips XDBC setup. With no connection set, the call fails and is caught here,
      // so callers get null rather than an exception.
      loader = getConnection(false).getGateway().getClassLoader();
    } catch (Exception ex) {
      loader = null;
    }
    return loader;
  }

  /**
   * Get the <code>JavaGateway</code> object associated with the active service thread.
   * @return The <code>JavaGateway</code> object associated with the active service thread,
   * or <code>null</code> if it cannot be obtained.
   */
  public static JavaGateway getGateway() {
    JavaGateway ret = null;
    try {
      ret = getConnection(false).getGateway();
    } catch (Exception ex) {
      ret = null;
    }
    return ret;
  }

  /**
   * Get an <code>IRIS</code> object for use by the Java class running the current server thread.
   * @return An <code>IRIS</code> object for use by the Java class running the current server thread.
   */
  public static IRIS getIRIS() {
    IRIS retirs = null;
    try {
      // A new IRIS object is built on every call. Unlike getOutputIRIS, nothing is cached.
      retirs = IRIS.createIRIS(connection.get());
    } catch (SQLException ex) {
      retirs = null;
    }
    return retirs;
  }

  /**
   * Get an <code>IRIS</code> object for use in returning output created
   * by a Java class invoked by the Java gateway. The instance is cached per thread.
   * @return An <code>IRIS</code> object for use in returning output to the gateway client,
   *   or <code>null</code> if it cannot be created.
   * @throws SQLException Thrown if the output connection cannot be initialized.
   */
  static IRIS getOutputIRIS() throws SQLException {
    // Each thread caches its own instance. A failed creation leaves the cache empty, so the next
    // call tries again.
    IRIS retirs = outputIRIS.get();
    if (retirs != null) {
      return retirs;
    }
    try {
      // A failure in XDBC setup of the output connection is caught below, so it also yields null.
      retirs = IRIS.createIRIS(getOutputConnection());
      outputIRIS.set(retirs);
    } catch (SQLException ex) {
      retirs = null;
    }
    return retirs;
  }

  /**
   * Get the connection used for output redirection, initializing it for XDBC if required.
   * @return A connection to be used in returning output, or <code>null</code> if none is set.
   * @throws SQLException Thrown if the XDBC initialization fails.
   */
  static IRISConnection getOutputConnection() throws SQLException {
    if (outputConnection.get() != null && outputConnection.get().initializationRequiredForXDBC) {
      outputConnection.get().initXDBCforGateway();
      outputConnection.get().initializationRequiredForXDBC = false;
    }
    return outputConnection.get();
  }

  /**
   * This sets the output connection desired.
   * @param conn The connection to be set as the output stream connection.
   */
  public static void setOutputConnection(IRISConnection conn) {
    // The cached outputIRIS is not reset here. An IRIS already built for this thread stays in use
    // until cleanUp runs.
    outputConnection.set(conn);
  }

  /**
   * Remove all values from a thread that are no longer needed.  This avoids memory
   * leaks that could occur on the Java side.
   */
  public static void cleanUp() {
    try {
      // All three values are removed together so that a reused thread starts with no connection
      // and no cached IRIS.
      connection.remove();
      outputConnection.remove();
      outputIRIS.remove();
    } catch (Exception ex) {
      ;
    }
  }
}
