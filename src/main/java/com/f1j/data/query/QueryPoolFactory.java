package com.f1j.data.query;

import com.f1j.util.Group;
import com.f1j.util.JobListener;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Gives the query pool that runs the queries of a group: one pool a group.
 */
public class QueryPoolFactory
{
    private static final Map<Group, QueryPool> s_pools = new WeakHashMap<Group, QueryPool>();

    private QueryPoolFactory()
    {
    }

    /**
     * The pool of the group, which from now on tells the given job listener, which may be null,
     * of long queries.
     */
    public static QueryPool getQueryPool(Group group, JobListener listener)
    {
        synchronized (s_pools)
        {
            QueryPool pool = s_pools.get(group);
            if (pool == null)
            {
                pool = new QueryPool(listener);
                s_pools.put(group, pool);
            }
            else
            {
                pool.setListener(listener);
            }
            return pool;
        }
    }
}
