package com.f1j.ss.reports;

import com.obvivio.util.Debug;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentHelper;
import com.f1j.util.F1Exception;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maintains a pool of prototype documents. Each prototype is uniquely
 * identified by its GUID. Handles to prototypes are created on demand and
 * reference counted. The number of published prototypes is bounded; the least
 * recently used one is unpublished once the bound is exceeded, and its
 * document is released when it is no longer referenced.
 */
public class DocumentPool
{
    public static Logger s_logger;

    public static Logger getLogger() 
    {
        return s_logger == null ? (s_logger = new Logger()) : s_logger;
    }
    
    private final PrototypeMap m_prototypeMap;
    
    public interface DocumentHandle
    {
        /**
         * Acquire a copy of the prototype
         * @return a copy of the prototype document
         */
        public Document getCloneDocument() throws F1Exception;
     
        /**
         * Acquire a reference to the prototype document
         * @return a prototype document
         */
        public Document getPrototypeDocument();
        
        /**
         * Establish a connection between the handle and an opened document.
         * @param prototype the prototype document
         */
        public void publish(Document prototype) throws IOException;
        
        /**
         * @return the object used to synchronize access to the handle
         */
        public Object getLockingObject();
        
        /**
         * Drops a reference to the handle. The prototype's existence is
         * governed by the pool's cache management settings.
         */
        public void unregister() throws IOException;
    }
    
    /**
     * Associates prototype GUIDs with handles. Handles are kept in the
     * published LRU map; handles that could not be published, or that were
     * still referenced when evicted, are kept in the unpublished map.
     */
    private class PrototypeMap
    {
        private final Map m_published;
        private final Map m_unpublished = new HashMap();
    
    
        private class Handle implements DocumentHandle
        {
            final Object m_lock;
            private int m_references;
            protected final String m_guid;
            Document m_prototype;
            
            Handle(String guid, Object lock)
              throws IOException
            {
                m_guid = guid;
                m_lock = lock;
            }

            /**
             * Associates a prototype and a handle.
             * @param prototype a prototype document
             */
            public void setPrototype(Document prototype)
            {
                m_prototype = prototype;
            }


            /**
             * @see com.f1j.ss.reports.DocumentPool.DocumentHandle#getCloneDocument()
             */
            public Document getCloneDocument() throws F1Exception
            {
                synchronized (m_lock) {
                    assert DocumentPool.getLogger().entering();
                    try {
                        return DocumentHelper.getCopy(getPrototypeDocument());                        
                    }
                    finally {
                        assert DocumentPool.getLogger().exiting();
                    }
                }
            }
            
            /**
             * @see com.f1j.ss.reports.DocumentPool.DocumentHandle#getLockingObject()
             */
            public Object getLockingObject()
            {
                return m_lock;
            }
            
            /**
             * @see com.f1j.ss.reports.DocumentPool.DocumentHandle#getPrototypeDocument()
             */
            public Document getPrototypeDocument()
            {
                return m_prototype;
            }
            
            /**
             * Bumps the reference count.
             */            
            private void register()
            {
                synchronized (m_lock) {
                    ++m_references;
                }
            }
            
            /**
             * Drops the reference count.
             */            
            public void unregister() throws IOException
            {
                synchronized (PrototypeMap.this) {
                    synchronized (m_lock) {
                        if (--m_references == 0) {
                            if (m_unpublished.get(m_guid) != null) {
                                PrototypeMap.this.unpublish(this);
                            }
                        }
                    }
                }
            }
            
            /**
             * Sets the prototype document if none is set yet.
             * @param prototype the prototype document
             * @throws IOException
             */
            public void publish(Document prototype) throws IOException
            {
                synchronized (m_lock) {
                    assert getLogger().entering("prototype instance: " + getGUID(prototype));
                    if (getPrototypeDocument() == null) {
                        setPrototype(prototype);
                    }
                    else {
                        assert getPrototypeDocument() == prototype : 
                            "attempting to overwrite the prototype document";
                    }
                    assert getLogger().exiting();
                }
            }
            
            /**
             * Drops the prototype if the handle is no longer referenced.
             * @return true if the prototype was dropped
             */
            boolean unpublish()
            {
                boolean unpublish;
                
                synchronized (m_lock) {
                    unpublish = m_references == 0;
                    
                    assert getLogger().entering("unpublish = " + unpublish);
                    
                    if (unpublish) {
                        assert getPrototypeDocument() != null;
                        setPrototype(null);
                    }
                    assert getLogger().exiting();
                }
                
                return unpublish;
            }
        }
        
        /**
         * Maps prototype GUIDs to handles in access order, unpublishing the
         * least recently used handle once the limit is exceeded.
         */
        private class LRUMap extends LinkedHashMap
        {
            private final int m_maxPrototypes;
            
