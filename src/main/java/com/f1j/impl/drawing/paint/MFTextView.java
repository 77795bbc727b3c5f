/*
 * Lays out, draws and measures a block of styled text inside a box: horizontal, stacked top to
 * bottom, turned by 90 degrees, or rotated by any angle. The public entry points are draw,
 * getWidth/getHeight, the drawText overloads and textOut. Each first tries a one-line fast path,
 * chosen by the canDoNormal checks and handled by drawNormal and calcNormal. Otherwise it installs
 * a model and goes through getExtent and relayout, which split the text into LineItem records that
 * drawHorz, drawTop2Bottom, drawVert and drawRotated render. Layout is cached: hasChanged compares
 * the dirty flags, the resolution and the box size, and the packed extent in m_size is reused
 * until one of them changes. Measuring and font calls go to the dc argument when it is non-null
 * and to m_textLayout otherwise, and sizes travel as longs packing two ints through makeLong,
 * getHighInt and getLowInt.
 */
package com.f1j.impl.drawing.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.Rect;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.Obj;

/**
 * Layout results live in instance fields (m_lines, m_size, the angle values) and each relayout
 * overwrites them, so every draw or query reads what the last layout left there.
 */
class MFTextView
{
   /**
    * Bit flags OR-ed into m_dirtyFlags by setDirty; any nonzero value makes hasChanged report a
    * change, so relayout runs and then clears them all. Callers in this class pass 255 or 0xFFFF
    * to mark everything at once.
    */
   public static final int  eTextDirty              = 1;
   public static final int  eHorzAlignDirty         = 2;
   public static final int  eVertAlignDirty         = 4;
   public static final int  eOrientationDirty       = 8;
   public static final int  eWordWrapDirty          = 16;
   public static final int  eFontDirty              = 32;
   public static final int  eTopLineAdjustmentDirty = 64;
   public static final int  eReadingOrderDirty      = 128;
   public static final int  eEllipsesDirty          = 256;

   /**
    * Model read by every layout and drawing step; relayout resets it to m_baseModel, and the model
    * drawText installs a caller's model here for the length of one call only.
    */
   MFText                   m_model;
   /**
    * Model given to the constructor or installed by drawText; relayout copies it into m_model
    * before laying out, and clear and drawText set it back to null.
    */
   MFText                   m_baseModel;
   MFText                   m_finalModel;
   /**
    * Measuring backend used when a null dc is passed; setFont and the width, height, ascent and
    * resolution helpers fall back to it.
    */
   private TextLayout       m_textLayout;
   private TextLayoutInfo   m_textLayoutInfo      = null;
   /**
    * Per-character flag array returned by TextLayoutInfo and handed back to it on each call so the
    * same array may be filled again; index i holds the bits for character i, and entry 0 also
    * carries the text-wide bits that relayout reads.
    */
   private int[]            m_textLayoutInfoArray = null;
   /**
    * Packed extent from the last getExtent, height high and width low; -1 means not measured yet,
    * and getEllipseText resets it to -1 before each trial text so the next query lays out again.
    */
   private long             m_size                = -1;
   /**
    * Angle with its sine, cosine and tangent; the rotated branch of getExtent sets them from the
    * absolute angle, and drawRotated and drawRotatedLine use them to step along a slanted line.
    */
   private double           m_sine, m_cosine, m_tangent, m_radians;
   private MFText           m_tmpModel;
   /**
    * Horizontal and vertical resolution at the last relayout; hasChanged compares the current
    * values against these.
    */
   private int              m_pixelsX, m_pixelsY;
   /**
    * Box size used by the last relayout, already swapped for 90 degree text; hasChanged compares
    * wrapped text against it.
    */
   private int              m_width, m_height;
   /**
    * Available line length of the last layout; drawRotatedLine computes justification steps
    * against it.
    */
   private int              m_layoutWidth;
   /**
    * Pending change bits from the eXxxDirty set; zero means the cached layout is still current
    * unless the box or resolution changed.
    */
   private int              m_dirtyFlags;
   /**
    * Count of lines filled in m_lines; relayout resets it to zero and shrinkLines trims the array
    * to this length.
    */
   private int              m_numLines;
   /**
    * Sum of the line thicknesses found by getExtent; the model drawText returns it in the high
    * half of its result.
    */
   private int              m_actualLineHeight;
   /**
    * Offset of the text inside a rotated box, set by getExtent and returned in the low half of
    * drawText's result; zero outside the rotated branch.
    */
   private int              m_offset;
   /**
    * Lines of the last layout. After relayout its length equals m_numLines, and the next layout
    * reuses the LineItem objects still in it through getLine.
    */
   private LineItem[]       m_lines;
   /**
    * Set from the UI locale family: Far East reverses column order in drawTop2Bottom and rotates
    * some glyphs, Middle East maps orientation type 1 to 4 and angle 91 to 90.
    */
   private boolean          m_isFarEast;
   private boolean          m_isMiddleEast;
   /**
    * Digit substitution mode from the paint group, 2 when none is given; the constructor only
    * turns substitution on for one masked locale value.
    */
   short                    m_digitSubstitution;
   boolean                  m_isDigitSubstitution;
   char                     m_thousandsChar;
   char                     m_decimalChar;
   int                      m_lcidUI;

   /**
    * Builds a view that measures through textLayout, so the helpers that take a dc can be called
    * with null; the model arrives later, for instance through drawText.
    */
   MFTextView( TextLayout textLayout, Group paintGroup )
   {
      this( paintGroup );
      m_textLayout = textLayout;
   }

   /**
    * Builds a view bound to one model, which stays as the base model until clear is called.
    */
   public MFTextView( MFText model, Group paintGroup )
   {
      this( paintGroup );
      m_baseModel = model;
      m_model = m_baseModel;
   }

   /**
    * Starts with dirty flags set so the first query always lays out, and reads the separators,
    * digit substitution mode and locale family either from the paint group or, when it is null,
    * from the default UI locale.
    */
   public MFTextView( Group paintGroup )
   {
      BasicLocaleInfo basicLocaleInfo;

      // Reading order only counts as dirty when bidirectional text is enabled; the word wrap, font
      // and ellipsis bits start clear, which makes no difference since any set bit already forces
      // a layout.
      if ( Obj.isBiDirectionalText() )
      {
         m_dirtyFlags = eTextDirty | eHorzAlignDirty | eVertAlignDirty | eOrientationDirty
                        | eTopLineAdjustmentDirty | eReadingOrderDirty;
      }
      else
      {
         m_dirtyFlags = eTextDirty | eHorzAlignDirty | eVertAlignDirty | eOrientationDirty
                        | eTopLineAdjustmentDirty;
      }

      m_baseModel = null;
      m_model = null;

      // Without a paint group the digit substitution mode is 2 and the locale info comes from the
      // default UI locale.
      if ( paintGroup == null )
      {
         m_digitSubstitution = 2;
         m_lcidUI = Locale.getDefault();
         basicLocaleInfo = Locale.getBasicLocaleInfo( null, m_lcidUI );
      }
      else
      {
         m_digitSubstitution = paintGroup.getDigitSubstitution();
         m_lcidUI = paintGroup.getUILocale();
         basicLocaleInfo = paintGroup.getBasicLocaleInfo();
      }

      // Only the two separator characters are kept from the locale info.
      m_thousandsChar = basicLocaleInfo.m_ctThousandsSeparator.m_ch;
      m_decimalChar = basicLocaleInfo.m_ctDecimalSeparator.m_ch;

      // Substitution is on only when the low 11 bits of the UI locale equal 50 and the mode is
      // nonzero; this also decides which characters canDoNormal rejects, since digits then block
      // the fast path.
      switch ( m_lcidUI & 0x07FF )
      {
      case 50:
         m_isDigitSubstitution = m_digitSubstitution != 0;
         break;

      default:
         m_isDigitSubstitution = false;
         break;
      }

      // locale families: 3 is Far East, 4 is Middle East
      m_isFarEast = Locale.getFamily( m_lcidUI ) == 3;
      m_isMiddleEast = Locale.getFamily( m_lcidUI ) == 4;
   }

   /**
    * Flags accumulate by OR and only relayout clears them, so a change recorded here survives any
    * number of queries until the next layout.
    */
   public void setDirty( int dirtyFlags )
   {
      m_dirtyFlags |= dirtyFlags;
   }

   /**
    * Detaches the model; m_lines, m_size and the cached metrics are left as they were.
    */
   public void clear()
   {
      m_baseModel = null;
      m_model = null;
   }

   private CharBuffer getCharBuffer()
   {
      return m_model.getCharBuffer();
   }

   private Font getFont( int i )
   {
      return m_model.getFont( i );
   }

   /**
    * Font of the run that contains iPos, found through the model's run start positions.
    */
   private Font getFontForPos( int iPos )
   {
      return getFont( m_model.findFontForPos( iPos ) );
   }

   /**
    * Sets f through dc when it is non-null, else through m_textLayout; with neither nothing
    * happens. The two-argument dc.setFont is used only when dc reports scale 100 and a font
    * resolution equal to getLogPixelsY; otherwise the scale and resolution are passed along with
    * the font.
    */
   private void setFont( DC dc, Font f )
   {
      if ( dc != null )
      {
         if ( dc.getFontScale() == 100 && dc.getFontRes() == dc.getLogPixelsY() )
         {
            dc.setFont( f );
         }
         else
         {
            dc.setFont( f, dc.getFontScale(), dc.getFontRes() );
         }
      }
      else if ( m_textLayout != null )
      {
         m_textLayout.setFont( f, null, m_textLayout.getFontScale(), m_textLayout.getFontRes() );
      }
   }

   private void setFontForPos( DC dc, int iPos )
   {
      setFont( dc, getFontForPos( iPos ) );
   }

   /**
    * Packs two ints into one long, high first: makeLong(18, 75) gives a value whose getHighInt is
    * 18 and getLowInt is 75. Line extents put the thickness high and the length along the line
    * low; getExtent puts height high and width low.
    */
   private long makeLong( int ivalueHigh, int ivalueLow )
   {
      return ((long) ivalueHigh) << 32 | (ivalueLow);
   }

   /**
    * getHighInt takes the top 32 bits and getLowInt the bottom 32 bits, undoing makeLong for a
    * non-negative low value.
    */
   private int getHighInt( long lvalue )
   {
      return (int) (lvalue >> 32);
   }

   private int getLowInt( long lvalue )
   {
      return (int) (lvalue);
   }

   // Returns the end of the next word (high) and the start of the word after it (low).
   private long getNextWordBreak( CharBuffer pchText, int iStart, int[] piWordType )
   {
      // bLastSign starts true so the first character is always taken; after that the word stops
      // before a character lacking bit 0x40000 when the previous character lacked bit 0x20000.
      boolean bLastSign = true;
      int iEnd = iStart;
      int i = iStart;

      while ( i < pchText.length() )
      {
         // A CR or LF ends the word and is consumed together with an LF or CR right after it, so
         // CR LF and LF CR count as one break. iEnd steps back before the break, except when the
         // break is the first character, where it stays on it; in "ab\r\ncd" from 0, with a and b
         // taken as one word, the result is end 1 and next start 4.
         if ( pchText.charAt( i ) == '\r' )
         {
            iEnd = i > iStart ? i - 1 : iStart;
            ++i;
            if ( i < pchText.length() && pchText.charAt( i ) == '\n' )
            {
               ++i;
            }
            break;
         }
         else if ( pchText.charAt( i ) == '\n' )
         {
            iEnd = i > iStart ? i - 1 : iStart;
            ++i;
            if ( i < pchText.length() && pchText.charAt( i ) == '\r' )
            {
               ++i;
            }
            break;
         }

         if ( bLastSign == false && (piWordType[i] & 0x40000) == 0 )
         {
            break;
         }
         // 0x100000 marks a space: it does not extend the word end
         if ( (piWordType[i] & 0x100000) == 0 )
         {
            iEnd = i;
         }
         bLastSign = (piWordType[i] & 0x20000) != 0;
         ++i;
      }
      // Characters flagged 0x100000 move the next start but not the end: if "ab  cd" gives a word
      // "ab" followed by two flagged spaces, the result is end 1 and next start 4.
      return makeLong( iEnd, i );
   }

   /**
    * Line spacing from the model style, 0 without a model; the ascent and height helpers add it to
    * the font metrics.
    */
   public int getInterLineSpacing()
   {
      return m_model == null ? 0 : m_model.getStyle().getInterLineSpacing();
   }

   /**
    * Ascent of the current font plus line spacing. With a dc, dc.getLeading() is added when no
    * spacing is set and otherwise the spacing through dc.twips2DeviceY; without a dc the spacing
    * is divided by 20 and rounded half up, so 50 adds 3.
    */
   private int getTextAscent( DC dc )
   {
      int iSpacing = getInterLineSpacing();

      if ( dc != null )
      {
         int iAscent = dc.getTextAscent();

         if ( iSpacing == 0 )
         {
            iAscent += dc.getLeading();
         }
         else
         {
            iAscent += dc.twips2DeviceY( iSpacing );
         }
         return (iAscent);
      }
      else
      {
         int ascent = m_textLayout.getTextAscent();

         if ( iSpacing != 0 )
         {
            ascent += (int) ((iSpacing / 20.0) + 0.5);
         }

         return ascent;
      }
   }

   /**
    * Largest ascent over the font spans of iStart..iEnd. The first span is measured at iStart,
    * then the loop measures at iStart+1 and jumps past the end of each span found with getEnd, so
    * a range in one font costs at most two measurements.
    */
   private int getMaxAscent( DC dc, int iStart, int iEnd )
   {
      setFontForPos( dc, iStart );
      int iMaxAscent = getTextAscent( dc );

      ++iStart;
      while ( iStart <= iEnd )
      {
         int iNextEnd = Math.min( iEnd, getEnd( iStart ) );

         setFontForPos( dc, iStart );
         iMaxAscent = getTextAscent( dc ) > iMaxAscent ? getTextAscent( dc ) : iMaxAscent;
         iStart = iNextEnd + 1;
      }
      return (iMaxAscent);
   }

