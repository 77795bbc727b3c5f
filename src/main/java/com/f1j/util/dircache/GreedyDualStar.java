package com.f1j.util.dircache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An implementation of the Greedy-Dual-Star cache replacement algorithm.
 */
public class GreedyDualStar implements DirectoryCacheReplacementPolicy {
  
  private static final Logger logger = Logger.getLogger(GreedyDualStar.class.getName());
  
  /** Size in MB below which the low cutoff factor is applied to the cost. */
  protected long m_lowCutoffInMB;
  /** Factor applied to the cost of entries smaller than the low cutoff. */
  protected double m_lowCutoffFactor;
  /** Size in MB above which the high cutoff factor is applied to the cost. */
  protected long m_highCutoffInMB;
  /** Factor applied to the cost of entries larger than the high cutoff. */
  protected double m_highCutoffFactor;
  /** Keeps the use counts of removed entries. */
  protected LRUMap m_entryUseCounts;
  /** Exponent parameter of the k calculation. */
  protected double m_beta;
  /** Inflation value added to every k value. */
  protected double m_inflation;
  /** The 'k' values that drive the cache replacement policy, by entry id. */
  protected final Map<String, Double> m_entryIds = new HashMap<String, Double>();
  
  /**
   * Map of String => Long that drops its eldest entry once it grows beyond
   * its maximum size.
   */
  protected static final class LRUMap extends LinkedHashMap<String, Long> {
    private int m_maxSize;
    
    LRUMap(int maxSize) {
      if (maxSize < 1) {
        throw new IllegalArgumentException("maxSize must be more than 0");  
      }
      m_maxSize = maxSize;
    }
    
    public int getCapacity() {
      return m_maxSize;
    }
    
    /**
     * The map keeps insertion order, so the eldest entry is the use count stored longest ago. One
     * entry is dropped whenever a put pushes the size past m_maxSize.
     */
    protected boolean removeEldestEntry(Map.Entry eldest) {
      return size() > m_maxSize;
    }
  }

  /** Initialize this class.
   * 
   * @param props
   *          Properties used to initialize the file cache.
   * @param quota
   *          Quota used to initialize the file cache.
   */
  public void initialize(Properties props, long quota) {
    // reset values
    m_inflation = 0;
    m_entryIds.clear();
    
    m_beta = Double.parseDouble(props.getProperty("beta", "0.5"));
    
    // "25M" yields 25, which cost() compares with entry sizes as 25 * 1024 * 1024 = 26,214,400
    // bytes.
    m_lowCutoffInMB = parseSizeProperty(props.getProperty("lowCutoff", "25M"), quota);
    m_lowCutoffFactor = parsePercentageProperty(props.getProperty("lowCutoffFactor", "10%"));

    // A percentage is taken of quota: "20%" with a quota of 500 gives 100, which cost() also
    // multiplies by 1024 * 1024.
    m_highCutoffInMB = parseSizeProperty(props.getProperty("highCutoff", "20%"), quota);
    m_highCutoffFactor = parsePercentageProperty(props.getProperty("highCutoffFactor", "95%"));

    int maxFrequencyHistoryCount = Integer.parseInt(props.getProperty("maxFrequencyHistoryCount", "100"));
    m_entryUseCounts = new LRUMap(maxFrequencyHistoryCount);
  }

  // a regexp-based parsing method for the values we want.
  private long parseSizeProperty(String size, long quota) {
    Pattern p = Pattern.compile("(\\d+)([%Mm]?)");
    Matcher m = p.matcher(size);
    if (m.matches()) {
      String flag = m.group(2);
      int number = Integer.parseInt(m.group(1));
      // The 'M' suffix and no suffix both return the number unchanged; only '%' scales by quota.
      if (flag != null && flag.equals("%")) {
        return (long)(number / 100.0 * quota);
      } else {
        // the number is taken as is
        return number;
      }
    }
    
    throw new IllegalArgumentException("Expression '" + size + "'" +
        " does not match regexp " + p.pattern());
  }

