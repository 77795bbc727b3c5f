/*
 * XMLWriterImpl carries out AbstractXMLWriter's underscore hooks on a StAX XMLStreamWriter and
 * wraps each XMLStreamException in an XMLException. The package constructor creates a UTF-8 stream
 * writer and owns it. getSubWriter creates writers that share that stream writer under different
 * token types and never close it. Namespace declarations come from two places: startDocument
 * writes the element map's namespaces right after the root start tag, and a sub-writer keeps
 * pending declarations that its first _startElement writes and then clears. As StAX requires,
 * namespaces and attributes must be written after a start tag and before any content inside that
 * element.
 */
package com.f1j.util.xml.stax;

import com.f1j.util.CharBuffer;
import com.f1j.util.enums.EnumAdapterMap;
import com.f1j.util.xml.AbstractXMLWriter;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.TokenMap;
import com.f1j.util.xml.XMLException;
import com.f1j.util.xml.XMLWriter;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public final class XMLWriterImpl<Element extends Enum, Attribute extends Enum>
    extends AbstractXMLWriter<XMLWriterFactoryImpl, Element, Attribute>
{
    private final String                XML_VERSION = "1.0";
    /**
     * This encoding appears in the XML declaration, and the constructor hard-codes the same
     * "UTF-8" for the stream writer; the two must agree or the declaration will not match the
     * bytes written.
     */
    private final String                XML_ENCODING = "UTF-8";
    private final XMLStreamWriter       m_writer;
    private final boolean               m_writerNeedsClosed;
    private NamespaceMap                m_namespaceMap; // For next _startElement() call, if non-null
    
    XMLWriterImpl(XMLWriterFactoryImpl writerFactory, TokenMap<Element> elemMap, 
        TokenMap<Attribute> attrMap, EnumAdapterMap enumAdapterMap,
        OutputStream outputStream, XMLOutputFactory streamFactory) throws XMLException
    {
        super(writerFactory, elemMap, attrMap, enumAdapterMap);
        try {
            m_writer = streamFactory.createXMLStreamWriter(outputStream, "UTF-8");
            // Only a writer built over a raw output stream owns, and later closes, its stream
            // writer.
            m_writerNeedsClosed = true;
        }
        catch (XMLStreamException ex) {
            throw new XMLException(ex);
        }
    }
    
    private XMLWriterImpl(XMLWriterFactoryImpl writerFactory, TokenMap<Element> elemMap, 
        TokenMap<Attribute> attrMap, EnumAdapterMap enumAdapterMap, 
        XMLStreamWriter streamWriter, NamespaceMap namespaceMap, XMLWriterImpl parent)
        throws XMLException 
    {
        super(writerFactory, elemMap, attrMap, enumAdapterMap, parent);
        m_writer = streamWriter;
        m_writerNeedsClosed = false;
        // Holds the declarations to write on this sub-writer's first element.
        m_namespaceMap = namespaceMap;
    }
    
    @Override
    public <SubElem extends Enum, SubAttr extends Enum> 
        XMLWriter<SubElem, SubAttr> getSubWriter(NamespaceMap namespaceMap,
        Class<SubElem> elemClass, Class<SubAttr> attrClass) throws XMLException
    {
        final XMLWriterFactoryImpl factory = getFactory();
        // The merged map is only used to build the token maps; the sub-writer receives the
        // caller's namespaceMap alone, so its first element declares just the newly added
        // namespaces.
        NamespaceMap rhsMap = getElemMap().getNamespaceMap().merge(namespaceMap);
        
        TokenMap<SubElem> subElemMap = factory.getTokenMap(elemClass, rhsMap, false);
        TokenMap<SubAttr> subAttrMap = factory.getTokenMap(attrClass, rhsMap, true);
        
        return new XMLWriterImpl<SubElem, SubAttr>(factory, subElemMap, subAttrMap, 
            getEnumAdapterMap(), m_writer, namespaceMap, this);
    }
    
    @Override
    public void close() throws XMLException {
        try {
            // Only the owning writer closes; under StAX, XMLStreamWriter.close does not close the
            // underlying output stream.
            if (m_writerNeedsClosed)
                m_writer.close();
        }
        catch (XMLStreamException ex) {
            throw new XMLException(ex);
        }
    }
    
    @Override
    public void startDocument(Element firstElement) throws XMLException {
        try {
            // The declaration comes first, then the root start tag; the element map's namespaces
            // are written immediately afterwards, so they appear on the root element before any
            // content.
            m_writer.writeStartDocument(XML_ENCODING, XML_VERSION);
            startElement(firstElement);
            writeNamespaceMap(getElemMap().getNamespaceMap());
        }
        catch (XMLStreamException ex) {
            throw new XMLException(ex);
        }
    }

    private void writeNamespaceMap(NamespaceMap namespaceMap) throws XMLStreamException {
        // A null map writes nothing, and wantsWrite decides which entries become declarations.
        if (namespaceMap != null) {
            for (int i = 0; i < namespaceMap.getCount(); ++i) {
                if (namespaceMap.wantsWrite(i)) {
                    writeNameSpace(namespaceMap.getPrefix(i), namespaceMap.getURI(i));
                }
            }
        }
    }
        
    @Override
    public void writeNameSpace(String prefix, String uri)  throws XMLStreamException {
        // StAX accepts a namespace declaration only directly after a start tag, before any content
        // is written.
        m_writer.writeNamespace(prefix, uri);
    }
    
    @Override
    protected void _finishDocument() throws XMLException {
        try {
            // writeEndDocument also closes any start tags that are still open.
            m_writer.writeEndDocument();
        }
        catch (XMLStreamException ex) {
            throw new XMLException(ex);
        }
    }
    
    @Override
    protected void _startElement(Element element, NamespaceMap nsMapOverride) throws XMLException {
        try {
            // The prefix, local name and namespace URI all come from the element token map.
            m_writer.writeStartElement(getElemMap().getPrefix(element), 
                getElemMap().getLocalName(element), getElemMap().getNamespace(element));
            
            // Write the override namespaces, or else the pending ones
            final NamespaceMap nsMap = (nsMapOverride != null) ? nsMapOverride : m_namespaceMap;
            
            // An override replaces the pending sub-writer map rather than adding to it, and the
            // pending map is cleared in either case.
            writeNamespaceMap(nsMap);
            
            // Reset for next call
            m_namespaceMap = null;
        }
        catch (XMLStreamException ex) {
            throw new XMLException(ex);
        }
    }
    
    @Override
    protected void _startElement(String prefix, String localName, String uri) 
        throws XMLException 
    {
        try {
            m_writer.writeStartElement(prefix, localName, uri);
        }
        catch (XMLStreamException ex) {
            throw new XMLException(ex);
        }
    }
    
    @Override
    protected void _finishElement() throws XMLException {
        try {
            m_writer.writeEndElement();
        }
        catch (XMLStreamException ex) {
            throw new XMLException(ex);
        }
    }
    
    @Override
    protected void _finishElement(String prefix, String localName) throws XMLException {
        // The name is ignored, because the stream writer tracks which element is open and closes
        // the innermost one.
        _finishElement();
    }
    
    @Override
    protected void _preserveWhitespace() throws XMLException {
        try {
            // The "xml" prefix is bound to this fixed namespace by the XML standard; the attribute
            // must come before the element's content.
            m_writer.writeAttribute("xml", "http://www.w3.org/XML/1998/namespace", "space", 
                "preserve");
        }
        catch (XMLStreamException ex) {
            throw new XMLException(ex);
        }
    }
    
    @Override
    protected void _writeAttribute(Attribute attribute, String value) throws XMLException {
        try {
            final String prefix = getAttrMap().getPrefix(attribute);
            // A null or empty prefix writes an unqualified attribute; otherwise the attribute map
            // supplies both the prefix and the namespace URI.
            if (prefix == null || prefix.length() == 0) {
                m_writer.writeAttribute(getAttrMap().getLocalName(attribute), value);
            }
            else {
                m_writer.writeAttribute(prefix, getAttrMap().getNamespace(attribute), 
                    getAttrMap().getLocalName(attribute), value);
            }
        }
        catch (XMLStreamException ex) {
            throw new XMLException(ex);
        }
    }
    
    @Override
    protected void _writeAttribute(String prefix, String localName, String value)
        throws XMLException 
    {
        try {
            if (prefix == null || prefix.length() == 0) {
                m_writer.writeAttribute(localName, value);
            }
            else {
                m_writer.writeAttribute(prefix, localName, value);
            }
        }
        catch (XMLStreamException ex) {
            throw new XMLException(ex);
        }
    }
    
    @Override
    protected void _writeAttribute(Attribute attribute, CharBuffer value) throws XMLException {
        // The buffer is converted to a String and sent through the base class's public
        // writeAttribute.
        writeAttribute(attribute, value.toString());
    }
        
    @Override
    protected void _writeText(String text) throws XMLException {
        try {
            // writeCharacters escapes markup characters such as '<' and '&' in the text.
            m_writer.writeCharacters(text);
        }
        catch (XMLStreamException ex) {
            throw new XMLException(ex);
        }
    }
        
    @Override
    protected void _writeText(CharBuffer text) throws XMLException {
        // length() limits the write, so any characters in the array past that point are not
        // emitted.
        try {
            // Use CharBuffer.getChars / XMLStreamWriter.writeCharacters(char[],int,int)
            // instead of allocating a new String instance.
            m_writer.writeCharacters(text.getChars(), 0, text.length());
        }
        catch (XMLStreamException ex) {
            throw new XMLException(ex);
        }
    }
}
