/*
 * Boots the Spring application; component scanning from this package picks up the configuration
 * and tool beans beneath it.
 */
package com.lormevia.mcp.iris;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class IrisNativeMcpApplication {

    public static void main(String[] args) {
        SpringApplication.run(IrisNativeMcpApplication.class, args);
    }
}
