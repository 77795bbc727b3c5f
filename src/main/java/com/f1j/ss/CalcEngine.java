/*
 * Declares the formula engine that the books of one group share. It turns areas, ranges, regions,
 * names, numbers, values and arrays into formulas, parses and unparses formula text, evaluates and
 * recalculates, fixes up references when cells or sheets move, and hands out readers and writers
 * for files. Cache.getCalcEngine makes one com.f1j.calc.CalcEngine per group on first use, passing
 * it the cache and the group, and Cache casts back to that class to call invalidateSupBooks.
 * Because one engine serves several books, most calls name the BookImpl they act for. Several
 * calls come in begin and end pairs, for data-extension fixup and for resolving data extensions.
 */
package com.f1j.ss;

import com.f1j.ss.filter.FilterProducer;
import com.f1j.ss.styles.Format;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.RWBase;
import com.f1j.util.StringParser;
import com.f1j.util.ValueArray;
import com.f1j.util.ValueFormat;
import com.f1j.util.WeightTableBase;

/**
 * The engine that parses, stores, fixes up and recalculates a book's formulas.
 */
public interface CalcEngine
{
    /**
     * Each external-book call, together with getExternalBook, getExternalBookCount,
     * makeExternalBook, setBookLocator and finishRead, takes an RWBase, so their results belong to
     * that one read or write.
     */
    public RWExternalBook addExternalBook(RWBase base, RWExternalBook extBook, BookImpl dependantBook);

    public CalcFormula areaToFormula(SheetImpl sheet, BookImpl book, TArea area);

    /**
     * Unlike the overload above, no sheet or book is passed here, so the area is the formula's
     * only context.
     */
    public CalcFormula areaToFormula(TArea area);

    public void beginDataExtensionFixup(CalcIdentifierSource fieldSource, CalcIdentifierSource groupingSource, CalcIdentifierSource virtualNameSource);

    public void checkEverything();

    public void checkInvokeLater(BookImpl book);

    public void checkSupBooks();

    public DataBase createDatabase();

    public FilterProducer createFilterProducer();

    public void endDataExtensionFixup();

    public void endResolveDataExtensions();

    /**
     * Evaluates with an IndexExtension in place of a row and column.
     */
    public CalcValue evaluate(CalcFormula f, SheetImpl sheet, IndexExtension indexExtension);

    /**
     * The flag lets a complex object come back in place of a plain value. The six-argument form
     * adds the same choice for a no-value object.
     */
    public CalcValue evaluate(CalcFormula f, SheetImpl sheet, int iRow, int iCol, boolean bRetrieveComplexObject);

    public CalcValue evaluate(CalcFormula f, SheetImpl sheet, int iRow, int iCol, boolean bRetrieveComplexObject, boolean bRetrieveNoValueObject);

    public void finishRead(RWBase base, BookImpl dstBook) throws com.f1j.util.InvalidFileException;

    /**
     * The source and destination blocks each name a book, a sheet range, rows and columns. The two
     * books may differ because the whole group shares this engine. flags tells the engine what
     * kind of fixup to do.
     */
    public void fixup(BookImpl srcBook, int iSrcSheet1, int iSrcRow1, int iSrcCol1, int iSrcSheet2, int iSrcRow2, int iSrcCol2, BookImpl dstBook, int iDstSheet1, int iDstRow1, int iDstCol1, int iDstSheet2, int iDstRow2, int iDstCol2, int flags);

    public void fixupCopySheets(BookImpl p_srcBook, BookImpl p_dstBook, SheetImpl[] p_sheetMap);

    public void fixupRefsTo(DefinedName definedName);

    /**
     * Sheets iSheet1 through iSheet2 of the book have their numbers moved by incr.
     */
    public void fixupSheets(BookImpl book, int iSheet1, int iSheet2, int incr);

    /**
     * Passes the new number of each sheet as an array, rather than as a single shift.
     */
    public void fixupSheets(BookImpl book, int[] newSheetNumbers);

    public com.f1j.ss.Cell.Factory getCellFactory();

    /**
     * Builds the source range of a consolidation from a formula on a sheet and throws when the
     * formula does not give a usable range.
     */
    public CalcConsolidationRange getConsolidationRange(SheetImpl sheet, CalcFormula consolidationFormula, boolean rowMode, boolean labelMode) throws com.f1j.util.InvalidArgumentException, InvalidDataException;

    public CalcConsolidationRange getConsolidationRange(BookImpl book, String sPivotName, TArea area, RWBase base);

    public RWExternalBook getExternalBook(RWBase base, int iExternalBook, BookImpl book);

    public int getExternalBookCount(RWBase base, BookImpl book);

    public com.f1j.ss.Cell getFormulaCell(SheetImpl sheet, Format format, int iRow, int iCol, CalcFormula formula);

    /**
     * Returns a reader of the formulas of a file of the given kind (see
     * Bif.getCalcEngineFileType).
     */
    public CalcReader getReader(BookImpl book, short eRWType, boolean bViewRole);

    public com.f1j.ss.RelatedBooks getRelatedBooks(BookImpl book);

    public CalcVirtualReference[] getUsedVirtualReferences();

    public CalcValue getValue();

    /**
     * Returns a writer of the formulas of a file of the given kind (see
     * Bif.getCalcEngineFileType).
     */
    public CalcWriter getWriter(BookImpl book, short eRWType, boolean bViewRole);

