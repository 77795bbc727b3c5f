package com.f1j.data.jdbc.info;

import com.f1j.data.jdbc.ConnectionManager;

/**
 * A factory for creating JDBCInfo instances. This is a singleton.
 */
public class JDBCInfoFactory
{
    private static final JDBCInfoFactory s_instance = new JDBCInfoFactory();

    public static JDBCInfoFactory getInstance()
    {
        return s_instance;
    }

    private JDBCInfoFactory()
    {
    }

    /**
     * Get an instance of JDBCInfo for this connection.
     */
    public JDBCInfo getJDBCInfo(ConnectionManager connectionManager) throws IllegalArgumentException
    {
        JDBCInfoDispatcher dispatcher = new JDBCInfoDispatcher(connectionManager);
        
        JDBCInfo info = dispatcher;
        // The disk cache wraps the dispatcher and the memory cache wraps that. "disk" enables both
        // caches, "diskonly" only disk, "memory" only memory, and any other value or none enables
        // neither.
        if (isUsingDiskCache())
            info = new JDBCInfoDiskCache(info);

        if (isUsingMemoryCache())
            info = new JDBCInfoMemoryCache(info);
        
        // The listener is the outermost wrapper. It is left unset when no cache is in use, because
        // the dispatcher would otherwise listen to itself.
        if (info != dispatcher) 
            dispatcher.setRefreshListener(info);
        
        return info;
    }

    private boolean isUsingDiskCache()
    {
        // The property is read on every call, so a change applies to later factory calls.
        String cacheDirective = System.getProperty("com.obvivio.ess.jdbcinfo.cache"); //$NON-NLS-1$

        // Allow a caching-only mode for disk caching.
        return "disk".equalsIgnoreCase(cacheDirective) || "diskonly".equalsIgnoreCase(cacheDirective); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private boolean isUsingMemoryCache()
    {
        String cacheDirective = System.getProperty("com.obvivio.ess.jdbcinfo.cache"); //$NON-NLS-1$
        return "memory".equalsIgnoreCase(cacheDirective) || "disk".equalsIgnoreCase(cacheDirective); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