   /**
    * Finishes a layout: trims m_lines to m_numLines, counts the characters flagged 0x100000 on
    * each line and stores each line's largest ascent. A null piWordType means the text was empty
    * and the line array is dropped.
    */
   private void shrinkLines( DC dc, int[] piWordType )
   {
      if ( piWordType == null )
      // for empty text we remove the array
      {
         for ( int i = 0; i < m_lines.length; i++ )
         {
            m_lines[i] = null;
         }
         m_lines = null;
      }
      else
      {
         if ( m_numLines != m_lines.length )
         {
            // Initialise a new array of the correct length and copy the elements
            // from the old array
            LineItem[] pNewVec = new LineItem[m_numLines];
            System.arraycopy( m_lines, 0, pNewVec, 0, m_numLines );

            for ( int i = 0; i < m_lines.length; i++ )
            {
               m_lines[i] = null;
            }
            m_lines = pNewVec;
         }
         // Spaces are counted over the inclusive range, so a line whose m_iEnd sits below m_iStart
         // counts none.
         for ( LineItem pLineItem : m_lines )
         {
            int iStart = pLineItem.m_iStart;
            int iEnd = pLineItem.m_iEnd;
            int iNumSpaces = 0;

            while ( iStart <= iEnd )
            {
               if ( (piWordType[iStart] & 0x100000) != 0 )
               {
                  iNumSpaces++;
               }
               ++iStart;
            }
            pLineItem.m_iNumSpaces = iNumSpaces;
            pLineItem.m_iAscent = getMaxAscent( dc, pLineItem.m_iStart, pLineItem.m_iEnd );
         }
         if ( (m_lines.length == 1) && (m_lines[0] != null)
              && (m_lines[0].m_iEnd != getCharBuffer().length() - 1) )
         {
            // a sole line always spans the whole text
            m_lines[0].m_iEnd = getCharBuffer().length() - 1;
            // The extended line is measured again so its width and height match the longer range.
            long lExtent = getTextExtent( dc, m_lines[0].m_iStart, m_lines[0].m_iEnd,
                                          piWordType );
            m_lines[0].m_iWidth = getLowInt( lExtent );
            m_lines[0].m_iHeight = getHighInt( lExtent );
         }
      }
   }

   /**
    * Returns the stored line, or a new detached LineItem when the index is outside the array or
    * the slot is empty. Layout code fills what it gets and then passes it to addLine; an index at
    * or past m_numLines can return an object left over from an earlier layout.
    */
   LineItem getLine( int iLine )
   {
      if ( m_lines == null || iLine < 0 || iLine >= m_lines.length || m_lines[iLine] == null )
      {
         return new LineItem();
      }
      return m_lines[iLine];
   }

   /**
    * Appends a line by reference, creating a 10-slot array on first use and growing by 10 when
    * full, so the 11th line moves everything into a 20-slot array.
    */
   private void addLine( LineItem pLine )
   {
      if ( m_lines == null )
      {
         m_lines = new LineItem[10];
         m_numLines = 0;
      }
      else if ( m_numLines >= m_lines.length )
      {
         LineItem[] pTemp = new LineItem[m_lines.length + 10];
         System.arraycopy( m_lines, 0, pTemp, 0, m_lines.length );
         m_lines = pTemp;
      }
      m_lines[m_numLines++] = pLine;
   }

   /**
    * Closes pLine by appending it and returns the next line object, starting and ending at iEnd
    * with zero width, height and space count. It also sets the font of position iEnd on the dc or
    * layout.
    */
   private LineItem addLine( DC dc, LineItem pLine, int iEnd )
   {
      addLine( pLine );
      pLine = getLine( m_numLines );
      setFontForPos( dc, iEnd );
      pLine.m_iEnd = iEnd;
      pLine.m_iStart = pLine.m_iEnd;
      pLine.m_iWidth = 0;
      pLine.m_iHeight = 0;
      pLine.m_iNumSpaces = 0;
      pLine.m_bEndOfPara = false;
      return pLine;
   }

   /**
    * Created on first use for the UI locale and then kept for the life of the view.
    */
   TextLayoutInfo getTextLayoutInfo()
   {
      if ( m_textLayoutInfo == null )
      {
         m_textLayoutInfo = TextLayoutInfo.getTextLayoutInfo( m_lcidUI );
      }
      return m_textLayoutInfo;
   }

   /**
    * Returns the character flags for charBuffer, passing the previous array in so it may be filled
    * again rather than rebuilt.
    */
   private int[] getTextLayoutInfo( CharBuffer charBuffer )
   {
      m_textLayoutInfoArray = getTextLayoutInfo().getTextLayoutInfo( m_textLayoutInfoArray,
                                                                     charBuffer );
      return m_textLayoutInfoArray;
   }

   /**
    * Last index of the font span containing iStart, or the buffer length when no later span
    * exists. With spans starting at 0 and 5 in 10 characters, getEnd(2) is 4 and getEnd(7) is 10;
    * callers clamp it with Math.min against their own end.
    */
   private int getEnd( int iStart )
   {
      if ( m_model.getNumFonts() == 0 )
      {
         return getCharBuffer().length();
      }
      // Now calculating the end of the span expected by textExtentXXX methods
      int iSpan = m_model.findFontForPos( iStart );

      ++iSpan;
      return iSpan < m_model.getNumFonts() ? m_model.getFontPos( iSpan ) - 1
                                          : getCharBuffer().length();
   }

   /**
    * True when the style sets its text width flag; getTextWidth then measures with
    * dc.getTextWidthWithRotation and the orientation type.
    */
   private boolean isTextWidthKludge()
   {
      return m_model != null && m_model.getStyle() != null
             && m_model.getStyle().isTextWidthKludge();
   }

   /**
    * Width of iLength characters from iStart in the current font; 0 for a null or empty buffer, a
    * non-positive length, or when there is neither a dc nor a TextLayout.
    */
   private int getTextWidth( DC dc, CharBuffer pwchBuffer, int iStart, int iLength )
   {
      if ( pwchBuffer == null || pwchBuffer.length() <= 0 || iLength <= 0 )
      {
         return 0;
      }
      if ( dc != null )
      {
         char[] data = pwchBuffer.getChars();

         return isTextWidthKludge() ? dc.getTextWidthWithRotation( data, iStart, iLength,
                                                                   getOrientationType( dc ) )
                                   : dc.getTextWidth( data, iStart, iLength );
      }
      else if ( m_textLayout != null )
      {
         return m_textLayout.width( pwchBuffer, iStart, iLength );
      }
      return (0);
   }

   /**
    * Inclusive-range form: iEnd is the last index, so 3..7 measures 5 characters.
    */
   private int getTextWidth( DC dc, int iStart, int iEnd )
   {
      return getTextWidth( dc, getCharBuffer(), iStart, iEnd - iStart + 1 );
   }

   /**
    * Line height of the current font plus line spacing, converted as in getTextAscent; unlike the
    * ascent, dc.getLeading() is never added here.
    */
   private int getTextHeight( DC dc )
   {
      int iSpacing = getInterLineSpacing();

      if ( dc != null )
      {
         int iHeight = dc.getTextHeight();

         if ( iSpacing != 0 )
         {
            iHeight += dc.twips2DeviceY( iSpacing );
         }
         return (iHeight);
      }
      else
      {
         int iHeight = m_textLayout.getTextHeight();

         if ( iSpacing != 0 )
         {
            double scale = iSpacing / 20.0;

            iHeight += (int) (scale + 0.5);
         }
         return (iHeight);
      }
   }

   /**
    * Measures iStart..iEnd span by span, each in its own font: widths add up and the height is the
    * tallest span. Spans 30 and 45 wide and 14 and 18 high give width 75 and height 18, packed as
    * height high and width low.
    */
   private long getTextExtentRegular( DC dc, int iStart, int iEnd )
   {
      int iMaxHeight = 0;
      int iWidth = 0;

      while ( iStart <= iEnd )
      {
         int iCurrentEnd = Math.min( iEnd, getEnd( iStart ) );

         setFontForPos( dc, iStart );
         iWidth += getTextWidth( dc, iStart, iCurrentEnd );
         iMaxHeight = Math.max( iMaxHeight, getTextHeight( dc ) );
         iStart = iCurrentEnd + 1;
      }
      return makeLong( iMaxHeight, iWidth );
   }

   /**
    * Index of the next base character after i, skipping characters flagged 0x200000; it can return
    * the buffer length.
    */
   private int getNextChar( int i, int[] piWordType )
   {
      int iPos = i + 1;
      int iLen = getCharBuffer().length();

      // 0x200000 marks a character that belongs to the previous one
      while ( iPos < iLen && (piWordType[iPos] & 0x200000) != 0 )
      {
         ++iPos;
      }
      return iPos;
   }

   /**
    * Measures text stacked one character cluster per row: each cluster is measured as horizontal
    * text, heights are added, and the column width is the largest of a height or 1.2 times a
    * width, rounded. A cluster 10 wide and 16 high gives max(12, 16) = 16. The result puts the
    * column width high and the stacked height low, so the low half is still the length along the
    * line.
    */
   private long getTextExtentTop2Bottom( DC dc, int iStart, int iEnd, int[] piWordType )
   {
      int iCharStart = iStart;
      int iCharEnd;
      int iStackedHeight = 0;
      int iStackedWidth = 0;

      while ( iCharStart <= iEnd )
      {
         iCharEnd = Math.min( getNextChar( iCharStart, piWordType ), iEnd + 1 ) - 1;

         long lExtent = getTextExtentRegular( dc, iCharStart, iCharEnd );
         int iHeight = getHighInt( lExtent );
         int iWidth = getLowInt( lExtent );

         iStackedHeight += iHeight;
         iStackedWidth = Math.max( iStackedWidth, Math.max( (int) (iWidth * 1.2 + 0.5), iHeight ) );
         iCharStart = iCharEnd + 1;
      }
      return makeLong( iStackedWidth, iStackedHeight );
   }

   /**
    * Orientation type of the model, 0 without one. A Middle East locale turns type 1 into 4, and
    * any type other than 0 and 1 falls back to 0 when canRotateText is false, so type 1 in a
    * Middle East locale ends up horizontal there.
    */
   private int getOrientationType( DC dc )
   {
      int iOrientType = m_model == null ? 0 : m_model.getOrientationType();

      if ( m_isMiddleEast && iOrientType == 1 )
      {
         iOrientType = 4;
      }
      // only horizontal and top-to-bottom text can do without rotation support
      return iOrientType == 0 || iOrientType == 1 || canRotateText( dc ) ? iOrientType : 0;
   }

   /**
    * Angle from the model, with 91 mapped to 90 in a Middle East locale; 0 when canRotateText is
    * false.
    */
   private int getOrientationValue( DC dc )
   {
      int iValue = m_model.getOrientationValue();

      if ( m_isMiddleEast && iValue == 91 )
      {
         iValue = 90;
      }
      return canRotateText( dc ) ? iValue : 0;
   }

   /**
    * Only type 1 stacks characters; every other type, the rotated ones included, is measured as a
    * horizontal run whose length is projected later.
    */
   private long getTextExtent( DC dc, int iStart, int iEnd, int[] piWordType )
   {
      return getOrientationType( dc ) == 1 ? getTextExtentTop2Bottom( dc, iStart, iEnd, piWordType )
                                           : getTextExtentRegular( dc, iStart, iEnd );
   }

   /**
    * For top-to-bottom text the line runs down, so its length is compared with the vertical space,
    * which callers pass in iLineHeight; isLineWidthEqual makes the same choice.
    */
   private boolean isLineWidthGreater( DC dc, int iWidth, int iLayoutWidth, int iLineHeight )
   {
      return getOrientationType( dc ) == 1 ? iWidth > iLineHeight : iWidth > iLayoutWidth;
   }

   private boolean isLineWidthEqual( DC dc, int iWidth, int iLayoutWidth, int iLineHeight )
   {
      return getOrientationType( dc ) == 1 ? iWidth == iLineHeight : iWidth == iLayoutWidth;
   }

   private void layoutNoWrap( DC dc, int[] piWordType )
   {
      int iLineStart = 0;
      CharBuffer pchBuffer = getCharBuffer();
      int iBufferLen = pchBuffer.length();

      while ( iLineStart < iBufferLen )
      {
         int iLineEnd = iLineStart;

         while ( iLineEnd < iBufferLen && pchBuffer.charAt( iLineEnd ) != '\n'
                 && pchBuffer.charAt( iLineEnd ) != '\r' )
         {
            iLineEnd++;
         }
         // The item may be reused from an earlier layout, so every field is overwritten before it
         // is appended.
         LineItem pLine = getLine( m_numLines );

         pLine.m_iStart = iLineStart;
         pLine.m_iEnd = iLineEnd - 1;

         long lExtent = getTextExtent( dc, iLineStart, iLineEnd - 1, piWordType );

         pLine.m_iWidth = getLowInt( lExtent );
         pLine.m_iHeight = getHighInt( lExtent );
         pLine.m_bEndOfPara = iLineEnd < iBufferLen;
         pLine.m_iNumSpaces = 0;
         addLine( pLine );

         // A CR LF or LF CR pair is skipped as one break; the pair is only checked when a
         // character follows the break.
         if ( iLineEnd < iBufferLen - 1 )
         {
            // Set line start to char after the break
            if ( pchBuffer.charAt( iLineEnd ) == '\n' )
            {
               if ( pchBuffer.charAt( iLineEnd + 1 ) == '\r' )
               {
                  ++iLineEnd;
               }
            }
            else if ( pchBuffer.charAt( iLineEnd ) == '\r'
                      && pchBuffer.charAt( iLineEnd + 1 ) == '\n' )
            {
               ++iLineEnd;
            }
         }
         iLineStart = iLineEnd + 1;
      }
   }

