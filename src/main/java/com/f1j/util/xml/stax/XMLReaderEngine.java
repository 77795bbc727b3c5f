/*
 * Pulls events from a StAX XMLStreamReader and exposes an element's children and attributes as
 * reusable iterators, either mapping names to enum tokens through a TokenMap or returning raw
 * names. A chain of ElementInfo objects, one per nesting depth and reused by siblings, tracks
 * which level each event belongs to: advance() pushes on START_ELEMENT and pops on END_ELEMENT, so
 * a parent's iterator skips any child content left unread. Iterators are stored per level, so two
 * loops over one level must not interleave. getText() returns the current attribute value while an
 * attribute loop runs, otherwise it consumes the element's text.
 */
package com.f1j.util.xml.stax;

import com.f1j.util.CharBuffer;
import com.f1j.util.xml.TokenMap;
import com.f1j.util.xml.XMLException;

import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import static javax.xml.stream.XMLStreamConstants.CDATA;
import static javax.xml.stream.XMLStreamConstants.CHARACTERS;
import static javax.xml.stream.XMLStreamConstants.COMMENT;
import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.ENTITY_REFERENCE;
import static javax.xml.stream.XMLStreamConstants.PROCESSING_INSTRUCTION;
import static javax.xml.stream.XMLStreamConstants.SPACE;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

/**
 * 1. XMLStreamReader is always positioned on the event it processes.
 * 2. XMLReaderEngine is also always on that same event.
 * 3. To start reading an element means to move past its START_ELEMENT event.
 * 4. To finish reading an element means to move past its matching END_ELEMENT event.
 *    Since child elements are nested within parents in the input stream, the parent
 *    iterator may not advance since its children have not finished. The parent knows it is
 *    finished by keeping track of element depth.
 * 5. Pair of iterators, processing an element's all its child elements or all attributes
 *    in that element, can NOT be allowed to run interleaved. It is the user's responsibility
 *    to make sure they do not.
 * 6. getText() is allowed (by StAX parsers) - called on a START_ELEMENT event or END_ELEMENT
 *    event and these methods will silently return the string regardless of the event.
 *    We want to prevent incorrect usage, so we will only allow these methods after START_ELEMENT event.
 */


class XMLReaderEngine
{
  /**
   * Level of the event the reader is on; push and pop replace it as the reader enters and leaves
   * elements, and it becomes null once the root's END_ELEMENT is popped.
   */
  private ElementInfo                         m_elemInfo;
  private final XMLStreamReader               m_reader;
  /**
   * Scratch buffer reused for element text by getText() and getRawText(), so each call overwrites
   * what the previous one left.
   */
  private final CharBuffer                    m_tmpBuf;


  XMLReaderEngine(
    final InputStream inStream,
    final XMLInputFactory inFactory) throws XMLException
  {
    // The root level has no parent; popping it at the root's END_ELEMENT stops iteration at the
    // top level.
    m_elemInfo = new ElementInfo(null);
    m_tmpBuf = new CharBuffer();

    try
    {
      m_reader = inFactory.createXMLStreamReader(inStream);
      int event;
      // Skip prolog events such as comments and processing instructions so the reader and the root
      // level both sit on the root START_ELEMENT, as the class rules require.
      do
      {
        event = m_reader.next();
      } while (event != START_ELEMENT);
      m_elemInfo.m_eventType = event;
    } catch (XMLStreamException ex)
    {
      // StAX failures are rethrown as the project's XMLException, as getText() also does.
      throw new XMLException(ex);
    }
  }

  void close() throws XMLException
  {
    try
    {
      // Per StAX, closing the reader frees its resources but does not close inStream, which stays
      // the caller's to close.
      m_reader.close();
    } catch (XMLStreamException ex)
    {
      throw new XMLException(ex);
    }
  }

  <Element extends Enum> Iterable<Element> childElements(final TokenMap<Element> elemMap)
  {
    // No kind filter: every child element whose name the map recognises is returned.
    return childElements(elemMap ,null);
  }

