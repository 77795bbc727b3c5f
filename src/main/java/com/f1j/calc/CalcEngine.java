/*
 * Keeps the calculation state shared by a group of workbooks and sends formula work to per-call
 * Parser, Unparser, Evaluator and RelatedBooks objects. It holds index tables of external books
 * and sheets, shared identifiers, virtual references and consolidation ranges, which formulas
 * point into by index. The invalidate methods only set dirty flags. checkEverything clears those
 * flags by rebuilding the tables before parse, evaluate, recalc and gc, and a deferred run pass on
 * the group's thread pool does recalc and garbage collection under the group lock. Sheet edits,
 * such as moving, inserting or deleting cells, copying sheets or reordering them, go through the
 * fixup family. It stores the source and destination rectangles in fields and then uses a
 * FixerUpper strategy to walk cell formulas, defined names, validation rules, conditional formats,
 * shape formulas and consolidation ranges. A formula is cloned only when a token actually changes,
 * and the clone is then looked up through the formula list.
 */
package com.f1j.calc;

import com.obvivio.util.Debug;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.ss.AbstractRegion;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Cache;
import com.f1j.ss.CacheFormulaIterator;
import com.f1j.ss.CalcConsolidationRange;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CalcIdentifier;
import com.f1j.ss.CalcIdentifierSource;
import com.f1j.ss.CalcReader;
import com.f1j.ss.CalcUndoableEdit;
import com.f1j.ss.CalcValue;
import com.f1j.ss.CalcVirtualReference;
import com.f1j.ss.CalcWriter;
import com.f1j.ss.ClientDataImpl;
import com.f1j.ss.ConditionalFormat;
import com.f1j.ss.ConditionalFormatInfo;
import com.f1j.ss.Constants;
import com.f1j.ss.DataBase;
import com.f1j.ss.DefinedName;
import com.f1j.ss.FormatChanger;
import com.f1j.ss.IndexExtension;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.ss.InvalidDataException;
import com.f1j.ss.RWBookLocator;
import com.f1j.ss.RWExternalBook;
import com.f1j.ss.RangeImpl;
import com.f1j.ss.Row;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.ValidationRule;
import com.f1j.ss.filter.FilterProducer;
import com.f1j.ss.styles.Border;
import com.f1j.ss.styles.Fill;
import com.f1j.ss.styles.Format;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableArrayList;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.IndexArray;
import com.f1j.util.IndexObj;
import com.f1j.util.InvalidFileException;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.SharedConst;
import com.f1j.util.StringParser;
import com.f1j.util.StringToken;
import com.f1j.util.ThreadPool;
import com.f1j.util.ValueArray;
import com.f1j.util.ValueFormat;
import com.f1j.util.WeightTableBase;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements Runnable so the group's thread pool can run the deferred recalc and gc pass.
 * invokeLater submits the engine and run does the work.
 */
public class CalcEngine extends SharedBase implements com.f1j.ss.CalcEngine, Runnable {
  /**
   * Set once in the static initializer from a system property. recalc ANDs it with the caller's
   * flag, so false here turns off interrupts for every recalc.
   */
  private static boolean ALLOW_INTERRUPTS;
  /**
   * An error value built in the static initializer. It is written into an IndexExtension when
   * evaluating for that extension throws.
   */
  private static com.f1j.util.Value m_invalidValue;
  public Group m_group;
  /**
   * True on the engine copy made for an undo save. The asserts in sharedCopy require a rollback to
   * copy from such an engine into one that is not marked.
   */
  boolean m_bUndoCopy;
  /**
   * Set by scheduleGC and cleared only at the end of a gc pass that ran. While it is true, further
   * scheduleGC calls do not queue another pass.
   */
  boolean m_bNeedsGC;
  /**
   * Dirty flags. Each is set by its invalidate method and cleared by the matching check method
   * after the table is rebuilt. makeSupBook also sets the sup-book flag directly.
   */
  boolean m_bSupBooksInvalid;
  boolean m_bSharedFieldsInvalid;
  boolean m_bSharedGroupingsInvalid;
  boolean m_bSharedVirtualNamesInvalid;
  /**
   * True between beginDataExtensionFixup and endDataExtensionFixup. While it is set, the
   * shared-identifier checks leave their dirty flags standing, so the rebuild happens at the first
   * check after the fixup ends.
   */
  boolean m_bFixingUpDataExtensions;
  /**
   * Non-null only between setBookLocator with a locator and finishRead. Parsing and unparsing pass
   * it on so that external book names can be turned into indexes.
   */
  private BookLocator m_bookLocator;
  /**
   * A listener that does nothing. beginResolveDataExtensions uses it when given null, so
   * m_vrefBuilderListener is still non-null and the engine still counts as resolving.
   */
  private static final CalcVirtualReference.BuilderListener s_nilVRefBuilderListener;
  /** The key under which a copy of an engine records the engine it was copied from. */
  static final Object s_hSourceObject = new Object();
  /**
   * Non-null exactly while data extensions are being resolved. During that time checkRecalc,
   * checkInvokeLater and checkGC do nothing, and gc only schedules itself again.
   */
  CalcVirtualReference.BuilderListener m_vrefBuilderListener;
  /**
   * The identifier sources for the current resolve or data-extension fixup. They are null outside
   * those sessions, and getParser hands the grouping and virtual-name sources to parsers while
   * resolving.
   */
  CalcIdentifierSource m_fieldSource;
  CalcIdentifierSource m_groupingSource;
  CalcIdentifierSource m_virtualNameSource;
  /**
   * Creates the formula cells for sheets. Built in the constructor so it can reach getFormulaCell
   * on this engine.
   */
  private final com.f1j.ss.Cell.Factory m_cellFactory;
  /**
   * Static, and true only while checkFormulas runs. It makes isTokenArrayStartEqualityIdentyOnly
   * return false when debugging is also on, so formula comparison goes beyond identity.
   */
  static boolean m_bCheckingFormulas;
  TokenArea m_tokenArea;
  /**
   * Invoke-later state. m_bInInvokeQue is true from submission until run finishes. The other two
   * flags are read and written under synchronized(this), so that only one retry after an
   * interrupted pass is pending at a time.
   */
  private boolean m_bInInvokeQue;
  private boolean m_bNeedToInvokeLater;
  private boolean m_bWaitingToInvokeLater;
  /**
   * Created lazily by getFormulaIterator and dropped by gc. fixup reads its current book, sheet
   * and cell position, and its overrides redirect where references without a sheet resolve.
   */
  CacheFormulaIterator m_formulaIterator;
  Cache m_cache;
  boolean m_bNeedMissingSheetEXTERNSHEET;
  /**
   * Tables whose entries formulas point to by index. gc marks the live entries and compacts each
   * table, and sharedCopy copies them for undo.
   */
  IndexArray m_supBooks;
  IndexArray m_externSheets;
  IndexArray m_fieldSources;
  IndexArray m_sharedFields;
  IndexArray m_sharedGroupings;
  IndexArray m_sharedVirtualNames;
  IndexArray m_groupingSources;
  IndexArray m_virtualNameSources;
  IndexArray m_sharedVRefs;
  IndexArray m_consolidationRanges;
  /**
   * The shared formulas. getFormula returns the instance held here for a formula that fixup has
   * built.
   */
  FormulaList m_formulas;
  /**
   * Reusable list-function helpers, each created once in init and shared by every evaluation that
   * uses this engine.
   */
  MIRRListFunc m_mirrFunc;
  LogicalListFunc m_andFunc;
  LogicalListFunc m_orFunc;
  CountListFunc m_countFunc;
  CountAListFunc m_countaFunc;
  CountNonBlankListFunc m_countNonBlankFunc;
  AverageListFunc m_averageFunc;
  IRRListFunc m_irrFunc;
  MaxListFunc m_maxFunc;
  MinListFunc m_minFunc;
  NPVListFunc m_npvFunc;
  ProductListFunc m_productFunc;
  StdevVarListFunc m_stdevFunc;
  StdevVarListFunc m_stdevpFunc;
  StdevVarListFunc m_varFunc;
  StdevVarListFunc m_varpFunc;
  SumSqListFunc m_sumsqFunc;
  XirrSolver m_xirrSolver;
  /**
   * The source block of the current fixup, as a book and an inclusive range of sheets, rows and
   * columns.
   */
  BookImpl m_srcBook;
  int m_iSrcSheet1;
  int m_iSrcRow1;
  int m_iSrcCol1;
  int m_iSrcSheet2;
  int m_iSrcRow2;
  int m_iSrcCol2;
  /**
   * The destination block of the current fixup, with inclusive bounds like the source block. The
   * row and column adjustments are the difference between the two top-left corners.
   */
  BookImpl m_dstBook;
  int m_iDstSheet1;
  int m_iDstRow1;
  int m_iDstCol1;
  int m_iDstSheet2;
  int m_iDstRow2;
  int m_iDstCol2;
  /**
   * Indexed by source sheet number. An entry is the destination sheet for a copied sheet and null
   * for a sheet that was not copied.
   */
  SheetImpl[] m_copySheetsMap;
  /**
   * Indexed by destination sheet number, and true where a copied sheet landed. dstContains uses it
   * to limit a sheet-copy fixup to those sheets.
   */
  boolean[] m_dstCopySheets;
  /**
   * Mode flags decoded from the fixup flags. Exactly one of m_bNormal, m_bAppend and m_bPrepend is
   * normally set, and the last two change which ends of an area count as inside the source block.
   */
  boolean m_bInserting;
  boolean m_bDeleting;
  boolean m_bDontFixArrayStart;
  boolean m_bAppend;
  boolean m_bPrepend;
  boolean m_bNormal;
  /**
   * Non-null only during fixupRefsTo. It switches fixup(SheetImpl, Formula) from adjusting
   * references to rebinding name tokens.
   */
  DefinedName m_fixupRefsToDefinedName;
  /**
   * The position of the formula being fixed. Relative references are stored as offsets from it and
   * turned into absolute positions with fixupRelativeRow and fixupRelativeCol.
   */
  int m_iRowOffset;
  int m_iColOffset;
  /**
   * The destination's top-left corner minus the source's top-left corner. Moving rows 1..2 to rows
   * 4..5 gives a row adjustment of 3.
   */
  int m_iRowAdjustment;
  int m_iColAdjustment;
  /**
   * True while names, validation rules and conditional-format passes run. fixup(Token) then
   * converts relative parts for comparison but never moves them.
   */
  boolean m_bFixupNames;
  boolean m_bFixupCells;
  /**
   * True while m_fixupFormula is still the shared original. copyFixupFormula clones it on the
   * first change and clears this flag, so later changes edit the clone.
   */
  boolean m_bFixupReadOnly;
  /**
   * True when the formula's own cell lies inside the destination block. Relative parts are then
   * resolved against the position before the move by subtracting the adjustment.
   */
  boolean m_bFixupCellMoved;
  /**
   * The token being fixed. copyFixupFormula moves it to the matching token of the clone, and the
   * token loops continue from it.
   */
  Token m_fixupToken;
  /**
   * Set per token when the adjusted reference leaves the valid range or falls wholly inside the
   * destination block. The token is then replaced by a value token.
   */
  boolean m_bFixupError;
  Formula m_fixupFormula;
  /**
   * The head of a free list of FormulaBuilders linked through m_next. _getFormulaBuilder pops from
   * it and release(FormulaBuilder) pushes back onto it.
   */
  protected FormulaBuilder m_firstFormulaBuilder;

  /**
   * Sets only the fields that do not depend on a cache. The tables, list functions and formula
   * list are created by init, which must run before the engine is used.
   */
  public CalcEngine() {
    this.m_bUndoCopy = false;
    this.m_bFixingUpDataExtensions = false;
    this.m_vrefBuilderListener = null;
    this.m_fieldSource = null;
    this.m_groupingSource = null;
    this.m_virtualNameSource = null;
    // Every cell this factory creates is a formula cell with no formula yet. The factory claims
    // any cell that reports isFormula.
    this.m_cellFactory = new com.f1j.ss.Cell.Factory() {
      protected com.f1j.ss.Cell create(SheetImpl sheet, Format format, int row, int col) {
        return CalcEngine.this.getFormulaCell(sheet, format, row, col, null);
      }

      protected boolean manufactures(com.f1j.ss.Cell cell) {
        return cell.isFormula();
      }
    };
    this.m_tokenArea = new TokenArea(0, 0, 0, 0, false, false, false, false, (short) 37, 0);
  }

  /**
   * Creates empty tables, each limited to its element class. init calls it, and it discards any
   * entries already held.
   */
  public void initTables() {
    this.m_supBooks = new IndexArray(SupBook.class);
    this.m_externSheets = new IndexArray(ExternSheet.class);
    this.m_fieldSources = new IndexArray(CalcIdentifierSource.class);
    this.m_sharedFields = new IndexArray(SharedIdentifier.class);
    this.m_sharedGroupings = new IndexArray(SharedIdentifier.class);
    this.m_sharedVirtualNames = new IndexArray(SharedIdentifier.class);
    this.m_groupingSources = new IndexArray(CalcIdentifierSource.class);
    this.m_virtualNameSources = new IndexArray(CalcIdentifierSource.class);
    this.m_sharedVRefs = new IndexArray(SharedVRef.class);
    this.m_consolidationRanges = new IndexArray(ConsolidationRange.class);
  }

  /**
   * Stores the cache and group, then builds the helpers and tables. Everything else, including
   * checkEverything and gc, relies on this having run.
   */
  public void init(Cache cache, Group group) {
    this.m_cache = cache;
    this.m_group = group;
    this.m_mirrFunc = new MIRRListFunc();
    this.m_andFunc = new LogicalListFunc(true);
    this.m_orFunc = new LogicalListFunc(false);
    this.m_countFunc = new CountListFunc();
    this.m_countaFunc = new CountAListFunc();
    this.m_countNonBlankFunc = new CountNonBlankListFunc();
    this.m_averageFunc = new AverageListFunc();
    this.m_irrFunc = new IRRListFunc();
    this.m_maxFunc = new MaxListFunc();
    this.m_minFunc = new MinListFunc();
    this.m_npvFunc = new NPVListFunc();
    this.m_productFunc = new ProductListFunc();
    this.m_stdevFunc = new StdevVarListFunc(true, false);
    this.m_stdevpFunc = new StdevVarListFunc(false, false);
    this.m_varFunc = new StdevVarListFunc(true, true);
    this.m_varpFunc = new StdevVarListFunc(false, true);
    this.m_sumsqFunc = new SumSqListFunc();
    this.m_xirrSolver = new XirrSolver();
    this.initTables();
    this.m_formulas = new FormulaList();
  }

  /**
   * Returns true unless formula checking and debugging are both on. Outside checkFormulas, token
   * array starts therefore compare by identity only.
   */
  static final boolean isTokenArrayStartEqualityIdentyOnly() {
    return !m_bCheckingFormulas || !s_bIsDebugging;
  }

  /**
   * Runs only when assertions are enabled, because all the work sits inside an assert block. Each
   * formula cell in books that recalculate is unparsed and parsed again, the result is compared
   * with the cell's formula, and the cell's content is replaced by the text with an Ok, #MatchErr!
   * or #ParseErr! marker in front.
   */
  public void checkFormulas() {
    assert (new Debug.AssertBlock() {
      protected void run() {
        CalcEngine.m_bCheckingFormulas = true;
        try {
          CalcEngine.this.checkEverything();

          for (int iBook = 0; iBook < CalcEngine.this.m_cache.getBookCount(); ++iBook) {
            BookImpl book = CalcEngine.this.m_cache.getBook(iBook);
            if (!book.m_bNeverRecalc) {
              for (int iSheet = 0; iSheet < book.getSheetCount(); ++iSheet) {
                SheetImpl sheet = (SheetImpl) book.getSheet(iSheet);

                for (int iRow = 0; iRow < sheet.getRowCount(); ++iRow) {
                  Row row = sheet.getRow(iRow);

                  // A missing row gives a column count of zero, so getCell is never called on
                  // null.
                  for (int iCol = 0; iCol < (row != null ? row.getColCount() : 0); ++iCol) {
                    com.f1j.ss.Cell cell = row.getCell(iCol);
                    if (cell != null && cell.isFormula()) {
                      Cell fCell = (Cell) cell;
                      BasicLocaleInfo bli = sheet.m_book.getGroup().getBasicLocaleInfo(536870912);
                      CharBuffer buf = CalcEngine.this.unparse(fCell.m_formula, book, sheet, iRow, iCol, bli);
                      int parseFlags = 12288;
                      // A cell of an array formula other than its top-left corner is not parsed
                      // again. It takes the text currently shown at that corner.
                      if (fCell.m_formula.isArrayFormula() && (fCell.m_iRow != fCell.m_formula
                              .getArrayRow1() || fCell.m_iCol != fCell.m_formula.getArrayCol1())) {
                        buf.init(sheet.getText(fCell.m_formula.getArrayRow1(),
                                fCell.m_formula.getArrayCol1()));
                      } else {
                        // The top-left corner of an array formula is parsed with the extra array
                        // flag. The array range is then set again so that equals compares like
                        // with like.
                        if (fCell.m_formula.isArrayFormula()) {
                          parseFlags |= 16384;
                        }

                        try {
                          Formula f = (Formula) CalcEngine.this.parse(buf, book, sheet, iRow,
                                  iCol, parseFlags, null, bli);
                          if (fCell.m_formula.isArrayFormula()) {
                            f.setArrayRange(CalcEngine.this, fCell.m_formula.getArrayRow1(),
                                    fCell.m_formula.getArrayCol1(), fCell.m_formula.getArrayRow2(),
                                    fCell.m_formula.getArrayCol2());
                          }

                          // With m_bCheckingFormulas set, this equality check may compare token
                          // contents instead of identity only. A mismatch writes both forms after
                          // the marker.
                          if (!f.equals(fCell.m_formula)) {
                            buf.insert("#MatchErr!:", 0);
                            buf.append(fCell.m_formula.toString());
                            buf.append("->");
                            buf.append(f.toString());
                          } else {
                            buf.insert("        Ok        ", 0);
                          }
                        } catch (Throwable e) {
                          buf.insert("#ParseErr!" + e, 0);
                        }
                      }

                      // A failure to write one cell is ignored so that the sweep goes on to the
                      // rest of the sheet.
                      try {
                        sheet.setText(iRow, iCol, buf);
                      } catch (Throwable e) {
                      }
                    }
                  }
                }
              }
            }
          }
        } finally {
          // Cleared in finally so that a failing check does not leave deep comparison switched on.
          CalcEngine.m_bCheckingFormulas = false;
        }
      }
    }).result();
  }

