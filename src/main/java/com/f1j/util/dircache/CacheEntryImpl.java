/*
 * Holds one directory-cache entry: its directory, sizes, reference and use counts,
 * replacement-policy k value and a state that moves UNINITIALIZED to INITIALIZED to PUBLISHED, or
 * to DEAD from either of the first two. The publish and release calls go back to the owning
 * manager, which changes the state and counts under its own lock, while threads waiting for
 * publication block on the entry object itself.
 */
package com.f1j.util.dircache;

import java.io.File;
import java.util.Stack;

class CacheEntryImpl implements ReplaceableCacheEntry, Comparable {
  private final DirectoryCacheManager m_manager;
  private final String m_id;
  private final File m_path;
  private final long m_startTime;
  private volatile long m_lastUsedTime;
  private volatile int m_refCount;
  private volatile long m_useCount;
  private volatile long m_size;
  private volatile long m_initialSize;
  private volatile double m_k;
  
  private volatile int m_state;
  
  static final int UNINITIALIZED = 1;
  static final int INITIALIZED = 2;
  static final int PUBLISHED = 3;
  static final int DEAD = 4;
  
  /**
   * The creating caller holds the first reference and use, so both counts start at 1; both size
   * fields hold the requested size until refreshSize measures the directory.
   */
  CacheEntryImpl(DirectoryCacheManager manager, String id, File cacheDir, long size) {
    m_manager = manager;
    m_id = id;
    m_path = cacheDir;
    m_startTime = m_lastUsedTime = System.currentTimeMillis();
    m_refCount = 1;
    m_useCount = 1;
    m_initialSize = size;
    m_size = size;
    m_state = UNINITIALIZED;
  }

  void setInitialized() {
    assert m_state == UNINITIALIZED : "Tried to initialize an already initialzed entry";
    m_state = INITIALIZED;
  }
  
  void setPublished() {
    assert m_state == INITIALIZED : "Tried to publish a dead or uninitialized entry";
    m_state = PUBLISHED;
  }

  void kill() {
    assert m_state != PUBLISHED && m_state != DEAD : "Tried to kill a published or already dead entry";
    m_state = DEAD;
  }

  boolean isDead() {
    return m_state == DEAD;
  }
  
  public String getId() {
    return m_id;
  }

  public File getPath() {
    return m_path;
  }

  public long getStartTime()
  {
    return m_startTime;
  }
  
  int getState() {
    return m_state;
  }
  
  public boolean isPublished() {
    return m_state == PUBLISHED;
  }

  public void publish() {
    assert m_state == INITIALIZED : "Tried to publish uninitialized or dead cache entry";
    m_manager.publish(this);
  }

  /**
   * Walks the tree with an explicit stack rather than recursion; a directory whose listFiles
   * returns null adds nothing. Passing true also replaces the initial size, which the policy uses
   * for cost and k.
   */
  void refreshSize(boolean initial) {
    // Sum up the sizes of all files below the cache directory.
    long size = 0;

    Stack<File> dirs = new Stack<File>();
    dirs.push(m_path);

    while (dirs.size() > 0) {
      File dir = dirs.pop();

      File[] files = dir.listFiles();
      if (files != null) {
        for (File file : files) {
          if (file.isDirectory()) {
            dirs.push(file);
          } else if (file.isFile()) {
            size += file.length();
          }
        }
      }
    }

    if (initial) {
      m_initialSize = size;
    }
    
    m_size = size;
  }

  public void release() {
    m_manager.release(this);
  }
 
  public long getLastUsedTime() {
    return m_lastUsedTime;
  }

  boolean isInUse() {
    return m_refCount > 0;
  }

  void incrementRefCount() {
    ++m_refCount;
  }

  /**
   * Clamping at zero keeps extra releases from driving the count negative, so isInUse stays
   * meaningful.
   */
  void decrementRefCount() {
    if (m_refCount > 0)
      --m_refCount;
  }

  public long getUseCount() {
    return m_useCount;
  }

  public void setUseCount(long useCount) {
    m_useCount = useCount;
  }
  
  public long getSize() {
    return m_size;
  }

  public long getInitialSize() {
    return m_initialSize;
  }
  
  public double getK() {
    return m_k;
  }
  
  public void setK(double k) {
    m_k = k;
  }

  /**
   * Orders by ascending k, so sorting puts the lowest k first for eviction; with this k 2.0 and
   * the other 1.5 it returns 1.
   */
  public int compareTo(Object o) {
    if (m_k == ((CacheEntryImpl)o).m_k) {
      return 0;
    } else {
      if (((CacheEntryImpl)o).m_k < m_k) {
        return 1;
      } else {
        return -1;
      }
    }
  }

  void updateLastUsedTime() {
    m_lastUsedTime = System.currentTimeMillis();
  }

}
