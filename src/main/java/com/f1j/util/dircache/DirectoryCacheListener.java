package com.f1j.util.dircache;

/**
 * Receives a callback for each entry the manager removes, before the entry's directory is deleted.
 */
public interface DirectoryCacheListener {

  /**
   * Called when an entry is removed from the directory cache.
   *
   * @param entry the cache entry that has been removed from the directory
   *   cache.
   */
  public void entryRemoved(CacheEntry entry);

}
