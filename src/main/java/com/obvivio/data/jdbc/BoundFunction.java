package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A Java function bound to this object through a FunctionCall. Its arguments are the named
 * fields, less the assignee column the function's result is assigned to. Every argument is passed
 * as VARCHAR.
 */
public abstract class BoundFunction
    extends Function
{
    /**
     * @param dbc connection the function is created on
     * @param name qualified name of the function
     * @param assignee the column the result is assigned to; it is not passed as an argument
     */
    public BoundFunction(Connection dbc, SqlName name, SqlName assignee)
    {
        super(dbc, name);
        m_assignee = assignee;
    }

    /**
     * @return the number of fields the argument collector reads.
     */
    public abstract int getArgumentCount();

    /**
     * @return Iterator of the field names, as Strings.
     */
    public abstract Iterator getFieldNames();

    public abstract Collections.Collector createArgumentsCollector();

    public FunctionCall getFunctionCall() { return m_functionCall; }

    public String getMethodName() { return m_functionCall.getMethodName(); }

    /**
     * Example: target X gives "X= F('<guid>', a, b)".
     */
    public String getAssignment(SqlName targetName) { return m_functionCall.getAssignment(targetName); }

    /**
     * Example: fields a and b give "a VARCHAR(1024), b VARCHAR(1024)".
     */
    public String getParameterListString()
    {
        final StringBuffer list = new StringBuffer();
        for (Iterator i = getArgumentNames().iterator(); i.hasNext(); )
        {
            list.append(((SqlName)i.next()).getIdentifier()).append(" VARCHAR(1024)");
            if (i.hasNext())
                list.append(", ");
        }
        return list.toString();
    }

    /**
     * Example: fields a and b give "a, b".
     */
    public String getArgumentListString()
    {
        return SqlName.asCsvIdentifiers(getArgumentNames().iterator());
    }

    /**
     * The function call is unbound once the function is dropped.
     */
    public void drop()
        throws SQLException
    {
        try
        {
            super.drop();
        }
        finally
        {
            m_functionCall.unbind();
        }
    }

    /**
     * The field names as SqlNames, less the assignee.
     */
    private List getArgumentNames()
    {
        final List names = new ArrayList();
        for (Iterator i = SqlName.collectSqlNames(getFieldNames()); i.hasNext(); )
        {
            final SqlName name = (SqlName)i.next();
            if (m_assignee == null || !name.equalsIgnoreCase(m_assignee))
                names.add(name);
        }
        return names;
    }

    private final FunctionCall m_functionCall = FunctionCall.createFunctionCall();
    private final SqlName m_assignee;
} // BoundFunction