  // returns the percentage as a fraction, e.g. 100% gives 1.0.
  private double parsePercentageProperty(String value) {
    Pattern p = Pattern.compile("(\\d+)(%?)");
    Matcher m = p.matcher(value);
    if (m.matches()) {
      // The '%' sign is optional, so "95" and "95%" both give 0.95.
      return Integer.parseInt(m.group(1)) / 100.0;
    } else {
      throw new IllegalArgumentException("Expression '" + value + "'" +
          " does not match regexp " + p.pattern());
    }
  }

  public synchronized void accessed(ReplaceableCacheEntry entry) {
    // grab the data that we're going to base our use metric off of.
    long frequency = entry.getUseCount();
    // Example with beta 0.5: a use count of 1 and an initial size of 10,485,760 give a cost of
    // 10.48576 after the low cutoff factor. The ratio is then 1e-6, and squaring gives k =
    // inflation + 1e-12.
    double cost = cost(entry);
    long size = entry.getInitialSize(); // we always base the 'benefit' off of the INITIAL size.

    // k = inflation + (frequency * cost / size) ^ (1 / beta)
    double k = m_inflation + Math.pow((frequency * cost) / size, 1.0 / m_beta);
    
    // it's a miss if the entry had no k value yet.
    boolean miss = m_entryIds.put(entry.getId(), k) == null;

    // The k above was computed from the use count before this restore; the restored count only
    // takes effect at the next access.
    if (miss) {
      // restore the use count remembered from an earlier removal.
      Long miniFreq = m_entryUseCounts.remove(entry.getId());
      if (miniFreq != null) {
        entry.setUseCount(miniFreq + 1);
      }
    }

    logger.fine(csv(miss ? "MISS" : "HIT", entry) + ',' + cost + ',' + m_beta + ',' + k);

    entry.setK(k);   
  }

  public synchronized void removed(ReplaceableCacheEntry entry) {
    // Inflation becomes the smallest k still in the map, including this entry's own k, so entries
    // accessed later start above every removed value.
    String id = entry.getId();
    
    // the inflation becomes the smallest k value in the cache.
    m_inflation = minK();
    
    // remove the old value
    m_entryIds.remove(id);
    
    // remember the use count of the removed entry.
    m_entryUseCounts.put(id, entry.getUseCount());
    
    if (m_entryIds.isEmpty()) {
      // reset the inflation once the cache is empty.
      m_inflation = 0;
    }
    logger.fine(csv("EVICT", entry));
  }

  protected double cost(ReplaceableCacheEntry entry) {
    // remember we always base the cost off of the INITIAL size.
    long size = entry.getInitialSize();
    // An entry of 10,485,760 bytes gets 104.8576 here, before the cutoff factors.
    double cost = (size * size) / 1.048576E12;

    // With the defaults, entries below 25 MB cost 10% and entries above the high cutoff cost 95%
    // of the base value.
    if (size < m_lowCutoffInMB * 1024 * 1024) {
      // scale the cost of small entries.
      cost *= m_lowCutoffFactor;
    } else if (size > m_highCutoffInMB * 1024 * 1024) {
      // scale the cost of big entries.
      cost *= m_highCutoffFactor;
    }
    return cost;
  }
  
  private double minK() {
    if (m_entryIds.isEmpty()) {
      return 0;
    } else {
      double min = Double.MAX_VALUE;
      for (double value : m_entryIds.values()) {
        min = Math.min(min, value);
      }
      return min; 
    }
  }

  private String csv(String event, ReplaceableCacheEntry entry) {
    return new StringBuffer()
    .append(event).append(',')
    .append(System.currentTimeMillis()).append(',')
    .append(entry.getId()).append(',')
    .append(entry.getInitialSize()).append(',')
    .append(entry.getSize()).append(',')
    .append(entry.getStartTime()).append(',')
    .append(entry.getLastUsedTime()).append(',')
    .append(entry.getUseCount()).append(',')
    .append(entry.getK()).append(',')
    .append(m_inflation)
    .toString();
  }
}