  /**
   * Recalculates at most one book of the given book's related set, and only if that set needs it
   * and no data-extension resolve is active. The scan goes from the last book and picks the first
   * that is forced, or any book when bAutoRecalcOnly is false, or one set to auto-recalc.
   */
  public void checkRecalc(BookImpl book, boolean bAllowInterrupts, boolean bAutoRecalcOnly)
          throws InterruptedException {
    this.checkEverything();
    com.f1j.ss.RelatedBooks relatedBooks = book.m_relatedBooks;
    if (relatedBooks.m_bNeedsRecalc && this.m_vrefBuilderListener == null) {
      BookImpl[] books = relatedBooks.m_books;

      for (int iBook = books.length; iBook-- > 0; ) {
        BookImpl book1 = books[iBook];
        assert !book1.m_bNeverRecalc;

        if (book1.m_bForceRecalc || !bAutoRecalcOnly || book1.isAutoRecalc()) {
          this.recalc(book1, bAllowInterrupts, book1.m_bForceRecalc);
          return;
        }
      }
    }

  }

  public void checkSupBooks() {
    if (this.m_bSupBooksInvalid) {
      this.updateSupBooks();
    }

  }

  /**
   * While a data-extension fixup runs, the rebuild is skipped and the flag stays set, so the first
   * check after endDataExtensionFixup rebuilds the identifiers.
   */
  public void checkSharedFields() {
    if (this.m_bSharedFieldsInvalid && !this.m_bFixingUpDataExtensions) {
      this.updateSharedIdentifiers(this.m_sharedFields, this.m_fieldSources);
      this.m_bSharedFieldsInvalid = false;
    }

  }

  public void checkSharedGroupings() {
    if (this.m_bSharedGroupingsInvalid && !this.m_bFixingUpDataExtensions) {
      this.updateSharedIdentifiers(this.m_sharedGroupings, this.m_groupingSources);
      this.m_bSharedGroupingsInvalid = false;
    }

  }

  public void checkSharedVirtualNames() {
    if (this.m_bSharedVirtualNamesInvalid && !this.m_bFixingUpDataExtensions) {
      this.updateSharedIdentifiers(this.m_sharedVirtualNames, this.m_virtualNameSources);
      this.m_bSharedVirtualNamesInvalid = false;
    }

  }

  /**
   * Called before parse, evaluate, recalc, unparse on request and gc, so that these see current
   * external-book links and shared identifiers. External books are checked first.
   */
  public void checkEverything() {
    this.checkSupBooks();
    this.checkSharedFields();
    this.checkSharedGroupings();
    this.checkSharedVirtualNames();
  }

  /**
   * Schedules a background pass when the book's related set needs recalc. It does nothing while
   * data extensions are being resolved.
   */
  public void checkInvokeLater(BookImpl book) {
    com.f1j.ss.RelatedBooks relatedBooks = book.m_relatedBooks;
    if (relatedBooks.m_bNeedsRecalc && this.m_vrefBuilderListener == null) {
      this.invokeLater();
    }

  }

  public CalcValue evaluate(CalcFormula f, SheetImpl sheet, int iRow, int iCol,
                            boolean bRetrieveComplexObject) {
    return this.evaluate(f, sheet, iRow, iCol, bRetrieveComplexObject, false);
  }

  /**
   * Brings the tables up to date, then lets the book's related set do the evaluation. Calling it
   * while a file is being read breaks the assertion.
   */
  public CalcValue evaluate(CalcFormula f, SheetImpl sheet, int iRow, int iCol,
                            boolean bRetrieveComplexObject, boolean bRetrieveNoValueObject) {
    assert !this.m_group.isReadingFile() : "Can\'t evaluate formulas while reading a file.";

    this.checkEverything();
    RelatedBooks relatedBooks = (RelatedBooks) sheet.m_book.m_relatedBooks;
    return relatedBooks.evaluate(f, sheet, iRow, iCol, bRetrieveComplexObject,
            bRetrieveNoValueObject);
  }

  /**
   * A null or empty string makes parse return null, which is turned into a bad-formula exception
   * here rather than being evaluated.
   */
  public CalcValue evaluate(String str, SheetImpl sheet, int iRow, int iCol,
                            boolean bRetrieveComplexObject, BasicLocaleInfo bli)
          throws InvalidArgumentException {
    BookImpl book = (BookImpl) sheet.getBook();
    CalcFormula f = this.parse(str, book, sheet, iRow, iCol, 1048576, null, bli);
    if (f == null) {
      throw new InvalidArgumentException(InvalidArgumentException.eBadFormula);
    } else {
      return this.evaluate(f, sheet, iRow, iCol, bRetrieveComplexObject);
    }
  }

  /**
   * Evaluates directly on a new Evaluator with no relative offsets. The result goes into
   * indexExtension, not the return value, and a failure stores the error value instead.
   */
  public CalcValue evaluate(CalcFormula f, SheetImpl sheet,
                            IndexExtension indexExtension) {
    assert !this.m_group.isReadingFile() : "Can\'t evaluate formulas while reading a file.";

    Evaluator eval = this.getEvaluator(
            (RelatedBooks) sheet.m_book.m_relatedBooks);
    eval.m_val = eval.m_firstVal;

    try {
      eval.m_indexExtension = indexExtension;
      eval.m_iRelativeColOffset = 0;
      eval.m_iRelativeRowOffset = 0;
      eval.m_sheet = sheet;
      eval.m_book = sheet.m_book;

      // Each token's evaluate moves eval.m_calcToken forward. The loop ends when the last token
      // sets it to null.
      eval.m_calcToken = ((Formula) f).m_firstToken;
      while (eval.m_calcToken != null) {
        eval.m_calcToken.evaluate(eval);
      }

      // checkNumber can throw, which sends control to the catch, so a non-number result is stored
      // as the error value.
      eval.m_val.checkNumber();
      indexExtension.setValue(eval.m_val);
      eval.m_val = eval.m_firstVal;
    } catch (Exception e) {
      indexExtension.setValue(m_invalidValue);
      return null;
    } finally {
      eval.m_indexExtension = null;
      if (eval != null) {
        this.release(eval);
      }

      Object unused = null;
    }

    return null;
  }

  /**
   * Records the source and destination blocks and decodes the flags into fields, then runs the
   * generic fixup with a FixerUpper that accepts every cell, book, name and sheet. fixup(Token)
   * then decides for each reference whether it moves.
   */
  public void fixup(BookImpl srcBook, int iSrcSheet1, int iSrcRow1, int iSrcCol1, int iSrcSheet2,
                    int iSrcRow2, int iSrcCol2, BookImpl dstBook, int iDstSheet1, int iDstRow1,
                    int iDstCol1, int iDstSheet2, int iDstRow2, int iDstCol2, int flags) {
    this.m_srcBook = srcBook;
    this.m_iSrcSheet1 = iSrcSheet1;
    this.m_iSrcRow1 = iSrcRow1;
    this.m_iSrcCol1 = iSrcCol1;
    this.m_iSrcSheet2 = iSrcSheet2;
    this.m_iSrcRow2 = iSrcRow2;
    this.m_iSrcCol2 = iSrcCol2;
    this.m_dstBook = dstBook;
    this.m_iDstSheet1 = iDstSheet1;
    this.m_iDstRow1 = iDstRow1;
    this.m_iDstCol1 = iDstCol1;
    this.m_iDstSheet2 = iDstSheet2;
    this.m_iDstRow2 = iDstRow2;
    this.m_iDstCol2 = iDstCol2;
    // Bit 128 marks inserting, bit 1 deleting, and bit 4 keeps the array-start token out of the
    // fixup.
    this.m_bInserting = (flags & 128) != 0;
    this.m_bDeleting = (flags & 1) != 0;
    this.m_bDontFixArrayStart = (flags & 4) != 0;
    // Bit 64 stops both modes. Flags 16 give prepend, flags 32 give append, and flags 80 or 96
    // give neither, so m_bNormal is true.
    this.m_bPrepend = (flags & 80) == 16;
    this.m_bAppend = (flags & 96) == 32;
    this.m_bNormal = !(this.m_bPrepend | this.m_bAppend);
    // Only the top-left corners are compared. A source at row 1, column 2 and a destination at row
    // 4, column 2 give a row adjustment of 3 and a column adjustment of 0.
    this.m_iRowAdjustment = iDstRow1 - iSrcRow1;
    this.m_iColAdjustment = iDstCol1 - iSrcCol1;
    // Cell formulas are fixed first with relative parts movable. finishedCellFormulas later turns
    // off cell mode before names are fixed.
    this.m_bFixupNames = false;
    this.m_bFixupCells = true;
    this.fixup((FixerUpper) (new FixerUpper() {
      // Every containment test returns true, so every formula cell, book, name and sheet is
      // visited and fixup(Token) alone decides what changes.
      boolean dstContains(Cell cell) {
        return true;
      }

      boolean dstContains(BookImpl book) {
        return true;
      }

      boolean dstContains(DefinedName name) {
        return true;
      }

      boolean dstContains(SheetImpl sheet) {
        return true;
      }

      boolean dstContainsAllValidationRules(BookImpl book) {
        return true;
      }

      // Takes the iterator's position as the origin for relative references and stores it into the
      // cell before its formula is fixed.
      void fixup(CacheFormulaIterator iterator, Cell cell) {
        CalcEngine.this.m_iRowOffset = iterator.getRow();
        CalcEngine.this.m_iColOffset = iterator.getCol();
        cell.setRC(CalcEngine.this.m_iRowOffset, CalcEngine.this.m_iColOffset);
      }

      Formula fixup(SheetImpl sheet, Formula formula) {
        return CalcEngine.this.fixup(sheet, formula);
      }

      // Never reached here, because dstContainsAllValidationRules returns true and the book-wide
      // pass already handles every rule.
      void fixupValidationRules(SheetImpl sheet) {
        assert false : "How did we get here?";

      }

      void fixupConditionalFormats(BookImpl book, SheetImpl sheet) {
        CalcEngine.this.fixupConditionalFormatInfos(book, sheet);
      }

      // Each consolidation range adjusts its own references with the same blocks and flags as the
      // cell pass.
      void fixupConsolidationRanges() {
        for (int iRange = CalcEngine.this.m_consolidationRanges.getSize(); iRange-- > 0; ) {
          ConsolidationRange r = (ConsolidationRange) CalcEngine.this.m_consolidationRanges
                  .getObject(iRange);
          r.fixup(CalcEngine.this, srcBook, iSrcSheet1, iSrcRow1, iSrcCol1, iSrcSheet2, iSrcRow2,
                  iSrcCol2, dstBook, iDstSheet1, iDstRow1, iDstCol1, iDstSheet2, iDstRow2, iDstCol2,
                  flags);
        }

      }

      // Resets the origin and the moved-cell state after the cell pass, so that names are fixed
      // with a zero origin and no moved-cell adjustment.
      void finishedCellFormulas() {
        CalcEngine.this.m_iColOffset = 0;
        CalcEngine.this.m_iRowOffset = 0;
        CalcEngine.this.m_bFixupCellMoved = false;
        CalcEngine.this.m_bFixupCells = false;
      }

      // Clears the token and formula left over from the last walk so that the next pass starts
      // clean.
      void resetFixup() {
        CalcEngine.this.m_fixupToken = null;
        CalcEngine.this.m_fixupFormula = null;
      }
    }));
  }

  /**
   * Used by the sheet copy. It points the iterator at the copied sheet so that references with no
   * sheet resolve to it, then rebinds the sheet references of each conditional format in place.
   */
  private void fixupCopySheetConditionalFormats(SheetImpl sheet) {
    try {
      this.m_formulaIterator.setBookOverride(sheet.m_book);
      this.m_formulaIterator.setSheetOverride(sheet);

      for (int iInfo = sheet.getConditionalFormatInfoCount(); iInfo-- > 0; ) {
        ConditionalFormatInfo info = sheet.getConditionalFormatInfo(iInfo);

        for (int iCf = info.getConditionalFormatCount(); iCf-- > 0; ) {
          ConditionalFormat cf = info.getConditionalFormat(iCf);
          Formula f1 = (Formula) cf.m_formula1.m_formula;
          if (f1 != null) {
            Formula f = this.fixupCopySheets(f1);
            if (f != f1) {
              cf.m_formula1.m_formula = f;
            }
          }

          Formula f2 = (Formula) cf.m_formula2.m_formula;
          if (f2 != null) {
            Formula f = this.fixupCopySheets(f2);
            if (f != f2) {
              cf.m_formula2.m_formula = f;
            }
          }
        }
      }

    } finally {
      // The overrides are cleared even on failure, so that later iteration sees its real position.
      this.m_formulaIterator.clearSheetOverride();
      this.m_formulaIterator.clearBookOverride();
    }
  }

  /**
   * For each conditional-format info, works through its areas from the last one, fixing a cloned
   * list of formats with each area's top-left corner as the origin for relative references. The
   * first area's result becomes the info's formats, and any later area whose result differs is
   * moved into a new info of its own.
   */
  private void fixupConditionalFormatInfos(BookImpl book, SheetImpl sheet) {
    // Relative parts must move here, because a conditional format's relative references depend on
    // the top-left corner of its area.
    this.m_bFixupNames = false;

    try {
      this.m_formulaIterator.setBookOverride(book);
      this.m_formulaIterator.setSheetOverride(sheet);

      for (int iInfo = sheet.getConditionalFormatInfoCount(); iInfo-- > 0; ) {
        ConditionalFormatInfo info = sheet.getConditionalFormatInfo(iInfo);
        CopyableArrayList cfs = info.getConditionalFormats();
        CopyableArrayList lastFixedUpCfs = null;

        for (int iArea = info.getAreaCount(); iArea-- > 0; ) {
          TAreaConst area = info.getAreaConst(iArea);
          this.m_iRowOffset = area.getRow1();
          this.m_iColOffset = area.getCol1();
          // The same moved-cell test as in the cell pass, applied to the area's top-left corner.
          this.m_bFixupCellMoved = book == this.m_dstBook &&
                  sheet.getSheetNumber() >= this.m_iDstSheet1 &&
                  sheet.getSheetNumber() <= this.m_iDstSheet2 &&
                  this.dstContains(this.m_iRowOffset, this.m_iColOffset);
          CopyableArrayList fixedUpCfs = this
                  .fixupConditionalFormats(cfs, sheet);
          // Each area is compared with the list kept for the first area processed, and areas that
          // match stay in this info.
          if (lastFixedUpCfs != null && !lastFixedUpCfs.equals(fixedUpCfs)) {
            // this area now needs different formats, so split it into its own info
            info.remove(area);
            ConditionalFormatInfo in = ConditionalFormatInfo
                    .create(sheet);
            in.add(area);
            in.setConditionalFormatsDirect(fixedUpCfs);
            sheet.addConditionalFormatInfo(in);
          } else {
            info.setConditionalFormatsDirect(fixedUpCfs);
            lastFixedUpCfs = fixedUpCfs;
          }
        }
      }
    } finally {
      this.m_formulaIterator.clearSheetOverride();
      this.m_formulaIterator.clearBookOverride();
    }

    // Restores the state of the sheet pass in fixup(FixerUpper), which runs with m_bFixupNames
    // true around this call.
    this.m_iColOffset = 0;
    this.m_iRowOffset = 0;
    this.m_bFixupCellMoved = false;
    this.m_bFixupCells = false;
    this.m_bFixupNames = true;
  }

