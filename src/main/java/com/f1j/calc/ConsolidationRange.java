package com.f1j.calc;

import com.f1j.ss.BifBookWriter;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcConsolidationRange;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CalcValue;
import com.f1j.ss.ConsolidationConsumer;
import com.f1j.ss.DefinedName;
import com.f1j.ss.InvalidDataException;
import com.f1j.ss.Row;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.InvalidFileException;
import com.f1j.util.Mutable;
import com.f1j.util.SharedIndexObj;
import com.f1j.util.StringParser;
import com.f1j.util.ValueFormat;

public class ConsolidationRange extends SharedIndexObj implements CalcConsolidationRange {
  public static final short eTypeRef = 0;

  public static final short eTypeName = 1;

  public static final short eTypeBIN = 2;

  private CalcEngine m_calcEngine;

  private short m_eType;

  private String m_strBook;

  private String m_strSheet;

  private String m_strName;

  private TArea m_range;

  private final boolean m_bWantsFixup;

  private BookImpl m_book;

  private SheetImpl m_sheet;

  private DefinedName m_name;

  private TArea m_tmpRange;

  public int compare(Const obj, CopyInfo copyInfo) {
    ConsolidationRange cr = (ConsolidationRange) obj;

    return !(m_eType == cr.m_eType && (m_strBook == null ? m_book == cr.m_book : m_calcEngine.m_group.equalsIgnoreCase(m_strBook, cr.m_strBook))
        && (m_strSheet == null ? m_sheet == cr.m_sheet : m_calcEngine.m_group.equalsIgnoreCase(m_strSheet, cr.m_strSheet)) && (m_eType == eTypeRef ? m_range.equals(cr.m_range) : (m_strName == null ? cr.m_strName == null : m_calcEngine.m_group
        .equalsIgnoreCase(m_strName, cr.m_strName)))
        && m_bWantsFixup == cr.m_bWantsFixup) ? 1 : 0;
  }

  public Mutable sharedNewInstance(CopyInfo copyInfo) {
    return new ConsolidationRange(m_calcEngine, m_eType, m_strName, m_bWantsFixup);
  }

  public void sharedCopy(Const obj, CopyInfo copyInfo) {
    ConsolidationRange src = (ConsolidationRange) obj;

    super.sharedCopy(obj, copyInfo);
    m_calcEngine = src.m_calcEngine;
    m_eType = src.m_eType;
    m_strBook = src.m_strBook;
    m_strSheet = src.m_strSheet;
    m_strName = src.m_strName;
    m_range.copy(src.m_range);
    m_book = src.m_book;
    m_sheet = src.m_sheet;
    m_name = src.m_name;
    if (m_strBook == null && (copyInfo instanceof com.f1j.ss.CopyInfo)) {
      com.f1j.ss.CopyInfo ssCopyInfo = (com.f1j.ss.CopyInfo) copyInfo;

      if (ssCopyInfo.isCopyBetweenCalcEngines()) {
        m_calcEngine = (CalcEngine) ssCopyInfo.getDstBook().getCalcEngine();
      }
      if (ssCopyInfo.isCopyEntireBook() && (src.m_book == ssCopyInfo.getSrcBook())) {
        m_book = ssCopyInfo.getDstBook();
        m_sheet = src.m_sheet != null && m_book != null ? m_book.getSheetImpl(src.m_sheet.getSheetNumber()) : null;
        m_name = src.m_name != null && m_book != null ? m_book.getDefinedName(src.m_name.getLegacyNewIndex()) : null;
      } else {
        if (ssCopyInfo.isCopyBetweenBooks() && m_book != null) {
          m_strBook = m_book.getName();
        }
        if (ssCopyInfo.isCopyBetweenSheets() && m_strSheet == null && m_sheet != null) {
          m_strSheet = m_sheet.getName();
        }
      }
    }
  }

