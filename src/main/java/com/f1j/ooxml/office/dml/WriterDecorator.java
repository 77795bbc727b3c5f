/*
 * Wraps an XMLWriter so that a DrawingML element with a single text value is written as a start
 * tag, the text and an end tag through the wrapped writer.
 */
package com.f1j.ooxml.office.dml;

import com.f1j.util.CharBuffer;
import com.f1j.util.xml.XMLException;
import com.f1j.util.xml.XMLWriter;

/**
 * A decorator around the XMLWriter to allow writing of DrawingML data.
 */
public class WriterDecorator<Element extends Enum, Attribute extends Enum> extends com.f1j.ooxml.office.WriterDecorator<Element, Attribute>
{
    protected WriterDecorator( XMLWriter<Element, Attribute> reader )
    {
        super( reader );
    }

    @SuppressWarnings( { "unchecked" } )
    static <Element extends Enum, Attribute extends Enum> WriterDecorator<Element, Attribute> decorateWriter(
        XMLWriter<Element, Attribute> reader )
    {
        // An argument that is already this decorator is returned as is, so repeated calls never
        // stack wrappers; any other writer gets a new wrapper.
        return reader instanceof WriterDecorator ? (WriterDecorator)reader : new WriterDecorator<Element, Attribute>( reader );
    }

    @Override
    public void writeElement( Element name, String value ) throws XMLException
    {
        // Delegate the writer encoding
        getXMLWriter().startElement( name );
        // The text must go between start and finish; the CharBuffer overload below repeats the
        // same three steps.
        getXMLWriter().writeText( value );
        getXMLWriter().finishElement();
    }
    
    @Override
    public void writeElement( Element name, CharBuffer value ) throws XMLException
    {
        // Delegate the writer encoding
        getXMLWriter().startElement( name );
        getXMLWriter().writeText( value );
        getXMLWriter().finishElement();
    }
}
