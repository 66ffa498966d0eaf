package com.cyvodex.jdbc;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.SQLException;

/*Class for loading the JDBC Gateway jar*/
public class GatewayLoader {
	static void loadGateway(IRISConnection connection) throws SQLException {
		/*Open the gateway jar in a class loader of its own, then acquire a reference to the JavaGateway class*/
		try {
			String jarfileName = "cyvodex-gateway-3.1.0.jar";
			String className = "com.cyvodex.gateway.JavaGateway";

	        // The relative file name resolves against the process's current working directory, so
	        // the jar must sit there.
	        URL currentJarPath = (new File(jarfileName)).toURI().toURL();
			URLClassLoader gatewayLoader = new URLClassLoader(new URL[] {currentJarPath}, GatewayLoader.class.getClassLoader());

			Class<?> gatewayClass = Class.forName(className, true, gatewayLoader);
			Method configureConnection = gatewayClass.getMethod("configureConnection", IRISConnection.class);
			// The null target means configureConnection must be static.
			configureConnection.invoke(null, new Object[] { connection });
		} catch (Exception e) {
			throw new SQLException("The Java gateway could not be loaded: " + e, e);
		}
	}
	
}
