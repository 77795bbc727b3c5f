/*
 * Holds one shared string table entry: its text buffer and its fixed index in the table. Rich text
 * is signalled only by the buffer's runtime type, MFCharBuffer, whose text runs hold positions and
 * fonts. The three constructors differ only in what they give RWBase: another base, a Reader or a
 * Writer. Every run accessor asserts and then casts to MFCharBuffer, so callers check isMultiFont
 * first; with assertions off, a plain buffer gives a ClassCastException.
 */
package com.f1j.ss;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.ooxml.office.sml.RWSharedString;
import com.f1j.util.CharBuffer;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;
import com.f1j.util.Writer;

class RWSharedStringImpl extends RWBase implements RWSharedString {

  private final CharBuffer m_buf;
  /**
   * Set once by the owning table, usually to the table's size at the time the entry was made.
   */
  private final int m_index;

  public RWSharedStringImpl(RWBase rwBase, final int id, CharBuffer charBuf) {
    super(rwBase);
    m_index = id;
    m_buf = charBuf;
  }

  public RWSharedStringImpl(Reader reader, final int id, CharBuffer charBuf) {
    super(reader);
    m_index = id;
    m_buf = charBuf;
  }

  public RWSharedStringImpl(Writer writer, final int id, CharBuffer charBuf) {
    super(writer);
    m_index = id;
    m_buf = charBuf;
  }

  @Override
  public CharBuffer getBuf() {
    return m_buf;
  }

  @Override
  public int getIndex() {
    return m_index;
  }

  @Override
  public boolean isMultiFont() {
    // The buffer's type is the only marker of rich text; no separate flag is kept.
    return (m_buf instanceof MFCharBuffer);
  }

  @Override
  public int[] getPositions() {
    assert m_buf instanceof MFCharBuffer;
    MFCharBuffer mfBuf = (MFCharBuffer) m_buf;
    MFTextRuns textRun = mfBuf.getTextRuns();
    // Passes the runs' own positions through without copying them here.
    return textRun.getPositions();
  }

  @Override
  public int findIndexForPosition(final int position) {
    assert m_buf instanceof MFCharBuffer;
    MFCharBuffer mfBuf = (MFCharBuffer) m_buf;
    MFTextRuns textRun = mfBuf.getTextRuns();
    // Maps a character position to a run index through the buffer's text runs.
    return textRun.findIndexForPosition(position);
  }

  @Override
  public RWFont getFont(final int index) {
    assert m_buf instanceof MFCharBuffer;
    MFCharBuffer mfBuf = (MFCharBuffer) m_buf;
    MFTextRuns textRun = mfBuf.getTextRuns();
    Font trFont = textRun.getFont(index);
    // Wraps the run's font as a reader/writer font tied to this string's base. A run without a
    // font gives null.
    RWFont rwfont = trFont == null ? null : trFont.getRWFont(this);
    return rwfont;
  }

  @Override
  public void addFont(final RWFont fnt, final int pos) {
    assert m_buf instanceof MFCharBuffer;
    MFCharBuffer mfBuf = (MFCharBuffer) m_buf;
    MFTextRuns textRun = mfBuf.getTextRuns();
    // Converts the reader/writer font into the paint Font the runs store, the reverse of the wrap
    // done in getFont.
    Font trFont = Font.fromRWFont(fnt);
    textRun.addFont(trFont, pos);
  }
}
