/*
 * Wraps an XMLWriter and forwards each XMLWriter call to it unchanged. It adds hexadecimal
 * attribute writers, overloads that omit an attribute when it equals a default, and compound
 * methods that emit one element holding one attribute. decorateWriter reuses an existing decorator
 * instead of stacking another one. getSubWriter wraps each sub writer, so code working on nested
 * parts keeps the extra methods. The only state is the wrapped writer and a scratch CharBuffer
 * that the hex methods clear and refill on every call.
 */
package com.f1j.ooxml.office;

import com.f1j.util.CharBuffer;
import com.f1j.util.GUID;
import com.f1j.util.enums.EnumAdapter;
import com.f1j.util.xml.ElemAttrWriteCallback;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLException;
import com.f1j.util.xml.XMLWriter;
import com.f1j.util.xml.stax.BasicElement;

import java.util.Calendar;

import javax.xml.stream.XMLStreamException;

public class WriterDecorator<Element extends Enum, Attribute extends Enum> implements
        XMLWriter<Element, Attribute> {

    /**
     * The writer that every call is delegated to; it is set once in the constructor and also
     * handed to subclasses through getXMLWriter.
     */
    private final XMLWriter<Element, Attribute> m_writer;

    /**
     * Scratch buffer reused by both writeHexIntAttribute overloads; each call clears it first, so
     * it only ever holds the most recent hex value.
     */
    private final CharBuffer m_tmpBuf = new CharBuffer();

    protected WriterDecorator(final XMLWriter<Element, Attribute> writer) {
        m_writer = writer;
    }

    /**
     * Returns the argument itself when it is already a WriterDecorator, so decorating the same
     * writer again costs nothing and keeps one scratch buffer; any other writer gets a new
     * wrapper. The raw cast is unchecked because the runtime type carries no generic parameters.
     */
    @SuppressWarnings("unchecked")
    static <Element extends Enum, Attribute extends Enum> WriterDecorator<Element, Attribute> decorateWriter(final XMLWriter<Element, Attribute> writer) {
        return writer instanceof WriterDecorator ? (WriterDecorator) writer : new WriterDecorator<Element, Attribute>(
                writer);
    }

    /**
     * Gives subclasses the wrapped writer; writes made through it bypass this class's methods,
     * including any overrides a subclass adds.
     */
    protected XMLWriter<Element, Attribute> getXMLWriter() {
        return m_writer;
    }

    // ##################################################################
    // Hexadecimal write methods
    // ##################################################################

    /**
     * Convenience method to write int as hexadecimal string.
     *
     * @param attr  attribute
     * @param value int value
     */
    public final void writeHexIntAttribute(Attribute attr, int value) throws XMLException {
        // Clearing first is needed because the buffer keeps whatever the previous hex write left
        // in it; without it the new digits would be appended to the old ones.
        m_tmpBuf.clear();
        m_tmpBuf.appendHex(value);
        // Goes through this class's own writeAttribute(Attribute, CharBuffer), which is not final,
        // so a subclass override of that method also sees hex values.
        writeAttribute(attr, m_tmpBuf);
    }

    /**
     * Convenience method to write int as hexadecimal string.
     *
     * @param attr       attribute
     * @param value      int value
     * @param fieldWidth field width of the hexadecimal string
     */
    public final void writeHexIntAttribute(Attribute attr, int value, int fieldWidth)
            throws XMLException {

        // Same clear-then-fill sequence as the overload without a width; only the appendHex call
        // differs, by passing fieldWidth on.
        m_tmpBuf.clear();
        m_tmpBuf.appendHex(value, fieldWidth);
        writeAttribute(attr, m_tmpBuf);
    }

    // ##################################################################
    // overriding methods to decorate sub writer
    // ##################################################################

    @Override
    public <SubElem extends Enum, SubAttr extends Enum> XMLWriter<SubElem, SubAttr> getSubWriter(NamespaceMap nsMap,
            Class<SubElem> elementEnumClass, Class<SubAttr> attrEnumClass) throws XMLException {

        // Each sub writer gets a fresh decorator with its own scratch buffer. The declared return
        // type is plain XMLWriter, so callers needing the extra methods pass it to decorateWriter,
        // which hands back this same object without wrapping it again.
        return new WriterDecorator<SubElem, SubAttr>(m_writer.getSubWriter(nsMap, elementEnumClass,
                attrEnumClass));
    }

    /**
     * Closes the wrapped writer; the method is final, so subclasses cannot replace it.
     */
    @Override
    public final void close() throws XMLException {
        m_writer.close();
    }

    // ##################################################################
    // simple decorator implementation of all remaining methods
    // ##################################################################

    @Override
    public final void startDocument(Element rootElement) throws XMLException {
        m_writer.startDocument(rootElement);
    }

    @Override
    public final void finishDocument() throws XMLException {
        m_writer.finishDocument();
    }

    @Override
    public final void startElement(Element element) throws XMLException {
        m_writer.startElement(element);
    }

    @Override
    public final void startElement(Element element, NamespaceMap nsMap) throws XMLException {
        m_writer.startElement(element, nsMap);
    }

    @Override
    public void startRawElement(String prefix, String localName, String uri)
            throws XMLException {
        m_writer.startRawElement(prefix, localName, uri);
    }

    @Override
    public final void startProvisionalElement(Element element) throws XMLException {
        m_writer.startProvisionalElement(element);
    }

    @Override
    public final void finishElement() throws XMLException {
        m_writer.finishElement();
    }

    @Override
    public final void finishRawElement(String prefix, String localName) throws XMLException {
        m_writer.finishRawElement(prefix, localName);
    }

    @Override
    public final void preserveWhitespace() throws XMLException {
        m_writer.preserveWhitespace();
    }

    // ##################################################################
    // attribute methods
    // ##################################################################

    @Override
    public void writeAttribute(Attribute attr, String value) throws XMLException {
        m_writer.writeAttribute(attr, value);
    }

    /**
     * Not part of XMLWriter. Writes nothing when value is null or when it equals defValue by
     * equals. For example, value "1" with defValue "1" omits the attribute, while a null defValue
     * lets every non-null value through, since String.equals(null) is false.
     */
    public void writeAttribute(Attribute attr, String value, String defValue) throws XMLException {
        if (value != null && !value.equals(defValue)) {
            m_writer.writeAttribute(attr, value);
        }
    }

    /**
     * Non-final, unlike most forwarding methods, so subclasses may change how CharBuffer values
     * are written; writeHexIntAttribute relies on this overload.
     */
    @Override
    public void writeAttribute(Attribute attr, CharBuffer value) throws XMLException {
        m_writer.writeAttribute(attr, value);
    }

    @Override
    public final void writeAttribute(Attribute attr, int value) throws XMLException {
        m_writer.writeAttribute(attr, value);
    }

    @Override
    public void writeAttribute(Attribute attr, GUID value) throws XMLException {
        m_writer.writeAttribute(attr, value);
    }

    /**
     * Writes the attribute only when value differs from defValue: value 0 with defValue 0 is
     * skipped, while value 3 is written.
     */
    public final void writeAttribute(Attribute attr, int value, int defValue) throws XMLException {
        if (value != defValue) {
            m_writer.writeAttribute(attr, value);
        }
    }

    /**
     * Uses primitive != so the comparison is exact. For example, 1.5 against 1.5 is skipped, -0.0
     * against 0.0 is skipped because they compare equal, and NaN is always written because NaN
     * never equals itself.
     */
    public final void writeAttribute(Attribute attr, double value, double defValue)
            throws XMLException {

        if (value != defValue) {
            m_writer.writeAttribute(attr, value);
        }
    }

    @Override
    public final void writeAttribute(Attribute attr, double value) throws XMLException {
        m_writer.writeAttribute(attr, value);
    }

    @Override
    public final void writeAttribute(Attribute attr, boolean value) throws XMLException {
        m_writer.writeAttribute(attr, value);
    }

    /**
     * Writes the boolean only when it differs from defValue, so with defValue false only true
     * appears in the output.
     */
    public final void writeAttribute(Attribute attr, boolean value, boolean defValue)
            throws XMLException {

        if (value != defValue) {
            m_writer.writeAttribute(attr, value);
        }
    }

    @Override
    public final void writeAttribute(Attribute attr, Calendar value) throws XMLException {
        m_writer.writeAttribute(attr, value);
    }

    @Override
    public final void writeAttribute(Attribute attr, Enum value) throws XMLException {
        m_writer.writeAttribute(attr, value);
    }

    @Override
    public final void writeAttribute(Attribute attr, EnumAdapter valueAdapter) throws XMLException {
        m_writer.writeAttribute(attr, valueAdapter);
    }

    @Override
    public void writeAttribute(String prefix, String localName, String value)
            throws XMLException {
        m_writer.writeAttribute(prefix, localName, value);
    }

    // ##################################################################
    // text methods
    // ##################################################################

    @Override
    public void writeText(String value) throws XMLException {
        m_writer.writeText(value);
    }

    @Override
    public void writeText(CharBuffer buffer) throws XMLException {
        m_writer.writeText(buffer);
    }

    @Override
    public final void writeText(int value) throws XMLException {
        m_writer.writeText(value);
    }

    @Override
    public final void writeText(double value) throws XMLException {
        m_writer.writeText(value);
    }

    @Override
    public void writeText(GUID value) throws XMLException {
        m_writer.writeText(value);
    }

    @Override
    public final void writeText(boolean value) throws XMLException {
        m_writer.writeText(value);
    }

    @Override
    public final void writeText(Enum value) throws XMLException {
        m_writer.writeText(value);
    }

    @Override
    public final void writeText(EnumAdapter value) throws XMLException {
        m_writer.writeText(value);
    }

    // ##################################################################
    // Element value methods
    // ##################################################################

    @Override
    public void writeElement(Element element, String value) throws XMLException {
        m_writer.writeElement(element, value);
    }

    @Override
    public void writeElement(Element element, CharBuffer value) throws XMLException {
        m_writer.writeElement(element, value);
    }

    @Override
    public final void writeElement(Element element, int value) throws XMLException {
        m_writer.writeElement(element, value);
    }

    @Override
    public void writeElement(Element element, GUID value) throws XMLException {
        m_writer.writeElement(element, value);
    }

    @Override
    public final void writeElement(Element element, double value) throws XMLException {
        m_writer.writeElement(element, value);
    }

    @Override
    public final void writeElement(Element element, boolean value) throws XMLException {
        m_writer.writeElement(element, value);
    }

    @Override
    public final void writeElement(Element element, Enum value) throws XMLException {
        m_writer.writeElement(element, value);
    }

    @Override
    public final void writeElement(Element element, EnumAdapter valueAdapter) throws XMLException {
        m_writer.writeElement(element, valueAdapter);
    }

    // ##################################################################
    // other methods
    // ##################################################################

    @Override
    public void writeAttributesAndElements(BasicElement root, String namespaceUri)
            throws XMLException, XMLStreamException {
        m_writer.writeAttributesAndElements(root, namespaceUri);
    }

    @Override
    public void writeAttributesAndElements(BasicElement root, String namespaceUri,
            ElemAttrWriteCallback callback) throws XMLException, XMLStreamException {

        m_writer.writeAttributesAndElements(root, namespaceUri, callback);
    }

    @Override
    public void writeNameSpace(String prefix, String namespaceUri) throws XMLStreamException {
        m_writer.writeNameSpace(prefix, namespaceUri);
    }

    // ##################################################################
    // new compound methods
    // ##################################################################

    public final void writeElement(Element elem, Attribute attr, boolean value)
            throws XMLException {

        // Start, attribute and finish all happen in one call, so the element can hold no text or
        // children; every compound overload below follows the same three-step pattern.
        m_writer.startElement(elem);
        m_writer.writeAttribute(attr, value);
        m_writer.finishElement();
    }

    public final void writeElement(Element elem, Attribute attr, boolean value, boolean defValue)
            throws XMLException {

        // The element is always written even when the attribute is omitted: value false with
        // defValue false yields the element with no attributes.
        m_writer.startElement(elem);
        if (value != defValue) {
            m_writer.writeAttribute(attr, value);
        }
        m_writer.finishElement();
    }

    public final void writeElement(Element elem, Attribute attr, Enum value) throws XMLException {
        m_writer.startElement(elem);
        m_writer.writeAttribute(attr, value);
        m_writer.finishElement();
    }

    public final <T extends Enum<T>> void writeElement(Element elem, Attribute attr, T value,
            T defValue) throws XMLException {

        m_writer.startElement(elem);
        // Enum constants are singletons, so the identity comparison is enough to detect a value
        // equal to the default; a null value differs from a non-null default and is passed on to
        // the writer.
        if (value != defValue) {
            m_writer.writeAttribute(attr, value);
        }
        m_writer.finishElement();
    }

    public final void writeElement(Element elem, Attribute attr, int value) throws XMLException {
        m_writer.startElement(elem);
        m_writer.writeAttribute(attr, value);
        m_writer.finishElement();
    }

    public final void writeElement(Element elem, Attribute attr, double value) throws XMLException {
        m_writer.startElement(elem);
        m_writer.writeAttribute(attr, value);
        m_writer.finishElement();
    }

    /**
     * Calls m_writer.writeAttribute directly rather than this class's non-final
     * writeAttribute(Attribute, String), so a subclass override of that method does not affect
     * this compound write.
     */
    public final void writeElement(Element elem, Attribute attr, String value) throws XMLException {
        m_writer.startElement(elem);
        m_writer.writeAttribute(attr, value);
        m_writer.finishElement();
    }
}
