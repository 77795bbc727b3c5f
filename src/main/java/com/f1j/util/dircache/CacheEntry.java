package com.f1j.util.dircache;

import java.io.File;

/**
 * Interface representing an entry in the directory cache. It allows access to
 * the entry's id and file system path, as well as to mark the entry as
 * finished publishing.
 * 
 */
public interface CacheEntry {

  /**
   * Get the id, which is used to identify this entry.
   * 
   * @return the id, as passed to {@link DirectoryCacheManager#getOrCreateEntry(String, long)}.
   */
  public String getId();

  /**
   * Returns the file system path for this cache entry. This path is valid as
   * long as the entry is in use.
   * 
   * @return a {@link File} instance representing a directory.
   */
  public File getPath();

  /**
   * Returns <code>true</code> if the publish method has already been called on
   * this cache entry.
   * 
   * @return whether the cache entry has been published.
   */
  public boolean isPublished();

  /**
   * Mark this cache entry as published. The method may only be called once
   * for a particular cache entry, and not after it has been released.
   */
  public void publish();

  /**
   * Mark the entry as available for clean-up. There is no particular guarantee
   * that this entry actually will be cleaned up any time soon, but the entry
   * might get deleted at any time after this method is called. Once this
   * method has been called, the particular {@link CacheEntry} is no longer
   * usable.
   * 
   * If this method is called before the entry has been published (i.e. before
   * the {@link #publish()} method is called), then the entry is marked as
   * dead and will be removed from the cache.
   */
  public void release();
}
