/*
 * Gives file readers and writers access to a workbook without going through the public API. A
 * reader gets an empty book from Factory.newInstance and fills it through the make, set and add
 * methods. The matching get and is methods read the same settings back for a writer. Factory
 * creates the book as a new BookImpl for the given document and group and returns that book's
 * bridge for the reader.
 */
package com.f1j.ss;

import com.f1j.data.query.RWDataCache;
import com.f1j.io.ARL;
import com.f1j.ooxml.office.sml.RWSharedStrings;
import com.f1j.ss.pivot.RWPivotCache;
import com.f1j.ss.styles.RWStyleSheet;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Disposable;
import com.f1j.util.Group;
import com.f1j.util.Reader;
import com.f1j.util.StringParser;

/**
 * Reader/Writer interface for a workbook, handed to file readers and writers. It is not exposed to an end user.
 */
public interface RWBook extends Disposable {
  void dispose();
  Group getGroup();
  /**
   * All calculation settings are set in one call. Each one has its own getter below, from
   * isAutoRecalc through getIterationMaxChange.
   */
  void setCalcPr(boolean automatic, boolean recalcBeforeSave, boolean precisionAsDisplayed, boolean iteration, int maxIterations, double maxChange);
  RWBookView getHeadlessBookView();
  RWBookView getBookView(BookView api);
  void setCodeName(String codeName);
  RWSheet makeSheet(int i);
  RWSheet getSheet(int i);
  RWDefinedName makeDefinedName(int i);
  RWFormula parseFormula(StringParser sp, BasicLocaleInfo bli) throws InvalidArgumentException;
  RWFormula getNullFormula();
  /**
   * The write reservation password can be set as a short or as a string, but only the short form
   * has a getter here.
   */
  void setWriteReservationPassword(short p);
  void setWriteReservationPassword(String pw);
  void setWriteReservationUser(String user);
  void prepareForWrite();
  void prepareAllFormulasForWrite();
  boolean isAutoRecalc();
  boolean isRecalcBeforeSave();
  boolean isPrecisionAsDisplayed();
  boolean isIterationEnabled();
  int getIterationMax();
  double getIterationMaxChange();
  String getCodeName();
  int getSheetCount();
  int getDefinedNameCount();
  RWDefinedName getDefinedName(int i);
  void finishRead();
  void finishDataSourceInfo();
  RWPivotCache makePivotCache();
  void removePivotCache(RWPivotCache p);
  int getPivotCacheCount();
  RWPivotCache getPivotCache(int i);
  CharBuffer unparseFormula(RWFormula f, BasicLocaleInfo bli);
  short getWriteReservationPassword();
  String getWriteReservationUser();
  /**
   * The protection password and flags are set together. They are read back separately through
   * isProtectionEnabled, getProtectionFlags and getProtectionPassword.
   */
  void setProtection(short nPassword, int nFlags);
  boolean isProtectionEnabled();
  int getProtectionFlags();
  short getProtectionPassword();
  RWStyleSheet getStyleSheet();
  RWSharedStrings getSharedStrings();
  void setBookLocator(RWBookLocator locator);
  RWExternalBook makeExternalBook();
  RWExternalBook addExternalBook(RWExternalBook b);
  int getExternalBookCount();
  RWExternalBook getExternalBook(int i);
  Document getDocument();
  ARL getExcelTemplate(boolean bComputeIfMissing);
  void setExcelTemplate(ARL arl);
  ARL getOpenXMLTemplate(boolean bComputeIfMissing);
  void setOpenXMLTemplate(ARL arl);
  RWDataCache getDataCache();
  void setOpenPasswordForView(String password);
  void setModifyPasswordForView(String password);
  void setEncryptionForView(DocumentEncryption encryption);
  void addUnsupportedFeature(EUnsupportedFeature feature);

  /**
   * Makes the books that readers fill.
   */
  public static final class Factory {

    /**
     * The constructor is private, so Factory is never instantiated and only its static method is
     * used.
     */
    private Factory() {
    }

    /**
     * A new empty book for the document, in the group, with its bridge for the reader.
     */
    public static RWBook newInstance(final Document document, final Group group, final Reader reader) {
      // The caller gets the reader bridge of the new book, not the BookImpl itself, so only the
      // RWBook methods are reachable.
      return new BookImpl(document, group, false).getRWBook(reader);
    }
  }
}