   /**
    * Fills lines one character cluster at a time. A cluster that makes the line too long starts a
    * new line at iEnd; a line that reaches the space exactly is closed after that cluster. When
    * the text ends the open line is appended, unless an exact fit just closed the previous line
    * and left the new one empty.
    */
   private void layoutCharacterWrap( DC dc, int iXSpace, int iYSpace, int[] piWordType )
   {
      CharBuffer pchBuffer = getCharBuffer();
      long lExtent = getTextExtent( dc, 0, 0, piWordType );
      LineItem pLine = getLine( 0 );

      pLine.m_iStart = 0;
      pLine.m_iEnd = 0;
      pLine.m_iWidth = getLowInt( lExtent );
      pLine.m_iHeight = getHighInt( lExtent );
      pLine.m_bEndOfPara = false;
      pLine.m_iNumSpaces = 0;

      // iEnd is the last index of the current cluster, so a combining character is never separated
      // from its base.
      int iEnd = getNextChar( pLine.m_iStart, piWordType ) - 1;

      while ( iEnd < pchBuffer.length() )
      {
         // The line is measured again from its start on every cluster, so each step costs a
         // measurement of the whole line so far.
         lExtent = getTextExtent( dc, pLine.m_iStart, iEnd, piWordType );

         if ( isLineWidthGreater( dc, getLowInt( lExtent ), iXSpace, iYSpace ) )
         {
            pLine = addLine( dc, pLine, iEnd );
            lExtent = getTextExtent( dc, pLine.m_iStart, iEnd, piWordType );
         }
         pLine.m_iEnd = iEnd;

         pLine.m_iWidth = getLowInt( lExtent );
         pLine.m_iHeight = getHighInt( lExtent );

         ++iEnd;

         // fitPending stays true while the current line still has to be appended once the text
         // ends.
         boolean fitPending = true;

         if ( isLineWidthEqual( dc, getLowInt( lExtent ), iXSpace, iYSpace ) )
         {
            fitPending = false;
            // Time to make a line break
            pLine = addLine( dc, pLine, iEnd );
         }
         if ( iEnd >= pchBuffer.length() )
         {
            if ( fitPending )
            {
               addLine( pLine );
            }
            return;
         }
         iEnd = getNextChar( iEnd, piWordType ) - 1;
      }
   }

   /**
    * Places whole words on lines. A word that overflows a line already holding a word moves to a
    * new line; a word that overflows an empty line is split by characters when character wrap is
    * on, and otherwise stays alone on its line past the margin. With space 100 and two words 60
    * wide, the first fits, the second measured from the line start overflows, so the line closes
    * and the word is retried on a new one.
    */
   private void layoutWordWrap( DC dc, int iXSpace, int iYSpace, int[] piWordType )
   {
      CharBuffer pchBuffer = getCharBuffer();

      // Sets the first font before any measurement; getTextExtent still sets the font of each span
      // it measures.
      setFont( dc, getFont( 0 ) );

      LineItem pLine = getLine( 0 );

      pLine.m_iStart = 0;
      pLine.m_iEnd = 0;
      pLine.m_iWidth = 0;
      pLine.m_iHeight = 0;
      pLine.m_bEndOfPara = false;
      pLine.m_iNumSpaces = 0;

      int iStart = 0;
      boolean bWordOnLine = false; // at least one word has been put on the current line

      for ( ; ; )
      {
         long lNextWordBreak = getNextWordBreak( pchBuffer, iStart, piWordType );
         int iWordEnd = getHighInt( lNextWordBreak );
         int iNextStart = getLowInt( lNextWordBreak );

         // Measured from the line start, so the width includes every earlier word and space on the
         // line.
         long lExtent = getTextExtent( dc, pLine.m_iStart, iWordEnd, piWordType );
         int iLineWidth = getLowInt( lExtent );
         int iLineHeight = getHighInt( lExtent );

         if ( isLineWidthGreater( dc, iLineWidth, iXSpace, iYSpace ) )
         {
            if ( bWordOnLine )
            {
               // close this line, and retry the word on a new one
               pLine = addLine( dc, pLine, iStart );
               bWordOnLine = false;
               continue;
            }
            if ( m_model.isCharacterWrap() )
            {
               // the word alone is too wide, break it across characters
               long lExtent2 = getTextExtent( dc, pLine.m_iStart, pLine.m_iStart, piWordType );

               pLine.m_iEnd = pLine.m_iStart;
               pLine.m_iWidth = getLowInt( lExtent2 );
               pLine.m_iHeight = getHighInt( lExtent2 );
               pLine.m_bEndOfPara = false;
               pLine.m_iNumSpaces = 0;

               // Clusters are added until the next one would overflow; the line ends at the last
               // cluster that fit and the rest of the word starts the next line.
               int iCharEnd = getNextChar( pLine.m_iStart, piWordType ) - 1;

               while ( iCharEnd < pchBuffer.length() )
               {
                  lExtent2 = getTextExtent( dc, pLine.m_iStart, iCharEnd, piWordType );

                  if ( isLineWidthGreater( dc, getLowInt( lExtent2 ), iXSpace, iYSpace ) )
                  {
                     break;
                  }
                  pLine.m_iEnd = iCharEnd;
                  pLine.m_iWidth = getLowInt( lExtent2 );
                  pLine.m_iHeight = getHighInt( lExtent2 );
                  // Reaching the end of the text inside a split word appends the partial line and
                  // ends the layout.
                  if ( ++iCharEnd >= pchBuffer.length() )
                  {
                     addLine( pLine );
                     return;
                  }

                  iCharEnd = getNextChar( iCharEnd, piWordType ) - 1;

                  if ( isLineWidthEqual( dc, getLowInt( lExtent2 ), iXSpace, iYSpace ) )
                  {
                     break; // to close this line
                  }
               }
               iStart = pLine.m_iEnd + 1;
               pLine = addLine( dc, pLine, iStart );
               // When the split used up the text, the new empty line returned by addLine is not
               // appended.
               if ( iStart >= pchBuffer.length() )
               {
                  return;
               }
               continue;
            }
            // The line holds the whole word even if it overlaps the right margin
            pLine.m_iEnd = iWordEnd;
            pLine.m_iWidth = iLineWidth;
            pLine.m_iHeight = iLineHeight;

            // iPrev is the last character the word break consumed, so the line ends a paragraph
            // when that character is a CR or LF.
            int iPrev = iNextStart - 1;

            pLine.m_bEndOfPara = iPrev >= 0 && iPrev < pchBuffer.length()
                                 && (pchBuffer.charAt( iPrev ) == '\n' || pchBuffer.charAt( iPrev ) == '\r');

            if ( iNextStart >= pchBuffer.length() )
            {
               addLine( pLine );
               return;
            }
            iStart = iNextStart;
            pLine = addLine( dc, pLine, iNextStart );
            continue;
         }

         // the word fits to be put on this line
         bWordOnLine = true;
         // A line holding only a paragraph marker gets m_iEnd -1, below its start, so every span
         // loop over it draws and counts nothing.
         pLine.m_iEnd = iWordEnd;
         if ( pLine.m_iStart == pLine.m_iEnd
              && (pchBuffer.charAt( pLine.m_iStart ) == '\n' || pchBuffer.charAt( pLine.m_iStart ) == '\r') )
         {
            pLine.m_iEnd = -1;
         }

         pLine.m_iWidth = iLineWidth;
         pLine.m_iHeight = iLineHeight;

         int iPrev = iNextStart - 1;

         pLine.m_bEndOfPara = iPrev >= 0 && iPrev < pchBuffer.length()
                              && (pchBuffer.charAt( iPrev ) == '\n' || pchBuffer.charAt( iPrev ) == '\r');

         if ( iNextStart >= pchBuffer.length() )
         {
            if ( pLine.m_bEndOfPara )
            {
               // the text ends with a paragraph marker: add an empty last line
               // with the height of that marker
               LineItem pLastLine = addLine( dc, pLine, iPrev );

               pLastLine.m_iHeight = getHighInt( getTextExtent( dc, iPrev, iPrev, piWordType ) );
               addLine( pLastLine );
            }
            else
            {
               addLine( pLine );
            }
            return;
         }
         // A paragraph break or an exact fit closes the line, and the next word starts on a fresh
         // line with no word on it yet.
         if ( pLine.m_bEndOfPara || isLineWidthEqual( dc, iLineWidth, iXSpace, iYSpace ) )
         {
            pLine = addLine( dc, pLine, iNextStart );
            bWordOnLine = false;
         }
         iStart = iNextStart;
      }
   }

   /**
    * Horizontal resolution from dc or the TextLayout, 0 with neither; relayout stores it and
    * hasChanged compares it, as with the vertical one below.
    */
   private int getLogPixelsX( DC dc )
   {
      if ( dc != null )
      {
         return dc.getLogPixelsX();
      }
      else if ( m_textLayout != null )
      {
         return m_textLayout.getLogPixelsX();
      }
      return 0;
   }

   private int getLogPixelsY( DC dc )
   {
      if ( dc != null )
      {
         return dc.getLogPixelsY();
      }
      else if ( m_textLayout != null )
      {
         return m_textLayout.getLogPixelsY();
      }
      return 0;
   }

   /**
    * Rebuilds m_lines only when hasChanged reports a change. It records the resolution and box
    * used, clears every dirty flag, restarts from the base model, picks word wrap, then character
    * wrap, then no wrap, and finally trims the lines with shrinkLines. Empty text leaves m_lines
    * null.
    */
   private void relayout( DC dc, int iXSpace, int iYSpace )
   {
      if ( hasChanged( dc, iXSpace, iYSpace ) )
      {
         int[] piWordType = null;
         boolean fullLayout = true;

         switch ( getOrientationType( dc ) )
         {
         case 2:
         case 3:
         {
            // rotated by 90 degrees: swap the available extents
            int iTemp = iXSpace;

            iXSpace = iYSpace;
            iYSpace = iTemp;
         }
         break;

         default:
            break;
         }
         // Stored here so the next hasChanged can tell that the resolution changed.
         m_pixelsX = getLogPixelsX( dc );
         m_pixelsY = getLogPixelsY( dc );
         m_width = iXSpace;
         m_height = iYSpace;
         // Flags are cleared before the layout runs, so hasChanged reports no change afterwards
         // unless the box or resolution differs.
         m_dirtyFlags = 0;
         m_numLines = 0;
         m_layoutWidth = iXSpace;
         // Each layout starts from the base model, whatever m_model held before.
         m_model = m_baseModel;

         if ( getCharBuffer() != null && getCharBuffer().length() > 0 )
         {
            piWordType = getTextLayoutInfo( getCharBuffer() );
            int iBitMapFlag = piWordType[0];

            // bidirectional text, or digits to substitute, need a transformation
            if ( ((iBitMapFlag & 0x10000000) != 0)
                 || (((iBitMapFlag & 0x20000000) != 0) && m_isDigitSubstitution) )
            {
               fullLayout = false;
            }
            if ( m_model.isWordWrap() )
            {
               layoutWordWrap( dc, iXSpace, iYSpace, piWordType );
            }
            else if ( m_model.isCharacterWrap() )
            {
               layoutCharacterWrap( dc, iXSpace, iYSpace, piWordType );
            }
            else
            {
               layoutNoWrap( dc, piWordType );
            }
         }
         shrinkLines( dc, piWordType );
         if ( fullLayout == false )
         {
            getTextLayoutInfo().transformText( this, piWordType );
         }
      }
   }

   /**
    * Draws characters iStart..iEnd on one horizontal baseline at y plus iAscent, one font span at
    * a time, moving x by each span's width; no width is measured after the last span.
    */
   private void drawHorzLine( DC dc, int x, int y, int iStart, int iEnd, int iAscent )
   {
      CharBuffer pchBuffer = getCharBuffer();

      y += iAscent;

      while ( iStart <= iEnd )
      {
         int iCurrentEnd = Math.min( iEnd, getEnd( iStart ) );

         setFontForPos( dc, iStart );
         dc.drawChars( pchBuffer, iStart, iCurrentEnd - iStart + 1, x, y );

         if ( iCurrentEnd < iEnd )
         {
            x += getTextWidth( dc, iStart, iCurrentEnd );
         }
         iStart = iCurrentEnd + 1;
      }
   }

   /**
    * Draws stored line i over its own range with its own ascent.
    */
   private void drawHorzLine( DC dc, int x, int y, int i )
   {
      drawHorzLine( dc, x, y, m_lines[i].m_iStart, m_lines[i].m_iEnd,
                    m_lines[i].m_iAscent );
   }

   /**
    * First index in iStart..iEnd flagged 0x100000, or iEnd when none is, so the caller's piece
    * then runs to the end of the range.
    */
   private int getNextSpace( int iStart, int iEnd, int[] piWordType )
   {
      while ( iStart <= iEnd )
      {
         if ( (piWordType[iStart] & 0x100000) != 0 )
         {
            return iStart;
         }
         ++iStart;
      }
      return iEnd;
   }

   /**
    * Distributed alignment is drawn the same way as justified alignment.
    */
   private void drawHorzLineDistribute( DC dc, int x, int y, int i, int iXSpace )
   {
      drawHorzLineJustify( dc, x, y, i, iXSpace );
   }

   /**
    * Stretches a line to iXSpace by widening its spaces; lines with no spaces, lines already
    * exactly iXSpace long and lines ending a paragraph are drawn unchanged. Each piece ends at a
    * space or a span end, and after a piece ending at a space the step is added, the first
    * remainder spaces getting one pixel more. Box 200, width 173, 4 spaces: gap 27, step 6,
    * remainder 3, so the spaces gain 7, 7, 7 and 6.
    */
   private void drawHorzLineJustify( DC dc, int x, int y, int i, int iXSpace )
   {
      if ( (m_lines[i].m_iNumSpaces <= 0 || iXSpace == m_lines[i].m_iWidth)
           || m_lines[i].m_bEndOfPara )
      {
         drawHorzLine( dc, x, y, i );
      }
      else
      {
         int iStart = m_lines[i].m_iStart;
         int iEnd = m_lines[i].m_iEnd;
         CharBuffer pchBuffer = getCharBuffer();
         int[] piWordType = getTextLayoutInfo( pchBuffer );

         y += m_lines[i].m_iAscent;

         int iWidth = m_lines[i].m_iWidth;

         // Brute force distribution with rounding error
         int iStep = (iXSpace - iWidth) / m_lines[i].m_iNumSpaces;
         int iInnerStep = (iXSpace - iWidth) % m_lines[i].m_iNumSpaces;
         int iCurrentEnd;

         while ( iStart <= iEnd )
         {
            int iNextSpace = getNextSpace( iStart, iEnd, piWordType );
            iCurrentEnd = Math.min( iNextSpace, Math.min( iEnd, getEnd( iStart ) ) );
            setFontForPos( dc, iStart );
            dc.drawChars( pchBuffer, iStart, iCurrentEnd - iStart + 1, x, y );

            if ( iCurrentEnd < iEnd )
            {
               // get the current word's width
               x += getTextWidth( dc, iStart, iCurrentEnd );

               if ( iCurrentEnd == iNextSpace )
               {
                  // We distribute the whole magnitude of a stretching to interwords
                  // spaces
                  x += iStep;
                  if ( iInnerStep > 0 )
                  {
                     ++x;
                     --iInnerStep;
                  }
               }
            }
            iStart = iCurrentEnd + 1;
         }
      }
   }

