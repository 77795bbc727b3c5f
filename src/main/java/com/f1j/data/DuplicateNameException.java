package com.f1j.data;

import com.f1j.util.F1Exception;

/**
 * Thrown when a data set is given a field name another of its fields has.
 */
public class DuplicateNameException extends com.f1j.util.DuplicateNameException
{
  public static final F1Exception.EType eDuplicateFieldName = new F1Exception.EType(
      Resources.class, Resources.rscDuplicateFieldName, (short) 57);

  public DuplicateNameException(F1Exception.EType eCode)
  {
    super(eCode);
  }
}
