package com.lormevia.mcp.iris;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 注册 IrisConnectionProperties 配置类
 */
@Configuration
@EnableConfigurationProperties(IrisConnectionProperties.class)
public class IrisPropertiesConfig {
}
