/*
 * Builds a DOM fragment of column elements for the columns of the template range, carrying hidden,
 * width, outline, collapsed and page-break attributes. A column with no attributes is not emitted;
 * the count of such columns is instead written as a skip attribute on the next emitted column, so
 * a reader must advance that many columns first. Empty columns at the end of the range leave no
 * trace, and an invalid range adds no columns.
 */
package com.f1j.ss.report.xsl;

import com.f1j.ss.Sheet;
import com.f1j.ss.TArea;
import com.f1j.ss.report.Band;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * Outputs XSL that describes the columns within the range of columns of the template sheet.
 */
public final class ColumnInfoFragment extends Fragment
{
    private final Sheet m_sheet;
    private final TArea m_range;
    /**
     * When true, widths are never written, so only hidden, outline and page-break attributes can
     * appear.
     */
    private final boolean m_bAutoAdjustRangeColumns;
    
    /**
     * Create a column info fragment from the given sheet and range.  The sheet is read-only
     * for the purposes of getting column information.
     * @param rng range of columns
     */
    ColumnInfoFragment(Sheet sheet, TArea rng, boolean bAutoAdjustRangeColumns)
    {
        m_sheet = sheet;
        m_range = rng;
        m_bAutoAdjustRangeColumns = bAutoAdjustRangeColumns;
    }
    
    /**
     * @see com.f1j.ss.report.xsl.Fragment#build(com.f1j.ss.report.Band)
     */
    public DocumentFragment build(Document doc, Band b)
    {
        super.build(doc, b);
        
        // Counts attribute-less columns since the last emitted one; reset once carried onto an
        // emitted column, and dropped if the range ends first.
        int nSkipReportColumns = 0;
        
        if (m_range.isInvalid() == false)
        {
            for (int nReportColumn = m_range.getCol1(); nReportColumn <= m_range.getCol2(); ++nReportColumn)
            {
                Element columnNode = doc.createElement("column");
                
                // hidden attribute
                if (m_sheet.isColHidden(nReportColumn))
                {
                    columnNode.setAttribute("hidden", "true");
                }
                else //width attribute -- if appropriate
                {                 
                    // Hidden columns never get a width, and a width is written only when it
                    // differs from the sheet's default width.
                    if (!m_bAutoAdjustRangeColumns)
                    {
                        int width = m_sheet.getColWidth(nReportColumn);
                        if (width != m_sheet.getDefaultColWidth())
                        {
                            // Widths not stored in twips go through convertColWidth before being
                            // written.
                            if (!m_sheet.getBook().isColWidthInTwips())
                                width = m_sheet.getBook().convertColWidth(width, true);
                            columnNode.setAttribute("width", String.valueOf(width));
                        }
                    }
                }
                
                // outlining; outline type 2 means collapsed
                boolean bColCollapsed = m_sheet.getColOutlineType(nReportColumn) == 2;
                if (bColCollapsed)
                    columnNode.setAttribute("collapsed", "true");
                final int colOutlineLevel = m_sheet.getColOutlineLevel(nReportColumn); 
                // A collapsed column gets an outline attribute even when its level is 0.
                if (bColCollapsed || colOutlineLevel > 0)
                    columnNode.setAttribute("outline", String.valueOf(colOutlineLevel));
                
                // page breaks
                if (m_sheet.getPrintInfo().getColBreaks().getNextBreak(nReportColumn-1) ==
                    nReportColumn)
                    columnNode.setAttribute("page-break", "true");              
                
                // For example, if columns 3 and 4 have no attributes and column 5 is hidden,
                // column 5 is emitted with skip="2".
                if (columnNode.getAttributes().getLength() == 0)
                {
                    // skip this column
                    ++nSkipReportColumns;
                }
                else
                {
                    if (nSkipReportColumns > 0)
                    {
                        columnNode.setAttribute("skip", String.valueOf(nSkipReportColumns));
                        nSkipReportColumns = 0;
                    }
                    
                    m_docFragment.appendChild(columnNode);
                }
            }
        }
        
        return m_docFragment;
    }
}
