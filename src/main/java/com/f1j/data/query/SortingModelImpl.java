package com.f1j.data.query;

import com.f1j.util.F1Exception;
import com.f1j.util.Group;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Comparator;

/**
 * Sorting model over a copy of its sort keys. Rows are compared field by field in the order of
 * the keys, text by the collation of the group. Keys without an order and keys on fields the rows
 * lack are passed over.
 */
public class SortingModelImpl implements SortingModel
{
    private final Group m_group;
    private final SortingModelInfo m_sortingModelInfo;

    public SortingModelImpl(Group group, SortingModelInfo sortingModelInfo)
    {
        m_group = group;
        m_sortingModelInfo = new SortingModelInfoImpl(sortingModelInfo);
    }

    public SortingModelInfo getSortingModelInfo()
    {
        return m_sortingModelInfo;
    }

    public void setSortingModelInfo(SortingModelInfo sortingModelInfo)
    {
        m_sortingModelInfo.set(sortingModelInfo);
    }

    /**
     * A failure to read a field is thrown as an UndeclaredThrowableException around the
     * F1Exception.
     */
    public Comparator getComparator()
    {
        return new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                final Row row1 = (Row)o1;
                final Row row2 = (Row)o2;
                final int count = m_sortingModelInfo.getSortCount();
                try
                {
                    for (int i = 0; i < count; i++)
                    {
                        final SortingModelInfo.SortInfo sortInfo = m_sortingModelInfo.getSortInfo(i);
                        if (sortInfo.getSortType() == ESortType.None)
                            continue;
                        final int field = row1.getMetaData().findFieldName(sortInfo.getKey());
                        if (field < 0)
                            continue;
                        final int result = row1.getFieldValue(field).compare(row2.getFieldValue(field), m_group);
                        if (result != 0)
                            return sortInfo.getSortType().isDescending() ? -result : result;
                    }
                }
                catch (F1Exception e)
                {
                    throw new UndeclaredThrowableException(e);
                }
                return 0;
            }
        };
    }
}