  /**
   * Clones the whole list through a CopyInfo, so the formats shared by the other areas stay
   * unchanged. Each clone's formulas are then replaced wherever fixup returns a different formula,
   * and the CopyInfo is released in finally.
   */
  private CopyableArrayList<ConditionalFormat> fixupConditionalFormats(
          CopyableArrayList<ConditionalFormat> cfs, SheetImpl sheet) {
    CopyInfo ci = CopyInfo.getCopyInfo();

    try {
      CopyableArrayList<ConditionalFormat> fixedUpCfs = cfs.clone(ci);

      for (int iCf = fixedUpCfs.size(); iCf-- > 0; ) {
        ConditionalFormat cf = fixedUpCfs.get(iCf);
        Formula f1 = (Formula) cf.m_formula1.m_formula;
        if (f1 != null) {
          Formula f = this.fixup(sheet, f1);
          if (f != f1) {
            cf.m_formula1.m_formula = f;
          }
        }

        Formula f2 = (Formula) cf.m_formula2.m_formula;
        if (f2 != null) {
          Formula f = this.fixup(sheet, f2);
          if (f != f2) {
            cf.m_formula2.m_formula = f;
          }
        }
      }

      return fixedUpCfs;
    } finally {
      ci.release();
    }
  }

  /**
   * Runs the generic fixup over the name's book with all-zero blocks and no flags. Because the
   * target name is set, only name tokens are rebound, and the field is cleared in finally.
   */
  public void fixupRefsTo(DefinedName definedName) {
    this.m_fixupRefsToDefinedName = definedName;

    try {
      BookImpl book = definedName.getBook();
      this.fixup(book, 0, 0, 0, 0, 0, 0, book, 0, 0, 0, 0, 0, 0, 0);
    } finally {
      this.m_fixupRefsToDefinedName = null;
    }

  }

  /**
   * Rebinds the sheet references of every token, starting from the first, so the formula must have
   * at least one token. It returns the same formula when nothing changed and otherwise the list's
   * instance of the clone.
   */
  Formula fixupCopySheets(Formula f) {
    this.m_fixupFormula = f;
    this.m_bFixupReadOnly = true;
    this.m_fixupToken = f.m_firstToken;

    do {
      this.fixupCopySheets(this.m_fixupToken);
    } while ((this.m_fixupToken = this.m_fixupToken.m_next) != null);

    return f == this.m_fixupFormula ? f : this.getFormula(this.m_fixupFormula);
  }

  /**
   * Fixes formulas after sheets of p_srcBook were copied into p_dstBook. p_sheetMap maps each
   * source sheet index to its copy or to null, and the asserts require valid sup books, one map
   * entry per source sheet, at least one copy and every copy in the destination book. Only objects
   * on copied destination sheets are visited.
   */
  public void fixupCopySheets(final BookImpl p_srcBook, final BookImpl p_dstBook,
                              final SheetImpl[] p_sheetMap) {
    assert (new Debug.AssertBlock() {
      protected void run() {
        assert !CalcEngine.this.m_bSupBooksInvalid;

        assert p_sheetMap.length == p_srcBook.getSheetCount();

        boolean bIsAnySheetCopied = false;

        for (int iSrcSheet = 0; iSrcSheet < p_sheetMap.length; ++iSrcSheet) {
          if (p_sheetMap[iSrcSheet] != null) {
            bIsAnySheetCopied = true;
            assert p_sheetMap[iSrcSheet] == null
                    || p_sheetMap[iSrcSheet].m_book == p_dstBook;
          }
        }

        assert bIsAnySheetCopied;

      }
    }).result();
    this.m_srcBook = p_srcBook;
    this.m_dstBook = p_dstBook;
    this.m_copySheetsMap = p_sheetMap;
    this.m_dstCopySheets = new boolean[this.m_dstBook.getSheetCount()];

    for (int iSrcSheet = 0; iSrcSheet < p_sheetMap.length; ++iSrcSheet) {
      if (p_sheetMap[iSrcSheet] != null) {
        this.m_dstCopySheets[p_sheetMap[iSrcSheet].getSheetNumber()] = true;
      }
    }

    this.fixup((FixerUpper) (new FixerUpper() {
      // A cell, name or sheet counts only if it lies on a copied sheet of the destination book.
      // Book-level names, whose sheet is null, are left alone.
      boolean dstContains(Cell cell) {
        return this.dstContains(cell.m_sheet);
      }

      boolean dstContains(BookImpl book) {
        return book == CalcEngine.this.m_dstBook;
      }

      boolean dstContains(DefinedName name) {
        return name.m_sheet != null && this.dstContains(name.m_sheet);
      }

      boolean dstContains(SheetImpl sheet) {
        return sheet.m_book == CalcEngine.this.m_dstBook &&
                CalcEngine.this.m_dstCopySheets[sheet.getSheetNumber()];
      }

      // Returns false so that the book-wide rule pass is skipped and each copied sheet's rules go
      // through CopySheetsValidationRuleFixer instead.
      boolean dstContainsAllValidationRules(BookImpl book) {
        return false;
      }

      // A sheet copy does not shift cells, so the origin and the cell position stay as they are.
      void fixup(CacheFormulaIterator iterator, Cell cell) {
      }

      Formula fixup(SheetImpl sheet, Formula formula) {
        return CalcEngine.this.fixupCopySheets(formula);
      }

      void fixupValidationRules(SheetImpl sheet) {
        try {
          (CalcEngine.this.new CopySheetsValidationRuleFixer(sheet)).changeFormats();
        } catch (F1Exception e) {
          Debug.logExceptionAndAssert(e,
                  "changeFormats should never throw an Exception in the context of a sheet copy");
        }

      }

      void fixupConditionalFormats(BookImpl book, SheetImpl sheet) {
        CalcEngine.this.fixupCopySheetConditionalFormats(sheet);
      }

      void fixupConsolidationRanges() {
      }

      void finishedCellFormulas() {
      }

      void resetFixup() {
      }
    }));
  }

  /**
   * newSheetNumbers maps each old sheet index to its new index, with the sign bit masked off. Each
   * external-sheet range in the book is renumbered, and the asserts require a permutation with at
   * least one sheet moved.
   */
  public void fixupSheets(BookImpl book, final int[] newSheetNumbers) {
    assert (new Debug.AssertBlock() {
      protected void run() {
        assert newSheetNumbers.length == book.getSheetCount();

        boolean[] checkUsed = new boolean[newSheetNumbers.length];
        boolean sheetMove = false;

        for (int iSheet = 0; iSheet < newSheetNumbers.length; ++iSheet) {
          int sheetNumber = newSheetNumbers[iSheet] & 0x7fffffff;
          if (sheetNumber != iSheet) {
            sheetMove = true;
          }

          assert !checkUsed[sheetNumber];

          checkUsed[sheetNumber] = true;
        }

        assert sheetMove;

      }
    }).result();

    for (int iEs = this.m_externSheets.getSize(); iEs-- > 0; ) {
      ExternSheet es = this.getExternSheet(iEs);
      if (es.m_supBook.m_book == book && es.m_iSupSheet1 >= 0) {
        assert es.m_iSupSheet2 >= es.m_iSupSheet1;

        int iSupSheet1 = newSheetNumbers[es.m_iSupSheet1] & 0x7fffffff;
        int iSupSheet2 = newSheetNumbers[es.m_iSupSheet2] & 0x7fffffff;
        int iSupSheet;
        // Reordering can make the new start greater than the new end. The loop then walks inward
        // from the end whose entry has the sign bit set until the order is restored. For the range
        // 1..3 with new numbers 5, 2, 3 and a negative first entry, start 5 is passed over and the
        // range becomes 2..3.
        if (iSupSheet1 > iSupSheet2) {
          if (newSheetNumbers[es.m_iSupSheet1] < 0) {
            iSupSheet = es.m_iSupSheet1;

            do {
              assert iSupSheet <= es.m_iSupSheet2;
              iSupSheet1 = newSheetNumbers[iSupSheet++] & 0x7fffffff;
            } while (iSupSheet1 > iSupSheet2);
          } else {
            iSupSheet = es.m_iSupSheet2;

            do {
              assert iSupSheet >= es.m_iSupSheet1;
              iSupSheet2 = newSheetNumbers[iSupSheet--] & 0x7fffffff;
            } while (iSupSheet1 > iSupSheet2);
          }
        }

        assert iSupSheet1 <= iSupSheet2;

        es.m_iSupSheet1 = (short) iSupSheet1;
        es.m_iSupSheet2 = (short) iSupSheet2;
      }
    }

    // Marks the sup books dirty so that related sets and ranges are rebuilt at the next check.
    this.invalidateSupBooks();
  }

  /**
   * Acts only when incr is negative, where sheets iSheet1..iSheet2 of the book are removed.
   * External-sheet ranges that overlap the block are cut to the part outside it, and a range
   * wholly inside becomes -1..-1. Other ranges, and any call with a positive incr, keep their
   * numbers.
   */
  public void fixupSheets(BookImpl book, int iSheet1, int iSheet2, int incr) {
    assert incr != 0;

    for (int iEs = this.m_externSheets.getSize(); iEs-- > 0; ) {
      ExternSheet es = this.getExternSheet(iEs);
      if (es.m_supBook.m_book == book && incr < 0) {
        int iFixupSheet1 = es.m_iSupSheet1;
        int iFixupSheet2 = es.m_iSupSheet2;
        // The range must overlap the block and have at least one end inside it, so a range that
        // surrounds the block on both sides is left unchanged.
        if (iFixupSheet2 >= iSheet1 && iFixupSheet1 <= iSheet2 &&
                (iFixupSheet1 >= iSheet1 || iFixupSheet2 <= iSheet2)) {
          assert iFixupSheet1 >= 0 && iFixupSheet1 < es.m_supBook.getSupSheetCount() &&
                  iFixupSheet2 >= 0 && iFixupSheet2 < es.m_supBook.getSupSheetCount();

          // With the range 0..4 and sheets 2..5 removed, the start lies before the block, so the
          // range becomes 0..1.
          if (iFixupSheet1 < iSheet1) {
            iFixupSheet2 = iSheet1 - 1;
          } else if (iFixupSheet2 > iSheet2) {
            iFixupSheet1 = iSheet2 + 1;
          } else {
            iFixupSheet1 = iFixupSheet2 = -1;
          }

          assert iFixupSheet1 <= iFixupSheet2;

          es.m_iSupSheet1 = (short) iFixupSheet1;
          es.m_iSupSheet2 = (short) iFixupSheet2;
        }
      }
    }

    this.invalidateSupBooks();
  }

  public com.f1j.ss.Cell.Factory getCellFactory() {
    return this.m_cellFactory;
  }

  /**
   * The cell's formula is set directly from the caller's formula, and the factory passes null
   * here.
   */
  public com.f1j.ss.Cell getFormulaCell(SheetImpl sheet, Format format, int iRow, int iCol,
                                        CalcFormula formula) {
    Cell cell = new Cell(sheet, format, iRow, iCol);
    cell.m_formula = (Formula) formula;
    return cell;
  }

  /**
   * Searches the built-in functions of the given type for a matching number and returns that
   * function's name. It returns null if no list exists for the type or nothing matches.
   */
  public String getFunctionName(int funcType, short funcNum) {
    FuncLists funcLists = FuncLists.getFuncLists(this.m_group, funcType);
    if (funcLists != null) {
      Func[] builtInFuncs = funcLists.m_builtInFuncs;
      StringToken[] builtInNames = funcLists.m_builtInNames;

      for (int i = 0; i < builtInFuncs.length; ++i) {
        if (builtInFuncs[i] != null && builtInFuncs[i].m_eFuncNum == funcNum) {
          return builtInNames[i].toString();
        }
      }
    }

    return null;
  }

  /**
   * Readers and writers are both Reader instances bound to this engine and the book.
   */
  public CalcReader getReader(BookImpl book, short eObjID, boolean bRegisterForDeletes) {
    return new Reader(this, book, eObjID, bRegisterForDeletes);
  }

  public com.f1j.ss.RelatedBooks getRelatedBooks(BookImpl book) {
    return new RelatedBooks(book);
  }

  public CalcValue getValue() {
    return new Value(null, this.m_group);
  }

  public CalcWriter getWriter(BookImpl book, short eObjID, boolean bNoNewFormulas) {
    return new Reader(this, book, eObjID, bNoNewFormulas);
  }

  /**
   * Resets the related set's state to 0, then invalidates its recalc and schedules a background
   * pass.
   */
  public void invalidateOrder(BookImpl book) {
    RelatedBooks relatedBooks = (RelatedBooks) book.m_relatedBooks;
    relatedBooks.m_eState = 0;
    this.invalidateRecalc(book);
  }

  public void invalidateRecalc(BookImpl book) {
    book.m_relatedBooks.invalidateRecalc();
    this.invokeLater();
  }

  public void invalidateSupBooks() {
    this.m_bSupBooksInvalid = true;
    this.invokeLater();
  }

  public void invalidateSharedFields() {
    this.m_bSharedFieldsInvalid = true;
    this.invokeLater();
  }

  public void invalidateSharedGroupings() {
    this.m_bSharedGroupingsInvalid = true;
    this.invokeLater();
  }

  /**
   * Sets only the flag and does not schedule a pass. The rebuild happens at the next
   * checkEverything.
   */
  public void invalidateSharedVirtualNames() {
    this.m_bSharedVirtualNamesInvalid = true;
  }

  public void invalidateAllDataExtensions() {
    this.invalidateSharedFields();
    this.invalidateSharedGroupings();
    this.invalidateSharedVirtualNames();
  }

  /**
   * Marks the formula list and six index tables as holding no live entries, so that a later visit
   * of all formulas can mark the live ones.
   */
  public void setEverythingToUnused() {
    this.m_formulas.setNewIndexToUnused();
    this.m_supBooks.setNewIndexToUnused();
    this.m_externSheets.setNewIndexToUnused();
    this.m_sharedFields.setNewIndexToUnused();
    this.m_sharedGroupings.setNewIndexToUnused();
    this.m_sharedVirtualNames.setNewIndexToUnused();
    this.m_sharedVRefs.setNewIndexToUnused();
  }

  /**
   * Makes two passes: the first counts the references marked used, and the second fills an array
   * of that size. The second loop stops once every used reference has been collected.
   */
  public CalcVirtualReference[] getUsedVirtualReferences() {
    int nUsed = 0;

    for (int i = 0; i < this.m_sharedVRefs.getSize(); ++i) {
      if (((IndexObj) this.m_sharedVRefs.getObject(i)).isUsedIndexFlag()) {
        ++nUsed;
      }
    }

    CalcVirtualReference[] refs = new CalcVirtualReference[nUsed];
    int iRef = 0;
    int iUsed = 0;
    while (iUsed < nUsed) {
      SharedVRef ref = (SharedVRef) this.m_sharedVRefs.getObject(iRef);
      if (ref.isUsedIndexFlag()) {
        refs[iUsed++] = ref;
      }

      ++iRef;
    }

    return refs;
  }

  /**
   * Only the first request queues a background pass. The flag stays set until gc completes.
   */
  public void scheduleGC() {
    if (!this.m_bNeedsGC) {
      this.m_bNeedsGC = true;
      this.invokeLater();
    }

  }

  /**
   * Submits this engine to the group's thread pool at most once at a time. run clears
   * m_bInInvokeQue in finally. Without a thread pool nothing is queued and the method returns
   * false. Clearing m_bNeedToInvokeLater tells a retry still waiting in run that a fresh pass is
   * already queued.
   */
  private boolean invokeLater() {
    if (!this.m_bInInvokeQue) {
      ThreadPool threadPool = this.m_group.getThreadPool();
      if (threadPool != null) {
        this.m_bInInvokeQue = true;
        synchronized (this) {
          this.m_bNeedToInvokeLater = false;
        }

        threadPool.invokeLater(this);
      }
    }

    return this.m_bInInvokeQue;
  }

  /**
   * Runs gc after refreshing the tables, unless no gc was requested or data extensions are being
   * resolved. An empty cache is passed as no books loaded.
   */
  public void checkGC(boolean bAllowInterrupt) throws InterruptedException {
    if (this.m_bNeedsGC && this.m_vrefBuilderListener == null) {
      this.checkEverything();
      this.gc(bAllowInterrupt, this.m_cache.getBookCount() == 0);
    }

  }

