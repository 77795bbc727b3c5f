package com.f1j.ss;
import com.obvivio.util.Debug;
import com.obvivio.util.Writer;
import com.f1j.data.source.Source;
import com.f1j.drawing.EscherWriterClient;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.impl.paint.Font;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.io.EncryptedOutputStream;
import com.f1j.office.PaletteMode;
import com.f1j.ss.styles.Border;
import com.f1j.ss.styles.BuiltInStyleImpl;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.PatternFill;
import com.f1j.ss.styles.RWStyleSheet;
import com.f1j.ss.styles.StyleImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.Locale;
import com.f1j.util.RWSetIndexer;
import com.f1j.util.RWValueFormat;
import com.f1j.util.ShareableMap;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Set;
import java.util.zip.Deflater;

public class BifBookWriter extends BifWriter implements Writer, EscherWriterClient, com.f1j.io.Constants, com.f1j.ss.DrawingConstants {

  /**
   * Maps each cell text to its SharedString entry. It is created per write, and only for Excel 8
   * and later.
   */
  private Hashtable m_sst;
  private boolean m_bDoubleStream;
  private boolean m_bHasVBA;
  final BookViewInfo m_bookViewInfo;

  /**
   * A node of the shared-string list in first-seen order. m_nIndex is the string's position in the
   * SST.
   */
  public class SharedString {

    private CharBuffer m_cb;
    private int m_nIndex;
    private SharedString m_next;
  }

