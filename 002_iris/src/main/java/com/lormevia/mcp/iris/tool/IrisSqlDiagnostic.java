/*
 * Interactive diagnostic console for text matching in an IRIS database. It builds a JDBC URL from
 * environment settings, opens one connection, runs a fixed set of queries against EMR_Template,
 * then reads SQL lines from standard input until the user types quit or exit. Every query, fixed
 * or typed, goes through executeQuery, which prints a fixed-width table, the row count and the
 * timing. It reports its own errors, so one bad statement does not end the session. All queries
 * share the single connection, which is closed when the input loop ends or an exception escapes.
 */
package com.lormevia.mcp.iris.tool;

import com.cyvodex.jdbc.IRISConnection;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Scanner;

/**
 * IRIS SQL 诊断工具
 * 用于测试和验证 IRIS 数据库的 LIKE 查询功能
 */
public class IrisSqlDiagnostic {

    private static final String JDBC_URL_TEMPLATE = "jdbc:IRIS://%s:%d/%s";

    public static void main(String[] args) {
        // 从环境变量或默认值获取配置
        String host = getEnvOrDefault("IRIS_HOST", "127.0.0.1");
        // This parse sits outside the try, so a non-numeric IRIS_PORT ends main with an uncaught
        // NumberFormatException.
        int port = Integer.parseInt(getEnvOrDefault("IRIS_PORT", "1972"));
        String namespace = getEnvOrDefault("IRIS_NAMESPACE", "USER");
        String username = getEnvOrDefault("IRIS_USERNAME", "_SYSTEM");
        String password = getEnvOrDefault("IRIS_PASSWORD", "SYS");

        String jdbcUrl = String.format(JDBC_URL_TEMPLATE, host, port, namespace);

        System.out.println("========================================");
        System.out.println("IRIS SQL 查询诊断工具");
        System.out.println("========================================");
        System.out.println("连接信息:");
        System.out.println("  Host: " + host);
        System.out.println("  Port: " + port);
        System.out.println("  Namespace: " + namespace);
        System.out.println("  Username: " + username);
        System.out.println("  JDBC URL: " + jdbcUrl);
        System.out.println("========================================\n");

        try {
            // 1. 加载 JDBC 驱动
            Class.forName("com.cyvodex.jdbc.IRISDriver");
            System.out.println("✓ JDBC 驱动加载成功\n");

            // 2. 连接测试
            try (IRISConnection conn = (IRISConnection) DriverManager.getConnection(jdbcUrl, username, password)) {
                System.out.println("✓ 数据库连接成功\n");

                // 3. 执行诊断查询
                runDiagnosticTests(conn);

                // 4. 交互式查询模式
                System.out.println("\n========================================");
                System.out.println("进入交互式查询模式 (输入 'quit' 退出)");
                System.out.println("========================================\n");

                // At end of input nextLine throws NoSuchElementException; the outer catch reports
                // it after try-with-resources has closed the connection.
                Scanner scanner = new Scanner(System.in);
                while (true) {
                    System.out.print("SQL> ");
                    String sql = scanner.nextLine().trim();

                    // The line is trimmed first and compared case-insensitively, so " QUIT " also
                    // ends the loop; blank lines are skipped rather than sent to the server.
                    if (sql.equalsIgnoreCase("quit") || sql.equalsIgnoreCase("exit")) {
                        break;
                    }

                    if (sql.isEmpty()) {
                        continue;
                    }

                    executeQuery(conn, sql, "用户查询");
                }

                scanner.close();
                System.out.println("\n程序已退出。");
            }

        } catch (ClassNotFoundException e) {
            System.err.println("✗ JDBC 驱动未找到: " + e.getMessage());
            System.err.println("请确保 cyvodex-jdbc 依赖已正确配置");
        } catch (Exception e) {
            System.err.println("✗ 发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 运行诊断测试
     */
    private static void runDiagnosticTests(IRISConnection conn) {
        // Runs nine queries in fixed order, and a test the server rejects still lets the later
        // ones run because executeQuery absorbs errors. Tests 4 to 7 search for the same literal
        // with LIKE, the [ operator, $FIND and %SQLUPPER, and test 9 narrows it to one character,
        // so their row counts can be compared.
        System.out.println("========================================");
        System.out.println("开始诊断测试");
        System.out.println("========================================\n");

        // 测试 1: 基础查询 - 检查表是否存在
        String test1 = "SELECT COUNT(*) as cnt FROM EMR_Template";
        executeQuery(conn, test1, "测试1: 检查表是否存在");

        // 测试 2: 查询前几条记录
        String test2 = "SELECT TOP 5 ID, Descripts, Code FROM EMR_Template";
        executeQuery(conn, test2, "测试2: 查询前5条记录");

        // 测试 3: 检查 Descripts 字段是否有数据
        String test3 = "SELECT TOP 10 ID, Descripts, Code FROM EMR_Template WHERE Descripts IS NOT NULL";
        executeQuery(conn, test3, "测试3: 检查 Descripts 字段内容");

        // 测试 4: LIKE 模糊匹配测试
        String test4 = "SELECT TOP 20 ID, Descripts, Code FROM EMR_Template WHERE Descripts LIKE '%会诊%'";
        executeQuery(conn, test4, "测试4: LIKE '%会诊%' 查询");

        // 测试 5: 使用 CONTAINS 操作符 [
        String test5 = "SELECT TOP 20 ID, Descripts, Code FROM EMR_Template WHERE Descripts [ '会诊'";
        executeQuery(conn, test5, "测试5: CONTAINS 操作符 [ ");

        // 测试 6: 使用 $FIND 函数
        String test6 = "SELECT TOP 20 ID, Descripts, Code FROM EMR_Template WHERE $FIND(Descripts, '会诊') > 0";
        executeQuery(conn, test6, "测试6: $FIND 函数");

        // 测试 7: 使用 %SQLUPPER
        String test7 = "SELECT TOP 20 ID, Descripts, Code FROM EMR_Template WHERE %SQLUPPER(Descripts) LIKE %SQLUPPER('%会诊%')";
        executeQuery(conn, test7, "测试7: %SQLUPPER 函数");

        // 测试 8: 检查字段长度
        String test8 = "SELECT TOP 5 ID, Descripts, $LENGTH(Descripts) as len, Code FROM EMR_Template WHERE Descripts IS NOT NULL";
        executeQuery(conn, test8, "测试8: 检查字段长度");

        // 测试 9: 部分匹配测试
        String test9 = "SELECT TOP 20 ID, Descripts, Code FROM EMR_Template WHERE Descripts LIKE '%会%'";
        executeQuery(conn, test9, "测试9: LIKE '%会%' 单字查询");

        System.out.println("\n========================================");
        System.out.println("诊断测试完成");
        System.out.println("========================================");
    }

    /**
     * 执行查询并显示结果
     */
    private static void executeQuery(IRISConnection conn, String sql, String testName) {
        System.out.println(">>> " + testName);
        System.out.println("SQL: " + sql);

        // The SQL text is sent as is, with no parameters bound, so typed statements run exactly as
        // entered.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // Caps every result at 20 rows even when the SQL asks for more; with at most 10 rows
            // printed, a 20-row result shows 10 rows and "省略 10 行".
            ps.setMaxRows(20);

            long startTime = System.currentTimeMillis();

            try (ResultSet rs = ps.executeQuery()) {
                // Measures only the time until executeQuery returns, not the fetching and printing
                // of rows below.
                long queryTime = System.currentTimeMillis() - startTime;

                int colCount = rs.getMetaData().getColumnCount();
                StringBuilder header = new StringBuilder();
                for (int i = 1; i <= colCount; i++) {
                    if (i > 1) header.append(" | ");
                    // Labels are padded to 20 characters but not truncated, so a longer label
                    // widens its column and the dash rule that repeats '-' header.length() times.
                    header.append(String.format("%-20s", rs.getMetaData().getColumnLabel(i)));
                }
                System.out.println(header);
                System.out.println("-".repeat(header.length()));

                int rowCount = 0;

                while (rs.next()) {
                    rowCount++;
                    StringBuilder row = new StringBuilder();
                    for (int i = 1; i <= colCount; i++) {
                        if (i > 1) row.append(" | ");
                        String value = rs.getString(i);
                        // wasNull is checked right after getString because it refers to the last
                        // column read; SQL NULL is shown as NULL.
                        if (rs.wasNull()) {
                            row.append(String.format("%-20s", "NULL"));
                        } else {
                            // 截断长字符串
                            String display = value.length() > 20 ? value.substring(0, 17) + "..." : value;
                            // Example: a 25-character value becomes its first 17 characters plus
                            // "...", exactly 20 wide; values of up to 20 characters are kept whole
                            // and padded.
                            row.append(String.format("%-20s", display));
                        }
                    }

                    // Rows past the tenth are still counted, so the reported row count stays
                    // accurate while the printout stays short.
                    if (rowCount <= 10) {
                        System.out.println(row);
                    }
                }

                if (rowCount > 10) {
                    System.out.println("... (省略 " + (rowCount - 10) + " 行)");
                }

                System.out.println();
                System.out.println("✓ 查询成功");
                System.out.println("  返回行数: " + rowCount);
                System.out.println("  查询耗时: " + queryTime + " ms");

                // 如果是包含"会诊"的查询但结果为0，添加诊断建议
                if (rowCount == 0 && sql.contains("会诊")) {
                    // The check looks at the SQL text, not the table, so it also fires for typed
                    // queries that mention the literal and find nothing.
                    System.out.println("  ⚠️ 警告: 查询包含'会诊'但返回 0 行，可能的原因:");
                    System.out.println("    1. 数据确实不包含'会诊'关键字");
                    System.out.println("    2. 字符编码问题");
                    System.out.println("    3. 字段值为 NULL 或空字符串");
                    System.out.println("    4. IRIS 字符串匹配规则不同");
                    System.out.println("    5. 大小写敏感问题");
                }
            }

        } catch (Exception e) {
            // Errors are printed and absorbed here; the cause's message is added only when the
            // exception wraps another.
            System.out.println("✗ 查询失败: " + e.getMessage());
            if (e.getCause() != null) {
                System.out.println("  原因: " + e.getCause().getMessage());
            }
        }

        System.out.println();
    }

    /**
     * 获取环境变量或默认值
     */
    private static String getEnvOrDefault(String key, String defaultValue) {
        // Only an unset variable falls back to the default; one that is set to an empty string is
        // returned as is.
        String value = System.getenv(key);
        return value != null ? value : defaultValue;
    }
}