  public ConsolidationRange(CalcEngine calcEngine, SheetImpl sheetInstance, CalcFormula calcFormula, boolean bWantsFixup, boolean bFixupSheets) throws InvalidDataException {
    m_range = new TArea();
    m_tmpRange = new TArea();

    m_calcEngine = calcEngine;
    m_name = calcFormula.getName();
    if (m_name == null) {
      if (!calcFormula.getRange(m_range)) {
        throw new InvalidDataException(InvalidDataException.eInvalidSourceReference);
      }
      m_eType = eTypeRef;
      m_sheet = calcFormula.get3dSheet();
      if (m_sheet == null) {
        m_sheet = sheetInstance;
      }
      else {
        m_strSheet = m_sheet.getName();
      }
      m_book = m_sheet.m_book;
    }
    else {
      m_strName = m_name.getName();
      m_eType = m_name.isBuiltIn() ? eTypeBIN : eTypeName;
      m_sheet = calcFormula.get3dSheet();
      if (m_sheet != null) {
        m_strSheet = m_sheet.getName();
      }
      m_book = m_name.getBook();
      Value ref = (Value) m_calcEngine.evaluate(calcFormula, m_sheet == null ? (SheetImpl) m_book.getSheet(0) : m_sheet, 0, 0, false);

      if (ref.isRef() || ref.isRegion()) {
        m_range.set(ref.getRow1(), ref.getCol1(), ref.getRow2(), ref.getCol2());
      }
      else {
        throw new InvalidDataException(InvalidDataException.eInvalidSourceReference);
      }
    }
    if (m_book != sheetInstance.m_book) {
      if (m_book != null) {
        m_strBook = m_book.getName();
      }
    }
    m_bWantsFixup = bWantsFixup;
  }

  public ConsolidationRange(CalcEngine calcEngine, short eType, String strName, boolean bWantsFixup) {
    m_range = new TArea();
    m_tmpRange = new TArea();

    m_calcEngine = calcEngine;
    m_eType = eType;
    m_strName = strName;
    m_bWantsFixup = bWantsFixup;
  }

  public ConsolidationRange(CalcEngine calcEngine, int row1, int col1, int row2, int col2, boolean bWantsFixup) {
    m_range = new TArea();
    m_tmpRange = new TArea();

    m_calcEngine = calcEngine;
    m_eType = eTypeRef;
    m_range.set(row1, col1, row2, col2);
    m_bWantsFixup = bWantsFixup;
  }

  public void unregister() {
  }

  /**
   * Marks the range as used by a pivot cache, so that it is written with the book.
   */
  public void setUsed() {
    setUsedIndexFlag();
  }

  public void finishRead() {
  }

  public void finishRead(CalcEngine calcEngine, BookImpl book, SheetImpl sheetInstance, String strBook, String strSheet) {
    m_strBook = strBook;
    m_strSheet = strSheet;
    if (m_strBook == null) {
      m_book = book;
      if (m_strSheet == null && m_eType == eTypeRef) {
        m_sheet = sheetInstance;
      }
    }
  }

  void initAfterRead(CalcEngine calcEngine, BookImpl book, SheetImpl sheet) throws InvalidFileException {
    if (m_book != book || m_sheet != null || m_name != null) {
      return;
    }
    if (m_strSheet == null && m_strName == null) {
      throw new InvalidFileException();
    }
    if (m_strSheet != null && m_book != null) {
      m_sheet = m_book.findSheet(m_strSheet);
    }
    else {
      m_sheet = sheet;
    }
    if (m_strName != null && m_book != null) {
      m_name = m_book.findDefinedNameDirect(m_strName, m_sheet);
    }
  }

  public void refresh(ConsolidationConsumer consumer) throws com.f1j.util.InvalidDataException {
    switch (m_eType) {
      case eTypeRef:
        if (m_sheet == null) {
          throw new InvalidDataException(InvalidDataException.eInvalidSourceReference);
        }
        refresh(consumer, m_sheet, m_range);
        break;
      case eTypeName:
      case eTypeBIN:
        assert (m_sheet == null);
        if (m_name == null || m_book == null) {
          throw new InvalidDataException(InvalidDataException.eInvalidSourceReference);
        }
        CalcValue ref = m_book.getCalcEngine().evaluate(m_name.m_formula, m_name.m_sheet == null ? (SheetImpl) m_book.getSheet(0) : m_name.m_sheet, 0, 0, false);
        if (ref != null && ref.getArea(m_tmpRange)) {
          refresh(consumer, ref.getSheet(), m_tmpRange);
        }
        break;
      default:
        throw new InvalidDataException(InvalidDataException.eInvalidSourceReference);
    }
  }

