// The Java gateway is not part of this build: only the members the driver calls.
package com.cyvodex.gateway;

import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.InStream;

import java.sql.SQLException;

/**
 * The Java gateway (server-initiated requests served by this client) is not part of this build.
 * Only the members the driver calls are present; each one that needs the gateway fails with an
 * exception naming it.
 */
public class JavaGateway {
  static final String NOT_IN_BUILD = "The Java gateway is not part of this build";

  public JavaGateway(IRISConnection conn) {
  }

  /**
   * Looked up by reflection in GatewayLoader.
   */
  public static void configureConnection(IRISConnection conn) throws SQLException {
    throw new SQLException(NOT_IN_BUILD + ".");
  }

  public Class<?> loadClass(String name) throws ClassNotFoundException {
    throw new ClassNotFoundException(NOT_IN_BUILD + ": cannot load " + name + ".");
  }

  /**
   * Called when the server sends a request of its own instead of the expected reply.
   */
  public void dispatchReentrancy(InStream in, int functionCode) throws SQLException {
    throw new SQLException(NOT_IN_BUILD + ": the server sent a gateway request (function " + functionCode + ").");
  }
}
