/*
 * Engine that makes XML readers and writers for package parts. Part readers and writers come from
 * the PackageRW's XML factories, set up with the namespace map and the element and attribute enum
 * classes given to the constructor. Sub-readers and sub-writers are derived from a parent reader
 * or writer with the same settings. Every result passes through decorateReader or decorateWriter,
 * which subclasses can override to wrap the plain XML object in a richer Reader or Writer type.
 */
package com.f1j.ooxml;

import com.f1j.util.InvalidFileException;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLException;
import com.f1j.util.xml.XMLReader;
import com.f1j.util.xml.XMLWriter;

import java.io.InputStream;
import java.io.OutputStream;

public class XmlEngine<Element extends Enum, Attribute extends Enum,
        Reader extends XMLReader<Element, Attribute>, Writer extends XMLWriter<Element, Attribute>>
        implements Engine<Reader, Writer> {

    private final NamespaceMap m_namespaceMap;
    private final Class<Element> m_elemClass;
    private final Class<Attribute> m_attrClass;

    public XmlEngine(NamespaceMap namespaceMap, Class<Element> elemClass, Class<Attribute> attrClass) {
        m_namespaceMap = namespaceMap;
        m_elemClass = elemClass;
        m_attrClass = attrClass;
    }

    protected XMLReader<Element, Attribute> createXmlReader(PackageRW packageRW, InputStream inputStream) throws Throwable {
        return packageRW.getXMLReaderFactory().createXMLReader(m_namespaceMap, m_elemClass, m_attrClass, inputStream);
    }

    /**
     * The cast to a type variable is unchecked and erased, so a mismatch is not caught here but
     * where the caller uses the result as Reader.
     */
    public Reader decorateReader(XMLReader<Element, Attribute> xmlReader) {
        return (Reader) xmlReader;
    }

    public Reader getPartReader(PackageRW packageRW, InputStream inputStream) throws Throwable {
        return decorateReader(createXmlReader(packageRW, inputStream));
    }

    protected XMLWriter<Element, Attribute> createXmlWriter(PackageRW packageRW, OutputStream outputStream) throws Throwable {
        try {
            return packageRW.getXMLWriterFactory().createXMLWriter(m_namespaceMap, m_elemClass, m_attrClass, outputStream);
        } catch (XMLException e) {
            throw new InvalidFileException(e);
        }
    }

    public Writer decorateWriter(XMLWriter<Element, Attribute> xmlWriter) {
        return (Writer) xmlWriter;
    }

    public Writer getPartWriter(PackageRW packageRW, OutputStream outputStream) throws Throwable {
        return decorateWriter(createXmlWriter(packageRW, outputStream));
    }


    public void closeReader(Reader reader) throws Throwable {
        reader.close();
    }

    public void closeWriter(Writer writer) throws Throwable {
        writer.close();
    }

    public Reader getSubReader(Object parent) throws Throwable {
        // The parent is the enclosing context's reader, typed as Object, and must be an XMLReader
        // for the cast below.
        assert parent instanceof XMLReader;
        return decorateReader(((XMLReader<Element, Attribute>)parent).
                getSubReader(m_namespaceMap, m_elemClass, m_attrClass));
    }

    public Writer getSubWriter(Object parent) throws Throwable {
        assert parent instanceof XMLWriter;
        return decorateWriter(((XMLWriter<Element, Attribute>)parent).
                getSubWriter(m_namespaceMap, m_elemClass, m_attrClass));
    }

    /**
     * Fixes Reader and Writer to the plain XML types, so the decorate methods return their
     * argument as it is.
     */
    public static class Default<Element extends Enum, Attribute extends Enum>
            extends XmlEngine<Element, Attribute, XMLReader<Element, Attribute>, XMLWriter<Element, Attribute>> {

        public Default(NamespaceMap namespaceMap, Class<Element> elemClass, Class<Attribute> attrClass) {
            super(namespaceMap, elemClass, attrClass);
        }
    }






}
