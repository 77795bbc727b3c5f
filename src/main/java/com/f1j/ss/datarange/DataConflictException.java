/*
 * Conflict error for data ranges; each constant is an error type keyed to a message code in
 * Resources.
 */
package com.f1j.ss.datarange;

import com.f1j.ss.matrix.Resources;
import com.f1j.util.F1Exception;

public class DataConflictException
  extends com.f1j.ss.DataConflictException
{
  /**
   * These are type constants to pass to the constructor, for partial changes and for overlapping
   * data ranges.
   */
  public final static F1Exception.EType ePartialChange = new F1Exception.EType(Resources.class, 0x4000000F);
  public final static F1Exception.EType eDataRangesOverlap = new F1Exception.EType(Resources.class, 0x4000000D);

  public DataConflictException(F1Exception.EType type)
  {
    super(type);
  }
}
