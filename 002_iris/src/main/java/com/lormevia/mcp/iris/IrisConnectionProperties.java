/*
 * Holds the connection settings bound from configuration under the "iris" prefix and builds a JDBC
 * URL from them. The field initializers are the values used when nothing is configured.
 */
package com.lormevia.mcp.iris;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * IRIS 连接配置，由环境变量 IRIS_HOST、IRIS_PORT、IRIS_NAMESPACE、IRIS_USERNAME、IRIS_PASSWORD 绑定
 */
@ConfigurationProperties(prefix = "iris")
public class IrisConnectionProperties {

    private String host = "127.0.0.1";
    private int port = 1972;
    private String namespace = "USER";
    private String username = "_SYSTEM";
    private String password = "SYS";

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Only host, port and namespace go into the URL. Username and password stay separate for
     * DriverManager.getConnection.
     */
    public String getJdbcUrl() {
        return String.format("jdbc:IRIS://%s:%d/%s", host, port, namespace);
    }
}