   /**
    * Draws horizontal lines top to bottom. Vertical alignment 1 centers the block, 2 puts it at
    * the bottom, 3 and 4 spread the free height between lines; horizontal alignment 1, 2 and 3
    * place each line left, centered or right, 5 justifies and 7 distributes. Any other horizontal
    * value draws nothing for the line but y still advances.
    */
   private void drawHorz( DC dc, int x, int y, int iXSpace, int iYSpace )
   {
      int dy = 0;
      int iInnerDY = 0;
      int iVertAlign = m_model.getVerticalAlignment();
      int iHorzAlign = m_model.getHorizontalAlignment();

      if ( iVertAlign != 0 )
      {
         int y_0 = y;
         int iTextHeight = 0;

         for ( LineItem pLineItem : m_lines )
         {
            iTextHeight += pLineItem.m_iHeight;
         }

         switch ( iVertAlign )
         {
         case 1:
            y += (iYSpace - iTextHeight) / 2;
            break;
         case 2:
            y += iYSpace - iTextHeight;
            break;

         case 3:
         case 4:
            if ( m_lines.length > 1 )
            {
               // cheap gap calculation with rounding error
               dy = (iYSpace - iTextHeight) / (m_lines.length - 1);
               iInnerDY = (iYSpace - iTextHeight) % (m_lines.length - 1);

               if ( dy < 0 )
               {
                  dy = 0;
                  iInnerDY = 0;
               }
            }
            // else keep y at top
            break;

         default:
            break;
         }
         // Only a block taller than the box can move above y_0; top line adjustment then keeps its
         // first line at the top edge. Box 50, text 80, centered: y moves up 15 and is set back to
         // y_0.
         if ( y_0 > y && m_model.isTopLineAdjustment() )
         {
            y = y_0;
         }
      }
      for ( int i = 0; i < m_lines.length; i++ )
      {
         switch ( iHorzAlign )
         {
         case 1:
            drawHorzLine( dc, x, y, i );
            break;

         case 2:
            drawHorzLine( dc, x + (iXSpace - m_lines[i].m_iWidth) / 2, y, i );
            break;

         case 3:
            drawHorzLine( dc, x + iXSpace - m_lines[i].m_iWidth, y, i );
            break;

         case 5:
            drawHorzLineJustify( dc, x, y, i, iXSpace );
            break;

         case 7:
            drawHorzLineDistribute( dc, x, y, i, iXSpace );
            break;

         default:
            break;
         }
         // The gap remainder adds one pixel to each of the first iInnerDY steps.
         y += m_lines[i].m_iHeight + dy;
         if ( iInnerDY > 0 )
         {
            ++y;
            --iInnerDY;
         }
      }
   }

   /**
    * Draws line iLineNo turned by vec times 90 degrees. The baseline moves across the line by the
    * ascent, then each font span is drawn with y advancing by vec times its width, so vec +1
    * writes downward and -1 upward.
    */
   private void drawVertLine( DC dc, int x, int y, int iLineNo, int vec )
   {
      int iStart = m_lines[iLineNo].m_iStart,
                                             iEnd = m_lines[iLineNo].m_iEnd;
      CharBuffer pchBuffer = getCharBuffer();

      x -= vec * m_lines[iLineNo].m_iAscent;

      while ( iStart <= iEnd )
      {
         int iCurrentEnd = Math.min( iEnd, getEnd( iStart ) );

         setFontForPos( dc, iStart );
         dc.drawChars( pchBuffer, iStart, iCurrentEnd - iStart + 1, x, y, vec
                                                                          * Math.PI / 2 );

         if ( iCurrentEnd < iEnd )
         {
            y += vec * getTextWidth( dc, iStart, iCurrentEnd );
         }
         iStart = iCurrentEnd + 1;
      }
   }

   /**
    * Distributed alignment along y is drawn the same way as justified alignment.
    */
   private void drawVertLineDistributed( DC dc, int x, int y, int i, int iYSpace, int nVert )
   {
      drawVertLineJustify( dc, x, y, i, iYSpace, nVert );
   }

   /**
    * Spreads the free length over the spaces as drawHorzLineJustify does, but along y and scaled
    * by nVert.
    */
   private void drawVertLineJustify( DC dc, int x, int y, int i, int iYSpace, int nVert )
   {
      // A line with no spaces, a line already exactly iYSpace long, or a line ending a paragraph
      // is drawn unstretched.
      if ( (m_lines[i].m_iNumSpaces <= 0 || iYSpace == m_lines[i].m_iWidth)
           || m_lines[i].m_bEndOfPara )
      {
         drawVertLine( dc, x, y, i, nVert );
      }
      else
      {
         int iStart = m_lines[i].m_iStart;
         int iEnd = m_lines[i].m_iEnd;
         CharBuffer pchBuffer = getCharBuffer();
         int[] piWordType = getTextLayoutInfo( pchBuffer );

         x -= nVert * m_lines[i].m_iAscent;

         int iWidth = m_lines[i].m_iWidth;

         // Brute force distribution with rounding error
         int iStep = nVert
                     * ((iYSpace - iWidth) / m_lines[i].m_iNumSpaces);
         // The remainder stays positive; each of the first iInnerStep spaces adds one more unit
         // times nVert.
         int iInnerStep = (iYSpace - iWidth) % m_lines[i].m_iNumSpaces;

         while ( iStart <= iEnd )
         {
            int iNextSpace = getNextSpace( iStart, iEnd, piWordType );
            int iCurrentEnd = Math.min( iNextSpace, Math.min( iEnd, getEnd( iStart ) ) );

            setFontForPos( dc, iStart );
            dc.drawChars( pchBuffer, iStart, iCurrentEnd - iStart + 1, x, y, nVert
                                                                              * Math.PI
                                                                              / 2 );

            if ( iCurrentEnd < iEnd )
            {
               // get the current word's width
               y += nVert * getTextWidth( dc, iStart, iCurrentEnd );

               if ( iCurrentEnd == iNextSpace )
               {
                  // We distribute the whole magnitude of a stretching to interwords
                  // spaces
                  y += iStep;
                  if ( iInnerStep > 0 )
                  {
                     y += nVert;
                     --iInnerStep;
                  }
               }
            }
            iStart = iCurrentEnd + 1;
         }
      }
   }

   /**
    * Draws text turned by 90 degrees. draw passes nVert as +1 with the origin at the top right,
    * lines stepping left, and as -1 with the origin at the bottom left, lines stepping right. A
    * line's height is its thickness across the text, so here the heights add up to the text width.
    */
   private void drawVert( DC dc, int x, int y, int iXSpace, int iYSpace, int nVert )
   {
      int dx = 0;
      int iInnerDX = 0;
      int iVertAlign = m_model.getVerticalAlignment();
      int iHorzAlign = m_model.getHorizontalAlignment();

      int iTextWidth = 0;

      for ( LineItem pLineItem : m_lines )
      {
         iTextWidth += pLineItem.m_iHeight;
      }

      int x_0 = x;

      // Places the block across x. With nVert +1 lines step left from the right edge, so alignment
      // 1 moves the start left by the free width; with -1 lines step right, so alignment 3 moves
      // it right. Box 200, text 60, nVert +1, alignment 1: x moves left by 140.
      switch ( iHorzAlign )
      {
      case 1:
         if ( nVert == 1 )
         {
            x -= iXSpace - iTextWidth;
         }
         break;
      case 2:
         x -= nVert * ((iXSpace - iTextWidth) / 2);
         break;
      case 3:
         if ( nVert != 1 )
         {
            x += iXSpace - iTextWidth;
         }
         break;

      // Alignments 5 and 7 spread the free width between lines, one extra unit for each of the
      // first remainder gaps.
      case 5:
      case 7:
         if ( m_lines.length > 1 )
         {
            // cheap gap calculation with rounding error
            dx = (iXSpace - iTextWidth) / (m_lines.length - 1);
            iInnerDX = (iXSpace - iTextWidth) % (m_lines.length - 1);
         }
         break;

      default:
         break;
      }
      // Top line adjustment keeps the alignment from pushing the first line past the starting
      // edge; which edge that is depends on nVert.
      if ( m_model.isTopLineAdjustment() )
      {
         if ( nVert == 1 )
         {
            if ( x_0 < x )
               x = x_0;
         }
         else
         {
            if ( x_0 > x )
               x = x_0;
         }
      }
      // Vertical alignment places each line along y: 0 puts it against the top and 2 against the
      // bottom, adjusted for the writing direction, 1 centers it, 3 and 4 stretch it over iYSpace.
      for ( int i = 0; i < m_lines.length; i++ )
      {
         switch ( iVertAlign )
         {
         case 0:
            if ( nVert == 1 )
            {
               drawVertLine( dc, x, y, i, nVert );
            }
            else
            {
               drawVertLine( dc, x, y - (iYSpace - m_lines[i].m_iWidth), i, nVert );
            }
            break;

         case 1:
            drawVertLine( dc, x, y + nVert * ((iYSpace - m_lines[i].m_iWidth) / 2), i,
                          nVert );
            break;

         case 2:
            if ( nVert == 1 )
            {
               drawVertLine( dc, x, y + (iYSpace - m_lines[i].m_iWidth), i, nVert );
            }
            else
            {
               drawVertLine( dc, x, y, i, nVert );
            }
            break;

         case 3:
            drawVertLineJustify( dc, x, y, i, iYSpace, nVert );
            break;

         case 4:
            drawVertLineDistributed( dc, x, y, i, iYSpace, nVert );
            break;

         default:
            break;
         }
         // Each line moves x by its thickness plus the gap, left for nVert +1 and right for -1.
         x -= nVert * (m_lines[i].m_iHeight + dx);
         if ( iInnerDX > 0 )
         {
            x -= nVert;
            --iInnerDX;
         }
      }
   }

   /**
    * Draws one top-to-bottom column at x, one character cluster per row, each centered across the
    * column thickness. A column with spaces that is not exactly iYSpace long and does not end a
    * paragraph spreads the free length after clusters containing a space. In a Far East locale,
    * clusters flagged 0x800000 go through drawRotatedLine at the angle set here; the others are
    * drawn upright.
    */
   private void drawTop2BottomLine( DC dc, int x, int y, int nLineNo, int iYSpace )
   {
      int dy = 0;
      int iInnerDY = 0;

      if ( m_lines[nLineNo].m_iNumSpaces > 0 && iYSpace != m_lines[nLineNo].m_iWidth
           && !m_lines[nLineNo].m_bEndOfPara )
      {
         // cheap gap calculation with rounding error.
         dy = (iYSpace - m_lines[nLineNo].m_iWidth) / m_lines[nLineNo].m_iNumSpaces;
         iInnerDY = (iYSpace - m_lines[nLineNo].m_iWidth) % m_lines[nLineNo].m_iNumSpaces;
      }
      int iStart = m_lines[nLineNo].m_iStart;
      int iEnd = m_lines[nLineNo].m_iEnd;
      int iHeight = m_lines[nLineNo].m_iHeight;
      CharBuffer pchBuffer = getCharBuffer();
      int[] piWordType = getTextLayoutInfo( pchBuffer );

      // drawRotatedLine passes -m_radians to drawChars, so rotated clusters are drawn at PI/2, as
      // drawVertLine does with vec +1.
      m_radians = -Math.PI / 2;

      int iCurrentEnd;

      while ( iStart <= iEnd )
      {
         // one character (with its combining characters) at a time
         iCurrentEnd = Math.min( getNextChar( iStart, piWordType ), iEnd + 1 ) - 1;

         long lExtent = getTextExtentRegular( dc, iStart, iCurrentEnd );

         if ( m_isFarEast && (piWordType[iStart] & 0x800000) != 0 )
         {
            drawRotatedLine( dc, x + ((iHeight - getLowInt( lExtent )) / 2), y, nLineNo,
                             iStart, iCurrentEnd, piWordType, iHeight );
         }
         else
         {
            drawHorzLine( dc, x + ((iHeight - getLowInt( lExtent )) / 2), y, iStart,
                          iCurrentEnd, getMaxAscent( dc, iStart, iCurrentEnd ) );
         }
         y += getHighInt( lExtent );

         // The scan stops at the first space in the cluster, so one cluster adds at most one gap.
         if ( dy != 0 || iInnerDY != 0 )
         {
            boolean bFoundSign = false;

            while ( !bFoundSign && iStart <= iCurrentEnd )
            {
               bFoundSign = (piWordType[iStart++] & 0x100000) != 0;
            }
            if ( bFoundSign )
            {
               y += dy;
               if ( iInnerDY > 0 )
               {
                  ++y;
                  --iInnerDY;
               }
            }
         }
         iStart = iCurrentEnd + 1;
      }
   }

   /**
    * Lays top-to-bottom columns side by side: left to right from x, or in a Far East locale right
    * to left from the block's right edge. Alignment 2 centers the block, 3 moves it right, and 5
    * and 7 spread gaps; with alignment 1 outside Far East the block stays at x. Far East, two
    * columns 20 thick, box 100, centered: x gains 40 and then 30, so the columns are drawn at x+50
    * and x+30.
    */
   private void drawTop2Bottom( DC dc, int x, int y, int iXSpace, int iYSpace )
   {
      int dx = 0;
      int iInnerDX = 0;
      int iVertAlign = m_model.getVerticalAlignment();
      int iHorzAlign = m_model.getHorizontalAlignment();

      if ( iHorzAlign != 1 || m_isFarEast )
      {
         int x_0 = x;
         int iTotalHeight = 0;

         for ( LineItem pLineItem : m_lines )
         {
            iTotalHeight += pLineItem.m_iHeight;
         }

         if ( m_isFarEast )
         {
            x += iTotalHeight;
            x_0 = x;
         }

         switch ( iHorzAlign ) {
         case 2: x += (iXSpace - iTotalHeight)/2; break;
         case 3: x += iXSpace - iTotalHeight;	break;
         case 5:
         case 7:
           // textwise, this only has sense for multilines
           if (m_lines.length > 1) {
             // cheap gap calculation with rounding error
             dx = (iXSpace - iTotalHeight)/(m_lines.length - 1);
             iInnerDX = (iXSpace - iTotalHeight)%(m_lines.length - 1);
           }
           break;
         default: break;
         }

         // x only falls below x_0 when the columns are wider than the box; top line adjustment
         // then keeps x at x_0.
         if ( x_0 > x && m_model.isTopLineAdjustment() )
         {
            x = x_0;
         }
      }

      for ( int i = 0; i < m_lines.length; i++ )
      {
         int iNewY = y;
         int iInnerExtentY = m_lines[i].m_iWidth;

         // Vertical alignment only moves where each column starts; 3 and 4 pass the full box
         // height so drawTop2BottomLine spreads the spare length over the spaces.
         switch ( iVertAlign )
         {
         case 1:
            iNewY += (iYSpace - m_lines[i].m_iWidth) / 2;
            break;
         case 2:
            iNewY += iYSpace - m_lines[i].m_iWidth;
            break;

         case 3:
         case 4:
           iInnerExtentY = iYSpace;
           break;

         default:
            break;
         }
         // Far East columns step left before drawing, so x marks each column's left side;
         // otherwise x steps right after drawing.
         if ( m_isFarEast )
         {
            x -= m_lines[i].m_iHeight + dx;
            if ( iInnerDX > 0 )
            {
               --x;
               --iInnerDX;
            }
            drawTop2BottomLine( dc, x, iNewY, i, iInnerExtentY );
         }
         else
         {
            drawTop2BottomLine( dc, x, iNewY, i, iInnerExtentY );
            x += m_lines[i].m_iHeight + dx;
            if ( iInnerDX > 0 )
            {
               ++x;
               --iInnerDX;
            }
         }
      }
   }

