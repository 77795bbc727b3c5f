/*
 * Immutable name/value pair holding one attribute's name and value as two strings fixed at
 * construction.
 */
package com.f1j.util.xml.stax;

public class BasicAttribute
{
  private final String    m_name;
  private final String    m_val;

  public BasicAttribute(String name, String value)
  {
    m_name = name;
    m_val = value;
  }

  public String getName()
  {
    return m_name;
  }

  public String getValue()
  {
    return m_val;
  }
}
