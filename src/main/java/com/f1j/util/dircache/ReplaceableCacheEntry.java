package com.f1j.util.dircache;

/**
 * Cache entry as seen by the replacement policy, which reads its sizes and use count and stores
 * its k value.
 */
public interface ReplaceableCacheEntry extends CacheEntry {

  public long getUseCount();

  public void setUseCount(long useCount);

  /**
   * Returns the initial size of the CacheEntry. This size is used by the Greedy
   * Dual Star calculations.
   */
  public long getInitialSize();

  /**
   * Returns the k value of the CacheEntry used by the Greedy Dual Star
   * calculations. Cache entries are ordered by this value when choosing
   * entries to remove.
   */
  public double getK();

  /**
   * Sets a new k value for this CacheEntry.
   * 
   * @param k
   *          the new k value for this CacheEntry
   */
  public void setK(double k);

  public long getStartTime();

  public long getLastUsedTime();

  /**
   * Returns the size of the CacheEntry as last measured.
   */
  public long getSize();

}
