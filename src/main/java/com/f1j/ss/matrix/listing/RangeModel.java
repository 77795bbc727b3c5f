/*
 * Builds the row list of a listing range: a caller opens a row, fills its cells through
 * getRowInfo, then closes it, which applies the style's row formats for its type and appends it.
 * Closing also remembers the last detail row and whether any group header or footer was seen,
 * which hasDetailForCol and hasGroupRows report later. After all rows are closed, setRowValues
 * ranks each row by nesting depth, and the iterator and counts give read access.
 */
package com.f1j.ss.matrix.listing;

import com.f1j.data.wizard.Style;
import com.f1j.ss.matrix.ListingRangeBuilder;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.StringHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RangeModel
{
  private List m_rows = new ArrayList();
  private RowInfo m_currentRow;
  private final ListingRangeBuilder m_rangeBuilder;
  private final Style m_style;
  private RowInfo m_detailRow;
  private final Group m_group;
  private boolean m_hasGroupRows = false;
  
  public RangeModel(ListingRangeBuilder pRangeBuilder, Style pStyle, Group pGroup)
  {
    m_rangeBuilder = pRangeBuilder;
    m_style = pStyle;
    m_group = pGroup;
  }

  public RowInfo getRowInfo()
  {
    return m_currentRow;
  }

  public void openRow(RowType pRowType)
  {
    // Any row still open is replaced without being stored; only closeRow adds rows.
    m_currentRow = new RowInfo(pRowType, m_rangeBuilder, m_style, m_group);
  }

  public void openRow(RowType pRowType, int pGroupLevel)
  {
    m_currentRow = new RowInfo(pRowType, m_rangeBuilder, m_style, m_group, pGroupLevel);
  }

  public void closeRow()
  {
    // Closing with no open row does nothing, so a repeated close adds nothing.
    if(m_currentRow != null)
    {
      applyStyle();
      m_rows.add(m_currentRow);
      if(m_currentRow.getRowType() == RowType.DETAIL_ROW)
      {
        // A later detail row overwrites this, so hasDetailForCol looks at the last one closed.
        m_detailRow = m_currentRow;
      }
      else
      if(m_currentRow.getRowType() == RowType.GROUP_HEADER ||
         m_currentRow.getRowType() == RowType.GROUP_FOOTER)
      {
        m_hasGroupRows = true;
      }
      m_currentRow = null;
    }
  }
  
  public int getMaxColCount()
  {
    // The widest row decides the column count; an empty model gives 0.
    int count = 0;
    Iterator i = getRowIterator();
    while(i.hasNext())
    {
      RowInfo ri = (RowInfo)i.next();
      count = Math.max(count, ri.getCellCount());
    }
    return count;
  }
  
  public int getRowCount()
  {
    return m_rows.size();
  }

  public Iterator getRowIterator()
  {
    return m_rows.iterator();
  }

  public boolean hasGroupRows()
  {
    return m_hasGroupRows;
  }

  private void applyStyle()
  {
    try
    {
      if( m_currentRow.getRowType() == RowType.RANGE_HEADER )
      {
        m_currentRow.addAttributes( m_style.getRangeHeaderRowFormats() );
      }
      else
      if( m_currentRow.getRowType() == RowType.RANGE_FOOTER )
      {
        m_currentRow.addAttributes( m_style.getRangeFooterRowFormats() );
      }
      else
      if( m_currentRow.getRowType() == RowType.GROUP_HEADER )
      {
        m_currentRow.addAttributes( m_style.getGroupHeaderRowFormats(m_currentRow.getGroupLevel()) );
      }
      else
      if( m_currentRow.getRowType() == RowType.GROUP_FOOTER )
      {
        m_currentRow.addAttributes( m_style.getGroupFooterRowFormats(m_currentRow.getGroupLevel()) );
      }
      else
      if( m_currentRow.getRowType() == RowType.DETAIL_HEADER )
      {
        m_currentRow.addAttributes( m_style.getDetailHeaderRowFormats() );
      }
      else
      if( m_currentRow.getRowType() == RowType.DETAIL_FOOTER )
      {
        m_currentRow.addAttributes( m_style.getDetailFooterRowFormats() );
      }
      else
      {
        m_currentRow.addAttributes( m_style.getDetailRowFormats() );
      }
    }
    catch(F1Exception e)
    {
      // A style failure is printed and closeRow still adds the row.
      e.printStackTrace();
    }
  }

  public boolean hasSummaryFields()
  {
    return m_rangeBuilder.getSubtotals() != null && 
           m_rangeBuilder.getSubtotals().length > 0;
  }

  public boolean hasDetailForCol(int pCol)
  {
    boolean hasContent = false;
    // A column counts as filled when the detail cell has text or names a field; with no detail row
    // or a column past its end the answer is false.
    if(m_detailRow != null)
    {
      CellInfo ci = m_detailRow.getCellAt(pCol);
      if(ci != null)
      {
        hasContent = StringHelpers.isNotNullOrEmpty( ci.getContent() ) || ci.isField();
      }
    }
    return hasContent;
  }

  /**
   * The row values are used to get the nesting aligned properly. From leaves up...
   *
   */
  public void setRowValues()
  {
    int max = 0;
    for(Iterator i = m_rows.iterator(); i.hasNext();)
    {
      RowInfo ri = (RowInfo)i.next();
      if(ri.getRowType().isGroup())
      {
        max = Math.max(ri.getGroupLevel(), max);
      }
    }
    
    // Example with group levels 0 to 2: detail rows get 0, detail headers and footers 1, level 2
    // groups 2, level 0 groups 4, and range rows 5, so a larger value means an outer row.
    for(Iterator i = m_rows.iterator(); i.hasNext();)
    {
      RowInfo ri = (RowInfo)i.next();

      if(ri.getRowType() == RowType.DETAIL_ROW)
      {
        ri.setRowValue(0);
      }
      else
      if(ri.getRowType().isDetailHeaderFooter())
      {
        ri.setRowValue(1);
      }
      else
      if(ri.getRowType().isGroup())
      {
        ri.setRowValue(2 + max - ri.getGroupLevel());
      }
      else
      {
        ri.setRowValue(3 + max);
      }
    }
  }

}
