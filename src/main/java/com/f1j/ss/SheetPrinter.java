package com.f1j.ss;

import com.f1j.impl.drawing.paint.DC;

/**
 * Prints one sheet of a book for BookPrinter: a worksheet over the pages its print settings give,
 * or a chart sheet on a single page.
 */
public interface SheetPrinter
{
    public Sheet getSheet();

    public com.f1j.mvc.PrintInfo getPrintInfo();

    public boolean isChartSheet();

    /**
     * Lays the sheet out on pages for the device; getPageCount is valid after it.
     */
    public void calculatePageCount(DC dc);

    public int getPageCount();

    /**
     * Prints the page startPage of this sheet, numbering it pageNum in headers and footers.
     */
    public int print(DC dc, int startPage, int pageNum);
}
