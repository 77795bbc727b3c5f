/*
 * Defines a fixed set of listing row types as constants, each footer pointing to the header it
 * closes; the private constructor keeps the set closed so types compare by identity.
 */
package com.f1j.ss.matrix.listing;

public class RowType
{
  public final static RowType RANGE_HEADER = new RowType(null, "Range Header");
  public final static RowType GROUP_HEADER = new RowType(null, "Group Header");
  public final static RowType DETAIL_HEADER = new RowType(null, "Detail Header");
  public final static RowType DETAIL_ROW = new RowType(null, "Detail Row");
  /**
   * Footers are declared after their headers so that the header constant is already set when
   * captured; reordering would store null and make isFooter false.
   */
  public final static RowType RANGE_FOOTER = new RowType(RANGE_HEADER, "Range Footer");
  public final static RowType GROUP_FOOTER = new RowType(GROUP_HEADER, "Group Footer");
  public final static RowType DETAIL_FOOTER = new RowType(DETAIL_HEADER, "Detail Footer");
    
  private final RowType m_matchingHeader;
  private final String m_name;

  private RowType(RowType pMatchingHeader, String pName)
  {
    m_matchingHeader = pMatchingHeader;
    m_name = pName;
  }

  public String toString()
  {
    return m_name;
  }
  
  public RowType getMatchingHeader()
  {
    return m_matchingHeader;
  }
  
  public boolean isHeader()
  {
    return this == RowType.RANGE_HEADER ||
           this == RowType.GROUP_HEADER ||
           this == RowType.DETAIL_HEADER;
  }
  
  public boolean isFooter()
  {
    return m_matchingHeader != null;
  }
  
  /**
   * isGroup and isDetailHeaderFooter group types the way RangeModel ranks rows.
   */
  public boolean isGroup()
  {
    return this == RowType.GROUP_HEADER ||
           this == RowType.GROUP_FOOTER;
  }
  
  public boolean isDetailHeaderFooter()
  {
    return this == RowType.DETAIL_HEADER ||
           this == RowType.DETAIL_FOOTER;
  }
}