  /**
   * Under the group lock, refreshes the tables, recalculates each book that recalculates and is
   * due, then collects garbage, allowing interrupts throughout. An interrupt leaves the work
   * unfinished, and this pass then arranges to queue itself again after a pause.
   */
  public void run() {
    boolean bFinished = false;
    boolean bNeedToInvokeLater = false;
    this.m_group.getLock();

    try {
      this.checkEverything();

      for (int iBook = 0; iBook < this.m_cache.getBookCount(); ++iBook) {
        BookImpl book = this.m_cache.getBook(iBook);
        if (!book.m_bNeverRecalc) {
          this.checkRecalc(book, true, true);
        }
      }

      bFinished = true;
      this.checkGC(true);
    } catch (InterruptedException e) {
      synchronized (this) {
        // Only the first interrupted pass arranges a retry. A pass interrupted while another retry
        // is already waiting just sets the need flag.
        bNeedToInvokeLater = !this.m_bWaitingToInvokeLater;
        this.m_bNeedToInvokeLater = true;
        this.m_bWaitingToInvokeLater = true;
      }
    } finally {
      this.m_bInInvokeQue = false;
      this.m_group.releaseLock();
    }

    // Yields briefly if the interrupt came during recalc, and sleeps for a second if it came
    // during gc, before trying again.
    if (bNeedToInvokeLater) {
      if (!bFinished) {
        Thread.yield();
      } else {
        try {
          Thread.sleep(1000L);
        } catch (Throwable e) {
        }
      }

      // A call to invokeLater during the pause clears the need flag, and then no retry is needed.
      synchronized (this) {
        if (!this.m_bNeedToInvokeLater) {
          this.m_bWaitingToInvokeLater = false;
          return;
        }
      }

      // The flag is checked again under both the group lock and the monitor, because invokeLater
      // reads m_bInInvokeQue under the group lock only.
      this.m_group.getLock();

      try {
        synchronized (this) {
          this.m_bWaitingToInvokeLater = false;
          if (!this.m_bNeedToInvokeLater) {
            return;
          }
        }

        this.invokeLater();
      } finally {
        this.m_group.releaseLock();
      }
    }

  }

  public boolean isNeedsRecalc(BookImpl book) {
    com.f1j.ss.RelatedBooks relatedBooks = book.m_relatedBooks;
    return relatedBooks.m_bNeedsRecalc;
  }

  /**
   * Borrows a builder from the free list and builds a formula holding one array-constant token.
   * The builder goes back in finally even when building throws.
   */
  public CalcFormula arrayToFormula(ValueArray arrayValue) throws F1Exception {
    FormulaBuilder fb = this._getFormulaBuilder();

    CalcFormula result;
    try {
      fb.startTokens(false);
      fb.putTokenArray(arrayValue, true, (short) 64, 0);
      result = fb.finishTokens();
    } finally {
      this.release(fb);
    }

    return result;
  }

  /**
   * Wraps the number in a Value and builds the same one-token formula as valueToFormula.
   */
  public CalcFormula numberToFormula(double p_dNumber) {
    com.f1j.util.Value value = new com.f1j.util.Value();
    value.setValue(p_dNumber);
    FormulaBuilder fb = this._getFormulaBuilder();

    CalcFormula result;
    try {
      fb.startTokens(false, false);
      fb.putTokenValue(value, 0);
      result = fb.finishTokens();
    } finally {
      this.release(fb);
    }

    return result;
  }

  public CalcFormula valueToFormula(com.f1j.util.Value value) {
    FormulaBuilder fb = this._getFormulaBuilder();

    CalcFormula result;
    try {
      fb.startTokens(false, false);
      fb.putTokenValue(value, 0);
      result = fb.finishTokens();
    } finally {
      this.release(fb);
    }

    return result;
  }

  /**
   * Builds a union formula for a range on one sheet. The external-sheet entry names that sheet and
   * records book as depending on the sheet's book. Each area becomes a 3D cell or area token, and
   * from the second area on an operator token follows it, so A1, B2:C3 gives reference, area,
   * operator. The asserts check only the range's overall bounds.
   */
  public CalcFormula rangeToFormula(BookImpl book, RangeImpl range) {
    assert range.getAreaCount() > 0 && range.getSheetCount() == 1 && book != null;

    FormulaBuilder fb = this._getFormulaBuilder();

    CalcFormula result;
    try {
      SheetImpl sheet = range.getSheet(0);
      ExternSheet es = this.makeExternSheet(sheet.m_book, sheet.getSheetNumber(),
              sheet.getSheetNumber(), book);
      fb.startTokens(false, false);
      assert range.getRow1() >= 0 && range.getRow1() <= 1073741823;
      assert range.getRow2() >= range.getRow1() && range.getRow2() <= 1073741823;
      assert range.getCol1() >= 0 && range.getCol1() <= 32767;
      assert range.getCol2() >= range.getCol1() && range.getCol2() <= 32767;

      for (int i = 0; i < range.getAreaCount(); ++i) {
        TAreaConst area = range.getAreaConst(i);
        if (area.isSingleCell()) {
          fb.putTokenRef3d(es, area.getRow1(), area.getCol1(), false, false, (short) 58, 0);
        } else {
          fb.putTokenArea3d(es, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(),
                  false, false, false, false, (short) 59, 0);
        }

        if (i > 0) {
          fb.putToken(Op.getOp((short) 16), 0);
        }
      }

      result = fb.finishTokens();
    } finally {
      this.release(fb);
    }

    return result;
  }

  /**
   * Builds a reference without a sheet and with absolute ends: a cell token when the area is a
   * single cell, otherwise an area token.
   */
  public CalcFormula areaToFormula(TArea area) {
    assert area.getRow1() >= 0 && area.getRow1() <= 1073741823;
    assert area.getRow2() >= area.getRow1() && area.getRow2() <= 1073741823;
    assert area.getCol1() >= 0 && area.getCol1() <= 32767;
    assert area.getCol2() >= area.getCol1() && area.getCol2() <= 32767;

    FormulaBuilder fb = this._getFormulaBuilder();

    CalcFormula result;
    try {
      fb.startTokens(false, false);
      if (area.isSingleCell()) {
        fb.putTokenRef(area.getRow1(), area.getCol1(), false, false, (short) 36, 0);
      } else {
        fb.putTokenArea(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), false, false,
                false, false, (short) 37, 0);
      }

      result = fb.finishTokens();
    } finally {
      this.release(fb);
    }

