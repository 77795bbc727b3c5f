package com.f1j.util.dircache;

import java.util.Properties;

/**
 * Sets the k values that order eviction. The manager calls accessed and removed while holding its
 * own lock.
 */
public interface DirectoryCacheReplacementPolicy {

  /**
   * Before this CacheReplacementPolicy is called, this method will be called.
   * This method is supposed to initialize the policy.
   * 
   * @param properties Properties needed to initilize
   * @param quota quota needed to initialize
   */
  public void initialize(Properties properties, long quota);
  
  /**
   * This method is called by the cache when a cache entry is accessed. This may
   * be both an positive cache hit or a negative cache hit.
   * 
   * @param entry
   *          the cache entry being accessed.
   */
  public void accessed(ReplaceableCacheEntry entry);

  /**
   * This method is called when a cache entry is removed from the directory
   * cache.
   * <p>
   * This method should do any clean-up associated with <code>entry</code>.
   * 
   * @param entry
   *          The cache entry being removed.
   */
  public void removed(ReplaceableCacheEntry entry);

}
