/*
 * Routes calls from SQL functions back to Java objects. Each FunctionCall gets a random GUID, and
 * bind stores a Function plus an argument array of the given size and registers the call in the
 * shared static map s_functionCalls under that GUID. getInvoke and getAssignment produce SQL text
 * passing the GUID as a quoted first argument. When the database runs the function, a static
 * invokeN method looks the call up by GUID, stores the trimmed arguments and delegates to
 * Function.invoke. unbind removes the entry, so a call must be bound before its SQL runs and
 * unbound afterwards.
 */
package com.obvivio.data.jdbc;

import com.obvivio.data.sql.SqlName;
import com.f1j.util.GUID;
import com.f1j.util.StringHelpers;

import java.lang.reflect.Method;
import java.util.HashMap;

public class FunctionCall
{
    static Logger getLogger() { return new Logger(); }

    /**
     * Each instance starts unbound; bind must run before getInvoke, getAssignment or
     * getMethodName, which read m_function and m_args.
     */
    public static FunctionCall createFunctionCall() { return new FunctionCall(); }

    private static FunctionCall getFunctionCall(final String guid)
    {
        synchronized(s_functionCalls)
        {
            // The GUID is trimmed before lookup so surrounding whitespace in the value passed back
            // from SQL still finds the entry; an unknown GUID returns null.
            return (FunctionCall)s_functionCalls.get(guid.trim());
        }
    }

    /**
     * argListSize fixes the array that invokeN fills, so it must equal the N of the invoke method
     * the SQL function is declared against; binding the same instance again replaces function and
     * array under the same key.
     */
    public void bind(Function func, int argListSize)
    {
        m_function = func;
        m_args = new String[argListSize];

        synchronized(s_functionCalls)
        {
            s_functionCalls.put(m_guid, this);
        }
    }

    /**
     * Removes this call from the map and clears its function and arguments, so a later invokeN for
     * the same GUID finds nothing.
     */
    public void unbind()
    {
        synchronized(s_functionCalls)
        {
            final FunctionCall funcCall = (FunctionCall)s_functionCalls.remove(m_guid);
            funcCall.m_function = null;
            funcCall.m_args = null;
        }
    }

    /**
     * Example: target X and a function F with no extra arguments give "X= F('<guid>')".
     */
    public String getAssignment(SqlName targetName)
    {
        StringBuffer invoke = new StringBuffer();

            invoke.append(targetName.getIdentifier());
            invoke.append("= ");
            invoke.append(getInvoke());

        return invoke.toString();
    }

    public String getInvoke()
    {
        StringBuffer invoke = new StringBuffer();

            invoke.append(m_function.getName().getIdentifier());
            invoke.append('(');

            // Add function argument list.
            getArgumentListString(invoke);

            invoke.append(')');

        return invoke.toString();
    }

    private void getArgumentListString(StringBuffer argList)
    {
        // Prepend the guid into the varargs.
        argList.append("'" + m_guid + "'");

        // The guid is quoted as a SQL string literal and always comes first; any arguments from
        // the Function follow after a comma, e.g. "'g', a, b".
        final String externalArgList = m_function.getArgumentListString();
        if (StringHelpers.isNotNullOrEmpty(externalArgList) == true)
        {
            argList.append(',');
            argList.append(' ');
            argList.append(externalArgList);
        }
    }

    /**
     * Example: two bound arguments give "com.obvivio.data.jdbc.FunctionCall.invoke2".
     */
    public String getMethodName() { return FunctionCall.class.getName() + '.' + getMethod(m_args.length).getName(); }

    /**
     * Builds a signature of argListSize + 1 String parameters, the first for the guid; e.g. 3
     * looks up invoke3(String, String, String, String). Only invoke1 to invoke8 exist, so other
     * sizes end in NoSuchMethodException, which is logged and yields null.
     */
    static Method getMethod(int argListSize)
    {
        try
        {
            Class[] stringArgs = new Class[argListSize + 1];
            stringArgs[0] = String.class;
            for(int a = 1; a < stringArgs.length; a += 1) stringArgs[a] = String.class;
            return FunctionCall.class.getMethod("invoke" + argListSize, stringArgs);
        }
        catch(NoSuchMethodException e) { getLogger().throwing(e); return null; }
    }

    /**
     * Null arguments from SQL become empty strings and others are trimmed, so the bound slots
     * never hold null.
     */
    private static String getString(final String arg) { return (arg == null) ? "" : arg.trim(); }

