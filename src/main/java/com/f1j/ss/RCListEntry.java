package com.f1j.ss;

/**
 * One row (or column) as laid out on screen or page by an RCList: its number, the pixel range it
 * covers, and how it shows in the outline bar.
 */
class RCListEntry
{
    int m_nRC;
    int m_nStart;
    int m_nEnd; // inclusive
    boolean m_bIsPageBreak;
    int m_nOutlineLevel;
    /**
     * 0 for a plain outlined row, other values for the kinds of outline button.
     */
    int m_eOutlineType;

    void copy(RCListEntry src) {
        m_nRC = src.m_nRC;
        m_nStart = src.m_nStart;
        m_nEnd = src.m_nEnd;
        m_bIsPageBreak = src.m_bIsPageBreak;
        m_nOutlineLevel = src.m_nOutlineLevel;
        m_eOutlineType = src.m_eOutlineType;
    }
}
