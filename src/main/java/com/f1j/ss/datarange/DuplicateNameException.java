/*
 * Duplicate-name error for data ranges and sections. The constants are error types with message
 * codes in Resources; one is passed to the constructor, which forwards it to the general
 * duplicate-name exception.
 */
package com.f1j.ss.datarange;

import com.f1j.ss.matrix.Resources;
import com.f1j.util.F1Exception;

public class DuplicateNameException
  extends com.f1j.ss.DuplicateNameException
{
  public final static F1Exception.EType eDuplicateDataRangeName = new F1Exception.EType(Resources.class, 0x4000000A);
  public final static F1Exception.EType eDuplicateSectionName = new F1Exception.EType(Resources.class, 0x40000012);
  
  public final static F1Exception.EType eCausedByDelete = new F1Exception.EType(Resources.class, 0x40000013);

  public DuplicateNameException(F1Exception.EType exceptionType)
  {
    super(exceptionType);
  }
}