    public void invalidateAllDataExtensions();

    public void invalidateSharedFields();

    public void invalidateSharedGroupings();

    public void invalidateSharedVirtualNames();

    /**
     * Both name checks test one character, held in a short, against the given weight table. This
     * one covers any position in a name, and the next covers the first character only.
     */
    public boolean isValidNameChar(WeightTableBase weightTable, short c);

    public boolean isValidNameFirstChar(WeightTableBase weightTable, short c);

    public RWExternalBook makeExternalBook(RWBase base);

    public CalcIdentifierSource makeNewFieldSource(CalcIdentifierSource src);

    public CalcIdentifierSource makeNewGroupingSource(CalcIdentifierSource src);

    public CalcIdentifierSource makeNewVirtualNameSource(CalcIdentifierSource src);

    /**
     * A formula of one token that refers to the defined name.
     */
    public CalcFormula nameToFormula(DefinedName name);

    /**
     * A formula that refers to a name of refersToBook from a formula of book.
     */
    public CalcFormula nameToFormula(BookImpl book, BookImpl refersToBook, DefinedName name);

    public CalcFormula rangeToFormula(BookImpl book, RangeImpl range);

    /**
     * Recalculates a single cell, where the overload at the end of the interface recalculates a
     * whole book.
     */
    public void recalc(SheetImpl sheet, int iRow, int iCol);

    public CalcFormula regionToFormula(AbstractRegion range) throws F1Exception;

    public CalcFormula regionToFormula(SheetImpl sheet, BookImpl book, AbstractRegion area);

    public void setBookLocator(RWBase base, RWBookLocator bookLocator);

    public void setEverythingToUnused();

    /**
     * True between beginResolveDataExtensions and endResolveDataExtensions.
     */
    public boolean isResolvingDataExtensions();

    public CalcFormula arrayToFormula(ValueArray arrayValue) throws F1Exception;

    public CalcFormula numberToFormula(double p_dNumber);

    public CalcFormula valueToFormula(com.f1j.util.Value value);

    /**
     * The three parse forms read from a String, from a StringParser at its cursor, or from a
     * CharBuffer placed by an IndexExtension. The column formats and locale info shape how the
     * text is read.
     */
    public CalcFormula parse(String p_text, BookImpl book, SheetImpl sheet, int row, int column, int flags, ValueFormat[] colFormats, BasicLocaleInfo bli) throws InvalidArgumentException;

    public CalcFormula parse(StringParser sp, BookImpl book, SheetImpl sheet, int row, int column, int flags, ValueFormat[] colFormats, BasicLocaleInfo bli) throws InvalidArgumentException;

    public CalcFormula parse(CharBuffer p_buf, BookImpl book, IndexExtension indexExtension, ValueFormat[] colFormats, BasicLocaleInfo bli) throws InvalidArgumentException;

    /**
     * Each longer unparse form adds one argument to the form before it: first flags, then a
     * CalcIdentifier.
     */
    public CharBuffer unparse(CalcFormula p_formula, BookImpl book, SheetImpl sheet, int row, int column, BasicLocaleInfo bli);

    public CharBuffer unparse(CalcFormula p_formula, BookImpl book, SheetImpl sheet, int row, int column, BasicLocaleInfo bli, int flags);

    public CharBuffer unparse(CalcFormula p_formula, BookImpl book, SheetImpl sheet, int row, int column, BasicLocaleInfo bli, int flags, CalcIdentifier calcIdent);

    public CharBuffer unparse(CalcFormula p_formula, BookImpl book, IndexExtension indexExtension, BasicLocaleInfo bli);

    /**
     * The name of a built-in function, or of an add-in function, by its type and number.
     */
    public String getFunctionName(int funcType, short funcNum);

    /**
     * With bAllowInterrupts set, this call and the book recalc can stop by throwing
     * InterruptedException.
     */
    public void checkRecalc(BookImpl book, boolean bAllowInterrupts, boolean bAutoRecalcOnly) throws InterruptedException;

    public boolean isNeedsRecalc(BookImpl book);

    public void invalidateRecalc(BookImpl book);

    public void invalidateOrder(BookImpl book);

    /**
     * Hands out an undoable edit for a whole book. The next call does the same for a range.
     */
    public CalcUndoableEdit getUndoableBookEdit(BookImpl book);

    public CalcUndoableEdit getUndoableSheetEdit(BookImpl book, RangeImpl range);

    /**
     * Queues a pass that lets go of what no book uses any more.
     */
    public void scheduleGC();

    /**
     * Cache.scheduleGC reaches this engine only once it exists. Until then, no pass is queued.
     */
    public void checkGC(boolean bAllowInterrupt) throws InterruptedException;

    public void gc();

    public void beginResolveDataExtensions(CalcVirtualReference.BuilderListener builderListener, CalcIdentifierSource fieldSource, CalcIdentifierSource groupingSource, CalcIdentifierSource virtualNameSource);

    public CalcValue evaluate(String str, SheetImpl sheet, int iRow, int iCol, boolean bRetrieveComplexObject, BasicLocaleInfo bli) throws InvalidArgumentException;

    public void recalc(BookImpl book, boolean bAllowInterrupts, boolean bForceRecalc) throws InterruptedException;
}