  /**
   * Writes the whole workbook stream. The order is globals, cache sheets, each sheet, then the
   * BOUNDSHEET position patch and the deflater flush.
   */
  public void writeExcel(DocumentType targetDocumentType) throws Exception {

    assert m_book.assertValid();
    int startSheetIndex = -1;

    setDocumentType(targetDocumentType, true);
    assert (getBiffVersion() < 8) == (targetDocumentType.getBiffVersion() < 8);

    // These older F1 formats cannot store sheet passwords. Saving fails before any output is
    // written.
    if (targetDocumentType == DocumentType.FORMULA_ONE_3_WORKBOOK
        || targetDocumentType == DocumentType.FORMULA_ONE_6_WORKBOOK) {
      for (int i = 0; i < m_book.getSheetCount(); i++) {
        if (m_book.getSheet(i).isPasswordProtected()) {
          throw new F1Exception((short) 65);
        }
      }
    }

    BasicLocaleInfo localeInfo = m_book.getGroup().getBasicLocaleInfo(isF1File() ? 1073741824 : 1073741825);

    boolean bWriteCompressed = isF1File() && m_bCompressed;

    m_book.fixupViewInfos();

    if (!targetDocumentType.isOpenXML()) {
      // Compaction runs before the indexers start, so indices are assigned to the compacted book.
      m_book.compact();
    }

    assert m_book.assertValid();
    m_book.m_cacheSheets.setNewIndexToIdentity();

    FormatIndexer formatIndexer = targetDocumentType.isOpenXML() ? null : new FormatIndexer();

    RWStyleSheet docSS = m_book.getStyleSheetImpl().getRWStyleSheet(this);

    try {

      RWSetIndexer<RWValueFormat> valueFormatIndexer;
      RWSetIndexer<RWFont> fontIndexer;
      RWSetIndexer<RWValidationRule> validationRuleIndexer;

      if (targetDocumentType.isOpenXML()) {
        valueFormatIndexer = null;
        fontIndexer = null;
        validationRuleIndexer = null;
      } else {

        docSS.startIndexers(0x19, true);
        valueFormatIndexer = docSS.getValueFormatIndexer();

        formatIndexer.startIndexing();

        fontIndexer = docSS.getFontIndexer();

        validationRuleIndexer = docSS.getValidationRuleIndexer();
      }

      // Make sure the PivotGroupImpl is properly indexed
      if (m_book.hasPivotGroup()) {
        // Pivot indexes are reset before any record refers to them.
        m_book.getPivotGroupImpl().resetIndexes();
      }

      // BOF.
      writeBOF((short) 5, bWriteCompressed);

      // F1 file version.
      if (isF1BeforeVersion11()) {
        start(63465);
        if (getF1Version() >= kF1WriteVersion6) {
          putInt(getF1Version());
        }
        else {
          putInt(0);
        }

        if (getF1Version() >= kF1WriteVersion7) {
          int mask = 0;
          if (m_book.m_bEditedByExcelWin) {
            mask |= 0x8;
          }
          if (m_book.m_bEditedByExcelMac) {
            mask |= 0x10;
          }
          if (m_book.m_bEditedByExcelBeta) {
            mask |= 0x20;
          }
          if (m_book.m_bEditedByExcelRISC) {
            mask |= 0x100;
          }

          mask |= 0x80000000;

          if (m_book.m_bEditedByF1ActiveX) {
            mask |= 0x40000000;
          }

          if (m_book.m_bEditedByStarOffice) {
            mask |= 0x20000000;
          }

          if (m_book.m_bWasPreF181) {
            mask |= 0x10000000;
          }

          if (m_book.m_bWasPreExcel97) {
            // The long constant is narrowed back to int by the compound assignment, setting bit
            // 27.
            mask |= 0x8000000L;
          }

          mask |= 0x4000000L;

          putInt(mask);
        }

        write();
      }

      // Let's write the password.
      if (((getF1Version() < kF1WriteVersion11) && ((getF1Version() < kF1WriteVersion7) || !bWriteCompressed))
          || (getF1Version() >= kF1WriteVersion12)) {
        if ((m_strOpenPassword != null) && (m_strOpenPassword.length() > 0)) {
          m_cipher = new BifCipher(m_book.getGroup(), getBiffVersion(), m_eEncryption, (int) (m_outputStream.getPosition() + 4), m_strOpenPassword);
          start(47);
          m_nBuf_seeJavaDoc += m_cipher.getFILEPASS(m_buf_seeJavaDoc, m_nBuf_seeJavaDoc);
          write();
          m_bEncrypted = true;

          // The book's read results are updated to the password and encryption scheme just
          // written.
          m_book.m_readResults.m_strOpenPassword = m_strOpenPassword;
          m_book.m_readResults.m_eEncryption = m_eEncryption;
        }
      }
      else {
        start(63473);
        if ((m_strOpenPassword != null) && (m_strOpenPassword.length() > 0)) {

          m_cipher = new BifCipher(m_book.getGroup(), getBiffVersion(), m_eEncryption, 0, m_strOpenPassword);

          putShort((short) m_cipher.getSizeOfFILEPASS());
          m_nBuf_seeJavaDoc += m_cipher.getFILEPASS(m_buf_seeJavaDoc, m_nBuf_seeJavaDoc);
          write();

          // From here on every byte goes through the encrypting stream. The old stream is released
          // and replaced, so later writes, seeks and the final deflater flush all use the wrapper.
          EncryptedOutputStream out = new EncryptedOutputStream(m_outputStream, m_cipher);
          m_outputStream.release();
          m_outputStream = out;

          m_book.m_readResults.m_strOpenPassword = m_strOpenPassword;
          m_book.m_readResults.m_eEncryption = m_eEncryption;
        }
        else {
          putShort((short) 0);          // no encryption
          write();
        }
        // The deflater exists only on this branch. Its non-null value is what triggers the final
        // flush after all records are written.
        m_deflater = new Deflater();
        m_deflaterBuf = new byte[512];
      }

      // Write the user interface language of the creating application.
      if (!isF1File()) {
        if (getBiffVersion() >= 8) {
          start(225);
          putShort((short) 1200);
          write();

          start(193);
          put((byte) 0);
          put((byte) 0);
          write();

          start(226);
          write();
        }

        start(92);
        writeString(m_book.getGroup().getUserName());
        // The user name is padded with spaces to 114 bytes and followed by 'F','1', 116 bytes in
        // all. For example, a name ending at byte 20 gets 94 spaces. A name already past 114 bytes
        // is padded to 116 without the marker, and is not shortened if longer.
        if (m_nBuf_seeJavaDoc <= 114) {
          while (m_nBuf_seeJavaDoc < 114) {
            put((byte) ' ');
          }
          put((byte) 'F');
          put((byte) '1');
        }
        else {
          while (m_nBuf_seeJavaDoc < 116) {
            put((byte) ' ');
          }
        }
        write();
      }

      if ((m_strSavePassword != null) && (m_strSavePassword.length() != 0)) {
        // The stored save-password hash and user are recomputed only when none is stored or the
        // stored hash does not match the current password. Otherwise the existing user name is
        // kept.
        if ((m_book.m_readResults.m_nSavePassword == 0)
            || !m_book.m_readResults.testSavePassword(m_strSavePassword)) {
          m_book.m_readResults.m_nSavePassword = EncryptPassword.encryptPassword(m_strSavePassword, true, m_book.getGroup());
          m_book.m_readResults.m_strSavePasswordUser = m_book.getGroup().getUserName();
        }
        start(91);
        putShort((short) 0);
        putShort(m_book.m_readResults.m_nSavePassword);
        writeString(m_book.m_readResults.getSavePasswordUser());
        write();
      }
      else {
        // Without a save password, any previously stored hash and user are cleared.
        m_book.m_readResults.m_nSavePassword = 0;
        m_book.m_readResults.m_strSavePasswordUser = null;
      }

      if (!isF1File()) {
        start(66);
        putShort(getBiffVersion() >= 8 ? (short) 1200 : m_eCodePage);
        write();

        if (getBiffVersion() >= 8) {
          start(353);
          putShort((short) (m_bDoubleStream ? 1 : 0));
          write();
        }
        else if (m_bDoubleStream) {
          start(354);
          write();
        }
      }

      if (m_bHasVBA && isExcelFile()) {
        start(211);
        write();
      }

      if ((getF1Version() >= kF1WriteVersion11) || (getExcelVersion() >= 8)) {
        start(442);
        writeString(m_book.m_strCodeName);
        write();
      }

      // Calculation Section

      CalcWriter cw = getCalcWriter();

      // Before BIFF8, external sheets and defined names come here. BIFF8 writes the names later,
      // after the SUPBOOK data.
      if ((getBiffVersion() < 8) && (cw != null)) {
        cw.writeExternSheets(null, this);
        writeDefinedNames();
      }

      if (isF1BeforeVersion11()) {
        if (m_book.m_bEnableProtection) {
          setLostData();
        }
      }
      else {
        start(25);
        putShort((short) (m_book.m_bEnableProtection
                          && (((m_book.getProtectionFlags() & 0x40000000) != 0))
                          ? 1
                          : 0));
        write();

        start(18);
        putShort((short) (m_book.m_bEnableProtection
                          && (((m_book.getProtectionFlags() & 0x80000000) != 0))
                          ? 1
                          : 0));
        write();

        // PASSWORD.
        start(19);
        putShort(m_book.m_bEnableProtection ? m_book.m_nProtectionPassword : 0);
        write();
      }

      // Window Section.

      if (isF1File()) {
        // bits[0..4] start at 0 and bits[5..9] at all ones. The checks below then clear or set
        // single options.
        for (int i = 0; i < 10; i++) {
          bits[i] = (short) (i < 5 ? 0 : -1);
        }

        if (!m_bookViewInfo.isScrollToLastRC()) {
          bits[9] &= ~0x01;
        }

        // Clears bits 1–3 of bits[9], then keeps only those set in getShowTabs() << 1. The other
        // bits of bits[9] are unaffected.
        bits[9] &= (~0x0e) | (m_bookViewInfo.getShowTabs() << 1);

        if (!m_bookViewInfo.isShowEditBarCellRef()) {
          bits[9] &= ~0x10;
        }
        if (!m_bookViewInfo.isAllowDesigner()) {
          bits[9] &= ~0x20;
        }
        if (!m_bookViewInfo.isBorder()) {
          bits[9] &= ~0x40;
        }
        if (!m_bookViewInfo.isEditBarMinimized()) {
          bits[9] &= ~0x80;
        }

        if (m_book.m_bColWidthInTwips) {
          bits[4] |= 0x01;
        }

        if (m_bookViewInfo.isShowTypeMarkers()) {
          bits[4] |= 0x02;
        }

        if (m_bookViewInfo.isShowEditBar()) {
          bits[4] |= 0x04;
        }

        bits[10] = (short) m_bookViewInfo.getEditBarRows();
        bits[11] = (short) m_bookViewInfo.getEditBarPositionWidth();

        // The split ratio is stored in units of 1/500, rounded. For example, 0.5 becomes 250.
        bits[12] = (short) (m_bookViewInfo.getEditBarSplitXRatio() * 500 + 0.5);
        bits[13] = (short) m_bookViewInfo.getEditBarSplitRow();

        start(63466);
        putShorts(bits, 0, 14);
        write();
      }

      int flags = 0;

      int sheetCount = m_book.getSheetCount();
      // Scroll-bar flags are set if any sheet shows that scroll bar.
      while (sheetCount-- > 0) {
        SheetViewInfo svi = m_book.getSheetImpl(sheetCount).safeGetSheetViewInfo(m_bookViewInfo);
        if (svi.getShowVScrollbar() != 0) {
          flags |= 0x0010;
        }
        if (svi.getShowHScrollbar() != 0) {
          flags |= 0x0008;
        }
      }

      if (m_bookViewInfo.isHidden()) {
        flags |= 0x0001;
      }
      if (m_bookViewInfo.isIconic()) {
        flags |= 0x0002;
      }
      if (m_bookViewInfo.getShowTabs() != 0) {
        flags |= 0x0020;
      }

      // WINDOW1.
      start(61);
      {
        Rect r = m_bookViewInfo.getWindowRect();
        int w = r.right - r.left;
        int h = r.bottom - r.top;
        // A window with zero width or height is written as 7200 x 4320. Its left and top are kept.
        if ((w == 0) || (h == 0)) {
          w = 7200;
          h = 4320;
        }
        putShort((short) r.left);
        putShort((short) r.top);
        putShort((short) w);
        putShort((short) h);
      }

      // Flags.
      putShort((short) flags);

      // Active sheet.
      putShort((short) m_bookViewInfo.getActiveSheetIndex());

      // First shown sheet tab.
      putShort((short) m_bookViewInfo.getFirstShownSheetTab());

      // Selected sheets.
      putShort((short) m_bookViewInfo.getSheetTabsSelected());

      // Ratio of sheet tab/scroll bar.
      putShort((short) (m_bookViewInfo.getSheetTabRatio() * 1000));
      write();

      if (!isF1File()) {
        // HIDEOBJ.
        start(34);
        putShort((short) 0);
        write();
      }

      // PRECISION.
      start(14);
      putShort((short) b2i(!m_book.m_bPrecisionAsDisplayed));
      write();

      if (!targetDocumentType.isOpenXML()) {

        // FONTs.
        for (RWFont f : fontIndexer) {
          // Convert the underline style, including the accounting flag
          int uls = (byte) f.getUnderlineStyle().getStrokeCount();
          if ((uls > 0)
              && f.getUnderlineStyle().isAccounting()) {
            uls |= 0x20;
          }
          // Convert the RWFont flags to BIFF flags
          int flags2 = 0;
          if (f.isItalics()) {
            flags2 |= 0x02;
          }
          if (uls > 0) {
            flags2 |= 0x04;
          }
          if (f.isStrikethrough()) {
            flags2 |= 0x08;
          }
          if (f.isOutline()) {
            flags2 |= 0x10;
          }
          if (f.isShadow()) {
            flags2 |= 0x20;
          }
          start(49);
          putShort((short) f.getSize());
          putShort((short) flags2);
          putShort((short) getNearestPaletteIndex(f.getColor(), Font.automaticColor));
          putShort((short) (f.isBold() ? 700 : 400));  // bold=700, normal=400
          putShort((short) 0);                        // normal script
          put((byte) uls);
          put((byte) f.getFamily());
          put((byte) f.getCharset());
          put((byte) 0);                        // reserved
          put((byte) prepareString(f.getName(), 255));
          writeString();
          write();
        }

        // FORMATs.
        for (RWValueFormat format : valueFormatIndexer) {
          start(1054);
          putShort((short) format.getIndex());
          writeString(docSS.unparseValueFormat(format, localeInfo));
          write();
        }

        // XFs.
        final int numBits = (getBiffVersion() >= 8) ? 8 : 6;
        for (Format fmt : formatIndexer) {
          assert fmt != null;

          for (int i = 0; i < numBits; i++) {
            bits[i] = 0;
          }

          if (fmt.isLocked()) {
            bits[0] |= 0x01;
          }
          if (fmt.isHidden()) {
            bits[0] |= 0x02;
          }
          if (fmt.isStyle()) {
            bits[0] |= 0x04;
          }
          if (fmt.is123Prefix()) {
            bits[0] |= 0x08;
          }

          // Style XFs use parent 0xfff. Cell XFs use their parent's index, or 0 when there is
          // none. Only 12 bits fit, in bits 4–15 of bits[0].
          int ixfParent = fmt.isStyle() ? 0xfff : (fmt.getParentFormat() == null ? 0 : fmt.getParentFormat().getIndexerIndex());
          bits[0] |= (ixfParent << 4) & 0xfff0;

          bits[1] = (short) fmt.getHorizontalAlignment();
          if (fmt.isWrap()) {
            bits[1] |= 0x08;
          }

          bits[1] |= fmt.getVerticalAlignment() << 4;

          // Orientation is mapped differently.
          int orientation = fmt.getOrientation();
          if (this.getBiffVersion() >= 8) {
            // BIFF8 keeps angles 0–90 as they are, maps 91 to 0xff, and maps negative angles to 90
            // - angle. For example, -45 becomes 135 and -90 becomes 180.
            if (orientation == 91) { // special VERTICAL orientation
              orientation = 0xff;
            }
            else if (orientation < 0) { // rotated UP
              orientation = 90 - orientation;
            }
          }
          else {
            // Older BIFF keeps only -90 (2) and 90 (3). Every other angle is written as no
            // rotation.
            if (orientation == -90) {
              orientation = 2;
            }
            else if (orientation == 90) {
              orientation = 3;
            }
            else {
              orientation = 0;  // default none
            }
          }

          bits[1] |= orientation << 8;

          // The attribute-used flags live in the high bits of bits[2] in BIFF8 and of bits[1] in
          // older versions. In older versions they sit above the orientation bits 8–9.
          int flags3 = getBiffVersion() >= 8 ? 2 : 1;

          // The XOR inverts the meaning for style XFs: the bit is set when the attribute is not
          // custom.
          if (fmt.isCustomFormat() ^ fmt.isStyle()) {
            bits[flags3] |= 0x0400;
          }
          if (fmt.isCustomFont() ^ fmt.isStyle()) {
            bits[flags3] |= 0x0800;
          }
          if (fmt.isCustomAlignment() ^ fmt.isStyle()) {
            bits[flags3] |= 0x1000;
          }
          if (fmt.isCustomBorder() ^ fmt.isStyle()) {
            bits[flags3] |= 0x2000;
          }
          if (fmt.isCustomFill() ^ fmt.isStyle()) {
            bits[flags3] |= 0x4000;
          }
          if (fmt.isCustomProtection() ^ fmt.isStyle()) {
            bits[flags3] |= 0x8000;
          }
          PatternFill patternFill = fmt.getFill().makePatternFill();
          int pat = BifHelpers.patternType2Bif(patternFill.getPatternType());
          int colorForeground = getNearestPaletteIndex(patternFill.getForegroundColor(), PatternFill.automaticForegroundColor);
          int colorBackground = getNearestPaletteIndex(patternFill.getBackgroundColor(), PatternFill.automaticBackgroundColor);
          Border border = fmt.getBorder();
          if (getBiffVersion() >= 8) {
            // Indent is limited to 4 bits (0–15), and reading order to 2 bits at positions 6–7.
            bits[2] |= (short) ((fmt.getIndent() & 0x0f) | ((fmt.getReadingOrder() << 6) & 0xc0));
            bits[3] = (short) (BifHelpers.borderStyle2Bif(border.getLeft().getStyle())
                               | (BifHelpers.borderStyle2Bif(border.getRight().getStyle()) << 4)
                               | (BifHelpers.borderStyle2Bif(border.getTop().getStyle()) << 8)
                               | (BifHelpers.borderStyle2Bif(border.getBottom().getStyle()) << 12));
            bits[4] = (short) (unfixBorderClr(border.getLeft())
                               | (unfixBorderClr(border.getRight()) << 7)
                               | ((border.isDiagonalDown() ? 0x4000 : 0))
                               | ((border.isDiagonalUp() ? 0x8000 : 0)));
            // This 32-bit word holds the top, bottom and diagonal colours (7 bits each at 0, 7 and
            // 14), the diagonal style at 21, and the pattern at 26. It is split into bits[5] (low
            // half) and bits[6] (high half).
            int temp = unfixBorderClr(border.getTop())
                       | (unfixBorderClr(border.getBottom()) << 7)
                       | (unfixBorderClr(border.getDiagonal()) << 14)
                       | (BifHelpers.borderStyle2Bif(border.getDiagonal().getStyle()) << 21)
                       | (pat << 26);
            bits[5] = (short) (temp);
            bits[6] = (short) (temp >>> 16);
            bits[7] = (short) (colorForeground | (colorBackground << 7));
            if (fmt.isPivotRangeButton()) {
              bits[7] |= 0x4000;
            }
          }
          else {
            // Older BIFF has separate bits for reading order 1 (bits[1]) and 2 (bits[2]). Any
            // other value sets neither.
            switch (fmt.getReadingOrder()) {
              case 1:
                bits[1] |= 0x80;
                break;

              case 2:
                bits[2] |= 0x8000;
                break;

              default:
                break;
            }
            bits[2] |= colorForeground;
            bits[2] |= colorBackground << 7;
            if (fmt.isPivotRangeButton()) {
              bits[2] |= 1 << 13;
            }
            bits[3] = (short) (pat
                               | (BifHelpers.borderStyle2Bif(border.getBottom().getStyle()) << 6)
                               | (unfixBorderClr(border.getBottom()) << 9));
            bits[4] = (short) (BifHelpers.borderStyle2Bif(border.getTop().getStyle())
                               | (BifHelpers.borderStyle2Bif(border.getLeft().getStyle()) << 3)
                               | (BifHelpers.borderStyle2Bif(border.getRight().getStyle()) << 6)
                               | (unfixBorderClr(border.getTop()) << 9));
            bits[5] = (short) (unfixBorderClr(border.getLeft()) | (unfixBorderClr(border.getRight()) << 7));
          }

          start(224);

          // A lookup that throws inside these assertions is only logged and does not abort the
          // write.
          try {
            assert formatIndexer.getFormat(fmt.getIndexerIndex()) == fmt;
            assert fmt.getParentFormat() == null || formatIndexer.getFormat(fmt.getParentFormat().getIndexerIndex()) == fmt.getParentFormat();
          }
          catch (Throwable e) {
            assert Debug.actrace("Got exception e=" + e);
            assert Debug.logException(e);
          }

          putShort((short) fmt.getFont().getIndexerIndex());
          putShort((short) fmt.getValueFormat().getIndexerIndex());
          putShorts(bits, 0, numBits);
          if (isF1File()) {
            // F1 XFs carry two extra fields: the validation rule index and the input mask index.
            putShort((short) fmt.getValidationRule().getLegacyNewIndex());
            putShort((short) fmt.getInputMaskIndex());
          }

          write();
        }

        final ShareableMap styleFormatMap = m_book.getStyleSheetImpl().getStyleFormatMap();

        Set keySet = styleFormatMap.keySet();
        StyleImpl[] keys = (StyleImpl[]) keySet.toArray(new StyleImpl[keySet.size()]);
        // Built-in styles first, ordered by their BIFF id (and level), then the others by name
        Arrays.sort(keys, new Comparator<StyleImpl>() {
          public int compare(StyleImpl styleA, StyleImpl styleB) {
            if (!styleA.isBuiltInStyle() || (BifHelpers.builtInStyle2Bif(styleA.getBuiltInStyle()) == null)) {
              return styleB.isBuiltInStyle() && (BifHelpers.builtInStyle2Bif(styleB.getBuiltInStyle()) != null)
                     ? 1
                     : styleA.getName().compareToIgnoreCase(styleB.getName());
            }
            if (!styleB.isBuiltInStyle() || (BifHelpers.builtInStyle2Bif(styleB.getBuiltInStyle()) == null)) {
              return -1;
            }
            int result = BifHelpers.builtInStyle2Bif(styleA.getBuiltInStyle()) - BifHelpers.builtInStyle2Bif(styleB.getBuiltInStyle());
            if ((result == 0)
                && ((styleA.getBuiltInStyle() == BuiltInStyleImpl.ROW_LEVEL)
                    || (styleA.getBuiltInStyle() == BuiltInStyleImpl.COL_LEVEL))) {
              result = styleA.getLevel() - styleB.getLevel();
            }

            return result;
          }
        });

        for (StyleImpl key : keys) {
          Format format = (Format) styleFormatMap.get(key);
          start(659);
          Integer builtinBiffByteAsInteger = key.isBuiltInStyle() ? BifHelpers.builtInStyle2Bif(key.getBuiltInStyle()) : null;
          if (builtinBiffByteAsInteger != null) {
            // A built-in style record has the XF index with 0x8000 set, the id byte, and the level
            // minus one. For example, level 1 is stored as 0.
            putShort((short) (format.getIndexerIndex() | 0x8000));
            putByte(builtinBiffByteAsInteger.byteValue());
            putByte((byte) key.getLevel() - 1);
          }
          else {
            putShort((short) format.getIndexerIndex());
            putString(key.getName());
          }

          write();
        }
      }


      PaletteImpl pal = m_book.getPalette();
      // F1 files store the palette only in LEGACY palette mode. Other files store it only when it
      // differs from the standard palette.
      boolean savePalette = isF1File() ? (m_book.getStyleSheetImpl().getPaletteMode() == PaletteMode.LEGACY)
                                       : (!pal.isStandardPalette());
      if (savePalette) {
        if (isF1File()) {
          assert Debug.actrace("Writing legacy palette");
        } else {
          assert Debug.actrace("Writing non-standard palette");
        }

        // PALETTE.
        // 56 colors
        start(146);
        putShort((short) 56); // count
        // Entries 8–63 make 56 colours of 4 bytes each. The fourth byte is always 0.
        for (int i = 8; i <= 63; i++) {
          int rgb = pal.getRGB(i);
          put((byte) PaletteImpl.getRValue(rgb));
          put((byte) PaletteImpl.getGValue(rgb));
          put((byte) PaletteImpl.getBValue(rgb));
          put((byte) 0);     // alpha not used
        }
        write();
      }

      // Non-F1 files write pivot caches here. F1 files write them only in the BIFF8 branch below,
      // after the shared tables.
      if (!isF1File()) {
        // Write the pivot caches.
        if (m_book.hasPivotGroup() && m_book.getPivotGroupImpl().getCacheCount() > 0) {
          getPivotWriter().writeCaches();
        }
      }

      // Write BOUNDSHEETS
      for (int index = 0; index < m_book.getSheetCount(); index++) {
        SheetImpl sheet = m_book.getSheetImpl(index);
        if (!isF1File()) {
          // Save the position of the BOUNDSHEET record to be patched later.
          sheet.m_nBoundSheetRecordPos = getPosition();
        }
        start(133);
        // Compressed files have no stream-position field in this record.
        if (!bWriteCompressed) {
          // Placeholder for the stream position, patched later.
          putInt(0);        // stream position, 4 bytes
        }
        put((byte) sheet.m_eHiddenState);                 // sheet state
        int sheetTypeINT = 0;
        // Sheet type 1 becomes 2, unless it is an F1 file before version 7, where it becomes 0 and
        // the loss is flagged. Type 2 becomes 1, and all other types become 0.
        switch (sheet.m_eSheetType) {
          case 1:
            if (isF1File() && (getF1Version() < kF1WriteVersion7)) {
              setLostData();
              sheetTypeINT = 0;
            }
            else {
              sheetTypeINT = 2;
            }
            break;

          case 2:
            sheetTypeINT = 1;
            break;

          default:
            sheetTypeINT = 0;
            break;
        }

        put((byte) sheetTypeINT);                      // sheet type
        put((byte) prepareString(sheet.getName(), 255));
        writeString();
        write();
      }

      int totChars = 0;
      int uniqueStrCount = 0;
      int numBuckets = 0;

      if (getExcelVersion() >= 8) {
        m_sst = new Hashtable();
      }

      SharedString list = null;
      SharedString last = null;

      if (getBiffVersion() >= 8) {

        start(140);
        putShort((short) Locale.getCountryCode(m_book.getGroup().getUILocale()));
        putShort((short) Locale.getCountryCode(m_book.getGroup().getFormatLocale()));
        write();

        if (cw != null) {
          cw.prepareAllTablesForWrite();
          cw.writeSupBooks(this);
          if (getF1Version() >= kF1WriteVersion7) {
            cw.writeSharedFields(this);
            cw.writeSharedGroupings(this);
            cw.writeSharedVNames(this);
            cw.writeSharedVRefs(this);
            cw.writeFormulas(this);
          }
        }

        if (isF1File() && m_book.hasPivotGroup() && m_book.getPivotGroupImpl().getCacheCount() > 0) {
          getPivotWriter().writeCaches();
        }

        writeDefinedNames();

        if (!isF1File()) {
          start(0x01c1);
          putShort((short) 449);
          putShort((short) 0);
          putShort((short) -16862);
          putShort((short) 1);
          write();
        }

        // DrawingGroup
        if (m_book.hasDrawingGroup() && !m_book.getDrawingGroupImpl().isTransient() && ((getF1Version() >= kF1WriteVersion11) || !isF1File())) {
          start(235);
          ByteBuffer bb = getEscherWriter().write(m_book.getDrawingGroupImpl());
          writeByteBuffer(bb, bb.limit());
          write();
        }

        if (!isF1File()) {
          m_sst.clear();
          for (int si = 0; si < m_book.getSheetCount(); si++) { // must write SST for all sheets
            SheetImpl sheet = m_book.getSheetImpl(si);
            for (int rn = 0; rn < sheet.getRowCount(); rn++) {
              // Rows past m_iMaxRow cannot be stored. Scanning of this sheet stops there and the
              // loss is flagged.
              if (rn > m_iMaxRow) {
                setLostData();
                break;
              }
              Row row = sheet.getRow(rn);
              if (row != null) {
                int cn = row.getCell1();
                if (cn != -1) { // -1 means the row has no cells
                  for (int ic = cn; ic <= row.getCell2(); ic++) {
                    Cell cell = row.getCell(ic);
                    // Same for columns past m_iMaxCol. The rest of this row is skipped, and the
                    // check runs before the cell is used.
                    if (ic > m_iMaxCol) {
                      setLostData();
                      break;
                    }
                    if ((cell == null) || cell.isFormula() || !cell.isText()) {
                      continue;
                    }
                    totChars++;
                    // Every text cell is counted in totChars, but a text already in m_sst is not
                    // added again. Indices are assigned consecutively from 0 in first-seen order,
                    // so last.m_nIndex + 1 is the unique count.
                    if (m_sst.get(cell.m_text) == null) {
                      SharedString elem = new SharedString();
                      // init entry
                      elem.m_cb = cell.m_text;
                      elem.m_next = null;
                      if (last == null) {
                        elem.m_nIndex = 0;
                        last = elem;
                        list = elem;
                      }
                      else {
                        // add to list
                        elem.m_nIndex = 1 + last.m_nIndex;
                        last.m_next = elem;
                        last = elem;
                      }
                      m_sst.put(cell.m_text, elem);
                    }
                  }
                }
              }
            }
          }
          // need to calc bucket sizes...
          uniqueStrCount = last == null ? 0 : last.m_nIndex + 1;
          int numStrPerBucket = 0;
          // Sizes the EXTSST index at one bucket per 15 strings, capped at 127. For example, 100
          // unique strings give (100+14)/15 = 7 buckets; 2000 give 147, which is capped to 127.
          numBuckets = uniqueStrCount == 0 ? 1 : (uniqueStrCount + 15 - 1) / 15;
          if (numBuckets > 127) {
            numBuckets = 127;
          }
          // Strings per bucket are rounded up and kept at 8 or more. Then the bucket count is
          // recomputed from that. For 2000 strings: (2000+126)/127 = 16 per bucket, then
          // (2000+15)/16 = 125 buckets. For 5 strings: 1 per bucket, raised to 8, giving 1 bucket.
          numStrPerBucket = (uniqueStrCount + numBuckets - 1) / numBuckets;
          if (numStrPerBucket < 8) {
            numStrPerBucket = 8;
          }

          if (uniqueStrCount != 0) {
            numBuckets =
                (uniqueStrCount + numStrPerBucket - 1)
                / numStrPerBucket;
          }

          int[] bucketRecordPos = new int[numBuckets];
          int[] bucketRecordFirstStr = new int[numBuckets];

          // SST.
          start(252);

          putInt(totChars);       // cstTotal
          putInt(uniqueStrCount); // cstUnique

          // Bucket 0 is recorded before the loop, so the assertion below also holds when there are
          // no strings. In that case numBuckets stays 1 and the loop body never runs.
          bucketRecordPos[0] = getPosition() + m_nBuf_seeJavaDoc;
          bucketRecordFirstStr[0] = m_nBuf_seeJavaDoc;

          for (SharedString elem = list; elem != null; elem = elem.m_next) {
            // The first string of each bucket records two things: its absolute stream offset,
            // which is the position plus the bytes still buffered, and its offset inside the
            // current record buffer.
            if ((elem.m_nIndex % numStrPerBucket) == 0) {
              int bINT = elem.m_nIndex / numStrPerBucket;
              bucketRecordPos[bINT] = getPosition() + m_nBuf_seeJavaDoc;
              bucketRecordFirstStr[bINT] = m_nBuf_seeJavaDoc;
            }
            CharBuffer cb = elem.m_cb;
            // Worst-case size of this string: 3 header bytes, 2 bytes per character, plus 2 + 4
            // per font run when runs exist. If that does not fit in the buffer, a continuation is
            // started first, so the bucket offsets above point at a string start.
            int strSizeAlloc = 3 + 2 * cb.getLength();
            MFTextRuns runs = MFCharBuffer.getTextRuns(cb);
            if ((runs != null) && (runs.getNumFonts() != 0)) {
              strSizeAlloc += 2 + runs.getNumFonts() * 4;
            }
            if ((iRwBufSize_seeJavaDoc - m_nBuf_seeJavaDoc) < strSizeAlloc) {
              forceContinue();
            }

            putShort((short) prepareString(elem.m_cb));
            writeString();
          }

          write();  // flush

          // put bucket record offsets to table
          assert bucketRecordPos[numBuckets - 1] != 0;
          // EXTSST.
          start(255);
          putShort((short) numStrPerBucket);
          for (int bINT = 0; bINT < numBuckets; bINT++) {
            putInt(bucketRecordPos[bINT]);
            putShort((short) bucketRecordFirstStr[bINT]);
            putShort((short) 0);  // padding
          }
          write();
        }
      }

      // Validation rules.
      if (!targetDocumentType.isOpenXML()) {

        for (RWValidationRule rwRule : validationRuleIndexer) {
          ValidationRule vrule = ValidationRule.fromRWValidationRule(rwRule);

          if (isF1File()) {
            if (getF1Version() >= kF1WriteVersion6) {
              start(63485);
              writeString(vrule.m_text);
              if (getF1Version() >= kF1WriteVersion7) {
                writeFormulaIndex(vrule.m_formula);
              }
              else {
                int len = prepareFormula(vrule.m_formula, 0, 0, 0);
                putShort((short) len);
                writeFormula();
              }
              write();
            }

            if (this.isF1BeforeVersion11()) {
              short textLen = (short) (vrule.m_text != null ? vrule.m_text.length() : 0);
              start(63484);
              putShort((short) textLen);
              if (getF1Version() >= kF1WriteVersion7) {
                writeFormulaIndex(vrule.m_formula);
              }
              else {
                int len = prepareFormula(vrule.m_formula, 0, 0, 0);
                putShort((short) len);
              }
              // write single byte string
              for (int i = 0; i < textLen; i++) {
                m_buf_seeJavaDoc[ m_nBuf_seeJavaDoc++ ] = (byte) vrule.m_text.charAt(i);
              }
              put((byte) 0);
              if (getF1Version() < kF1WriteVersion7) {
                writeFormula();
              }
              write();
            }
          }
          else { // Excel
            // Excel output cannot hold the formula of a validation rule, so such rules are flagged
            // as lost data.
            if (vrule.m_formula != null) {
              setLostData();
            }
          }
        }
      }

      if (getF1Version() >= kF1WriteVersion7 && getDocumentRole() != DocumentRole.VIEW)  {
        writeReportGlobals(startSheetIndex);
        writeReportParameters();
        writeDataSources();
        writeDefaultDataSet(null);
      }
      else {
        Source[] dataSources = m_book.getDataSourceCollection().get();
        // Data sources survive only when there is at most one and it has a data-set cache.
        // Anything else is flagged as lost.
        if ((dataSources != null) && (  (dataSources.length > 1)
                                      ||((dataSources.length == 1) && !m_book.getDataSourceCollection().hasDataSetCache()))) {
          setLostData();
        }
      }

      if (getF1Version() >= kF1WriteVersion12 && getDocumentRole() != DocumentRole.VIEW) {
        if (m_book.hasReportFunctionsGroup()) {
          com.f1j.ss.matrix.BifWriter functionWriter = getMatrixWriter();
          functionWriter.write(m_book.getMatrixGroupImpl());
        }
      }
      else {
        if (m_book.hasReportFunctionsGroup()) {
          setLostData();
        }
      }

      // CacheSheets
      if (m_book.m_cacheSheets.getSize() > 0) {
        if ((getF1Version() >= kF1WriteVersion7) && (getDocumentRole() != DocumentRole.VIEW) ) {
          if (this.isF1BeforeVersion11()) {
            start(63454);
            putShort((short) 8);
          }
          else {
            start(63450);
          }
          putShort((short) (m_book.m_cacheSheets.getSize()));
          write();

          for (int ics = 0; ics < m_book.m_cacheSheets.getSize(); ics++) {
            SheetImpl sheet = m_book.getCacheSheet(ics).getSheet();
            assert sheet.m_eSheetType == 3;
            // Cache sheet BOF positions are recorded only when uncompressed, because a compressed
            // stream has no usable positions.
            if (!bWriteCompressed) {
              sheet.m_nBOFRecordPos = getPosition();
            }
            writeBOF((short) 16, bWriteCompressed);
            writeSheet(sheet);
            start(10);
            write();
          }
        }
        else {
          setLostData();
        }
      }


      // End of Globals.
      start(10);
      write();


      // Write each sheet.
      for (int index = 0; index < m_book.getSheetCount(); index++) {

        SheetImpl sheet = m_book.getSheetImpl(index);

        if (!isF1File()) {
          // Recorded before the BOF so the BOUNDSHEET patch below points at it.
          sheet.m_nBOFRecordPos = getPosition();
        }

        int bofTypeINT = 16;
        switch (sheet.m_eSheetType) {
          case 1:
            if (isF1File() && (getF1Version() < kF1WriteVersion7)) {
              setLostData();
              // This break leaves bofTypeINT at 16, so such a sheet is written through writeSheet
              // as an ordinary sheet.
              break;
            }
            bofTypeINT = 32;
            break;

          case 2:
            bofTypeINT = 64;
            break;

          default:
            break;
        }

        // BOF.
        writeBOF((short) bofTypeINT, bWriteCompressed);

        if (bofTypeINT == 32) {
          writeChartSheet(sheet);
        }
        else {
          writeSheet(sheet);
        }

        // End of this sheet section.
        start(10);
        write();
      }

      if (!isF1File()) {
        // Patch the position of the BOUNDSHEET records.
        for (int index = 0; index < m_book.getSheetCount(); index++) {
          SheetImpl sheet = m_book.getSheetImpl(index);

          // Seek to the stream position field of the BOUNDSHEET record
          m_outputStream.seek(sheet.m_nBoundSheetRecordPos + 4);

          // The shared buffer is reused as scratch space. Resetting it first makes putInt fill
          // bytes 0–3. Resetting it again afterwards keeps those bytes from being flushed by the
          // next write().
          m_nBuf_seeJavaDoc = 0;
          putInt(sheet.m_nBOFRecordPos);
          assert m_nBuf_seeJavaDoc == 4;
          m_outputStream.write(m_buf_seeJavaDoc, 0, 4);

          m_nBuf_seeJavaDoc = 0;
        }
      }

      // finish() then repeated deflate() calls drain all remaining compressed bytes into the
      // output stream.
      if (m_deflater != null) {
        m_deflater.finish();

        int size;
        while (!m_deflater.finished()) {
          size = m_deflater.deflate(m_deflaterBuf);
          if (size > 0) {
            m_outputStream.write(m_deflaterBuf, 0, size);
          }
        }
      }

      // Remove any excess sheets from the end.
      if (startSheetIndex > 0) {
        m_book.deleteSheets(startSheetIndex, m_book.getSheetCount() - startSheetIndex);
      }

      if (cw != null && cw.hadUnsupportedFeature()) {
        setLostData();
      }

    } finally {
      // The indexers were started only for non-OpenXML targets. In the OpenXML case formatIndexer
      // is null.
      if (!targetDocumentType.isOpenXML()) {
        docSS.dispose();
        formatIndexer.stopIndexing();
      }
    }
  }

}