  <Element extends Enum> Iterable<Element> childElements(
    final TokenMap<Element> elemMap,
    final Element elem)
  {
    assert !m_elemInfo.m_isValidElemIter;
    // The iterator stored on the current level is reused, so a second call on the same level
    // resets and returns the same object; this is why two loops over one level cannot run
    // interleaved.
    if (m_elemInfo.m_elemIter == null)
    {
      m_elemInfo.m_elemIter = new ElementIterator<Element>(m_elemInfo, elemMap, elem);
    } else
    {
      m_elemInfo.m_elemIter.reset(elemMap, elem);
    }
    return m_elemInfo.m_elemIter;
  }

  /**
   * Raw variant: yields every child element name on this level, with no TokenMap lookup or kind
   * filter.
   */
  Iterable<String> rawChildElements()
  {
    assert !m_elemInfo.m_isValidElemIter;
    if (m_elemInfo.m_rawElemIter == null)
    {
      m_elemInfo.m_rawElemIter = new RawElementIterator(m_elemInfo);
    } else
    {
      m_elemInfo.m_rawElemIter.reset();
    }
    return m_elemInfo.m_rawElemIter;
  }

  <Attribute extends Enum> Iterable<Attribute> attributes(final TokenMap<Attribute> attrMap)
  {
    // No kind filter: every attribute the map recognises is returned.
    return attributes(attrMap, null);
  }

  <Attribute extends Enum> Iterable<Attribute> attributes(
    final TokenMap<Attribute> attrMap,
    final Attribute attr)
  {
    assert !m_elemInfo.m_isValidAttrIter;
    // Creating or resetting the iterator marks an attribute loop active on this level, which
    // switches getText() to attribute values.
    if (m_elemInfo.m_attrIter == null)
    {
      m_elemInfo.m_attrIter = new AttributeIterator<Attribute>(m_elemInfo, attrMap, attr);
    } else
    {
      m_elemInfo.m_attrIter.reset(attrMap, attr);
    }
    return m_elemInfo.m_attrIter;
  }

  Iterable<String> rawAttributes()
  {
    assert !m_elemInfo.m_isValidAttrIter;
    // Shares the same active flag as the mapped attribute iterator.
    if (m_elemInfo.m_rawAttrIter == null)
    {
      m_elemInfo.m_rawAttrIter = new RawAttributeIterator(m_elemInfo);
    } else
    {
      m_elemInfo.m_rawAttrIter.reset();
    }
    return m_elemInfo.m_rawAttrIter;
  }

  /*
  The getText() call is tricky because it can be called in two different situations. First,
  at the start of a simple element, where we assume the text is in the next event.
  Second, immediately after getting an attribute value. The underlying implementation should
  handle all parsable entities, no matter how they are encountered. For example,
  for all our purposes,
    <a val="val1">txt1</a>
  Is the same thing as
    <b val="val1">
      txt1
    </b>
  */

  String getText() throws XMLException
  {
    if (m_elemInfo.m_isValidAttrIter)
    {
      // The value comes from the iterator's current index; the reader does not move.
      return m_elemInfo.m_attrIter.getText();
    }

    // Otherwise read element text, which moves the reader past this element's END_ELEMENT.
    getText(m_tmpBuf);
    return m_tmpBuf.toString();
  }

  String getRawText() throws XMLException
  {
    if (m_elemInfo.m_isValidAttrIter)
    {
      // Differs from getText() only in reading the raw attribute iterator's current value.
      return m_elemInfo.m_rawAttrIter.getText();
    }

    getText(m_tmpBuf);
    return m_tmpBuf.toString();
  }

