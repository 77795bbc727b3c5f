/*
 * Connects script formulas to Java reflection, so a script can call public methods, constructors
 * and fields and read back their results. The find methods collect public members by
 * case-insensitive name and argument count and wrap them in a Member subclass. At evaluation,
 * narrow picks an overload by adding up getMatchScore results, convertParms turns each argument
 * into the parameter type, and convertJavaObjectToInternal turns the Java result back into a Token
 * value. The only shared state is the allowed-class set, built once when the class loads, so later
 * changes to the system property are not seen.
 */
package com.f1j.ss.matrix;

import com.f1j.util.CharBuffer;
import com.f1j.util.DateTime;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Has only static helpers and nested member wrappers; it is never instantiated here.
 */
class JavaReflection
{
    /**
     * The classes whose members a script may name: a few value and math classes of the JDK and
     * those listed, comma separated, in the system property com.f1j.ss.matrix.javaClasses.
     */
    private static final Set<String> s_allowedClasses = new HashSet<String>(Arrays.asList((
        "java.lang.Math,java.lang.StrictMath,java.lang.String,java.lang.Character,java.lang.Boolean,"
        + "java.lang.Byte,java.lang.Short,java.lang.Integer,java.lang.Long,java.lang.Float,"
        + "java.lang.Double,java.util.Date," + System.getProperty("com.f1j.ss.matrix.javaClasses", ""))
        .split(",")));

    /**
     * Matching is exact and case-sensitive on the fully qualified name. Entries are not trimmed,
     * so "java.lang.Math, a.B" stores " a.B" with a leading space, and that entry never matches.
     */
    static boolean isAllowed (String className)
    {
        return s_allowedClasses.contains(className);
    }

    /**
     * Throws with the rejected class name, so callers can check before any lookup work.
     */
    private static void checkAllowed (Class clazz) throws MatrixException
    {
        if (!isAllowed(clazz.getName())) throw new MatrixException (1073741909, clazz.getName());
    }

    /**
     * Gives methods, fields and constructors one shape, so a caller can evaluate any of them the
     * same way. contextZero is the receiver object, and args are the script's argument values
     * before conversion.
     */
    static abstract class Member
    {
        /**
         * Each subclass overrides exactly one of these flags to true.
         */
        boolean isMethod () {return false;}
        boolean isField () {return false;}
        boolean isConstructor () {return false;}
        abstract Class getType ();
        abstract String getFullName ();
        abstract String getSimpleName ();
        abstract Object evaluate (Object contextZero, Object[] args) throws MatrixException;
    }

    /**
     * Holds every public overload found for one name and one argument count; the overload is
     * picked per call from the actual arguments.
     */
    static class Method extends Member
    {
        private java.lang.reflect.Method [] m_methods;

        /**
         * The find methods create this only from a non-empty list, which the assertion relies on.
         */
        protected Method (ArrayList<java.lang.reflect.Method> methods)
        { 
            assert methods.size() > 0;
            m_methods = new java.lang.reflect.Method [methods.size()];
            methods.toArray(m_methods);
        }

        /**
         * Uses the first overload. Overloads may still differ when all their return types are
         * primitive: Math.abs with one parameter returns int, long, float or double, and whichever
         * getMethods lists first is reported.
         */
        @Override Class getType () {return m_methods[0].getReturnType();}
        @Override boolean isMethod () {return true;}
        @Override String getFullName () {return m_methods[0].getDeclaringClass().getName() + '.' + getSimpleName();}
        @Override String getSimpleName () {return m_methods[0].getName();}

