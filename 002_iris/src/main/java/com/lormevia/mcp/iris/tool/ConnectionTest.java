/*
 * Standalone connectivity probe for an IRIS server. It reads host, port, namespace and credentials
 * from environment variables with built-in defaults, loads the JDBC driver, then tries four
 * connection variants in turn and prints each outcome. The variants combine the configured port
 * and the fixed port 3292, each with and without an SSL flag. Every attempt catches its own
 * failure, so all four run once the driver is found.
 */
package com.lormevia.mcp.iris.tool;

import com.cyvodex.jdbc.IRISConnection;

import java.sql.DriverManager;

/**
 * 简单的连接测试工具
 */
public class ConnectionTest {
    public static void main(String[] args) {
        String host = System.getenv().getOrDefault("IRIS_HOST", "iris.example");
        // A non-numeric IRIS_PORT throws NumberFormatException here, which ends the program before
        // anything is printed.
        int port = Integer.parseInt(System.getenv().getOrDefault("IRIS_PORT", "51773"));
        String namespace = System.getenv().getOrDefault("IRIS_NAMESPACE", "ZJ");
        String username = System.getenv().getOrDefault("IRIS_USERNAME", "iris_user");
        String password = System.getenv().getOrDefault("IRIS_PASSWORD", "YOUR_PASSWORD");

        System.out.println("========================================");
        System.out.println("IRIS 连接测试");
        System.out.println("========================================");
        System.out.println("Host: " + host);
        System.out.println("Port: " + port);
        System.out.println("Namespace: " + namespace);
        System.out.println("Username: " + username);
        System.out.println("========================================\n");

        // 加载驱动
        try {
            // Loading the driver class registers it with DriverManager so that jdbc:IRIS URLs
            // resolve; if the class is absent, main returns and no connection is tried.
            Class.forName("com.cyvodex.jdbc.IRISDriver");
            System.out.println("JDBC driver loaded.\n");
        } catch (ClassNotFoundException e) {
            System.err.println("Driver not found: " + e.getMessage());
            return;
        }

        // 测试不同的连接参数组合
        testConnection(host, port, namespace, username, password, false, "Original port " + port);
        testConnection(host, port, namespace, username, password, true, "Original port " + port + " (SSL)");
        testConnection(host, 3292, namespace, username, password, false, "Port 3292");
        testConnection(host, 3292, namespace, username, password, true, "Port 3292 (SSL)");
    }

    private static void testConnection(String host, int port, String namespace,
                                     String username, String password,
                                     boolean useSsl, String label) {
        String jdbcUrl = "jdbc:IRIS://" + host + ":" + port + "/" + namespace;
        if (useSsl) {
            jdbcUrl += "?SSL=true";
        }

        System.out.println(">>> Test: " + label);
        System.out.println("URL: " + jdbcUrl);
        System.out.println("User: " + username);

        // try-with-resources closes each connection before the next test starts; a failed cast,
        // login or network error all land in the catch and are printed, not rethrown.
        try (IRISConnection conn = (IRISConnection) DriverManager.getConnection(jdbcUrl, username, password)) {
            System.out.println("Result: SUCCESS");
            System.out.println("Server version: " + conn.getMetaData().getDatabaseProductVersion());
        } catch (Exception e) {
            System.out.println("Result: FAILED");
            System.out.println("Error: " + e.getMessage());
        }
        System.out.println();
    }
}
