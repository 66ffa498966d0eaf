package com.cyvodex.jdbc;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/*Class for loading the JDBC Gateway jar*/
public class GatewayLoader {
	static void loadGateway(IRISConnection connection) {
		/*Add the gateway jar to the system class loader, then acquire a reference to the JavaGateway class*/
		try {
			String jarfileName = "cyvodex-gateway-3.1.0.jar";
			String className = "com.cyvodex.gateway.JavaGateway";
			URLClassLoader systemLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();

			// addURL is protected, so it is opened up through reflection
	        Method addToPath = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
	        addToPath.setAccessible(true);
	        // The relative file name resolves against the process's current working directory, so
	        // the jar must sit there.
	        URL currentJarPath = (new File(jarfileName)).toURI().toURL();
	        addToPath.invoke(systemLoader, new Object[] {currentJarPath});

			// This lookup must follow addURL, which puts the gateway jar on the path.
			Class<?> gatewayClass = Class.forName(className);
			Method configureConnection = gatewayClass.getMethod("configureConnection", IRISConnection.class);
			// The null target means configureConnection must be static.
			configureConnection.invoke(null, new Object[] { connection });
		} catch (Exception e) {

		}
	}
	
}
