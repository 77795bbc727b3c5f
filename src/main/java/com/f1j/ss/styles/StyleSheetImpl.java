package com.f1j.ss.styles;

import com.obvivio.util.Collections;
import com.f1j.drawing.theme.RWTheme;
import com.f1j.drawing.theme.Theme;
import com.f1j.impl.drawing.color.SchemeColor;
import com.f1j.impl.drawing.font.SchemeFontValue;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.LibraryImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.drawing.theme.ThemeSource;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.office.GroupCompatibilityOptions;
import com.f1j.office.PaletteMode;
import com.f1j.ss.BookImpl;
import com.f1j.ss.RWBook;
import com.f1j.ss.RWValidationRule;
import com.f1j.ss.ValidationRule;
import com.f1j.util.AbstractIndexable;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyStrategy;
import com.f1j.util.ExtendedLocaleInfo;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.IndexedContainer;
import com.f1j.util.Indexer;
import com.f1j.util.InvalidFileException;
import com.f1j.util.Locale;
import com.f1j.util.RWBase;
import com.f1j.util.RWSetBuilder;
import com.f1j.util.RWSetBuilderImpl;
import com.f1j.util.RWSetIndexer;
import com.f1j.util.RWSetIndexerImpl;
import com.f1j.util.RWValueFormat;
import com.f1j.util.Reader;
import com.f1j.util.ShareableArrayList;
import com.f1j.util.ShareableImplEx;
import com.f1j.util.ShareableMap;
import com.f1j.util.ShareableSet;
import com.f1j.util.SparseIndexer;
import com.f1j.util.StringParser;
import com.f1j.util.ValueFormat;
import com.f1j.util.Writer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * StyleSheetImpl holds the fonts, fills, borders, value formats, style formats,
 * cell formats and differential formats used by a workbook, together with its
 * theme and palette.  Each BookImpl has one StyleSheetImpl, returned by
 * BookImpl.getStyleSheetImpl().<br>
 * Entries are kept unique in their sets so that equal formatting data is
 * shared.
 * <P>
 * This is subject to change without notice.</P>
 */

