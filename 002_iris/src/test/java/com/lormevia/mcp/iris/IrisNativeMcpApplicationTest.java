package com.lormevia.mcp.iris;

import com.lormevia.standin.StandInServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import java.io.IOException;
import java.util.Arrays;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The stdio server transport is switched off for this test context.
 */
@SpringBootTest(properties = "spring.ai.mcp.server.stdio=false")
class IrisNativeMcpApplicationTest {

    static StandInServer server;

    @Autowired
    ToolCallbackProvider tools;

    @DynamicPropertySource
    static void irisProperties(DynamicPropertyRegistry registry) throws IOException {
        server = StandInServer.start(0, "_SYSTEM", "SYS");
        registry.add("iris.port", server::getPort);
        registry.add("iris.namespace", () -> "MCP");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    ToolCallback sqlTool() {
        // Throws NoSuchElementException when no callback is named executeSql, which fails the
        // calling test.
        return Arrays.stream(tools.getToolCallbacks())
                .filter(t -> t.getToolDefinition().name().equals("executeSql")).findFirst().orElseThrow();
    }

    @Test
    void exposesTheSqlTool() {
        assertThat(sqlTool().getToolDefinition().inputSchema()).contains("\"sql\"");
    }

    @Test
    void toolReturnsRowsAsJsonAndDriverErrors() {
        ToolCallback tool = sqlTool();
        assertThat(tool.call("{\"sql\":\"CREATE TABLE T (ID INT, Descripts VARCHAR(20))\"}"))
                .contains("updateCount");
        // Two rows in one multi-row INSERT must come back as exactly an updateCount of 2 and
        // nothing else.
        assertThat(tool.call("{\"sql\":\"INSERT INTO T VALUES (1, '会诊'), (2, 'x')\"}"))
                .isEqualTo("{\"updateCount\":2}");
        // Column keys are expected in upper case even though the column was declared as Descripts.
        // Only row 1 matches the non-ASCII pattern, and its value must survive the round trip.
        assertThat(tool.call("{\"sql\":\"SELECT ID, Descripts FROM T WHERE Descripts LIKE '%会诊%'\"}"))
                .isEqualTo("[{\"ID\":1,\"DESCRIPTS\":\"会诊\"}]");
        // A missing table is not turned into a JSON result: the driver's exception propagates, and
        // its message names the table in upper case.
        assertThatThrownBy(() -> tool.call("{\"sql\":\"SELECT * FROM NoSuchTable\"}"))
                .hasMessageContaining("NOSUCHTABLE");
    }
}
