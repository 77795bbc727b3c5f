/*
 * Selection error for data ranges. Each constant is an error type tied to a message code in
 * Resources, and the constructor passes the chosen type to the general selection exception.
 */
package com.f1j.ss.datarange;

import com.f1j.ss.matrix.Resources;
import com.f1j.util.F1Exception;

public class SelectionException
  extends com.f1j.ss.SelectionException
{
  /**
   * These types cover selections that are not allowed: several sections, root or leaf sections, or
   * a missing non-leaf or data-range selection.
   */
  public final static F1Exception.EType eNoMultipleSections = new F1Exception.EType(Resources.class, 0x40000018);
  public final static F1Exception.EType eNoRootSections = new F1Exception.EType(Resources.class, 0x40000019);
  public final static F1Exception.EType eNoLeafSections = new F1Exception.EType(Resources.class, 0x4000001A);
  public final static F1Exception.EType eRequiresNonLeafSection = new F1Exception.EType(Resources.class, 0x4000001D);
  public final static F1Exception.EType eRequiresDataRangeSelection = new F1Exception.EType(Resources.class, 0x4000001B);

  /**
   * Type for a selection that overlaps another data range.
   */
  public final static F1Exception.EType eOverlapAnotherDataRange = new F1Exception.EType(Resources.class, 0x4000001F);
  
  public SelectionException(F1Exception.EType exceptionType)
  {
    super(exceptionType);
  }
}
