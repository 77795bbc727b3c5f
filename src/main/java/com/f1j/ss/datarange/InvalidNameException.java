/*
 * Invalid-name error for data ranges and sections; the type constant passed in selects the message
 * code in Resources.
 */
package com.f1j.ss.datarange;

import com.f1j.ss.matrix.Resources;
import com.f1j.util.F1Exception;

public class InvalidNameException
  extends com.f1j.util.InvalidNameException
{
  public final static F1Exception.EType eInvalidDataRangeName = new F1Exception.EType(Resources.class, 0x4000000C);
  public final static F1Exception.EType eInvalidSectionName = new F1Exception.EType(Resources.class, 0x40000015);

  /**
   * These two types cover a name that collides with a data set or with a reserved word, as opposed
   * to the two types above.
   */
  public final static F1Exception.EType eCollidesWithDataSet = new F1Exception.EType(Resources.class, 0x40000016);
  public final static F1Exception.EType eCollidesWithReservedWord = new F1Exception.EType(Resources.class, 0x4000001E);


  public InvalidNameException(F1Exception.EType exceptionType)
  {
    super(exceptionType);
  }
}
