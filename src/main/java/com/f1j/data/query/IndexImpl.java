/*
 * Holds one index of a query: a shared name, the name of its query, and sort keys kept in one
 * object that is changed in place. Callers work through the inner API object, which reads and
 * writes the same fields, and fromAPI turns that object back into its index. Copying goes through
 * sharedNewInstance and sharedCopy.
 */
package com.f1j.data.query;

import com.f1j.data.query.cache.IndexCollection;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidNameException;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.SharedIndexObj;

/**
 * An index of a query, held in the index collection of the data cache. Its name is unique among
 * the indexes of all queries.
 */
public class IndexImpl extends SharedIndexObj
{
    private NameSpace.Name m_name;
    private NameSpace.Name m_query;
    private final SortingModelInfo m_sortingModelInfo = new SortingModelInfoImpl();
    /**
     * One per index, made with it; fromAPI works only on objects given out by getAPI, and any
     * other Index throws ClassCastException.
     */
    private final Index m_api = new API();

    public IndexImpl(NameSpace.Name name, NameSpace.Name query)
    {
        m_name = name;
        m_query = query;
    }

    protected IndexImpl(IndexImpl src, CopyInfo copyInfo)
    {
        // Leaves the name and query null; sharedCopy sets them along with the sort keys.
        super(src, copyInfo);
    }

    // The index behind an API object, or null for null.
    public static IndexImpl fromAPI(Index index)
    {
        return index == null ? null : ((API)index).getImpl();
    }

    public Index getAPI()
    {
        return m_api;
    }

    public String getName()
    {
        return m_name.getName();
    }

    public NameSpace.Name getShareableName()
    {
        return m_name;
    }

    // The name of the query the index belongs to.
    public NameSpace.Name getQuery()
    {
        return m_query;
    }

    public SortingModelInfo getSortingModelInfo()
    {
        return m_sortingModelInfo;
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new IndexImpl(this, copyInfo);
    }

    public void sharedCopy(Const src, CopyInfo copyInfo)
    {
        final IndexImpl other = (IndexImpl)src;
        m_sortingModelInfo.set(other.m_sortingModelInfo);
        super.sharedCopy(src, copyInfo);
        // The names become the destination's copies of the source's names, not the source's own.
        m_name = Helpers.getDstCopy(other.m_name, copyInfo);
        m_query = Helpers.getDstCopy(other.m_query, copyInfo);
    }

    private class API implements Index
    {
        IndexImpl getImpl()
        {
            return IndexImpl.this;
        }

        public String getName()
        {
            return IndexImpl.this.getName();
        }

        public void setName(String name) throws InvalidNameException
        {
            // Renames the shared name object itself, so every holder of getShareableName sees the
            // new name.
            m_name.rename(name);
        }

        public SortingModelInfo getSortingModelInfo()
        {
            return m_sortingModelInfo;
        }

        public void setSortInfo(String[] fields, boolean[] ascending)
        {
            // Clearing first replaces the old keys. The arrays must match in length: fields
            // {"a","b"} with ascending {true,false} gives a ascending then b descending.
            m_sortingModelInfo.clear();
            for (int i = 0; i < fields.length; i++)
                m_sortingModelInfo.add(fields[i], ascending[i] ? ESortType.Ascending : ESortType.Descending);
        }

        public boolean wasAutoCreated()
        {
            // Judged by the name alone, so renaming an index can change the answer.
            return IndexCollection.isInternalName(getName());
        }
    }
}
