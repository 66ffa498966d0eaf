/*
 * Runs the SQL preparser on sample statements and checks what it produces: the statement type, and
 * the rewritten SQL in which literals in value positions become '?' markers. It also checks the
 * parameter list, with a kind per marker and the literal's value. In that list 'c' is a literal
 * taken out, '?' a marker the user wrote, and 'd' an empty call argument. paramInfo decodes the
 * integer list the parser builds.
 */
package com.cyvodex.jdbc.preparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyvodex.jdbc.IRISStatement.StatementType;
import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParserTest {

    private static Parser parse(String sql, int mode) throws Exception {
        // Mode 2 is the mode in which the tests expect %ID to be added to single-table queries;
        // mode 0 leaves the select list alone.
        Parser p = new Parser(sql, true, mode);
        p.preparse();
        return p;
    }

    private static String sql(String sql) throws Exception {
        return parse(sql, 0).getPreparsedSQL();
    }

    private static String kinds(Parser p) {
        StringBuilder sb = new StringBuilder();
        for (Parser.ParserParameter pp : p.getParameters())
            sb.append(pp.type);
        return sb.toString();
    }

    private static List<Object> values(Parser p) {
        List<Object> l = new ArrayList<>();
        for (Parser.ParserParameter pp : p.getParameters())
            l.add(pp.value);
        return l;
    }

    private static List<Integer> paramInfo(Parser p) throws Exception {
        ListWriter w = p.getParamInfo();
        // Reads the info list from offset 0 to its length; every entry is read as an int.
        ListReader r = new ListReader(w.getBuffer(), w.getLength(), null);
        List<Integer> l = new ArrayList<>();
        while (!r.isEnd())
            l.add(r.getInt());
        return l;
    }

    @Test
    void statementTypes() throws Exception {
        assertEquals(StatementType.QUERY, parse("select * from t", 0).getStatementType());
        // Leading comments and parentheses do not hide the first keyword, and a WITH clause is
        // classified by the statement that follows it.
        assertEquals(StatementType.QUERY, parse("/* c */ (SELECT a FROM t) UNION (SELECT b FROM u)", 0).getStatementType());
        assertEquals(StatementType.QUERY, parse("WITH x AS (SELECT 1 AS a) SELECT a FROM x", 0).getStatementType());
        assertEquals(StatementType.UPDATE, parse("WITH x AS (SELECT 1 AS a) INSERT INTO t SELECT a FROM x", 0).getStatementType());
        // SELECT ... INTO a host variable is classified as an update, not a query.
        assertEquals(StatementType.UPDATE, parse("SELECT a INTO :h FROM t", 0).getStatementType());
        assertEquals(StatementType.UPDATE, parse("insert into t values (1)", 0).getStatementType());
        assertEquals(StatementType.UPDATE, parse("UPDATE t SET a = 1", 0).getStatementType());
        assertEquals(StatementType.UPDATE, parse("DELETE FROM t", 0).getStatementType());
        assertEquals(StatementType.DDL_OTHER, parse("CREATE TABLE t (a INT)", 0).getStatementType());
        // ALTER and DROP share a type that is separate from other DDL such as CREATE.
        assertEquals(StatementType.DDL_ALTER_DROP, parse("DROP TABLE t", 0).getStatementType());
        assertEquals(StatementType.DDL_ALTER_DROP, parse("alter table t add b int", 0).getStatementType());
        assertEquals(StatementType.STMT_USE, parse("USE OTHERNS", 0).getStatementType());
        assertEquals(StatementType.CALL, parse("call p(1)", 0).getStatementType());
        // Call escapes are recognized with or without braces and spaces around '? ='.
        assertEquals(StatementType.CALL, parse("{call p(?)}", 0).getStatementType());
        assertEquals(StatementType.CALLWITHRESULT, parse("{? = call f(?)}", 0).getStatementType());
        assertEquals(StatementType.CALLWITHRESULT, parse("?=CALL f(?)", 0).getStatementType());
    }

    @Test
    void literalsInValuePositionsBecomeMarkers() throws Exception {
        // Only literals compared with a column, or used in BETWEEN, LIKE or IN lists, become
        // markers. A doubled quote inside a string is unescaped, so 'it''s' gives it's.
        Parser p = parse("SELECT a FROM t WHERE b = 'it''s' AND c >= -5 AND d BETWEEN 1.5 AND 2e3 OR e LIKE 'x%' AND f IN (7, 8000000000)", 0);
        assertEquals("SELECT a FROM t WHERE b = ? AND c >= ? AND d BETWEEN ? AND ? OR e LIKE ? AND f IN (?, ?)", p.getPreparsedSQL());
        assertEquals("ccccccc", kinds(p));
        // Each value gets a Java type that fits the literal: int for -5 and 7 (sign included),
        // long for 8000000000, BigDecimal for 1.5 and Double for the exponent form 2e3.
        assertEquals(List.of("it's", -5, new BigDecimal("1.5"), 2000.0, "x%", 7, 8000000000L), values(p));

        // Every row of a multi-row VALUES list and every SET assignment is turned into parameters.
        assertEquals("INSERT INTO t (a, b) VALUES (?, ?), (?, ?)", sql("INSERT INTO t (a, b) VALUES (1, 'x'), (2, 'y')"));
        assertEquals("UPDATE t SET a = ?, b = ? WHERE id=?", sql("UPDATE t SET a = 'v', b = 2 WHERE id=3"));
        assertEquals("SELECT * FROM t JOIN u ON t.a = u.a AND u.b = ? WHERE (x <> ?)", sql("SELECT * FROM t JOIN u ON t.a = u.a AND u.b = 'q' WHERE (x <> 4)"));
        assertEquals("SELECT a FROM t WHERE b IN (SELECT c FROM u WHERE d = ?)", sql("SELECT a FROM t WHERE b IN (SELECT c FROM u WHERE d = 9)"));
    }

    @Test
    void literalsOutsideValuePositionsStay() throws Exception {
        // Literals stay in the SQL, with no parameters, when they appear in select lists, CASE
        // arms, GROUP BY, ORDER BY, LIMIT, TOP, typed literals, function arguments, arithmetic,
        // hex or malformed numbers, concatenation, DDL defaults and checks, or after an
        // unrecognized operator.
        String[] same = {
                "SELECT 1, 'a', CASE WHEN a = 1 THEN 'x' END, (SELECT b FROM u WHERE c = 2) FROM t",
                "SELECT a, COUNT(*) FROM t GROUP BY CASE WHEN a = 1 THEN 0 END ORDER BY 1 LIMIT 10",
                "SELECT TOP 5 a FROM t WHERE d = DATE '2020-01-01' AND s = SUBSTRING(x, 1, 2) AND n = 1 + 2",
                "SELECT a FROM t WHERE h = 0x1F AND g = 1abc AND k = 'x' || 'y'",
                "CREATE TABLE t (a VARCHAR(10) DEFAULT 'x', CHECK (a <> 'y'))",
                "SELECT a FROM t WHERE b [ 'x'",
        };
        for (String s : same) {
            Parser p = parse(s, 0);
            assertEquals(s, p.getPreparsedSQL());
            assertEquals(0, p.getParametersCount());
        }
    }

    @Test
    void commentsAndQuotedTextAreLeftAlone() throws Exception {
        // Only the quoted '?' in the WHERE clause is taken out as a literal. The '?' inside the
        // delimited identifier, the line comment and the block comment are left alone, and the
        // final '?' is a user marker.
        Parser p = parse("SELECT \"a?\" FROM t -- b = 1 ?\nWHERE c = '?' /* d = 2 ? */ AND e = ?", 0);
        assertEquals("SELECT \"a?\" FROM t -- b = 1 ?\nWHERE c = ? /* d = 2 ? */ AND e = ?", p.getPreparsedSQL());
        assertEquals("c?", kinds(p));
        // The literal's value is the string content without its quotes.
        assertEquals("?", p.getParameters().get(0).value);
    }

    @Test
    void userMarkersInAnyStatement() throws Exception {
        Parser p = parse("SELECT ? FROM t WHERE a = ? AND b = 5", 0);
        assertEquals("??c", kinds(p));
        // The second entry equals the number of markers, 3 here and 4 in the call case below.
        assertEquals(List.of(0, 3, 0, 0, 1), paramInfo(p));

        // Literals inside CREATE ... AS SELECT are kept, but the user's marker is still recorded.
        p = parse("CREATE TABLE x AS SELECT * FROM t WHERE a = ? AND b = 5", 0);
        assertEquals("?", kinds(p));
        assertEquals("CREATE TABLE x AS SELECT * FROM t WHERE a = ? AND b = 5", p.getPreparsedSQL());
    }

    @Test
    void callEscapes() throws Exception {
        Parser p = parse("{call p(?, 'x')}", 0);
        // The braces are removed from a call escape, and its literal arguments become markers.
        assertEquals("call p(?, ?)", p.getPreparsedSQL());
        assertEquals("?c", kinds(p));

        p = parse("{ ? = call f(?) }", 0);
        assertEquals("? = call f(?)", p.getPreparsedSQL());
        assertEquals("??", kinds(p));

        p = parse("call p(1,,?,)", 0);
        // Each empty call argument becomes a marker of kind 'd', so p(1,,?,) has four markers.
        assertEquals("call p(?,?,?,?)", p.getPreparsedSQL());
        assertEquals("cd?d", kinds(p));
        assertEquals(List.of(0, 4, 1, 2, 0, 2), paramInfo(p));

        assertEquals("call p()", sql("{call p()}"));
        // A literal inside a nested function call stays in the SQL.
        assertEquals("call p(f(1))", sql("call p(f(1))"));
    }

    @Test
    void mode2AddsRowIdToSingleTableQueries() throws Exception {
        // In mode 2 a single-table query gains ",%ID" at the end of its select list, and its
        // literal is still replaced.
        Parser p = parse("SELECT a, b FROM t x WHERE c = 1 ORDER BY a", 2);
        assertEquals("SELECT a, b,%ID FROM t x WHERE c = ? ORDER BY a", p.getPreparsedSQL());
        assertEquals(List.of(3, 1, 1), paramInfo(p));

        // A join, an aggregate and DISTINCT get no %ID. In mode 2 the first info entry is 3 for
        // the single-table query and 1 for the join.
        p = parse("SELECT * FROM t JOIN u ON t.a = u.a", 2);
        assertEquals("SELECT * FROM t JOIN u ON t.a = u.a", p.getPreparsedSQL());
        assertEquals(List.of(1, 0), paramInfo(p));

        assertEquals("SELECT COUNT(*) FROM t", parse("SELECT COUNT(*) FROM t", 2).getPreparsedSQL());
        assertEquals("SELECT DISTINCT a FROM t", parse("SELECT DISTINCT a FROM t", 2).getPreparsedSQL());
        // The UPDATE keeps 0 as its first info entry in mode 2, as in mode 0.
        assertEquals(List.of(0, 1, 1), paramInfo(parse("UPDATE t SET a = 1", 2)));
    }
}
