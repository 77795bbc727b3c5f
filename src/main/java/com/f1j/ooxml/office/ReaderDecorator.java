package com.f1j.ooxml.office;

import com.f1j.util.AccessDeniedException;
import com.f1j.util.CharBuffer;
import com.f1j.util.GUID;
import com.f1j.util.InvalidFileException;
import com.f1j.util.enums.EnumAdapter;
import com.f1j.util.xml.ElemAttrReadCallback;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLException;
import com.f1j.util.xml.XMLReader;
import com.f1j.util.xml.stax.BasicElement;

import java.io.IOException;
import java.util.Calendar;

/**
 * Additional XML read methods needed for Office parts but not for plain part
 * such as StyleSheet. Object of this class is xml reader passed to method read
 * of RW implementation covering mainly Office part such as Worksheet and
 * Workbook which require e.g. method getInt(Attr) but it might be passed to
 * methods loading Style and StyleSheet as well and in that case some of the
 * additional methods is called.
 */
public class ReaderDecorator<Element extends Enum, Attribute extends Enum> implements
        XMLReader<Element, Attribute> {

    /**
     * Every plain XMLReader call is passed straight to this reader.
     */
    private final XMLReader<Element, Attribute> m_reader;
    /**
     * Scratch buffer for getHexInt, overwritten on each call. One instance must not parse on two
     * threads at once.
     */
    private final CharBuffer m_tmpBuf = new CharBuffer();
    /**
     * This class wraps decorates XMLReader by another methods. Hence only protected
     * access is needed.
     *
     * @param reader reader to decorate with additional methods.
     */
    protected ReaderDecorator(final XMLReader<Element, Attribute> reader) {
        m_reader = reader;
    }

    /**
     * The reader might be already decorated in which case the original decoration
     * is returned. In this way it is possible to use
     * additional methods on generic reader at no extra costs.
     *
     * @param reader original reader that might be already decorated
     */
    @SuppressWarnings("unchecked")
    static <Element extends Enum, Attribute extends Enum> ReaderDecorator<Element,
                Attribute> decorateReader(final XMLReader<Element, Attribute> reader) {

        // An existing decorator is reused, so wrapping twice never stacks layers and costs
        // nothing.
        return reader instanceof ReaderDecorator ? (ReaderDecorator) reader
                                                 : new ReaderDecorator<Element, Attribute>(reader);
    }

    // ##################################################################
    // Hexadecimal read methods
    // ##################################################################

    /**
     * Return int from the XML element content in hexadecimal format. Does not check
     * bigger than four bytes hexadecimal string cannot fit into integer.
     *
     * @return element content converted to int
     */
    public final int getHexInt() throws XMLException, InvalidFileException {
        m_reader.getText(m_tmpBuf);
        // Empty content is rejected, not read as zero.
        if (m_tmpBuf.length() == 0) {
            throw new InvalidFileException();
        }
        int ret = 0;

        // Each digit shifts the total left by four bits. Example: "1aF" gives (1*16+10)*16+15 =
        // 431. Upper and lower case are both accepted. A sign or "0x" prefix throws. Past eight
        // digits the value wraps without error, so "FFFFFFFF" gives -1.
        for (int i = 0; i < m_tmpBuf.length(); i++) {
            char c = m_tmpBuf.charAt(i);

            if (c <= '9' && c >= '0') {
                ret *= 16;
                ret += c - '0';
            } else if (c <= 'F' && c >= 'A') {
                ret *= 16;
                ret += c - 'A' + 10;
            } else if (c <= 'f' && c >= 'a') {
                ret *= 16;
                ret += c - 'a' + 10;
            } else {
                // invalid character
                throw new InvalidFileException();
            }
        }

        return ret;
    }

    public final short getHexShort() throws XMLException, InvalidFileException {
        // Only the low 16 bits are kept: "FFFF" gives -1 and "12345" gives 0x2345.
        return (short) getHexInt();
    }

    // ##################################################################
    // implementation of XMLReader methods overloaded to decorate any
    // new instance of reader created by this reader
    // ##################################################################

    @Override
    public <SubElem extends Enum, SubAttr extends Enum> XMLReader<SubElem, SubAttr> getSubReader(NamespaceMap nsMap,
            Class<SubElem> elementEnumClass, Class<SubAttr> attrEnumClass) throws XMLException {

        // Nested readers are wrapped too, so the extra methods stay available at every level.
        return new ReaderDecorator<SubElem, SubAttr>(m_reader.getSubReader(nsMap, elementEnumClass,
                attrEnumClass));
    }

    @Override
    public final void close() throws XMLException {
        m_reader.close();
    }

    // ##################################################################
    // Simple decoration implementation of XMLReader methods not overloaded
    // to make this class usable
    // ##################################################################

    @Override
    public final Iterable<Element> childElements() {
        return m_reader.childElements();
    }

    @Override
    public final Iterable<Element> childElements(Element childElement) {
        return m_reader.childElements(childElement);
    }

    @Override
    public final Iterable<Attribute> attributes() {

        return m_reader.attributes();
    }

    @Override
    public final Iterable<Attribute> attributes(Attribute attribute) {
        return m_reader.attributes(attribute);
    }

    @Override
    public String getText() throws XMLException {
        return m_reader.getText();
    }

    @Override
    public void getText(CharBuffer buffer) throws XMLException {
        m_reader.getText(buffer);
    }

    @Override
    public final int getInt() throws XMLException, NumberFormatException {
        return m_reader.getInt();
    }

    @Override
    public final double getDouble() throws XMLException, NumberFormatException {
        return m_reader.getDouble();
    }

    @Override
    public final boolean getBoolean() throws XMLException {
        return m_reader.getBoolean();
    }

    @Override
    public final GUID getGUID() throws XMLException {
        return m_reader.getGUID();
    }

    @Override
    public final Calendar getDate() throws XMLException {
        return m_reader.getDate();
    }

    @Override
    public final <T extends Enum> T getEnum(Class<T> enumClass) throws XMLException {
        return m_reader.getEnum(enumClass);
    }

    @Override
    public final <T extends Enum> EnumAdapter<T> getEnumAdapter(Class<T> enumClass)
            throws XMLException {

        return m_reader.getEnumAdapter(enumClass);
    }

    @Override
    public BasicElement readAttributesAndElements(String namespaceUri) throws XMLException,
            InvalidFileException, IOException, AccessDeniedException {
        return m_reader.readAttributesAndElements(namespaceUri);
    }

    @Override
    public BasicElement readAttributesAndElements(String namespaceUri, ElemAttrReadCallback callback)
            throws XMLException, InvalidFileException, IOException, AccessDeniedException {
        return m_reader.readAttributesAndElements(namespaceUri, callback);
    }

    // ##################################################################
    // Additional decorator methods implementation
    // ##################################################################

    public final int getInt(Attribute attr) throws XMLException, InvalidFileException {
        // attributes(attr) yields the attribute only when present. The loop returns on its first
        // pass, so the value is read once. An absent attribute throws InvalidFileException.
        for (Attribute a : m_reader.attributes(attr)) {
            assert a == attr;
            return m_reader.getInt();
        }
        throw new InvalidFileException();
    }

    public final double getDouble(Attribute attr) throws XMLException, InvalidFileException {
        for (Attribute a : m_reader.attributes(attr)) {
            assert a == attr;
            return m_reader.getDouble();
        }
        throw new InvalidFileException();
    }

    public final boolean getBoolean(Attribute attr) throws XMLException, InvalidFileException {
        for (Attribute a : m_reader.attributes(attr)) {
            assert a == attr;
            return m_reader.getBoolean();
        }
        throw new InvalidFileException();
    }

    /**
     * This overload returns defValue for an absent attribute instead of throwing.
     */
    public final boolean getBoolean(Attribute attr, boolean defValue) throws XMLException {
        for (Attribute a : m_reader.attributes(attr)) {
            assert a == attr;
            return m_reader.getBoolean();
        }
        return defValue;
    }

    public final int getHexInt(Attribute attr) throws XMLException, InvalidFileException {
        for (Attribute a : m_reader.attributes(attr)) {
            assert a == attr;
            // The rules of getHexInt() apply: an empty or non-hex value throws
            // InvalidFileException.
            return getHexInt();
        }
        throw new InvalidFileException();
    }

    public final <T extends Enum> T getEnum(Attribute attr, Class<T> enumClass)
            throws XMLException, InvalidFileException {

        for (Attribute a : m_reader.attributes(attr)) {
            assert a == attr;
            return getEnum(enumClass);
        }

        throw new InvalidFileException();
    }

    public final <T extends Enum> T getEnum(Attribute attr, T defValue) throws XMLException {

        for (Attribute a : m_reader.attributes(attr)) {
            assert a == attr;
            @SuppressWarnings("unchecked")
            Class<T> enumClass = (Class<T>) (Class) defValue.getClass();
            return getEnum(enumClass);
        }
        return defValue;
    }

    public String getText(Attribute attr) throws XMLException, InvalidFileException {
        for (Attribute a : m_reader.attributes(attr)) {
            assert a == attr;
            return m_reader.getText();
        }
        throw new InvalidFileException();
    }

    // ##################################################################
    // Raw access methods
    // ##################################################################

    @Override
    public String getRawText() throws XMLException {
        return m_reader.getRawText();
    }

    @Override
    public Iterable<String> rawAttributes() {
        return m_reader.rawAttributes();
    }

    @Override
    public Iterable<String> rawChildElements() {
        return m_reader.rawChildElements();
    }
}
