/*
 * Base for rows and cells, collecting format attributes in an XML2Format.AttributeHolder that
 * getAttributes returns as a DOM Element.
 */
package com.f1j.ss.matrix.listing;

import com.f1j.data.XML2Format;
import com.f1j.util.F1Exception;

import org.w3c.dom.Element;

public class Info
{
  /**
   * Each instance owns its own holder, so attributes stay per row or cell.
   */
  private XML2Format.AttributeHolder m_attributes = new XML2Format.AttributeHolder();

  public void addAttribute(String pAttrName, String pValue) throws F1Exception
  {
    m_attributes.setAttribute(pAttrName, pValue);
  }

  public void addAttributes(String[][] pAttributes) throws F1Exception
  {
    m_attributes.setAttributes(pAttributes);
  }

  public Element getAttributes() throws F1Exception
  {
    return m_attributes.getElement();
  }
  
}
