package com.f1j.ss.report;

import com.f1j.data.query.FieldValue;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.data.query.RowListener;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;

import java.util.ArrayList;

/**
 * Turns the rows of a result, sorted by its groups, into the begin and end events of the grouping
 * levels of a report range. For each row the groups whose key changed end, innermost first, the
 * row goes to the row binder, those groups begin again, outermost first, and the row level begins
 * and ends. The range level begins with the first row and ends after the last.
 */
public abstract class GroupedRowsetAdapter implements RowListener
{
    /**
     * Told when the range starts and when it ends.
     */
    public interface RowsetListener
    {
        public void onStart() throws F1Exception;

        public void onEnd() throws F1Exception;
    }

    private RowListener m_rowBinder;
    private RowsetListener m_rowsetListener;
    /** The levels from the range level to the row level. */
    private GroupingLevel[] m_levels;
    /** The key field of each level, or -1 for the range and row levels and unknown keys. */
    private int[] m_keyFields;
    private FieldValue[] m_keys;
    private boolean m_bStarted;

    protected abstract Group getGroup();

    protected abstract GroupingLevel getRangeGroupingLevel();

    protected abstract RowListener createRowBinder();

    protected abstract RowsetListener createRowsetListener();

    public void onRow(Row row) throws F1Exception
    {
        int first;
        if (!m_bStarted)
        {
            start(row.getMetaData());
            first = 0;
        }
        else
        {
            // the outermost group whose key changed, or the row level
            first = m_levels.length - 1;
            for (int i = 1; i < m_levels.length - 1; i++)
            {
                if (m_keyFields[i] != -1
                        && m_keys[i].compare(row.getFieldValue(m_keyFields[i]), getGroup()) != 0)
                {
                    first = i;
                    break;
                }
            }
            for (int i = m_levels.length - 2; i >= first; i--)
                m_levels[i].endGroup(m_levels[i].getName());
        }
        m_rowBinder.onRow(row);
        for (int i = first; i < m_levels.length; i++)
        {
            if (m_keyFields[i] != -1)
                m_keys[i] = row.getFieldValue(m_keyFields[i]);
            m_levels[i].beginGroup(m_levels[i].getName());
        }
        GroupingLevel rowLevel = m_levels[m_levels.length - 1];
        rowLevel.endGroup(rowLevel.getName());
    }

    /**
     * Ends the open groups and the range. A result without rows still starts and ends the range.
     */
    public void onEnd() throws F1Exception
    {
        if (!m_bStarted)
        {
            start(null);
            m_levels[0].beginGroup(m_levels[0].getName());
            m_levels[0].endGroup(m_levels[0].getName());
        }
        else
        {
            for (int i = m_levels.length - 2; i >= 0; i--)
                m_levels[i].endGroup(m_levels[i].getName());
        }
        m_rowBinder.onEnd();
        m_rowsetListener.onEnd();
        m_bStarted = false;
    }

    private void start(QueryMetaData metaData) throws F1Exception
    {
        ArrayList levels = new ArrayList();
        for (GroupingLevel level = getRangeGroupingLevel(); level != null; level = level.getFirstChild())
            levels.add(level);
        m_levels = (GroupingLevel[])levels.toArray(new GroupingLevel[levels.size()]);
        m_keyFields = new int[m_levels.length];
        m_keys = new FieldValue[m_levels.length];
        for (int i = 0; i < m_levels.length; i++)
        {
            m_keyFields[i] = -1;
            if (metaData != null && !m_levels[i].isRangeGroup() && !m_levels[i].isRowGroup())
                m_keyFields[i] = metaData.findFieldName(((GroupNode)m_levels[i]).getGroupInfo().getKeyName());
        }
        m_rowBinder = createRowBinder();
        m_rowsetListener = createRowsetListener();
        m_bStarted = true;
        m_rowsetListener.onStart();
    }
}
