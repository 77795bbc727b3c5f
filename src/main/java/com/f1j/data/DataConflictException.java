package com.f1j.data;

import com.f1j.util.F1Exception;

/**
 * Thrown when a change to the sheet would collide with a data range: cells moved onto one, or
 * a move that takes part of one.
 */
public class DataConflictException extends com.f1j.ss.DataConflictException
{
  /** the change puts cells where a data range is */
  public static final F1Exception.EType ePlacementCollision = new F1Exception.EType(
      Resources.class, Resources.rscPlacementCollision);
  /** the change takes in part of a data range, but not all of it */
  public static final F1Exception.EType ePartialChange = new F1Exception.EType(
      Resources.class, Resources.rscPartialChange);

  public DataConflictException()
  {
    super(com.f1j.util.DataConflictException.eGeneric);
  }

  public DataConflictException(F1Exception.EType eCode)
  {
    super(eCode);
  }
}
