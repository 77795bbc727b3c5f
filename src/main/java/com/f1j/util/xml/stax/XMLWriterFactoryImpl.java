/*
 * XMLWriterFactoryImpl creates one XMLOutputFactory when it is constructed and hands it to every
 * XMLWriterImpl it creates. It overrides getTokenMap only to call the superclass, which makes the
 * method reachable from this package, where XMLWriterImpl.getSubWriter calls it.
 */
package com.f1j.util.xml.stax;

import com.f1j.util.enums.EnumAdapterMap;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.TokenMap;
import com.f1j.util.xml.XMLException;
import com.f1j.util.xml.XMLWriter;
import com.f1j.util.xml.XMLWriterFactory;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;

public class XMLWriterFactoryImpl extends XMLWriterFactory {
    private final XMLOutputFactory  m_streamFactory;

    public XMLWriterFactoryImpl() {
        XMLOutputFactory factory;
        try {
            // The default StAX lookup is tried first; any Throwable it raises leads to a second
            // lookup, and an exception from that second lookup leaves the constructor.
            factory = XMLOutputFactory.newInstance();
        }
        catch (Throwable t) {
            // Fall back to looking the factory up through this class's loader
            factory  = (XMLOutputFactory)(Object)XMLOutputFactory.newInstance(
                "javax.xml.stream.XMLOutputFactory", 
                getClass().getClassLoader()
            );
        }
        // This single factory is shared by every writer created through createXMLWriter.
        m_streamFactory = factory;
    }
    
    @Override
    public <Element extends Enum, Attribute extends Enum>
        XMLWriter<Element, Attribute> createXMLWriter(TokenMap<Element> elemMap, 
        TokenMap<Attribute> attrMap, EnumAdapterMap enumAdapterMap, OutputStream stream)
        throws XMLException
    {
        // The new writer builds its own stream writer over the given stream and is the one that
        // closes it.
        return new XMLWriterImpl<Element, Attribute>(this, elemMap, attrMap, enumAdapterMap, 
            stream, m_streamFactory);
    }
    
    @Override
    protected <Token extends Enum> TokenMap<Token> 
        getTokenMap(Class<Token> tokenType, NamespaceMap namespaceMap, boolean forAttribute) 
    {
        return super.getTokenMap(tokenType, namespaceMap, forAttribute);
    }
}
