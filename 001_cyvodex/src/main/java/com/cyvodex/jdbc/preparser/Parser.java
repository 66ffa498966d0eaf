package com.cyvodex.jdbc.preparser;

import com.cyvodex.jdbc.IRISStatement;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.jdbc.ParameterCollection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Client-side preparser: classifies the statement and turns it into the text the server
 * prepares, lexing with Scanner.
 *
 * Preparsed SQL: the user's text unchanged, except
 * - literals replaced by '?' (QUERY, UPDATE, CALL, CALLWITHRESULT only): a single-quoted string or
 *   a number (with an adjacent sign) that is a whole operand, either after = <> != < > <= >=,
 *   LIKE, BETWEEN or the AND of a BETWEEN and followed by ) , } a word or the end, or a whole item
 *   of a VALUES row, an IN list or a CALL argument list. Not in the select list, GROUP BY or
 *   ORDER BY (nor anything nested in them), not in function arguments, after LIMIT/TOP or a type
 *   keyword (DATE '...'), nor in comments, quoted text or DDL;
 * - an empty CALL argument, as in call p(1,,?), becomes a '?' (a default);
 * - the JDBC call escape loses its braces: {call p(?)} gives call p(?), {? = call f(?)} gives
 *   ? = call f(?), whose first marker is the return value;
 * - mode 2 (updatable result sets) appends ",%ID" (the row id) to the select list of a simple
 *   single-table query: SELECT a FROM t WHERE x = 1 gives SELECT a,%ID FROM t WHERE x = ?.
 * Comments stay. Every '?' outside quotes and comments is a marker, numbered left to right.
 *
 * Parameters, one per marker in marker order: '?' user, 'c' replaced literal (value: String, or
 * Integer, Long, BigDecimal, Double), 'd' default.
 *
 * Parameter info (sent after the SQL text): int flags, int n, then n ints, the kind of each marker
 * (0 user, 1 literal, 2 default). Flags bit 0: mode 2 query, every row carries one extra trailing
 * element, the row id, not described among the columns; bit 1: that id is the appended %ID item
 * (without bit 1 the server sends NULL for it).
 *
 * Mode 0 adds no row id. No named exec parameters are produced (getExecParams is null).
 */
public class Parser {
    public static class ParserParameter {
        public char type;
        public Object value;

        ParserParameter(char p_cType, Object p_value) {
            type = p_cType;
            value = p_value;
        }
    }

    private static final int LEX_SPACE = 0;
    private static final int LEX_COMMENT = 1;
    private static final int LEX_WORD = 2;
    private static final int LEX_STRING = 3;      // single-quoted string constant
    private static final int LEX_QUOTED = 4;      // any other quoted lexeme
    private static final int LEX_NUMBER = 5;
    private static final int LEX_OTHERNUMBER = 6; // hex or malformed number
    private static final int LEX_QUEST = 7;
    private static final int LEX_PUNCT = 8;

    private static final int CLAUSE_OTHER = 0;
    private static final int CLAUSE_SELECT = 1;
    private static final int CLAUSE_GROUPORDER = 2;

