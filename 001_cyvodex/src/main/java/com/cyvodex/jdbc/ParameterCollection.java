package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The parameters of a statement, one per marker of the preparsed SQL, in marker order. Replaced
 * literals and defaults sit between the user's parameters, so userIndex maps the 1-based JDBC
 * index to a position: userIndex[n] is the position of the nth user parameter, -1 where there is
 * none.
 */
public class ParameterCollection extends ArrayList<Parameter>
{
    private static final long serialVersionUID = 1L;

    boolean arrayBound = false;
    int[] userIndex = null;
    int userParamCnt = 0;

    /**
     * Fast insert: nodes in a row after the key items, and per row item a 1-based parameter number
     * or a code (0 ends a node, -1 default, -2 default that truncates, -3 vector). The default row
     * holds one element per row item; paramDefValues.rowIndex[i] is where item i starts in it.
     */
    int node_number = 0;
    int[] outParamSlots = null;
    ResultSetRow paramDefValues = null;
    byte[] rowOfDefaultValues = null;

    /**
     * Position of each output value in the statement's output parameter list; element k belongs
     * to parameter k. Built by prepListIndex.
     */
    ResultSetRow outputIndex = null;

    private boolean namedParameters = false;
    private Map<String, Parameter> names = null;

    ParameterCollection()
    {
        super();
    }

    /**
     * Copies the descriptions. Without copyValues the copy is unbound: user parameters go back to
     * UNKNOWN (an output registration stays OUTPUT); replaced literals keep their value and
     * defaults stay defaults.
     */
    ParameterCollection(ParameterCollection other, boolean copyValues)
    {
        super(other.size());

        for (Parameter p : other)
        {
            Parameter q;

            if (p.mode == Parameter.ParameterMode.REPLACED_LITERAL && !p.values.isEmpty())
                q = new Parameter(p.values.get(0));
            else
                q = new Parameter();

            q.copyCachedInfo(p, false);
            q.paramType = p.paramType;

            if (copyValues)
            {
                q.mode = p.mode;
                q.bound = p.bound;
                q.values = new ArrayList<>(p.values);
                q.scalesOrCalendars = new ArrayList<>(p.scalesOrCalendars);
            }
            else if (p.mode == Parameter.ParameterMode.INPUT)
                q.mode = Parameter.ParameterMode.UNKNOWN;
            else if (p.mode == Parameter.ParameterMode.INPUT_OUTPUT)
                q.mode = Parameter.ParameterMode.OUTPUT;
            else
                q.mode = p.mode;

            add(q);
        }

        userIndex = (other.userIndex == null) ? null : other.userIndex.clone();
        userParamCnt = other.userParamCnt;
        node_number = other.node_number;
        outParamSlots = other.outParamSlots;
        paramDefValues = other.paramDefValues;
        rowOfDefaultValues = other.rowOfDefaultValues;
        if (copyValues)
            arrayBound = other.arrayBound;
        if (other.names != null)
            updateNames();
    }

    /**
     * Also drops the user index, the fast-insert layout and the names.
     */
    @Override
    public void clear()
    {
        super.clear();
        arrayBound = false;
        userIndex = null;
        userParamCnt = 0;
        node_number = 0;
        outParamSlots = null;
        paramDefValues = null;
        rowOfDefaultValues = null;
        outputIndex = null;
        namedParameters = false;
        names = null;
    }

    void addUserParam(Parameter p)
    {
        p.paramType = '?';
        add(p);
    }

    /**
     * i is the 1-based JDBC parameter index.
     */
    Parameter getUserParameter(int i) throws SQLException
    {
        if (userIndex == null || i < 1 || i > userParamCnt || i >= userIndex.length
                || userIndex[i] < 0 || userIndex[i] >= size())
            throw new SQLException("Invalid parameter index: " + i, "07009");

        return get(userIndex[i]);
    }

    int userParametersSize()
    {
        return userParamCnt;
    }

