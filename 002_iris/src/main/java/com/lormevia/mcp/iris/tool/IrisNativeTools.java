/*
 * Exposes one tool method that runs an SQL string over a new JDBC connection and returns JSON. It
 * returns a list of row maps keyed by column label when the statement yields a result set, and an
 * object holding the update count otherwise. Each call opens and closes its own connection and
 * statement, so calls share only the injected settings and ObjectMapper.
 */
package com.lormevia.mcp.iris.tool;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lormevia.mcp.iris.IrisConnectionProperties;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 通过 cyvodex JDBC 驱动执行 SQL 的 MCP 工具
 */
@Component
public class IrisNativeTools {

    private final IrisConnectionProperties properties;
    private final ObjectMapper objectMapper;

    public IrisNativeTools(IrisConnectionProperties properties, ObjectMapper objectMapper) {
        this.properties = properties;
        this.objectMapper = objectMapper;
    }

    @Tool(description = "Run one SQL statement on the configured IRIS namespace and return the rows as JSON "
            + "(column label to value), or the update count for statements that return no rows")
    public String executeSql(@ToolParam(description = "The SQL statement to run") String sql) {
        // Credentials go as separate arguments, because the URL carries only host, port and
        // namespace.
        try (Connection conn = DriverManager.getConnection(properties.getJdbcUrl(),
                properties.getUsername(), properties.getPassword());
             Statement stmt = conn.createStatement()) {
            // execute returns false when the first result is an update count, not a result set.
            if (!stmt.execute(sql)) {
                return objectMapper.writeValueAsString(Map.of("updateCount", stmt.getUpdateCount()));
            }
            try (ResultSet rs = stmt.getResultSet()) {
                ResultSetMetaData meta = rs.getMetaData();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    // LinkedHashMap keeps the columns in select-list order in the JSON. A repeated
                    // label overwrites the earlier column's value.
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
                return objectMapper.writeValueAsString(rows);
            }
        } catch (SQLException | JsonProcessingException e) {
            // SQL and JSON failures become an unchecked exception that keeps the original message
            // and cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