    private static final Set<String> s_comparisons = new HashSet<String>(Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">="));
    private static final Set<String> s_clauseWords = new HashSet<String>(Arrays.asList("FROM", "WHERE", "HAVING", "ON", "SET", "VALUES", "JOIN", "USING", "INTO"));
    private static final Set<String> s_aggregates = new HashSet<String>(Arrays.asList("COUNT", "SUM", "AVG", "MIN", "MAX"));
    private static final Set<String> s_notSingleTable = new HashSet<String>(Arrays.asList("GROUP", "HAVING", "UNION", "INTERSECT", "EXCEPT", "DISTINCT"));
    private static final Set<String> s_fromEnd = new HashSet<String>(Arrays.asList("WHERE", "ORDER", "LIMIT", "FOR", "FETCH", "OFFSET"));

    private static final class Lex {
        int kind;
        int start;
        int end;
        String text;
        String upper;
    }

    private static final class Frame {
        boolean noReplace;
        boolean list;       // VALUES row, IN list or CALL arguments
        boolean callArgs;
        int clause = CLAUSE_OTHER;
        boolean callPending;
        boolean between;
        int betweenAnd = -1;
    }

    private static final class Edit {
        int start;
        int end;
        String text;

        Edit(int p_nStart, int p_nEnd, String p_strText) {
            start = p_nStart;
            end = p_nEnd;
            text = p_strText;
        }
    }

    private final String m_strSQL;
    private final boolean m_bDelimitedIds;
    private final int m_nMode;

    private IRISStatement.StatementType m_eStatementType;
    private String m_strPreparsedSQL;
    private ListWriter m_paramInfo;
    private final List<ParserParameter> m_parameters = new ArrayList<ParserParameter>();

    private List<Lex> m_sig;
    private final List<Edit> m_edits = new ArrayList<Edit>();

    /**
     * mode 0: plain preparse; mode 2: also add the row id for an updatable result set.
     */
    public Parser(String sql, boolean delimitedIds, int mode) {
        m_strSQL = sql;
        m_bDelimitedIds = delimitedIds;
        m_nMode = mode;
    }

    public void preparse() throws Exception {
        lex();

        int t_nStart = 0;
        boolean t_bBraces = false;

        if (m_sig.size() > 1 && "{".equals(m_sig.get(0).text) && isCallStart(1)) {
            t_bBraces = true;
            t_nStart = 1;
        }

        m_eStatementType = classify(t_nStart);

        boolean t_bReplace = m_eStatementType == IRISStatement.StatementType.QUERY
                || m_eStatementType == IRISStatement.StatementType.UPDATE
                || m_eStatementType == IRISStatement.StatementType.CALL
                || m_eStatementType == IRISStatement.StatementType.CALLWITHRESULT;
        boolean t_bCall = m_eStatementType == IRISStatement.StatementType.CALL
                || m_eStatementType == IRISStatement.StatementType.CALLWITHRESULT;

        walk(t_nStart, t_bReplace, t_bCall);

        int t_nFlags = 0;

        if (m_nMode == 2 && m_eStatementType == IRISStatement.StatementType.QUERY) {
            t_nFlags = 1;
            int t_nAt = idInsertPoint();
            if (t_nAt >= 0) {
                m_edits.add(new Edit(t_nAt, t_nAt, ",%ID"));
                t_nFlags |= 2;
            }
        }

        if (t_bBraces) {
            m_edits.add(new Edit(m_sig.get(0).start, m_sig.get(0).end, ""));
            Lex t_last = m_sig.get(m_sig.size() - 1);
            if ("}".equals(t_last.text))
                m_edits.add(new Edit(t_last.start, t_last.end, ""));
        }

        m_strPreparsedSQL = applyEdits();
        if (t_bBraces)
            m_strPreparsedSQL = m_strPreparsedSQL.trim();

        m_paramInfo = new ListWriter();
        m_paramInfo.set(t_nFlags);
        m_paramInfo.set(m_parameters.size());
        for (ParserParameter t_p : m_parameters)
            m_paramInfo.set(t_p.type == '?' ? 0 : (t_p.type == 'c' ? 1 : 2));
    }

    public IRISStatement.StatementType getStatementType() {
        return m_eStatementType;
    }

    public String getPreparsedSQL() {
        return m_strPreparsedSQL;
    }

    public ListWriter getParamInfo() {
        return m_paramInfo;
    }

    /**
     * Named exec parameters are not part of this preparser's syntax, so there are none.
     */
    public ParameterCollection getExecParams() {
        return null;
    }

    public int getParametersCount() {
        return m_parameters.size();
    }

    public List<ParserParameter> getParameters() {
        return m_parameters;
    }

    //-- lexing

    private void lex() {
        Scanner t_scanner = new Scanner(m_strSQL);
        m_sig = new ArrayList<Lex>();

        while (ParseToken.tokEOS != t_scanner.CurrentTokenGet()) {
            Lex t_lex = new Lex();
            t_lex.start = t_scanner.m_nIndex;
            t_lex.kind = LEX_PUNCT;

            switch (t_scanner.CurrentTokenGet()) {
                case tokSPACE:
                case tokTAB:
                case tokNEWLN:
                case tokRETURN:
                case tokCRLF:
                    t_scanner.SkipWhitespace();
                    t_lex.kind = LEX_SPACE;
                    break;
                case tokMINUS:
                    if (ParseToken.tokMINUS == t_scanner.PeekNextToken()) {
                        t_scanner.SkipToEndOfLine();
                        t_lex.kind = LEX_COMMENT;
                    } else
                        t_scanner.NextToken();
                    break;
                case tokSLASH:
                    if (ParseToken.tokASTER == t_scanner.PeekNextToken()) {
                        t_scanner.Skip(2);
                        t_scanner.Comment();
                        t_lex.kind = LEX_COMMENT;
                    } else
                        t_scanner.NextToken();
                    break;
                case tokSQUOTE:
                case tokDQUOTE:
                    boolean t_bSingle = ParseToken.tokSQUOTE == t_scanner.CurrentTokenGet();
                    t_scanner.String(m_bDelimitedIds);
                    t_lex.kind = t_bSingle ? LEX_STRING : LEX_QUOTED;
                    break;
                case tokDIGIT:
                    if ('0' == t_scanner.CurrentChar()
                            && ('x' == t_scanner.PeekNextChar() || 'X' == t_scanner.PeekNextChar())) {
                        t_scanner.Hex();
                        t_lex.kind = LEX_OTHERNUMBER;
                    } else {
                        t_scanner.Number();
                        t_lex.kind = t_scanner.m_boolReturn ? LEX_NUMBER : LEX_OTHERNUMBER;
                    }
                    break;
                case tokDOT:
                    if (ParseToken.tokDIGIT == t_scanner.PeekNextToken()) {
                        t_scanner.Number();
                        t_lex.kind = t_scanner.m_boolReturn ? LEX_NUMBER : LEX_OTHERNUMBER;
                    } else
                        t_scanner.NextToken();
                    break;
                case tokLETTER:
                case tokPERCENT:
                case tokDOLLAR:
                case tokPOUND:
                case tokUSCORE:
                    t_scanner.Identifier();
                    t_lex.kind = LEX_WORD;
                    break;
                case tokQUEST:
                    t_scanner.NextToken();
                    t_lex.kind = LEX_QUEST;
                    break;
                case tokLESS:
                    t_scanner.Skip(('=' == t_scanner.PeekNextChar() || '>' == t_scanner.PeekNextChar()) ? 2 : 1);
                    break;
                case tokGREAT:
                case tokEXCLA:
                    t_scanner.Skip('=' == t_scanner.PeekNextChar() ? 2 : 1);
                    break;
                case tokVBAR:
                    t_scanner.Skip('|' == t_scanner.PeekNextChar() ? 2 : 1);
                    break;
                default:
                    t_scanner.NextToken();
                    break;
            }

            t_lex.end = t_scanner.m_nIndex;
            t_lex.text = m_strSQL.substring(t_lex.start, t_lex.end);
            t_lex.upper = t_lex.text.toUpperCase(Locale.ROOT);
            if (LEX_SPACE != t_lex.kind && LEX_COMMENT != t_lex.kind)
                m_sig.add(t_lex);
        }
    }

    //-- statement type

    private boolean isCallStart(int k) {
        if (isWord(k, "CALL"))
            return true;
        return k + 2 < m_sig.size() && LEX_QUEST == m_sig.get(k).kind && "=".equals(m_sig.get(k + 1).text)
                && isWord(k + 2, "CALL");
    }

    private IRISStatement.StatementType classify(int k) {
        if (isCallStart(k))
            return isWord(k, "CALL") ? IRISStatement.StatementType.CALL : IRISStatement.StatementType.CALLWITHRESULT;

        while (k < m_sig.size() && "(".equals(m_sig.get(k).text))
            k++;

        if (k >= m_sig.size() || LEX_WORD != m_sig.get(k).kind)
            return IRISStatement.StatementType.DDL_OTHER;

        switch (m_sig.get(k).upper) {
            case "SELECT":
                return wordAtDepth0(k + 1, "INTO") >= 0 ? IRISStatement.StatementType.UPDATE : IRISStatement.StatementType.QUERY;
            case "WITH":
                for (int i = k + 1, depth = 0; i < m_sig.size(); i++) {
                    depth = depthAfter(m_sig.get(i), depth);
                    if (depth == 0 && LEX_WORD == m_sig.get(i).kind) {
                        String t_str = m_sig.get(i).upper;
                        if ("SELECT".equals(t_str))
                            return IRISStatement.StatementType.QUERY;
                        if ("INSERT".equals(t_str) || "UPDATE".equals(t_str) || "DELETE".equals(t_str) || "MERGE".equals(t_str))
                            return IRISStatement.StatementType.UPDATE;
                    }
                }
                return IRISStatement.StatementType.QUERY;
            case "INSERT":
            case "UPDATE":
            case "DELETE":
            case "MERGE":
                return IRISStatement.StatementType.UPDATE;
            case "CALL":
            case "EXEC":
            case "EXECUTE":
                return IRISStatement.StatementType.CALL;
            case "ALTER":
            case "DROP":
                return IRISStatement.StatementType.DDL_ALTER_DROP;
            case "USE":
                return IRISStatement.StatementType.STMT_USE;
            default:
                return IRISStatement.StatementType.DDL_OTHER;
        }
    }

    //-- markers and literal replacement

    private void walk(int k, boolean p_bReplace, boolean p_bCall) {
        List<Frame> t_stack = new ArrayList<Frame>();
        Frame t_frame = new Frame();
        t_frame.callPending = p_bCall;
        t_stack.add(t_frame);

        for (int j = k; j < m_sig.size(); j++) {
            Lex t_lex = m_sig.get(j);
            Lex t_prev = (j > k) ? m_sig.get(j - 1) : null;

            if (LEX_QUEST == t_lex.kind) {
                m_parameters.add(new ParserParameter('?', null));
                continue;
            }

            if (LEX_WORD == t_lex.kind) {
                String t_str = t_lex.upper;
                if ("SELECT".equals(t_str))
                    t_frame.clause = CLAUSE_SELECT;
                else if ("GROUP".equals(t_str) || "ORDER".equals(t_str))
                    t_frame.clause = CLAUSE_GROUPORDER;
                else if (s_clauseWords.contains(t_str))
                    t_frame.clause = CLAUSE_OTHER;
                if ("BETWEEN".equals(t_str))
                    t_frame.between = true;
                else if ("AND".equals(t_str) && t_frame.between) {
                    t_frame.between = false;
                    t_frame.betweenAnd = j;
                }
                continue;
            }

            if ("(".equals(t_lex.text)) {
                Frame t_new = new Frame();
                t_new.noReplace = t_frame.noReplace || CLAUSE_OTHER != t_frame.clause;
                if (t_frame.callPending) {
                    t_new.list = true;
                    t_new.callArgs = true;
                } else if (isWord(j - 1, "IN") || isWord(j - 1, "VALUES")
                        || (t_prev != null && ",".equals(t_prev.text) && isValuesRowEnd(j - 2, k)))
                    t_new.list = true;
                t_frame.callPending = false;
                t_stack.add(t_new);
                t_frame = t_new;
                continue;
            }

            if (",".equals(t_lex.text) || ")".equals(t_lex.text)) {
                // An empty CALL argument: ( , or , , or , ) but not ().
                if (t_frame.callArgs && t_prev != null
                        && (",".equals(t_prev.text) || ("(".equals(t_prev.text) && ",".equals(t_lex.text)))) {
                    m_edits.add(new Edit(t_lex.start, t_lex.start, "?"));
                    m_parameters.add(new ParserParameter('d', null));
                }
                if (")".equals(t_lex.text) && t_stack.size() > 1) {
                    t_stack.remove(t_stack.size() - 1);
                    t_frame = t_stack.get(t_stack.size() - 1);
                }
                continue;
            }

            if (!p_bReplace || t_frame.noReplace || CLAUSE_OTHER != t_frame.clause)
                continue;

            // A literal: a string, a number, or a sign directly followed by a number.
            int t_nLast = j;
            if (("-".equals(t_lex.text) || "+".equals(t_lex.text)) && j + 1 < m_sig.size()
                    && LEX_NUMBER == m_sig.get(j + 1).kind && m_sig.get(j + 1).start == t_lex.end)
                t_nLast = j + 1;
            else if (LEX_STRING != t_lex.kind && LEX_NUMBER != t_lex.kind)
                continue;

            Lex t_end = m_sig.get(t_nLast);
            Lex t_next = (t_nLast + 1 < m_sig.size()) ? m_sig.get(t_nLast + 1) : null;

            // Glued to what follows (1abc, 'x'y, 1.5.2) it is not a whole operand.
            if (t_end.end < m_strSQL.length() && isGlue(m_strSQL.charAt(t_end.end)))
                continue;

            if (!literalContext(t_frame, t_prev, j - 1, t_next))
                continue;

            Object t_value = literalValue(m_strSQL.substring(t_lex.start, t_end.end), LEX_STRING == t_lex.kind);
            if (t_value == null)
                continue;

            m_edits.add(new Edit(t_lex.start, t_end.end, "?"));
            m_parameters.add(new ParserParameter('c', t_value));
            j = t_nLast;
        }
    }

    /**
     * True when the ")" at j closes a VALUES row, i.e. its "(" follows VALUES or another row.
     */
    private boolean isValuesRowEnd(int j, int k) {
        if (j < k || !")".equals(m_sig.get(j).text))
            return false;
        int depth = 0;
        for (int i = j; i >= k; i--) {
            String t_str = m_sig.get(i).text;
            if (")".equals(t_str))
                depth++;
            else if ("(".equals(t_str) && --depth == 0) {
                if (isWord(i - 1, "VALUES"))
                    return true;
                if (i - 1 >= k && ",".equals(m_sig.get(i - 1).text) && i - 2 >= k && ")".equals(m_sig.get(i - 2).text))
                    return isValuesRowEnd(i - 2, k);
                return false;
            }
        }
        return false;
    }

    private boolean literalContext(Frame p_frame, Lex p_prev, int p_nPrev, Lex p_next) {
        if (p_prev == null)
            return false;

        boolean t_bOperator = (LEX_PUNCT == p_prev.kind && s_comparisons.contains(p_prev.text))
                || isWord(p_nPrev, "LIKE") || isWord(p_nPrev, "BETWEEN")
                || (isWord(p_nPrev, "AND") && p_nPrev == p_frame.betweenAnd);

        if (t_bOperator)
            return p_next == null || LEX_WORD == p_next.kind
                    || ")".equals(p_next.text) || ",".equals(p_next.text) || "}".equals(p_next.text);

        if (p_frame.list && ("(".equals(p_prev.text) || ",".equals(p_prev.text)))
            return p_next != null && (")".equals(p_next.text) || ",".equals(p_next.text));

        return false;
    }

    /**
     * The value a literal stands for; null when the text is not one (unterminated string, a
     * number glued to a following word).
     */
    private Object literalValue(String p_str, boolean p_bString) {
        if (p_bString) {
            StringBuilder t_sb = new StringBuilder();
            for (int i = 1; i < p_str.length(); i++) {
                char c = p_str.charAt(i);
                if ('\'' != c)
                    t_sb.append(c);
                else if (i + 1 < p_str.length() && '\'' == p_str.charAt(i + 1)) {
                    t_sb.append(c);
                    i++;
                } else
                    return (i == p_str.length() - 1) ? t_sb.toString() : null;
            }
            return null;
        }

        try {
            if (p_str.indexOf('e') >= 0 || p_str.indexOf('E') >= 0)
                return Double.valueOf(p_str);
            if (p_str.indexOf('.') >= 0)
                return new BigDecimal(p_str);
            long t_l = Long.parseLong(p_str);
            if (t_l >= Integer.MIN_VALUE && t_l <= Integer.MAX_VALUE)
                return Integer.valueOf((int) t_l);
            return Long.valueOf(t_l);
        } catch (NumberFormatException e) {
            try {
                return new BigDecimal(p_str);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    //-- mode 2: row id

    /**
     * Where ",%ID" goes (after the last select item), or -1 when the query is not a plain
     * single-table SELECT.
     */
    private int idInsertPoint() {
        if (m_sig.isEmpty() || !isWord(0, "SELECT"))
            return -1;

        int t_nFrom = wordAtDepth0(1, "FROM");
        if (t_nFrom < 2)
            return -1;

        int depth = 0;
        boolean t_bInFrom = false;
        for (int i = 1; i < m_sig.size(); i++) {
            Lex t_lex = m_sig.get(i);
            int t_nDepth = depth;
            depth = depthAfter(t_lex, depth);
            if (t_nDepth != 0)
                continue;
            if (i == t_nFrom) {
                t_bInFrom = true;
                continue;
            }
            if (LEX_WORD == t_lex.kind) {
                if (s_notSingleTable.contains(t_lex.upper))
                    return -1;
                if (i < t_nFrom && s_aggregates.contains(t_lex.upper) && i + 1 < m_sig.size() && "(".equals(m_sig.get(i + 1).text))
                    return -1;
                if (t_bInFrom && s_fromEnd.contains(t_lex.upper))
                    t_bInFrom = false;
                else if (t_bInFrom && "JOIN".equals(t_lex.upper))
                    return -1;
            } else if (t_bInFrom && (",".equals(t_lex.text) || "(".equals(t_lex.text)))
                return -1;
        }

        return m_sig.get(t_nFrom - 1).end;
    }

    //-- helpers

    private static boolean isGlue(char c) {
        return Character.isLetterOrDigit(c) || "_.?'\"$#%@".indexOf(c) >= 0;
    }

    private boolean isWord(int i, String p_strWord) {
        return i >= 0 && i < m_sig.size() && LEX_WORD == m_sig.get(i).kind && p_strWord.equals(m_sig.get(i).upper);
    }

    private static int depthAfter(Lex p_lex, int depth) {
        if ("(".equals(p_lex.text))
            return depth + 1;
        if (")".equals(p_lex.text) && depth > 0)
            return depth - 1;
        return depth;
    }

    /**
     * Index of the first p_strWord from i on at parenthesis depth 0, or -1.
     */
    private int wordAtDepth0(int i, String p_strWord) {
        for (int depth = 0; i < m_sig.size(); i++) {
            int t_nDepth = depth;
            depth = depthAfter(m_sig.get(i), depth);
            if (t_nDepth == 0 && isWord(i, p_strWord))
                return i;
        }
        return -1;
    }

    private String applyEdits() {
        m_edits.sort((a, b) -> Integer.compare(a.start, b.start));
        StringBuilder t_sb = new StringBuilder();
        int t_nPos = 0;
        for (Edit t_edit : m_edits) {
            t_sb.append(m_strSQL, t_nPos, t_edit.start).append(t_edit.text);
            t_nPos = t_edit.end;
        }
        return t_sb.append(m_strSQL.substring(t_nPos)).toString();
    }
}