    return result;
  }

  /**
   * Like the area overload above, but qualified by an external sheet for sheet's book, registered
   * with book as the dependant.
   */
  public CalcFormula areaToFormula(SheetImpl sheet, BookImpl book, TArea area) {
    assert sheet != null && book != null;

    FormulaBuilder fb = this._getFormulaBuilder();

    CalcFormula result;
    try {
      ExternSheet es = this.makeExternSheet(sheet.m_book, sheet.getSheetNumber(),
              sheet.getSheetNumber(), book);
      fb.startTokens(false, false);
      assert area.getRow1() >= 0 && area.getRow1() <= 1073741823;
      assert area.getRow2() >= area.getRow1() && area.getRow2() <= 1073741823;
      assert area.getCol1() >= 0 && area.getCol1() <= 32767;
      assert area.getCol2() >= area.getCol1() && area.getCol2() <= 32767;
      if (area.isSingleCell()) {
        fb.putTokenRef3d(es, area.getRow1(), area.getCol1(), false, false, (short) 58, 0);
      } else {
        fb.putTokenArea3d(es, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), false,
                false, false, false, (short) 59, 0);
      }

      result = fb.finishTokens();
    } finally {
      this.release(fb);
    }

    return result;
  }

  /**
   * Builds a formula holding only a reference to the name.
   */
  public CalcFormula nameToFormula(DefinedName name) {
    FormulaBuilder fb = this._getFormulaBuilder();

    CalcFormula result;
    try {
      fb.startTokens(false, false);
      fb.putToken(new TokenName(name, (short) 67, 0), 1);
      result = fb.finishTokens();
    } finally {
      this.release(fb);
    }

    return result;
  }

  /**
   * Registers the name's book as an external book for book, using the sheet range -2..-2. An
   * external-name entry is created only when the name lives in another book, and it is null
   * otherwise.
   */
  public CalcFormula nameToFormula(BookImpl book, BookImpl refersToBook, DefinedName name) {
    SupBook sb = this.makeExternSheet(refersToBook, -2, -2, book).m_supBook;
    ExternName externName = null;
    if (book != refersToBook) {
      externName = sb.makeExternName(refersToBook.getGroup(), null, -1);
    }

    FormulaBuilder fb = this._getFormulaBuilder();

    CalcFormula result;
    try {
      fb.startTokens(false, false);
      fb.putToken(new TokenName3d(sb, name, externName, (short) 89, 0), 1);
      result = fb.finishTokens();
    } finally {
      this.release(fb);
    }

    return result;
  }

  /**
   * Builds a union of references without a sheet, one per area, joined like rangeToFormula, so
   * three areas give ref, area, op, ref, op.
   */
  public CalcFormula regionToFormula(AbstractRegion range) throws F1Exception {
    FormulaBuilder fb = this._getFormulaBuilder();

    CalcFormula result;
    try {
      fb.startTokens(false, false);

      for (int iArea = 0; iArea < range.getAreaCount(); ++iArea) {
        TAreaConst area = range.getAreaConst(iArea);
        assert area.getRow1() >= 0 && area.getRow1() <= 1073741823;
        assert area.getRow2() >= area.getRow1() && area.getRow2() <= 1073741823;
        assert area.getCol1() >= 0 && area.getCol1() <= 32767;
        assert area.getCol2() >= area.getCol1() && area.getCol2() <= 32767;
        if (area.isSingleCell()) {
          fb.putTokenRef(area.getRow1(), area.getCol1(), false, false, (short) 58, 0);
        } else {
          fb.putTokenArea(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), false,
                  false, false, false, (short) 59, 0);
        }

        if (iArea > 0) {
          fb.putToken(Op.getOp((short) 16), 0);
        }
      }

      result = fb.finishTokens();
    } finally {
      this.release(fb);
    }

    return result;
  }

  /**
   * The same union as the region overload above, but each area is a 3D token through one external
   * sheet for sheet's book.
   */
  public CalcFormula regionToFormula(SheetImpl sheet, BookImpl book, AbstractRegion area) {
    assert sheet != null && book != null;

    FormulaBuilder fb = this._getFormulaBuilder();

    CalcFormula result;
    try {
      ExternSheet es = this.makeExternSheet(sheet.m_book, sheet.getSheetNumber(),
              sheet.getSheetNumber(), book);
      fb.startTokens(false, false);

      for (int iArea = 0; iArea < area.getAreaCount(); ++iArea) {
        TAreaConst areaConst = area.getAreaConst(iArea);
        assert areaConst.getRow1() >= 0 && areaConst.getRow1() <= 1073741823;
        assert areaConst.getRow2() >= areaConst.getRow1() && areaConst.getRow2() <= 1073741823;
        assert areaConst.getCol1() >= 0 && areaConst.getCol1() <= 32767;
        assert areaConst.getCol2() >= areaConst.getCol1() && areaConst.getCol2() <= 32767;
        if (areaConst.isSingleCell()) {
          fb.putTokenRef3d(es, areaConst.getRow1(), areaConst.getCol1(), false, false, (short) 58,
                  0);
        } else {
          fb.putTokenArea3d(es, areaConst.getRow1(), areaConst.getCol1(), areaConst.getRow2(),
                  areaConst.getCol2(), false, false, false, false, (short) 59, 0);
        }

        if (iArea > 0) {
          fb.putToken(Op.getOp((short) 16), 0);
        }
      }

      result = fb.finishTokens();
    } finally {
      this.release(fb);
    }

    return result;
  }

  boolean hasBookLocator() {
    return this.m_bookLocator != null;
  }

  /**
   * Wraps the reader's locator so that parsing can find sup books by number and turn names into
   * external-book indexes. Setting a second locator while one is held breaks the assertion, and
   * finishRead clears it.
   */
  public void setBookLocator(RWBase base, RWBookLocator bookLocator) {
    assert this.m_bookLocator == null || bookLocator == null : "We already have a book locator defined.";

    this.m_bookLocator = bookLocator == null ? null : new BookLocator() {
      public SupBook findSupBook(int bookNumber) {
        return SupBook.fromRW(bookLocator.findBook(bookNumber));
      }

      // Returns -1 for an unknown name. Otherwise it returns 0 for the book being read and a
      // 1-based position among the other external books.
      public int getBookIndex(String sName, BookImpl bookBeingRead) {
        SupBook supBook = CalcEngine.this.findSupBook(sName);
        return supBook != null ? CalcEngine.this
                .getExternalBookIndex(bookLocator, supBook, bookBeingRead) : -1;
      }
    };
  }

  /**
   * Null or empty text returns null without parsing. The group's string parser is always released.
   */
  public CalcFormula parse(String p_text, BookImpl book, SheetImpl sheet, int row, int column,
                           int flags, ValueFormat[] colFormats, BasicLocaleInfo bli)
          throws InvalidArgumentException {
    if (p_text != null && p_text.length() != 0) {
      StringParser sp = this.m_group.getStringParser(p_text);

      CalcFormula result;
      try {
        result = this.parse(sp, book, sheet, row, column, flags, colFormats, bli);
      } finally {
        this.m_group.release(sp);
      }

      return result;
    } else {
      return null;
    }
  }

  /**
   * Refreshes the tables, then parses with a new Parser placed at the given cell. It passes the
   * current book locator, which is null outside a file read.
   */
  public CalcFormula parse(StringParser sp, BookImpl book, SheetImpl sheet, int row, int column,
                           int flags, ValueFormat[] colFormats, BasicLocaleInfo bli)
          throws InvalidArgumentException {
    assert !this.m_group.isReadingFile() : "Can\'t parse formulas while reading a file.  Binary files must store formulas in binary form.";

    this.checkEverything();
    Parser parser = this.getParser(book, sheet, row, column);
    return parser.parse(sp, flags, colFormats, this.m_bookLocator, bli);
  }

  public CalcFormula parse(CharBuffer p_buf, BookImpl book, SheetImpl sheet, int row, int column,
                           int flags, ValueFormat[] colFormats, BasicLocaleInfo bli)
          throws InvalidArgumentException {
    StringParser sp = this.m_group.getStringParser(p_buf);

    CalcFormula result;
    try {
      result = this.parse(sp, book, sheet, row, column, flags, colFormats, bli);
    } finally {
      this.m_group.release(sp);
    }

    return result;
  }

  /**
   * Parses for an index extension with flag 8192 and only a sup-book check, because shared
   * identifiers are not consulted here. No book locator is passed.
   */
  public CalcFormula parse(CharBuffer p_buf, BookImpl book, IndexExtension indexExtension,
                           ValueFormat[] colFormats, BasicLocaleInfo bli)
          throws InvalidArgumentException {
    assert !this.m_group.isReadingFile() : "Can\'t parse formulas while reading a file.  Binary files must store formulas in binary form.";

    this.checkSupBooks();
    StringParser sp = this.m_group.getStringParser(p_buf);

    CalcFormula result;
    try {
      Parser parser = this.getParser(book, indexExtension);
      result = parser.parse(sp, 8192, colFormats, bli);
    } finally {
      this.m_group.release(sp);
    }

    return result;
  }

  /**
   * Interrupts are allowed only when both the static switch and the caller allow them.
   */
  public void recalc(BookImpl book, boolean bAllowInterrupts, boolean bForceRecalc)
          throws InterruptedException {
    this.checkEverything();
    RelatedBooks relatedBooks = (RelatedBooks) book.m_relatedBooks;
    relatedBooks.recalc(ALLOW_INTERRUPTS && bAllowInterrupts, bForceRecalc);
  }

  /**
   * Recalculates the single cell through its book's related set after refreshing the tables.
   */
  public void recalc(SheetImpl sheet, int iRow, int iCol) {
    this.checkEverything();
    RelatedBooks relatedBooks = (RelatedBooks) sheet.m_book.m_relatedBooks;
    relatedBooks.recalc(sheet, iRow, iCol);
  }

  /**
   * Readers, writers, cells and values are not pooled, so releasing them does nothing.
   */
  public void release(CalcWriter writer) {
  }

  public void release(CalcReader reader) {
  }

  public void release(com.f1j.ss.Cell cell) {
  }

  public void release(CalcValue value) {
  }

  /**
   * Attaches the index extension to the unparser only for this call, and detaches it in finally
   * even when unparsing throws.
   */
  private CharBuffer unparse(CalcFormula p_formula, BookImpl book, SheetImpl sheet, int row,
                             int column, BasicLocaleInfo bli, int flags, CalcIdentifier calcIdent,
                             IndexExtension indexExtension) {
    Unparser unparser = this
            .getUnparser(book, sheet, (Formula) p_formula, row, column);
    if (indexExtension != null) {
      unparser.setIndexExtension(indexExtension);
    }

    CharBuffer result;
    try {
      result = unparser
              .unparse(-1, bli, flags, calcIdent, this.m_bookLocator);
    } finally {
      if (indexExtension != null) {
        unparser.setIndexExtension(null);
      }

    }

    return result;
  }

  public CharBuffer unparse(CalcFormula p_formula, BookImpl book, SheetImpl sheet, int row,
                            int column, BasicLocaleInfo bli) {
    return this.unparse(p_formula, book, sheet, row, column, bli, 0);
  }

  /**
   * Lets callers that have just refreshed the tables skip doing it again.
   */
  public CharBuffer unparse(boolean bCheckEverything, CalcFormula p_formula, BookImpl book,
                            SheetImpl sheet, int row, int column, BasicLocaleInfo bli) {
    if (bCheckEverything) {
      this.checkEverything();
    }

    return this.unparse(p_formula, book, sheet, row, column, bli, 0);
  }

  public CharBuffer unparse(CalcFormula p_formula, BookImpl book, SheetImpl sheet, int row,
                            int column, BasicLocaleInfo bli, int flags) {
    return this.unparse(p_formula, book, sheet, row, column, bli, flags, null);
  }

  public CharBuffer unparse(CalcFormula p_formula, BookImpl book, SheetImpl sheet, int row,
                            int column, BasicLocaleInfo bli, int flags, CalcIdentifier calcIdent) {
    return this.unparse(p_formula, book, sheet, row, column, bli, flags, calcIdent,
            null);
  }

  /**
   * Unparses without a sheet or position, with the index extension supplying context.
   */
  public CharBuffer unparse(CalcFormula p_formula, BookImpl book, IndexExtension indexExtension,
                            BasicLocaleInfo bli) {
    return this.unparse(p_formula, book, null, 0, 0, bli, 0, null,
            indexExtension);
  }

  /**
   * Engines are never created as sharing copies, and undo copies go through sharedCopy into an
   * engine that already exists.
   */
  protected final Mutable sharedNewInstance(CopyInfo ci) {
    throw new UnsupportedOperationException();
  }

  /**
   * Records this engine in the copy info as the source object, so that objects copied along with
   * it can find the engine they came from.
   */
  protected void onSetDstCopy(SharedConst sc, CopyInfo ci, boolean p_bCopyAll) {
    super.onSetDstCopy(sc, ci, p_bCopyAll);
    ci.setSourceObject(s_hSourceObject, this);
  }

  /**
   * Copies the tables for an undo save or rollback, and the asserts enforce the direction. The
   * source tables are copied shallowly, so both engines share the same source objects, while the
   * others are copied in depth. The formula list and fixup state are not copied.
   */
  protected void sharedCopy(Const src, CopyInfo ci) {
    CalcEngine engine = (CalcEngine) src;
    if (ci.isUndoSave()) {
      assert !engine.m_bUndoCopy;

      this.m_bUndoCopy = true;
    } else {
      assert ci.isUndoRollback();

      assert engine.m_bUndoCopy;

      assert !this.m_bUndoCopy;
    }

    this.m_supBooks.copy(engine.m_supBooks, ci);
    this.m_externSheets.copy(engine.m_externSheets, ci);
    this.m_fieldSources.shallowCopy(engine.m_fieldSources, ci);
    this.m_sharedFields.copy(engine.m_sharedFields, ci);
    this.m_sharedGroupings.copy(engine.m_sharedGroupings, ci);
    this.m_sharedVirtualNames.copy(engine.m_sharedVirtualNames, ci);
    this.m_groupingSources.shallowCopy(engine.m_groupingSources, ci);
    this.m_virtualNameSources.shallowCopy(engine.m_virtualNameSources, ci);
    this.m_sharedVRefs.copy(engine.m_sharedVRefs, ci);
    this.m_consolidationRanges.copy(engine.m_consolidationRanges, ci);
  }

  /**
   * Turns a stored relative row offset into an absolute row. A moved cell subtracts the row
   * adjustment so that the offset counts from the cell's old row. A stored -1 is 1073741823, which
   * plus offset 10 masks to 9, or to 6 with an adjustment of 3.
   */
  int fixupRelativeRow(int iRow) {
    return (!this.m_bFixupCellMoved ? iRow + this.m_iRowOffset :
            iRow + this.m_iRowOffset - this.m_iRowAdjustment) & 1073741823;
  }

  /**
   * The same for columns with mask 32767: a stored -1, which is 32767, plus offset 4 gives 3.
   */
  int fixupRelativeCol(int iCol) {
    return (!this.m_bFixupCellMoved ? iCol + this.m_iColOffset :
            iCol + this.m_iColOffset - this.m_iColAdjustment) & 32767;
  }

  /**
   * Walks the formula's tokens, cloning only on the first change. With the array-start flag set, a
   * leading token of kind 1 is skipped. In name mode only name tokens, with base token 35, are
   * rebound. It returns the original when nothing changed and otherwise the list's instance of the
   * clone.
   */
  Formula fixup(SheetImpl sheet, Formula formula) {
    this.m_fixupFormula = formula;
    this.m_bFixupReadOnly = true;
    this.m_fixupToken = formula.m_firstToken;
    if (this.m_fixupRefsToDefinedName == null) {
      if (this.m_fixupToken.m_eToken == 1 && this.m_bDontFixArrayStart) {
        this.m_fixupToken = this.m_fixupToken.m_next;
      }

      // The walk goes on from m_fixupToken, which copyFixupFormula may point into the clone, so
      // the remaining tokens are read from the clone.
      do {
        this.m_fixupToken.fixup(this);
      } while ((this.m_fixupToken = this.m_fixupToken.m_next) != null);
    } else {
      do {
        if (this.m_fixupToken.getBaseToken() == 35) {
          DefinedName name = ((TokenName) this.m_fixupToken).m_definedName;
          DefinedName bestName = this.fixup(sheet, name);
          // After a clone, m_fixupToken already points at the clone's token, so the write below
          // leaves the shared original unchanged.
          if (bestName != name) {
            ((TokenName) this.m_fixupToken).m_definedName = bestName;
          }
        }
      } while ((this.m_fixupToken = this.m_fixupToken.m_next) != null);
    }

    return formula == this.m_fixupFormula ? formula :
            this.getFormula(this.m_fixupFormula);
  }

  /**
   * Only the name being fixed is replaced, by its best definition for the sheet. The formula is
   * cloned only if that choice differs.
   */
  private DefinedName fixup(SheetImpl sheet, DefinedName definedName) {
    if (definedName == this.m_fixupRefsToDefinedName) {
      definedName = definedName.getBestDefinedName(sheet);
      if (definedName != this.m_fixupRefsToDefinedName && this.m_bFixupReadOnly) {
        this.copyFixupFormula(false);
      }
    }

    return definedName;
  }

  /**
   * On the first change, clones the formula and walks the original and the clone in step until it
   * reaches the clone's counterpart of m_fixupToken, which must be in the original's chain. With
   * fixupWithValue, it also swaps that token for a value token of fixed type and number that keeps
   * the old token's attributes.
   */
  void copyFixupFormula(boolean fixupWithValue) {
    assert this.m_bFixupReadOnly || fixupWithValue;

    if (this.m_bFixupReadOnly) {
      Formula f = this.m_fixupFormula.cloneFormula(this.m_cache.getNullCopyInfo());
      Token source = this.m_fixupFormula.m_firstToken;
      Token dest = f.m_firstToken;

      for (; source != this.m_fixupToken; source = source.m_next) {
        dest = dest.m_next;
      }

      this.m_fixupToken = dest;
      this.m_fixupFormula = f;
      this.m_bFixupReadOnly = false;
    }

    if (fixupWithValue) {
      TokenValue tv = new TokenValue((short) 28, this.m_fixupToken.getAttributes());
      tv.m_eType = 4;
      tv.m_dNumber = 4.0D;
      // replaceToken returns the chain's head, which changes when the first token is the one
      // replaced.
      this.m_fixupFormula.m_firstToken = FormulaBuilder.replaceToken(this.m_fixupFormula.m_firstToken,
              this.m_fixupToken, tv);
      this.m_fixupToken = tv;
    }

  }

  /**
   * Rebinds a token only when its external sheet names source-book sheets whose two ends were both
   * copied. Source sheets 1..2 copied to 4..5 give an external sheet for destination sheets 4..5,
   * registered with the destination book as dependant.
   */
  void fixupCopySheets(Token token) {
    ExternSheet externSheet = token.getExternSheet();
    if (externSheet != null && this.srcCopySheetsContain(externSheet)) {
      int iSupSheet1 = this.m_copySheetsMap[externSheet.m_iSupSheet1].getSheetNumber();
      int iSupSheet2 = this.m_copySheetsMap[externSheet.m_iSupSheet2].getSheetNumber();
      ExternSheet fixedExternSheet = this.makeExternSheet(this.m_dstBook, iSupSheet1, iSupSheet2,
              this.m_dstBook);
      if (fixedExternSheet != externSheet) {
        // The formula is cloned first, and token then points at the clone's copy so the shared
        // original is not changed.
        if (this.m_bFixupReadOnly) {
          this.copyFixupFormula(false);
          token = this.m_fixupToken;
        }

        token.setExternSheet(fixedExternSheet);
      }
    }

  }

  /**
   * Adjusts one reference token for the current edit. It finds the book and sheets the token
   * points to, turns relative parts into absolute positions, moves ends that lie in the source
   * block or clips or errors ends in the destination block when deleting, then turns them back
   * into relative form and writes only if something changed.
   */
  void fixup(Token p_token) {
    ExternSheet externSheet = p_token.getExternSheet();
    ExternSheet fixedExternSheet = externSheet;
    BookImpl book;
    int iSupSheet1;
    int iSupSheet2;
    if (externSheet != null) {
      SupBook supBook = externSheet.m_supBook;
      book = supBook.m_book;
      iSupSheet1 = externSheet.m_iSupSheet1;
      iSupSheet2 = externSheet.m_iSupSheet2;
      // A reversed sheet range is put in order for the comparisons only, and a negative end is
      // left as it is.
      if (iSupSheet1 > iSupSheet2 && iSupSheet2 >= 0) {
        iSupSheet1 = iSupSheet2;
        iSupSheet2 = externSheet.m_iSupSheet1;
      }
    } else {
      book = this.m_formulaIterator.getBook();
      iSupSheet1 = this.m_formulaIterator.getSheetNumber();
      iSupSheet2 = iSupSheet1;
    }

    boolean bTokenRefsSrcSheet = book == this.m_srcBook && iSupSheet1 >= this.m_iSrcSheet1 &&
            iSupSheet2 <= this.m_iSrcSheet2;
    boolean bTokenRefsDstSheet = book == this.m_dstBook && iSupSheet1 >= this.m_iDstSheet1 &&
            iSupSheet2 <= this.m_iDstSheet2;
    // relative references are only moved when fixing up cell formulas, not names
    boolean bFixupRelative = !this.m_bFixupNames;
    // References that touch neither block, in formulas whose own cell did not move, are left as
    // they are and never cause a clone.
    if (!bTokenRefsSrcSheet && !bTokenRefsDstSheet && !this.m_bFixupCellMoved) {
      return;
    } else {
      // True when source and destination are the same sheets of the same book, as for an insert or
      // delete within sheets rather than a move to other sheets.
      boolean bSameSrcDst = this.m_srcBook == this.m_dstBook &&
              this.m_iSrcSheet1 == this.m_iDstSheet1 && this.m_iSrcSheet2 == this.m_iDstSheet2;
      int iRow1 = p_token.getRow1();
      int iFixupRow1 = iRow1;
      boolean bFixupRow1 = true;
      boolean bRow1Relative = p_token.isRow1Relative();
      // Relative parts always become absolute for the tests, but outside cell mode they are marked
      // not movable.
      if (bRow1Relative) {
        bFixupRow1 = bFixupRelative;
        iRow1 = this.fixupRelativeRow(iRow1);
      }

      int iCol1 = p_token.getCol1();
      int iFixupCol1 = iCol1;
      boolean bFixupCol1 = true;
      boolean bCol1Relative = p_token.isCol1Relative();
      if (bCol1Relative) {
        bFixupCol1 = bFixupRelative;
        iCol1 = this.fixupRelativeCol(iCol1);
      }

      int iRow2 = p_token.getRow2();
      int iFixupRow2 = iRow2;
      boolean bFixupRow2 = true;
      boolean bRow2Relative = p_token.isRow2Relative();
      if (bRow2Relative) {
        bFixupRow2 = bFixupRelative;
        iRow2 = this.fixupRelativeRow(iRow2);
      }

      int iTemp;
      // Resolving relative parts can reverse the order, so the ends are swapped, but only when
      // both are of the same kind and both movable.
      if (iRow1 > iRow2 && bRow1Relative == bRow2Relative && bFixupRow1 && bFixupRow2) {
        iTemp = iRow1;
        iRow1 = iRow2;
        iRow2 = iTemp;
      }

      int iCol2 = p_token.getCol2();
      int iFixupCol2 = iCol2;
      boolean bFixupCol2 = true;
      boolean bCol2Relative = p_token.isCol2Relative();
      if (bCol2Relative) {
        bFixupCol2 = bFixupRelative;
        iCol2 = this.fixupRelativeCol(iCol2);
      }

      if (iCol1 > iCol2 && bCol1Relative == bCol2Relative && bFixupCol1 && bFixupCol2) {
        iTemp = iCol1;
        iCol1 = iCol2;
        iCol2 = iTemp;
      }

      // Whole-column and whole-row references are recorded here and restored to their full extent
      // before writing, so shifting never cuts them.
      boolean bEntireCols = iCol1 == 0 && iCol2 == 32767;
      boolean bEntireRows = iRow1 == 0 && iRow2 == 1073741823;
      // A source block spanning every row counts both row ends as inside.
      boolean bSrcEntireRows = this.m_iSrcRow1 == 0 && this.m_iSrcRow2 == 1073741823;
      boolean bSrcRow1In = bSrcEntireRows,
              bSrcRow2In = bSrcEntireRows;
      if (!bSrcEntireRows && bFixupRow1 & bFixupRow2) {
        bSrcRow1In = iRow1 >= this.m_iSrcRow1 && iRow1 <= this.m_iSrcRow2;
        bSrcRow2In = iRow2 >= this.m_iSrcRow1 && iRow2 <= this.m_iSrcRow2;
        // In append or prepend mode with a row shift, an area's edge on the source block's border
        // counts differently. For the exceptions below, the area lies on a single row that is the
        // formula's own row, and the formula's column lies in the source columns.
        if (!this.m_bNormal && this.m_iRowAdjustment != 0 && p_token.isArea()) {
          assert this.m_iRowAdjustment > 0 && this.m_iColAdjustment == 0;

          // Append: an area ending on the row just above the source block has its bottom end
          // counted as inside, so the area grows with the block. Source rows 5..9 shifted by 2
          // turn rows 1..4 into 1..6. The exception is a cell formula, on a sheet in both blocks,
          // whose area sits on its own row.
          if (this.m_bAppend) {
            if (iRow2 == this.m_iSrcRow1 - 1 && (!this.m_bFixupCells || !bTokenRefsSrcSheet ||
                    iRow2 > iRow1 || iRow1 != this.m_iRowOffset || !bTokenRefsDstSheet ||
                    this.m_iColOffset < this.m_iSrcCol1 || this.m_iColOffset > this.m_iSrcCol2)) {
              bSrcRow2In = true;
            }
          } else {
            // Prepend: an area starting at the source block's first row keeps its top end in
            // place, so only the bottom end shifts. Source rows 5..9 shifted by 2 turn rows 5..7
            // into 5..9. The exception is a cell formula on a destination sheet whose area sits on
            // the row it held before the shift.
            assert this.m_bPrepend;

            if (iRow1 == this.m_iSrcRow1 && (!this.m_bFixupCells || !bTokenRefsDstSheet ||
                    iRow2 > iRow1 || iRow1 != this.m_iRowOffset - this.m_iRowAdjustment ||
                    !bTokenRefsDstSheet || this.m_iColOffset < this.m_iSrcCol1 ||
                    this.m_iColOffset > this.m_iSrcCol2)) {
              bSrcRow1In = false;
            }
          }
        }

        // After these adjustments the reference counts as wholly inside the source rows only if
        // both ends are inside.
        bSrcEntireRows = bSrcRow1In & bSrcRow2In;
      }

      boolean bSrcRowIn = bSrcRow1In | bSrcRow2In;
      boolean bSrcEntireCols = this.m_iSrcCol1 == 0 && this.m_iSrcCol2 == 32767;
      boolean bSrcCol1In = bSrcEntireCols,
              bSrcCol2In = bSrcEntireCols;
      // Columns are tested the same way as rows, including the append and prepend adjustments for
      // a column shift.
      if (!bSrcEntireCols && bFixupCol1 & bFixupCol2) {
        bSrcCol1In = iCol1 >= this.m_iSrcCol1 && iCol1 <= this.m_iSrcCol2;
        bSrcCol2In = iCol2 >= this.m_iSrcCol1 && iCol2 <= this.m_iSrcCol2;
        if (!this.m_bNormal && this.m_iColAdjustment != 0 && p_token.isArea()) {
          assert this.m_iColAdjustment > 0 && this.m_iRowAdjustment == 0;

          if (this.m_bAppend) {
            if (iCol2 == this.m_iSrcCol1 - 1 && (!this.m_bFixupCells || !bTokenRefsSrcSheet ||
                    iCol2 > iCol1 || iCol1 != this.m_iColOffset || !bTokenRefsDstSheet ||
                    this.m_iRowOffset < this.m_iSrcRow1 || this.m_iRowOffset > this.m_iSrcRow2)) {
              bSrcCol2In = true;
            }
          } else {
            assert this.m_bPrepend;

            if (iCol1 == this.m_iSrcCol1 && (!this.m_bFixupCells || !bTokenRefsDstSheet ||
                    iCol2 > iCol1 || iCol1 != this.m_iColOffset - this.m_iColAdjustment ||
                    !bTokenRefsDstSheet || this.m_iRowOffset < this.m_iSrcRow1 ||
                    this.m_iRowOffset > this.m_iSrcRow2)) {
              bSrcCol1In = false;
            }
          }
        }

        bSrcEntireCols = bSrcCol1In & bSrcCol2In;
      }

      boolean bSrcColIn = bSrcCol1In | bSrcCol2In;
      // The error flag is reset for each token. The old values let the destination test below tell
      // whether the source step already moved anything.
      this.m_bFixupError = false;
      int iOldRow1 = iRow1;
      int iOldCol1 = iCol1;
      int iOldRow2 = iRow2;
      int iOldCol2 = iCol2;
      // The labelled block lets a multi-sheet reference, or a move to several sheets, leave the
      // source step without being changed.
      fixupSrc:
      if (bTokenRefsSrcSheet) {
        // The reference lies wholly inside the source block, so every movable end shifts by the
        // adjustment. Rows 1..2 with a row adjustment of 3 become rows 4..5. A 3D reference moved
        // to other sheets is also pointed at the destination's first sheet.
        if (bSrcEntireRows && bSrcEntireCols) {
          if (!bSameSrcDst && externSheet != null) {
            // only a reference to a single sheet can be moved to another sheet
            if (iSupSheet1 != iSupSheet2 || this.m_iDstSheet1 != this.m_iDstSheet2) {
              break fixupSrc;
            }

            fixedExternSheet = this.makeExternSheet(this.m_dstBook, this.m_iDstSheet1,
                    this.m_iDstSheet1, this.m_formulaIterator.getBook());
          }

          // The shifts happen inside the condition, and evaluation stops at the first end that
          // leaves its range. That sets the error flag, and the whole token is then replaced
          // anyway.
          if (bFixupRow1 && ((iRow1 += this.m_iRowAdjustment) < 0 || iRow1 > 1073741823) ||
                  bFixupRow2 && ((iRow2 += this.m_iRowAdjustment) < 0 || iRow2 > 1073741823) ||
                  bFixupCol1 && ((iCol1 += this.m_iColAdjustment) < 0 || iCol1 > 32767) ||
                  bFixupCol2 && ((iCol2 += this.m_iColAdjustment) < 0 || iCol2 > 32767)) {
            this.m_bFixupError = true;
          }
        } else if (bSrcEntireRows && bSrcColIn && this.m_iRowAdjustment == 0 && !bEntireCols &&
                bSameSrcDst) {
          if (bSrcCol1In) {
            assert !bSrcCol2In;

            // The end moves only if the area stays in order. A shrink that would reverse it leaves
            // the end where it is.
            if (bFixupCol1 && iCol1 + this.m_iColAdjustment <= iCol2) {
              iCol1 += this.m_iColAdjustment;
            }
          } else {
            assert bSrcCol2In;

            if (bFixupCol2 && iCol2 + this.m_iColAdjustment >= iCol1) {
              iCol2 += this.m_iColAdjustment;
            }
          }
        } else if (bSrcEntireCols && bSrcRowIn && this.m_iColAdjustment == 0 && !bEntireRows &&
                bSameSrcDst) {
          if (bSrcRow1In) {
            assert !bSrcRow2In;

            if (bFixupRow1 && iRow1 + this.m_iRowAdjustment <= iRow2) {
              iRow1 += this.m_iRowAdjustment;
            }
          } else {
            assert bSrcRow2In;

            if (bFixupRow2 && iRow2 + this.m_iRowAdjustment >= iRow1) {
              iRow2 += this.m_iRowAdjustment;
            }
          }
        }
      }

      // Applies only when the source step changed nothing and the ends are movable, or the
      // destination spans that whole dimension. A reference wholly inside the destination block
      // becomes an error. When deleting, a reference crossing one edge of the block is cut back,
      // so deleting columns 3..5 turns columns 1..4 into 1..2.
      if (bTokenRefsDstSheet && iRow1 == iOldRow1 && iRow2 == iOldRow2 && iCol1 == iOldCol1 &&
              iCol2 == iOldCol2 && (bFixupRow1 & bFixupRow2 ||
              this.m_iDstRow1 == 0 && this.m_iDstRow2 == 1073741823) &&
              (bFixupCol1 & bFixupCol2 || this.m_iDstCol1 == 0 && this.m_iDstCol2 == 32767)) {
        if (iRow1 >= this.m_iDstRow1 && iRow2 <= this.m_iDstRow2) {
          if (iCol1 >= this.m_iDstCol1 && iCol2 <= this.m_iDstCol2) {
            this.m_bFixupError = true;
          } else if (this.m_bDeleting) {
            if (iCol1 < this.m_iDstCol1) {
              if (iCol2 >= this.m_iDstCol1 && iCol2 <= this.m_iDstCol2) {
                iCol2 = this.m_iDstCol1 - 1;
              }
            } else if (iCol2 > this.m_iDstCol2 && iCol1 <= this.m_iDstCol2) {
              iCol1 = this.m_iDstCol2 + 1;
            }
          }
        } else if (iCol1 >= this.m_iDstCol1 && iCol2 <= this.m_iDstCol2) {
          if (this.m_bDeleting) {
            if (iRow1 < this.m_iDstRow1) {
              if (iRow2 >= this.m_iDstRow1 && iRow2 <= this.m_iDstRow2) {
                iRow2 = this.m_iDstRow1 - 1;
              }
            } else if (iRow2 > this.m_iDstRow2 && iRow1 <= this.m_iDstRow2) {
              iRow1 = this.m_iDstRow2 + 1;
            }
          }
        }
      }

      // With no formula walk in progress, m_fixupToken is null, and the error flag is passed over
      // so the adjusted values are written as usual.
      if (this.m_bFixupError && this.m_fixupToken != null) {
        this.copyFixupFormula(true);
      } else {
        if (bEntireRows) {
          iRow1 = 0;
          iRow2 = 1073741823;
        }

        if (bEntireCols) {
          iCol1 = 0;
          iCol2 = 32767;
        }

        // Relative ends are stored again as offsets from the formula's position, and the masks
        // wrap negative offsets into the field width. Row 9 at origin 10 becomes -1, stored as
        // 1073741823.
        if (bRow1Relative) {
          iRow1 -= this.m_iRowOffset;
        }

        if (bCol1Relative) {
          iCol1 -= this.m_iColOffset;
        }

        if (bRow2Relative) {
          iRow2 -= this.m_iRowOffset;
        }

        if (bCol2Relative) {
          iCol2 -= this.m_iColOffset;
        }

        iRow1 &= 1073741823;
        iCol1 &= 32767;
        iRow2 &= 1073741823;
        iCol2 &= 32767;
        // The non-short-circuit OR compares every part. The token is written only when something
        // changed, and the shared formula is cloned first.
        if (iRow1 != iFixupRow1 | iCol1 != iFixupCol1 | iRow2 != iFixupRow2 | iCol2 != iFixupCol2 | fixedExternSheet != externSheet) {
          if (this.m_bFixupReadOnly) {
            this.copyFixupFormula(false);
            p_token = this.m_fixupToken;
          }

          p_token.setRow1(iRow1);
          p_token.setCol1(iCol1);
          p_token.setRow2(iRow2);
          p_token.setCol2(iCol2);
          if (fixedExternSheet != externSheet) {
            p_token.setExternSheet(fixedExternSheet);
          }
        }

      }
    }
  }

  /**
   * Both ends of the sheet range must have been copied. Sheets between the two ends are not
   * checked.
   */
  boolean srcCopySheetsContain(int iSrcSheet1, int iSrcSheet2) {
    return this.m_copySheetsMap[iSrcSheet1] != null && this.m_copySheetsMap[iSrcSheet2] != null;
  }

  boolean srcCopySheetsContain(ExternSheet externSheet) {
    return externSheet.m_supBook.m_book == this.m_srcBook &&
            this.srcCopySheetsContain(externSheet.m_iSupSheet1, externSheet.m_iSupSheet2);
  }

  /**
   * Bounds are inclusive on every side, matching how the blocks are stored.
   */
  boolean dstContains(int iRow, int iCol) {
    return iRow >= this.m_iDstRow1 && iRow <= this.m_iDstRow2 && iCol >= this.m_iDstCol1 &&
            iCol <= this.m_iDstCol2;
  }

  boolean srcContains(int iRow, int iCol) {
    return iRow >= this.m_iSrcRow1 && iRow <= this.m_iSrcRow2 && iCol >= this.m_iSrcCol1 &&
            iCol <= this.m_iSrcCol2;
  }

  boolean dstContains(int iRow1, int iCol1, int iRow2, int iCol2) {
    return iRow1 >= this.m_iDstRow1 && iRow2 <= this.m_iDstRow2 && iCol1 >= this.m_iDstCol1 &&
            iCol2 <= this.m_iDstCol2;
  }

  boolean srcContains(int iRow1, int iCol1, int iRow2, int iCol2) {
    return iRow1 >= this.m_iSrcRow1 && iRow2 <= this.m_iSrcRow2 && iCol1 >= this.m_iSrcCol1 &&
            iCol2 <= this.m_iSrcCol2;
  }

  /**
   * Rebuilds the external-book links. It drops dependant books that left the cache, updates each
   * sup book, resets every book's related set, then adds each sup book's dependants to its book's
   * set. It also clamps and orders every external-sheet range and updates the consolidation
   * ranges. The dirty flag is cleared only at the end.
   */
  void updateSupBooks() {
    assert this.m_bSupBooksInvalid;

    int count;
    for (count = this.m_supBooks.getSize(); count-- > 0; ) {
      SupBook supBook = this.getSupBook(count);

      for (int iBook = supBook.getDependantBookCount(); iBook-- > 0; ) {
        BookImpl book = supBook.getDependantBook(iBook);
        if (!this.m_cache.contains(book)) {
          assert actrace("Removing book[" + book.getName() + "] from supBook");

          supBook.removeDependantBook(book);
        }
      }

      supBook.update(this.m_group);
    }

    int iBook;
    BookImpl book;
    for (iBook = 0; iBook < this.m_cache.getBookCount(); ++iBook) {
      book = this.m_cache.getBook(iBook);
      com.f1j.ss.RelatedBooks relatedBooks = book.m_relatedBooks;
      // A set holding more than one book is replaced by a new set for the book alone, and
      // cross-book links are then added again below.
      if (relatedBooks.m_books.length != 1) {
        book.m_relatedBooks = new RelatedBooks(book);
      } else {
        assert book.m_relatedBooks.contains(book);
      }
    }

    for (int iSupBook = this.m_supBooks.getSize(); iSupBook-- > 0; ) {
      SupBook supBook = this.getSupBook(iSupBook);
      book = supBook.m_book;
      if (book != null && !book.m_bNeverRecalc) {
        for (iBook = supBook.getDependantBookCount(); iBook-- > 0; ) {
          BookImpl dep = supBook.getDependantBook(iBook);
          if (!dep.m_bNeverRecalc && !book.m_relatedBooks.contains(dep)) {
            ((RelatedBooks) book.m_relatedBooks).add(dep);
          }
        }
      }
    }

    for (int iEs = 0; iEs < this.getExternSheetCount(); ++iEs) {
      ExternSheet es = this.getExternSheet(iEs);
      short iSupSheet1 = es.m_iSupSheet1;
      short iSupSheet2 = es.m_iSupSheet2;
      SupBook supBook = es.m_supBook;
      BookImpl book1 = supBook.m_book;
      if (book1 != null && (!book1.isInited() || book1.m_bNeverRecalc)) {
        assert actrace("updateSupBooks is skipping book because it\'s not initialized");
      } else {
        int supSheetCount = supBook.getSupSheetCount();
        // Ends past the last sheet are clamped, so the range 1..5 in a book with 3 sheets becomes
        // 1..2.
        if (iSupSheet1 >= supSheetCount) {
          iSupSheet1 = (short) (supSheetCount - 1);
        }

        if (iSupSheet2 >= supSheetCount) {
          iSupSheet2 = (short) (supSheetCount - 1);
        }

        // The -2..-2 pair is kept. Any other negative end makes both ends -1.
        if (iSupSheet1 < 0 || iSupSheet2 < 0) {
          if (iSupSheet1 != -2 || iSupSheet2 != -2) {
            assert iSupSheet1 == iSupSheet2 ||
                    actrace("supsheet1=" + iSupSheet1 + " supsheet2=" + iSupSheet2 + "; changing to eMissingSheet");

            iSupSheet1 = iSupSheet2 = -1;
          }
        } else if (iSupSheet1 > iSupSheet2) {
          assert iSupSheet1 == iSupSheet2 ||
                  actrace("supsheet1=" + iSupSheet1 + " supsheet2=" + iSupSheet2 + "; swapping");

          short temp = iSupSheet1;
          iSupSheet1 = iSupSheet2;
          iSupSheet2 = temp;
        }

        es.m_iSupSheet1 = iSupSheet1;
        es.m_iSupSheet2 = iSupSheet2;

        assert assertUpdateSupBooks(book1, iSupSheet1, iSupSheet2, supBook);
      }
    }

    for (count = this.m_consolidationRanges.getSize(); count-- > 0; ) {
      ((ConsolidationRange) this.m_consolidationRanges.getObject(count)).update(this);
    }

    this.invokeLater();
    this.m_bSupBooksInvalid = false;
  }

  /**
   * Returns true so it can sit inside an assert statement, and its checks run only when assertions
   * are enabled.
   */
  private static boolean assertUpdateSupBooks(final BookImpl book, final int iSupSheet1,
                                              final int iSupSheet2, final SupBook supBook) {
    assert (new Debug.AssertBlock() {
      protected void run() {
        if (book != null) {
          if (iSupSheet1 >= 0 && iSupSheet2 >= 0) {
            assert iSupSheet1 <= iSupSheet2;

            assert iSupSheet1 < book.getSheetCount() && iSupSheet2 < book.getSheetCount();

            assert book.getSheetCount() == supBook.getSupSheetCount();
          } else {
            assert iSupSheet1 == iSupSheet2;
          }
        }

      }
    }).result();

    return true;
  }

  /**
   * Refreshes the tables and runs a full gc with no interrupts. Any exception is swallowed and
   * traced only under assertions.
   */
  public void gc() {
    try {
      this.checkEverything();
      this.gc(false, false);
    } catch (Throwable e) {
      assert actrace("calc.CalcEngine.gc() got unexpected exception e=" + e);

    }

  }

  /**
   * Collects unused table entries: it marks everything unused, visits every formula in every book
   * to mark the live entries, then compacts. While data extensions are being resolved it only
   * reschedules and returns false. It returns true when the formula, sup-book or external-sheet
   * counts changed, and identifier sources are collected in a second phase.
   */
  public boolean gc(boolean bAllowInterrupt, boolean bNoBooksLoaded) throws InterruptedException {
    assert !this.m_bSupBooksInvalid;

    assert !this.m_bSharedFieldsInvalid;

    assert !this.m_bSharedGroupingsInvalid;

    assert !this.m_bSharedVirtualNamesInvalid;

    if (this.m_vrefBuilderListener != null) {
      this.scheduleGC();
      return false;
    } else {
      // Fixup state and the iterator are dropped so that no reference held from an earlier fixup
      // survives compaction.
      this.m_formulaIterator = null;
      this.m_dstBook = null;
      this.m_srcBook = null;
      this.m_fixupToken = null;
      this.m_fixupFormula = null;
      boolean bChanged = false;
      int formulas = this.m_formulas.getCount();
      int supBooks = this.m_supBooks.getSize();
      int externSheets = this.m_externSheets.getSize();
      this.m_formulas.setNewIndexToUnused();
      this.m_supBooks.setNewIndexToUnused();
      this.m_externSheets.setNewIndexToUnused();
      this.m_sharedFields.setNewIndexToUnused();
      this.m_sharedGroupings.setNewIndexToUnused();
      this.m_sharedVirtualNames.setNewIndexToUnused();
      this.m_sharedVRefs.setNewIndexToUnused();
      this.m_consolidationRanges.setNewIndexToUnused();

      int i;
      for (i = 0; i < this.m_cache.getBookCount(); ++i) {
        if (bAllowInterrupt) {
          this.m_group.checkForInterrupt();
        }

        BookImpl book = this.m_cache.getBook(i);
        book.visitAllFormulas(true, false, null, true, true,
                bAllowInterrupt, (short) 0);
      }

      if (bAllowInterrupt) {
        this.m_group.checkForInterrupt();
      }

      this.m_consolidationRanges.compact(0);
      this.m_sharedVRefs.compact(0);
      this.m_sharedVirtualNames.compact(0);
      this.m_sharedGroupings.compact(0);
      this.m_sharedFields.compact(0);
      this.m_externSheets.compact(0);

      // Every remaining external sheet is live and marks its sup book used, so a sup book reached
      // only through external sheets survives the compaction below.
      for (i = this.getExternSheetCount(); i-- > 0; ) {
        ExternSheet es = this.getExternSheet(i);
        assert es.isUsedIndexFlag();
        es.m_supBook.setUsedIndexFlag();
      }

      this.m_supBooks.compact(0);

      // The external names of each surviving sup book are compacted as well.
      for (i = this.getSupBookCount(); i-- > 0; ) {
        SupBook supBook = this.getSupBook(i);
        assert supBook.isUsedIndexFlag();
        supBook.m_externNames.compact(0);
      }

      this.m_formulas.compact();
      if (formulas != this.m_formulas.getCount() ||
              supBooks != this.m_supBooks.getSize() ||
              externSheets != this.m_externSheets.getSize()) {
        bChanged = true;
        assert actrace("Formulas " + formulas + "->" + this.m_formulas.getCount() +
                " SupBooks " + supBooks + "->" + this.m_supBooks.getSize() + " ExternSheets " +
                externSheets + "->" + this.m_externSheets.getSize());
      }

      int fieldSources = this.m_fieldSources.getSize();
      int groupingSources = this.m_groupingSources.getSize();
      int virtualNameSources = this.m_virtualNameSources.getSize();

      try {
        this.m_fieldSources.setNewIndexToUnused();
        this.m_groupingSources.setNewIndexToUnused();
        this.m_virtualNameSources.setNewIndexToUnused();

        for (i = 0; i < this.m_cache.getBookCount(); ++i) {
          if (bAllowInterrupt) {
            this.m_group.checkForInterrupt();
          }

          this.m_cache.getBook(i).setCalcDataExtensionSourcesAsUsed();
        }

        this.m_fieldSources.compact(0);
        this.m_groupingSources.compact(0);
        this.m_virtualNameSources.compact(0);
      } finally {
        // The identity mapping is restored in finally, so the source tables are left consistent
        // even when an interrupt aborts this phase. A change in size marks the matching shared
        // identifiers dirty.
        this.m_fieldSources.setNewIndexToIdentity();
        this.m_groupingSources.setNewIndexToIdentity();
        this.m_virtualNameSources.setNewIndexToIdentity();
        if (fieldSources != this.m_fieldSources.getSize()) {
          this.invalidateSharedFields();
        }

        if (groupingSources != this.m_groupingSources.getSize()) {
          this.invalidateSharedGroupings();
        }

        if (virtualNameSources != this.m_virtualNameSources.getSize()) {
          this.invalidateSharedVirtualNames();
        }

      }

      // Lets the group run its own collection, then clears the request flag to end the gc pass.
      this.m_group.gc();
      this.m_bNeedsGC = false;
      return bChanged;
    }
  }

  CacheFormulaIterator getFormulaIterator() {
    if (this.m_formulaIterator == null) {
      this.m_formulaIterator = new CacheFormulaIterator(this.m_cache);
    }

    return this.m_formulaIterator;
  }

  /**
   * While data extensions are being resolved, the parser takes the engine's grouping and
   * virtual-name sources and is told not to look for its own.
   */
  private Parser getParser(BookImpl book, SheetImpl sheet, int row, int column) {
    Parser parser = new Parser(this);
    parser.set(book, sheet, null, row, column);
    if (this.isResolvingDataExtensions()) {
      parser.m_groupingSource = this.m_groupingSource;
      parser.m_virtualNameSource = this.m_virtualNameSource;
      parser.m_bLookedForVirtualNameSource = true;
      parser.m_bLookedForGroupingSource = true;
    }

    return parser;
  }

  private Parser getParser(BookImpl book, IndexExtension indexExtension) {
    Parser parser = new Parser(this);
    parser.set(book, null, null, 0, 0);
    parser.m_indexExtension = indexExtension;
    return parser;
  }

  /**
   * A new evaluator is made for each call. release(Evaluator) finishes its recalc.
   */
  Evaluator getEvaluator(RelatedBooks relatedBooks) {
    Evaluator evaluator = new Evaluator(this);
    evaluator.m_relatedBooks = relatedBooks;
    return evaluator;
  }

  void release(Evaluator eval) {
    eval.finishRecalc();
  }

  Unparser getUnparser(BookImpl book, SheetImpl sheet, Formula formula, int row,
                       int column) {
    Unparser unparser = new Unparser(this);
    unparser.set(book, sheet, formula, row, column);
    return unparser;
  }

  final ExternSheet getExternSheet(int index) {
    return (ExternSheet) this.m_externSheets.getObject(index);
  }

  final int getExternSheetCount() {
    return this.m_externSheets.getSize();
  }

  final int getFormulaCount() {
    return this.m_formulas.getCount();
  }

  /**
   * Finds or creates the sup book for book, which also registers bookDependingUponThisBook as its
   * dependant, then finds or creates the external sheet for the sheet range.
   */
  ExternSheet makeExternSheet(BookImpl book, int iSupSheet1, int iSupSheet2,
                              BookImpl bookDependingUponThisBook) {
    SupBook supBook = this.makeSupBook(book, false, null, bookDependingUponThisBook);
    return this.makeExternSheet(supBook, iSupSheet1, iSupSheet2);
  }

  /**
   * Searches for an equal entry. A match, or a new entry added at the end, records its position as
   * the legacy index.
   */
  ExternSheet makeExternSheet(SupBook supBook, int iSupSheet1, int iSupSheet2) {
    for (int i = 0; i < this.m_externSheets.getSize(); ++i) {
      ExternSheet externSheet = this.getExternSheet(i);
      if (externSheet.m_supBook == supBook && externSheet.m_iSupSheet1 == iSupSheet1 &&
              externSheet.m_iSupSheet2 == iSupSheet2) {
        externSheet.setLegacyNewIndex(i);
        return externSheet;
      }
    }

    ExternSheet externSheet = new ExternSheet(supBook, iSupSheet1, iSupSheet2);
    externSheet.setLegacyNewIndex(this.m_externSheets.getSize());
    this.m_externSheets.add(externSheet);

    assert this.m_externSheets.getObject(externSheet.getLegacyNewIndex()) == externSheet;

    return externSheet;
  }

  /**
   * Only looks up an entry. Unlike makeExternSheet it neither adds an entry nor records a legacy
   * index.
   */
  ExternSheet findExternSheet(SupBook supBook, int iSupSheet1, int iSupSheet2) {
    for (int i = 0; i < this.m_externSheets.getSize(); ++i) {
      ExternSheet externSheet = this.getExternSheet(i);
      if (externSheet.m_supBook == supBook && externSheet.m_iSupSheet1 == iSupSheet1 &&
              externSheet.m_iSupSheet2 == iSupSheet2) {
        return externSheet;
      }
    }

    return null;
  }

  final int getSupBookCount() {
    return this.m_supBooks.getSize();
  }

  final SupBook getSupBook(int index) {
    return (SupBook) this.m_supBooks.getObject(index);
  }

  final int getSharedFieldCount() {
    return this.m_sharedFields.getSize();
  }

  final SharedIdentifier getSharedField(int index) {
    return (SharedIdentifier) this.m_sharedFields.getObject(index);
  }

  public final int getSharedGroupingCount() {
    return this.m_sharedGroupings.getSize();
  }

  public final SharedIdentifier getSharedGrouping(int index) {
    return (SharedIdentifier) this.m_sharedGroupings.getObject(index);
  }

  final int getSharedVirtualNameCount() {
    return this.m_sharedVirtualNames.getSize();
  }

  final SharedIdentifier getSharedVirtualName(int index) {
    return (SharedIdentifier) this.m_sharedVirtualNames.getObject(index);
  }

  final int getSharedVRefCount() {
    return this.m_sharedVRefs.getSize();
  }

  final SharedVRef getSharedVRef(int index) {
    return (SharedVRef) this.m_sharedVRefs.getObject(index);
  }

  final SupBook getSupBook(ExternSheet externSheet) {
    return externSheet.m_supBook;
  }

  final BookImpl getBook(ExternSheet externSheet) {
    return externSheet.m_supBook.m_book;
  }

  /**
   * Finds or creates the sup book matching the book, the add-in flag and the name. A new dependant
   * or a new sup book marks the sup books dirty without scheduling a pass. The name comes from the
   * book when there is one, and from sName otherwise.
   */
  SupBook makeSupBook(BookImpl book, boolean bRefersToAddin, String sName,
                      BookImpl bookDependingUponThisBook) {
    for (int i = 0; i < this.m_supBooks.getSize(); ++i) {
      SupBook supBook = this.getSupBook(i);
      if (supBook.equals(book, bRefersToAddin, sName)) {
        supBook.setLegacyNewIndex(i);
        if (supBook.addDependantBook(bookDependingUponThisBook)) {
          this.m_bSupBooksInvalid = true;
        }

        return supBook;
      }
    }

    SupBook supBook = new SupBook(this);
    supBook.m_book = book;
    supBook.m_bRefersToAddin = bRefersToAddin;
    supBook.setName(book != null ? book.getName() : sName);
    supBook.setLegacyNewIndex(this.m_supBooks.getSize());
    supBook.addDependantBook(bookDependingUponThisBook);
    this.m_supBooks.add(supBook);
    this.m_bSupBooksInvalid = true;

    assert this.m_supBooks.getObject(supBook.getLegacyNewIndex()) == supBook;

    return supBook;
  }

  SupBook findSupBook(BookImpl book) {
    for (int i = 0; i < this.m_supBooks.getSize(); ++i) {
      SupBook supBook = this.getSupBook(i);
      if (supBook.equals(book, false, null)) {
        return supBook;
      }
    }

    return null;
  }

  /**
   * Compares names through BookImpl.matchBookNames. Both string parsers are borrowed and released
   * on each pass of the loop.
   */
  SupBook findSupBook(String sName) {
    assert sName != null;

    for (int i = 0; i < this.m_supBooks.getSize(); ++i) {
      SupBook supBook = this.getSupBook(i);
      StringParser sp = this.m_group.getStringParser(sName);
      StringParser spSupBook = this.m_group.getStringParser(supBook.getName());

      try {
        if (BookImpl.matchBookNames(sp, spSupBook, false)) {
          return supBook;
        }
      } finally {
        this.m_group.release(sp);
        this.m_group.release(spSupBook);
      }
    }

    return null;
  }

  /**
   * Null gives null. When the table hands back the object passed in, the mapping is reset to
   * identity and the shared fields are marked dirty. When it returns an equal entry already held,
   * nothing is invalidated.
   */
  public CalcIdentifierSource makeNewFieldSource(CalcIdentifierSource src) {
    CalcIdentifierSource result = src == null ? null :
            (CalcIdentifierSource) this.m_fieldSources.makeNew(src);
    if (result == src) {
      this.m_fieldSources.setNewIndexToIdentity();
      this.invalidateSharedFields();
    }

    return result;
  }

  public CalcIdentifierSource makeNewGroupingSource(CalcIdentifierSource src) {
    CalcIdentifierSource result = src == null ? null :
            (CalcIdentifierSource) this.m_groupingSources.makeNew(src);
    if (result == src) {
      this.m_groupingSources.setNewIndexToIdentity();
      this.invalidateSharedGroupings();
    }

    return result;
  }

  public CalcIdentifierSource makeNewVirtualNameSource(CalcIdentifierSource src) {
    CalcIdentifierSource result = src == null ? null :
            (CalcIdentifierSource) this.m_virtualNameSources.makeNew(src);
    if (result == src) {
      this.m_virtualNameSources.setNewIndexToIdentity();
      this.invalidateSharedVirtualNames();
    }

    return result;
  }

  /**
   * Re-resolves every identifier against the current sources, then schedules a background pass.
   */
  protected void updateSharedIdentifiers(IndexArray identifiers, IndexArray sources) {
    for (int i = identifiers.getSize(); i-- > 0; ) {
      this.updateSharedIdentifier((SharedIdentifier) identifiers.getObject(i), sources);
    }

    this.invokeLater();
  }

  /**
   * Slot s holds what source s finds for the identifier's name, which may be null. The array is
   * reused when it is long enough and replaced otherwise.
   */
  protected void updateSharedIdentifier(SharedIdentifier si, IndexArray sources) {
    int nSources = sources.getSize();
    if (si.m_objs == null || si.m_objs.length < nSources) {
      si.m_objs = new CalcIdentifier[nSources];
    }

    for (int s = nSources; s-- > 0; ) {
      CalcIdentifierSource source = (CalcIdentifierSource) sources.getObject(s);
      CalcIdentifier obj = source.findToken(si.m_stName);
      si.m_objs[s] = obj;
    }

  }

  /**
   * Begins a resolve session, which must not be nested or overlap a data-extension fixup. A null
   * listener is replaced by the no-op one so that isResolvingDataExtensions turns true. Clearing
   * the reported flags lets fireCreateVRef report each reference once per session.
   */
  public void beginResolveDataExtensions(CalcVirtualReference.BuilderListener builderListener,
                                         CalcIdentifierSource fieldSource, CalcIdentifierSource groupingSource,
                                         CalcIdentifierSource virtualNameSource) {
    assert this.m_vrefBuilderListener == null && !this.m_bFixingUpDataExtensions;

    if (builderListener == null) {
      builderListener = s_nilVRefBuilderListener;
    }

    this.checkEverything();
    this.m_vrefBuilderListener = builderListener;
    this.m_fieldSource = fieldSource;
    this.m_groupingSource = groupingSource;
    this.m_virtualNameSource = virtualNameSource;

    for (int i = this.m_sharedVRefs.getSize(); i-- > 0; ) {
      SharedVRef ref = (SharedVRef) this.m_sharedVRefs.getObject(i);
      ref.m_bReported = false;
    }

  }

  /**
   * Turns references that are still unresolved into reference errors, then leaves the resolving
   * state.
   */
  public void endResolveDataExtensions() {
    assert this.m_vrefBuilderListener != null;

    for (int i = this.m_sharedVRefs.getSize(); i-- > 0; ) {
      ((SharedVRef) this.m_sharedVRefs.getObject(i)).setUnresolvedToRefError();
    }

    this.m_vrefBuilderListener = null;
    this.m_virtualNameSource = null;
    this.m_groupingSource = null;
    this.m_fieldSource = null;
  }

  public boolean isResolvingDataExtensions() {
    return this.m_vrefBuilderListener != null;
  }

  /**
   * Begins a data-extension fixup after refreshing the tables. The shared-identifier checks are
   * deferred until endDataExtensionFixup.
   */
  public void beginDataExtensionFixup(CalcIdentifierSource fieldSource,
                                      CalcIdentifierSource groupingSource, CalcIdentifierSource virtualNameSource) {
    assert !this.m_bFixingUpDataExtensions && this.m_vrefBuilderListener == null;

    this.checkEverything();
    this.m_bFixingUpDataExtensions = true;
    this.m_fieldSource = fieldSource;
    this.m_groupingSource = groupingSource;
    this.m_virtualNameSource = virtualNameSource;
  }

  public void endDataExtensionFixup() {
    assert this.m_bFixingUpDataExtensions;

    this.m_bFixingUpDataExtensions = false;
    this.m_virtualNameSource = null;
    this.m_groupingSource = null;
    this.m_fieldSource = null;
  }

  public boolean isFixingUpDataExtensions() {
    return this.m_bFixingUpDataExtensions;
  }

  /**
   * Reports a reference to the listener at most once per resolve session, and not at all outside
   * one.
   */
  public void fireCreateVRef(SharedVRef sharedVRef) {
    if (!sharedVRef.m_bReported && this.m_vrefBuilderListener != null) {
      this.m_vrefBuilderListener.onCreate(sharedVRef);
      sharedVRef.m_bReported = true;
    }

  }

  Formula getFormula(Formula p_formula) {
    return this.m_formulas.get(p_formula);
  }

  /**
   * Pops a builder from the free list, creating one when the list is empty, and unlinks it. Every
   * call must be paired with release(FormulaBuilder), as the builder methods above do in finally.
   */
  public FormulaBuilder _getFormulaBuilder() {
    if (this.m_firstFormulaBuilder == null) {
      this.m_firstFormulaBuilder = new FormulaBuilder(this);
    }

    FormulaBuilder pCurrent = this.m_firstFormulaBuilder;
    this.m_firstFormulaBuilder = pCurrent.m_next;
    pCurrent.m_next = null;
    return pCurrent;
  }

  /**
   * Pushes the builder back onto the free list.
   */
  public void release(FormulaBuilder pFormula) {
    pFormula.m_next = this.m_firstFormulaBuilder;
    this.m_firstFormulaBuilder = pFormula;
  }

  /**
   * Builds the range and returns the equal entry already held or the new one, so equal ranges are
   * shared.
   */
  public CalcConsolidationRange getConsolidationRange(SheetImpl sheet, CalcFormula consolidationFormula,
                                                      boolean rowMode, boolean labelMode)
          throws com.f1j.util.InvalidArgumentException, InvalidDataException {
    ConsolidationRange range = new ConsolidationRange(this, sheet, consolidationFormula,
            rowMode, labelMode);
    return (ConsolidationRange) this.m_consolidationRanges.makeNew(range);
  }

  /**
   * Creates a range from a file read for a pivot area and finishes reading it with no sheet or
   * formula.
   */
  public CalcConsolidationRange getConsolidationRange(final BookImpl book, final String sPivotName,
                                                      final TArea area, RWBase base) {
    ConsolidationRange range = new ConsolidationRange(this, area.getRow1(), area.getCol1(),
      area.getRow2(), area.getCol2(), false);
    range = (ConsolidationRange) this.m_consolidationRanges.makeNew(range);
    range.finishRead(this, book, null, null, sPivotName);
    return range;
  }

  public CalcUndoableEdit getUndoableBookEdit(BookImpl book) {
    return UndoableEdit.getBookEdit(book);
  }

  public CalcUndoableEdit getUndoableSheetEdit(BookImpl book, RangeImpl
          range) {
    return UndoableEdit.getSheetEdit(book, range);
  }

  /**
   * Letters and the four listed codes may start a name.
   */
  public final boolean isValidNameFirstChar(WeightTableBase weightTable, short c) {
    return weightTable.isLetter(c) ||
            c == 95 ||
            c == 92 ||
            c == -4 ||
            c == -3;
  }

  /**
   * Letters, digits, combining characters and the six listed codes may continue a name, including
   * the two negative codes accepted for the first character.
   */
  public final boolean isValidNameChar(WeightTableBase weightTable, short c) {
    return weightTable.isLetterOrDigit(c) ||
            c == 95 ||
            c == 46 ||
            c == 92 ||
            c == 63 ||
            c == -4 ||
            c == -3 ||
            weightTable.isCombiningChar(c);
  }

  public DataBase createDatabase() {
    return new Database();
  }

  public FilterProducer createFilterProducer() {
    return new FilterRange();
  }

  /**
   * Fixes references in three stages. First every formula cell the fixer accepts. Then, for each
   * accepted book that recalculates, its names and validation rules, and for each accepted sheet
   * its conditional formats and shape formulas. Finally the consolidation ranges. An array formula
   * is fixed once and every cell of its new range is pointed at the result.
   */
  private void fixup(FixerUpper fixer) {
    CacheFormulaIterator iter = this.getFormulaIterator();
    if (iter.first()) {
      do {
        Cell cell = (Cell) iter.getCell();
        if (fixer.dstContains(cell)) {
          fixer.fixup(iter, cell);
          Formula oldFormula = cell.m_formula;
          boolean isArrayFormula = oldFormula.isArrayFormula();
          if (isArrayFormula) {
            // an array formula is fixed up only once, at its top left cell
            int row = iter.getRow();
            int col = iter.getCol();
            // A cell above or to the left that holds the same formula object means this is not the
            // top-left corner. continue in this do-while goes straight to iter.next.
            if (row > 0) {
              com.f1j.ss.Cell aboveCell = iter.getSheet().getCell(row - 1, col);
              if (aboveCell != null && aboveCell.getFormula() == oldFormula) {
                continue;
              }
            }

            if (col > 0) {
              com.f1j.ss.Cell leftCell = iter.getSheet().getCell(row, col - 1);
              if (leftCell != null && leftCell.getFormula() == oldFormula) {
                continue;
              }
            }
          }

          // Uses the origin just set by fixer.fixup to decide whether this formula's cell lies in
          // the destination block.
          this.m_bFixupCellMoved = iter.getBook() == this.m_dstBook &&
                  iter.getSheetNumber() >= this.m_iDstSheet1 &&
                  iter.getSheetNumber() <= this.m_iDstSheet2 &&
                  this.dstContains(this.m_iRowOffset, this.m_iColOffset);
          Formula newFormula = fixer.fixup(cell.m_sheet, oldFormula);
          if (newFormula != oldFormula) {
            // One change count is taken per changed formula and stamped on every cell that now
            // holds it.
            int changeCount = iter.getBook().m_relatedBooks.getNewChangeCount();
            if (isArrayFormula) {
              TokenArrayStart token = (TokenArrayStart) newFormula.m_firstToken;

              // The cells to update come from the new formula's array-start token, and each one
              // must have held the old formula.
              for (int iRow = token.m_iRow1; iRow <= token.m_iRow2; ++iRow) {
                for (int iCol = token.m_iCol1; iCol <= token.m_iCol2; ++iCol) {
                  Cell arrayCell = (Cell) iter.getSheet().getCell(iRow, iCol);

                  assert arrayCell.m_formula == oldFormula;

                  arrayCell.m_formula = newFormula;
                  arrayCell.setLastChangeCount(changeCount);
                }
              }
            } else {
              cell.m_formula = newFormula;
              cell.setLastChangeCount(changeCount);
            }
          }
        }
      } while (iter.next());
    }

    Cache cache = this.m_cache;

    for (int iBook = 0; iBook < cache.getBookCount(); ++iBook) {
      BookImpl book = cache.getBook(iBook);
      if (!book.m_bNeverRecalc && fixer.dstContains(book)) {
        // Called for each accepted book. It ends cell mode, so names and rules are fixed with a
        // zero origin and relative parts that do not move.
        fixer.finishedCellFormulas();
        this.m_bFixupNames = true;

        try {
          for (int iName = book.getDefinedNameCount(); iName-- > 0; ) {
            DefinedName definedName = book.getDefinedName(iName);
            if (fixer.dstContains(definedName)) {
              Formula formula = (Formula) definedName.getFormula();
              if (formula != null) {
                // References without a sheet in a name's formula resolve against the name's own
                // sheet.
                this.m_formulaIterator.setSheetOverride(definedName.m_sheet);
                Formula newFormula = fixer.fixup(null, formula);
                if (newFormula != formula) {
                  definedName.m_formula = newFormula;
                }
              }
            }
          }
        } finally {
          this.m_formulaIterator.clearSheetOverride();
        }

        // Book-wide validation rules are fixed here only when the fixer claims all of them.
        // Otherwise each sheet's rules are fixed in the sheet loop.
        if (fixer.dstContainsAllValidationRules(book)) {
          for (int iRule = book.getValidationRuleCount(); iRule-- > 0; ) {
            ValidationRule vr = book.getValidationRule(iRule);
            Formula f = (Formula) vr.m_formula;
            if (f != null) {
              Formula newF = fixer.fixup(null, f);
              if (newF != f) {
                vr.m_formula = newF;
              }
            }
          }
        }

        fixer.resetFixup();

        for (int iSheet = book.getSheetCount(); iSheet-- > 0; ) {
          SheetImpl sheet = book.getSheetImpl(iSheet);
          if (fixer.dstContains(sheet)) {
            // Names mode stays on through validation rules and conditional formats. Shape formulas
            // are then fixed with relative parts movable.
            this.m_bFixupNames = true;
            if (!fixer.dstContainsAllValidationRules(book)) {
              fixer.fixupValidationRules(sheet);
            }

            fixer.fixupConditionalFormats(book, sheet);
            this.m_bFixupNames = false;

            // Empty shape slots are skipped. A changed formula is swapped in through its
            // container.
            for (int iShape = 0; iShape < sheet.m_shapes.getSize(); ++iShape) {
              ShapeImpl shape = (ShapeImpl) sheet.m_shapes.getObject(iShape);
              if (shape != null) {
                ClientDataImpl cd = (ClientDataImpl) shape.m_cd;

                for (int iFormula = cd.getFormulaCount(); iFormula-- > 0; ) {
                  Formula f = (Formula) cd.getFormula(iFormula);
                  Formula newF = fixer.fixup(sheet, f);
                  if (newF != f) {
                    cd.getFormulaContainer(iFormula).swapFormula(newF);
                  }
                }
              }
            }
          }
        }
      }
    }

    fixer.resetFixup();
    fixer.fixupConsolidationRanges();
  }

  /**
   * Initialises every consolidation range against the book just read, then drops the book locator
   * used during the read.
   */
  public void finishRead(RWBase base, BookImpl dstBook) throws InvalidFileException {
    for (int i = this.m_consolidationRanges.getSize(); i-- > 0; ) {
      ConsolidationRange range = (ConsolidationRange) this.m_consolidationRanges
              .getObject(i);
      range.initAfterRead(this, dstBook, null);
    }

    this.setBookLocator(base, null);
  }

  public RWExternalBook makeExternalBook(RWBase base) {
    return (new SupBook(this)).getRWExternalBook(base);
  }

  /**
   * Adds a sup book read from a file, or reuses an equal one already held. When one is reused, the
   * sheets read from the file are mapped to its sheet indexes by name. The sup books are then
   * marked dirty.
   */
  public RWExternalBook addExternalBook(RWBase base, RWExternalBook extBook,
                                        BookImpl dependantBook) {
    SupBook addSupBook = SupBook.fromRW(extBook);
    int i = this.m_supBooks.makeNewIndex(addSupBook);
    addSupBook.setLegacyNewIndex(i);
    SupBook supBook = this.getSupBook(i);
    supBook.addDependantBook(dependantBook);
    if (supBook != addSupBook) {
      for (i = 0; i < addSupBook.getSupSheetCount(); ++i) {
        SupSheet supSheet = addSupBook.getSupSheet(i);
        supSheet.setLegacyNewIndex(supBook.findSheetIndex(supSheet.m_sheetName));
      }
    }

    this.invalidateSupBooks();
    return supBook.getRWExternalBook(base);
  }

  /**
   * Resets the table's mapping to identity before reading the found sup book's legacy index. It
   * returns -1 when the book has no sup book.
   */
  private int findExternalBook(BookImpl book) {
    assert book != null;

    this.m_supBooks.setNewIndexToIdentity();
    SupBook supBook = this.findSupBook(book);
    return supBook == null ? -1 : supBook.getLegacyNewIndex();
  }

  /**
   * Lists, in table order, the sup books that are not add-ins and do not match skipThisBook.
   * skipThisBook must be non-null.
   */
  private List<SupBook> getExternalBooks(BookImpl skipThisBook) {
    ArrayList externalBooks = new ArrayList();

    for (int i = 0; i < this.getSupBookCount(); ++i) {
      SupBook supBook = this.getSupBook(i);
      if (!supBook.m_bRefersToAddin && !supBook.equals(skipThisBook, false, skipThisBook.getName())) {
        externalBooks.add(supBook);
      }
    }

    return externalBooks;
  }

  /**
   * Returns 0 when supBook stands for the book being read, otherwise its 1-based position among
   * the other external books. With the table holding the current book, X, an add-in, then Y, Y
   * gets 2. It returns -1 when the book is absent.
   */
  private int getExternalBookIndex(RWBookLocator externalBookLocator, SupBook supBook, BookImpl bookBeingRead) {
    assert externalBookLocator != null;

    assert supBook != null;

    int indexCurrentBook = this.findExternalBook(bookBeingRead);
    if (indexCurrentBook != -1 && indexCurrentBook == this.m_supBooks.find(supBook)) {
      return 0;
    } else {
      int iExternalBook = 1;

      for (java.util.Iterator<SupBook> iter = this.getExternalBooks(bookBeingRead).iterator(); iter.hasNext(); ++iExternalBook) {
        SupBook foundBook = iter.next();
        if (foundBook == supBook) {
          return iExternalBook;
        }
      }

      return -1;
    }
  }

  public int getExternalBookCount(RWBase base, BookImpl book) {
    return this.getExternalBooks(book).size();
  }

  /**
   * The index here counts from 0 in the same list, so it is one less than the index
   * getExternalBookIndex reports.
   */
  public RWExternalBook getExternalBook(RWBase base, int iExternalBook, BookImpl book) {
    List books = this.getExternalBooks(book);
    SupBook supBook = (SupBook) books.get(iExternalBook);
    return supBook.getRWExternalBook(base);
  }

  static {
    // Interrupts default to on, and stay on when a security manager forbids reading the property.
    try {
      ALLOW_INTERRUPTS = System.getProperty("ess.calc.allow.interrupts", "true")
              .equalsIgnoreCase("true");
    } catch (AccessControlException e) {
      ALLOW_INTERRUPTS = true;
    }

    s_nilVRefBuilderListener = new CalcVirtualReference.BuilderListener() {
      public void onCreate(CalcVirtualReference ref) {
      }
    };
    m_invalidValue = new com.f1j.util.Value();
    m_invalidValue.setError((short) 3);
  }

  /**
   * Walks every cell of the sheet through FormatChanger, skipping blank cells and format caching,
   * and rebinds only the sheet references in validation-rule formulas. The rule object is changed
   * in place, and fonts, fills, borders and value formats pass through unchanged.
   */
  class CopySheetsValidationRuleFixer extends FormatChanger implements Constants {
    CopySheetsValidationRuleFixer(SheetImpl sheet) {
      super(sheet, new TArea(0, 0, 1073741823, 32767));
    }

    protected boolean wantsBlankCells() {
      return false;
    }

    void changeFormats() throws F1Exception {
      this.changeFormats(false, true);
    }

    protected boolean isCacheableFormat(int iRow, int iCol, com.f1j.ss.Cell cell, int location) {
      return false;
    }

    protected void changeFormat(Format p_format, int iRow, int iCol, com.f1j.ss.Cell p_cell, int location) {
      assert (location & 240) == 16;

      ValidationRule vr = p_format.getValidationRule();
      if (vr != null) {
        vr = this.changeValidationRule(vr, location);
        p_format.setValidationRule(vr);
      }

    }

    protected void changeFont(Font p_font, int iRow, int iCol, com.f1j.ss.Cell p_cell, int location) {
      assert (location & 240) == 16;

    }

    protected Fill changeFill(Fill p_fill, int iRow, int iCol, com.f1j.ss.Cell p_cell, int location) {
      assert (location & 240) == 16;

      return p_fill;
    }

    protected Border changeBorder(Border p_border, int iRow, int iCol, com.f1j.ss.Cell p_cell, int location) {
      assert (location & 240) == 16;

      return p_border;
    }

    protected ValidationRule changeValidationRule(ValidationRule p_vr, int iRow, int iCol,
                                                  com.f1j.ss.Cell p_cell, int location) {
      Formula f = (Formula) p_vr.m_formula;
      if (f != null) {
        p_vr.m_formula = CalcEngine.this.fixupCopySheets(f);
      }

      return p_vr;
    }

    protected ValueFormat changeValueFormat(ValueFormat p_valueFormat, int iRow, int iCol,
                                            com.f1j.ss.Cell p_cell, int location) {
      return p_valueFormat;
    }
  }

  /**
   * The strategy that fixup(FixerUpper) calls. The dstContains methods pick what is visited, and
   * the fixup hooks adjust positions and formulas. finishedCellFormulas ends the cell pass for
   * each book, resetFixup clears the token state between stages, and fixupConsolidationRanges runs
   * last.
   */
  private abstract class FixerUpper {
    abstract boolean dstContains(Cell cell);

    abstract void fixup(CacheFormulaIterator iterator, Cell cell);

    abstract Formula fixup(SheetImpl sheet, Formula formula);

    abstract boolean dstContains(BookImpl book);

    abstract void finishedCellFormulas();

    abstract boolean dstContains(DefinedName name);

    abstract boolean dstContainsAllValidationRules(BookImpl book);

    abstract void resetFixup();

    abstract boolean dstContains(SheetImpl sheet);

    abstract void fixupValidationRules(SheetImpl sheet);

    abstract void fixupConditionalFormats(BookImpl book, SheetImpl sheet);

    abstract void fixupConsolidationRanges();
  }
}
