package com.lormevia.mcp.iris.tool;

import com.lormevia.standin.StandInServer;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Runs the three command-line tools as users do, in their own JVM with the IRIS_* variables set,
 * against the stand-in server.
 */
class CommandLineToolsTest {

    static String run(Class<?> tool, Map<String, String> env, String stdin) throws Exception {
        // Reuses this JVM's java binary and class path, so the tool's main class is found without
        // packaging. UTF-8 keeps the non-ASCII output intact when it is decoded below.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), tool.getName());
        pb.environment().putAll(env);
        // Merging stderr means error messages, such as failed connections, appear in the returned
        // string.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the tool end of input after the scripted lines, so a read past them
        // fails instead of blocking.
        p.getOutputStream().close();
        // Output is drained before waitFor so the child cannot stall on a full pipe buffer.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    static void createTemplates(int port, String ns, String user, String password) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:IRIS://127.0.0.1:" + port + "/" + ns, user, password);
             Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE EMR_Template (ID INT PRIMARY KEY, Descripts VARCHAR(100), Code VARCHAR(20))");
            // Rows 1 and 3 both contain the substring the tools search for, which is why the
            // searches below expect 2 matches.
            s.executeUpdate("INSERT INTO EMR_Template VALUES (1, '会诊记录', 'C1'), (2, '出院小结', 'C2'), (3, '多学科会诊', 'C3')");
        }
    }

    @Test
    void connectionTestReportsEachVariant() throws Exception {
        StandInServer server = StandInServer.start(0, "_SYSTEM", "SYS");
        try {
            Map<String, String> env = Map.of("IRIS_HOST", "127.0.0.1", "IRIS_PORT", String.valueOf(server.getPort()),
                    "IRIS_NAMESPACE", "USER", "IRIS_USERNAME", "_SYSTEM", "IRIS_PASSWORD", "SYS");
            String out = run(ConnectionTest.class, env, "");
            // The configured port must connect, while the fixed variant on port 3292 is expected
            // to fail in the same run.
            assertThat(out).contains("Result: SUCCESS", "Server version: CyvoDex Stand-in Server",
                    ">>> Test: Port 3292\nURL: jdbc:IRIS://127.0.0.1:3292/USER\nUser: _SYSTEM\nResult: FAILED");

            // Bad password with no IRIS_NAMESPACE set: no variant may report SUCCESS.
            String wrong = run(ConnectionTest.class, Map.of("IRIS_HOST", "127.0.0.1",
                    "IRIS_PORT", String.valueOf(server.getPort()), "IRIS_USERNAME", "_SYSTEM", "IRIS_PASSWORD", "bad"), "");
            assertThat(wrong).doesNotContain("SUCCESS").contains("Invalid Username/Password");
        } finally {
            server.stop();
        }
    }

    @Test
    void diagnosticRunsItsQueriesThenTypedSql() throws Exception {
        StandInServer server = StandInServer.start(0, "_SYSTEM", "SYS");
        try {
            createTemplates(server.getPort(), "USER", "_SYSTEM", "SYS");
            // Only the port is given, so the expected success relies on the tool's defaults
            // matching the USER namespace and account used by createTemplates.
            Map<String, String> env = Map.of("IRIS_PORT", String.valueOf(server.getPort()));
            String out = run(IrisSqlDiagnostic.class, env,
                    "SELECT Code FROM EMR_Template WHERE ID = 2\n\nquit\n");
            assertThat(out).contains("✓ 数据库连接成功", ">>> 测试4: LIKE '%会诊%' 查询", "测试5: CONTAINS 操作符",
                    "✗ 查询失败:", "返回行数: 2", "诊断测试完成", "C2", "程序已退出。");
            assertThat(out.split("SQL> ", -1)).hasSize(4);

            // With empty stdin the tool's first read hits end of input, and the error is expected
            // to be reported in its output.
            assertThat(run(IrisSqlDiagnostic.class, env, "")).contains("✗ 发生错误: No line found");
        } finally {
            server.stop();
        }
    }

    @Test
    void quickTestRunsItsSixChecksOnTheConfiguredHost() throws Exception {
        // QuickTest keeps its port, namespace and account in code; only the host is a setting.
        StandInServer server = StandInServer.start(51773, "iris_user", "YOUR_PASSWORD");
        try {
            createTemplates(51773, "EMR", "iris_user", "YOUR_PASSWORD");
            String out = run(QuickTest.class, Map.of("IRIS_HOST", "127.0.0.1"), "");
            assertThat(out).contains("✓ 数据库连接成功", "总共找到包含'会诊'的记录数: 2", "测试6: $FIND 函数", "测试完成！");
            // Expects ID 1 padded to a fixed column width, then the separator and its description.
            assertThat(out).contains("1                    | 会诊记录");
        } finally {
            server.stop();
        }
    }
}
