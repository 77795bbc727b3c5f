package com.f1j.util;

/**
 * Counts how deep a piece of work has entered itself: begin and end bracket each entry, and
 * isSet tells whether the work is under way.
 */
public class RecursiveState
{
    private int m_nDepth;

    public void begin()
    {
        ++m_nDepth;
    }

    public void end()
    {
        assert m_nDepth > 0;
        --m_nDepth;
    }

    public boolean isSet()
    {
        return m_nDepth > 0;
    }
}
