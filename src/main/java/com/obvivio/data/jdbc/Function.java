/*
 * Abstract base for a database function backed by Java code: subclasses supply the parameter and
 * argument lists, the Java method name and a string-to-string invoke, and getCreate and getDrop
 * turn these into DDL. Every function gets a leading guid parameter, matching FunctionCall, whose
 * static invokeN methods take the guid first to find the bound call.
 */
package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;
import com.f1j.util.StringHelpers;

import java.sql.SQLException;

public abstract class Function
    extends DatabaseObject
{
    public Function(Connection dbc, SqlName name) { super(dbc, name); }
    public abstract String getMethodName();
    public abstract String invoke(final String[] args);
    public abstract String getParameterListString();
    public abstract String getArgumentListString();
    public String getCreate()
        throws SQLException
    {
        final StringBuffer create = new StringBuffer();
        create.append("CREATE FUNCTION ");
        create.append(getName().getIdentifier());
        create.append(" (");
        // Prepend the guid parameter passed into the function to identify the function call.
        create.append("guid VARCHAR(40)");

        // Create function parameter list.
        final String parmList = getParameterListString();
        // With an empty parameter list only the guid parameter remains; e.g. name F, parameters "a
        // VARCHAR(10)" and method "p.C.m" give "CREATE FUNCTION F (guid VARCHAR(40), a
        // VARCHAR(10))" followed by the Java clauses ending in EXTERNAL NAME 'p.C.m'.
        if (StringHelpers.isNotNullOrEmpty(parmList) == true)
        {
            create.append(',');
            create.append(' ');
            create.append(parmList);
        }

        create.append(")");
        // Every function returns VARCHAR(1024), whatever the subclass.
        create.append("\tRETURNS ").append("VARCHAR(1024)\n");
        create.append("\tPARAMETER STYLE JAVA\n");
        create.append("\tNO SQL\n");
        create.append("\tLANGUAGE JAVA\n");
        create.append("\tEXTERNAL NAME ");
        create.append('\'');
            create.append(getMethodName());
        create.append('\'');

        return create.toString();
    }

    public String getDrop()
        throws SQLException
    { return "DROP FUNCTION " + getName().getIdentifier(); }
} // Function
