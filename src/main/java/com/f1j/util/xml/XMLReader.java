package com.f1j.util.xml;

import com.f1j.util.AccessDeniedException;
import com.f1j.util.CharBuffer;
import com.f1j.util.GUID;
import com.f1j.util.InvalidFileException;
import com.f1j.util.enums.EnumAdapter;
import com.f1j.util.xml.stax.BasicElement;

import java.io.IOException;
import java.util.Calendar;

/**
 * Reads XML elements and attributes as enum tokens.
 */
public interface XMLReader<Element extends Enum,Attribute extends Enum>
{
  /**
   * Returns a reader for a nested document that uses its own element and
   * attribute tokens within the given namespace context.
   */
  <SubElem extends Enum, SubAttr extends Enum>
    XMLReader<SubElem,SubAttr>
        getSubReader(NamespaceMap nsMap, Class<SubElem> elemClass, Class<SubAttr> attrClass)
          throws XMLException;
  
  
  /**
   * Closes the underlying reader.
   */
  void close()
      throws XMLException;


  /**
   * Returns an iterator over all the child elements of the current element.
   */
  Iterable<Element> childElements();


  Iterable<Element> childElements(final Element elem);


  /**
   * Returns an iterator over all attributes of the current element.
   */
  Iterable<Attribute> attributes();


  Iterable<Attribute> attributes(final Attribute attr);


  String  getText() throws XMLException;

  void    getText(final CharBuffer content) throws XMLException;

  /**
   * Throws NumberFormatException when the text is not numeric.
   */
  int     getInt() throws XMLException, NumberFormatException;

  double  getDouble() throws XMLException, NumberFormatException;

  boolean getBoolean() throws XMLException;

  GUID    getGUID() throws XMLException;

  Calendar  getDate() throws XMLException, IllegalArgumentException;

  <T extends Enum> T getEnum(Class<T> enumClass) throws XMLException;
  <T extends Enum> EnumAdapter<T> getEnumAdapter(Class<T> enumClass) throws XMLException;


  /**
   * Reads the current element's attributes and sub-elements in the given namespace into a
   * BasicElement.
   */
  BasicElement readAttributesAndElements(final String namespaceURI)
      throws XMLException, InvalidFileException, IOException,
          AccessDeniedException;
  /**
   * @param namespaceURI
   * @param cb Optional <code>ElemAttrReadCallback</code> to read sub-elements
   */
  BasicElement readAttributesAndElements(final String namespaceURI, final ElemAttrReadCallback cb)
      throws XMLException, InvalidFileException, IOException,
          AccessDeniedException;

  /**
   * Give names and text as plain strings rather than tokens.
   */
  Iterable<String> rawChildElements();
  Iterable<String> rawAttributes();
  String getRawText() throws XMLException;

}
