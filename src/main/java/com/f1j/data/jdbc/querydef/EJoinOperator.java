package com.f1j.data.jdbc.querydef;

/**
 * The comparison of a join condition. Query defs are saved by ordinal: don't reorder the
 * constants.
 */
public enum EJoinOperator {
    EQUALS("="),
    NOTEQUALS("<>"),
    GREATERTHAN(">"),
    GREATEREQUAL(">="),
    LESSTHAN("<"),
    LESSEQUAL("<=");

    private final String m_string;

    private EJoinOperator(String string) {
        m_string = string;
    }

    /**
     * Returns the operator as it is written in SQL, for example "&lt;&gt;".
     */
    public String getString() {
        return m_string;
    }

    public String toString() {
        return m_string;
    }
}
