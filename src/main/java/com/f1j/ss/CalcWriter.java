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

    public void writeConsolidationRange(BifBookWriter writer, CalcConsolidationRange range) throws Exception;

    public void writeExternSheets(SheetImpl sh, BifBookWriter writer) throws Exception;

    public void writeFormulas(BifBookWriter writer) throws Exception;

    public void writeSharedFields(BifBookWriter writer) throws Exception;

    public void writeSharedGroupings(BifBookWriter writer) throws Exception;

    public void writeSharedVNames(BifBookWriter writer) throws Exception;

    public void writeSharedVRefs(BifBookWriter writer) throws Exception;

    public void writeSupBooks(BifBookWriter writer) throws Exception;
}
