/*
 * Quick check of the LIKE-matching queries. It connects with mostly hardcoded settings and prints
 * each query's table, row count and timing. Five tests pass a fixed SELECT to executeQuery, which
 * catches its own errors. test3 instead scans rows in Java and has no catch, so an error there
 * reaches main's handler and skips the tests that follow.
 */
package com.lormevia.mcp.iris.tool;

import com.cyvodex.jdbc.IRISConnection;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * 快速测试工具 - IRIS SQL 查询一键测试
 */
public class QuickTest {

    /**
     * Runs six checks in order over one connection, with settings fixed in code except the host,
     * which the IRIS_HOST variable can set.
     */
    public static void main(String[] args) {
        // 项目配置
        String host = System.getenv().getOrDefault("IRIS_HOST", "203.0.113.10");
        int port = 51773;
        String namespace = "EMR";
        String username = "iris_user";
        String password = "YOUR_PASSWORD";

        String jdbcUrl = "jdbc:IRIS://" + host + ":" + port + "/" + namespace;

        System.out.println("========================================");
        System.out.println("IRIS SQL 查询快速测试");
        System.out.println("========================================");
        System.out.println("连接: " + jdbcUrl);
        System.out.println("用户: " + username);
        System.out.println("========================================\n");

        try {
            // If the driver class is absent, the ClassNotFoundException branch prints a build hint
            // and no connection is tried.
            Class.forName("com.cyvodex.jdbc.IRISDriver");
            System.out.println("✓ JDBC 驱动加载成功\n");

            try (IRISConnection conn = (IRISConnection) DriverManager.getConnection(jdbcUrl, username, password)) {
                System.out.println("✓ 数据库连接成功\n");

                // 测试1: 检查表是否存在
                test1(conn);

                // 测试2: 查询前几条记录
                test2(conn);

                // 测试3: 检查 Descripts 字段内容
                test3(conn);

                // 测试4: 原始问题的查询
                test4(conn);

                // 测试5: 使用 CONTAINS 操作符
                test5(conn);

                // 测试6: 使用 $FIND
                test6(conn);

                System.out.println("\n========================================");
                System.out.println("测试完成！");
                System.out.println("========================================");

            }

        } catch (ClassNotFoundException e) {
            System.err.println("✗ JDBC 驱动未找到");
            System.err.println("请确保已编译项目: mvn compile");
        } catch (Exception e) {
            System.err.println("✗ 发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * If this COUNT(*) fails, for instance because EMR_Template does not exist, executeQuery
     * reports the error and the next test still runs.
     */
    private static void test1(IRISConnection conn) throws Exception {
        System.out.println(">>> 测试1: 检查表是否存在");
        String sql = "SELECT COUNT(*) as cnt FROM EMR_Template";
        executeQuery(conn, sql);
    }

    private static void test2(IRISConnection conn) throws Exception {
        System.out.println("\n>>> 测试2: 查询前5条记录");
        String sql = "SELECT TOP 5 ID, Descripts, Code FROM EMR_Template";
        executeQuery(conn, sql);
    }

    private static void test3(IRISConnection conn) throws Exception {
        System.out.println("\n>>> 测试3: 检查 Descripts 字段内容");
        // Matches in Java with String.contains over at most 50 non-null rows (TOP 50 plus
        // setMaxRows(50)), so this count does not depend on how the server evaluates LIKE; rows
        // beyond the first 50 are never examined.
        String sql = "SELECT TOP 50 ID, Descripts, Code FROM EMR_Template WHERE Descripts IS NOT NULL";

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setMaxRows(50);
            try (ResultSet rs = ps.executeQuery()) {
                int matchCount = 0;
                System.out.println("包含'会诊'的记录:");
                while (rs.next()) {
                    // Columns are read by label, so the query must keep returning columns named
                    // Descripts and ID, or getString throws and ends the test run.
                    String descripts = rs.getString("Descripts");
                    if (descripts != null && descripts.contains("会诊")) {
                        matchCount++;
                        // All matches are counted but only the first five are printed; e.g. 8
                        // matches print 5 lines and a total of 8.
                        if (matchCount <= 5) {
                            System.out.printf("  ID=%s, Descripts=%s%n",
                                rs.getString("ID"), descripts);
                        }
                    }
                }
                System.out.println("\n总共找到包含'会诊'的记录数: " + matchCount);
                if (matchCount == 0) {
                    System.out.println("⚠️ 警告: Descriptions 字段中未找到'会诊'关键字");
                }
            }
        }
    }

    private static void test4(IRISConnection conn) throws Exception {
        System.out.println("\n>>> 测试4: LIKE '%会诊%' 查询（原始问题）");
        String sql = "SELECT TOP 20 ID, Descripts, Code FROM EMR_Template WHERE Descripts LIKE '%会诊%'";
        executeQuery(conn, sql);
    }

    private static void test5(IRISConnection conn) throws Exception {
        System.out.println("\n>>> 测试5: CONTAINS 操作符 [");
        String sql = "SELECT TOP 20 ID, Descripts, Code FROM EMR_Template WHERE Descripts [ '会诊'";
        executeQuery(conn, sql);
    }

    private static void test6(IRISConnection conn) throws Exception {
        System.out.println("\n>>> 测试6: $FIND 函数");
        String sql = "SELECT TOP 20 ID, Descripts, Code FROM EMR_Template WHERE $FIND(Descripts, '会诊') > 0";
        executeQuery(conn, sql);
    }

    /**
     * Although it declares throws Exception, the catch below absorbs every exception from
     * preparing, running or closing the statement, so callers carry on.
     */
    private static void executeQuery(IRISConnection conn, String sql) throws Exception {
        System.out.println("SQL: " + sql);

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // Caps results at 20 rows; printing stops after 10 rows but counting continues, so a
            // 20-row result prints 10 rows and "省略 10 行".
            ps.setMaxRows(20);
            long startTime = System.currentTimeMillis();

            try (ResultSet rs = ps.executeQuery()) {
                long queryTime = System.currentTimeMillis() - startTime;

                int colCount = rs.getMetaData().getColumnCount();
                StringBuilder header = new StringBuilder();
                for (int i = 1; i <= colCount; i++) {
                    if (i > 1) header.append(" | ");
                    String col = rs.getMetaData().getColumnLabel(i);
                    // Labels longer than 20 characters are cut to 17 characters plus "...", which
                    // keeps every header column exactly 20 wide.
                    header.append(String.format("%-20s", col.length() > 20 ? col.substring(0, 17) + "..." : col));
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
                        // wasNull must follow getString directly because it reports on the last
                        // column read; SQL NULL is shown as NULL.
                        if (rs.wasNull()) {
                            row.append(String.format("%-20s", "NULL"));
                        } else {
                            // Example: a 30-character value prints as its first 17 characters plus
                            // "..."; shorter values are padded to width 20.
                            String display = value.length() > 20 ? value.substring(0, 17) + "..." : value;
                            row.append(String.format("%-20s", display));
                        }
                    }
                    if (rowCount <= 10) {
                        System.out.println(row);
                    }
                }

                if (rowCount > 10) {
                    System.out.println("... (省略 " + (rowCount - 10) + " 行)");
                }

                System.out.println("\n✓ 查询成功");
                System.out.println("  返回行数: " + rowCount);
                System.out.println("  查询耗时: " + queryTime + " ms");

                // Flags an empty result only for queries that contain the literal 会诊, which here
                // means tests 4 to 6.
                if (rowCount == 0 && sql.contains("会诊")) {
                    System.out.println("  ⚠️ 查询返回 0 行");
                }
            }
        } catch (Exception e) {
            System.out.println("✗ 查询失败: " + e.getMessage());
        }
    }
}
