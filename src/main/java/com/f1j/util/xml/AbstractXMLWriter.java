/*
 * Implements the typed XMLWriter calls on top of abstract primitives (_startElement,
 * _writeAttribute, _writeText, _finishElement and the like) that subclasses supply. Ints, doubles,
 * booleans, dates, GUIDs and enums are turned into text, numbers and dates through one reused
 * CharBuffer, and then passed to those primitives. Elements may be opened provisionally: they wait
 * in a list and are only emitted, outermost first, when a typed attribute, text, child element or
 * whitespace request arrives. They are dropped if they are finished or the document ends first. A
 * writer built with a parent writer confirms the parent's pending elements before its own.
 */
package com.f1j.util.xml;

import com.f1j.util.CharBuffer;
import com.f1j.util.DoubleToDigits;
import com.f1j.util.GUID;
import com.f1j.util.enums.EnumAdapter;
import com.f1j.util.enums.EnumAdapterMap;
import com.f1j.util.xml.stax.BasicAttribute;
import com.f1j.util.xml.stax.BasicElement;

import javax.xml.stream.XMLStreamException;

public abstract class AbstractXMLWriter<Factory extends XMLWriterFactory,
                                        Element extends Enum,
                                        Attribute extends Enum>
   implements XMLWriter<Element, Attribute>
{
  private final Factory       m_factory;
  private final TokenMap<Element> m_elemMap;
  private final TokenMap<Attribute> m_attrMap;
  private final EnumAdapterMap m_enumAdapterMap;

  /**
   * True while pending provisional elements may still need writing. It is also copied from the
   * parent writer at construction, so it can be true while this writer's own list is empty. Every
   * typed content method tests it before delegating.
   */
  private boolean m_hasProvisionalElements = false;
  /**
   * Provisionally opened elements, outermost first. finishElement pops from the end and
   * confirmation opens them in list order, so startProvisionalElement(A) followed by
   * startProvisionalElement(B) yields B nested inside A.
   */
  private final java.util.List<Element> m_provisionalElements
       = new java.util.ArrayList<Element>();

  /**
   * Scratch buffer for the numeric and date writers. Each such call clears it first, so its
   * content only lasts until the next such call.
   */
  private final com.f1j.util.CharBuffer m_tmpBuf = new com.f1j.util.CharBuffer();
  private final com.f1j.util.DoubleToDigits m_d2d = new com.f1j.util.DoubleToDigits();


  protected AbstractXMLWriter(Factory factory, TokenMap<Element> elemMap,
      TokenMap<Attribute> attrMap, EnumAdapterMap map)
    throws XMLException
  {
    this(factory, elemMap, attrMap, map, null);
  }


  protected AbstractXMLWriter(Factory factory, TokenMap<Element> elemMap,
                              TokenMap<Attribute> attrMap, EnumAdapterMap map,
                              AbstractXMLWriter parentWriter)
    throws XMLException
  {
    // The element map must hold element tokens and the attribute map attribute tokens. Both must
    // share the very same NamespaceMap instance, since names from both are resolved in one
    // namespace context.
    assert attrMap.isAttributeToken() && !elemMap.isAttributeToken();
    assert elemMap.getNamespaceMap() == attrMap.getNamespaceMap();

    m_factory = factory;
    m_elemMap = elemMap;
    m_attrMap = attrMap;
    m_enumAdapterMap = map;
    m_parentWriter = parentWriter;

    // Test for cases of "provisional" elements in parent writers
    m_hasProvisionalElements = parentWriter != null && parentWriter.m_hasProvisionalElements;
  }


  protected final Factory getFactory()                { return m_factory; }
  protected final TokenMap<Element> getElemMap()        { return m_elemMap; }
  protected final TokenMap<Attribute> getAttrMap()      { return m_attrMap; }
  protected final EnumAdapterMap getEnumAdapterMap()  { return m_enumAdapterMap; }
  private CharBuffer getTmpBuf()                      { return m_tmpBuf; }
  private DoubleToDigits getD2D()                     { return m_d2d; }


  /**
   * Flush to output destination and free up any temporary resources.
   */
  @Override
  public abstract void close()
      throws XMLException;


  /**
   *  Open new document; first element to be written will be root element.
   */
  @Override
  public abstract void startDocument(Element rootElem)
    throws XMLException;


  /**
   * Close current document; any pending provisional elements are discarded.
   */
  @Override
  public final void finishDocument()
    throws XMLException
  {
    // Pending provisional elements are dropped before the subclass closes the document, so an
    // element that never received content leaves nothing in the output.
    m_hasProvisionalElements = false;
    m_provisionalElements.clear();
    _finishDocument();
  }


  protected abstract void _finishDocument()
    throws XMLException;


  /**
   * Open new element inside the currently open element.
   */
  @Override
  public final void startElement(Element elem, NamespaceMap localNamespaces)
    throws XMLException
  {
    // Pending provisional elements are written first so that the new element nests inside them
    // rather than replacing them in the hierarchy.
    if (m_hasProvisionalElements) confirmProvisionalElements();
    _startElement(elem, localNamespaces);
  }
  @Override
  public final void startElement(Element elem)
    throws XMLException                                         { startElement(elem, null); }

  @Override
  public void startRawElement(String prefix, String localName, String uri)
      throws XMLException { _startElement(prefix, localName, uri); }

  @Override
  public void finishRawElement(String prefix, String name)
      throws XMLException {  _finishElement(prefix, name); }

  protected abstract void _startElement(Element elem, NamespaceMap localNamespaces)
    throws XMLException;
  protected abstract void _startElement(String prefix, String localName, String uri)
    throws XMLException;


  /**
   * "Provisionally" open new element inside currently open element.
   * Element is only physically confirmed into existence when content is written into it.
   * Calling finishElement() on a still provisional element discards it,
   * as does finishDocument().
   */
  @Override
  public void startProvisionalElement(Element elem)
    throws XMLException
  {
    // Nothing is emitted here. The token only waits on the list until content confirms it or
    // finishElement drops it.
    m_provisionalElements.add(elem);
    m_hasProvisionalElements = true;
  }


  /**
   * Close currently open element.
   */
  @Override
  public final void finishElement()
    throws XMLException
  {
    // While any provisional element is pending, it is the innermost open element, because every
    // typed startElement confirms the pending ones first. So this finish call belongs to the last
    // provisional element and only pops it.
    if (m_hasProvisionalElements)
    {
      // Balance between startProvisionalElement() and finishElement()
      // ...don't touch physical DOM state
      m_provisionalElements.remove(m_provisionalElements.size() - 1);
      m_hasProvisionalElements = !m_provisionalElements.isEmpty();
    }
    else
    {
      // No element is pending, so the innermost open element exists physically and the subclass
      // closes it.
      _finishElement();
    }
  }


  protected abstract void _finishElement() throws XMLException;

  protected abstract void _finishElement(String prefix, String localName) throws XMLException;


  /**
   * Request suppression of any whitespace filter behavior from subsequent writeText() content.
   * Call this method to insert xml:space="preserve" attribute value on current element.
   */
  @Override
  public final void preserveWhitespace()
    throws XMLException
  {
    // xml:space is written as an attribute of the current element, so a provisional current
    // element must physically exist first.
    if (m_hasProvisionalElements) confirmProvisionalElements();
    _preserveWhitespace();
  }


  protected abstract void _preserveWhitespace() throws XMLException;


  /**
   * Write current element/attribute value.
   */
  @Override
  public final void writeAttribute(Attribute attr, String content) throws XMLException
  {
    // Confirming first makes the attribute land on the provisional element that was opened last.
    if (m_hasProvisionalElements) confirmProvisionalElements();
    _writeAttribute(attr, content);
  }

  @Override
  public void writeAttribute(String prefix, String localName, String content) throws XMLException {
    _writeAttribute(prefix, localName, content);
  }
  
  @Override
  public final void writeAttribute(Attribute attr, CharBuffer content) throws XMLException
  {
    if (m_hasProvisionalElements) confirmProvisionalElements();
    _writeAttribute(attr, content);
  }

  protected abstract void _writeAttribute(Attribute attr, String content) throws XMLException;

  protected abstract void _writeAttribute(String prefix, String localName, String content) throws XMLException;

  protected abstract void _writeAttribute(Attribute attr, CharBuffer content) throws XMLException;

  @Override
  public final void writeAttribute(Attribute attr, int content) throws XMLException
  {
    // The int is rendered into the scratch buffer and handed to the CharBuffer overload, which
    // does the provisional check.
    getTmpBuf().clear();
    getTmpBuf().append(content);
    writeAttribute(attr, getTmpBuf());
  }

  @Override
  public final void writeAttribute(Attribute attr, double content) throws XMLException
  {
    getTmpBuf().clear();
    // Passes '.' and 14, whereas writeText(double) passes 16, so the same value may be rendered
    // differently in an attribute and in text.
    getD2D().appendDoubleToBuf(content, getTmpBuf(), '.', 14);
    writeAttribute(attr, getTmpBuf());
  }

  @Override
  public final void writeAttribute(Attribute attr, boolean content) throws XMLException
  {
    // Booleans are written as "1" and "0", not "true" and "false".
    writeAttribute(attr, content ? "1" : "0");
  }
  @Override
  public void writeAttribute(Attribute attr, GUID content) throws XMLException
  {
    writeAttribute(attr, content.toString());
  }


  /**
   * Left-pads the decimal form with zeros up to digits characters: 7 with digits 2 gives "07",
   * while 123 stays "123" because longer text is never cut. A negative value such as -5 already
   * has length 2 and gets no zero.
   */
  private static CharBuffer getPaddedInt(int value, int digits)
  {
    CharBuffer buf = new CharBuffer();
    buf.append(value);
    for( ; buf.length() < digits; )
      buf.insert("0", 0);
    return buf;
  }

  /**
   * Writes date/time (standard ISO calendar representation) to given attribute.
   */
  @Override
  public final void writeAttribute(Attribute attr, java.util.Calendar content)
      throws XMLException
  {
    // format:  YYYY-MM-DDThh:mm:ss (local time)
    java.util.Calendar.getInstance();
    getTmpBuf().clear();
    // The year is not padded, so a year below 1000 yields fewer than four digits.
    getTmpBuf().append(content.get(java.util.Calendar.YEAR));
    getTmpBuf().append("-");
    // Calendar.MONTH counts from zero, so one is added: a MONTH of 0 is written as "01".
    getTmpBuf().append(getPaddedInt(content.get(java.util.Calendar.MONTH) + 1, 2));
    getTmpBuf().append("-");
    getTmpBuf().append(getPaddedInt(content.get(java.util.Calendar.DAY_OF_MONTH), 2));
    getTmpBuf().append("T");
    // HOUR_OF_DAY is the 24-hour field, so 3 PM is written as "15".
    getTmpBuf().append(getPaddedInt(content.get(java.util.Calendar.HOUR_OF_DAY), 2));
    getTmpBuf().append(":");
    getTmpBuf().append(getPaddedInt(content.get(java.util.Calendar.MINUTE), 2));
    getTmpBuf().append(":");
    getTmpBuf().append(getPaddedInt(content.get(java.util.Calendar.SECOND), 2));
    // The text carries no zone offset; each field is read from the Calendar exactly as given.
    writeAttribute(attr, getTmpBuf());
  }


  /**
   * Writes enum values; official published text is determined by lookup in
   * a shared EnumAdapterMap.
   */
  @Override
  public final void writeAttribute(Attribute attr, Enum content)
      throws XMLException
  {
    // The written text is the adapter's published name for the constant, not Enum.name().
    writeAttribute(attr, m_enumAdapterMap.getAdapter(content).getPublishedName());
  }


  /**
   * Writes enum values; official published text is contained in EnumAdapter.
   */
  @Override
  public final void writeAttribute(Attribute attr, EnumAdapter content)
      throws XMLException
  {
    writeAttribute(attr, content.getPublishedName());
  }


  /**
   * Write the passed character content to currently open element's text content.
   */
  @Override
  public final void writeText(String content)
    throws XMLException
  {
    // Text is what turns provisional ancestors into real elements, so they are confirmed before
    // the subclass writes it.
    if (m_hasProvisionalElements) confirmProvisionalElements();
    _writeText(content);
  }
  @Override
  public final void writeText(CharBuffer content)
      throws XMLException
  {
    if (m_hasProvisionalElements) confirmProvisionalElements();
    _writeText(content);
  }

  protected abstract void _writeText(String content) throws XMLException;

  protected abstract void _writeText(CharBuffer content) throws XMLException;


  /**
   * Write the string representation of passed content to currently open element's text content.
   */
  @Override
  public final void writeText(int content)
      throws XMLException
  {
    // Same scratch-buffer route as writeAttribute(int). The CharBuffer overload of writeText does
    // the provisional check.
    getTmpBuf().clear();
    getTmpBuf().append(content);
    writeText(getTmpBuf());
  }

  @Override
  public final void writeText(double content)
  throws XMLException
  {
    getTmpBuf().clear();
    getD2D().appendDoubleToBuf(content, getTmpBuf(), '.', 16); 
    writeText(getTmpBuf());
  }

  @Override
  public final void writeText(boolean content)
  throws XMLException
{
    writeText(content ? "1" : "0");
  }
  @Override
  public void writeText(GUID content)
      throws XMLException
  {
    writeText(content.toString());
  }


  /**
   * Writes enum values; official published text is determined by lookup in
   * a shared EnumAdapterMap.
   */
  @Override
  public final void writeText(Enum content)
      throws XMLException
  {
    writeText(m_enumAdapterMap.getAdapter(content).getPublishedName());
  }


  /**
   * Writes enum values; official published text is contained in EnumAdapter.
   */
  @Override
  public final void writeText(EnumAdapter content)
      throws XMLException
  {
    writeText(content.getPublishedName());
  }


  ///////////////////////////////////////////////////////////////////////////
  // These combo methods open an element, write its content and close it.
  ///////////////////////////////////////////////////////////////////////////
  @Override
  public final void writeElement(Element elem, String content)
      throws XMLException
  {
    startElement(elem);
    // A leading or trailing character at or below ' ' (space, tab, newline and other control
    // characters) could be lost to whitespace filtering, so xml:space="preserve" is requested. The
    // length test keeps empty content away from charAt(0). preserveWhitespace must come after
    // startElement and before writeText, because it adds an attribute to the element just opened.
    if (content.length() > 0
        && (content.charAt(0) <= ' ' || content.charAt(content.length() - 1) <= ' '))
      preserveWhitespace();
    writeText(content);
    finishElement();
  }
  @Override
  public final void writeElement(Element elem, CharBuffer content)
      throws XMLException
  {
    startElement(elem);
    // CharBuffer decides for itself whether its content needs preserving.
    if (content.needsXMLSpacePreserve())
      preserveWhitespace();
    writeText(content);
    finishElement();
  }
  @Override
  public final void writeElement(Element elem, int content)
      throws XMLException
  {
    startElement(elem);
    writeText(content);
    finishElement();
  }
  @Override
  public final void writeElement(Element elem, double content)
      throws XMLException
  {
    startElement(elem);
    writeText(content);
    finishElement();
  }
  @Override
  public final void writeElement(Element elem, boolean content)
      throws XMLException
  {
    startElement(elem);
    writeText(content);
    finishElement();
  }
  @Override
  public void writeElement(Element elem, GUID content)
      throws XMLException
  {
    startElement(elem);
    writeText(content.toString());
    finishElement();
  }
  @Override
  public final void writeElement(Element elem, Enum content)
      throws XMLException
  {
    startElement(elem);
    writeText(content);
    finishElement();
  }
  @Override
  public final void writeElement(Element elem, EnumAdapter content)
      throws XMLException
  {
    startElement(elem);
    writeText(content);
    finishElement();
  }


  //////////////////////// Private Stuff /////////////////////////////////////

  // Provisional elements that have not yet been committed are retained and
  // written out in a nested fashion once content arrives; pending elements
  // of the parent writer are confirmed first.
  private final AbstractXMLWriter m_parentWriter;

  /**
   * Emits every pending element: the parent writer's pending elements first, then this writer's in
   * list order, so they nest outermost first.
   */
  private void confirmProvisionalElements()
      throws XMLException
  {
    assert m_hasProvisionalElements;
    // The flag is cleared before the loop because startElement tests it. Left set, each
    // startElement would call back into this method while the list is being iterated.
    m_hasProvisionalElements = false;
    // Take care of any parents first
    if (m_parentWriter != null && m_parentWriter.m_hasProvisionalElements)
      m_parentWriter.confirmProvisionalElements();
    // Each startElement(elem) reaches _startElement with no local namespaces, since the flag is
    // already false.
    java.util.Iterator<Element> itr = m_provisionalElements.iterator();
    while (itr.hasNext()) startElement(itr.next());
    // The list is emptied only after the loop, so the iterator sees every element exactly once.
    m_provisionalElements.clear();
  }

  @Override
  public void writeAttributesAndElements(BasicElement elm, String ns,
      ElemAttrWriteCallback cb) throws XMLException, XMLStreamException {
    // Attributes are written raw with an empty prefix and with no provisional check, then each
    // child is written depth-first.
    for (int i = 0; i < elm.getAttributeCount(); ++i)
    {
      BasicAttribute attr = elm.getAttribute(i);
      writeAttribute("", attr.getName(), attr.getValue());
    }
    for (int i = 0; i < elm.getChildElementCount(); ++i)
    {
      BasicElement child = elm.getChildElement(i);
      // The callback gets first refusal on each child. When it returns true, the child and its
      // whole subtree are skipped here. Every nested element is opened with the same ns URI the
      // caller passed, whatever namespace its prefix had.
      if (cb == null || !cb.handleElement(this, child, ns))
      {
        startRawElement(child.getPrefix(), child.getNameWithoutPrefix(), ns);
        writeAttributesAndElements(child, ns, cb);
        finishRawElement(child.getPrefix(), child.getNameWithoutPrefix());
      }
    }
  }


  @Override
  public void writeAttributesAndElements(BasicElement elm, String ns)
      throws XMLException, XMLStreamException {
    writeAttributesAndElements(elm, ns, null);
  }

}