  void getText(final CharBuffer buf) throws XMLException
  {
    try
    {
      if (m_elemInfo.m_isValidAttrIter)
      {
        // For attributes, no child tags are allowed even inside char strings
        buf.init(m_elemInfo.m_attrIter.getText());
      }
      else
      {
        // Text may only be read right after an element start was returned, with the reader still
        // on that START_ELEMENT; this enforces rule 6 of the class notes.
        int event = m_reader.getEventType();
        if (event != START_ELEMENT)
        {
          throw new XMLStreamException(
            "parser must be on START_ELEMENT to read next text", m_reader.getLocation());
        }
        // For elements, child tags are not allowed
        buf.clear();
        while (true)
        {
          // Example: for <a>ab<!--c--><![CDATA[cd]]></a> the loop appends "ab", skips the comment,
          // appends "cd" and stops at the END_ELEMENT, giving "abcd".
          event = m_reader.next();
          if (event == END_ELEMENT)
          {
            break;
          }
          switch (event)
          {
            case CDATA:
            case CHARACTERS:
            case SPACE:
            case ENTITY_REFERENCE:
              // Appends the slice of the reader's own character array given by start and length.
              buf.append(m_reader.getTextCharacters(), m_reader.getTextStart(),
                         m_reader.getTextLength());
              break;

            // Comments and processing instructions inside the text are dropped.
            case COMMENT:
            case PROCESSING_INSTRUCTION:
              break;

            // A nested child element is an error: only simple elements carry text.
            case START_ELEMENT:
              throw new XMLStreamException(
                "element text content may not contain START_ELEMENT", m_reader.getLocation());
            case END_DOCUMENT:
              throw new XMLStreamException(
                "unexpected end of document when reading element text content", m_reader.getLocation());

            default:
              throw new XMLStreamException(
                "Unexpected event type " + event, m_reader.getLocation());
          }
        } // end of while loop

        // The element's END_ELEMENT has been consumed, so leave its level
        popElemInfo(event);
      }
    } catch (XMLStreamException ex)
    {
      throw new XMLException(ex);
    }
  }

  /*
  Not an iterator; advances the reader to the next event and keeps the element level in step.
  Used by the element iterators, which handle the exception themselves.
   */
  private ElementInfo advance() throws XMLStreamException
  {
    // Returns the level the event belongs to: for START_ELEMENT the parent level containing the
    // new child, for END_ELEMENT the level just closed, otherwise the current level; iterators
    // compare this with their own level to ignore deeper content.
    final int event = m_reader.next();
    switch (event)
    {
      case START_ELEMENT:
        return pushElemInfo(event);

      case END_ELEMENT:
        return popElemInfo(event);
    }
    // Text, comment and other events are recorded on the current level, so an iterator waiting
    // there sees a non-START_ELEMENT type and keeps advancing.
    m_elemInfo.m_eventType = event;
    return m_elemInfo;
  }

  /**
   * Per-depth state: the last event type seen at this level, the iterators created for it, and
   * flags for whether the level is still open and whether an attribute loop is running.
   */
  private class ElementInfo
  {
    final ElementInfo                      m_parent;
    /**
     * Kept after the deeper level closes, so the next child at that depth reuses it together with
     * its iterators.
     */
    ElementInfo                            m_child;
    int                                    m_eventType;

    ElementIterator                        m_elemIter;
    RawElementIterator                     m_rawElemIter;
    boolean                                m_isValidElemIter;


    AttributeIterator                      m_attrIter;
    RawAttributeIterator                   m_rawAttrIter;
    boolean                                m_isValidAttrIter;

    /**
     * Goes false once this level's END_ELEMENT is popped; iterators on this level stop when it
     * does.
     */
    boolean                                m_isValid;


    ElementInfo(final ElementInfo parent)
    {
      m_child = null;
      m_eventType = -1;
      m_elemIter = null;
      m_rawElemIter = null;
      m_isValidElemIter = false;
      m_attrIter = null;
      m_rawAttrIter = null;
      m_isValidAttrIter = false;
      this.m_isValid = true;
      m_parent = parent;
    }
  }

  private ElementInfo pushElemInfo(final int eventType)
  {
    final ElementInfo parent = m_elemInfo;
    // The START_ELEMENT is recorded on the parent, whose iterator is the one looking for children;
    // the child level then becomes current and is reopened, since it may be a reused closed level.
    m_elemInfo.m_eventType = eventType;
    if (m_elemInfo.m_child == null)
    {
      m_elemInfo.m_child = new ElementInfo(m_elemInfo);
    }
    m_elemInfo = m_elemInfo.m_child;
    m_elemInfo.m_isValid = true;
    return parent;
  }

  private ElementInfo popElemInfo(final int eventType)
  {
    final ElementInfo child = m_elemInfo;
    // Closing a level also ends any attribute loop on it, so a sibling that reuses this level
    // starts with getText() reading element text.
    m_elemInfo.m_isValid = false;
    m_elemInfo.m_eventType = eventType;
    m_elemInfo.m_isValidElemIter = false;
    m_elemInfo.m_isValidAttrIter = false;
    // At the root the parent is null, so the current level becomes null.
    m_elemInfo = m_elemInfo.m_parent;
    // Returns the closed level, because an END_ELEMENT belongs to the element it ends.
    return child;
  }

