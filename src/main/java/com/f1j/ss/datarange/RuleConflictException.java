/*
 * A data conflict raised when a change breaks a data range rule, such as merged cells colliding.
 */
package com.f1j.ss.datarange;

import com.f1j.ss.matrix.Resources;
import com.f1j.util.F1Exception;

public class RuleConflictException
  extends DataConflictException
{
  public final static F1Exception.EType eMergedCellsCollide = new F1Exception.EType(Resources.class, 0x40000017);

  public RuleConflictException(F1Exception.EType type)
  {
    super(type);
  }
}
