package com.f1j.chart;

/**
 * The state of a walk along the major or the minor positions of a scale. The scale sets the
 * number of positions and computes the value at each; the walk keeps the current position and
 * value.
 */
class Walk
{
    boolean m_bMajor;
    int     m_iMajorPositions;
    int     m_iMinorPositions;
    int     m_iCurPosition;
    double  m_dCurValue;

    /**
     * Scratch value of the scale, such as the decade a logarithmic minor walk is in.
     */
    double  m_dTempValue;

    /**
     * Starts a walk at the first position.
     */
    void init(boolean bMajor)
    {
        m_bMajor = bMajor;
        m_iCurPosition = 0;
    }

    int getNumPositions()
    {
        return m_bMajor ? m_iMajorPositions : m_iMinorPositions;
    }

    void setCurValue(double value)
    {
        m_dCurValue = value;
    }

    /**
     * A minor position is overlapped when a major position lies on it: every n-th minor position,
     * n being the number of minor positions in one major division.
     */
    boolean isOverlapped()
    {
        if (m_bMajor || m_iMajorPositions < 2)
            return false;
        int perMajor = Math.round((float) m_iMinorPositions / (m_iMajorPositions - 1));
        return perMajor > 0 && m_iCurPosition % perMajor == 0;
    }
}
