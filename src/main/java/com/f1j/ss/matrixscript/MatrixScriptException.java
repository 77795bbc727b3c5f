/*
 * Carries a script error either as plain text or as a resource id with up to three substitution
 * strings and an optional cause. Resource-based messages are formatted only when asked for,
 * through Resources. A cause's message is appended on its own line, and when the cause is also of
 * this type it is formatted with the same Resources.
 */
package com.f1j.ss.matrixscript;

public class MatrixScriptException
extends Exception {
    private static final int kNoResId = -1;
    private Throwable m_cause;
    /**
     * The string-only constructor leaves this at -1, which getMessage(Resources) reads as a
     * plain-text exception.
     */
    private int m_resId = -1;
    private String m_str1 = "";
    private String m_str2 = "";
    private String m_str3 = "";

    MatrixScriptException(String string) {
        super(string);
    }

    MatrixScriptException(int n) {
        this(n, "", "", "");
    }

    MatrixScriptException(int n, String string) {
        this(n, string, "", "");
    }

    MatrixScriptException(int n, String string, String string2) {
        this(n, string, string2, "");
    }

    MatrixScriptException(int n, String string, String string2, String string3) {
        this(null, n, string, string2, string3);
    }

    MatrixScriptException(Throwable throwable, int n) {
        this(throwable, n, "", "", "");
    }

    MatrixScriptException(Throwable throwable, int n, String string) {
        this(throwable, n, string, "", "");
    }

    MatrixScriptException(Throwable throwable, int n, String string, String string2) {
        this(throwable, n, string, string2, "");
    }

    /**
     * Every resource-based constructor funnels into this one; the shorter ones pass empty strings
     * for missing substitutions and null for a missing cause.
     */
    MatrixScriptException(Throwable throwable, int n, String string, String string2, String string3) {
        this.m_cause = throwable;
        this.m_resId = n;
        this.m_str1 = string;
        this.m_str2 = string2;
        this.m_str3 = string3;
    }

    public String getMessage() {
        return this.getMessage(Resources.getResources(null, 1415342));
    }

    String getMessage(Resources resources) {
        // Plain-text exceptions ignore the resources argument and return the text given to the
        // constructor.
        if (this.m_resId == -1) {
            return super.getMessage();
        }
        StringBuffer stringBuffer = new StringBuffer();
        // The three substitution strings are always passed, empty when unused.
        stringBuffer.append(resources.formatString(this.m_resId, this.m_str1, this.m_str2, this.m_str3));
        if (this.m_cause != null) {
            stringBuffer.append("\n");
            if (this.m_cause instanceof MatrixScriptException) {
                MatrixScriptException matrixScriptException = (MatrixScriptException)((Object)this.m_cause);
                stringBuffer.append(matrixScriptException.getMessage(resources));
            } else {
                stringBuffer.append(this.m_cause.getMessage());
            }
        }
        return stringBuffer.toString();
    }

    public String toString() {
        return this.getMessage();
    }
}
