package com.f1j.ooxml.office.sml;

import com.f1j.ooxml.AbstractRW;
import com.f1j.ooxml.ContentType;
import com.f1j.ss.TArea;
import com.f1j.ss.TCell;
import com.f1j.util.CharBuffer;
import com.f1j.util.Disposable;
import com.f1j.util.xml.NamespaceMap;

/**
 * Base class for SpreadsheetML part readers and writers.
 *
 * @param <Element> The enum for the SpreadsheetML elements.
 * @param <Attribute> The enum for the SpreadsheetML attributes.
 */
@SuppressWarnings({ "MissingClassJavadoc" })
public abstract class AbstractSmlRW<RT extends Disposable, WT extends Disposable, Element extends Enum, Attribute extends Enum>
    extends
    AbstractRW<RT, ReaderDecorator<Element, Attribute>, WT, WriterDecorator<Element, Attribute>, SmlEngine<Element, Attribute>> {
    /**
     * Scratch buffer for string conversion.
     */
    protected CharBuffer m_tmpBuf;

    /**
     * Scratch TArea object.
     */
    protected TArea m_tmpArea;

    /**
     * Scratch TCell object.
     */
        protected TCell m_tmpCell;

    // Each instance allocates its own scratch buffer, area and cell, which its methods reuse. One
    // instance should not serve two reads or writes at once.
    protected AbstractSmlRW(NamespaceMap nsMap, Class<Element> elementClass, Class<Attribute> attributeClass) {
    	super( new SmlEngine<Element, Attribute>( nsMap, elementClass, attributeClass ) );

        m_tmpBuf = new CharBuffer();
        m_tmpArea = new TArea();
        m_tmpCell = new TCell();
    }

    // This does the same as the other constructor, but also passes the part's content type to the
    // base class. The scratch objects are still created here.
    protected AbstractSmlRW(NamespaceMap nsMap, Class<Element> elementClass, Class<Attribute> attributeClass, ContentType contentType) {
        super( new SmlEngine<Element, Attribute>( nsMap, elementClass, attributeClass ), contentType );

        m_tmpBuf = new CharBuffer();
        m_tmpArea = new TArea();
        m_tmpCell = new TCell();
    }
}
