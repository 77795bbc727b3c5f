package com.f1j.util.xml;

import com.f1j.util.xml.stax.BasicElement;

import javax.xml.stream.XMLStreamException;

/**
 * Consulted by writeAttributesAndElements for each child element before the generic copy.
 */
public interface ElemAttrWriteCallback
{
  /**
   * Gives the callback the chance to write a child element itself.
   * @return true if the element was handled and must not be written by the caller
   */
  boolean handleElement(final XMLWriter writer, final BasicElement elm, final String ns)
      throws XMLException, XMLStreamException;
}
