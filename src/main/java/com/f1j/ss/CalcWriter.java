package com.f1j.ss;

/**
 * Writes the formula part of a BIFF file: external books, names and shared identifiers.
 */
public interface CalcWriter
{
    public int getExternSheetIndex(SheetImpl sh);

    public byte[] getPostfix();

    public int getPostfixSize();

    public int getTotalSize();

    public boolean hadUnsupportedFeature();

    public void prepareAllTablesForWrite();

    /**
     * Converts a formula to its stored form relative to the given cell, for getPostfix. Returns 0
     * when it is written unchanged, 1 when flagged tokens were kept and 2 when it was replaced by
     * #N/A; iLostFuncWriteFlags holds the version bits of the target file.
     */
    public int prepareFormula(CalcFormula calcFormula, int iRowRef, int iColRef, int iFlags, int iLostFuncWriteFlags);

    public void writeConsolidationRange(BifBookWriter writer, CalcConsolidationRange range) throws Exception;

    public void writeExternSheets(SheetImpl sh, BifBookWriter writer) throws Exception;

    public void writeFormulas(BifBookWriter writer) throws Exception;

    public void writeSharedFields(BifBookWriter writer) throws Exception;

    public void writeSharedGroupings(BifBookWriter writer) throws Exception;

    public void writeSharedVNames(BifBookWriter writer) throws Exception;

    public void writeSharedVRefs(BifBookWriter writer) throws Exception;

    public void writeSupBooks(BifBookWriter writer) throws Exception;
}