        @Override Object evaluate (Object contextZero, Object[] args) throws MatrixException
        {
            // With one overload narrow returns it without scoring, so null means several overloads
            // were tried and none reached a total score of zero or more.
            java.lang.reflect.Method m = narrow (m_methods, args);
            if (m == null)
            {
                if (m_methods.length == 1) convertParms (args, m_methods[0].getParameterTypes()); // throws conversion exceptions
                throw new MatrixException (1073741920, getSimpleName());
            }

            // Conversion can throw a MatrixException before anything is invoked, for example when
            // a number is out of range for an int parameter.
            Object[] parms = convertParms (args, m.getParameterTypes()); // throws conversion exception
            try
            {
                // For static methods invoke ignores contextZero, so null is accepted there.
                return m.invoke(contextZero, parms);
            }
            catch (IllegalAccessException e)
            {
                throw new MatrixException (e, 1073741922, getSimpleName());
            }
            catch (InvocationTargetException e)
            {
                // ccc at yyy.<method/constructor> (file.java:123) <- got to do it by hand
                String where = '[' + e.getCause().getStackTrace()[0].toString() + "] ";
                // The message puts the top frame of the thrown exception in brackets, followed by
                // that exception's own text, so the script author sees where inside the called
                // code it failed.
                throw new MatrixException (1073741923, getSimpleName(), where + e.getTargetException().toString());
            }
        }

    }

    /**
     * Wraps one public field; only reading is supported.
     */
    static class Field extends Member
    {
        private java.lang.reflect.Field m_field;

        protected Field (java.lang.reflect.Field field)
        {
            m_field = field;
        }

        @Override Class getType () {return m_field.getType();}
        @Override boolean isField () {return true;}
        @Override String getFullName () {return m_field.getDeclaringClass().getName() + '.' + getSimpleName();}
        @Override String getSimpleName () {return m_field.getName();}

        @Override Object evaluate (Object contextZero, Object[] args) throws MatrixException
        {
            try
            {
                // A static field ignores contextZero, and a primitive field value comes back
                // boxed, ready for convertJavaObjectToInternal.
                return m_field.get(contextZero);
            }
            catch (IllegalAccessException e) // shouldnt happen
            {
                throw new MatrixException (e);
            }
        }
    }

    /**
     * Holds all public constructors of one class that take the same number of parameters.
     */
    static class Constructor extends Member
    {
        private java.lang.reflect.Constructor [] m_constructors;

        protected Constructor (ArrayList<java.lang.reflect.Constructor> constructors)
        {
            assert constructors.size() > 0;
            m_constructors = new java.lang.reflect.Constructor [constructors.size()];
            constructors.toArray(m_constructors);
        }

        /**
         * The type is the class being built, so the result type of a construction is that class.
         */
        @Override Class getType () {return m_constructors[0].getDeclaringClass();}
        @Override boolean isConstructor () {return true;}
        @Override String getFullName () {return m_constructors[0].getDeclaringClass().getName();}
        /**
         * Constructor.getName returns the declaring class's full name, so this is the same string
         * as getFullName.
         */
        @Override String getSimpleName () {return m_constructors[0].getName();}

        @Override Object evaluate (Object contextZero, Object[] args) throws MatrixException
        {
            // Overloads are chosen as in Method.evaluate; contextZero plays no part in
            // construction.
            java.lang.reflect.Constructor c = narrow (m_constructors, args);
            if (c == null)
            {
                if (m_constructors.length == 1) convertParms (args, m_constructors[0].getParameterTypes()); // throws conversion exceptions
                throw new MatrixException (1073741921, getSimpleName());
            }

            Object[] parms = convertParms (args, c.getParameterTypes()); // throws conversion exception
            try
            {
                return c.newInstance(parms);
            }
            catch (InstantiationException e)
            {
                // Instantiation and access failures share one error code and carry the full class
                // name.
                throw new MatrixException (e, 1073741924, getFullName());
            }
            catch (IllegalAccessException e)
            {
                throw new MatrixException (e, 1073741924, getFullName());
            }
            catch (InvocationTargetException e)
            {
                // ccc at yyy.<method/constructor> (file.java:123) <- got to do it by hand
                String where = '[' + e.getCause().getStackTrace()[0].toString() + "] ";
                throw new MatrixException (1073741923, getFullName(), where + e.getTargetException().toString());
            }
        }
    }