   /**
    * Scratch rectangle reused by draw and getExtent for the single-line path.
    */
   private Rect m_rctTemp = new Rect();

   /**
    * Draws the model into the box at X, Y; empty text or a box under 1 pixel draws nothing. Text
    * bigger than the box is clipped, and with ellipses on, the model's text is first shortened by
    * getEllipseText. The fast path draws one line; otherwise the orientation type picks the
    * routine, with relayout called first for types 0 to 3 and drawRotated laying out through
    * getExtent.
    */
   public void draw( DC dc, int X, int Y, int iXSpace, int iYSpace )
   {
      // getWidth and getHeight called below add their own beginFinalRendering and
      // endFinalRendering pairs inside this one.
      dc.beginFinalRendering();
      try
      {
         if ( m_model == null || getCharBuffer() == null
              || getCharBuffer().length() < 1 || iXSpace < 1 || iYSpace < 1 )
         {
            return;
         }
         int iSpaceX = getWidth( dc, iXSpace, iYSpace );
         int iSpaceY = getHeight( dc, iXSpace, iYSpace );

         // Clipping is only saved, and later restored, when the measured extent exceeds the box.
         boolean bIsKlip = (iSpaceX > iXSpace || iSpaceY > iYSpace);
         boolean bEllips = m_model.isEllipses();

         if ( bIsKlip )
         {
            dc.saveClip( X, Y, iXSpace, iYSpace );
            // The ellipses flag is off while the text is shortened and drawn, so canDoNormal no
            // longer rejects the style for it; it is restored after the clip.
            if ( bEllips )
            {
               m_model.setEllipses( false );
               getEllipseText( dc, iXSpace, iYSpace );
            }
         }

         if ( canDoNormal( m_model ) )
         {
            m_rctTemp.left = X;
            m_rctTemp.top = Y;
            m_rctTemp.right = X + iXSpace;
            m_rctTemp.bottom = Y + iYSpace;
            drawNormal( dc, m_model.getStyle() == null
                            || m_model.getStyle().getRuns() == null ? null
                                                                   : m_model.getFont( 0 ),
                        m_rctTemp, m_model.getHorizontalAlignment(),
                        m_model.getVerticalAlignment(), m_model.getCharBuffer(), false );
         }
         else
         {
            switch ( getOrientationType( dc ) )
            {
            case 0:
               relayout( dc, iXSpace, iYSpace ); // Must be called before drawhorz.
               drawHorz( dc, X, Y, iXSpace, iYSpace );
               break;

            case 1:
               relayout( dc, iXSpace, iYSpace );
               drawTop2Bottom( dc, X, Y, iXSpace, iYSpace );
               break;

            // Type 2 starts at the bottom-left corner and writes upward; type 3 starts at the
            // top-right corner and writes downward.
            case 2:
               relayout( dc, iXSpace, iYSpace );
               drawVert( dc, X, Y + iYSpace, iXSpace, iYSpace, -1 );
               break;

            case 3:
               relayout( dc, iXSpace, iYSpace );
               drawVert( dc, X + iXSpace, Y, iXSpace, iYSpace, +1 );
               break;

            default:
               drawRotated( dc, X, Y, iXSpace, iYSpace );
               break;
            }
         }
         if ( bIsKlip )
         {
            dc.restoreClip();
            m_model.setEllipses( bEllips );
         }
      }
      finally
      {
         dc.endFinalRendering();
      }
   }

   public void draw( DC pDC, int iX, int iY, int iXSpace )
   {
      draw( pDC, 0, 0, iX, iY );
   }

   /**
    * Any dirty flag or a change in dpi forces a new layout. Otherwise only wrapped text
    * depends on the box size, compared after the same swap that relayout makes for 90 degree text.
    */
   private boolean hasChanged( DC dc, int iXSpace, int iYSpace )
   {
      if ( m_dirtyFlags != 0 || (getLogPixelsX( dc ) != m_pixelsX)
           || (getLogPixelsY( dc ) != m_pixelsY) )
      {
         return true;
      }
      else
      {
         if ( m_model.isWordWrap() == false && m_model.isCharacterWrap() == false )
            return false;

         switch ( getOrientationType( dc ) )
         {
         case 2:
         case 3:
         {
            // rotated by 90 degrees: swap the available extents
            int iTemp = iXSpace;

            iXSpace = iYSpace;
            iYSpace = iTemp;
         }
         break;

         default:
            break;
         }
         return iXSpace != m_width || iYSpace != m_height;
      }
   }

   /**
    * Width the text needs in the box, from the cached or newly computed extent; getHeight below
    * returns the other half.
    */
   public int getWidth( DC dc, int iXSpace, int iYSpace )
   {
      dc.beginFinalRendering();
      try
      {
         return getLowInt( getExtent( dc, iXSpace, iYSpace ) );
      }
      finally
      {
         dc.endFinalRendering();
      }
   }

   public int getHeight( DC dc, int iXSpace, int iYSpace )
   {
      dc.beginFinalRendering();
      try
      {
         return getHighInt( getExtent( dc, iXSpace, iYSpace ) );
      }
      finally
      {
         dc.endFinalRendering();
      }
   }

   /**
    * Rounds away from zero unless x is within 0.00001 of an integer: 3.2 gives 4, -3.2 gives -4,
    * 7.000004 gives 7.
    */
   private int roundUp( double x )
   {
      int ix = (int) x;

      if ( Math.abs( x - ix ) > .00001 )
      {
         if ( ix > 0 )
            ++ix;
         else
            --ix;
      }
      return ix;
   }

   /**
    * Extent without the clipping rule.
    */
   private long getExtent( DC pDC, int iXSpace, int iYSpace )
   {
      return getExtent( pDC, iXSpace, iYSpace, false );
   }

   /**
    * Returns the text's height, high, and width, low, for the box, laying out again when nothing
    * is cached or hasChanged reports a change. With bKlipExtent, lines stop being counted once
    * they overflow the box, though the first line is always kept.
    */
   private long getExtent( DC pDC, int iXSpace, int iYSpace, boolean bKlipExtent )
   {
      int iWidth = 0;
      int iHeight = 0;

      if ( m_model == null || getCharBuffer() == null || getCharBuffer().length() < 1 )
      {
         // no text: a horizontal line still has the height of its fonts
         if ( m_model != null && m_model.getNumFonts() != 0 && getOrientationType( pDC ) == 0 )
         {
            setFont( pDC, m_model.getFont( 0 ) );

            int iMaxTextHeight = getTextHeight( pDC );

            for ( int i = 1; i < m_model.getNumFonts(); ++i )
            {
               setFont( pDC, m_model.getFont( i ) );
               if ( getTextHeight( pDC ) > iMaxTextHeight )
               {
                  iMaxTextHeight = getTextHeight( pDC );
               }
            }
            return makeLong( iMaxTextHeight, 0 );
         }
         // Without a model, with no fonts, or when the text is not horizontal, empty text has no
         // extent.
         return 0;
      }
      // The single-line path measures into m_rctTemp and leaves m_size untouched.
      if ( canDoNormal( m_model ) )
      {
         m_rctTemp.left = 0;
         m_rctTemp.top = 0;
         m_rctTemp.right = iXSpace;
         m_rctTemp.bottom = iYSpace;
         calcNormal( pDC, m_model.getFont( 0 ), m_rctTemp, m_model.getCharBuffer(), 0,
                     m_model.getCharBuffer().length() );
         return makeLong( m_rctTemp.bottom, m_rctTemp.right );
      }
      // Wrapped text needs a positive length to wrap in: horizontal text needs width, types 1 to 3
      // need height and rotated text needs both; otherwise the extent is 0 and nothing is cached.
      if ( m_model.isWordWrap() )
      {
         switch ( getOrientationType( pDC ) )
         {
         case 0:
            if ( iXSpace < 1 )
            {
               return 0;
            }
            break;

         case 1:
         case 2:
         case 3:
            if ( iYSpace < 1 )
            {
               return 0;
            }
            break;

         default:
            if ( iXSpace < 1 || iYSpace < 1 )
            {
               return 0;
            }
         }
      }
      // m_size -1 forces a measurement even with nothing dirty; getEllipseText relies on this to
      // measure each trial text.
      if ( m_size == -1 || hasChanged( pDC, iXSpace, iYSpace ) )
      {
         if ( getOrientationType( pDC ) != 4 )
         {
            m_offset = 0; // offset of the text position within a rotated box
            relayout( pDC, iXSpace, iYSpace );
            switch ( getOrientationType( pDC ) )
            {
            case 0:
               for ( int i = 0; i < m_lines.length; i++ )
               {
                  iHeight += m_lines[i].m_iHeight;
                  if ( bKlipExtent && iHeight > iYSpace && i > 0 ) // This must clip
                     // immediately.
                  {
                     iHeight -= m_lines[i].m_iHeight;
                     break; // out of for loop
                  }
                  if ( m_lines[i].m_iWidth > iWidth )
                  {
                     iWidth = m_lines[i].m_iWidth;
                  }
               }
               m_actualLineHeight = iHeight;
               break;

            // For columns the roles swap: thicknesses add up into the width and the longest line
            // gives the height.
            case 1:
            case 2:
            case 3:
               for ( int i = 0; i < m_lines.length; i++ )
               {
                  iWidth += m_lines[i].m_iHeight;
                  if ( bKlipExtent && iWidth > iXSpace && i > 0 ) // This must clip
                                                                  // immediately.
                  {
                     iWidth -= m_lines[i].m_iHeight;
                     break; // out of for loop
                  }
                  if ( m_lines[i].m_iWidth > iHeight )
                  {
                     iHeight = m_lines[i].m_iWidth;
                  }
               }
               m_actualLineHeight = iWidth;
               break;

            default:
               break;
            }
         }
         else
         {
            // Rotated text: the tallest font decides how much of the box's diagonal a line may
            // use.
            setFont( pDC, m_model.getFont( 0 ) );

            int iMaxTextHeight = getTextHeight( pDC );
            int i = 1;

            for ( ; i < m_model.getNumFonts(); ++i )
            {
               setFont( pDC, m_model.getFont( i ) );
               if ( getTextHeight( pDC ) > iMaxTextHeight )
               {
                  iMaxTextHeight = getTextHeight( pDC );
               }
            }

            m_radians = getOrientationValue( pDC ) * Math.PI / 180;
            m_tangent = Math.tan( Math.abs( m_radians ) );
            m_sine = Math.sin( Math.abs( m_radians ) );
            m_cosine = Math.cos( Math.abs( m_radians ) );
            // dW is the horizontal run a line needs to climb the full height at this angle; when
            // it exceeds the box width the run is clamped and the height recomputed. The font
            // height's projections are removed from both and the diagonal of what remains is the
            // line length. At 45 degrees, a 300 by 100 box and fonts 20 high: dW 100, both sides
            // 100 - 14.14 = 85.86, and the length is 121.
            double dH = iYSpace;
            double dW = dH / m_tangent;

            if ( dW > iXSpace )
            {
               dW = iXSpace;
               dH = dW * m_tangent;
            }
            double dAvailWidth = dW - (m_sine * iMaxTextHeight);
            double dAvailHeight = dH - (m_cosine * iMaxTextHeight);

            // The vertical limit 1073741823 serves as no limit, so only the line length constrains
            // this layout.
            relayout( pDC,
                      (int) (Math.sqrt( dAvailWidth * dAvailWidth + dAvailHeight * dAvailHeight )),
                      1073741823 );

            double dHorizontalExtent = 0;

            // Each line's horizontal reach is the accumulated offset plus its length times the
            // cosine; the offset grows by a line's height times the sine and, between lines, by a
            // height times cosine over tangent. The height is the largest line length times sine
            // plus thickness times cosine. Negative angles walk the lines from last to first.
            if ( m_radians > 0 )
            {
               for ( i = 0; i < m_lines.length; i++ )
               {
                  dHorizontalExtent += m_lines[i].m_iHeight * m_sine;
                  int iX = roundUp( dHorizontalExtent + m_lines[i].m_iWidth * m_cosine );

                  if ( iX > iWidth )
                  {
                     iWidth = iX;
                  }

                  if ( i < m_lines.length - 1 )
                  {
                     dHorizontalExtent += m_lines[i].m_iHeight * m_cosine / m_tangent;
                  }
                  int iY = roundUp( m_lines[i].m_iWidth * m_sine + m_lines[i].m_iHeight
                                    * m_cosine );

                  if ( iY > iHeight )
                  {
                     iHeight = iY;
                  }
               }
               // m_actualLineHeight is the accumulated offset rounded half up; m_offset is the
               // first line's cosine-over-tangent share, the last line's when the angle is
               // negative.
               m_actualLineHeight = (int) (dHorizontalExtent + .5);
               m_offset = (int) (m_lines[0].m_iHeight * m_cosine / m_tangent + .5);
            }
            else
            {
               for ( i = m_lines.length - 1; i >= 0; i-- )
               {
                  dHorizontalExtent += m_lines[i].m_iHeight * m_sine;
                  int iX = roundUp( dHorizontalExtent + m_lines[i].m_iWidth * m_cosine );

                  if ( iX > iWidth )
                  {
                     iWidth = iX;
                  }

                  if ( i > 0 )
                  {
                     dHorizontalExtent += m_lines[i - 1].m_iHeight * m_cosine / m_tangent;
                  }
                  int iY = roundUp( m_lines[i].m_iWidth * m_sine + m_lines[i].m_iHeight
                                    * m_cosine );

                  if ( iY > iHeight )
                  {
                     iHeight = iY;
                  }
               }
               m_actualLineHeight = (int) (dHorizontalExtent + .5);
               m_offset = (int) (m_lines[m_lines.length - 1].m_iHeight * m_cosine / m_tangent + .5);
            }
         }
         // Every measured branch stores its result here, so later calls with an unchanged box
         // return m_size directly.
         m_size = makeLong( iHeight, iWidth );
      }
      return m_size;
   }