            LRUMap(final int maxPrototypes)
            {
                super(
                    com.obvivio.util.Math.max(maxPrototypes, 1), // map must track at least 1
                    .75F, 
                    true);
                
                assert getLogger().entering("maxPrototypes = " + maxPrototypes);
                
                m_maxPrototypes = maxPrototypes;
                assert getLogger().exiting();
            }
            
            /**
             * Refuses all entries when no prototypes may be kept.
             */
            public  Object put(Object guid, Object handle)
            {
                if (m_maxPrototypes == 0) {
                    throw new UnsupportedOperationException();
                }
                return super.put(guid, handle);
            }
            
            protected boolean removeEldestEntry(Map.Entry eldest)
            {
                assert getLogger().entering();
                final boolean removeEldest = size() > m_maxPrototypes;

                if (removeEldest) {
                    try {
                        unpublish((Handle)eldest.getValue());
                    }
                    catch (IOException e) {
                        assert Debug.logException(e);
                    }
                }
                assert getLogger().exiting();
                return removeEldest;
            }
        }
        
        public PrototypeMap(final int maxPrototypes)
        {
            m_published = new LRUMap(maxPrototypes);
        }
        
        /**
         * Registers the handle associated with the prototype to the prototype map.
         * @param guid the prototype GUID.
         * @return a registered handle.
         */
        public synchronized Handle getHandle(String guid, Object lockingObject) 
          throws IOException
        {
            assert getLogger().entering(guid);
            assert lockingObject != null;
            
            try {
                Handle handler = (Handle)m_published.get(guid);
                if (handler == null) {
                    handler = (Handle)m_unpublished.get(guid);
                    if (handler == null) {
                        assert getLogger().finer("creating new handle");
                        handler = new Handle(guid, lockingObject);
                    }
                    else {
                        assert getLogger().finer("recovering handle from unpublished prototypes");
                        m_unpublished.remove(guid);
                    }
                    publish(guid, handler);
                }
                else {
                    assert getLogger().finer("found existing handle");
                }

                handler.register();
                return handler;
            }
            finally {
                assert getLogger().exiting();
            }
        }
    
        public synchronized Handle findHandle(String guid)
        {
            assert getLogger().entering(guid);

            try {
                Handle handler = (Handle)m_published.get(guid);
                if (handler == null) {
                    handler = (Handle)m_unpublished.get(guid);
                    assert handler != null;
                    assert getLogger().finer("found existing handle in unpublished list");
                }
                else {
                    assert getLogger().finer("found existing handle in published list");                        
                }
                return handler;
            }
            finally {
                assert getLogger().exiting();
            }
        }

        /**
         * Adds the handle to the published map, or to the unpublished map if
         * the published map refuses it.
         */
        private synchronized void publish(String guid, Handle handler)
        {
            assert getLogger().entering(guid);

            try {
                m_published.put(guid, handler);
            }
            catch (UnsupportedOperationException t) {
                m_unpublished.put(guid, handler);
            }
            assert getLogger().exiting();
        }
    
        /**
         * Releases the prototype of an unreferenced handle; a still referenced
         * handle is kept in the unpublished map.
         */
        private synchronized void unpublish(Handle handler)
          throws IOException
        {
            assert getLogger().entering(handler.m_guid);
            final Document prototype = handler.getPrototypeDocument();
            if (handler.unpublish()) {
                m_unpublished.remove(handler.m_guid);
                if (prototype != null) {
                    prototype.release();
                }
            }
            else {
                m_unpublished.put(handler.m_guid, handler);
            }
            assert getLogger().exiting();
        }
    }
    
    /**
     * Constructs a document pool.
     * @param maxPrototypes the maximum number of published prototypes.
     */
    public DocumentPool(final int maxPrototypes)
    {
        m_prototypeMap = new PrototypeMap(maxPrototypes); 
    }

    public DocumentHandle getHandle(String guid, Object lockingObject)
       throws IOException
    {
        return m_prototypeMap.getHandle(guid, lockingObject);
    }
    
    private DocumentHandle find(String guid) throws IOException
    {
        return m_prototypeMap.findHandle(guid);
    }
        
    /**
     * Unregisters a prototype from the pool. Disassociates the handle from
     * the prototype, which may be unpublished.
     * @param prototypeGUID the prototype GUID.
     */
    public void unregister(String prototypeGUID)
        throws IOException
    {
        if (prototypeGUID != null) {
            synchronized (m_prototypeMap) {
                find(prototypeGUID).unregister();
            }
        }
    }
    
    private static String getGUID(Document prototype)
    {
        return prototype == null ? 
            "<NULL>" : 
            prototype.getFileGUID() != null ? 
                prototype.getFileGUID() : prototype.getInstanceGUID();
    }
}
