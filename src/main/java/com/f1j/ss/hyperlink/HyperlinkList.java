package com.f1j.ss.hyperlink;

import com.f1j.ss.Cell;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.util.Array;
import com.f1j.util.Obj;

/**
 * The <code>HyperlinkList</code> class.
 */
public class HyperlinkList extends Obj
{
  /**
   * Filled only by getSingleCellLinks and kept parallel to m_links, so index i in both arrays
   * refers to the same hyperlink and its cell. Lists from getHyperlinks leave it unset.
   */
  private Array<Cell> m_cells;
  private Array<HyperlinkImpl> m_links = new Array<HyperlinkImpl>(HyperlinkImpl.class);

  /**
   * Constructor.
   */
  HyperlinkList()
  {
    super();
  }


  /**
   * Return the specified hyperlink in this list.
   * 
   * @param index The index of the hyperlink in this list.
   * @return The hyperlink at the specified index.
   */
  public HyperlinkImpl getHyperlink(int index)
  {
    return m_links.getObject(index);
  }


  /**
   * Return the amount of hyperlinks in this list.
   * 
   * @return The number of hyperlinks.
   */
  public int getHyperlinkCount()
  {
    return m_links.getSize();
  }


  /**
   * Add the specified hyperlink to this list.
   * 
   * @param hyperlink The hyperlink to add.
   */
  void addHyperlink(HyperlinkImpl hyperlink)
  {
    m_links.add(hyperlink);
  }


  /**
   * Change the hyperlink position that is bound to the specified cell to a new position inside the sheet.
   * 
   * @param cell The cell that is bound to the hyperlink.
   * @param row The new row position of the hyperlink.
   * @param col The new column position of the hyperlink.
   */
  public void moveLinkWithCell(Cell cell, int row, int col)
  {
    if( cell != null ) {
      // The index found here is reused in m_links, which relies on both arrays having been
      // appended in step.
      int i = m_cells.find(cell);
      if( i != -1 ) {
        HyperlinkImpl hl = getHyperlink(i);
        // getBounds returns a read-only TAreaConst, so a copy is edited and then stored with
        // setBounds.
        TArea area = new TArea(hl.getBounds());
        // The link keeps its size and only its top-left corner moves. For example, rows 2..4 moved
        // to row 10 become rows 10..12.
        int rows = area.getNrRows();
        int cols = area.getNrCols();
        area.setRow1(row);
        area.setCol1(col);
        area.setRow2(row + (rows - 1));
        area.setCol2(col + (cols - 1));
        hl.setBounds(area);
      }
    }
  }

  
  /**
   * Return a <code>HyperlinkList</code> that contains all single cell hyperlinks that intersect the specified area.
   * @param sheetImpl The parent sheet of the hyperlinks.
   * @param area The area that every hyperlink must intersect.
   * @return The <code>HyperlinkList</code> with the intersecting hyperlinks or null if no such link could be found.
   */
  public static HyperlinkList getSingleCellLinks(SheetImpl sheetImpl, TArea area)
  {
    // Stays null unless at least one link qualifies, so callers must check for null rather than
    // for an empty list.
    HyperlinkList hyperlinkList = null;
    
    int count = sheetImpl.getHyperlinkCount();
    for( int i = 0; i < count; i++) {
      HyperlinkImpl hyperlink = sheetImpl.getHyperlink(i);
      TAreaConst bounds = hyperlink.getBounds();
      
      if( area.intersects(bounds) ) {
        // Links that cover more than one cell are skipped even when they intersect the area.
        if( bounds.getNrRows() == 1 && bounds.getNrCols() == 1 ) {
          Cell cell = sheetImpl.getCell(bounds.getRow1(), bounds.getCol1());
          // A single-cell link whose cell does not exist at that position is also skipped, because
          // m_cells needs a real Cell.
          if( cell != null ) {
            if( hyperlinkList == null ){
              hyperlinkList = new HyperlinkList();
              hyperlinkList.m_cells = new Array<Cell>(Cell.class);
            }
            // The cell and its link are added together so that the two arrays never drift apart.
            hyperlinkList.m_cells.add(cell);
            hyperlinkList.addHyperlink(hyperlink);
          }
        }
      }
    } 
    return hyperlinkList;
  }
  
  
  /**
   * Return a <code>HyperlinkList</code> that contains all hyperlinks that intersect the specified area.
   * @param sheetImpl The parent sheet of the hyperlinks.
   * @param r1 The row position of the top-left cell of the intersection area.
   * @param c1 The column position of the top-left cell of the intersection area.
   * @param r2 The row position of the bottom-right cell of the intersection area.
   * @param c2 The column position of the bottom-right cell of the intersection area.
   * @return The <code>HyperlinkList</code> with the intersecting hyperlinks or null if no such link could be found.
   */
  public static HyperlinkList getHyperlinks(SheetImpl sheetImpl, int r1, int c1, int r2, int c2)
  {
    // This list never gets m_cells, so moveLinkWithCell cannot be used on it.
    HyperlinkList hyperlinkList = null;

    int count = sheetImpl.getHyperlinkCount();
    for( int i = 0; i < count; i++ ) {
     HyperlinkImpl hyperlink = sheetImpl.getHyperlink(i);
     if( hyperlink.intersects(r1, c1, r2, c2) ) {
       if( hyperlinkList == null ) {
         hyperlinkList = new HyperlinkList();
       }
       hyperlinkList.addHyperlink(hyperlink);
      }
    }
    return hyperlinkList;
  }


}
