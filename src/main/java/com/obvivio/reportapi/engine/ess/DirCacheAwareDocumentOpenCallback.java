/*
 * Document-open callback that ties an opening document to a shared directory-cache entry. When the
 * document reports its data-cache GUID, the entry for that GUID is fetched or created with the
 * given initial size. Later calls use that entry to decide whether to attach to an already
 * published cache. takeCacheEntry hands the entry over once and clears the field.
 */
package com.obvivio.reportapi.engine.ess;

import com.f1j.ss.DocumentCancelException;
import com.f1j.ss.DocumentOpenCallbackPvt;
import com.f1j.util.dircache.CacheEntry;
import com.f1j.util.dircache.DirectoryCacheManager;

import java.io.IOException;

/**
 * Directory Cache aware document open callback.
 */
class DirCacheAwareDocumentOpenCallback extends DocumentOpenCallbackPvt
{
    
    private final DirectoryCacheManager m_dirCacheMgr;
    private final long m_initialSize;
    
    private CacheEntry m_cacheEntry;
    
    DirCacheAwareDocumentOpenCallback( DirectoryCacheManager dirCacheMgr,
            long initialSize )
    {
        m_dirCacheMgr = dirCacheMgr;
        m_initialSize = initialSize;
        m_cacheEntry = null;
    }

    protected boolean attachToExistingCache( )
    {
        // False both before any GUID has been reported and while the entry is not yet published.
        return m_cacheEntry != null && m_cacheEntry.isPublished( );
    }

    /** read from the query cache */
    protected boolean isReadQueryCache( ) { return true; }

    protected void notifyDataCacheGUID( String cacheGuid )
        throws DocumentCancelException 
    {
        try
        {
            m_cacheEntry = m_dirCacheMgr.getOrCreateEntry( cacheGuid,
                    m_initialSize );
        }
        catch( IOException e )
        {
            // Both checked failures are rethrown as DocumentCancelException, the only checked
            // exception this method declares, with the original kept as its cause.
            DocumentCancelException dce = new DocumentCancelException( e.getMessage() );
            dce.initCause( e );
            throw dce;
        }
        catch( InterruptedException e )
        {
            DocumentCancelException dce = new DocumentCancelException( e.getMessage() );
            dce.initCause( e );
            throw dce;
        }
    }
    
    CacheEntry takeCacheEntry( )
    {
        CacheEntry tmp = m_cacheEntry;
        m_cacheEntry = null;
        return tmp;
    }
}
