package com.obvivio.util;

/**
 * The value a merge sort iterator advances its buffers to. A consuming hint also skips heads equal
 * to the value; a non-consuming one stops at them.
 */
public class Hint
{
    private Object m_hint;
    private boolean m_consume;

    /**
     * Sets the value to advance to.
     *
     * @param hint the value, or null for no hint
     * @param consume true to skip heads equal to the value as well
     */
    void set(Object hint, boolean consume)
    {
        m_hint = hint;
        m_consume = consume;
    }

    /**
     * @return the value to advance to, or null if there is none
     */
    public Object getHint()
    {
        return m_hint;
    }

    /**
     * @return true if heads equal to the hint are skipped too
     */
    public boolean isConsume()
    {
        return m_consume;
    }
}