  private void refresh(ConsolidationConsumer consumer, SheetImpl sheetInstance, TArea area) throws com.f1j.util.InvalidDataException {
    BookImpl book = sheetInstance.m_book;

    book.getCalcEngine().checkEverything();

    boolean bWantsRowLabels = consumer.wantsRowLabels();
    boolean bWantsColLabels = consumer.wantsColLabels();
    boolean bRequiresLabels = consumer.requiresLabels();

    if (area.getNrCols() < (bWantsRowLabels ? 2 : 1) || area.getNrRows() < (bWantsColLabels ? 2 : 1)) {
      throw new InvalidDataException(InvalidDataException.eNoSingleRowColumnSource);
    }
    int nHeaderRows = bWantsColLabels ? 1 : 0;
    int nHeaderCols = bWantsRowLabels ? 1 : 0;
    int nrCols = area.getCol2() <= sheetInstance.getLastCol() ? area.getNrCols() : sheetInstance.getLastCol() - area.getCol1() + 1;
    int nrRows = area.getRow2() <= sheetInstance.getLastRow() ? area.getNrRows() : sheetInstance.getLastRow() - area.getRow1() + 1;

    if (bWantsColLabels) {
      CharBuffer[] fieldNames = new CharBuffer[nrCols - nHeaderCols];

      for (int i = 0; i < fieldNames.length; i++) {
        CharBuffer fieldName = fieldNames[i] = new CharBuffer();

        sheetInstance.getText(area.getRow1(), i + area.getCol1() + nHeaderCols, false, fieldName);
        if (bRequiresLabels && fieldName.length() == 0) {
          throw new InvalidDataException(InvalidDataException.eMissingColumnFieldName);
        }
      }

      ValueFormat[] valueFormats = null;

      if (consumer.wantsValueFormats()) {
        valueFormats = new ValueFormat[nrCols - nHeaderCols];

        ValueFormat dfltVf = ((BookImpl) sheetInstance.getBook()).getDefaultValueFormat();

        for (int i = 0; i < nrRows - nHeaderRows; i++) {
          Row row = sheetInstance.getRow(area.getRow1() + i + nHeaderRows);

          for (int j = 0; j < fieldNames.length; j++) {
            com.f1j.ss.Cell cell = row == null ? null : row.getCell(area.getCol1() + j + nHeaderCols);
            ValueFormat vf = cell == null ? null : cell.getValueFormat();

            if (valueFormats[j] == null) {
              valueFormats[j] = vf == null ? dfltVf : vf;
            }
            else {
              if (vf != valueFormats[j]) {
                valueFormats[j] = dfltVf;
              }
            }
          }
        }
      }

      consumer.start(fieldNames, valueFormats);
    }
    else {
      consumer.start(nrCols - nHeaderCols);
    }

    for (int i = 0; i < nrRows - nHeaderRows; i++) {
      if (bWantsRowLabels) {
        CharBuffer fieldName = new CharBuffer();

        sheetInstance.getText(i + area.getRow1() + nHeaderRows, area.getCol1(), false, fieldName);
        if (bRequiresLabels && fieldName.length() == 0) {
          throw new InvalidDataException(InvalidDataException.eMissingRowFieldName);
        }
        consumer.startRow(fieldName);
      }
      else {
        consumer.startRow();
      }
      Row row = sheetInstance.getRow(area.getRow1() + i + nHeaderRows);

      for (int j = 0; j < nrCols - nHeaderCols; j++) {
        com.f1j.ss.Cell cell = row == null ? null : row.getCell(area.getCol1() + j + nHeaderCols);

        if (cell == null || cell.isEmpty()) {
          consumer.putEmpty(j);
        }
        else if (cell.isLogical()) {
          consumer.putBoolean(j, cell.getLogical());
        }
        else if (cell.isNumber()) {
          if (cell.getFormat().getValueFormat().isDateOrTime()) {
            consumer.putDateTime(j, cell.getNumber());
          }
          else {
            consumer.putDouble(j, cell.getNumber());
          }
        }
        else if (cell.isError()) {
          consumer.putError(j, cell.getError());
        }
        else {
          CharBuffer cbuffer = new CharBuffer();

          cell.getText(cbuffer, sheetInstance.m_book.getGroup());
          consumer.putText(j, cbuffer);
        }
      }
    }
    consumer.done(true);
  }

  final void update(CalcEngine ce) {
    update(ce, null, null);
  }

  private void updateNames() {
    if (m_strBook != null && m_book != null) {
      m_strBook = m_book.getName();
    }

    if (m_strSheet != null && m_sheet != null) {
      m_strSheet = m_sheet.getName();
    }

    if (m_strName != null && m_name != null) {
      m_strName = m_name.getNameDirect();
    }

  }

