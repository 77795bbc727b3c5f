package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

import java.sql.SQLException;

/**
 * Row handler over a row source that can be swapped. Each row that next() moves to is handed to
 * the listeners, and the end of the rows is told to them once. Without a source there are no
 * rows.
 */
public class RowHandlerImpl extends SharedObj implements RowHandler
{
    private RowSource m_source;
    private final RowListenerList m_listeners = new RowListenerList(this);
    private boolean m_bEnded;

    public RowHandlerImpl(RowSource source)
    {
        m_source = source;
    }

    // Swap the source; the new source starts at its first row.
    public void setSource(RowSource source)
    {
        m_source = source;
        m_bEnded = false;
    }

    public void addListener(RowListener listener)
    {
        m_listeners.addListener(listener);
    }

    public void removeListener(RowListener listener)
    {
        m_listeners.removeListener(listener);
    }

    public void iterate() throws F1Exception, SQLException
    {
        while (next())
        {
            // each row is handed on by next()
        }
    }

    /**
     * Moves the source on. Subclasses may move over something else.
     */
    protected boolean _next() throws F1Exception, SQLException
    {
        return m_source != null && m_source.next();
    }

    public boolean next() throws F1Exception, SQLException
    {
        if (_next())
        {
            m_listeners.fireRowEvent(getRow());
            return true;
        }
        if (!m_bEnded)
        {
            m_bEnded = true;
            m_listeners.fireEndEvent();
        }
        return false;
    }

    public void close() throws F1Exception, SQLException
    {
        if (m_source != null)
            m_source.close();
    }

    public QueryMetaData getMetaData()
    {
        return m_source == null ? null : m_source.getMetaData();
    }

    public Row getRow()
    {
        return m_source == null ? null : m_source.getRow();
    }

    public FieldValue getFieldValue(int col) throws F1Exception
    {
        return m_source.getFieldValue(col);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        throw new UnsupportedOperationException();
    }

    public void sharedCopy(Const src, CopyInfo copyInfo)
    {
        throw new UnsupportedOperationException();
    }
}
