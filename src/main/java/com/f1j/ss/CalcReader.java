package com.f1j.ss;

/**
 * Reads the formula part of a BIFF file: external books, names and shared identifiers.
 */
public interface CalcReader
{
    public void finishGlobals() throws com.f1j.util.InvalidFileException;

    public void finishSheet(SheetImpl sheet) throws com.f1j.util.InvalidFileException;

    public CalcFormula getFormulaFromIndex(int iFormula, int iFlags);

    public SheetImpl getSheetFromOldIndex(int iSuper);

    /**
     * Reads a formula of iSize bytes at iOffset in postfix, with iArraySize bytes of array data
     * after it, relative to the given cell.
     */
    public CalcFormula readFormula(byte[] postfix, int iOffset, int iSize, int iArraySize, SheetImpl shRef, int iRowRef, int iColRef, int iFlags);

    /**
     * Reads the source areas of a consolidation, such as those of a pivot range; bSpanGlobalPage
     * lets them span the pages of the book.
     */
    public CalcConsolidationRange readConsolidationRange(BifBookReader reader, boolean bSpanGlobalPage)
        throws com.f1j.util.InvalidFileException, java.io.IOException;

    public void readExternName(String str, boolean bBuiltIn, int iSupSheet);

    public void readExternSheet(int iCount, int iSuper, int iSupBook, int iSupFirst, int iSupLast);

    /**
     * Reads an EXTERNSHEET record of an older file; a new sheet starts its external references
     * afresh.
     */
    public void readExternSheet(SheetImpl sh, int iSupSheet, OldExternSheet old);

    public void readFormulas(BifBookReader bkReader) throws Exception;

    public void readSharedField(String str);

    public void readSharedGrouping(String str);

    public void readSharedVName(String str);

    public void readSharedVRef(int iGrouping, int iVName);

    public void readSupBook(boolean bThisBook, boolean bAddin, String book, String[] sheetNames);
}
