/*
 * Type-safe set of causes passed to cache-closed listeners; the private constructor limits values
 * to the three constants below.
 */
package com.f1j.data.query;

import com.f1j.util.F1Enum;

public class CacheCloseCause extends F1Enum
{
  private CacheCloseCause () {};

  public static final CacheCloseCause UNKNOWN = new CacheCloseCause ();
  public static final CacheCloseCause QUERY_CHANGED = new CacheCloseCause ();
  public static final CacheCloseCause SOURCE_CHANGED = new CacheCloseCause ();
}
