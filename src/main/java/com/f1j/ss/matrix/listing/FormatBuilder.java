/*
 * Receives format settings as an XML2Format.FormatDestination and keeps only what a listing cell
 * needs: the CellFormat built for the given book, a row height and a column width. Callers read
 * these back through getCellFormat, getRowHeight and getCellWidth after the settings have been
 * delivered.
 */
package com.f1j.ss.matrix.listing;

import com.f1j.data.CellFormat;
import com.f1j.data.XML2Format;
import com.f1j.ss.BookImpl;
import com.f1j.ss.ConditionalFormat;
import com.f1j.util.F1Exception;

public class FormatBuilder implements XML2Format.FormatDestination
{
  private final CellFormat m_cf;
  /**
   * Both sizes stay -1 until a setter is called, so -1 tells callers that no height or width was
   * given.
   */
  private int m_rowHeight = -1;
  private int m_colWidth = -1;

  public FormatBuilder(BookImpl pBook)
  {
    m_cf = new CellFormat(pBook);
  }
  
  public CellFormat getCellFormat()
  {
    return m_cf;
  }

  public int getRowHeight()
  {
    return m_rowHeight;
  }

  public int getCellWidth()
  {
    return m_colWidth;
  }

  public void setRowOutlineCollapsed(boolean pCollapsed) throws F1Exception
  {
    
  }

  public void updateRowName(String pName)
  {
    
  }

  public void setRowHeight(int pRowHeight) throws F1Exception
  {
    m_rowHeight = pRowHeight;
  }

  public void setRowHidden(boolean pHidden) throws F1Exception
  {
    
  }

  public void setRowOutlineLevel(int pLevel) throws F1Exception
  {
    
  }

  public void setRowConditionalFormatUsed(int pIndex)
  {
    
  }

  /**
   * Row and cell formatting share one CellFormat, so row settings land in the same object that
   * getCellFormat returns.
   */
  public CellFormat getRowFormat()
  {
    return m_cf;
  }

  public ConditionalFormat[] getRowConditionalFormats()
  {
    return null;
  }

  public void updateCellName(String pName, boolean pIsLabel)
  {
    
  }

  public void updateCellName(String pName, boolean pIsNote, boolean pIsLabel)
  {
    
  }

  public void setColumnOutlineCollapsed(boolean pColCollapsed) throws F1Exception
  {
    
  }

  public void setColumnOutlineLevel(int pLevel) throws F1Exception
  {
    
  }

  public void setColumnWidth(int pColWidth) throws F1Exception
  {
    m_colWidth = pColWidth;
  }

  public void setCellConditionalFormatUsed(int pIndex)
  {
    
  }

  public ConditionalFormat[] getCellConditionalFormats()
  {
    return null;
  }

}