    /**
     * Matches static public methods, including inherited ones, by name ignoring case and by exact
     * parameter count. It fails when no method matches, or when two matches in a row return
     * different types and at least one of them is not primitive; for example, an overload
     * returning String next to one returning int is a conflict.
     */
    static Method findStaticMethod (Class clazz, String name, int parmCount) throws MatrixException
    {
        ArrayList<java.lang.reflect.Method> list = new ArrayList<java.lang.reflect.Method> ();
        // collect methods
        boolean rtTypeConflict = false;
        Class rtType = null;
        for (java.lang.reflect.Method m : clazz.getMethods())
        {
            // Because case is ignored, "ABS" finds Math.abs, and overloads whose names differ only
            // in case land in the same group.
            if (m.getName().equalsIgnoreCase(name) && (m.getModifiers() & Modifier.STATIC) != 0)
                if (m.getParameterTypes().length == parmCount)
                {
                    list.add(m);
                    // Each match is compared with the previous match's return type; double next to
                    // int passes, because both are primitive.
                    if (rtType != null && rtType != m.getReturnType())
                        if (!rtType.isPrimitive() || !m.getReturnType().isPrimitive()) // differing primitive return types are tolerated
                            rtTypeConflict = true;
                    rtType = m.getReturnType();
                }
        }
        if (list.size() > 0 && !rtTypeConflict) return new Method (list);

        // Builds the expected signature for the error text; name "foo" with parmCount 2 gives
        // "public static <returnType> foo(param1,param2)", and parmCount 0 gives "foo()".
        StringBuffer expected = new StringBuffer ();
        expected.append("public static <returnType> ");
        expected.append(name);
        expected.append('(');
        for (int i=0; i<parmCount; i++)
        {
            if (i>0) expected.append(',');
            expected.append("param"); expected.append(i + 1);
        }
        expected.append(')');
        // A return-type conflict is reported differently from a method that was not found.
        if (rtTypeConflict) throw new MatrixException (1073741910, expected.toString());
        throw new MatrixException (1073741911, expected.toString(), clazz.getName());
    }

    /**
     * Constructors are matched by argument count alone; every public constructor with that many
     * parameters becomes a candidate.
     */
    static Constructor findConstructor (Class clazz, int parmCount) throws MatrixException
    {
        ArrayList<java.lang.reflect.Constructor> list = new ArrayList<java.lang.reflect.Constructor> ();
        // collect constructors
        for (java.lang.reflect.Constructor<?> c : clazz.getConstructors())
        {
            if (c.getParameterTypes().length == parmCount)
                list.add(c);
        }
        if (list.size() > 0) return new Constructor (list);

        // For java.util.Date with one argument the message text is "public
        // java.util.Date(param1)".
        StringBuffer expected = new StringBuffer ();
        expected.append("public ");
        expected.append(clazz.getName());
        expected.append('(');
        for (int i=0; i<parmCount; i++)
        {
            if (i>0) expected.append(',');
            expected.append("param"); expected.append(i + 1);
        }
        expected.append(')');
        throw new MatrixException (1073741912, expected.toString(), clazz.getName());
    }

    /**
     * Same search as findStaticMethod, but instance methods also qualify, and the class must be in
     * the allowed set.
     */
    static Method findMethod (Class clazz, String name, int parmCount) throws MatrixException
    {
        // The allowed-set check runs first, so a class outside the set fails even when the method
        // exists.
        checkAllowed(clazz);
        ArrayList<java.lang.reflect.Method> list = new ArrayList<java.lang.reflect.Method> ();
        // collect methods
        boolean rtTypeConflict = false;
        Class rtType = null;
        for (java.lang.reflect.Method m : clazz.getMethods())
        {
            if (m.getName().equalsIgnoreCase(name))
                if (m.getParameterTypes().length == parmCount)
                {
                    list.add(m);
                    if (rtType != null && rtType != m.getReturnType())
                        if (!rtType.isPrimitive() || !m.getReturnType().isPrimitive()) // differing primitive return types are tolerated
                            rtTypeConflict = true;
                    rtType = m.getReturnType();
                }
        }
        if (list.size() > 0 && !rtTypeConflict) return new Method (list);

        StringBuffer expected = new StringBuffer ();
        expected.append("public <returnType> ");
        expected.append(name);
        expected.append('(');
        for (int i=0; i<parmCount; i++)
        {
            if (i>0) expected.append(',');
            expected.append("param"); expected.append(i + 1);
        }
        expected.append(')');
        if (rtTypeConflict) throw new MatrixException (1073741910, expected.toString());
        throw new MatrixException (1073741911, expected.toString(), clazz.getName());
    }

