/*
 * Keeps the named indexes defined over queries for one Group. Each IndexImpl's name is registered
 * in a NameSpace built on that group, and the index itself is stored in an IndexArray. Every
 * lookup filters the whole array by the owning query's name, so iterating, finding by name and
 * matching by sorting model all scan every index. Adding registers the name before creating the
 * index, and removal unregisters the name before dropping the index, which keeps the two stores in
 * step. Copying builds a fresh NameSpace on the copied group, then copies the name space and array
 * contents.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.Collections;
import com.f1j.data.query.IndexImpl;
import com.f1j.data.query.SortingModelInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.IndexArray;
import com.f1j.util.InvalidNameException;
import com.f1j.util.ListenerMediator;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.Obj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class IndexCollection extends Obj {
    private final Group m_group;
    private final IndexArray m_indexes =
        new IndexArray(IndexImpl.class);
    private final NameSpace m_nameSpace;
    /**
     * Collector that maps an IndexImpl to its SortingModelInfo, for use with the Collections
     * helpers.
     */
    static public class SortingModelInfoCollector
            implements Collections.Collector {
        public Object collect(Object index) {
            // Getting the SortingModelInfo from the index
            return ((IndexImpl) index).getSortingModelInfo();
        }
    }

    private static final String INTERNAL_INDEX_NAME_PREFIX = "$AC_";

    /**
     * Null yields false; any name beginning with "$AC_" counts, including names built from
     * IndexBuilder's "$AC_index_" prefix.
     */
    public static boolean isInternalName(String name) {
        return name != null && name.startsWith(INTERNAL_INDEX_NAME_PREFIX);
    }
    public static String getInternalNamePrefix() {
        return INTERNAL_INDEX_NAME_PREFIX;
    }

    IndexCollection(Group group) {
        m_group = group;
        m_nameSpace = new NameSpace(group);
    }

    protected IndexCollection(IndexCollection source, CopyInfo copyInfo) {
        super(source, copyInfo);
        m_group = Helpers.getDstCopy(source.m_group, copyInfo);
        m_nameSpace = new NameSpace(m_group);
    }

    public Mutable newInstance(CopyInfo ci) {
        return new IndexCollection(this, ci);
    }

    public void copy(Const source, CopyInfo ci) {
        IndexCollection i = (IndexCollection) source;
        m_nameSpace.copy(i.m_nameSpace, ci);
        m_indexes.copy(i.m_indexes, ci);
        super.copy(source, ci);
    }

    public Iterator iterator(NameSpace.Name query) {
        return iterator(query.getName());
    }

    /**
     * Filters by exact, case-sensitive query-name equality, unlike find, which compares index
     * names through the group.
     */
    public Iterator iterator(final String queryName) {
        Collections.Selector selector = new Collections.Selector() {
            public boolean select(Object o) {
                 return ((IndexImpl) o).getQuery().getName().equals(queryName);
            }
        };
        return Collections.select(m_indexes.iterator(), selector);
    }

    public IndexImpl add(NameSpace.Name query, String name)
           throws InvalidNameException {
        // The name space add runs first, so if it rejects the name, InvalidNameException
        // propagates before any index is created or stored.
        NameSpace.Name indexName = m_nameSpace.add(name);
        IndexImpl index = new IndexImpl(indexName, query);
        m_indexes.add(index);
        return index;
    }

    public void remove(IndexImpl index) {
        assert m_nameSpace.find(index.getName()) != null;
        m_nameSpace.remove(index.getShareableName());
        m_indexes.remove(index);
    }

    public void removeAll(NameSpace.Name queryName) {
        //To avoid concurrent modification, first build up a list of all
        //the indexes to be removed.
        Collection indexes = new ArrayList();
        for (Iterator i = iterator(queryName);i.hasNext();) {
            indexes.add(i.next());
        }
        for (Iterator i = indexes.iterator();i.hasNext();) {
            remove((IndexImpl) i.next());
        }
    }

    public void validate(String name) throws InvalidNameException {
        m_nameSpace.validate(name);
    }

    /**
     * Return the matching index for the query or null
     */
    IndexImpl
            getIndex(NameSpace.Name queryName, SortingModelInfo sort) {
        // Scans only this query's indexes and returns the first whose sorting model equals sort.
        for (Iterator i = iterator(queryName);i.hasNext();) {
            IndexImpl index = (IndexImpl) i.next();
            if (index.getSortingModelInfo().equals(sort)) {
                return index;
            }
        }
        return null;
    }

    public IndexImpl find(NameSpace.Name queryName, String name) {
        IndexImpl foundIndex = null;
        // The loop stops at the first match; a null name skips the search and returns null.
        for (Iterator i = iterator(queryName); name != null && foundIndex == null && i.hasNext();) {
            IndexImpl index = (IndexImpl) i.next();
            if (m_group.equalsIgnoreCase(name, index.getName())) {
                foundIndex = index;
            }
        }

        return foundIndex;
    }

    /**
     * The mediator's source is the name space, not the index array.
     */
    public void addListener(ListenerMediator lm) {
         lm.setSource(m_nameSpace);
    }
}
