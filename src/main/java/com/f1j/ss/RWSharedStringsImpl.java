/*
 * Builds a shared string table. An ArrayList keeps entries in index order, and a LinkedHashMap
 * keyed by buffer finds an existing entry for equal text. add always appends, so repeated text
 * gets a new index each time. addIfNew reuses the mapped entry and counts every call. The
 * rich-text overloads first build text runs, registering each font with the style sheet's font
 * builder, and then wrap the text in an MFCharBuffer before adding it.
 */
package com.f1j.ss;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.ooxml.office.sml.RWSharedString;
import com.f1j.ooxml.office.sml.RWSharedStrings;
import com.f1j.ss.styles.RWStyleSheet;
import com.f1j.util.CharBuffer;
import com.f1j.util.RWBase;
import com.f1j.util.RWSetBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

class RWSharedStringsImpl extends RWBase implements RWSharedStrings {

  private final RWStyleSheet m_styleSheet;
  /**
   * Position i holds the entry whose index is i, because each new entry takes the list size just
   * before it is appended.
   */
  private List<RWSharedString> m_mappedSharedStrings = new ArrayList<>();
  /**
   * Keyed by buffer equality; holds the first entry seen for each distinct text.
   */
  private LinkedHashMap<CharBuffer, RWSharedString> m_sharedStringMap = new LinkedHashMap<>();
  /**
   * Counts addIfNew calls, repeats included; add leaves it unchanged.
   */
  private int m_count;

  public RWSharedStringsImpl(RWBase base, RWStyleSheet styleSheet) {
    super(base);
    m_styleSheet = styleSheet;
  }

  private MFTextRuns createTextRuns(final List<RWFont> fonts, final List<Integer> positions) {
    assert fonts.size() == positions.size();
    MFTextRuns textRun = new MFTextRuns();
    // Fonts and positions pair up by list index. A non-null font is added to the style sheet's
    // font builder, and the builder's result is converted to the stored Font.
    for (int i = 0; i < positions.size(); i++) {
      if (fonts.get(i) == null) // a run without a font is kept as is
        textRun.addFont(null, positions.get(i));
      else
        textRun.addFont(Font.fromRWFont((RWFont) ((RWSetBuilder) m_styleSheet.getFontBuilder()).add(fonts.get(i))), positions.get(i));
    }
    return textRun;
  }

  @Override
  public int add(final CharBuffer charBuf) {
    RWSharedString sharedString = new RWSharedStringImpl(this, m_mappedSharedStrings.size(), charBuf);
    // Only the first equal buffer is mapped. Example: add("a") gives 0, add("a") gives 1, then
    // addIfNew("a") gives 0.
    if (!m_sharedStringMap.containsKey(charBuf)) {
      m_sharedStringMap.put(charBuf, sharedString);
    }
    m_mappedSharedStrings.add(sharedString);
    return sharedString.getIndex();
  }

  @Override
  public int add(final CharBuffer charBuf, final List<RWFont> fonts, final List<Integer> positions) {
    MFTextRuns textRun = createTextRuns(fonts, positions);
    return add(new MFCharBuffer(charBuf, textRun));
  }

  @Override
  public int addIfNew(final CharBuffer charBuf) {
    RWSharedString sharedString;
    // Incremented before the lookup, so repeats count too. Three addIfNew calls with the same text
    // give count 3 and unique count 1.
    ++m_count;
    sharedString = m_sharedStringMap.get(charBuf);
    if (sharedString == null) {
      sharedString = new RWSharedStringImpl(this, m_mappedSharedStrings.size(), charBuf);
      m_sharedStringMap.put(charBuf, sharedString);
      m_mappedSharedStrings.add(sharedString);
    }

    return sharedString.getIndex();
  }

  @Override
  public int addIfNew(final CharBuffer charBuf, final List<RWFont> fonts, final List<Integer> positions) {
    MFTextRuns textRun = createTextRuns(fonts, positions);
    MFCharBuffer wrapper = new MFCharBuffer(charBuf, textRun);
    return addIfNew(wrapper);
  }

  @Override
  public int getCount() {
    return m_count;
  }

  @Override
  public int getUniqueCount() {
    // The list size, which also counts the repeats that add appended.
    return m_mappedSharedStrings.size();
  }

  @Override
  public RWFont createRWFont() {
    return new Font().getRWFont(this);
  }

  @Override
  public RWSharedString getSharedString(final int i) {
    return m_mappedSharedStrings.get(i);
  }

  @Override
  public List<RWSharedString> getSharedStrings() {
    return m_mappedSharedStrings;
  }
}
