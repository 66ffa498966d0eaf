package com.lormevia.mcp.iris;

import org.junit.jupiter.api.Test;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import java.util.Arrays;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(properties = "spring.ai.mcp.server.stdio=false")
class IrisNativeMcpApplicationTest {

    @Autowired
    ToolCallbackProvider tools;

    @Test
    void exposesTheSqlTool() {
        assertThat(Arrays.stream(tools.getToolCallbacks()).map(ToolCallback::getToolDefinition))
                .anySatisfy(d -> {
                    assertThat(d.name()).isEqualTo("executeSql");
                    assertThat(d.inputSchema()).contains("\"sql\"");
                });
    }
}
