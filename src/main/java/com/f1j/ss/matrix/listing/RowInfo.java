/*
 * Describes one listing row: its type, optional group level and the cells built in it. Cells
 * follow the same open, fill, close cycle as rows in the range model, and closing a cell adds the
 * style's cell formats for this row type before storing it. The matching methods pair rows of
 * equal type or a footer with its header, and getName picks a display name from resources or the
 * group field list.
 */
package com.f1j.ss.matrix.listing;

import com.f1j.data.wizard.Style;
import com.f1j.ss.matrix.ListingRangeBuilder;
import com.f1j.ss.matrix.Resources;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RowInfo extends Info
{
  private final RowType m_rowType;
  private final List m_cells = new ArrayList();
  private CellInfo m_currentCell;
  private final int m_groupLevel;
  private final ListingRangeBuilder m_rangeBuilder;
  private final Style m_style;
  /**
   * Set by RangeModel.setRowValues; 0 until then.
   */
  private int m_rowValue;
  private final Resources m_resources;
  
  public RowInfo(RowType pRowType, ListingRangeBuilder pRangeBuilder, Style pStyle, Group pGroup)
  {
    // Level -1 marks a row that belongs to no group level.
    this(pRowType, pRangeBuilder, pStyle, pGroup, -1);
  }
  /**
   * Row types are external to this object
   * 
   *
   */
  public RowInfo(RowType pRowType, ListingRangeBuilder pRangeBuilder, Style pStyle, Group pGroup, int pGroupLevel)
  {
    m_rowType = pRowType;
    m_groupLevel = pGroupLevel; 
    m_rangeBuilder = pRangeBuilder;
    m_style = pStyle;
    m_resources = Resources.getResources(pGroup);
  }
  
  public RowType getRowType()
  {
    return m_rowType;
  }

  public int getGroupLevel()
  {
    return m_groupLevel;
  }

  public void openCell()
  {
    openCell(false);
  }
  
  public void openCell(boolean pNoFormat)
  {
    // Opening replaces any unclosed cell, which is then lost.
    m_currentCell = new CellInfo(pNoFormat);
  }

  public void closeCell()
  {
    if(m_currentCell != null)
    {
      // Style attributes are added after any the caller set while the cell was open.
      applyStyle();
      m_cells.add(m_currentCell);
      m_currentCell = null;
    }
  }

  /**
   * Counts closed cells only; an open cell is not included.
   */
  public int getCellCount()
  {
    return m_cells.size();
  }

  public Iterator iterator()
  {
    return m_cells.iterator();
  }
  
  public CellInfo getCell()
  {
    return m_currentCell;
  }
  
  public boolean isMatchingRowType(RowInfo pRowInfo)
  {
    boolean isMatch = m_rowType == pRowInfo.getRowType();
    
    // Group headers and footers must also share their level to match.
    if( isMatch && 
        (m_rowType == RowType.GROUP_FOOTER ||
         m_rowType == RowType.GROUP_HEADER) ) 
    {
      isMatch = m_groupLevel == pRowInfo.getGroupLevel();
    }
    return isMatch;
  }
  
  public boolean isMatchingHeader(Object pRowInfo)
  {
    return pRowInfo instanceof RowInfo && isMatchingHeader((RowInfo)pRowInfo);
  }
  
  public boolean isMatchingHeader(RowInfo pRowInfo)
  {
    // Only footers have a matching header type, and a group footer must also share the header's
    // level.
    boolean isMatch = m_rowType.getMatchingHeader() == pRowInfo.getRowType();
    
    if( isMatch && m_rowType == RowType.GROUP_FOOTER)
    {
      isMatch = m_groupLevel == pRowInfo.getGroupLevel();
    }
    return isMatch;
  }
  
  public String getName()
  {
    String cellName = null;
    if(m_rowType == RowType.DETAIL_ROW)
    {
      cellName = m_resources.getString( 1073741828 );
    }
    else
    if(m_rowType == RowType.DETAIL_FOOTER || m_rowType == RowType.DETAIL_HEADER)
    {
      cellName = m_resources.getString( 1073741829 );
    }
    else
    if(m_rowType == RowType.GROUP_HEADER || m_rowType == RowType.GROUP_FOOTER)
    {
      // Group rows take their name from the group field at their level.
      cellName = m_rangeBuilder.getGroupFields()[this.getGroupLevel()];
    }
    else
    {
      cellName = m_resources.getString( 1073741830 );
    }
    return cellName;
  }

  private void applyStyle()
  {
    try
    {
      if( getRowType() == RowType.RANGE_HEADER )
      {      
        m_currentCell.addAttributes( m_style.getRangeHeaderCellFormats() );
      }
      else
      if( getRowType() == RowType.RANGE_FOOTER )
      {      
        m_currentCell.addAttributes( m_style.getRangeFooterCellFormats() );
      }
      else
      if( getRowType() == RowType.GROUP_HEADER )
      {      
        m_currentCell.addAttributes( m_style.getGroupHeaderCellFormats(getGroupLevel()) );
      }
      else
      if( getRowType() == RowType.GROUP_FOOTER )
      {      
        m_currentCell.addAttributes( m_style.getGroupFooterCellFormats(getGroupLevel()) );
      }
      else
      if( getRowType() == RowType.DETAIL_HEADER )
      {      
        m_currentCell.addAttributes( m_style.getDetailHeaderCellFormats() );
      }
      else
      if( getRowType() == RowType.DETAIL_FOOTER )
      {      
        m_currentCell.addAttributes( m_style.getDetailFooterCellFormats() );
      }
      else
      {      
        m_currentCell.addAttributes( m_style.getDetailCellFormats() );
      }
    }catch(F1Exception e)
    {
      // A style failure is only reported when assertions are enabled; otherwise the cell is stored
      // as is.
      assert false : "There should not be an exception thrown here.";
    }
  }

  public String toString()
  {
    // Grouped rows print their level, others print the value set by setRowValue, for example "Row:
    // Detail Row  : 0".
    return "Row: " + m_rowType + ' ' +
    (m_groupLevel > -1 ? 
        String.valueOf(m_groupLevel) :  
        " : " + getRowValue());
  }
  
  public CellInfo getCellAt(int pDetailCol)
  {
    // A column past the last stored cell gives null instead of throwing.
    return pDetailCol < m_cells.size() ? 
            (CellInfo)m_cells.get(pDetailCol) :
              null;
    
  }
  
  public void setRowValue(int pValue)
  {
    m_rowValue = pValue;
  }

  public int getRowValue()
  {
    return m_rowValue;
  }
 
}