    /**
     * Returns the first public field, including inherited ones, whose name matches ignoring case;
     * "max_value" finds Integer.MAX_VALUE.
     */
    static Field findField (Class clazz, String name) throws MatrixException
    {
        // Arrays are rejected before the allowed-set check, with their own error code.
        if (clazz.isArray()) throw new MatrixException (1073741925);
        checkAllowed(clazz);
        for (java.lang.reflect.Field f : clazz.getFields())
        {
            if (f.getName().equalsIgnoreCase(name))
                return new Field (f);
        }
        throw new MatrixException (1073741913, name, clazz.getName());
    }

    /**
     * Maps a Java result to a script value, and the order of the checks decides the outcome. Null
     * becomes empty, any Number becomes a double, and collections and arrays become value lists,
     * converted element by element.
     */
    static Token.Value convertJavaObjectToInternal (Object javaObject) throws MatrixException
    {
        if (javaObject == null) return Token.Empty.EMPTY;

        Class javaClass = javaObject.getClass();
        // Tested first, so any Number subclass, not just the boxed types, becomes a number; a Long
        // above 2^53 loses precision in doubleValue.
        if (Number.class.isAssignableFrom(javaClass))
        {
            double d = ((Number)javaObject).doubleValue();
            // NaN is returned as the null number rather than as a numeric NaN.
            if (Double.isNaN(d)) return Token.Number.NULL;
            return Token.Number.create(d);
        }
        if (javaClass == String.class) return Token.Text.create(new CharBuffer (((String)javaObject)));
        if (javaClass == Boolean.class) return ((Boolean)javaObject).booleanValue() ? Token.Boolean.TRUE : Token.Boolean.FALSE;
        if (javaClass == Character.class) return Token.Text.create(new CharBuffer ((Character)javaObject));
        // Only the exact Date class takes this path; a Date subclass fails the == test and falls
        // through to the toString text at the end.
        if (javaClass == Date.class) return Token.Number.create(DateTime.getExcelTime(((Date)javaObject).getTime()));
        if (Collection.class.isAssignableFrom(javaClass))
        {
            Collection list = (Collection)javaObject;
            Token.ValueList ret = new Token.ValueList (list.size());
            // Elements are converted recursively in the collection's iteration order, so nested
            // collections become nested lists.
            for (Object e : list) ret.add(convertJavaObjectToInternal(e));
            return ret;
        }
        if (javaClass.isArray())
        {
            int len = Array.getLength(javaObject);
            Token.ValueList ret = new Token.ValueList (len);
            // Array.get boxes primitive elements, so an int[] of {1,2} becomes a list of the
            // numbers 1.0 and 2.0.
            for (int i = 0; i < len; i++) ret.add(convertJavaObjectToInternal(Array.get(javaObject, i)));
            return ret;
        }
        if (javaClass.isPrimitive())
        {
            throw new MatrixException (1073741914, javaClass.getName());
        }
        // Any other object becomes text through its toString.
        return Token.Text.create(new CharBuffer (javaObject.toString()));
    }

