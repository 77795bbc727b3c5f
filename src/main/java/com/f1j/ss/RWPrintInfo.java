/*
 * Adds sheet-level print settings to the generic ones: separate column and row page-break lists,
 * header and footer text, and flags for printing gridlines and row and column headings.
 */
package com.f1j.ss;

public interface RWPrintInfo extends com.f1j.mvc.RWPrintInfo {


    RWPageBreaks getColPageBreaks();

    RWPageBreaks getRowPageBreaks();

    String getFooter();

    void setFooter(String footer);

    String getHeader();

    void setHeader(String header);

    boolean isShowGridLines();

    void setShowGridLines(boolean showGridLines);

    boolean isShowRowHeadings();

    void setShowRowHeadings(boolean showRowHeadings);

    boolean isShowColHeadings();

    void setShowColHeadings(boolean showColHeadings);

    void setNew(boolean isNew);
}
