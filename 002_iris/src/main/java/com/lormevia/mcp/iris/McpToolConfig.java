/*
 * Supplies the MCP server's Spring beans: a default Jackson ObjectMapper for JSON work, and a
 * ToolCallbackProvider that wraps the injected IrisNativeTools bean so its annotated methods
 * become tool callbacks.
 */
package com.lormevia.mcp.iris;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lormevia.mcp.iris.tool.IrisNativeTools;

import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MCP 工具配置
 * 注册方法级别的 Tool，暴露给 MCP 协议
 */
@Configuration
public class McpToolConfig {

    /**
     * ObjectMapper Bean，用于 JSON 序列化/反序列化
     */
    @Bean
    public ObjectMapper objectMapper() {
        return new ObjectMapper();
    }

    /**
     * Spring resolves IrisNativeTools by type, so a single candidate bean of that type (or a
     * primary one) must exist for startup to succeed.
     */
    @Bean
    public ToolCallbackProvider toolCallbackProvider(IrisNativeTools irisTools) {
        // MethodToolCallbackProvider 会自动扫描 @Tool 注解的方法
        return MethodToolCallbackProvider.builder()
                .toolObjects(irisTools)
                .build();
    }
}