    /**
     * Case-insensitive; a leading ':' or '@' is ignored on both sides. A match marks the
     * collection as bound by name, so unbound parameters then go as defaults.
     */
    Parameter get(String name)
    {
        if (name == null)
            return null;

        if (names == null)
            updateNames();

        Parameter p = names.get(nameKey(name));

        if (p != null)
            namedParameters = true;

        return p;
    }

    boolean hasNamedParameters()
    {
        return namedParameters;
    }

    /**
     * Rebuilds the name lookup after the names changed (the server names procedure parameters).
     * The first parameter of a name wins.
     */
    void updateNames()
    {
        names = new HashMap<String, Parameter>();

        for (Parameter p : this)
            if (p.name != null && !p.name.isEmpty())
                names.putIfAbsent(nameKey(p.name), p);
    }

    private static String nameKey(String name)
    {
        if (name.startsWith(":") || name.startsWith("@"))
            name = name.substring(1);

        return name.toUpperCase(Locale.ROOT);
    }

    /**
     * Takes the server's descriptions from the cached prepare of the same SQL: types, sizes,
     * names and slots, its user index and its fast-insert layout. Bound values stay; a known
     * cached mode (OUTPUT, DEFAULT) is taken unless the parameter is a replaced literal.
     */
    void updateParameterInfo(ParameterCollection cached)
    {
        int n = Math.min(size(), cached.size());

        for (int i = 0; i < n; i++)
            get(i).copyCachedInfo(cached.get(i), false);

        if (size() == cached.size() && cached.userIndex != null)
        {
            userIndex = cached.userIndex.clone();
            userParamCnt = cached.userParamCnt;
        }

        node_number = cached.node_number;
        outParamSlots = cached.outParamSlots;
        paramDefValues = cached.paramDefValues;
        rowOfDefaultValues = cached.rowOfDefaultValues;

        if (cached.names != null)
            updateNames();
    }

    /**
     * Indexes the output parameter list: element k starts at outputIndex.getOffset(k) in
     * list.getBuffer().
     */
    void prepListIndex(ListReader list) throws SQLException
    {
        outputIndex = null;

        if (list == null)
            return;

        byte[] buffer = list.getBuffer();
        int end = list.getEndLength();
        int count = 0;

        for (int i = list.getOffset(); i < end; count++)
            i = nextElement(buffer, i, end);

        outputIndex = new ResultSetRow(count, list);
    }

    /**
     * Reads the fast-insert layout that follows the flags of a fast-insert parameterInfo:
     * int nodeCount, maxRowItemCount x int slot (see outParamSlots), then one element whose data
     * are the maxRowItemCount default values. keyCount and columnar are taken as the server
     * described them; the slots already say which items are keys, defaults and vectors.
     */
    void prepDefault(BufferRO wire, int maxRowItemCount, int keyCount, boolean columnar) throws SQLException
    {
        node_number = wire.getInt();

        outParamSlots = new int[maxRowItemCount];
        for (int i = 0; i < maxRowItemCount; i++)
            outParamSlots[i] = wire.getInt();

        ListReader row = wire.getInnerList();
        rowOfDefaultValues = Arrays.copyOfRange(row.getBuffer(), row.getOffset(), row.getEndLength());
        paramDefValues = new ResultSetRow(maxRowItemCount, rowOfDefaultValues);
    }

    /**
     * The offset after the element at i (framing of DBList: short, medium and long length); end
     * for a length cut off by the end.
     */
    private static int nextElement(byte[] b, int i, int end)
    {
        if (b[i] != 0)
            return i + (b[i] & 0xff);

        if (i + 6 >= end)
            return end;

        if (b[i + 1] == 0 && b[i + 2] == 0)
            return i + 7 + ((b[i + 3] & 0xff) | ((b[i + 4] & 0xff) << 8) | ((b[i + 5] & 0xff) << 16) | ((b[i + 6] & 0xff) << 24));

        return i + 3 + ((b[i + 1] & 0xff) | ((b[i + 2] & 0xff) << 8));
    }
}
