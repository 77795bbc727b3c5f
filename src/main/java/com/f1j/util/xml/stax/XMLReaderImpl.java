/*
 * XMLReaderImpl puts the XMLReader interface on top of an XMLReaderEngine. It turns element and
 * attribute names into enum tokens through two TokenMaps, and it converts element text into int,
 * double, boolean, GUID, Calendar or enum values. A reader built with the package constructor
 * creates its own engine and closes it on close(). getSubReader makes readers that share that
 * engine but use merged namespaces and other token types, and those readers never close it. The
 * typed getters reuse one scratch buffer and one parser, so each call overwrites what the previous
 * call left there. readAttributesAndElements walks the current element into a BasicElement tree,
 * and a callback may take over individual children.
 */
package com.f1j.util.xml.stax;

import com.f1j.util.AccessDeniedException;
import com.f1j.util.CharBuffer;
import com.f1j.util.GUID;
import com.f1j.util.Group;
import com.f1j.util.InvalidFileException;
import com.f1j.util.StringParser;
import com.f1j.util.enums.EnumAdapter;
import com.f1j.util.enums.EnumAdapterMap;
import com.f1j.util.xml.ElemAttrReadCallback;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.TokenMap;
import com.f1j.util.xml.XMLException;
import com.f1j.util.xml.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.xml.stream.XMLInputFactory;