  private void update(CalcEngine ce, BookImpl deleted, SheetImpl deletedSheet) {
    assert (deletedSheet == null || deletedSheet.m_book == deleted);

    if (m_book != null && ce.m_cache.contains(m_book)) {
      if ((m_strSheet == null || m_book.contains(m_sheet)) && (m_strName == null || m_book.contains(m_name))) {
        updateNames();
        return;
      }
    }
    if (m_strBook != null) {
      m_book = ce.m_cache.findBook(m_strBook);

      if (m_book == null) {
        m_sheet = null;
        m_name = null;
        return;
      }
      if (m_strSheet == null && m_strName == null) {
        m_sheet = m_book.getSheetImpl(0);
      }
    }
    else if (!ce.m_cache.contains(m_book)) {
      m_book = null;
      m_sheet = null;
      m_name = null;
      m_strSheet = null;
      m_strName = null;
      m_strBook = null;
      return;
    }
    if (m_strSheet != null) {
      m_sheet = m_book.findSheet(m_strSheet);
      if (m_sheet == null) {
        m_name = null;
        return;
      }
    }
    if (m_strName != null) {
      m_name = m_book.findDefinedNameDirect(m_strName, m_sheet);
      if (m_name != null) {
        m_sheet = null;
        return;
      }
    }
    updateNames();
  }

  public void fixup(CalcEngine ce, BookImpl oldBook, int oldSheet1, int oldRow1, int oldCol1, int oldSheet2, int oldRow2, int oldCol2, BookImpl newBook, int newSheet1, int newRow1,
      int newCol1, int newSheet2, int newRow2, int newCol2, int flags) {
    if (!m_bWantsFixup || m_eType != eTypeRef || m_book != oldBook) {
      return;
    }
    if (m_sheet == null) {
      return;
    }
    if (m_sheet.getSheetNumber() < oldSheet1 || m_sheet.getSheetNumber() > oldSheet2) {
      return;
    }
    if (oldBook != newBook || oldSheet1 != newSheet1) {
      int sheetNr = newSheet1 + m_sheet.getSheetNumber() - oldSheet1;

      if (sheetNr >= newBook.getSheetCount()) {
        return;
      }
      m_book = newBook;
      m_sheet = newBook.getSheetImpl(sheetNr);
      update(ce);
    }

    if (m_range.isContainedBy(oldRow1, oldCol1, oldRow2, oldCol2)) {
      m_range.add(newRow1 - oldRow1, newCol1 - oldCol1);
    }
    else {
      if ((flags & 0x80) != 0) {
        if (m_range.getCol1() >= oldCol1 && m_range.getCol2() <= oldCol2 && m_range.getRow2() >= oldRow1) {
          m_range.setRow2(m_range.getRow2() + (newRow1 - oldRow1));
        }
        if (m_range.getRow1() >= oldRow1 && m_range.getRow2() <= oldRow2 && m_range.getCol2() >= oldCol1) {
          m_range.setCol2(m_range.getCol2() + (newCol1 - oldCol1));
        }
      }
      else if ((flags & 0x1) != 0) {
        if (m_range.getCol1() >= oldCol1 && m_range.getCol2() <= oldCol2) {
          if (m_range.getRow2() >= oldRow1) {
            m_range.setRow2(m_range.getRow2() + (newRow1 - oldRow1));
          }
          else if (m_range.getRow2() >= newRow1) {
            m_range.setRow2(newRow1);
          }
          if (m_range.getRow1() >= newRow1) {
            m_range.setRow1(newRow1);
          }
        }
        if (m_range.getRow1() >= oldRow1 && m_range.getRow2() <= oldRow2) {
          if (m_range.getCol2() >= oldCol1) {
            m_range.setCol2(m_range.getCol2() + (newCol1 - oldCol1));
          }
          else if (m_range.getCol2() >= newCol1) {
            m_range.setCol2(newCol1);
          }
          if (m_range.getCol1() >= newCol1) {
            m_range.setCol1(newCol1);
          }
        }
      }
    }
  }

  private String getBookName() {
    if (m_strBook != null) {
      return m_strBook;
    }
    if (m_book != null) {
      return m_book.getName();
    }
    if (m_sheet != null) {
      return m_sheet.getBook().getName();
    }
    if (m_name != null) {
      return m_name.getBook().getName();
    }
    return null;
  }