   // Shortens the text and appends "..." so that it fits the given space.
   public void getEllipseText( DC pDC, int iXSpace, int iYSpace )
   {
      int startEnd;
      boolean bAccurate;
      int w = getWidth( pDC, iXSpace, iYSpace );
      int h = getHeight( pDC, iXSpace, iYSpace );

      // Only overflowing text is changed. When the width misses by less than the height, prefixes
      // are measured for height at the given width; otherwise they are measured for width at the
      // given height.
      if ( w > iXSpace || h > iYSpace )
      {
         // bisection search loop
         bAccurate = Math.abs( w - iXSpace ) < Math.abs( h - iYSpace );
         CharBuffer pBuffer = getCharBuffer();
         // sText keeps the full text, since the buffer is rewritten in place for every trial.
         String sText = pBuffer.toString();
         int i = 0;
         int j = pBuffer.length() - 1;
         int mid;
         boolean bFlag = false;

         // Bisection over mid, trying the first mid+1 characters plus "..."; m_size and the dirty
         // flags are reset so every trial lays out again. An exact fit sets i past j and ends the
         // search.
         while ( i <= j )
         {
            mid = (i + j) / 2;
            // recalculate each time to avoid appending '...' to previous iteration
            m_size = -1;
            setDirty( 255 );

            pBuffer.init( sText.substring( 0, mid + 1 ) );
            pBuffer.append( "..." );

            int w2;
            int h2;

            if ( bAccurate )
            {
               w2 = getHeight( pDC, iXSpace, 1073741823 );
               if ( w2 == iYSpace )
                  bFlag = true;
               if ( bFlag )
               {
                  i = mid + 1;
                  j = mid;
               }
               else if ( w2 > iYSpace )
               {
                  j = mid - 1;
               }
               else
               {
                  i = mid + 1;
               }
            }
            else
            {
               h2 = getWidth( pDC, 1073741823, iYSpace );
               if ( h2 == iXSpace )
                  bFlag = true;
               if ( bFlag )
               {
                  i = mid + 1;
                  j = mid;
               }
               else if ( h2 > iXSpace )
               {
                  j = mid - 1;
               }
               else
               {
                  i = mid + 1;
               }
            }
         } // end of bisection search loop

         // A linear scan then grows the prefix from the smaller bound, at least 1, until one
         // overflows; the text kept is one character shorter than that, plus "...". A first
         // overflow at 9 characters keeps 8; if nothing overflows, all but the last character are
         // kept.
         startEnd = Math.min( i, j );
         if ( startEnd < 1 )
         {
            startEnd = 1;
         }
         int endPos = sText.length() - 1;
         int ii = startEnd;

         for ( ; ii <= endPos; ii++ )
         {
            // recalculate each time to avoid appending '...' to previous iteration
            m_size = -1;
            setDirty( 255 );
            pBuffer.init( sText.substring( 0, ii ) );
            pBuffer.append( "..." );

            if ( bAccurate )
            {
               int h2 = getHeight( pDC, iXSpace, 1073741823 );

               if ( h2 > iYSpace )
               {
                  break;
               }
            }
            else
            {
               int w2 = getWidth( pDC, 1073741823, iYSpace );

               if ( w2 > iXSpace )
               {
                  break;
               }
            }
         }
         m_size = -1;
         setDirty( 255 );
         pBuffer.init( sText.substring( 0, ii - 1 ) );
         pBuffer.append( "..." );
      }
   }

   /**
    * Draws line nLineNo over its stored range.
    */
   private void drawRotatedLine( DC dc, double x, double y, int nLineNo, int[] piWordType,
                                 int iLayoutWidth )
   {
      drawRotatedLine( dc, x, y, nLineNo, m_lines[nLineNo].m_iStart,
                       m_lines[nLineNo].m_iEnd, piWordType, iLayoutWidth );
   }

   /**
    * Draws iStart..iEnd along the slant from x, y. A step of width w moves x by w times the sine
    * and y by w times the cosine, up for positive angles and down for negative ones. Positions are
    * rounded half up when passed to drawChars, which receives -m_radians as the angle.
    */
   private void drawRotatedLine( DC dc, double x, double y, int nLineNo, int iStart,
                                 int iEnd, int[] piWordType, int iLayoutWidth )
   {
      int iCurrentEnd;
      CharBuffer pchBuffer = getCharBuffer();

      // Justified and distributed alignment.
      int iNormalStep = 0;
      int iInnerStep = 0;
      int iHorzAlign = m_model.getHorizontalAlignment();

      // Alignments 2 and 3 move multi-line text along the line by the length unused against
      // iLayoutWidth, halved for centering; a single line is not moved. Alignments 5 and 7 compute
      // a step per space against m_layoutWidth, the remainder handed out one unit per space.
      switch ( iHorzAlign )
      {
      case 2:
      case 3:
      {
         if ( m_lines.length > 1 )
         {
            double dHzOffset = iLayoutWidth - m_lines[nLineNo].m_iWidth;

            if ( iHorzAlign == 2 )
               dHzOffset /= 2;
            x += dHzOffset * m_sine;
            if ( getOrientationValue( dc ) >= 0 )
               y -= dHzOffset * m_cosine;
            else
               y += dHzOffset * m_cosine;
         }
         break;
      }

      case 5:
      case 7:
         if ( m_lines[nLineNo].m_iNumSpaces >= 1 )
         {
            iNormalStep = (m_layoutWidth - m_lines[nLineNo].m_iWidth)
                          / m_lines[nLineNo].m_iNumSpaces;
            iInnerStep = (m_layoutWidth - m_lines[nLineNo].m_iWidth)
                         % m_lines[nLineNo].m_iNumSpaces;
         }
         break;

      default:
         break;
      }
      while ( iStart <= iEnd )
      {
         int iSpacePos = -1;

         iCurrentEnd = Math.min( iEnd, getEnd( iStart ) );
         // Without stretching, pieces follow font spans only; with it they also end at each space
         // so the step can be added there.
         if ( iNormalStep != 0 || iInnerStep != 0 )
         {
            iSpacePos = getNextSpace( iStart, iEnd, piWordType );
            iCurrentEnd = Math.min( iSpacePos, iCurrentEnd );
         }
         setFontForPos( dc, iStart );
         dc.drawChars( pchBuffer, iStart, iCurrentEnd - iStart + 1, (int) (x + 0.5),
                       (int) (y + 0.5), -m_radians );
         if ( iCurrentEnd < iEnd )
         {
            int iMetricsWidth = getTextWidth( dc, iStart, iCurrentEnd );

            x += iMetricsWidth * m_sine;
            if ( m_radians > 0 )
            {
               y -= iMetricsWidth * m_cosine;
            }
            else
            {
               y += iMetricsWidth * m_cosine;
            }
            // Is there a sign and justification or distribution to distribute?
            if ( iCurrentEnd == iSpacePos )
            {
               if ( iNormalStep != 0 )
               {
                  x += iNormalStep * m_sine;
                  if ( m_radians > 0 )
                  {
                     y -= iNormalStep * m_cosine;
                  }
                  else
                  {
                     y += iNormalStep * m_cosine;
                  }
               }
               // Always using rounding
               if ( iInnerStep > 0 )
               {
                  x += m_sine;
                  if ( m_radians > 0 )
                  {
                     y -= m_cosine;
                  }
                  else
                  {
                     y += m_cosine;
                  }
                  --iInnerStep;
               }
            }
         }
         iStart = iCurrentEnd + 1;
      }
   }

   /**
    * Places rotated lines using the extent from getExtent, which also runs the layout and sets the
    * angle values. For non-negative angles the reference y sits at the bottom of the text, so top
    * alignment adds the extent height. Horizontal alignment 2 and 3 center or right-align the
    * whole extent, and 5 and 7 spread the free width between lines.
    */
   private void drawRotated( DC dc, int x, int y, int iXSpace, int iYSpace )
   {
      long lExtent = getExtent( dc, iXSpace, iYSpace );
      int iExtentX = getLowInt( lExtent );
      int iExtentY = getHighInt( lExtent );
      int[] piWordType = getTextLayoutInfo( getCharBuffer() );
      int dx = 0;
      int iInnerDX = 0;
      int iOrientationValue = getOrientationValue( dc );

      switch ( m_model.getVerticalAlignment() )
      {
      case 0:
         if ( iOrientationValue >= 0 )
            y += iExtentY;
         break;
      case 1:
         y += iOrientationValue >= 0 ? iYSpace - (iYSpace - iExtentY) / 2
                                                                         : (iYSpace - iExtentY)
                                                                           / 2;
         break;
      case 2:
         y += iOrientationValue >= 0 ? iYSpace : iYSpace - iExtentY;
         break;
      case 3:
      case 4:
         if ( iOrientationValue >= 0 )
            y += iYSpace;
         break;
      default:
         break;
      }
      switch ( m_model.getHorizontalAlignment() )
      {
      case 2:
         x += (iXSpace - iExtentX) / 2;
         break;
      case 3:
         x += iXSpace - iExtentX;
         break;

      case 5:
      case 7:
         if ( m_lines.length > 1 )
         {
            // Brute force line distribution with rounding error
            dx = (iXSpace - iExtentX) / (m_lines.length - 1);
            iInnerDX = (iXSpace - iExtentX) % (m_lines.length - 1);
         }
         break;

      default:
         break;
      }
      double origX = x;

      // Non-negative angles draw lines first to last, each baseline moved along the slant by its
      // ascent and descent; the next origin adds this line's height times sine, the next line's
      // height times cosine over tangent, and the gap. Negative angles walk from the last line to
      // the first in the same way.
      if ( iOrientationValue >= 0 )
      {
         for ( int i = 0; i < m_lines.length; i++ )
         {
            // iDescent is the part of the line below the baseline.
            int iDescent = m_lines[i].m_iHeight - m_lines[i].m_iAscent;

            drawRotatedLine( dc, origX + m_lines[i].m_iAscent * m_sine,
                             y - iDescent * m_cosine, i, piWordType, iExtentX );
            if ( i < m_lines.length - 1 )
            {
               origX = origX + m_lines[i].m_iHeight * m_sine + m_lines[i + 1].m_iHeight
                        * m_cosine / m_tangent + dx;
               if ( iInnerDX > 0 )
               {
                  origX += 1;
                  --iInnerDX;
               }
            }
         }
      }
      else
      {
         for ( int i = m_lines.length - 1; i >= 0; i-- )
         {
            drawRotatedLine( dc, origX
                                 + (m_lines[i].m_iHeight - m_lines[i].m_iAscent) * m_sine, y
                                                                                           + m_lines[i].m_iAscent
                                                                                             * m_cosine,
                             i, piWordType, iExtentX );
            if ( i > 0 )
            {
               double nextX = origX + m_lines[i].m_iHeight * m_sine + m_lines[i - 1].m_iHeight
                              * m_cosine / m_tangent + dx;
               if ( iInnerDX > 0 )
               {
                  nextX += 1;
                  --iInnerDX;
               }
               origX = nextX;
            }
         }
      }
   }

   /**
    * Scratch model shared by the drawText and textOut overloads, created on first use and
    * registered with this view through addView.
    */
   private MFText getTempModel()
   {
      if ( m_tmpModel == null )
      {
         m_tmpModel = new MFText();
         m_tmpModel.addView( this );
      }
      return m_tmpModel;
   }

   /**
    * Prepares the scratch model for pchBuffer: the style is copied and every flag marked dirty
    * only when it differs from the one already there, and a model without fonts gets the current
    * font of dc or the layout.
    */
   private MFText getTempModel( DC dc, CharBuffer pchBuffer, MFTextStyle pModelStyle )
   {
      MFText pTmpText = getTempModel();

      pTmpText.setText( pchBuffer );
      if ( pModelStyle.equals( pTmpText.getStyle() ) == false )
      {
         pTmpText.getStyle().copy( pModelStyle, null );
         pTmpText.setDirty( 255 );
      }
      if ( pTmpText.getNumFonts() == 0 )
      {
         Font F = getCurrentFont( dc );

         pTmpText.setFont( F );
      }
      return pTmpText;
   }

   /**
    * Current font from dc, filling a new Font(dc), or from the TextLayout; null with neither.
    */
   private Font getCurrentFont( DC dc )
   {
      if ( dc != null )
      {
         return dc.getCurrentFont( new Font( dc ) );
      }
      if ( m_textLayout != null )
      {
         return m_textLayout.getCurrentFont();
      }
      return null;
   }

   /**
    * false with neither a dc nor a TextLayout, which sends every orientation type other than 0 and
    * 1 back to 0.
    */
   private boolean canRotateText( DC dc )
   {
      if ( dc != null )
      {
         return dc.canRotateText();
      }
      if ( m_textLayout != null )
      {
         return m_textLayout.canRotateText();
      }
      return false;
   }

   // query flags that ask for a calculation instead of drawing
   private static long  m_iCalcMask = 0x700F200L;

