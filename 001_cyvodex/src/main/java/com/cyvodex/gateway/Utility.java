package com.cyvodex.gateway;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISConnection;

import java.lang.reflect.Method;

public class Utility {

  /**
   * Get the name of the language for which the gateway was configured.
   * @return The string <code>"Java"</code>.
   */
  public static String getLanguageName() {
    return "Java";
  }

  /**
   * Get the version of the JVM in use.
   * @return The result of standard Java call <code>System.getProperty("java.version");</code>.
   */
  public static String getLanguageVersion() {
    return System.getProperty("java.version");
  }

  /**
   * Get the version of Product in use.
   * @return The product version reported by <code>IRIS.getProductVersion</code>.
   */
  public static String getProductVersion() {
    return IRIS.getProductVersion();
  }

  /**
   * Write text to the output location registered by output redirection.
   * @param data A String to be returned to a gateway client as if internally generated
   * by a Java class.
   * @throws Exception Thrown either if the call to <code>GatewayContext.getConnection</code>
   * fails or if invoking the output redirection handler fails.
   */
  public static void writeOutput(String data) throws Exception {
    // A null argument is sent as an empty string.
    if (data == null)
      data = "";
    // This performs XDBC setup if needed. With no connection set for the thread, the next line
    // fails.
    IRISConnection connection = GatewayContext.getConnection();
    Method m = connection.outputRedirectHandler;
    if (m == null) {
      // With no handler set, the text goes to System.out.
      System.out.print(data);
    } else {
      Object[] xparams = { data };
      // The handler is called as a static method. Any exception it throws arrives wrapped in
      // InvocationTargetException.
      m.invoke(null, xparams);
    }
  }

  /**
   * Return the approximate number of server threads in use.
   * @return The number of entries in the <code>activeThreadStatus</code> field of <code>JavaGateway</code>
   * that are marked active.
   */
  public static int getGatewayThreadCount() {
    int tc = 0;
    Boolean b;
    // The map can change while this loop runs, so the count is only a snapshot. Only entries
    // marked true are counted.
    for (Long key : JavaGateway.activeThreadStatus.keySet()) {
      b = JavaGateway.activeThreadStatus.get(key);
      if (b != null && b.booleanValue()) {
        tc++;
      }

    }
    return tc;
  }

  /**
   * Dump the proxy and object maps of the current Java gateway connection.
   * @return The result of <code>dump_proxy_maps</code> on the current connection.
   * @throws Exception Thrown if <code>getConnection</code> or the dump fails.
   */
  public static String dumpProxyMaps() throws Exception {
    IRISConnection connection = GatewayContext.getConnection();
    return connection.dump_proxy_maps();
  }

  /**
   * Flush the IRIS object cache.
   * @return Always returns <code>true</code>.
   * @throws Exception Thrown if <code>getIRIS</code> fails.
   */
  public static boolean flushClosedIRISObjects() throws Exception {
    IRIS retirs = GatewayContext.getIRIS();
    //Arguments are: void releaseClosedIrisObjects(boolean remote);
    retirs.releaseClosedIrisObjects(true);
    return true;
  }

  /**
   * Register the input object under the class whose name is passed in the classname argument,
   * using <code>neworef</code> as the object reference.
   * @param instance The input object.
   * @param classname The name of the class under which the input object is registered.
   * @param neworef The object reference under which the object is registered.
   * @return <code>true</code>
   * @throws Exception Thrown if the class cannot be loaded, if <code>getConnection</code> fails, or if 
   * <code>registry_NetRemoteObject_insert</code> of <code>IRISConnection</code> fails.
   */
  public static boolean castAs(Object instance, String classname, String neworef)
      throws Exception {
    IRISConnection connection = GatewayContext.getConnection();
    JavaGateway gateway = connection.getGateway();
    // The class is resolved through the gateway's own loader, so classes loaded by the gateway can
    // be found.
    Class<?> castClass = gateway.loadClass(classname);
    connection.registry_NetRemoteObject_insert(neworef, instance, castClass);
    return true;
  }
}