public class StyleSheetImpl
extends ShareableImplEx<StyleSheetImpl> implements ThemeSource
{
  static final int kNrDefFormats = 21;
  public static final int kDefFormatIndex    = 15;
  public static final int kDefInputMaskIndex = 0;
  private final CharBuffer m_tmpBuf = new CharBuffer();

  // default format
  private Format m_defaultFormat;

  private final API  m_api = new API();
  /** The extended object (wraps the StyleSheetImpl). */
  private RWStyleSheetImpl m_rwStyleSheet = null;

  // --- Object sets ---
  private final ShareableSet<Font> m_fonts = new ShareableSet<Font>();
  private final ShareableSet<Fill> m_fills = new ShareableSet<Fill>();
  private final ShareableSet<Border> m_borders = new ShareableSet<Border>();
  private final ShareableMap<StyleImpl,Format> m_styleFormats = new ShareableMap<StyleImpl,Format>();
  private final ShareableSet<Format> m_cellFormats = new ShareableSet<Format>();
  private final ShareableSet<ValueFormat> m_valueFormats = new ShareableSet<ValueFormat>();
  // --- end object sets ---

  private final ShareableSet<DifferentialFormat> m_differentialFormats = new ShareableSet<DifferentialFormat>();

  /** The theme. */
  private ThemeImpl m_theme;

  private final PaletteImpl m_palette = new PaletteImpl();
  private PaletteMode m_paletteMode = null;

  private final Fill m_emptyFill = new PatternFill(PatternImpl.NONE, null, null);
  private final Fill m_builtinGray125Fill = new PatternFill(PatternImpl.GRAY_125, null, null);
  private final Border m_emptyBorder = new Border();
  /**
   * The header border is the same object as the empty border, so both getters return the same set
   * member. getDefaultHeaderFill likewise returns the empty fill.
   */
  private final Border m_defaultHeaderBorder = m_emptyBorder;

  private final BookImpl m_book;

  private Font m_defaultFont;
  /**
   * The outline fonts. Index 1 is LEVEL 1, index 2 is LEVEL 2 and index 3 is
   * LEVEL 3. Index 0 is unused.
   */
  private final OutlineFont[] m_outlineFonts = new OutlineFont[4];
  /** The standard value formats, indexed by their standard id; entries are null until initialized. */
  private final ShareableArrayList<ValueFormat> m_standardValueFormats = new ShareableArrayList<ValueFormat>();

  /**
   * Theme, default font, outline fonts and standard formats stay unset until onNewBook or a reader
   * supplies them.
   */
  public StyleSheetImpl(BookImpl book)
  {
    m_book = book;
  }

  /**
   * Copy constructor for copyInfo.
   *
   * @param src src object
   * @param info copy information
   */
  protected StyleSheetImpl(StyleSheetImpl src, CopyInfo info)
  {
    super(src, info);
    m_book = (BookImpl)src.m_book.getDstCopy(info);
  }

  /**
   * Makes a copy for given copy infos.
   *
   * @return the copy
   */
  @Override
  protected StyleSheetImpl newInstanceEx(CopyInfo info)
  {
    return new StyleSheetImpl(this, info);
  }

  @Override
  protected void copyEx(StyleSheetImpl src, CopyInfo info, CopyStrategy strategy)
  {
    // The book is borrowed rather than copied, while every set, the theme and the palette are
    // fully copied.
    strategy.borrowedFinal().copy(src.m_book, m_book, info);
    CopyStrategy.CopyMethod copyMethod = strategy.full();
    copyMethod.copy(src.m_fonts, m_fonts, info);
    copyMethod.copy(src.m_fills, m_fills, info);
    copyMethod.copy(src.m_borders, m_borders, info);
    copyMethod.copy(src.m_valueFormats, m_valueFormats, info);
    copyMethod.copy(src.m_styleFormats, m_styleFormats, info);
    copyMethod.copy(src.m_cellFormats, m_cellFormats, info);
    copyMethod.copy(src.m_differentialFormats, m_differentialFormats, info);
    m_theme = copyMethod.clone(src.m_theme, m_theme, info);
    copyMethod.copy(src.getPalette(), getPalette(), info);
    m_paletteMode = src.m_paletteMode;
    super.copyEx(src, info, strategy);
    CopyStrategy.CopyMethod borrowedMethod = strategy.borrowed();
    // The default and outline fonts are members of m_fonts. They are cloned as borrowed references
    // after the full copy of the set.
    m_defaultFont = borrowedMethod.clone(src.m_defaultFont, m_defaultFont, info);
    for(int level = 1; level <= 3; ++level)
      m_outlineFonts[level] = borrowedMethod.clone(src.m_outlineFonts[level], m_outlineFonts[level], info);
    borrowedMethod.copy(src.m_standardValueFormats, m_standardValueFormats, info);
  }

  @Override
  public void shrink()
  {
    super.shrink();
    m_fonts.shrink();
    m_fills.shrink();
    m_borders.shrink();
    m_valueFormats.shrink();
    m_standardValueFormats.shrink();
    m_styleFormats.shrink();
    m_cellFormats.shrink();
    m_differentialFormats.shrink();
  }

  @Override
  public void clear()
  {
    super.clear();
    m_differentialFormats.clear();
    m_styleFormats.clear();
    m_cellFormats.clear();
    m_fonts.clear();
    m_defaultFont = null;
    m_defaultFormat = null;
    Arrays.fill(m_outlineFonts, null);
    m_fills.clear();
    m_borders.clear();
    m_valueFormats.clear();
    m_standardValueFormats.clear();
    m_palette.clear();
  }

  @Override
  public Group getGroup()
  {
    return m_book.getGroup();
  }

  /**
   * Gets the book.
   *
   * @return the book
   */
  public BookImpl getBook()
  {
    return m_book;
  }

  /**
   * Marks the palette as not yet initialized.
   *
   */
  public void init()
  {
    // With the palette marked uninitialized, onNewBook fills it again from the palette mode.
    m_palette.setInit(false);
  }

  /**
   * This is called AFTER the owning class is constructed.
   *
   * @param styleImpl the style for the requested format.
   * @return the Format for the given style.
   */
  @SuppressWarnings("incomplete-switch")
  private Format initStyleFormat(StyleImpl styleImpl)
  {
    // A format that exists and does not need init is returned as it is. Otherwise NORMAL completes
    // its existing format, while any other style builds a fresh format derived from the normal
    // one.
    Format f = m_styleFormats.get(styleImpl);

    boolean needsInit = (f==null || f.needsInit());

    if(!needsInit)
    {
      return f;
    }

    if(styleImpl.getBuiltInStyle() == BuiltInStyleImpl.NORMAL)
    {
      if(f==null)
      {
        f = new Format();
        f.init(this);
        f.setStyle(styleImpl);
      }
      // Only attributes not already in use are filled with defaults, so values read from a file
      // survive.
      if(!f.isUseFont())    { f.setFont(getDefaultFont(),true); }
      if(!f.isUseFormat())  { f.setValueFormat(m_book.getDefaultValueFormat(), m_book.getDefaultValidationRule(), (short) 0,true); }
      if(!f.isUseLockedAndHidden())   { f.setProtection(true,false,true); }
      f.set123Prefix(false);
      f.setParentFormat(null);
      if(!f.isUseAlignmentAndWrap()) { f.setAlignment((short) 0, 0, false, (short) 2, (short) 0, false, (short) 0, true); }
      f.setIsPivotRangeButton(false);
      if(!f.isUseFill())      { f.setFill(getEmptyFill(),true); }
      if(!f.isUseBorder())    { f.setBorder(getEmptyBorder(),true); }
    }
    else // !NORMAL
    {
      // derive from the normal style format
      f = new Format(styleImpl,getNormalStyleFormat());
      f.init(this);

      if(styleImpl.getBuiltInStyle()!=null)
      {
        switch(styleImpl.getBuiltInStyle())
        {
          // ROW_LEVEL falls through to COL_LEVEL. Only levels 1 and 2 get an outline font; other
          // levels keep the font of the normal style.
          case ROW_LEVEL:
            // clone formatting for level
          case COL_LEVEL:
            // clone formatting for level
            switch(styleImpl.getLevel())
            {
              case 1: f.setFont(getOutlineFont(1)); break;
              case 2: f.setFont(getOutlineFont(2)); break;
            }
            break;
          case COMMA:
            f.setValueFormat(getStandardValueFormat(0x2B));
            break;
          case COMMA_0:
            f.setValueFormat(getStandardValueFormat(0x29));
            break;
          case CURRENCY:
            f.setValueFormat(getStandardValueFormat(0x2C));
            break;
          case CURRENCY_0:
            f.setValueFormat(getStandardValueFormat(0x2A));
            break;
          case PERCENT:
            f.setValueFormat(getStandardValueFormat(0x09));
            break;

        } // eo switch
      } // eo built in style type
    } // eo non-Normal style

    // The format the map holds afterwards is returned, and callers must use that one.
    f = m_styleFormats.putValue(f);
    return f;
  } // eo initStyleFormat

  /**
   * Gets the normal style format.
   *
   * @return the normal style format object
   */
  public Format getNormalStyleFormat()
  {
    // If a normal style format already exists, that one is kept. A newly added one stays
    // uninitialized until initStyleFormat runs for NORMAL.
    return m_styleFormats.putIfNew(Format.createUninitializedNormalStyleFormat(this));
  }

  /**
   * Gets the format for the given style object.
   *
   * @param styleImpl Style to query format information about.
   * @return the style format object for styleImpl.
   */
  public Format getStyleFormat(StyleImpl styleImpl)
  {
    return initStyleFormat(styleImpl);
  }

  /**
   * Gets the writeable standard value formats.
   *
   * @param writer Used to create the export file.
   *
   * @return a copy of the ids of the standard value formats to write
   */
  public int[] getWriteableStandardValueFormats(Writer writer)
  {
    assert writer!=null;

    // A clone is returned so callers cannot change the locale's shared array.
    int[] valueFormats = getGroup().getExtendedLocaleInfo().m_valueFormatsToWrite.clone();

    return valueFormats;
  }

  /**
   * Adds a value format read from a file.  If predefinedId is the id of a
   * standard format that is written out and that standard format can replace
   * the given one, the standard format is returned.  Id 0 always returns the
   * standard General format.  Otherwise the format is added as a custom format.
   *
   * @param predefinedId the standard id read with the format, or negative if none.
   * @param valueFormat the format read.
   * @param reader Importer reading in the file.
   * @return the value format to use
   */
  public ValueFormat addValueFormat(int predefinedId, ValueFormat valueFormat, Reader reader)
  {
    assert reader!=null;
    assert !valueFormat.isCustom();
    assert !valueFormat.isStandard();

    // make sure all standard ones are created
    initAllValueFormats();

    // All standard formats are created first, so the size check covers every id the locale
    // defines. Id 0, General, is always mapped to the standard instance.
    if(predefinedId >= 0 && predefinedId < m_standardValueFormats.size())
    {
      if(predefinedId == 0)
      {
        // if it is Excel General, then it is already, by definition, included.
        return m_standardValueFormats.get(predefinedId);
      }

      int[] valueFormatsToWrite = getGroup().getExtendedLocaleInfo().m_valueFormatsToWrite;

      for(int formatId : valueFormatsToWrite)
      {
        if(formatId == predefinedId)
        {
          // Only ids that are in the locale's write list may map back to their standard format,
          // and only when that format ranks as a replacement for the one read. Otherwise the read
          // format falls through and is added as custom.
          ValueFormat predefinedValueFormat = m_standardValueFormats.get(predefinedId);
          // return the one already added
          if(predefinedValueFormat.getReplaceableRanking(valueFormat) > 0)
            return predefinedValueFormat;
          break;
        }
      }
    } // eo if index < nr valid

    // The assertions above require a format that is neither custom nor standard yet. It is marked
    // custom before going into the set, where an equal existing format is returned instead.
    valueFormat.setCustom();

    return m_valueFormats.addIfNew(valueFormat);
  } // eo addValueFormat

  /**
   * Creates the standard value format with the given id if it does not exist yet.
   */
  private ValueFormat initStandardValueFormat(int i)
  {
    assert(i < getGroup().getExtendedLocaleInfo().m_valueFormats.length);
    ValueFormat valueFormat =
      i < m_standardValueFormats.size()
      ? m_standardValueFormats.get(i)
      : null;

    // Standard formats are created lazily, one id at a time, from the text of the group's extended
    // locale info.
    if(valueFormat==null)
    {
      ExtendedLocaleInfo extLocaleInfo = getGroup().getExtendedLocaleInfo();

      String s = extLocaleInfo.m_valueFormats[i];
      assert(s != null);

      m_tmpBuf.init(s);
      valueFormat = new ValueFormat(i, extLocaleInfo.m_valueFormatHidden[i]);
      valueFormat.m_bAssumeCurrencyType = extLocaleInfo.m_valueFormatIsCurrency[i];
      valueFormat.parse(getGroup(),
        m_tmpBuf,
        null,
        getGroup().getBasicLocaleInfo(1610612736));
      // The cache keeps whatever instance the set returns, so a standard id can share an equal
      // format that was already present.
      valueFormat = m_valueFormats.addIfNew(valueFormat);

      // The list grows with nulls up to id i. For example, with size 3 and i = 5, nulls are added
      // at 3, 4 and 5, and then slot 5 is set.
      while(m_standardValueFormats.size() <= i) { m_standardValueFormats.add(null); }
      m_standardValueFormats.set(i, valueFormat);
    }
    return valueFormat;
  }

  /**
   * Creates all standard value formats of the group's locale.
   */
  private void initAllValueFormats()
  {
    ExtendedLocaleInfo extLocaleInfo = m_book.getGroup().getExtendedLocaleInfo();

    int nrStdValFormats = extLocaleInfo.m_valueFormats.length;
    for(int j = 0; j < nrStdValFormats; j++)
    {
        initStandardValueFormat(j);
    }
  }

  /**
   * After reading a book.
   */
  public void onNewBook()
  {
    // Order matters here. The theme is needed before the default font, because the Excel 2007
    // default font is set through a scheme font of this theme. The default font is needed before
    // the outline fonts, which copy it.
    if(m_theme == null)
    {
      LibraryImpl themeLibrary = LibraryImpl.getLibrary(getGroup(), getGroup().getBasicLocaleInfo());
      m_theme = themeLibrary.getDefaultTheme();
    }

    initDefaultFont();
    // Outline fonts not read from a file start as copies of the default font. They are added by
    // reference with add, so each level keeps its own object.
    for(int level = 1; level <= 3; ++level)
    {
      if(m_outlineFonts[level] == null)
      {
        m_outlineFonts[level] = new OutlineFont(level);
        m_outlineFonts[level].copy(m_defaultFont);
        assert !m_fonts.contains(m_outlineFonts[level]);
        m_fonts.add(m_outlineFonts[level]);
        assert m_fonts.containsRef(m_outlineFonts[level]);
      }
    }

    // Standard value formats are created before the built-in styles, because COMMA, CURRENCY and
    // PERCENT take their value formats from them.
    initAllValueFormats();
    initStyleFormat(new StyleImpl(getGroup(),BuiltInStyleImpl.NORMAL));
    initStyleFormat(new StyleImpl(getGroup(),BuiltInStyleImpl.COMMA));
    initStyleFormat(new StyleImpl(getGroup(),BuiltInStyleImpl.COMMA_0));
    initStyleFormat(new StyleImpl(getGroup(),BuiltInStyleImpl.CURRENCY));
    initStyleFormat(new StyleImpl(getGroup(),BuiltInStyleImpl.CURRENCY_0));
    initStyleFormat(new StyleImpl(getGroup(),BuiltInStyleImpl.PERCENT));

    // A palette mode read from the file is kept. Only a missing mode takes the group default.
    if(m_paletteMode == null)
    {
        m_paletteMode = GroupCompatibilityOptions.getInstance(getGroup()).getDefaultPaletteMode();
    }

    // If the palette has not already been loaded, then grab it from the theme color scheme.
    if(!m_palette.isInit())
    {
      // A palette already loaded is left alone. Otherwise LEGACY uses the default RGBs and every
      // other mode fills the palette from the theme's color scheme.
      switch(m_paletteMode)
      {
      case LEGACY:
        m_palette.setDefaultRGBs();
        break;

      default:
        getColorScheme().fillPalette(m_palette);
        break;
      }
    }// eo if not yet initialized

    assert(assertValid());
  }

  // 10 points scaled by the font scale of the UI locale, rounded.
  private int getLegacyDefaultFontSize()
  {
    // Adding 0.5 before truncating rounds to the nearest point. A scale of 1.0 gives 10.5, which
    // becomes 10; a scale of 1.25 gives 13.0, which becomes 13.
    double size = (10.0 * Locale.getFontScale(getGroup().getUILocale())) + 0.5;

    return (int) size;
  }

  //------------ ThemeSource Impl ---------------------------------
  // Not synchronized. Caller should get and release group lock.
  //
  /** @see com.f1j.impl.drawing.theme.ThemeSource#getTheme() */
  @Override
  public ThemeImpl getTheme()
  {
      return m_theme;
  }

  /**
   * Switching the theme rebinds the scheme fonts and, in THEMED mode only, refills the palette
   * from the new color scheme. The book is then invalidated.
   */
  private void setTheme(ThemeImpl theTheme)
  {
      m_theme = theTheme;

      // Update the fonts with the scheme fonts of the new theme.
      for(Font currentFont : m_fonts)
      {
          // Each font's own scheme font is set again so that it resolves against the new theme.
          currentFont.setSchemeFont(currentFont.getSchemeFont(), this);
      }

      if(this.getPaletteMode().equals(PaletteMode.THEMED))
      {
          m_theme.getColorScheme().fillPalette(this.getPalette());
      }

      m_book.invalidate(-1);
  }

  //------------ End ThemeSource Impl -----------------------------

  /**
   * Adds font if new.
   *
   * @param font Font to add.
   * @return the matching Font added
   */
  public Font addIfNew(Font font)
  {
    return m_fonts.addIfNew(font);
  }

  /**
   * Adds fill if new, returns found fill.
   *
   * @param fill Fill to add.
   * @return the matching Fill added
   */
  @SuppressWarnings("unchecked")
  public <T extends Fill> T addIfNew(T fill)
  {
    return (T) m_fills.addIfNew(fill);
  }

  /**
   * Adds border if new.
   *
   * @param border Border to add.
   * @return the matching Border added
   */
  public Border addIfNew(Border border)
  {
    return m_borders.addIfNew(border);
  }

  /**
   * Gets the empty border for this sheet.
   *
   * @return the default (empty) border for this sheet.
   */
  public Border getEmptyBorder()
  {
    return m_borders.addIfNew(m_emptyBorder);
  }

  /**
   * Gets the default row/col header border.
   *
   * @return the default row/col header border.
   */
  public Border getDefaultHeaderBorder()
  {
    return m_borders.addIfNew(m_defaultHeaderBorder);
  }

  /**
   * Gets the empty fill for this sheet.
   *
   * @return the default (empty) fill for this sheet.
   */
  public Fill getEmptyFill()
  {
    return m_fills.addIfNew(m_emptyFill);
  }

  /**
   * Gets the default row/col header fill.
   *
   * @return the default row/col header fill.
   */
  public Fill getDefaultHeaderFill()
  {
    return m_fills.addIfNew(m_emptyFill);
  }

  /**
   * Adds a value format to the collection.
   *
   * @param valueFormat Input value format to add.
   */
  public ValueFormat addIfNew(ValueFormat valueFormat)
  {
    assert valueFormat!=null;
    return m_valueFormats.addIfNew(valueFormat);
  }

  // compactor interface.

  public void startCompacting()
  {
    // Value formats are left out of compaction. The default and outline fonts and all style
    // formats are hit, so they stay even when no cell format uses them.
    SparseIndexer compacter = SparseIndexer.getInstance();

    m_fonts.startIndexing(compacter);
    m_fills.startIndexing(compacter);
    m_borders.startIndexing(compacter);
    // value formats are not compacted

    m_cellFormats.startIndexing(compacter);
    m_differentialFormats.startIndexing(compacter);

    // This needs the default and outline fonts to exist, as after onNewBook.
    m_defaultFont.hitIndexer();
    for(int level = 1; level <= 3; ++level) m_outlineFonts[level].hitIndexer();

    for(Format f : m_styleFormats.values())
    {
      f.hitIndexer();
    }
  }

  public void finishCompacting()
  {
    SparseIndexer compacter = SparseIndexer.getInstance();
    try
    {
      compacter.compact(m_fonts);
      compacter.compact(m_fills);
      compacter.compact(m_borders);

      compacter.compact(m_cellFormats);
      compacter.compact(m_differentialFormats);
    }
    finally
    {
      // Indexing is always stopped, even when compaction throws, so no set is left attached to the
      // compacter.
      m_fonts.stopIndexing(compacter);
      m_fills.stopIndexing(compacter);
      m_borders.stopIndexing(compacter);

      m_cellFormats.stopIndexing(compacter);
      m_differentialFormats.stopIndexing(compacter);
    }
  }

  /**
   * Returns true if f is a member of this style sheet.
   *
   * @return true if this includes f, otherwise false
   */
  public boolean contains(Font f)
  {
    return m_fonts.containsRef(f);
  }

  /**
   * size of font map.
   *
   * @return the size of the font map
   */
  public int getFontCount()
  {
    return m_fonts.size();
  }

  /**
   * Gets the set of fonts.
   *
   * @return the set of fonts in the stylesheet
   */
  public ShareableSet<Font> getFontSet()
  {
    return m_fonts;
  }

  /**
   * Gets the set of fills
   *
   * @return the stylesheet's fill set
   */
  public ShareableSet<Fill> getFillSet()
  {
    return m_fills;
  }

  /**
   * Gets the set of borders.
   *
   * @return the stylesheet's border set
   */
  public ShareableSet<Border> getBorderSet()
  {
    return m_borders;
  }

  /**
   * Gets the set of value formats.
   *
   * @return the stylesheet's value format set
   */
  public ShareableSet<ValueFormat> getValueFormatSet()
  {
    return m_valueFormats;
  }

  /**
   * Size of standarValueFormats
   *
   * @return the size of standardValueFormats
   */
  public int getStandardValueFormatCount()
  {
    return m_standardValueFormats.size();
  }

  /**
   * Gets the array of value formats, standard formats first, then the others.
   * Hidden formats are left out.
   *
   * @return the stylesheet's value formats
   */
  public ValueFormat[] getValueFormats()
  {
    // This indexer only orders the formats and never counts hits. Standard formats come first in
    // id order, then the other formats, with hidden ones dropped.
    class ValueFormatIndexer extends Indexer
    {
      final ArrayList<ValueFormat> m_valueFormatArray;

      ValueFormatIndexer()
      {
        super();
        m_valueFormatArray = new ArrayList<ValueFormat>(m_standardValueFormats.size());
      }

      @Override
      protected < C extends IndexedContainer<C, E>, E extends AbstractIndexable<E> >
      void startIndexing(C value)
      {
        assert value == m_valueFormats;
        super.startIndexing(value);
        // Every cached standard format must be non-null here, as after initAllValueFormats.
        for(ValueFormat format : m_standardValueFormats)
        {
          assert m_valueFormats.isOwnerOf(format);
          if(!format.isHidden())
          {
            setCookie(format, m_valueFormatArray.size());
            m_valueFormatArray.add(format);
          }
        }
        // A cookie of 0 or more means the format was already listed as a standard format.
        for(ValueFormat format : m_valueFormats)
        {
          if(!format.isHidden() && getCookie(format) < 0)
          {
            setCookie(format, m_valueFormatArray.size());
            m_valueFormatArray.add(format);
          }
        }
      }

      @Override
      protected boolean hit(AbstractIndexable value)
      {
        throw new UnsupportedOperationException();
      }
    }

    ValueFormatIndexer indexer = new ValueFormatIndexer();
    m_valueFormats.startIndexing(indexer);
    // The array is built while indexing starts. Indexing is stopped even if copying the array
    // throws.
    try
    {
        return indexer.m_valueFormatArray.toArray(new ValueFormat[indexer.m_valueFormatArray.size()]);
    }
    finally
    {
        m_valueFormats.stopIndexing(indexer);
    }
  }

  public ValueFormat getStandardValueFormat(int i)
  {
    return initStandardValueFormat(i);
  }

  /**
   * Gets the standard value format for an index read from a file.  If i is not
   * a standard index, the format at index 0 is returned.
   *
   * @param i index.
   * @return the standard value format
   */
  public ValueFormat getStandardValueFormat(int i, Reader reader)
  {
    assert reader!=null;

    // An index outside the locale's standard range falls back to id 0.
    return initStandardValueFormat(isStandardValueFormatIndex(i) ? i : 0);
  }

  /**
   * Determine if there is such a standard value format.
   *
   * @param i index.
   * @return true if valueFormat at formatId is "standard"
   */
  public boolean isStandardValueFormatIndex(int i)
  {
    ExtendedLocaleInfo extLocaleInfo = getGroup().getExtendedLocaleInfo();
    return i >= 0 && i < extLocaleInfo.m_valueFormats.length;
  }

  /**
   * Gets the default font.
   *
   * @return the default font
   */
  public Font getDefaultFont()
  {
    return initDefaultFont();
  }

  private Font initDefaultFont()
  {
    if(m_defaultFont==null)
    {
      m_defaultFont = new Font();
      // Create Default Font
      if(com.f1j.ss.Compatibility.useExcel5Fonts(GroupCompatibilityOptions.getInstance(getGroup()).getCompatibilityMode()))
      {
        m_defaultFont.setHeightPoints(getLegacyDefaultFontSize());
        String fontName =  Locale.getDocFontSansSerif(getGroup().getUILocale());
        m_defaultFont.setName(fontName);
        m_defaultFont.setColor(UIColor.windowText);
      }
      else // Excel2007
      {
        // Excel2007 default font.
        m_defaultFont.setHeightPoints(11);
        m_defaultFont.setSchemeFont(SchemeFontValue.MINOR_FONT, this);
        m_defaultFont.setColor(SchemeColor.dark1);
      }

      m_defaultFont = m_fonts.addIfNew(m_defaultFont);
    }// eo if no font exists

    return m_defaultFont;
  }

  /**
   * Changes the Default Font for the book and the font of the normal style.
   *
   * @param defaultFont the new default font
   * @return the default font added
   */
  public Font setDefaultFont(Font defaultFont)
  {
    // The default font becomes the set's instance, which may be an existing equal font. The normal
    // style's font is changed to match.
    m_defaultFont = addIfNew(defaultFont);

    // Changes the normal styles too - Font
    getNormalStyleFormat().setFont(m_defaultFont);
    m_book.invalidate(0);
    return m_defaultFont;
  }

  /**
   * Gets an outline font at this level.
   *
   * @param level level int 1 to 3
   * @return the outline font of the level
   */
  public OutlineFont getOutlineFont(int level)
  {
    assert level >= 1 && level <= 3;
    return m_outlineFonts[level];
  }

  /**
   * Sets the default font for the sheet.
   *
   * @param font Input font to set as default.
   * @param reader Importer used to obtain sheet.
   * @return the font added
   */
  public Font addDefaultFont(Font font, Reader reader)
  {
    assert reader!=null;

    // Unlike setDefaultFont, this leaves the normal style's format unchanged.
    m_defaultFont = m_fonts.addIfNew(font);
    return m_defaultFont;
  }

  /**
   * Sets the given fonts to this level. The font may be modified.
   *
   * @param level int 1 to 3
   * @param font The font that contains the outline font settings
   * @param reader Importer reading in the sheet.
   * @return the font
   */
  public OutlineFont addOutlineFont(int level, Font font, Reader reader)
  {
    assert reader!=null;

    assert(level >= 1 && level <= 3);
    OutlineFont outLineFont = m_outlineFonts[level];

    if(outLineFont==null)
    {
      outLineFont = m_outlineFonts[level] = new OutlineFont(level);
    }
    else
    {
      // The outline font is taken out of the set before its content changes and put back
      // afterwards, so the set holds it under its new value.
      m_fonts.remove(outLineFont);
    }

    // Copying a font onto itself is skipped.
    if(font != outLineFont)
    {
      outLineFont.copy(font, null);
    }

    assert !m_fonts.contains(outLineFont);
    // add is used rather than addIfNew, so each level always returns its own OutlineFont object.
    m_fonts.add(outLineFont);
    assert m_fonts.containsRef(outLineFont);
    return outLineFont;
  }

  /**
   * Contains the style formats, keyed by their style.
   */
  public ShareableMap<StyleImpl,Format> getStyleFormatMap()
  {
    return m_styleFormats;
  }

  /**
   * Contains the cell formats.
   */
  public ShareableSet<Format> getCellFormatSet()
  {
    return m_cellFormats;
  }

  /**
   * Returns the default cell Format, derived from the normal style format.
   */
  public Format getDefaultFormat()
  {
    // A default format no longer owned by a set, for example after clear or compaction, is rebuilt
    // from the normal style format.
    if(m_defaultFormat==null || m_defaultFormat.getOwner()==null)
    {
      m_defaultFormat = m_cellFormats.addIfNew(new Format(getNormalStyleFormat()));
    }
    return m_defaultFormat;
  }

  /**
   * The default format is the normal style.
   *
   * @param format Input format to set as the default.
   * @return the format set
   */
  public Format setDefaultFormat(Format format)
  {
    // The cached cell format is dropped so that getDefaultFormat rebuilds it from the new normal
    // style format.
    m_defaultFormat = null;
    // The caller's format is cloned, left unchanged, and its clone becomes the NORMAL style format
    // with every attribute in use and no parent.
    format = format.clone(m_book.getNullCopyInfo());
    format.useAll();
    format.setParentFormat(null); // null parent format
    format.setStyle(new StyleImpl(getGroup(),BuiltInStyleImpl.NORMAL));
    return m_styleFormats.putValue(format);
  }

  /**
   * Adds a format to the sheet. Style formats go to the style format map,
   * all others to the cell format set.
   *
   * @param format Input format to add.
   * @return a format that represents the same attributes
   */
  public Format addIfNew(Format format)
  {
    // A style format never has a parent and a cell format always has one. The choice of container
    // depends on this.
    assert(format.isStyle() == (format.getParentFormat() == null));
    assertValidFormat(format);
    return format.isStyle()
      ? m_styleFormats.putValue(format)
      : m_cellFormats.addIfNew(format);
  }// eo addIfNew format

  public ShareableSet<DifferentialFormat> getDifferentialFormatSet() {
    return m_differentialFormats;
  }

  public DifferentialFormat addIfNew(DifferentialFormat format) {
    return m_differentialFormats.addIfNew(format);
  }

  public boolean assertValid()
  {
    assert m_differentialFormats.assertValid();
    assert m_cellFormats.assertValid();
    assert m_styleFormats.assertValid();
    assert m_fonts.assertValid();
    assert m_fills.assertValid();
    assert m_borders.assertValid();
    assert m_valueFormats.assertValid();

    for(DifferentialFormat differentialFormat: m_differentialFormats) {
      assertValidFormat(differentialFormat);
    }

    for(Format styleFormat: m_styleFormats.values())
    {
      assert styleFormat.isStyle();
      assert assertValidFormat(styleFormat);
    }

    for(Format cellFormat: m_cellFormats)
    {
      assert !cellFormat.isStyle();
      // Each cell format's parent must be a style format held in this sheet's map.
      assert m_styleFormats.isOwnerOf(cellFormat.getParentFormat());
      assert assertValidFormat(cellFormat);
    }

    // the cached standard formats must be contained in the value format set
    for(ValueFormat vs: m_standardValueFormats)
    {
      if(vs != null)
      {
        assert m_valueFormats.isOwnerOf(vs);
        assert m_valueFormats.contains(vs);
      }
    }

    for(ValueFormat valueFormat: m_valueFormats)
      assert valueFormat!=null;

    return true;
  }

  private boolean assertValidFormat(Format format)
  {
    assert m_fonts.isOwnerOf(format.getFont());
    assert m_fills.isOwnerOf(format.getFill());
    assert m_borders.isOwnerOf(format.getBorder());
    assert m_valueFormats.contains(format.getValueFormat());
    assert m_book.m_validationRules.contains(format.getValidationRule());
    return true;
  }

  private boolean assertValidFormat(DifferentialFormat format) {
    assert !format.appliesProperty(DifferentialProperty.NUMBER_FORMAT) || m_valueFormats.contains(format.getProperty(DifferentialProperty.NUMBER_FORMAT, ValueFormat.class));
    return true;
  }

  /**************************************************************************
   *
   *                          Palette and Color Scheme
   *
   **************************************************************************/
  /** @see com.f1j.impl.drawing.theme.ThemeSource#getColorScheme() */
  @Override
  public ColorSchemeImpl getColorScheme()
  {
      return m_theme.getColorScheme();
  }

  /** @see com.f1j.impl.drawing.theme.ThemeSource#getPalette() */
  @Override
  public PaletteImpl getPalette()
  {
      return m_palette;
  }

  public void setPalette(PaletteImpl newPalette)
  {
      // The given palette's values are copied into this sheet's own palette; the argument itself
      // is not kept.
      m_palette.copy(newPalette);
  }

  public PaletteMode getPaletteMode()
  {
     return m_paletteMode;
  }

  public void setPaletteMode(PaletteMode paletteMode)
  {
      assert(null != paletteMode);
      m_paletteMode = paletteMode;
  }

  //////////////////
  // APIs

  public StyleSheet getAPI() { return m_api; }

  public static StyleSheetImpl fromAPI(StyleSheet api)
  {
    // Only objects returned by getAPI can be converted back.
    return api == null ? null : ((API) api).getStyleSheetImpl();
  }

  private class API implements StyleSheet
  {
    StyleSheetImpl getStyleSheetImpl() { return StyleSheetImpl.this; }

    @Override
    public Theme getTheme()
    {
      Group group = getGroup();
      group.getLock();
      try
      {
        return StyleSheetImpl.this.getTheme().getAPI();
      }
      finally { group.releaseLock(); }
    }

    @Override
    public void setTheme(Theme theme)
    {
      Group group = getGroup();
      group.getLock();
      // The theme is cloned so the sheet never shares the caller's theme object.
      try { StyleSheetImpl.this.setTheme(Helpers.clone(ThemeImpl.fromAPI(theme))); }
      finally { group.releaseLock(); }
    }

    @Override
    public PaletteOptions getPaletteOptions()
    {
      Group group = getGroup();
      group.getLock();
      try
      {
        return new PaletteOptionsImpl(StyleSheetImpl.this).getAPI();
      }
      finally { group.releaseLock(); }
    }

    @Override
    public void setPaletteOptions(PaletteOptions paletteOptions)
    {
      Group group = getGroup();
      group.getLock();
      try
      {
        PaletteOptionsImpl optionsImpl = PaletteOptionsImpl.fromAPI(paletteOptions);
        optionsImpl.updateStyleSheet(StyleSheetImpl.this);
      }
      finally { group.releaseLock(); }
    }
  }

  //////////////////
  // RW extension

  public RWStyleSheetImpl getRWStyleSheet(RWBase parent)
  {
    // Once created, the extension is reused, whatever parent, reader or writer is passed later.
    if(m_rwStyleSheet == null)
      m_rwStyleSheet = new RWStyleSheetImpl(parent);

    return m_rwStyleSheet;
  }

  public RWStyleSheet getRWStyleSheet(Reader reader)
  {
    if(m_rwStyleSheet == null)
      m_rwStyleSheet = new RWStyleSheetImpl(reader);

    return m_rwStyleSheet;
  }

  public RWStyleSheet getRWStyleSheet(Writer writer)
  {
    if(m_rwStyleSheet == null)
      m_rwStyleSheet = new RWStyleSheetImpl(writer);

    return m_rwStyleSheet;
  }

  public static StyleSheetImpl fromRW(RWStyleSheet rw)
  {
    return ((RWStyleSheetImpl)rw).getStyleSheetImpl();
  }

  private class RWStyleSheetImpl extends RWBase implements RWStyleSheet
  {
    // Builders and indexers for the style sheet lists.
    private ValueFormatBuilder m_valueFormatBuilder;
    private ValueFormatIndexer m_valueFormatIndexer;
    private BorderBuilder m_borderBuilder;
    private BorderIndexer m_borderIndexer;
    private FillBuilder m_fillBuilder;
    private FillIndexer m_fillIndexer;
    private FontBuilder m_fontBuilder;
    private FontIndexer m_fontIndexer;
    private ValidationRuleBuilder m_validationRuleBuilder;
    private ValidationRuleIndexer m_validationRuleIndexer;
    private StyleFormatBuilder m_styleFormatBuilder;
    private StyleFormatIndexer m_styleFormatIndexer;
    private CellFormatBuilder m_cellFormatBuilder;
    private CellFormatIndexer m_cellFormatIndexer;
    private DifferentialFormatBuilder m_differentialFormatBuilder;
    private DifferentialFormatIndexer m_differentialFormatIndexer;

    private RWStyleSheetImpl(RWBase parent)
    {
      super(parent);
    }

    private RWStyleSheetImpl(Reader reader)
    {
      super(reader);
    }

    private RWStyleSheetImpl(Writer writer)
    {
      super(writer);
    }

    StyleSheetImpl getStyleSheetImpl() { return StyleSheetImpl.this; }

    @Override
    public Group getGroup() { return getStyleSheetImpl().getGroup(); }

    @Override
    public RWBook getBook() { return getStyleSheetImpl().getBook().getRWBook(this); }

    @Override
    public void startBuilders(int builderFlags, boolean importing)
    {
      // Flag bits: 1 value formats, 2 borders, 4 fills, 8 fonts, 0x10 validation rules, 0x20 style
      // formats, 0x40 cell formats, 0x80 differential formats. A builder started twice without
      // dispose fails the assertion.
      if((builderFlags & 1) != 0)
      {
        assert(m_valueFormatBuilder == null);
        // The import-side value format builder always maps ids to standard formats.
        m_valueFormatBuilder = new ValueFormatBuilder(true);
      }

      if((builderFlags & 2) != 0)
      {
        assert(m_borderBuilder == null);
        m_borderBuilder = new BorderBuilder();
      }

      if((builderFlags & 4) != 0)
      {
        assert(m_fillBuilder == null);
        m_fillBuilder = new FillBuilder();
      }

      if((builderFlags & 8) != 0)
      {
        assert(m_fontBuilder == null);
        // The importing flag is what switches the font builder to the BIFF slot layout.
        m_fontBuilder = new FontBuilder(importing);
      }

      if((builderFlags & 0x10) != 0)
      {
        assert(m_validationRuleBuilder == null);
        m_validationRuleBuilder = new ValidationRuleBuilder();
      }

      if((builderFlags & 0x20) != 0)
      {
        assert(m_styleFormatBuilder == null);
        m_styleFormatBuilder = new StyleFormatBuilder();
      }

      if((builderFlags & 0x40) != 0)
      {
        assert(m_cellFormatBuilder == null);
        // The cell builder keeps the style builder that exists at this moment. Style formats
        // (0x20) must therefore be started in the same call or an earlier one.
        m_cellFormatBuilder = new CellFormatBuilder(m_styleFormatBuilder);
      }

      if((builderFlags & 0x80) != 0)
      {
        assert m_differentialFormatBuilder == null;
        m_differentialFormatBuilder = new DifferentialFormatBuilder();
      }
    }// eo startBuilders

    @Override
    public void startIndexers(int indexerFlags, boolean exporting)
    {
      if((indexerFlags & 1) != 0)
      {
        assert m_valueFormatIndexer == null;
        m_valueFormatIndexer = new ValueFormatIndexer(exporting);
        getValueFormatSet().startIndexing(m_valueFormatIndexer);
      }
      if((indexerFlags & 2) != 0)
      {
        assert m_borderIndexer == null;
        m_borderIndexer = new BorderIndexer();
        getBorderSet().startIndexing(m_borderIndexer);
      }
      if((indexerFlags & 4) != 0)
      {
        assert m_fillIndexer == null;
        m_fillIndexer = new FillIndexer();
        getFillSet().startIndexing(m_fillIndexer);
      }
      if((indexerFlags & 8) != 0)
      {
        assert m_fontIndexer == null;
        m_fontIndexer = new FontIndexer(exporting);
        getFontSet().startIndexing(m_fontIndexer);
      }
      if((indexerFlags & 0x10) != 0)
      {
        assert m_validationRuleIndexer == null;
        m_validationRuleIndexer = new ValidationRuleIndexer();
      }
      if((indexerFlags & 0x20) != 0)
      {
        assert m_styleFormatIndexer == null;
        m_styleFormatIndexer = new StyleFormatIndexer();
        getStyleFormatMap().startIndexing(m_styleFormatIndexer);
      }
      if((indexerFlags & 0x40) != 0)
      {
        assert m_cellFormatIndexer == null;
        m_cellFormatIndexer = new CellFormatIndexer();
        getCellFormatSet().startIndexing(m_cellFormatIndexer);
      }

      if((indexerFlags & 0x80) != 0)
      {
        assert m_differentialFormatIndexer == null;
        m_differentialFormatIndexer = new DifferentialFormatIndexer();
        getDifferentialFormatSet().startIndexing(m_differentialFormatIndexer);
      }

      // All requested containers have their indexers attached before any index is built. The book
      // is marked as used in between.
      setUsed();

      if((indexerFlags & 1) != 0) m_valueFormatIndexer.buildIndexer();
      if((indexerFlags & 2) != 0) m_borderIndexer.buildIndexer();
      if((indexerFlags & 4) != 0) m_fillIndexer.buildIndexer();
      if((indexerFlags & 8) != 0) m_fontIndexer.buildIndexer();
      if((indexerFlags & 0x10) != 0) m_validationRuleIndexer.buildIndexer();
      if((indexerFlags & 0x20) != 0) m_styleFormatIndexer.buildIndexer();
      if((indexerFlags & 0x40) != 0) m_cellFormatIndexer.buildIndexer();
      if((indexerFlags & 0x80) != 0) m_differentialFormatIndexer.buildIndexer();
    }// eo startIndexers

    @Override
    public RWSetBuilder<RWValueFormat> getValueFormatBuilder()
    {
      assert m_valueFormatBuilder != null;
      return m_valueFormatBuilder;
    }

    @Override
    public RWValueFormat parseValueFormat(StringParser formatString, BasicLocaleInfo basicLocaleInfo)
    {
      ValueFormat valueFormat = new ValueFormat();
      if(!valueFormat.parse(StyleSheetImpl.this.m_book.getGroup(), formatString, null, basicLocaleInfo))
      {
        // Keep the original text of the format that could not be parsed.
        formatString.restart();
        valueFormat.m_cbBadFormat = new CharBuffer(formatString.toString());
      }

      return valueFormat.getRWValueFormat(this);
    }

    @Override
    public CharBuffer unparseValueFormat(RWValueFormat valueFormat, BasicLocaleInfo basicLocaleInfo)
    {
      CharBuffer formatSymbols = new CharBuffer();
      ValueFormat.fromRWValueFormat(valueFormat).unparse(getGroup(), basicLocaleInfo, formatSymbols);
      return formatSymbols;
    }

    @Override
    public RWSetIndexer<RWValueFormat> getValueFormatIndexer()
    {
      assert m_valueFormatIndexer != null;
      return m_valueFormatIndexer;
    }

    @Override
    public RWSetBuilder<RWBorder> getBorderBuilder()
    {
      assert m_borderBuilder != null;
      return m_borderBuilder;
    }

    @Override
    public RWSetIndexer<RWBorder> getBorderIndexer()
    {
      assert m_borderIndexer != null;
      return m_borderIndexer;
    }

    @Override
    public RWSetBuilder<RWFill> getFillBuilder()
    {
      assert m_fillBuilder != null;
      return m_fillBuilder;
    }

    @Override
    public RWSetIndexer<RWFill> getFillIndexer()
    {
      assert m_fillIndexer != null;
      return m_fillIndexer;
    }

    @Override
    public RWSetBuilder<RWFont> getFontBuilder()
    {
      assert m_fontBuilder != null;
      return m_fontBuilder;
    }

    @Override
    public RWSetIndexer<RWFont> getFontIndexer()
    {
      assert m_fontIndexer != null;
      return m_fontIndexer;
    }

    @Override
    public RWSetBuilder<RWValidationRule> getValidationRuleBuilder()
    {
      assert m_validationRuleBuilder != null;
      return m_validationRuleBuilder;
    }

    @Override
    public RWSetIndexer<RWValidationRule> getValidationRuleIndexer()
    {
      assert m_validationRuleIndexer != null;
      return m_validationRuleIndexer;
    }

    @Override
    public RWSetBuilder<RWFormat> getStyleFormatBuilder()
    {
      assert m_styleFormatBuilder != null;
      return m_styleFormatBuilder;
    }

    @Override
    public RWSetIndexer<RWFormat> getStyleFormatIndexer()
    {
      assert m_styleFormatIndexer != null;
      return m_styleFormatIndexer;
    }

    @Override
    public RWSetBuilder<RWFormat> getCellFormatBuilder()
    {
      assert(m_cellFormatBuilder != null);
      return m_cellFormatBuilder;
    }

    @Override
    public RWSetIndexer<RWFormat> getCellFormatIndexer()
    {
      assert m_cellFormatIndexer != null;
      return m_cellFormatIndexer;
    }

    @Override
    public RWSetBuilder<RWDifferentialFormat> getDifferentialFormatBuilder() {
      assert m_differentialFormatBuilder != null;
      return m_differentialFormatBuilder;
    }

    @Override
    public RWSetIndexer<RWDifferentialFormat> getDifferentialFormatIndexer() {
      assert m_differentialFormatIndexer != null;
      return m_differentialFormatIndexer;
    }

    @Override
    public PaletteSource getPaletteSource()
    {
      return (PaletteSource)getStyleSheetImpl();
    }

    @Override
    public void dispose()
    {
      // Every indexer still attached is detached. The validation rule indexer has no container to
      // detach from.
      if(m_valueFormatIndexer != null)
      {
        getValueFormatSet().stopIndexing(m_valueFormatIndexer);
        m_valueFormatIndexer = null;
      }
      if(m_borderIndexer != null)
      {
        getBorderSet().stopIndexing(m_borderIndexer);
        m_borderIndexer = null;
      }
      if(m_fillIndexer != null)
      {
        getFillSet().stopIndexing(m_fillIndexer);
        m_fillIndexer = null;
      }
      if(m_fontIndexer != null)
      {
        getFontSet().stopIndexing(m_fontIndexer);
        m_fontIndexer = null;
      }
      m_validationRuleIndexer = null;
      if(m_styleFormatIndexer != null)
      {
        getStyleFormatMap().stopIndexing(m_styleFormatIndexer);
        m_styleFormatIndexer = null;
      }
      if(m_cellFormatIndexer != null)
      {
        getCellFormatSet().stopIndexing(m_cellFormatIndexer);
        m_cellFormatIndexer = null;
      }

      if(m_differentialFormatIndexer != null) {
        getDifferentialFormatSet().stopIndexing(m_differentialFormatIndexer);
        m_differentialFormatIndexer = null;
      }

      // Clearing this makes the next getRWStyleSheet call create a fresh extension.
      m_rwStyleSheet = null;
    }

    @Override
    public RWTheme createTheme()
    {
        // As in onNewBook, a missing theme is replaced by the library's default theme.
        if(null == m_theme)
        {
            LibraryImpl themeLibrary = LibraryImpl.getLibrary(getGroup(), getGroup().getBasicLocaleInfo());
            m_theme = themeLibrary.getDefaultTheme();
        }

        return m_theme.getRWTheme(this);
    }

    @Override
    public RWBorder createBorder()
    {
      return new Border().getRWBorder(this);
    }

    @Override
    public RWPatternFill createPatternFill()
    {
      return new PatternFill(PatternImpl.NONE, null, null).getRWFill(this);
    }

    @Override
    public RWFont createFont()
    {
      return (new Font(getGroup())).getRWFont(this);
    }

    @Override
    public RWFormat createFormat()
    {
      return new Format().getRWFormat(this);
    }

    @Override
    public RWDifferentialFormat createDifferentialFormat()
    {
      return new DifferentialFormat().getRWDifferentialFormat(this);
    }

    @Override
    public RWValidationRule createValidationRule(int input)
    {
      return StyleSheetImpl.this.m_book.makeValidationRule(input).getRWValidationRule(this);
    }

    @Override
    public RWValidationRule getDefaultValidationRule()
    {
      ValidationRule defaultRule = StyleSheetImpl.this.m_book.getDefaultValidationRule();
      if(defaultRule == null)
      {
        // With no default rule on the book, rule 0 is made.
        defaultRule = StyleSheetImpl.this.m_book.makeValidationRule(0);
        return defaultRule.getRWValidationRule(this);
      }
      return defaultRule.getRWValidationRule(this);
    }

    @Override
    public RWStyle createStyle(String name)
    {
      return new StyleImpl(name).getRWStyle(this);
    }

    @Override
    public RWStyle createStyle(BuiltInStyleImpl builtInStyle)
    {
      return new StyleImpl(getGroup(), builtInStyle).getRWStyle(this);
    }

    @Override
    public RWStyle createStyle(BuiltInStyleImpl builtInStyle, int level)
    {
      return new StyleImpl(getGroup(), builtInStyle, level).getRWStyle(this);
    }

    @Override
    public RWFormat setStyle(int index, RWStyle style) throws InvalidFileException
    {
      return m_styleFormatBuilder.setStyle(index, style);
    }

    @Override
    public Collection<RWStyle> getStyles()
    {
      Iterator<RWFormat> formatIterator = m_styleFormatIndexer.iterator();
      ArrayList<RWStyle> styles = new ArrayList<RWStyle>();
      while(formatIterator.hasNext())
      {
        RWFormat format = formatIterator.next();
        if(format.getStyle() != null)
          styles.add(format.getStyle());
      }

      // Styles are returned in name order, ignoring case.
      styles.sort(new Comparator<RWStyle>()
      {
        @Override
        public int compare(RWStyle lhs, RWStyle rhs)
        {
          return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
      });

      return styles;
    }

    @Override
    public RWFormat getStyleFormat(RWStyle styleSetting)
    {
      return getStyleSheetImpl().m_styleFormats.get(StyleImpl.fromRWStyle(styleSetting)).getRWFormat(this);
    }

    @Override
    public void setUsed()
    {
      StyleSheetImpl.this.m_book.setUsed();
    }

    @Override
    public void setPaletteToLegacy()
    {
      mirrorPaletteMode(PaletteMode.LEGACY);
    }

    @Override
    public void setPaletteToThemed()
    {
      mirrorPaletteMode(PaletteMode.THEMED);
    }

    private void mirrorPaletteMode(PaletteMode paletteMode)
    {
        setPaletteMode(paletteMode);
        // Both modes reset the palette to its default RGBs.
        getPalette().setDefaultRGBs();
    }

    @Override
    public void setRGBPaletteValue(int index, int newRGBValue)
    {
      getPalette().setRGB(index, newRGBValue);
    }

    @Override
    public boolean isStandardPalette()
    {
      return getPalette().isStandardPalette();
    }

    @Override
    public boolean isThemedPalette()
    {
      return getPaletteMode().equals(PaletteMode.THEMED);
    }

    @Override
    public int getRGB(int index)
    {
      return getPalette().getRGB(index);
    }

    private class ValueFormatBuilder extends RWSetBuilderImpl<RWValueFormat>
    {
      private final boolean m_usingStandardValueFormats;

      ValueFormatBuilder(boolean usingStandardValueFormats)
      {
        m_usingStandardValueFormats = usingStandardValueFormats;
      }

      @Override
      public RWValueFormat get(int index)
      {
        // Indexes past the list end, or gaps left by padding, fall back to a standard value
        // format. That is the format with the same id when standard ids are used, otherwise the
        // General format at id 0.
        RWValueFormat result = (index < m_list.size()) ? m_list.get(index) : null;
        if(result == null)
        {
          ValueFormat format = StyleSheetImpl.this.m_book.getStyleSheetImpl().getStandardValueFormat(m_usingStandardValueFormats ? index : 0, m_reader);
          return format.getRWValueFormat(RWStyleSheetImpl.this);
        }
        return result;
      }

      @Override
      public RWValueFormat set(int index, RWValueFormat valueFormat)
      {
        // The list is padded with nulls so that ids read out of order can be set directly; get
        // treats the nulls as standard formats.
        while(m_list.size() <= index) { m_list.add(null); }

        // Remember: this can return a different format than the one passed in.
        valueFormat = StyleSheetImpl.this.m_book.
            getStyleSheetImpl().
            addValueFormat(m_usingStandardValueFormats ? index : -1,
                           ValueFormat.fromRWValueFormat(valueFormat),
                           m_reader).getRWValueFormat(RWStyleSheetImpl.this);
        m_list.set(index, valueFormat);
        return valueFormat;
      }

      @Override
      protected RWValueFormat addElementIfNew(RWValueFormat valueFormat)
      {
        throw new UnsupportedOperationException();
      }

      @Override
      public RWValueFormat add(RWValueFormat valueFormat)
      {
        valueFormat = StyleSheetImpl.this.m_book.
            getStyleSheetImpl().
            addValueFormat(-1, ValueFormat.fromRWValueFormat(valueFormat), m_reader).
            getRWValueFormat(RWStyleSheetImpl.this);
        m_list.add(valueFormat);
        return valueFormat;
      }


    } // eo num formats builder

    private class ValueFormatIndexer extends RWSetIndexerImpl<RWValueFormat>
    {
      private final boolean m_isBiffFormat;

      ValueFormatIndexer(boolean isBiffFormat)
      {
        m_isBiffFormat = isBiffFormat;
      }

      @Override
      public void buildIndexer()
      {
        // Standard formats whose ids are in the locale's write list come first. In BIFF mode all
        // of them are listed; otherwise only those whose cookie is still -1 at this point. This
        // test runs before the cookies below are assigned.
        int[] recentlyImportedFormatIndex = getWriteableStandardValueFormats(m_writer);

        for(int recId: recentlyImportedFormatIndex)
        {
          ValueFormat valueFormat = getStyleSheetImpl().getStandardValueFormat(recId);
          if(m_isBiffFormat || valueFormat.getCookie() == -1)
            m_iteratingList.add(valueFormat.getRWValueFormat(RWStyleSheetImpl.this));
        }

        // the standard formats keep their ids
        int allocated = 0;
        for (allocated = 0; allocated<getStyleSheetImpl().getStandardValueFormatCount(); allocated++)
        {
          // getStandardValueFormat creates any standard format still missing, so every id below
          // the count has a format and a cookie.
          ValueFormat format = getStyleSheetImpl().getStandardValueFormat(allocated);
          assert(getStyleSheetImpl().getValueFormatSet().containsRef(format));
          setCookie(format, allocated);
        }

        // write out all the other ones
        for(ValueFormat valueFormat : getStyleSheetImpl().getValueFormatSet())
          if(getCookie(valueFormat) < 0)
          {
            // Non-standard formats are numbered after all standard ids. For example, with 50
            // standard formats the first custom format gets id 50 and the next one 51.
            setCookie(valueFormat, allocated++);
            m_iteratingList.add(valueFormat.getRWValueFormat(RWStyleSheetImpl.this));
          }

        setIndexed(getStyleSheetImpl().getValueFormatSet(), true); // we have now indexed the format set
      }
    } // eo num formats indexer

    private class BorderBuilder extends RWSetBuilderImpl<RWBorder>
    {
      @Override
      protected RWBorder addElementIfNew(RWBorder border)
      {
        border = StyleSheetImpl.this.m_book.getStyleSheetImpl().addIfNew(Border.fromRWBorder(border)).getRWBorder(RWStyleSheetImpl.this);
        return border;
      }

    }

    private class BorderIndexer extends RWSetIndexerImpl<RWBorder>
    {
      @Override
      public void buildIndexer()
      {
        // We overload the set class to give us the sparse compacting iterator.
        indexSparsely(getBorderSet());
        Iterator<Border> borders = sparseIterator(getBorderSet());

        while(borders.hasNext())
        {
          Border border = borders.next();
          m_iteratingList.add(border.getRWBorder(RWStyleSheetImpl.this));
        }
        setIndexed(getBorderSet(), true);
      }
    }

    private class FillBuilder extends RWSetBuilderImpl<RWFill>
    {
      @Override
      protected RWFill addElementIfNew(RWFill fill)
      {
        fill = StyleSheetImpl.this.m_book.getStyleSheetImpl().addIfNew(Fill.fromRWFill(fill)).getRWFill(RWStyleSheetImpl.this);
        return fill;
      }
    }

    private class FillIndexer extends RWSetIndexerImpl<RWFill>
    {
      @Override
      public void buildIndexer()
      {
        // Add in builtin empty and gray 12.5.
        Fill emptyFill = getStyleSheetImpl().addIfNew(m_emptyFill);
        Fill gray125Fill = getStyleSheetImpl().addIfNew(m_builtinGray125Fill);

        // Fill ids 0 and 1 are fixed to the empty fill and the built-in gray 12.5% fill. Both were
        // added to the set just above, so they exist even when no format uses them.
        m_iteratingList.clear();
        setCookie(emptyFill, 0);
        m_iteratingList.add(emptyFill.getRWFill(RWStyleSheetImpl.this));
        setCookie(gray125Fill, 1);
        m_iteratingList.add(gray125Fill.getRWFill(RWStyleSheetImpl.this));

        // Sparse ids for the remaining fills start at 2, after the two fixed entries.
        indexSparsely(getFillSet(), m_iteratingList.size());
        Iterator<Fill> fillIterator = sparseIterator(getFillSet());
        while(fillIterator.hasNext())
        {
          Fill fill = fillIterator.next();
          // This is an equality test, not an identity test. Any set member equal to one of the
          // fixed fills is already listed at 0 or 1 and is skipped.
          if(!m_emptyFill.equals(fill) && !m_builtinGray125Fill.equals(fill))
          {
            m_iteratingList.add(fill.getRWFill(RWStyleSheetImpl.this));
          }
        }
        setIndexed(getFillSet(), true);
      }
    }

    private class FontBuilder extends RWSetBuilderImpl<RWFont>
    {
      private final boolean m_usingBiffFonts;

      FontBuilder(boolean usingBiffFonts)
      {
        m_usingBiffFonts = usingBiffFonts;
      }

      @Override
      public RWFont get(int index)
      {
        RWFont result = (index < m_list.size()) ? m_list.get(index) : null;

        // BIFF has a default set of fonts which must be created via a defined method.
        if(m_usingBiffFonts && result == null)
        {
          // An index with no font read gets a locale sans-serif font. It is stored through set so
          // that it takes the same default, outline or shared slot as a font read from the file.
          result = Font.getLocalSansSerif(new Font(StyleSheetImpl.this.m_book.getGroup()),
                                          StyleSheetImpl.this.m_book.getGroup(),
                                          200,
                                          index == 4,
                                          false).getRWFont(RWStyleSheetImpl.this);
          result = set(index, result);
        }

        return result;
      }

      @Override
      public RWFont set(int index, RWFont font)
      {
        if(m_usingBiffFonts)
        {
          while(m_list.size() <= index)
          {
            m_list.add(null);
          }

          Font setFont;
          // The slot decides how the font is registered. Slot 0 replaces the sheet's default font,
          // and slots 1 to 3 overwrite the outline font of that level in place. Any other slot
          // goes into the shared set, where an equal existing font is returned instead.
          if(index == 0)
          {
            // Font number 0 is always the default font.
            setFont = addDefaultFont(Font.fromRWFont(font), m_reader);
          }
          else if(index <= 3)
          {
            // Fonts 1 to 3 are the outline fonts.
            setFont = addOutlineFont(index, Font.fromRWFont(font), m_reader);
          }
          else
          {
            // Treat the others like normal fonts
            setFont = getStyleSheetImpl().addIfNew(Font.fromRWFont(font));
          }

          // The stored and returned font can be a different object from the argument, because the
          // sheet hands back its own instance.
          m_list.set(index, setFont.getRWFont(RWStyleSheetImpl.this));
          return setFont.getRWFont(RWStyleSheetImpl.this);
        }

        return super.set(index, font);
      }

      @Override
      public RWFont add(RWFont font)
      {
        // Slot 4 is reserved in the BIFF font list, so once default font 0 and outline fonts 1 to
        // 3 are in place, a null is inserted and the next added font lands at index 5.
        if(m_usingBiffFonts && m_list.size() == 4)
        {
          // Placeholder for where the font #4 would be if it was an ordered list.
          m_list.add(null);
        }

        return super.add(font);
      }

      @Override
      protected RWFont addElementIfNew(RWFont font)
      {
        // A font read without a name, which a file may leave out, takes the default font's name.
        // That name may come from the theme, which the reader makes after the styles otherwise.
        if(font.getName() == null)
        {
          createTheme();
          font.setName(getDefaultFont().getName());
        }
        return getStyleSheetImpl().addIfNew(Font.fromRWFont(font)).getRWFont(RWStyleSheetImpl.this);
      }

      @Override
      public RWFont getForReplacement(int index)
      {
        // A clone is returned, so edits for replacement never change the font shared in the set.
        return Font.fromRWFont(get(index)).clone(null).getRWFont(RWStyleSheetImpl.this);
      }
    }

    private class FontIndexer extends RWSetIndexerImpl<RWFont>
    {
      private final boolean m_usingBiffFonts;

      FontIndexer(boolean usingBiffFonts)
      {
        m_usingBiffFonts = usingBiffFonts;
      }

      @Override
      public void buildIndexer()
      {
        ShareableSet<Font> fontSet = getFontSet();

        m_iteratingList.clear();
        m_iteratingList.ensureCapacity(fontSet.size());

        // BIFF needs special handling since there are specific spots for the special fonts.
        if(m_usingBiffFonts)
        {
          // In BIFF order the default font takes cookie 0 and the outline fonts of levels 1 to 3
          // take cookies 1 to 3. Fonts given a cookie here are skipped by the cookie < 0 test in
          // the loop below.
          setCookie(getDefaultFont(), m_iteratingList.size());
          m_iteratingList.add(getDefaultFont().getRWFont(RWStyleSheetImpl.this));

          for(int i = 1; i <=3; ++i)
          {
            OutlineFont font = getOutlineFont(i);
            setCookie(font, m_iteratingList.size());
            m_iteratingList.add(font.getRWFont(RWStyleSheetImpl.this));
          }

          // The null at slot 4 keeps the later font ids in step with the builder, which reserves
          // the same slot on import. The BIFF iterator below skips it again.
          m_iteratingList.add(null); // Font #4 always skipped

          for(Font font : getFontSet())
          {
            if(getCookie(font) < 0)
            {
              setCookie(font, m_iteratingList.size());
              m_iteratingList.add(font.getRWFont(RWStyleSheetImpl.this));
            }
          }
        }
        else
        {
          // Outside BIFF only the default font has a fixed position, index 0. Sparse indexing then
          // numbers the rest of the set from 1.
          setCookie(getDefaultFont(), m_iteratingList.size());
          m_iteratingList.add(getDefaultFont().getRWFont(RWStyleSheetImpl.this));

          // We overload the set class to give us the sparse compacting iterator.
          indexSparsely(getFontSet(), m_iteratingList.size());
          Iterator<Font> fontIterator = sparseIterator(getFontSet());

          while(fontIterator.hasNext())
          {
            Font font = fontIterator.next();
            // This is an identity test. The default font is already at index 0 and must not be
            // listed a second time.
            if(font != getDefaultFont())
            {
              m_iteratingList.add(font.getRWFont(RWStyleSheetImpl.this));
            }
          }
        }

        setIndexed(getFontSet(), true);
      }

      @Override
      public Iterator<RWFont> iterator()
      {
        if(m_usingBiffFonts)
        {
          assert getFontSet().getIndexer() == this;
          return new Collections.ReadOnlyIterator<RWFont>(m_iteratingList.iterator()) {
            private int m_index = 0;
            @Override
            public RWFont next()
            {
              RWFont font = super.next();

              // Skip the placeholder at position 4, if there is one.
              if(++m_index == 4 && super.hasNext())
              {
                // m_index reaches 4 after fonts 0 to 3 have been returned, so the element dropped
                // here is the null at slot 4. The hasNext test stops a list of exactly four fonts
                // from throwing.
                super.next();
              }
              return font;
            }
          };
        }
        else
        {
          return super.iterator();
        }
      }
    }

    private class ValidationRuleBuilder implements RWSetBuilder<RWValidationRule>
    {
      @Override
      public RWValidationRule get(int index)
      {
        return StyleSheetImpl.this.m_book.makeValidationRule(index).getRWValidationRule(RWStyleSheetImpl.this);
      }

      @Override
      public RWValidationRule set(int index, RWValidationRule obj)
      {
        // The rule is not stored. It must already be the book's rule at that index.
        assert(StyleSheetImpl.this.m_book.getValidationRule(index) == ValidationRule.fromRWValidationRule(obj));
        return obj;
      }

      @Override
      public RWValidationRule add(RWValidationRule rwValidationRule)
      {
        throw new UnsupportedOperationException();
      }

      @Override
      public RWValidationRule getForReplacement(int index)
      {
        throw new UnsupportedOperationException();
      }

      @Override
      public RWValidationRule replace(int index, RWValidationRule obj)
      {
        throw new UnsupportedOperationException();
      }

      @Override
      public void finishedBuilding()
      {
      }
    }

    private class ValidationRuleIndexer implements RWSetIndexer<RWValidationRule>
    {
      public void buildIndexer()
      {
        StyleSheetImpl.this.m_book.m_validationRules.setNewIndexToIdentity();
      }

      @Override
      public Iterator<RWValidationRule> iterator()
      {
        return new Iterator<RWValidationRule>()
                  {
                    private Iterator<ValidationRule> m_iterator =
                        StyleSheetImpl.this.m_book.m_validationRules.iterator();

                    @Override
                    public boolean hasNext()
                    {
                      return m_iterator.hasNext();
                    }

                    @Override
                    public RWValidationRule next()
                    {
                      ValidationRule nextRule = m_iterator.next();
                      // Null entries in the rule list stay null.
                      return nextRule == null ? null : nextRule.getRWValidationRule(RWStyleSheetImpl.this);
                    }

                    @Override
                    public void remove()
                    {
                      m_iterator.remove();
                    }
                  };
      }

      @Override
      public int getSize()
      {
        return StyleSheetImpl.this.m_book.m_validationRules.getSize();
      }

    } // eo ValidationRuleIndexer

    private class StyleFormatBuilder extends RWSetBuilderImpl<RWFormat>
    {
      private boolean m_isFinished = false;

      @Override
      public RWFormat get(int index)
      {
        // Any get finishes the style formats first; after that, set and setStyle are rejected. A
        // slot with no format falls back to slot 0, the normal style's format, which must be
        // present.
        finishStyleFormats();
        RWFormat format = super.get(index);

        if(format == null)
        {
          // If got to this point, means the format was not set for it, so return the normal one.
          format = m_list.get(0);
        }

        return format;
      }

      /**
       * Sets the style of the style format at the given index.  Must be
       * called before the style formats are finished.
       *
       * @param index the style's internal index
       * @param style the style to set
       * @return the format object corresponding to the style, or null
       * @throws InvalidFileException thrown if the style formats are already finished
       */
      public RWFormat setStyle(int index, RWStyle style) throws InvalidFileException
      {
        if(m_isFinished)
        {
          throw new InvalidFileException();
        }

        if(index == 0 && style.getBuiltInStyle() != BuiltInStyleImpl.NORMAL)
        {
          // the format at index 0 belongs to the normal style only.
          return null;
        }

        // Something has already been set for it, update it.
        RWFormat format = (index < 0 || index >= m_list.size()) ? null : m_list.get(index);

        // An index out of range or not yet set leaves everything unchanged and returns null.
        if(format != null)
        {
          format.setStyle(style);

          if(style.getBuiltInStyle() == BuiltInStyleImpl.NORMAL)
          {
            // The font of the normal style is the default font.
            StyleSheetImpl.this.m_defaultFont = Font.fromRWFont(format.getFont());
          }
          else
          {
            // All styles inherit from normal.
            format.setParentFormat(StyleSheetImpl.this.m_book.getStyleSheetImpl().getNormalStyleFormat().getRWFormat(RWStyleSheetImpl.this));
          }
        }
        return format;
      }

      @Override
      public RWFormat set(int index, RWFormat format)
      {
        assert(m_isFinished == false) : "You can't add any more styles after you have started getting styles.";
        return super.set(index, format);
      }

      @Override
      protected RWFormat addElementIfNew(RWFormat format)
      {
        // Don't care because styles are not indexed.
        return format;
      }

      void finishStyleFormats()
      {
        if(!m_isFinished)
        {
          // Now all the styles have been set; put the formats into the style format map.
          ShareableMap<StyleImpl, Format> styleFormats = StyleSheetImpl.this.m_book.getStyleSheetImpl().getStyleFormatMap();
          for (int i = 0; i < m_list.size(); ++i)
          {
            RWFormat format = m_list.get(i);
            if(format == null) continue;

            // A format read without a style gets a generated name from its slot, for example "_7"
            // for slot 7, and is parented to the normal style like any other non-normal style.
            if(format.getStyle() == null)
            {
              // No style was set for this format, so give it a generated one.
              format.setStyle(new StyleImpl("_" + i).getRWStyle(RWStyleSheetImpl.this));
              format.setParentFormat(StyleSheetImpl.this.m_book.getStyleSheetImpl().getNormalStyleFormat().getRWFormat(RWStyleSheetImpl.this));
            }

            // The list slot is replaced by the instance the map now holds, so later gets return
            // the shared format.
            m_list.set(i, styleFormats.putValue(Format.fromRWFormat(format)).getRWFormat(RWStyleSheetImpl.this));
          }

          m_isFinished = true;
        }
      }

      @Override
      public void finishedBuilding()
      {
        finishStyleFormats();
        super.finishedBuilding();
      }

    } // eo StyleFormats builder

    private class StyleFormatIndexer extends RWSetIndexerImpl<RWFormat>
    {
      void stopIndexing()
      {
        getStyleFormatMap().stopIndexing(this);
      }

      @Override
      protected < C extends IndexedContainer<C, E>, E extends AbstractIndexable<E> >
      void startIndexing(C indexedContainer)
      {
        assert(indexedContainer == getStyleFormatMap());
        super.startIndexing(indexedContainer);
      }

      @Override
      protected < C extends IndexedContainer<C, E>, E extends AbstractIndexable<E> >
      void stopIndexing(C indexedContainer)
      {
        // The iterating list is cleared when indexing stops, so later getFormat calls find nothing
        // stale.
        m_iteratingList.clear();
        super.stopIndexing(indexedContainer);
      }

      public RWFormat getFormat(int index)
      {
        assert(getStyleFormatMap().getIndexer() == this);
        return m_iteratingList.get(index);
      }

      @Override
      public void buildIndexer()
      {
        ShareableMap<StyleImpl, Format> styleFormats = getStyleFormatMap();

        m_iteratingList.clear();
        m_iteratingList.ensureCapacity(styleFormats.size());

        // We overload the set class to give us the sparse compacting iterator.
        indexSparsely(getStyleFormatMap());
        Iterator<Format> formatIterator = sparseIterator(getStyleFormatMap());
        while(formatIterator.hasNext())
        {
          Format format = formatIterator.next();
          m_iteratingList.add(format.getRWFormat(RWStyleSheetImpl.this));
        }

        setIndexed(styleFormats, true);
      }
    } // eo class StyleFormatIndexer

    private class CellFormatBuilder extends RWSetBuilderImpl<RWFormat>
    {
      private final StyleFormatBuilder m_styleFormatBuilder;
      private final ArrayList<Integer> m_parentList = new ArrayList<Integer>();
      private boolean m_isFinished = false;

      CellFormatBuilder(StyleFormatBuilder styleFormatBuilder)
      {
        m_styleFormatBuilder = styleFormatBuilder;
      }

      @Override
      public RWFormat get(int index)
      {
        // As with styles, the first get finishes the cell formats. Unset slots fall back to the
        // format at slot 0.
        finishCellFormats();

        RWFormat format = super.get(index);

        if(format == null)
        {
          // If got to this point, means the format was not set for it, so return the normal one.
          format = m_list.get(0);
        }

        return format;
      }

      @Override
      public RWFormat set(int index, RWFormat cellFormat)
      {
        assert(m_isFinished == false) : "You can't add any more styles after you have started getting styles.";
        assert(m_list.size() == m_parentList.size());

        // m_list and m_parentList are kept the same length. Padded slots get parent index 0 and
        // are skipped later because their format is null.
        while(m_list.size() <= index)
        {
          m_list.add(null);
          m_parentList.add(0);
        }

        // A cell format has no style.
        assert(cellFormat.getStyle() == null);

        m_list.set(index, cellFormat);

        // Save off the parent format index.
        m_parentList.set(index, cellFormat.getParentFormatIndex());
        return cellFormat;
      }

      @Override
      public RWFormat add(RWFormat cellFormat)
      {
        return set(m_list.size(), cellFormat);
      }

      @Override
      protected RWFormat addElementIfNew(RWFormat formatObj)
      {
        throw new UnsupportedOperationException();
      }

      void finishCellFormats()
      {
        if(!m_isFinished)
        {
          ShareableSet<Format> cellFormats = getCellFormatSet();

          assert(m_list.size() == m_parentList.size());

          for (int i = 0; i < m_list.size(); ++i)
          {
            RWFormat format = m_list.get(i);
            if(format == null) continue;

            // Parents are resolved only when building finishes, because style formats may still be
            // arriving until then. Calling get on the style builder also finishes the style
            // formats.
            format.setParentFormat(m_styleFormatBuilder.get(m_parentList.get(i)));

            m_list.set(i, cellFormats.addIfNew(Format.fromRWFormat(format)).getRWFormat(RWStyleSheetImpl.this));
          }

          // Check and make sure everything set up OK.
          assert(getStyleSheetImpl().assertValid());

          m_isFinished = true;
        }
      }

      @Override
      public void finishedBuilding()
      {
        finishCellFormats();
        super.finishedBuilding();
      }

    }

    private class CellFormatIndexer extends RWSetIndexerImpl<RWFormat>
    {
      void stopIndexing()
      {
        getCellFormatSet().stopIndexing(this);
      }

      @Override
      protected < C extends IndexedContainer<C, E>, E extends AbstractIndexable<E> >
      void startIndexing(C indexedContainer)
      {
        assert(indexedContainer == getCellFormatSet());
        super.startIndexing(indexedContainer);
      }

      @Override
      protected < C extends IndexedContainer<C, E>, E extends AbstractIndexable<E> >
      void stopIndexing(C indexedContainer)
      {
        m_iteratingList.clear();
        super.stopIndexing(indexedContainer);
      }

      public RWFormat getFormat(int index)
      {
        assert(getCellFormatSet().getIndexer() == this);
        return m_iteratingList.get(index);
      }

      @Override
      public void buildIndexer()
      {
        ShareableSet<Format> cellFormats = getCellFormatSet();

        m_iteratingList.clear();
        m_iteratingList.ensureCapacity(cellFormats.size());

        // We overload the set class to give us the sparse compacting iterator.
        indexSparsely(getCellFormatSet());
        Iterator<Format> formatIterator = sparseIterator(getCellFormatSet());
        while(formatIterator.hasNext())
        {
          Format format = formatIterator.next();
          m_iteratingList.add(format.getRWFormat(RWStyleSheetImpl.this));
        }
        setIndexed(cellFormats, true);
      }

    }

    private class DifferentialFormatBuilder extends RWSetBuilderImpl<RWDifferentialFormat>
    {
      @Override
      protected RWDifferentialFormat addElementIfNew(RWDifferentialFormat rwDifferentialFormat)
      {
        return StyleSheetImpl.this.m_book.getStyleSheetImpl().addIfNew(DifferentialFormat.fromRWDifferentialFormat(rwDifferentialFormat)).getRWDifferentialFormat(RWStyleSheetImpl.this);
      }
    }

    private class DifferentialFormatIndexer extends RWSetIndexerImpl<RWDifferentialFormat>
    {
      @Override
      public void buildIndexer()
      {
        indexSparsely(getDifferentialFormatSet(), m_iteratingList.size());
        Iterator<DifferentialFormat> formatIterator = sparseIterator(getDifferentialFormatSet());
        while(formatIterator.hasNext())
        {
          DifferentialFormat format = formatIterator.next();
          m_iteratingList.add(format.getRWDifferentialFormat(RWStyleSheetImpl.this));
        }
        setIndexed(getDifferentialFormatSet(), true);
      }
    }
  }
}