   /**
    * Measures or draws pModel in pRect, depending on whether lQry has any calculation bit. The
    * fast path returns the text height in the high half; otherwise pModel becomes this view's
    * model for the call only, every dirty bit is set, and the result packs m_actualLineHeight high
    * and m_offset low.
    */
   public long drawText( DC dc, MFText pModel, Rect pRect, long lQry )
   {
      long lResult = 0;

      dc.beginFinalRendering();
      try
      {
         if ( canDoNormal( pModel ) )
         {
            Font font = (pModel.getStyle() != null && pModel.getStyle().getRuns() != null)
                                                                                          ? pModel.getFont( 0 )
                                                                                          : null;

            // m_iCalcMask covers 0x200, 0x1000, 0x2000, 0x4000, 0x8000, 0x1000000, 0x2000000 and
            // 0x4000000, the bits tested in the calculation branch.
            if ( (lQry & m_iCalcMask) != 0 )
            {
               calcNormal( dc, font, pRect, pModel.getCharBuffer(), 0,
                           pModel.getCharBuffer().length() );
            }
            else
            {
               drawNormal( dc, font, pRect, pModel.getHorizontalAlignment(),
                           pModel.getVerticalAlignment(), pModel.getCharBuffer(), true );
            }
            lResult = makeLong( getTextHeight( dc ), 0 );
         }
         else
         {
            assert (m_baseModel == null);
            m_model = pModel;
            m_baseModel = pModel;

            try
            {
               setDirty( 0xFFFF ); // Force recalc of metrics.
               if ( (lQry & m_iCalcMask) != 0 )
               {
                  // A 0x200 query with one side zero becomes an extent query on the other side:
                  // zero width gives 0x2000 and zero height gives 0x8000. Both sides zero leaves
                  // the query unchanged.
                  if ( ((lQry & 0x200L) != 0)
                       && ((pRect.getWidth() > 0) || (pRect.getHeight() > 0)) )
                  {
                     if ( pRect.getWidth() == 0 )
                     {
                        lQry &= ~0x200L;
                        lQry |= 0x2000L;
                     }
                     if ( pRect.getHeight() == 0 )
                     {
                        lQry &= ~0x200L;
                        lQry |= 0x8000L;
                     }
                  }
                  // The first matching bit wins in this order, so a query with both 0x1000 and
                  // 0x4000 only fills the width.
                  if ( (lQry & 0x1000L) != 0 ) // the width for the given height
                  {
                     pRect.right = pRect.left
                                   + getWidth( dc, 1073741823, pRect.getHeight() );
                  }
                  else if ( (lQry & 0x4000L) != 0 ) // the height for the given width
                  {
                     pRect.bottom = pRect.top
                                    + getHeight( dc, pRect.getWidth(), 1073741823 );
                     // For angled text calcBestFitWidth then runs, overwriting both right and
                     // bottom.
                     if ( pModel.getStyle().getOrientationValue() != 0 )
                     {
                        calcBestFitWidth( dc, pRect );
                     }
                  }
                  else if ( (lQry & 0x2000L) != 0 ) // the extent for the given height
                  {
                     long extents = getExtent( dc, 1073741823, pRect.getHeight() );
                     pRect.right = pRect.left + getLowInt( extents );
                     pRect.bottom = pRect.top + getHighInt( extents );
                  }
                  else if ( (lQry & 0x8000L) != 0 ) // the extent for the given width
                  {
                     long extents = getExtent( dc, pRect.getWidth(), 1073741823 );
                     pRect.right = pRect.left + getLowInt( extents );
                     pRect.bottom = pRect.top + getHighInt( extents );
                  }
                  else if ( (lQry & 0x200L) != 0 )
                  {
                     long extents = getExtent( dc, pRect.getWidth(), pRect.getHeight() );

                     // 0x800 asks for the width as well; without it only the bottom moves.
                     if ( (lQry & 0x800L) != 0 )
                     {
                        pRect.right = pRect.left + getLowInt( extents );
                        pRect.bottom = pRect.top + getHighInt( extents );
                     }
                     else
                     {
                        pRect.bottom = pRect.top + getHighInt( extents );
                     }
                  }
                  else if ( (lQry & 0x1000000L) != 0 )
                  {
                     calcBestFitWidth( dc, pRect );
                  }
                  else if ( (lQry & 0x2000000L) != 0 )
                  {
                     calcBestFitHeight( dc, pRect );
                  }
                  else if ( (lQry & 0x4000000L) != 0 ) // the extent clipped to the
                                                       // given width, height
                  {
                     long extents = getExtent( dc, pRect.getWidth(), pRect.getHeight(),
                                               true );
                     pRect.right = pRect.left + getLowInt( extents );
                     pRect.bottom = pRect.top + getHighInt( extents );
                  }
               }
               else
               { // drawing
                  assert (dc != null);
                  long extent;
                  boolean bIsKlip = false;

                  // 0x400 turns on clipping when the laid-out extent exceeds the rectangle.
                  if ( (lQry & 0x400L) != 0 )
                  {
                     extent = getExtent( dc, pRect.getWidth(), pRect.getHeight() );
                     int extentWidth = getLowInt( extent );
                     int extentHeight = getHighInt( extent );

                     bIsKlip = (extentWidth > pRect.getWidth() || extentHeight > pRect.getHeight());
                  }

                  if ( bIsKlip )
                  {
                     dc.saveClip( pRect );
                  }
                  draw( dc, pRect.left, pRect.top, pRect.getWidth(), pRect.getHeight() );
                  if ( bIsKlip )
                  {
                     dc.restoreClip();
                  }
               }
            }
            finally
            {
               // The model is detached even when a query throws, so the next call starts with no
               // base model.
               m_model = null;
               m_baseModel = null;
            }
            // Reports the values of the last layout, whichever branch ran.
            lResult = makeLong( m_actualLineHeight, m_offset );
         }
      }
      finally
      {
         dc.endFinalRendering();
      }
      return lResult;
   }

   /**
    * True for text longer than one character when character wrap is on, or when word wrap is on
    * and the first word break ends before the text does.
    */
   private boolean canWrap()
   {
      if ( m_model != null )
      {
         CharBuffer pBuffer = getCharBuffer();
         int iLen = pBuffer.length();

         if ( iLen > 1 )
         {
            if ( m_model.isCharacterWrap() )
            {
               return true;
            }
            if ( m_model.isWordWrap() )
            {
               int[] ptiWordType = getTextLayoutInfo( pBuffer );

               long lBreak = getNextWordBreak( pBuffer, 0, ptiWordType );
               int iLastThis = getLowInt( lBreak );
               int iLastNext = getHighInt( lBreak );

               return (iLastThis < iLen || iLastNext < iLen - 1);
            }
         }
      }
      return false;
   }

   /**
    * Searches for a width below the unwrapped width whose layout stays within pRect's height and
    * is at least as wide as tall, then sets pRect to the extent at that width. Text that cannot
    * wrap takes its extent at the given width directly.
    */
   private void calcBestFitHeight( DC dc, Rect pRect )
   {
      int iWidth = pRect.getWidth();
      int iHeight = pRect.getHeight();
      int iNoLimit = 1073741823;
      long lExtents = getExtent( dc, iWidth, iNoLimit );
      int iCurWidth = getLowInt( lExtents );
      int iCurHeight = getHighInt( lExtents );

      if ( !canWrap() )
      {
         pRect.right = pRect.left + iCurWidth;
         pRect.bottom = pRect.top + iCurHeight;
         return;
      }

      int iBestFitHeight;

      // Bisection over widths 0..current width - 1: a candidate whose layout is wider than itself
      // stops the search; one that fits the height and is at least as wide as tall becomes the new
      // best and the search moves lower.
      if ( iCurHeight >= iHeight || iCurWidth > iWidth )
      {
         iBestFitHeight = iCurWidth;
      }
      else
      { // must expand
         int min = 0;
         int iMid;
         int max = iCurWidth - 1;

         iBestFitHeight = iCurWidth;

         while ( min <= max )
         {
            iMid = (min + max) / 2;
            lExtents = getExtent( dc, iMid, iNoLimit );
            iCurWidth = getLowInt( lExtents );
            iCurHeight = getHighInt( lExtents );

            if ( iCurWidth > iMid ) // Quit if worse than a character!
               break;

            if ( (iCurHeight <= iHeight) && (iCurWidth >= iCurHeight) )
            {
               iBestFitHeight = iMid < iBestFitHeight ? iMid : iBestFitHeight;

               max = iMid - 1;
            }
            else
               min = iMid + 1;
         }
      }

      // The estimate shrinks one unit at a time until the height would pass the limit or it no
      // longer exceeds the resulting height, then the last step is undone. An estimate below the
      // current height is raised to it.
      if ( iBestFitHeight > iCurHeight )
      {
         int iLineHeight;

         do
         {
            --iBestFitHeight;
            lExtents = getExtent( dc, iBestFitHeight, iNoLimit );
            iCurWidth = getLowInt( lExtents );
            iLineHeight = getHighInt( lExtents );

            // Not allowed to grow beyond the given height: back off 1 on the guess
            if ( iLineHeight > iHeight || iBestFitHeight <= iLineHeight )
            {
               break;
            }
         }
         while ( true );
         ++iBestFitHeight;
      }
      else if ( iBestFitHeight < iCurHeight )
      { // text will not fit in one line
         iBestFitHeight = iCurHeight;
      }

      lExtents = getExtent( dc, iBestFitHeight, iNoLimit );
      iCurWidth = getLowInt( lExtents );
      iCurHeight = getHighInt( lExtents );

      pRect.right = pRect.left + iCurWidth;
      pRect.bottom = pRect.top + iCurHeight;
   }

   // Copy of height except reversed and giving max width for a length
   private void calcBestFitWidth( DC dc, Rect pRect )
   {
      int iWidth = pRect.getWidth();
      int iHeight = pRect.getHeight();
      int iNoLimit = 1073741823;
      long lExtents = getExtent( dc, iNoLimit, iHeight );
      int iCurWidth = getLowInt( lExtents );
      int iCurHeight = getHighInt( lExtents );

      if ( !canWrap() )
      {
         pRect.right = pRect.left + iCurWidth;
         pRect.bottom = pRect.top + iCurHeight;
         return;
      }

      int iBestFitWidth;

      // Same search as calcBestFitHeight with the axes swapped: candidates are heights, and the
      // result must fit pRect's width and be at least as tall as wide.
      if ( iCurWidth >= iWidth || iCurHeight > iHeight )
      {
         iBestFitWidth = iCurHeight;
      }
      else
      { // must expand
         int min = 0;
         int iMid;
         int max = iCurHeight - 1;

         iBestFitWidth = iCurHeight; // Give the min

         while ( min <= max )
         {
            iMid = (min + max) / 2;
            lExtents = getExtent( dc, iNoLimit, iMid );
            iCurWidth = getLowInt( lExtents );
            iCurHeight = getHighInt( lExtents );

            if ( iCurHeight > iMid ) // Quit if worse than a character!
               break;

            if ( (iCurWidth <= iWidth) && (iCurHeight >= iCurWidth) )
            {
               iBestFitWidth = iMid < iBestFitWidth ? iMid : iBestFitWidth;

               max = iMid - 1;
            }
            else
               min = iMid + 1;
         }
      }

      if ( iBestFitWidth > iCurWidth )
      {
         int iLineWidth;

         do
         {
            --iBestFitWidth;
            lExtents = getExtent( dc, iNoLimit, iBestFitWidth );
            iLineWidth = getLowInt( lExtents );
            iCurHeight = getHighInt( lExtents );

            // Not allowed to grow beyond the given width: back off 1 on the guess
            if ( iLineWidth > iWidth || iBestFitWidth <= iLineWidth )
            {
               break;
            }
         }
         while ( true );
         ++iBestFitWidth;
      }
      else if ( iBestFitWidth < iCurWidth ) // text will not fit in one line
      {
         iBestFitWidth = iCurWidth;
      }

      lExtents = getExtent( dc, iNoLimit, iBestFitWidth );
      iCurWidth = getLowInt( lExtents );
      iCurHeight = getHighInt( lExtents );

      pRect.right = pRect.left + iCurWidth;
      pRect.bottom = pRect.top + iCurHeight;
   }

   /**
    * Tests the bits in the order 0x1, 0x4, 0x2, 0x8, so 0x6 gives 3 because 0x4 comes before 0x2;
    * no bit gives 1.
    */
   private int getHorzStyleFromFormat( long lQry )
   {
      return ((lQry & 0x1L) != 0) ? 1
             : ((lQry & 0x4L) != 0) ? 3
                                   : ((lQry & 0x2L) != 0) ? 2
                                                         : ((lQry & 0x8L) != 0) ? 5
                                                                               : 1;
   }

   /**
    * 0x10 gives 0, then 0x40 gives 2, then 0x20 gives 1; no bit gives 0.
    */
   private int getVertStyleFromFormat( long lQry )
   {
      return ((lQry & 0x10L) != 0) ? 0
             : ((lQry & 0x40L) != 0) ? 2
                                    : ((lQry & 0x20L) != 0) ? 1
                                                           : 0;
   }

   /**
    * 0x10000000 gives 1 and 0x20000000 gives 2, the first winning; 0 leaves the reading order to
    * be resolved from the text.
    */
   private int getReadingOrderFromFormat( long lQry )
   {
      return ((lQry & 0x10000000L) != 0) ? 1
             : ((lQry & 0x20000000L) != 0) ? 2
                                          : 0;
   }

   /**
    * The fast path needs alignment 1, 2 or 3, no orientation in bits 32 to 39, and either no 0x100
    * bit or 0x100 together with 0x80, without 0x40000000 and without an explicit reading order.
    * With 0x8 alone the alignment is 5 and the format is rejected.
    */
   private boolean canDoNormalFormat( long lQry )
   {
      return canDoNormalHorzAlign( getHorzStyleFromFormat( lQry ) )
             && (((lQry & 0xff00000000L) >>> 32) == 0)
             && ((lQry & 0x100L) == 0
                 || (((lQry & 0x80L) != 0)
                  && ((lQry & 0x40000000L) == 0) && getReadingOrderFromFormat( lQry ) == 0));
   }