  public void write(BifBookWriter writer, CalcConsolidationRange calcRange) throws Exception {
    switch (m_eType) {
      case eTypeRef:
        writer.start(81);
        writer.writeRow(m_range.getRow1());
        writer.writeRow(m_range.getRow2());
        writer.writeOldCol(m_range.getCol1());
        writer.writeOldCol(m_range.getCol2());
        break;
      case eTypeName:
        writer.start(82);
        writer.writeString(m_strName);
        break;
      case eTypeBIN:
        writer.start(0x1B5);
        writer.put((byte) m_strName.charAt(0));
        writer.putByte((byte) 0);
        writer.putShort((short) 0);
        break;
    }
    CharBuffer path = new CharBuffer();
    int closePos = -1;

    if (m_book != writer.getBook()) {
      String name = getBookName();

      if (name != null) {
        closePos = 0;
        path.init(name);
        path.append(']');
      }
    }
    if (m_strSheet != null) {
      path.append(m_strSheet);
    }

    // encode the book path and sheet using control characters for drive, volume, folder and parent
    CharBuffer buffer = new CharBuffer();

    if (path.length() > 0) {
      int colon = -1;

      for (int i = 0; i < path.length(); i++) {
        if (isPathSeparator(path.charAt(i))) {
          colon = i;
        }
      }

      boolean hadFolder = false;
      StringParser sp = writer.getBook().getGroup().getStringParser();

      if (colon >= 0 && colon < path.length()) {
        sp.init(path.getChars(), 0, colon);

        buffer.append('\u0001');
        char c = sp.getNextCharWithoutAdvance();

        if ((c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') && sp.getCharFromOffset(1) == ':') {
          buffer.append('\u0001');
          buffer.append(Character.toUpperCase(c));
          sp.m_nNext += 3;
          if (sp.getNextCharWithoutAdvance() == '\\') {
            sp.advance();
          }
        }
        else if (isPathSeparator(c)) {
          if (isPathSeparator(sp.getCharFromOffset(1))) {
            buffer.append('\u0001');
            buffer.append('@');
            sp.m_nNext += 2;
          }
          else {
            buffer.append('\u0002');
            sp.advance();
          }
        }
        for (;;) {
          c = sp.getNextChar();
          if (c == '\u0000') {
            break;
          }
          if (isPathSeparator(c)) {
            buffer.append('\u0003');
            hadFolder = true;
            continue;
          }
          if (c == '.' && sp.getNextCharWithoutAdvance() == '.' && isPathSeparator(sp.getCharFromOffset(1))) {
            buffer.append('\u0004');
            sp.m_nNext += 2;
            continue;
          }
          if (c == '.' && isPathSeparator(sp.getNextCharWithoutAdvance())) {
            sp.advance();
            continue;
          }
          buffer.append(c);
        }
      }
      if (closePos >= 0) {
        if (buffer.length() == 0) {
          buffer.append('\u0001');
        }
        else if (hadFolder) {
          buffer.append('\u0003');
        }
        buffer.append('[');
        int closeBracketPos = path.findChar(0, ']');

        assert (closeBracketPos >= closePos);
        buffer.append(path, colon + 1, path.length() - (colon + 1));
      }
      else {
        buffer.append('\u0002');
        buffer.append(path);
      }
    }
    writer.putShort((short) writer.prepareString(buffer, 1024));

    writer.writeString();
    writer.put((byte) 0);
    writer.write();
  }

  public boolean isCopyOfSame(CalcConsolidationRange calcRange) {
    if (!(calcRange instanceof ConsolidationRange)) {
      return false;
    }
    ConsolidationRange range = (ConsolidationRange) calcRange;

    if (m_eType != range.m_eType) {
      return false;
    }
    if (m_book != null ? m_book != range.m_book : range.m_book != null || m_strBook == null || range.m_strBook == null || !m_strBook.equals(range.m_strBook)) {
      return false;
    }
    if (m_sheet != null ? m_sheet != range.m_sheet : range.m_sheet != null || m_strSheet == null || range.m_strSheet == null || !m_strSheet.equals(range.m_strSheet)) {
      return false;
    }
    if (m_eType == eTypeRef ? !m_range.equals(range.m_range) : !m_strName.equals(range.m_strName)) {
      return false;
    }

    return m_bWantsFixup == range.m_bWantsFixup;
  }

  public CalcFormula getFormula(BookImpl book) {
    if (m_eType == eTypeRef) {
      if (m_sheet == null) {
        return book.getCalcEngine().areaToFormula(m_range);
      }
      return book.getCalcEngine().areaToFormula(m_sheet, book, m_range);
    }

    if (m_name == null) {
      return null;
    }
    if (m_name.m_sheet == null) {
      return book.getCalcEngine().nameToFormula(m_name);
    }
    return book.getCalcEngine().nameToFormula(book, m_name.m_sheet.m_book, m_name);
  }

  public boolean isReferencingAnotherBook() {
    return m_strBook != null;
  }

  public String getSheet() {
    return m_sheet != null ? m_sheet.getName() : m_strSheet;
  }
}