  /**
   * Walks one level's child elements, yielding the token of each child start the TokenMap
   * recognises, optionally only those equal to one kind; being its own Iterable lets one instance
   * serve a for-each loop.
   */
  private class ElementIterator<Element extends Enum> implements Iterable<Element>, Iterator<Element>
  {
    private TokenMap<Element>           m_elemMap;
    /**
     * True when hasNext() has already advanced to the next match, so repeated hasNext() calls
     * consume no more events.
     */
    private boolean                     m_alreadyLooked;
    private Element                     m_oneKind;
    private final ElementInfo           m_myInfo;
    Element                             m_elemToken;


    ElementIterator(
      final ElementInfo info,
      final TokenMap<Element> elemMap,
      final Element kind)
    {
      m_myInfo = info;
      reset(elemMap, kind);
    }

    void reset(final TokenMap<Element> elemMap, final Element kind)
    {
      m_alreadyLooked = false;
      m_elemMap = elemMap;
      m_oneKind = kind;
    }

    @Override
    public boolean hasNext()
    {
      try
      {
        if (!m_alreadyLooked)
        {
          // Advances until this level closes or a child START_ELEMENT on this level maps, by
          // namespace and local name, to a token passing the kind filter. Example: with kind B and
          // children <a/><b/>, a's start is rejected, its END_ELEMENT belongs to a's level and is
          // passed over, and the loop stops on b.
          while (m_myInfo.m_isValid && (advance() != m_myInfo
                                      || m_myInfo.m_eventType != START_ELEMENT
                                      || (m_elemToken = m_elemMap.getToken(
                                             m_reader.getNamespaceURI(),
                                             m_reader.getLocalName()
                                          )) == null
                                      || m_oneKind != null && m_elemToken != m_oneKind));
        }
        // Also set when the level has closed, so later calls return false at once without reading
        // the parent's events.
        m_alreadyLooked = true;
        if (!m_myInfo.m_isValid)
        {
          m_myInfo.m_isValidElemIter = false;
        }
        return m_myInfo.m_isValid;
      } catch (XMLStreamException ex)
      {
        // Iterator methods cannot throw checked exceptions, so the XMLException is carried inside
        // an unchecked UndeclaredThrowableException.
        throw new UndeclaredThrowableException(new XMLException(ex));
      }
    }

    @Override
    public Element next()
    {
      if (!hasNext())
      {
        throw new NoSuchElementException();
      }
      // Clearing the flag makes the following hasNext() move on to the next child.
      m_alreadyLooked = false;
      return m_elemToken;
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<Element> iterator()
    {
      return this;
    }
  }

  private class RawElementIterator implements Iterable<String>, Iterator<String>
  {
    private boolean                     m_alreadyLooked;
    private final ElementInfo           m_myInfo;
    String                              m_elem;


    RawElementIterator(final ElementInfo info)
    {
      m_myInfo = info;
      reset();
    }

    void reset()
    {
      m_alreadyLooked = false;
    }

    @Override
    public boolean hasNext()
    {
      try
      {
        if (!m_alreadyLooked)
        {
          while (m_myInfo.m_isValid && (advance() != m_myInfo
                                      || m_myInfo.m_eventType != START_ELEMENT
                                      || (m_elem = m_reader.getLocalName()) == null));

          // Raw tag names keep their prefix, in the form "prefix_localName"
          final String prefix = m_reader.getPrefix();
          if (prefix != null && prefix.length() > 0)
          {
            m_elem = prefix + "_" + m_elem;
          }
        }
        m_alreadyLooked = true;
        if (!m_myInfo.m_isValid)
        {
          m_myInfo.m_isValidElemIter = false;
        }
        return m_myInfo.m_isValid;
      } catch (XMLStreamException ex)
      {
        throw new UndeclaredThrowableException(new XMLException(ex));
      }
    }

    @Override
    public String next()
    {
      if (!hasNext())
      {
        throw new NoSuchElementException();
      }
      m_alreadyLooked = false;
      return m_elem;
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }


    @Override
    public Iterator<String> iterator()
    {
      return this;
    }

  }

