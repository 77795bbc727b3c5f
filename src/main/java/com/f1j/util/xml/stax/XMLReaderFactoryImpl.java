/*
 * Creates StAX-backed XMLReader instances, building a fresh XMLInputFactory for each one with
 * external entity support turned off and passing it, with the token maps, adapters and namespace
 * map, to XMLReaderImpl.
 */
package com.f1j.util.xml.stax;

import com.f1j.util.enums.EnumAdapterMap;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.TokenMap;
import com.f1j.util.xml.XMLException;
import com.f1j.util.xml.XMLReader;
import com.f1j.util.xml.XMLReaderFactory;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;

public class XMLReaderFactoryImpl extends XMLReaderFactory
{
  private XMLInputFactory getStreamFactory()
  {
    XMLInputFactory factory;
    try
    {
      factory = XMLInputFactory.newInstance();
    } catch (Throwable ex)
    {
      // If the default lookup throws, retry it through this class's own class loader.
      factory = XMLInputFactory.newInstance("javax.xml.stream.XMLInputFactory", this.getClass().getClassLoader());
    }
    // Do not resolve external entities from the input
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    return factory;
  }

  @Override
  public <Element extends Enum, Attribute extends Enum> XMLReader<Element, Attribute> createXMLReader(
    final TokenMap<Element> elemMap,
    final TokenMap<Attribute> attrMap,
    final EnumAdapterMap adapters,
    final InputStream inStream,
    final NamespaceMap nsm) throws XMLException
  {
    // A new factory per call means the property set above applies to every reader created here.
    return new XMLReaderImpl<Element, Attribute>(this, elemMap, attrMap, adapters, inStream, getStreamFactory(), nsm);
  }

  @Override
  protected <Token extends Enum> TokenMap<Token> getTokenMap(final Class<Token> tokenClass, final NamespaceMap nsMap, final boolean isAttribute)
  {
    // Delegates unchanged to the base class.
    return super.getTokenMap(tokenClass, nsMap, isAttribute);
  }
}
