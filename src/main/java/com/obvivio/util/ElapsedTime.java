/*
 * Measures wall-clock milliseconds between begin() and end(), both returning this so calls can be
 * chained.
 */
package com.obvivio.util;

@SuppressWarnings({"UnusedDeclaration"})
public class ElapsedTime {
    private long m_start;  //in milliseconds since January 1, 1970.
    private long m_end;
    
    public ElapsedTime() {
    }

    public ElapsedTime begin() {
        // Setting end equal to start makes the elapsed time 0 until end() is called.
        m_start = m_end = System.currentTimeMillis();
        return this;
    }

    public ElapsedTime end() {
        m_end = System.currentTimeMillis();
        return this;
    }

    public long getStart() {
        return m_start;
    }

    public long getEnd() {
        return m_end;
    }

    // For example, begin at 1000 and end at 1250 gives 250, shown by toString as "ms=250
    // (elapsed)".
    public long getElapsedMillis() {            // Get elapsed time in milliseconds
        return m_end - m_start;
    }

    @SuppressWarnings({"NonConstantStringShouldBeStringBuffer"})
    public String toString() {
        String result = "ms=" + getElapsedMillis();
        result += " (elapsed)";
        return result;
    }
}