    /**
     * A non-primitive class is returned unchanged; void.class matches no branch and is returned as
     * is.
     */
    private static Class getWrapperTypeForPrimitive (Class primitive)
    {
        if (primitive == double.class) return Double.class;
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == char.class) return Character.class;
        if (primitive == byte.class) return Byte.class;
        if (primitive == short.class) return Short.class;
        if (primitive == float.class) return Float.class;
        return primitive;
    }

    /**
     * Converts positionally into a new array; the caller passes one argument per parameter of the
     * chosen overload.
     */
    private static Object[] convertParms (Object[] parms, Class [] parmTypes) throws MatrixException
    {
        assert parms.length == parmTypes.length;
        Object[] ret = new Object [parms.length];
        for (int i = 0; i < parms.length; i++)
        {
            ret[i] = convert (parms[i], parmTypes[i]); // throws conversion exceptions
        }
        return ret;        
    }

    /**
     * Token values convert themselves. A raw Java object passes through when it is assignable to
     * the target type, or is narrowed from one Number type to another when it fits the range. Long
     * 5 to int gives Integer 5; Long 3e9 to int exceeds 2147483647 and throws; Double 2.7 to int
     * truncates to 2.
     */
    static Object convert (Object parm, Class member) throws MatrixException
    {
        if (parm instanceof Token.Value) return ((Token.Value)parm).convertToJavaObject(member);

        // use the wrapper type for primitive parameters
        if (member.isPrimitive()) member = getWrapperTypeForPrimitive(member);

        if (member.isAssignableFrom(parm.getClass())) return parm;
        if (Number.class.isAssignableFrom(member) && Number.class.isAssignableFrom(parm.getClass()))
        {
            Number n = (Number)parm;
            double d = n.doubleValue();
            // Any Number is accepted for a Double target with no range check.
            if (member == Double.class) return n.doubleValue();
            if (member == Integer.class && d <= 2.147483647E09 && d >= -2.147483648E09) return n.intValue();
            if (member == Float.class && d <= 3.4028234663852886E38 && d >= -3.4028234663852886E38) return n.floatValue();
            if (member == Long.class && d <= 9.223372036854776E18 && d >= -9.223372036854776E18) return n.longValue();
            if (member == Short.class && d <= 32767.0 && d >= -32768.0) return n.shortValue();
            if (member == Byte.class && d <= 127.0 && d >= -128.0) return n.byteValue();
        }
        throw new MatrixException (1073741919, parm.getClass().getName(), member.getName());
    }

    /**
     * Adds up per-argument scores for each overload and keeps the highest total. maxScore starts
     * at -1, so only totals of zero or more can win. A raw Integer argument against Math.abs
     * scores 5 for abs(int) and -99 for the long, float and double forms, so abs(int) is chosen.
     */
    protected static java.lang.reflect.Method narrow (java.lang.reflect.Method[] methods, Object[] args)
    {
        // A single overload is returned unscored, so its argument conversion alone decides
        // success.
        if (methods.length == 1) return methods[0];
        int maxScore = -1;
        java.lang.reflect.Method result = null;
        for (java.lang.reflect.Method mj : methods)
        {
            Class[] parmTypes = mj.getParameterTypes();
            int totalScore = 0;
            for (int i = 0; i < args.length; i++)
            {
                totalScore += getMatchScore (args[i], parmTypes[i]);
            }
            // The strict comparison keeps the earlier overload on a tie, so getMethods order
            // breaks ties.
            if (totalScore > maxScore) {maxScore = totalScore; result = mj;}
        }
        return result;
    }

    /**
     * Constructor counterpart of the method narrow, with the same scoring and tie rule.
     */
    protected static java.lang.reflect.Constructor narrow (java.lang.reflect.Constructor[] constructors, Object[] args)
    {
        if (constructors.length == 1) return constructors[0];
        int maxScore = -1;
        java.lang.reflect.Constructor result = null;
        for (java.lang.reflect.Constructor c : constructors)
        {
            Class[] parmTypes = c.getParameterTypes();
            int totalScore = 0;
            for (int i = 0; i < args.length; i++)
            {
                totalScore += getMatchScore (args[i], parmTypes[i]);
            }
            if (totalScore > maxScore) {maxScore = totalScore; result = c;}
        }
        return result;
    }

    /**
     * Scores a raw Java argument: 5 for an exact class match, lower grades for assignable types, 0
     * for wider types such as Object or Number, and -99 for unrelated types. A single -99 keeps
     * the total negative unless twenty or more other arguments score 5.
     */
    static int getMatchScore (Object parm, Class member)
    {
        if (parm instanceof Token.Value) return ((Token.Value)parm).getJavaMatchScore (member);

        // use the wrapper type for primitive parameters
        if (member.isPrimitive()) member = getWrapperTypeForPrimitive(member);

        Class parmClass = parm.getClass();
        if (parmClass == member) return 5; // considered perfect
        if (member.isAssignableFrom(parmClass))
        {
            if (member == Double.class) return 4; // most precise
            if (member == Float.class) return 3; // rather precise
            if (member == Long.class) return 3; // rather precise
            if (member == Integer.class) return 2; // still supported by internal
            return 0; // minimum score
        }
        return -99;
    }

    /**
     * Converts a script number to the requested Java type; null, Object and double all give a
     * Double. Casts follow Java rules: 3.9 to int gives 3, 1e10 to int saturates to
     * Integer.MAX_VALUE, and 70000.0 to short wraps through int to 4464.
     */
    static Object convert (Token.Number n, Class czzz) throws MatrixException // null here means BestChoice
    {
        double d = n.getValue();
        if (czzz == null || czzz == Double.class || czzz == double.class || czzz == Object.class) return Double.valueOf(d);
        if (czzz == Integer.class || czzz == int.class) return Integer.valueOf((int)d);
        // The number is treated as a serial date and turned into milliseconds by
        // DateTime.numberToMillis.
        if (czzz == Date.class) {long x = DateTime.numberToMillis(d); return new Date(x);}
        if (czzz == Long.class || czzz == long.class) return Long.valueOf((long)d);
        if (czzz == Float.class || czzz == float.class) return Float.valueOf((float)d);
        if (czzz == Short.class || czzz == short.class) return Short.valueOf((short)d);
        if (czzz == Byte.class || czzz == byte.class) return Byte.valueOf((byte)d);
        throw new MatrixException (1073741919, 1073741937, czzz.getName());
    }

    /**
     * With these scores a number always prefers a double parameter (5). For 2.5, float scores 4,
     * because 2.5 is exact as a float, and int scores 1; for 3, int scores 2 and long scores 3, so
     * an int overload wins only when no wider numeric one exists.
     */
    static int getMatchScore (Token.Number n, Class czzz)
    {
        double d = n.getValue();
        if (czzz == Integer.class || czzz == int.class) return d == (int)d ? 2 : 1;
        if (czzz == Double.class || czzz == double.class) return 5;
        if (czzz == Date.class) return 4;
        if (czzz == Long.class || czzz == long.class) return d == (long)d ? 3 : 1;
        if (czzz == Float.class || czzz == float.class) return d == (float)d ? 4 : 2;
        // Short and byte score 1 when the value is whole and fits, and 0 otherwise; 0 still lets
        // them win as the only candidate, and the later cast then wraps.
        if (czzz == Short.class || czzz == short.class) return d == (short)d ? 1 : 0;
        if (czzz == Byte.class || czzz == byte.class) return d == (byte)d ? 1 : 0;
        if (czzz == Object.class) return 0;
        return -99;
    }

    /**
     * Returns a String for string-like or best-choice targets and null for null text. A char
     * target takes the first character, with char 0 for null or empty text: "abc" gives 'a'.
     */
    static Object convert (Token.Text n, Class czzz) throws MatrixException // null here means BestChoice
    {
        CharBuffer s = n.getValue();
        if (czzz == null || czzz == String.class || czzz == CharSequence.class || czzz == Object.class) 
        {
            return s == null ? null : s.toString();
        }
        if (czzz == Character.class || czzz == char.class) 
        {
            return s == null || s.length() == 0 ? Character.valueOf((char)0) : Character.valueOf(s.charAt(0));
        }
        // Only char and Character arrays are accepted; any other array type fails with its own
        // error code.
        if (czzz.isArray())
        {
            if (czzz.getComponentType() == Character.class || czzz.getComponentType() == char.class)
            {
                 return s == null ? null : s.getChars();
            }
            throw new MatrixException (1073741917, 1073741938);
        }
        throw new MatrixException (1073741919, 1073741938, czzz.getName());
    }

    /**
     * Text of exactly one character prefers a char parameter (3) over String (2); "xy" scores 0
     * for char, so String wins.
     */
    static int getMatchScore (Token.Text n, Class czzz)
    {
        if (czzz == String.class || czzz == CharSequence.class) return 2;
        // isNull is checked first, so getValue is never read for null text.
        if (czzz == Character.class || czzz == char.class) return n.isNull() || n.getValue().length() != 1 ? 0 : 3;
        if (czzz.isArray() && (czzz.getComponentType() == Character.class || czzz.getComponentType() == char.class)) return 1;
        if (czzz == Object.class) return 0;
        return -99;
    }

    static Object convert (Token.Boolean n, Class czzz) throws MatrixException // null here means BestChoice
    {
        // Compares by identity with the shared TRUE constant.
        if (czzz == null || czzz == Boolean.class || czzz == boolean.class || czzz == Object.class) return Boolean.valueOf(n == Token.Boolean.TRUE);
        throw new MatrixException (1073741919, 1073741939, czzz.getName());
    }

    static int getMatchScore (Token.Boolean n, Class czzz) 
    {
        // Boolean parameters score 1 and Object scores 0, so an Object overload loses to a boolean
        // one.
        if (czzz == Boolean.class || czzz == boolean.class) return 1;
        if (czzz == Object.class) return 0;
        return -99;
    }

    /**
     * Converts a value list: a null or Object target gets an ArrayList whose elements are each
     * converted with a null target, the best-choice case.
     */
    static Object convert (Token.ValueList list, Class czzz) throws MatrixException // null here means BestChoice
    {
        if (czzz == null || czzz == Object.class)
        {
            ArrayList ret = new ArrayList (list.size());
            for (int i = 0; i < list.size(); i++)
            {
                ret.add (convert(list.get(i), null));
            }
            return ret;
        }
        if (czzz.isArray())
        {
            Class ct = czzz.getComponentType();
            // Array.set unboxes into primitive arrays, so a list of 1, 2, 3 can fill an int[].
            Object ret = Array.newInstance(ct, list.size());
            try
            {
                for (int i = 0; i < list.size(); i++)
                {
                    Array.set(ret, i, convert(list.get(i), ct));
                }
                return ret;
            }
            catch (Exception e)
            {
                // Any element failure, including a MatrixException from convert, is rewrapped with
                // the component type's name.
                throw new MatrixException (e, 1073741918, ct.getName());
            }
        }
        // collections
        if (Collection.class.isAssignableFrom(czzz)) 
        {
            // Elements use best-choice conversion whatever the collection's declared element type
            // is.
            ArrayList collectionParm = new ArrayList (list.size());
            for (int i = 0; i < list.size(); i++)
            {
                collectionParm.add (convert(list.get(i), null));
            }
            // A Set interface gets a HashSet, which drops duplicates and loses order; any other
            // collection interface gets the ArrayList itself.
            if (czzz.isInterface()) // try impl interfaces
            {
                if (Set.class.isAssignableFrom(czzz))
                {
                    return new HashSet (collectionParm);
                }
                return collectionParm;
            }
            else // try to construct on the fly
            {
                // A concrete collection class needs a public constructor that takes a Collection,
                // as LinkedList and TreeSet have.
                Class[] constructorSignature = new Class []{Collection.class};
                java.lang.reflect.Constructor c;
                try
                {
                    c = czzz.getConstructor(constructorSignature);
                }
                catch (NoSuchMethodException e)
                {
                    assert false: "assertion: Collection types are required to implement constructor Class(Collection)";
                    throw new MatrixException (e);
                }
                Object[] cParms = new Object[] { collectionParm };
                try
                {
                    return c.newInstance(cParms);
                }
                catch (Exception e) // non-specific
                {
                    // Any failure of the constructor is reported with the target class name.
                    throw new MatrixException (e, 1073741916, czzz.getName());
                }
            }
        }
        // Targets that are not Object, an array or a Collection are refused.
        throw new MatrixException (1073741919, 1073741940, czzz.getName());
    }

    /**
     * An array target is scored by the list's first element alone against the component type, and
     * an empty list scores 0; Collection and Object targets always score 0.
     */
    static int getMatchScore (Token.ValueList list, Class czzz) 
    {
        // not great but good enough
        if (czzz.isArray())
        {
            Class ct = czzz.getComponentType();
            if (list.size() > 0) return getMatchScore (list.get(0), ct);
            return 0;
        }
        if (Collection.class.isAssignableFrom(czzz)) return 0;
        if (czzz == Object.class) return 0;
        return -99;
    }
}
