/*
 * Holds one listing cell while it is built: text accumulates through repeated appendText calls,
 * and the no-format flag is fixed at creation.
 */
package com.f1j.ss.matrix.listing;

public class CellInfo extends Info
{
  private String m_content = "";
  /**
   * Null means no field; isField tests exactly this.
   */
  private String m_field = null;
  private final boolean m_isNoFormat;

  CellInfo(boolean pNoFormat)
  {
    m_isNoFormat = pNoFormat;
  }
  
  public void appendText(String pContent)
  {
    m_content += pContent;
  }

  public void setField(String pField)
  {
    m_field = pField;
  }
  
  public boolean isField()
  {
    return m_field != null;
  }
  
  public String getField()
  {
    return m_field;
  }
  
  public String getContent()
  {
    return m_content;
  }

  public boolean isNoFormat()
  {
    return m_isNoFormat;
  }
  
}