   /**
    * Draws or measures pchBuffer with formatting taken from lQry. The fast path needs an accepted
    * format, at most one run font and characters canDoNormal accepts; otherwise the scratch model
    * is set up from the bits and passed to the model overload.
    */
   public long drawText( DC dc, CharBuffer pchBuffer, Rect pRect, long lQry,
                         MFTextRuns pModelRuns )
   {
      long lResult = 0;

      dc.beginFinalRendering();
      try
      {
         int iReadingOrder = getReadingOrderFromFormat( lQry );

         if ( iReadingOrder == 0 )
         {
            iReadingOrder = getTextLayoutInfo().resolveContextReadingOrder( pchBuffer );
         }
         if ( canDoNormalFormat( lQry ) && canDoNormal( pModelRuns )
              && canDoNormal( pchBuffer, 0, pchBuffer.length(), iReadingOrder == 1 ) )
         {
            Font font = pModelRuns == null ? null : pModelRuns.getFont( 0 );

            if ( (lQry & m_iCalcMask) != 0 )
            {
               calcNormal( dc, font, pRect, pchBuffer, 0, pchBuffer.length() );
            }
            else
            {
               drawNormal( dc, font, pRect, getHorzStyleFromFormat( lQry ),
                           getVertStyleFromFormat( lQry ), pchBuffer, true );
            }
            lResult = makeLong( getTextHeight( dc ), 0 );
         }
         else
         {
            MFText tempModel = getTempModel();
            MFTextRuns modelRuns = null;
            boolean resetModelRuns = false;

            // Caller runs replace the scratch model's runs for this call only and are put back
            // afterwards; without runs the current font of dc is used.
            if ( pModelRuns == null )
            {
               tempModel.setText( pchBuffer, getCurrentFont( dc ) );
            }
            else
            {
               tempModel.setText( pchBuffer );
               modelRuns = tempModel.getRuns();
               tempModel.setRuns( pModelRuns );
               resetModelRuns = true;
            }
            // Word and character wrap are both on exactly when 0x100 is set and 0x80 is clear.
            tempModel.setWordWrap( (lQry & 0x100L) != 0
                                   && (lQry & 0x80L) == 0 );
            tempModel.setCharacterWrap( (lQry & 0x100L) != 0
                                        && (lQry & 0x80L) == 0 );
            tempModel.setHorizontalAlignment( getHorzStyleFromFormat( lQry ) );
            tempModel.setVerticalAlignment( getVertStyleFromFormat( lQry ) );
            tempModel.setReadingOrder( iReadingOrder );

            int iOrient;

            // Bits 32 to 39 hold the orientation; 0 means none and any other value is stored less
            // 91. Top line adjustment is only on for an angle of 0, and 0x40000000 turns on
            // ellipses.
            iOrient = (int) ((lQry & 0xff00000000L) >>> 32);
            tempModel.setOrientationValue( (iOrient == 0) ? 0
                                                          : iOrient
                                                            - 91 );
            tempModel.setTopLineAdjustment( tempModel.getOrientationValue() == 0 );
            tempModel.setEllipses( ((lQry & 0x40000000L) != 0) );
            lResult = drawText( dc, tempModel, pRect, lQry );
            if ( resetModelRuns )
            {
               tempModel.setRuns( modelRuns );
            }
         }
      }
      finally
      {
         dc.endFinalRendering();
      }
      return lResult;
   }

   /**
    * Works like the runs overload, but the style copied into the scratch model by getTempModel
    * supplies the model settings; lQry still chooses measuring or drawing, and its bit 0x10000000
    * is passed to the character check.
    */
   public long drawText( DC dc, CharBuffer pchBuffer, Rect pRect, MFTextStyle pModelStyle,
                         long lQry )
   {
      dc.beginFinalRendering();
      try
      {
         if ( canDoNormalFormat( lQry ) && canDoNormal( pModelStyle )
              && canDoNormal( pchBuffer, 0, pchBuffer.length(), (lQry & 0x10000000L) != 0 ) )
         {
            Font font = (pModelStyle != null && pModelStyle.getRuns() != null)
                                                                               ? pModelStyle.getFont( 0 )
                                                                               : null;

            if ( (lQry & m_iCalcMask) != 0 )
            {
               calcNormal( dc, font, pRect, pchBuffer, 0, pchBuffer.length() );
            }
            else
            {
               drawNormal( dc, font, pRect, getHorzStyleFromFormat( lQry ),
                           getVertStyleFromFormat( lQry ), pchBuffer, true );
            }
            return makeLong( getTextHeight( dc ), 0 );
         }
         return drawText( dc, getTempModel( dc, pchBuffer, pModelStyle ), pRect, lQry );
      }
      finally
      {
         dc.endFinalRendering();
      }
   }

   /**
    * Scratch rectangle for textOut, created on first use.
    */
   private Rect     m_tmpDrawRect    = null;

   public void textOut( DC pDC, int x, int y, CharBuffer pchBuffer, int iStart,
                        int iLength, MFTextRuns pModelRuns )
   {
      textOut( pDC, x, y, pchBuffer, iStart, iLength, pModelRuns, 0L );
   }

   /**
    * Draws iLength characters from iStart as one unwrapped, left and top aligned line at x, y; a
    * zero length draws nothing. With no reading order bits and accepted characters it draws
    * directly, in the current font or the only run font; otherwise a scratch model goes through
    * the model drawText with query 0, which draws without clipping.
    */
   public void textOut( DC pDC, int x, int y, CharBuffer pchBuffer, int iStart,
                        int iLength, MFTextRuns pModelRuns, long lDrawFlags )
   {
      pDC.beginFinalRendering();
      try
      {
         int iReadingOrder = getReadingOrderFromFormat( lDrawFlags );

         if ( iReadingOrder == 0 )
         {
            iReadingOrder = getTextLayoutInfo().resolveContextReadingOrder( pchBuffer.getChars(),
                                                                            iStart,
                                                                            iLength );
         }

         if ( iLength > 0 )
         {
            if ( (lDrawFlags & 0x30000000L) == 0
                 && canDoNormal( pchBuffer, iStart, iLength, iReadingOrder == 1 ) )
            {
               if ( pModelRuns == null )
               {
                  drawNormal( pDC, null, x, y, pchBuffer, iStart, iLength );
                  return;
               }
               if ( canDoNormal( pModelRuns ) )
               {
                  drawNormal( pDC, pModelRuns.getFont( 0 ), x, y, pchBuffer, iStart,
                              iLength );
                  return;
               }
            }

            MFText tempModel = getTempModel();

            // A partial range is copied into a new string so the model sees only those characters.
            if ( iStart != 0 || iLength != pchBuffer.length() )
            {
               tempModel.setText( pchBuffer.toString().substring( iStart,
                                                                  iStart + iLength ) );
            }
            else
            {
               tempModel.setText( pchBuffer );
            }

            boolean resetModelRuns = false;
            MFTextRuns modelRuns = null;

            if ( pModelRuns == null )
            {
               tempModel.setFont( getCurrentFont( pDC ) );
            }
            else
            {
               modelRuns = tempModel.getRuns();
               tempModel.setRuns( pModelRuns );
               resetModelRuns = true;
            }

            tempModel.setWordWrap( false );
            tempModel.setCharacterWrap( false );
            tempModel.setHorizontalAlignment( 1 );
            tempModel.setVerticalAlignment( 0 );
            tempModel.setOrientationValue( 0 );
            tempModel.setReadingOrder( iReadingOrder );

            if ( m_tmpDrawRect == null )
            {
               m_tmpDrawRect = new Rect();
            }
            m_tmpDrawRect.set( x, y, 1073741823, 1073741823 );

            drawText( pDC, tempModel, m_tmpDrawRect, 0 );

            if ( resetModelRuns )
            {
               tempModel.setRuns( modelRuns );
            }
         }
      }
      finally
      {
         pDC.endFinalRendering();
      }
   }

   /**
    * Without digit substitution only characters up to CR are checked, so tab, LF and CR reject;
    * with it, characters up to '9' are checked and digits reject too. With substitution '5'
    * rejects but '.' passes, since it is below '0'.
    */
   private boolean canDoNormal( CharBuffer pchBuffer, int iStart, int iLength,
                                boolean bRTL )
   {
      char chTest = m_isDigitSubstitution ? '9' : '\r';
      int iStop = iStart + iLength;

      for ( int i = iStart; i < iStop; ++i )
      {
         char ch = pchBuffer.charAt( i );

         if ( ch <= chTest )
         {
            // Handle TAB, LF, CR as well as digits
            if ( ch == '\r' || ch == '\n' || ch == '\t' || ch >= '0' )
            {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * A null runs object or exactly one font keeps the fast path; zero fonts or several reject it.
    */
   private boolean canDoNormal( MFTextRuns pRuns )
   {
      return pRuns == null || pRuns.getNumFonts() == 1;
   }

   /**
    * The fast path needs no wrap, no angle, alignment 1 to 3, at most one font, no reading order
    * and no ellipses.
    */
   private boolean canDoNormal( MFTextStyle pStyle )
   {
      return !(pStyle.isWordWrap() || pStyle.isCharacterWrap())
             && pStyle.getOrientationValue() == 0
             && canDoNormalHorzAlign( pStyle.getHorizontalAlignment() )
             && canDoNormal( pStyle.getRuns() )
             && pStyle.getReadingOrder() == 0
             && !pStyle.isEllipses();
   }

   /**
    * Combines the style check with the character check over the whole text.
    */
   private boolean canDoNormal( MFText pText )
   {
      return canDoNormal( pText.getStyle() )
             && canDoNormal( pText.getCharBuffer(), 0, pText.getCharBuffer().length(),
                             pText.getStyle().getReadingOrder() == 2 );
   }

   // left, right and center alignment
   private boolean canDoNormalHorzAlign( int iStyle )
   {
      return (iStyle == 1
              || iStyle == 3
              || iStyle == 2);
   }

   /**
    * Draws with the top at y: the baseline is y plus dc.getTextAscent(), read after pFontMFT is
    * set when given.
    */
   private void drawNormal( DC pDC, Font pFontMFT, int x, int y, CharBuffer pchBuffer,
                            int iBufferStart, int iLength )
   {
      if ( pFontMFT != null )
      {
         setFont( pDC, pFontMFT );
      }
      pDC.drawChars( pchBuffer, iBufferStart, iLength, x, y + pDC.getTextAscent() );
   }

   /**
    * Sets right and bottom from left and top plus the single-line width and height; left and top
    * stay as they are.
    */
   private void calcNormal( DC pDC, Font pFontMFT, Rect pTextRect,
                            CharBuffer pchBuffer, int iBufferStart, int iLength )
   {
      if ( pFontMFT != null )
      {
         setFont( pDC, pFontMFT );
      }
      pTextRect.right = pTextRect.left + getTextWidth( pDC, pchBuffer, iBufferStart, iLength );
      pTextRect.bottom = pTextRect.top + getTextHeight( pDC );
   }

   /**
    * Scratch rectangle for the overflow test in drawNormal.
    */
   private Rect m_rctDrwNorm = new Rect();

   /**
    * Draws one line aligned in pRect: 1 left, 2 centered, 3 right; vertically 1 centered, 2
    * bottom, anything else top. With bClip the text is measured first and clipping is saved only
    * if it overflows. A rect 200 wide with text 120 wide, centered: x moves by 40.
    */
   private void drawNormal( DC pDC, Font pFontMFT, Rect pRect, int iHorz, int iVert,
                            CharBuffer pchBuffer, boolean bClip )
   {
      int iBufferStart = 0;

      if ( bClip )
      {
         m_rctDrwNorm.copy( pRect );
         calcNormal( pDC, pFontMFT, m_rctDrwNorm, pchBuffer, iBufferStart, pchBuffer.length() );
         bClip = (pRect.getWidth() < m_rctDrwNorm.getWidth() || pRect.getHeight() < m_rctDrwNorm.getHeight());
         if ( bClip )
         {
            pDC.saveClip( pRect );
         }
      }
      int iX = pRect.left;
      int iY = pRect.top;

      switch ( iHorz )
      {
      case 1:
         break;

      case 2:
         iX += (pRect.getWidth() - getTextWidth( pDC, pchBuffer, iBufferStart,
                                                 pchBuffer.length() )) / 2;
         break;

      case 3:
         iX += (pRect.getWidth() - getTextWidth( pDC, pchBuffer, iBufferStart,
                                                 pchBuffer.length() ));
         break;

      default:
         // Every caller reaches this only after canDoNormalHorzAlign accepted 1, 2 or 3.
         assert (false);
         break;
      }

      switch ( iVert )
      {
      case 1:
         iY += (pRect.getHeight() - getTextHeight( pDC )) / 2;
         break;
      case 2:
         iY += (pRect.getHeight() - getTextHeight( pDC ));
         break;
      default:
         break;
      }
      drawNormal( pDC, pFontMFT, iX, iY, pchBuffer, iBufferStart, pchBuffer.length() );
      if ( bClip )
      {
         pDC.restoreClip();
      }
   }

   /**
    * Lines in the last layout.
    */
   int getNumLines()
   {
      return m_numLines;
   }

   /**
    * One laid-out line: m_iStart and m_iEnd are inclusive indices, with m_iEnd below m_iStart for
    * an empty line; m_iWidth is the length along the line, m_iHeight its thickness, m_iNumSpaces
    * the count used to stretch it, m_iAscent its largest ascent, and m_bEndOfPara whether a hard
    * break ended it.
    */
   public class LineItem
   {
      public int      m_iStart;
      public int      m_iEnd;
      public int      m_iWidth;
      public int      m_iHeight;
      public int      m_iNumSpaces;
      public int      m_iAscent;
      public boolean  m_bEndOfPara;

      /**
       * The field text is built inside an assert statement, which Java only evaluates with
       * assertions enabled; otherwise the text from super.toString() is returned.
       */
      @Override
      public String toString()
      {
         IndirectValue result = new IndirectValue( super.toString() );

         assert new Debug.AssertBlock()
         {
            @Override
            protected void run()
            {
               result.set( "Start:" + m_iStart + " End:" + m_iEnd + " Width:" + m_iWidth
                           + " Height:" + m_iHeight + " #Spaces:" + m_iNumSpaces + " Ascent:"
                           + m_iAscent + " Para:" + m_bEndOfPara );
            }
         }.result();
         return (String) result.get();
      }
   }

   /**
    * Dumps the fields and every line, through LineItem.toString, only when assertions are enabled;
    * otherwise the text from super.toString() is returned.
    */
   @Override
   public String toString()
   {
      IndirectValue result = new IndirectValue( super.toString() );

      assert new Debug.AssertBlock()
      {
         @Override
         protected void run()
         {
            String s = "m_model:" + m_model + "\n" + "m_baseModel:" + m_baseModel + "\n"
                       + "m_finalModel:" + m_finalModel + "\n" + "m_textLayout:"
                       + m_textLayout + "\n" + "m_textLayoutInfo:" + m_textLayoutInfo
                       + "\n" + "m_textLayoutInfoArray:"
                       + m_textLayoutInfoArray.toString() + "\n" + "m_tmpModel:"
                       + m_tmpModel + "\n" + "m_dirtyFlags:" + m_dirtyFlags
                       + " m_iPixels(" + m_pixelsX + ", " + m_pixelsY + ") m_width:"
                       + m_width + " m_height:" + m_height + " m_numLines:" + m_numLines
                       + "\n" + "m_size: " + m_size + "(" + getLowInt( m_size ) + ","
                       + getHighInt( m_size ) + ")\n" + "m_radians:" + m_radians
                       + " m_sine" + m_sine + " m_cosine:" + m_cosine + " m_tangent:"
                       + m_tangent + "\n";

            for ( int i = 0; i < m_lines.length; i++ )
            {
               s += i + ")" + m_lines[i].toString();
            }
            result.set( s );
         }
      }.result();
      return (String) result.get();
   }
}
