package com.f1j.chart;

/**
 * An undoable change to a chart. When it is made it keeps a copy of the chart; undo and redo are
 * the same toggle, which keeps the current state and puts the held one back, so that a second
 * swap returns to the start.
 */
public class UndoableEdit implements com.f1j.mvc.UndoableEdit
{
    private final ChartImpl m_chart;
    private final String m_strName;

    /**
     * The state the next swap puts back; null once the edit died.
     */
    private Chart m_held;
    private com.f1j.mvc.UndoableEdit m_secondaryUndo;

    UndoableEdit(ChartImpl chart, String strName)
    {
        m_chart = chart;
        m_strName = strName;
        m_held = chart.cloneWithModelSource();
    }

    public String getPresentationName()
    {
        return m_strName;
    }

    public void undo()
    {
        if (m_secondaryUndo != null)
            m_secondaryUndo.undo();
        swap();
    }

    public void redo()
    {
        swap();
        if (m_secondaryUndo != null)
            m_secondaryUndo.redo();
    }

    /**
     * The lock is held for the whole swap and released even if the copy throws.
     */
    private void swap()
    {
        if (m_held == null)
            return;
        m_chart.getLock();
        try
        {
            Chart current = m_chart.cloneWithModelSource();
            m_chart.copy(m_held);
            m_held = current;
            m_chart.invalidate(true);
        }
        finally
        {
            m_chart.releaseLock();
        }
    }

    public void die()
    {
        m_held = null;
        if (m_secondaryUndo != null)
            m_secondaryUndo.die();
    }

    public void setSecondaryUndo(com.f1j.mvc.UndoableEdit secondaryUndo)
    {
        m_secondaryUndo = secondaryUndo;
    }

    public com.f1j.mvc.UndoableEdit getSecondaryUndo()
    {
        return m_secondaryUndo;
    }
}