  /**
   * Walks, by index, the attributes of the START_ELEMENT the reader is on, yielding tokens the
   * TokenMap recognises, optionally one kind only; it never advances the reader.
   */
  private class AttributeIterator<Attribute extends Enum> implements Iterable<Attribute>, Iterator<Attribute>
  {
    private TokenMap<Attribute>         m_attrMap;
    private boolean                     m_alreadyLooked;
    private Attribute                   m_oneKind;
    private final ElementInfo           m_myInfo;
    private int                         m_pos;
    private Attribute                   m_attr;

    AttributeIterator(
      final ElementInfo info,
      final TokenMap<Attribute> attrMap,
      final Attribute attr)
    {
      m_myInfo = info;
      reset(attrMap, attr);
    }

    void reset(
      final TokenMap<Attribute> attrMap,
      final Attribute kind)
    {
      // Marks the level's attribute loop active so the engine's getText() returns attribute
      // values.
      m_myInfo.m_isValidAttrIter = true;
      m_alreadyLooked = false;
      m_attrMap = attrMap;
      m_oneKind = kind;
      // Starts at -1 so the pre-increment in hasNext() first checks index 0.
      m_pos = -1;
      m_attr = null;
    }

    String getText()
    {
      return m_reader.getAttributeValue(m_pos);
    }

    @Override
    public boolean hasNext()
    {
      if (!m_alreadyLooked)
      {
        m_attr = null;
        do
          ++m_pos;
        // Example: attributes [a, x, b] with only a and b mapped: the first call stops at 0 (a),
        // the second skips x and stops at 2 (b), the third reaches 3 and finds none.
        while (m_pos < m_reader.getAttributeCount()
               && ((
          m_attr = m_attrMap.getToken(
            m_reader.getAttributeNamespace(m_pos),
            m_reader.getAttributeLocalName(m_pos))
        ) == null
                   || m_oneKind != null && m_attr != m_oneKind));
        // When the scan runs off the end, m_attr can still hold a token the kind filter rejected,
        // so it is cleared.
        if (m_pos >= m_reader.getAttributeCount())
        {
          m_attr = null;
        }
        m_alreadyLooked = true;
      }
      if (m_attr == null)
      {
        // Running out of attributes ends the loop, after which getText() reads element text again.
        m_myInfo.m_isValidAttrIter = false;
      }
      return m_myInfo.m_isValidAttrIter;
    }

    @Override
    public Attribute next()
    {
      if (!hasNext())
      {
        throw new NoSuchElementException();
      }
      m_alreadyLooked = false;
      return m_attr;
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<Attribute> iterator()
    {
      return this;
    }
  }

  /**
   * Yields each attribute's local name by index with no lookup, sharing the level's
   * attribute-active flag with AttributeIterator.
   */
  private class RawAttributeIterator implements Iterable<String>, Iterator<String>
  {
    protected boolean                     m_alreadyLooked;
    ElementInfo                           m_myInfo;
    int                                   m_pos;
    String                                m_attr;


    RawAttributeIterator(final ElementInfo info)
    {
      m_myInfo = info;
      reset();
    }

    void reset()
    {
      m_myInfo.m_isValidAttrIter = true;
      m_alreadyLooked = false;
      m_pos = -1;
      m_attr = null;
    }

    @Override
    public boolean hasNext()
    {
      if (!m_alreadyLooked)
      {
        m_attr = null;
        do
          ++m_pos;
        // Only a null local name is skipped; past the end the loop exits before assigning, leaving
        // m_attr null.
        while (m_pos < m_reader.getAttributeCount()
               && (m_attr = m_reader.getAttributeLocalName(m_pos)) == null);
        m_alreadyLooked = true;
      }
      if (m_attr == null)
      {
        m_myInfo.m_isValidAttrIter = false;
      }
      return m_myInfo.m_isValidAttrIter;
    }

    @Override
    public String next()
    {
      if (!hasNext())
      {
        throw new NoSuchElementException();
      }
      m_alreadyLooked = false;
      return m_attr;
    }

    @Override
    public Iterator<String> iterator()
    {
      return this;
    }

    String getText()
    {
      // Reads the value at the current index, so it is meaningful only after next() has returned a
      // name.
      return m_reader.getAttributeValue(m_pos);
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }
}
