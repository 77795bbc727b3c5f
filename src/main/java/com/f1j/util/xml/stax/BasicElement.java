/*
 * Holds one node of an in-memory element tree: a name plus growable lists of child elements and
 * attributes, kept in the order they are added. A name whose second character is '_' is split into
 * a one-character prefix and the rest.
 */
package com.f1j.util.xml.stax;

import java.util.ArrayList;

public class BasicElement implements Cloneable
{
  private final String                    m_name;
  private ArrayList<BasicElement>         m_elements;
  private ArrayList<BasicAttribute>         m_attributes;

  public BasicElement(String name)
  {
    m_elements = new ArrayList<BasicElement>();
    m_attributes = new ArrayList<BasicAttribute>();
    m_name = name;
  }

  public String getName()
  {
    return m_name;
  }

  public String getNameWithoutPrefix() {
    // Example: "x_row" yields "row"; "row" has 'o' second and is returned whole.
    if (m_name.charAt(1) == '_')
      return m_name.substring(2);
    return m_name;
  }

  public String getPrefix() {
    if (m_name.charAt(1) == '_')
      return m_name.substring(0, 1);
    return "";
  }

  public int getChildElementCount()
  {
    return m_elements.size();
  }

  public BasicElement getChildElement(int index)
  {
    return m_elements.get(index);
  }

  public void addChildElement(BasicElement el)
  {
    m_elements.add(el);
  }

  public int getAttributeCount()
  {
    return m_attributes.size();
  }

  public BasicAttribute getAttribute(int index)
  {
    return m_attributes.get(index);
  }

  public void addAttribute(BasicAttribute attr)
  {
    m_attributes.add(attr);
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // ArrayList.clone copies only the lists, so the copy can gain or lose children and attributes
    // on its own while still sharing the same child and attribute objects.
    BasicElement copy = (BasicElement) super.clone();
    copy.m_elements =
      (m_elements != null) ? (ArrayList<BasicElement>) m_elements.clone() : null;
    copy.m_attributes =
      (m_attributes != null) ? (ArrayList<BasicAttribute>) m_attributes.clone() : null;
    return copy;
  }
}