public final class XMLReaderImpl<Element extends Enum, Attribute extends Enum>
    implements XMLReader<Element, Attribute>
{
    /**
     * Supplies the token maps that getSubReader needs for new element and attribute types.
     */
    private final XMLReaderFactoryImpl  m_factory;
    private final TokenMap<Element>     m_elemMap;
    private final TokenMap<Attribute>   m_attrMap;
    private final EnumAdapterMap        m_enumAdapterMap;
    private final XMLReaderEngine       m_engine;
    /**
     * True only when this reader created the engine itself; sub-readers receive false, so closing
     * them leaves the shared engine open for the parent.
     */
    private final boolean               m_engineNeedsClosed;
    /**
     * Scratch text buffer shared by getInt, getBoolean, getGUID and getDate; each call refills it
     * through getText(CharBuffer) before it is parsed.
     */
    private final CharBuffer            m_tmpBuf = new CharBuffer();
    /**
     * Reused parser; every caller calls init on it with the buffer to parse before reading m_nInt.
     */
    private StringParser                m_stringParser = new StringParser((Group)null);
    /**
     * Namespaces in scope for this reader; getSubReader merges new declarations into it, so nested
     * sub-readers accumulate every level's namespaces.
     */
    private NamespaceMap                m_namespaceMap;
    
    XMLReaderImpl(XMLReaderFactoryImpl readerFactory, 
        TokenMap<Element> elemMap, TokenMap<Attribute> attrMap, EnumAdapterMap enumAdapterMap,
        InputStream inputStream, XMLInputFactory streamFactory, NamespaceMap namespaceMap) 
        throws XMLException
    {
        // The engine is built here from the stream, so this reader owns it and passes true for
        // closing.
        this(readerFactory, elemMap, attrMap, enumAdapterMap, 
            new XMLReaderEngine(inputStream, streamFactory), true, namespaceMap);
    }
    
    private XMLReaderImpl(XMLReaderFactoryImpl readerFactory, 
        TokenMap<Element> elemMap, TokenMap<Attribute> attrMap, EnumAdapterMap enumAdapterMap,
        XMLReaderEngine engine, boolean engNeedsClosed, NamespaceMap namespaceMap)    
    {
        // The attribute map must be built for attributes and the element map must not; this is
        // only checked when assertions are enabled.
        assert attrMap.isAttributeToken() && !elemMap.isAttributeToken();
        m_factory = readerFactory;
        m_elemMap = elemMap;
        m_attrMap = attrMap;
        m_enumAdapterMap = enumAdapterMap;
        m_engine = engine;
        m_engineNeedsClosed = engNeedsClosed;
        m_namespaceMap = namespaceMap;
    }
    
    @Override
    public <SubElem extends Enum, SubAttr extends Enum>
        XMLReader<SubElem, SubAttr> getSubReader(NamespaceMap namespaceMap, 
            Class<SubElem> elemClass, Class<SubAttr> attrClass)
        throws XMLException
    {
        // The merged map serves both as the lookup scope for the new token maps and as the
        // sub-reader's own namespace map.
        NamespaceMap rhsMap = m_namespaceMap.merge(namespaceMap);
        
        // The final argument is false for elements and true for attributes, matching the assertion
        // in the private constructor.
        TokenMap<SubElem> subElemMap = m_factory.getTokenMap(elemClass, rhsMap, false);
        TokenMap<SubAttr> subAttrMap = m_factory.getTokenMap(attrClass, rhsMap, true);
        
        // The sub-reader gets the same engine and false for closing, so both readers read from one
        // engine and only the owner closes it.
        return new XMLReaderImpl<SubElem, SubAttr>(m_factory, 
            subElemMap, subAttrMap, m_enumAdapterMap, m_engine, false, rhsMap);
    }
    
    @Override
    public void close() throws XMLException {
        if (m_engineNeedsClosed)
            m_engine.close();
    }
    
    @Override
    public Iterable<Element> childElements() {
        return m_engine.childElements(m_elemMap);
    }
    
    @Override
    public Iterable<String> rawChildElements() {
        return m_engine.rawChildElements();
    }
    
    @Override
    public Iterable<Element> childElements(Element targetName) {
        return m_engine.childElements(m_elemMap, targetName);
    }
    
    @Override
    public Iterable<Attribute> attributes() {
        return m_engine.attributes(m_attrMap);
    }
    
    @Override
    public Iterable<Attribute> attributes(Attribute targetName) {
        return m_engine.attributes(m_attrMap, targetName);
    }
    
    @Override
    public Iterable<String> rawAttributes() {
        return m_engine.rawAttributes();
    }
    
    @Override
    public String getText() throws XMLException {
        return m_engine.getText();
    }
    
    @Override
    public String getRawText() throws XMLException {
        return m_engine.getRawText();
    }
    
    @Override
    public void getText(CharBuffer buf) throws XMLException {
        m_engine.getText(buf);
    }
    
    @Override
    public int getInt() throws XMLException, NumberFormatException {
        // The text is parsed with clipInt; if that fails, a NumberFormatException without a
        // message is thrown, otherwise the value comes from m_nInt.
        m_engine.getText(m_tmpBuf);
        m_stringParser.init(m_tmpBuf);
        if (!m_stringParser.clipInt())
            throw new NumberFormatException();
        return m_stringParser.m_nInt;
    }
    
    @Override
    public double getDouble() throws XMLException, NumberFormatException {
        return Double.parseDouble(m_engine.getText());
    }
    
    @Override
    public boolean getBoolean() throws XMLException {
        m_engine.getText(m_tmpBuf);
        // Single-character text is true only for "1", so "0", "t" or "y" all give false.
        if (m_tmpBuf.length() == 1)
            return m_tmpBuf.charAt(0) == '1';
        // Only the exact lowercase "true" is matched here; any other text, including "TRUE", is
        // true only if clipInt succeeds and yields 1.
        if (m_tmpBuf.equalsString("true"))
            return true;
        m_stringParser.init(m_tmpBuf);
        return (m_stringParser.clipInt() && m_stringParser.m_nInt == 1);
    }
    
    @Override
    public GUID getGUID() throws XMLException {
        m_engine.getText(m_tmpBuf);
        try {
            // Any failure inside the GUID constructor, whatever its type, is rethrown wrapped in
            // XMLException.
            return new GUID(m_tmpBuf.toString());
        }
        catch (Exception ex) {
            throw new XMLException(ex);
        }
    }
    
    /**
     * The length, the separator characters and non-numeric fields are rejected with
     * IllegalArgumentException. Numeric ranges go through assertions.
     */
    @Override
    public Calendar getDate() throws XMLException, IllegalArgumentException {
        // Parses text of the form yyyy-MM-ddTHH:mm:ss
        final CharBuffer tmpbuf       = new CharBuffer();
        
        // Field positions within the 19 characters: year 0–3, '-' at 4, month 5–6, '-' at 7, day
        // 8–9, 'T' at 10, hour 11–12, ':' at 13, minute 14–15, ':' at 16, second 17–18.
        m_engine.getText(m_tmpBuf);

        // Text with a zone suffix or fractional seconds is longer than 19 characters and is
        // rejected here, before any field is parsed.
        if (m_tmpBuf.length() != 19)
            throw new IllegalArgumentException();

        // Year
        tmpbuf.init(m_tmpBuf.substring(0, 4));
        m_stringParser.init(tmpbuf);
        if (!m_stringParser.clipInt())
            throw new IllegalArgumentException();
        int CAL_YEAR = m_stringParser.m_nInt;
        assert(CAL_YEAR >= 0);

        // Separator
        tmpbuf.init(m_tmpBuf.substring(4, 5));
        if (tmpbuf.getChar(0) != '-')
            throw new IllegalArgumentException();
    
        // Month
        tmpbuf.init(m_tmpBuf.substring(5, 7));
        m_stringParser.init(tmpbuf);
        if (!m_stringParser.clipInt())
            throw new IllegalArgumentException();
        assert(m_stringParser.m_nInt >= 1);
        assert(m_stringParser.m_nInt <= 12);
        // Calendar months count from zero, so month text "01" becomes 0 and "12" becomes 11.
        int CAL_MONTH = (m_stringParser.m_nInt - 1);

        // Separator
        tmpbuf.init(m_tmpBuf.substring(7, 8));
        if (tmpbuf.getChar(0) != '-')
            throw new IllegalArgumentException();
        
        // Day
        tmpbuf.init(m_tmpBuf.substring(8,10));
        m_stringParser.init(tmpbuf);
        if (!m_stringParser.clipInt())
            throw new IllegalArgumentException();
        int CAL_DAY = m_stringParser.m_nInt;
        assert(CAL_DAY >= 0);

        // Separator
        tmpbuf.init(m_tmpBuf.substring(10,11));
        if (tmpbuf.getChar(0) != 'T')
            throw new IllegalArgumentException();

        // Hour
        tmpbuf.init(m_tmpBuf.substring(11, 13));
        m_stringParser.init(tmpbuf);
        if (!m_stringParser.clipInt())
            throw new IllegalArgumentException();
        int CAL_HOUR = m_stringParser.m_nInt;
        assert(CAL_HOUR >= 0);
        
        // Separator
        tmpbuf.init(m_tmpBuf.substring(13, 14));
        if (tmpbuf.getChar(0) != ':')
            throw new IllegalArgumentException();

        // Minute
        tmpbuf.init(m_tmpBuf.substring(14, 16));
        m_stringParser.init(tmpbuf);
        if (!m_stringParser.clipInt())
            throw new IllegalArgumentException();
        int CAL_MINUTE = m_stringParser.m_nInt;
        assert(CAL_MINUTE >= 0);

        // Separator
        tmpbuf.init(m_tmpBuf.substring(16, 17));
        if (tmpbuf.getChar(0) != ':')
            throw new IllegalArgumentException();

        // Second
        tmpbuf.init(m_tmpBuf.substring(17, 19));
        m_stringParser.init(tmpbuf);
        if (!m_stringParser.clipInt())
            throw new IllegalArgumentException();
        int CAL_SECOND= m_stringParser.m_nInt;
        assert(CAL_SECOND >= 0);

        // The instance starts at the current instant in the default zone. The zone, which set()
        // does not touch, keeps its value; milliseconds are reset to zero.
        Calendar calCalendar = Calendar.getInstance();
        calCalendar.set(Calendar.MILLISECOND, 0);

        calCalendar.set(CAL_YEAR, CAL_MONTH, CAL_DAY, CAL_HOUR, CAL_MINUTE, CAL_SECOND);
        return calCalendar;
    }                

    
    @Override
    public <T extends Enum> T getEnum(Class<T> enumType) throws XMLException {
        // The adapter is picked by enum class and the element's text, and getEnumValue returns the
        // matching constant.
        return m_enumAdapterMap.getAdapter(enumType, m_engine.getText()).getEnumValue();
    }
    
    @Override
    public <T extends Enum> EnumAdapter<T> getEnumAdapter(Class<T> enumType) 
        throws XMLException 
    {
        return m_enumAdapterMap.getAdapter(enumType, m_engine.getText());
    }
    
    @Override
    public BasicElement readAttributesAndElements(String name, ElemAttrReadCallback callback)
        throws XMLException, InvalidFileException, IOException, AccessDeniedException
    {
        // The element's raw attributes are collected first, and then its raw child elements are
        // walked.
        final BasicElement rc = new BasicElement(name);
        
        for (String s : rawAttributes()) {
            // Each raw attribute name is paired with getRawText(), which is read while that
            // attribute is the current item of the iteration.
            rc.addAttribute(new BasicAttribute(s, getRawText()));
        }
        
        for (String s : rawChildElements()) {
            BasicElement child = null;
            // The callback receives this reader, the parent element being built and the child's
            // name; returning null falls back to the generic recursive read below.
            if (callback != null)
                child = callback.handleElement(this, rc, s);
            if (child == null)
                child = readAttributesAndElements(s, callback);
            rc.addChildElement(child);
        }
        
        return rc;
    }
    
    @Override
    public BasicElement readAttributesAndElements(String name)
        throws XMLException, InvalidFileException, IOException, AccessDeniedException
    {
        // With no callback, every child element is read generically into the tree.
        return readAttributesAndElements(name, null);
    }
}
