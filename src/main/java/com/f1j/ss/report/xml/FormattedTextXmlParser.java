/*
 * Builds rich text from the children of a DOM node: text nodes are appended to a shared character
 * buffer, and each b, i, s, u or font element clones the current font, lets its handler change the
 * clone, and records a font run where the element's text starts and a run back to the outer font
 * where it ends. parse resets that shared state, walks the tree through the recursive
 * internalParse, and only when the node has a recognized formatting element as a direct child does
 * it tidy the runs, swap each font for the style sheet's shared copy under the book lock, and
 * return a buffer. Otherwise it returns null. Every call reuses the same fields, so one parser
 * handles one parse at a time.
 */
package com.f1j.ss.report.xml;

import com.f1j.data.XML2Format;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.RGBColor;
import com.f1j.ss.BookImpl;
import com.f1j.util.CharBuffer;
import com.f1j.util.Obj;
import com.f1j.xml.dom.NodeListEnumeration;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormattedTextXmlParser extends Obj
{

  /**
   * internalParse raises the depth on entry, so the top call runs at depth 1. Once the depth
   * passes 32, element children are skipped with their whole subtree, but text nodes at that depth
   * are still appended.
   */
  public static final int MAX_DEPTH = 32;

  private final BookImpl              m_book;
  private       int                   m_depth;
  /**
   * Element names are looked up exactly as written, so an unrecognized name is skipped together
   * with all the text inside it.
   */
  private final Map                   m_fi2handler;
  /**
   * One color parser per instance, reused by FontFormatInstruction for every font element.
   */
  private final XML2Format.ColorAttribute m_colorAttr  = new XML2Format.ColorAttribute();
  private final CharBuffer            m_content    = new CharBuffer();
  private final MFTextRuns            m_textRuns    = new MFTextRuns();

  public FormattedTextXmlParser(BookImpl book)
  {
      m_book = book;
      m_fi2handler = new HashMap(5);
      m_fi2handler.put("b", new BoldFormatInstruction());
      m_fi2handler.put("i", new ItalicFormatInstruction());
      m_fi2handler.put("s", new StrikethroughFormatInstruction());
      m_fi2handler.put("u", new UnderlineFormatInstruction());
      m_fi2handler.put("font", new FontFormatInstruction());
  }

  /**
   * Returns null when defaultFont is null or when no direct child of node is a recognized
   * formatting element. A b nested inside an unknown element therefore does not count.
   */
  public MFCharBuffer parse(Node node, Font defaultFont)
  {
      m_content.clear();
      m_textRuns.clear();
      m_depth = 0;
      if(defaultFont != null && internalParse(node, defaultFont))
      {
          normalize();
          // The runs are handed out as a clone because m_textRuns is cleared at the start of every
          // parse.
          return new MFCharBuffer(m_content, createTextRuns());
      }
      return null;
  }

  private MFTextRuns createTextRuns()
  {
      return m_textRuns.clone(null);
  }

  private void normalize()
  {
      m_textRuns.cleanup(m_content.length());

      // addIfNew returns the font instance to keep, so each run ends up pointing at the style
      // sheet's copy. The lock is released in finally so that a failure does not leave it held.
      m_book.getLock();
      try
      {
          // Counts down, from getNumFonts() - 1 to 0.
          for(int i = m_textRuns.getNumFonts(); i-- > 0; )
              m_textRuns.setFont(i, m_book.getStyleSheetImpl().addIfNew(m_textRuns.getFont(i)));
      }
      finally
      {
          m_book.releaseLock();
      }
  }

  private boolean internalParse(Node node, Font currentFont)
  {
      boolean hasFormatTags = false;
      NodeList childNodes = node.getChildNodes();
      Enumeration childs = new NodeListEnumeration(childNodes);
      m_depth++; // For detecting pathological case
      while (childs.hasMoreElements())
      {
          Node child = (Node)childs.nextElement();
          short nodeType = child.getNodeType();
          switch (nodeType)
          {
              case Node.ELEMENT_NODE:
                  if( m_depth > MAX_DEPTH)
                      break;
                  String name = child.getNodeName();
                  FormatInstructionHandler handler = (FormatInstructionHandler)m_fi2handler.get(name);
                  if( handler != null)
                  {
                      hasFormatTags = true;
                      //font inside a font
                      Font newFont = currentFont.clone(null);
                      handler.process(child, newFont);
                      int startIdx = m_content.length();
                      m_textRuns.setFont(newFont, startIdx, 1, startIdx + 1);
                      // The nested call's return value is ignored; only direct children decide
                      // what parse returns.
                      internalParse(child, newFont);
                      int endIdx = m_content.length();
                      m_textRuns.setFont(currentFont, endIdx, 1, endIdx + 1);
                  }
                  break;
              case Node.TEXT_NODE:
                  // When plain text is the top node's only child, nothing is appended and
                  // hasFormatTags stays false, so parse returns null.
                  if (childNodes.getLength() == 1 && m_depth == 1)// Skip if pure <text>data 12/3</text>
                      break;
                  m_content.append(child.getNodeValue());
                  break;
          }
      }
      // Restores the depth so that siblings of this node are checked at the correct level.
      m_depth--;
      return hasFormatTags;
  }

  private interface FormatInstructionHandler
  {
      /**
       * Processes xml format node
       *
       * @param node xml format node
       * @param font font to update
       */
      public void process(Node node, Font font);
  }

  private class BoldFormatInstruction implements FormatInstructionHandler
  {
        public void process(Node node, Font font)
        {
            font.setBold(true);
        }
  }
  private class ItalicFormatInstruction implements FormatInstructionHandler
  {
        public void process(Node node, Font font)
        {
            font.setItalic(true);
        }
  }
  private class StrikethroughFormatInstruction implements FormatInstructionHandler
  {
        public void process(Node node, Font font)
        {
            font.setStrikeout(true);
        }
  }
  private class UnderlineFormatInstruction implements FormatInstructionHandler
  {
        public void process(Node node, Font font)
        {
            font.setUnderline(UnderlineStyle.SINGLE);
        }
  }
  private class FontFormatInstruction implements FormatInstructionHandler
  {
        public void process(Node node, Font font)
        {
              // face, color and size are each optional and applied independently; any that are
              // absent leave the cloned font as it was.
              NamedNodeMap attributes = node.getAttributes();
              Node t1 = attributes.getNamedItem("face");
              if( t1 != null)
              {
                  font.setName(t1.getNodeValue());
              }
              t1 = attributes.getNamedItem("color");
              if( t1 != null)
              {
                  m_colorAttr.setValue(t1.getNodeValue());
                  try
                  {
                    // If the parsed value makes RGBColor throw NumberFormatException, the font
                    // keeps its inherited color.
                    font.setColor(new RGBColor(m_colorAttr.m_value));
                  }
                  catch (NumberFormatException ex)
                  {
                  }
              }
              t1 = attributes.getNamedItem("size");
              if( t1 != null)
              {
                  try
                  {
                    // The value is read as a base-10 integer of twips, so size="200" gives 200
                    // twips, which is 10 points. Non-numeric text leaves the height unchanged.
                    font.setHeightTwips(Integer.parseInt(t1.getNodeValue(), 10));
                  }
                  catch( NumberFormatException ex)
                  {
                  }
              }
        }
  }
}