    /**
     * Entry point named in EXTERNAL NAME: the database passes the guid and the argument, and the
     * result is whatever the bound Function returns.
     */
    public static String invoke1(final String guid, final String arg0)
    {
        FunctionCall funcCall = getFunctionCall(guid);
        funcCall.m_args[0] = getString(arg0);
        return funcCall.m_function.invoke(funcCall.m_args);
    }

    /**
     * invoke2 to invoke8 follow the same pattern, writing argN into slot N of the bound array; the
     * same array is reused on every call.
     */
    public static String invoke2(final String guid, final String arg0, final String arg1)
    {
        FunctionCall funcCall = getFunctionCall(guid);
        funcCall.m_args[0] = getString(arg0);
        funcCall.m_args[1] = getString(arg1);
        return funcCall.m_function.invoke(funcCall.m_args);
    }

    public static String invoke3(final String guid, final String arg0, final String arg1, final String arg2
        )
    {
        FunctionCall funcCall = getFunctionCall(guid);
        funcCall.m_args[0] = getString(arg0);
        funcCall.m_args[1] = getString(arg1);
        funcCall.m_args[2] = getString(arg2);
        return funcCall.m_function.invoke(funcCall.m_args);
    }

    public static String invoke4
             (final String guid, final String arg0, final String arg1, final String arg2, final String arg3
             )
    {
        FunctionCall funcCall = getFunctionCall(guid);
        funcCall.m_args[0] = getString(arg0);
        funcCall.m_args[1] = getString(arg1);
        funcCall.m_args[2] = getString(arg2);
        funcCall.m_args[3] = getString(arg3);
        return funcCall.m_function.invoke(funcCall.m_args);
    }

    public static String invoke5
             (final String guid, final String arg0, final String arg1, final String arg2, final String arg3, final String arg4
             )
    {
        FunctionCall funcCall = getFunctionCall(guid);
        funcCall.m_args[0] = getString(arg0);
        funcCall.m_args[1] = getString(arg1);
        funcCall.m_args[2] = getString(arg2);
        funcCall.m_args[3] = getString(arg3);
        funcCall.m_args[4] = getString(arg4);
        return funcCall.m_function.invoke(funcCall.m_args);
    }

    public static String invoke6
             (final String guid, final String arg0, final String arg1, final String arg2, final String arg3, final String arg4, final String arg5
             )
    {
        FunctionCall funcCall = getFunctionCall(guid);
        funcCall.m_args[0] = getString(arg0);
        funcCall.m_args[1] = getString(arg1);
        funcCall.m_args[2] = getString(arg2);
        funcCall.m_args[3] = getString(arg3);
        funcCall.m_args[4] = getString(arg4);
        funcCall.m_args[5] = getString(arg5);
        return funcCall.m_function.invoke(funcCall.m_args);
    }

    public static String invoke7
             (final String guid, final String arg0, final String arg1, final String arg2, final String arg3, final String arg4, final String arg5, final String arg6
             )
    {
        FunctionCall funcCall = getFunctionCall(guid);
        funcCall.m_args[0] = getString(arg0);
        funcCall.m_args[1] = getString(arg1);
        funcCall.m_args[2] = getString(arg2);
        funcCall.m_args[3] = getString(arg3);
        funcCall.m_args[4] = getString(arg4);
        funcCall.m_args[5] = getString(arg5);
        funcCall.m_args[6] = getString(arg6);
        return funcCall.m_function.invoke(funcCall.m_args);
    }

    public static String invoke8
     (final String guid, final String arg0, final String arg1, final String arg2, final String arg3, final String arg4, final String arg5, final String arg6, final String arg7
     )
    {
        FunctionCall funcCall = getFunctionCall(guid);
        funcCall.m_args[0] = getString(arg0);
        funcCall.m_args[1] = getString(arg1);
        funcCall.m_args[2] = getString(arg2);
        funcCall.m_args[3] = getString(arg3);
        funcCall.m_args[4] = getString(arg4);
        funcCall.m_args[5] = getString(arg5);
        funcCall.m_args[6] = getString(arg6);
        funcCall.m_args[7] = getString(arg7);
        return funcCall.m_function.invoke(funcCall.m_args);
    }

    private FunctionCall() { m_guid = GUID.createRandom().toString(); }

    /**
     * Random identifier set in the constructor; it is both the key in s_functionCalls and the
     * first SQL argument.
     */
    final String m_guid;
    Function m_function;
    String[] m_args;

    /**
     * Shared registry from GUID string to bound FunctionCall; every access in this class
     * synchronizes on the map itself.
     */
    static HashMap s_functionCalls = new HashMap();
} // FunctionCall
