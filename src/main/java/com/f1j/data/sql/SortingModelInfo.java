package com.f1j.data.sql;

import com.obvivio.data.sql.SqlName;

import java.util.ArrayList;
import java.util.List;

/**
 * The order a data set's rows are selected from its cache table in: the ORDER BY terms of the
 * sorts of a sorting model. Sorts the query itself does, and sorts by keys that aren't
 * columns of the table, give no term.
 */
public class SortingModelInfo
{
    private final com.f1j.data.query.SortingModelInfo m_sortingModelInfo;
    private final QueryMetaData m_metaData;
    private List<String> m_terms;

    /**
     * The terms are worked out now when initialize is true, else when first asked for. A null
     * sorting model gives no terms.
     */
    public SortingModelInfo(com.f1j.data.query.SortingModelInfo sortingModelInfo, QueryMetaData metaData,
        boolean initialize)
    {
        m_sortingModelInfo = sortingModelInfo;
        m_metaData = metaData;
        if (initialize)
            getTerms();
    }

    /**
     * Returns the ORDER BY terms, such as "\"Region\"" or "\"Sales\" DESC".
     */
    public List<String> getTerms()
    {
        if (m_terms == null)
        {
            m_terms = new ArrayList<String>();
            int count = m_sortingModelInfo == null ? 0 : m_sortingModelInfo.getSortCount();
            for (int i = 0; i < count; i++)
            {
                com.f1j.data.query.SortingModelInfo.SortInfo sort = m_sortingModelInfo.getSortInfo(i);
                if (sort.getSortType().isNoSort() || !isColumn(sort.getKey()))
                    continue;
                String term = new SqlName(sort.getKey()).getIdentifier();
                m_terms.add(sort.getSortType().isDescending() ? term + " DESC" : term);
            }
        }
        return m_terms;
    }

    private boolean isColumn(String key)
    {
        if (key == null || key.trim().length() == 0)
            return false;
        SqlName name = new SqlName(key);
        for (int i = 0; i < m_metaData.getColumnCount(); i++)
        {
            if (m_metaData.getColumnName(i).equals(name))
                return true;
        }
        return false;
    }
}
