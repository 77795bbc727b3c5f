/*
 * Defines a hook that a reader invokes for an element with its namespace URI, returning the
 * BasicElement to use for it.
 */
package com.f1j.util.xml;

import com.f1j.util.AccessDeniedException;
import com.f1j.util.InvalidFileException;
import com.f1j.util.xml.stax.BasicElement;

import java.io.IOException;

public interface ElemAttrReadCallback
{
  BasicElement handleElement(final XMLReader<?, ?> reader,
                             final BasicElement elem,
                             final String namespaceURI)
      throws XMLException,
             InvalidFileException, IOException, AccessDeniedException;
}
