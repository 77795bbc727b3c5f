/*
 * Filters the rows of one sheet's database range in two ways: per-column AutoFilters, and advanced
 * extracts that either hide rows in place or copy matching records elsewhere through a
 * DatabaseImpl. The AutoFilter state is a list of FilterImpl objects, one per column of the header
 * row, plus an Anchor spanning that header row. When the anchor moves, the stored header position
 * is updated and the combo-box controls are rebuilt later on the book's thread pool.
 * startAutoFilter defines the database name, creates the filters, inserts the anchor and places
 * the controls, in that order; stopAutoFilter undoes this. Report ranges that cover the header row
 * are tracked as listeners, and the API and RWDataFilterImpl inner classes expose this state to
 * clients and to file I/O.
 */
package com.f1j.ss.filter;

import com.f1j.data.DataRange;
import com.f1j.drawing.DrawingImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.ss.AreaAnchor;
import com.f1j.ss.BifReader;
import com.f1j.ss.BifWriter;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.Cell;
import com.f1j.ss.ComboBoxHandler;
import com.f1j.ss.ComboBoxListener;
import com.f1j.ss.Constants;
import com.f1j.ss.FcComboBox;
import com.f1j.ss.FormControlImpl;
import com.f1j.ss.RangeRef;
import com.f1j.ss.Region;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.report.ReportRangeEvent;
import com.f1j.ss.report.ReportRangeImpl;
import com.f1j.ss.report.ReportRangeListener;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.RWBase;
import com.f1j.util.SharedObj;
import com.f1j.util.ThreadPool;

public class DataFilter extends SharedObj implements Runnable, Constants, ReportRangeListener
{
  /**
   * Area anchor laid over the AutoFilter header row; when its area changes, its row and columns
   * are pushed back into the outer DataFilter.
   */
  public class Anchor extends AreaAnchor
  {
    private static final int kFlags = 124;
    Anchor()
    {
      // Starts as an empty area at the origin; insertAutoFilterAnchor later gives it the real
      // header row through init and insertAnchor.
      super(m_sheet, 0, 0, 0, 0, eAutoFilter, kFlags);
    }
    /**
     * Undo reuses this same anchor. Any other copy must be between sheets (asserted), and it
     * resolves to the anchor already owned by the destination sheet's DataFilter rather than a new
     * one.
     */
    public com.f1j.ss.Anchor getClonedAnchor(final CopyInfo copyInfo)
    {
      if(copyInfo.isUndo()) return this;
      final com.f1j.ss.CopyInfo copyInfoImpl = (com.f1j.ss.CopyInfo)copyInfo;
      assert copyInfoImpl.isCopyBetweenSheets();
      final SheetImpl dstSheet = copyInfoImpl.getDstSheet();
      final DataFilter dstDataFilter = dstSheet.getDataFilter();
      return dstDataFilter.m_anchor;
    }

    /**
     * Fires when rows or columns shift the anchor; it records the new header row and column span,
     * then only schedules the control rebuild, which runs later in run().
     */
    protected void onChanged()
    {
      m_iFirstRow = this.getRow1();
      m_firstColumn = this.getCol1();
      m_lastColumn = this.getCol2();
      fixupHandlers();
    }
    /**
     * The anchor is already being removed, so the filter is stopped with deleteAnchor false; the
     * exception is logged only when assertions are enabled.
     */
    protected void onDie()
    {
      try
      {
        stopAutoFilter(false);
      }
      catch(F1Exception e)
      {
        assert logExceptionAndAssert(e);
      }
    }
    public boolean diesWithCells(final short flags)
    {
      // Dies with cells only when the base rule agrees and bit 4 of flags is set.
      return super.diesWithCells(flags) && (flags&4) != 0;
    }
  }
  
  /**
   * Cache of the grown, subtotal-clipped filter area; only valid while m_bNeedsValidated is false.
   */
  final private TArea m_currRange = new TArea();
  final private Anchor m_anchor;
  private final FilterImpl.Array m_autoFilters = new FilterImpl.Array();
  private boolean m_dataHiddenByFilter = false;  // true when rows are hidden by this DataFilter  
  private boolean m_bInPlace = true;
  private boolean m_bUnique = false;
  /**
   * Set by fixupHandlers and cleared by run() after onFixupHandlers completes.
   */
  private transient boolean m_needsFixup;
  /**
   * Keeps invokeLater from queuing this Runnable more than once before run() clears it.
   */
  private transient boolean m_inInvokeQue;
  private TArea m_dbRange; // cached database range used by isHidden()
  private boolean m_bNeedsValidated = true; // true after row or column range is changed, false after m_currRange is updated
  /**
   * Scratch objects reused by many methods to avoid allocation; none of their contents survive
   * across calls.
   */
  private final transient TArea m_tempRange = new TArea();
  private final transient Region m_tempRgn = new Region();
  /**
   * Header row and first/last column of the AutoFilter area, set by startAutoFilter,
   * attachFilterControls and Anchor.onChanged.
   */
  private int m_iFirstRow, m_firstColumn, m_lastColumn;
  final private transient SheetImpl m_sheet;
  private transient DatabaseImpl m_db;
  private transient InPlaceFilter m_inPlaceDB;  // used for extracting in place
  private transient AutoFilterPopupList m_autoFilterPopupList; // used to build the list of items of a filter popup
  private transient API m_api; // API for client access

  /**
   * Set only by the public extract; when non-null they take precedence over the sheet's own
   * database and criteria regions.
   */
  private transient CalcFormula m_dbCalcFormula, m_critCalcFormula;
  /**
   * Report ranges under the header columns; this object is registered as a listener on each entry.
   */
  private final com.f1j.util.Array m_reportRanges = new com.f1j.util.Array(ReportRangeImpl.class);
  
  
  public Mutable sharedNewInstance(CopyInfo info)
  {
    // Copy-on-write hook: builds an empty instance bound to the destination sheet, and sharedCopy
    // then fills it.
    return new DataFilter(this, info);
  }
 
  public void sharedCopy(Const obj, CopyInfo info)
  {
    // Persistent state is copied before super.sharedCopy, and then every transient engine, popup
    // list and formula is nulled so the copy rebuilds them lazily against its own sheet. Report
    // ranges are shared, not duplicated.
    final DataFilter from = (DataFilter)obj;
    
    m_currRange.copy(from.m_currRange);
    m_anchor.copy(from.m_anchor, info);
    m_autoFilters.copy(from.m_autoFilters, info);
    m_dataHiddenByFilter = from.m_dataHiddenByFilter;  // true when rows are hidden by this DataFilter  
    m_bInPlace = from.m_bInPlace;
    m_bUnique = from.m_bUnique;
    m_dbRange = Helpers.clone(from.m_dbRange, info);
    m_bNeedsValidated = from.m_bNeedsValidated;
    m_iFirstRow = from.m_iFirstRow;
    m_firstColumn = from.m_firstColumn;
    m_lastColumn = from.m_lastColumn;
    m_reportRanges.shallowCopy(from.m_reportRanges, info);

    super.sharedCopy(obj, info);
    
    m_inPlaceDB = null;
    m_db = null;
    m_autoFilterPopupList = null;
    m_dbCalcFormula = null;
    m_critCalcFormula = null;
  }
   
  final SheetImpl getSheet()
  {
    return m_sheet;
  }
  
  protected final BookImpl getBook()
  {
    return m_sheet.m_book;
  }

  /**
   * Both engines are created lazily and cached, so successive extracts reuse them. The in-place
   * engine has its hidden-items flag reset on every call, while the copy engine is built once with
   * DatabaseImpl(true).
   */
  DatabaseImpl getDB(boolean bInPlace, boolean bInvisibleRow)
  {
    if(bInPlace)
    {
      if(m_inPlaceDB == null)
      {
        m_inPlaceDB = new InPlaceFilter(); // sheet/reference is established in extract()
      }
      m_inPlaceDB.setShowHiddenItems(bInvisibleRow);
      return m_inPlaceDB;
    }
    else
    {
      if(m_db == null)
      {
        m_db = new DatabaseImpl(true);
      }
      return m_db;
    }
  }

  void autoFilterExtract() throws F1Exception
  {
    // Unhides every database row without clearing the filters, so each filter below re-extracts
    // from full data in list order.
    showAll(false);
    if(getDatabaseRange().isInvalid()) return;
    for (int i = 0; i < getAutoFilterCount(); i++)
      getAutoFilter(i).extract();
  }
   
  /**
   * Feeds the engine in a fixed order (database, criteria, extract target) before running it. The
   * mode flags are saved so that isInPlace and isUnique report the last extract.
   */
  private void extract(boolean bInPlace, boolean bUnique) throws F1Exception
  {
    m_bInPlace = bInPlace;
    m_bUnique = bUnique;

    // The second argument asks the in-place engine to show hidden items.
    final DatabaseImpl db = getDB(bInPlace, true);
    // Without a stored formula, the sheet's own region string is used. A formula may point at
    // another sheet, so its own 3D sheet is passed instead of m_sheet.
    if (m_dbCalcFormula == null)
      db.setDatabase(m_sheet, getDatabaseStr());
    else
    {
      m_dbCalcFormula.getRange(m_tempRange);
      db.setDatabase(m_dbCalcFormula.get3dSheet(), m_tempRange.toString());
    }

    if (m_critCalcFormula == null)
      db.setCriteria(m_sheet, getCriteriaStr());
    else
    {
      m_critCalcFormula.getRange(m_tempRange);
      db.setCriteria(m_critCalcFormula.get3dSheet(), m_tempRange.toString());
    }

    db.setExtract(m_sheet, getExtractStr());

    db.extract(db.getFilterInfo(false, m_bUnique));
    
    // An in-place extract sets the hiding flag from whether rows were actually hidden; a copy
    // extract hides nothing here and only drops the cached isHidden range.
    if(bInPlace)
    {
      setHidingData(db.dataWasExtracted());
    }
    else
    {
      m_dbRange = null;
    }
  }
  
  public void extract(CalcFormula dbFormula, CalcFormula criteriaFormula, CalcFormula extractFormula, boolean bInPlace, boolean bUnique)
    throws F1Exception
  {
    // AutoFilter and advanced extract exclude each other, so any AutoFilter is removed first.
    stopAutoFilter();
    
    if(bInPlace && m_sheet != dbFormula.get3dSheet())
    {
      throw new com.f1j.ss.SelectionException();
    }

    // Set the range for database/list/input
    m_dbCalcFormula = dbFormula;
    m_critCalcFormula = criteriaFormula;
    dbFormula.get3dSheet().setDefinedNameForFilter(13, dbFormula);
    // The criteria name is written only when the criteria live on this sheet.
    if (m_sheet == criteriaFormula.get3dSheet())
      criteriaFormula.get3dSheet().setDefinedNameForFilter(5, criteriaFormula);
    if(!bInPlace)
    {
      final Region rgn = new Region();
      // The extract formula is evaluated relative to this sheet at cell 0,0, giving the
      // destination region, which must be on this sheet.
      getBook().m_cache.getCalcEngine().evaluate(extractFormula, m_sheet, 0, 0, false).getRegion(rgn);
      if (rgn.m_sheet != m_sheet)
        throw new SelectionException(SelectionException.eOnlyCopyToActiveSheet);

      final Sheet sheet2 = rgn.m_sheet;
      final Region newRegion = new Region();
      dbFormula.get3dSheet().getDatabaseRegion(newRegion);

      final Sheet oldSheet = newRegion.m_sheet;
      final TArea tArea = newRegion.getArea(0);
      final int row1 = tArea.getRow1();
      final int dbCol1 = tArea.getCol1();
      final int dbCol2 = tArea.getCol2();
      final TArea tArea2 = rgn.getArea(0);
      final int row3 = tArea2.getRow1();
      final int row2 = tArea2.getRow2();
      final int col1 = tArea2.getCol1();
      final int col2 = tArea2.getCol2();
      final int num2 = col2 - col1 + 1;
      boolean sameCol = true;

      // once an extract header matches the database header, the following ones must match too
      for (int i = col1, col3 = dbCol1; i <= col2; i++, col3++)
      {
        final Cell cellA = sheet2.getCell(row3, i);
        if (!sameCol && (cellA == null || cellA.isEmpty() || !cellA.equals(oldSheet.getCell(row1, col3))))
          throw new SelectionException(SelectionException.eBadExtractRange);

        if (cellA != null && oldSheet.getCell(row1, col3) != null && cellA.equals(oldSheet.getCell(row1, col3)))
          sameCol = false;
      }
      
      // If no header matched, a multi-cell, single-row destination must be as wide as the
      // database. For example, database columns 2..4 (width 3) with destination columns 10..11
      // (width 2) throws; a single-cell destination always passes.
      if (sameCol && !tArea2.isSingleCell() && (row3 == row2 && num2 != dbCol2 - dbCol1 + 1))
        throw new SelectionException(SelectionException.eBadExtractRange);
      m_sheet.setDefinedNameForFilter(3, extractFormula);
    }
    extract(bInPlace, bUnique);
  }

  protected int getAutoFilterCount()
  {
    return m_autoFilters.getSize();
  }

  final FilterImpl getAutoFilter(int i)
  {
    assert i >= 0 && i < getAutoFilterCount();
    return m_autoFilters.get(i);
  }

  int findAutoFilter(FilterImpl filterImpl)
  {
    return m_autoFilters.find(filterImpl);
  }

  /**
   * Builds the choices for one column's popup by running every other non-show-all filter over the
   * data, so a column's own filter never narrows its own list. The cached list is reset by init,
   * and a failing filter is skipped.
   */
  AutoFilterPopupList getAutoFilterPopupList(final int iSkipFilter) // allows column index of current filter to be skipped
  {
    AutoFilterPopupList db = getAutoFilterPopupList();
    db.init();
    final int nFilters = getAutoFilterCount();
    for(int i = 0; i < nFilters; i++)
    {
      if(i == iSkipFilter) continue;
      final FilterImpl filterImpl = getAutoFilter(i);
      if(!filterImpl.isShowAll())
      {
        try
        {
          // apply the current filter of _all_ other fields in a on-the-fly filter list
          filterImpl.getRange(m_tempRange);
          // Each filter's own range is loaded as the database before its criteria are applied.
          db.setDatabase(m_sheet, m_tempRange.toString()); // reset references
          db.extract(
            db.getFilterInfo(
              filterImpl.getDOper1().m_conditionValue,
              filterImpl.getDOper2().m_conditionValue,
              filterImpl.getHandler().getColumn(),
              filterImpl.isJoin()));
        }
        catch(F1Exception e)
        {
          assert logExceptionAndAssert(e);
        }
      }
    }
    return db;
  }

  private AutoFilterPopupList getAutoFilterPopupList()
  {
    if(m_autoFilterPopupList == null)
    {
      m_autoFilterPopupList = new AutoFilterPopupList();
    }
    return m_autoFilterPopupList;
  }
  
  /**
   * Scans filters from last to first and wraps the first one that owns the view's combo box;
   * returns null when none does.
   */
  public ComboBoxListener getComboBoxListener(FcComboBox.View view)
  {
    FilterComboBoxListener listener = null;
    for (int i=getAutoFilterCount()-1; i >= 0; --i)
    {
      final FilterImpl filter = getAutoFilter(i);
      if (filter.getComboBox() == view.m_comboBox)
      {
        listener = new FilterComboBoxListener(filter, view);
        break;
      }
    }
    return listener;
  }
  
  protected CalcFormula getCriteriaFormula()
  {
    return m_sheet.getCriteriaFormula();
  }

  /**
   * Uses the first area of the criteria region, or returns null when no criteria region is
   * defined.
   */
  private String getCriteriaStr()
  {
    String str = null;
    m_sheet.getCriteriaRegion(m_tempRgn);

    if (m_tempRgn.getAreaCount() > 0)
    {
      final TArea tArea = m_tempRgn.getArea(0);
      str = tArea.toString();
    }
    return str;
  }

  protected CalcFormula getDatabaseFormula()
  {
    return m_sheet.getDatabaseFormula();
  }
  
  /**
   * Any areas after the first in the database region are ignored.
   */
  private String getDatabaseStr()
  {
    String str = null;
    m_sheet.getDatabaseRegion(m_tempRgn);

    if (m_tempRgn.getAreaCount() > 0)
    {
      final TArea tArea = m_tempRgn.getArea(0);
      str = tArea.toString();
    }
    return str;
  }

  protected CalcFormula getExtractFormula()
  {
    return m_sheet.getExtractFormula();
  }

  private String getExtractStr()
  {
    String str = null;
    m_sheet.getExtractRegion(m_tempRgn);

    if (m_tempRgn.getAreaCount() > 0)
    {
      final TArea tArea = m_tempRgn.getArea(0);
      str = tArea.toString();
    }
    return str;
  }

  public TArea getCurrentRangeDirect()
  {
    return m_currRange;
  }
  
  /**
   * Drops the last row when any of its cells holds a subtotal; at most one row is removed because
   * row2 is read before the loop. For example, rows 5..20 with a subtotal in row 20 become rows
   * 5..19. A one-row range is left alone, so the header survives.
   */
  private void clipSubtotals(final TArea rangeRef)
  {
    if(rangeRef.getNrRows() > 1)
    {
      final int row2 = rangeRef.getRow2();
      for(int col = rangeRef.getCol1(); col <= rangeRef.getCol2(); ++col)
      {
        final Cell cell = m_sheet.getCell(row2, col);
        if(cell != null && cell.hasSubtotal())
        {
          rangeRef.setRow2(row2 - 1);
        }
      }
    }
  }
  
  /**
   * updates m_currRange with the real range; fills rangeRef with result
   */
  void getCurrentRange(TArea rangeRef)
  {
    // When stale, the sheet's growRange fills rangeRef from the stored header row and columns,
    // trims a trailing subtotal row and caches the result. Otherwise the incoming contents of
    // rangeRef are replaced by the cache.
    if(m_bNeedsValidated)
    { 
      m_sheet.growRange(rangeRef, m_iFirstRow, m_firstColumn, m_lastColumn);
      clipSubtotals(rangeRef);
      m_currRange.copy(rangeRef);
      m_bNeedsValidated = false;
    }
    else
    {
      rangeRef.copy(m_currRange);
    }
  }

  /**
   * Returns the first area of the sheet's database region, or null when none is defined.
   */
  TArea getDatabaseRange()
  {
    TArea tArea = null;
    m_sheet.getDatabaseRegion(m_tempRgn);

    if (m_tempRgn.getAreaCount() > 0)
    {
      tArea = m_tempRgn.getArea(0);
    }
    return tArea;
  }

  /**
   * Re-links loaded filters to their controls. The header comes from the database range; without
   * one, which is only allowed on a cache sheet, it comes from the active range and the anchor is
   * moved there.
   */
  public void attachFilterControls()
  {
    final TArea dbRange = getDatabaseRange();
    if(dbRange != null)
    {
      m_iFirstRow = dbRange.getRow1();
      m_firstColumn = dbRange.getCol1();
      m_lastColumn = dbRange.getCol2();
    }
    else
    {
      assert m_sheet.isCacheSheet();
      final RangeRef ref = m_sheet.getActiveRange();
      m_iFirstRow = ref.getRow1();
      m_firstColumn = ref.getCol1();
      m_lastColumn = ref.getCol2();
      m_anchor.set(m_iFirstRow, m_firstColumn);
    }
    int nHandled = 0;
    final int nFilters = getAutoFilterCount();
    if (nFilters > 0)
    {
      final DrawingImpl drawing = m_sheet.getDrawingImpl();
      // Walks shapes from last to first and stops as soon as every filter has received a combo
      // box.
      for (int i = drawing.getShapeCount(); i-- > 0;)
      {
        final ShapeImpl shape = drawing.getShapeImpl(i);
        // Only shapes of type 2 with control kind 20 are treated as FcComboBox below.
        if (shape.m_eType != 2)
          continue;
        
        final FormControlImpl formControl = (FormControlImpl)shape;
        if (formControl.m_eControl != 20)
          continue;

        final FcComboBox comboBox = (FcComboBox)formControl;
        final FcComboBox.Model comboBoxModel = (FcComboBox.Model)comboBox.getModel();
        final ComboBoxHandler handler = comboBoxModel.getHandler();
        if (!(handler instanceof FilterComboBoxHandler))
          continue;
        
        final FilterComboBoxHandler filterComboBoxHandler = (FilterComboBoxHandler)handler;
        assert dbRange != null;
        // Maps the sheet column to a filter index. For example, with the database starting at
        // column 3 and a handler at column 5, the handler goes to filter 2.
        final int columnIndex = filterComboBoxHandler.getColumn() - dbRange.getCol1();
        getAutoFilter(columnIndex).setHandler(filterComboBoxHandler);
        getAutoFilter(columnIndex).attachFilterControl(comboBox);
        if(++nHandled == nFilters) break;
      }
      // On a cache sheet no controls are expected; otherwise every filter must have been matched.
      assert m_sheet.isCacheSheet()?nHandled == 0:nHandled == nFilters;
      insertAutoFilterAnchor();
    }
  }

  /**
   * Calls invalidate on each filter and marks the current range for revalidation.
   */
  void invalidate()
  {
    final int nFilters = getAutoFilterCount();
    if (nFilters > 0)
    {
      for (int i = 0; i < nFilters; i++)
        getAutoFilter(i).invalidate();
    }
    m_bNeedsValidated = true;
  }

  /**
   * True when data is hidden and the row lies below the header row of the database
   */
  public boolean isHidden(int row)
  {
    boolean bIsHidden = false;
    if(isHidingData())
    {
      // Caches the database area lazily; setHidingData clears the cache so the next call refreshes
      // it.
      if (m_dbRange == null)
      {
        m_sheet.getDatabaseRegion(m_tempRgn);
        if (m_tempRgn.getAreaCount() > 0)
        {
          m_dbRange = m_tempRgn.getArea(0);
        }
      }
      // Excludes the header row. For example, with a database in rows 4..10, row 4 is false and
      // rows 5..10 are true whenever data is hidden.
      bIsHidden = (row >= m_dbRange.getRow1()+1 && row <= m_dbRange.getRow2());
    }
    return bIsHidden;
  }
  
  /**
   * True when an AutoFilter is active, otherwise when rows were hidden by an in-place extract
   */
  public boolean isHidingData()
  {
    boolean bIsHidingData = m_dataHiddenByFilter;
    // When filters exist, the in-place flag is overwritten: the result is true only if some filter
    // is not show-all and shouldFilter allows filtering.
    if(getAutoFilterCount() > 0)
    {
      for (int i = 0, n = getAutoFilterCount(); i < n; i++)
      {
        bIsHidingData = !getAutoFilter(i).isShowAll() && shouldFilter();
        if(bIsHidingData) break;
      }
    }
    return bIsHidingData;
  }

  /**
   * Returns true if the extracted records are placed in-place instead of elsewhere
   */
  protected boolean isInPlace()
  {
    return m_bInPlace;
  }
  
  /**
   * Returns true if duplicates are suppressed
   */
  protected boolean isUnique()
  {
    return m_bUnique;
  }

  public void read(BifReader r) throws Exception
  {
    // Each record starts with a short filter index, so createAutoFilters must already have sized
    // the list or the index assertion fails.
    final int i = r.getShort();
    getAutoFilter(i).read(r);
  }

  boolean shouldFilter()
  {
    // Filtering is suppressed only when the header sits in report ranges and the book is in report
    // design mode.
    return !hasReportRange() || !getBook().isReportModeDesign();
  }

  public void createAutoFilters(int nCols)
  {
    assert(getAutoFilterCount() == 0);

    // One new filter per column; the list is asserted empty beforehand so that calls are never
    // stacked.
    for (int i = 0; i < nCols; i++)
      m_autoFilters.add(new FilterImpl(this));
  }

  void removeAutoFilters() throws F1Exception
  {
    // Passes false, so the filters' models are not kept before the list itself is emptied.
    removeFilterControlsFromSheet(false);
    m_autoFilters.clear();
  }

  private void removeListenerFromReportRanges()
  {
    if(hasReportRange())
    {
      for(int i = 0; i < m_reportRanges.getSize(); ++i)
      {
        ReportRangeImpl reportRangeImpl = (ReportRangeImpl)m_reportRanges.getObject(i);
        reportRangeImpl.removeListener(this);
      }
    }
  }
  
  /**
   * Anchors the header row of the grown current range, and only when filters exist and a database
   * range is defined.
   */
  private void insertAutoFilterAnchor()
  {
    if(getAutoFilterCount() > 0)
    {
      final TArea dbRange = getDatabaseRange();
      if(dbRange != null)
      {
        m_tempRange.copy(dbRange);
        getCurrentRange(m_tempRange);
        m_tempRange.setRow2(m_tempRange.getRow1()); // the anchor covers the header row only
        m_anchor.init(m_tempRange);
        m_anchor.insertAnchor(m_sheet, false);
      }
    }
  }

  /**
   * Places one control per filter in consecutive columns starting at firstColumn, on the given
   * row.
   */
  private void putFilterControlsOnSheet(int iOriginRow, int firstColumn)
  {
    final int nCols = getAutoFilterCount();
    for (int i = 0; i < nCols; i++)
      getAutoFilter(i).addFilterControl(iOriginRow, firstColumn + i, true);
  }

  /**
   * Same placement as above, but taken from the stored header row and first column.
   */
  private void putFilterControlsOnSheet()
  {
    final int nCols = getAutoFilterCount();
    for (int i = 0; i < nCols; i++)
      getAutoFilter(i).addFilterControl(m_iFirstRow, m_firstColumn + i, true);
  }

  /**
   * Reads the database range without a null check, so a database must already be defined.
   */
  public void createFilterControls()
  {
    final int nCols = getAutoFilterCount();
    final TArea dbRange = getDatabaseRange();
    final int iOriginRow = dbRange.getRow1();
    final int firstColumn = dbRange.getCol1();

    for (int i = 0; i < nCols; i++)
      getAutoFilter(i).addFilterControl(iOriginRow, firstColumn + i, false);
  }

  private void removeFilterControlsFromSheet(boolean bDontDeleteFilters) throws F1Exception
  {
    final int nCols = getAutoFilterCount();

    for (int i = 0; i < nCols; i++)
      getAutoFilter(i).removeFilterControl(bDontDeleteFilters);
  }

  public boolean intersects(TArea tArea)
  {
    return m_anchor.intersects(tArea);
  }

  /**
   * Controls are owned by whichever DataFilter is not on the cache sheet. They are removed with
   * their filters kept, the state is copied, and the finally block restores them even if the copy
   * throws.
   */
  public void copyForTemplateCache(DataFilter srcDataFilter, com.f1j.util.CopyInfo copyInfo) throws F1Exception
 {
    final DataFilter controllerDataFilter = srcDataFilter.getSheet().isCacheSheet()?this:srcDataFilter;
    controllerDataFilter.removeFilterControlsFromSheet(true);
    try
    {
      copy(srcDataFilter, copyInfo);
    }
    finally
    {
      controllerDataFilter.putFilterControlsOnSheet();
    }
  }
  
  /**
   * Also clears the cached isHidden range so a new database extent is picked up.
   */
  public void setHidingData(boolean bDataHiddenByFilter)
  {
    m_dataHiddenByFilter = bDataHiddenByFilter;
    m_dbRange = null; // m_dbRange will be reset when isHidden() is next called
  }
  
  protected void showAll() throws F1Exception
  {
    showAll(false);
  }

  /**
   * Unhiding also clears the hiding flag and shows every row of the database, header included.
   */
  public void showAll(boolean bClearFilters, boolean bUnhideAllRows) throws F1Exception
  {
    if(bUnhideAllRows)
    {
      m_sheet.getDatabaseRegion(m_tempRgn);
      setHidingData(false);
      if(m_tempRgn.getAreaCount() > 0)
      {
        final TArea tArea = m_tempRgn.getArea(0);
        m_sheet.setRowHiddenDirect(tArea.getRow1(), tArea.getRow2(), false);
      }
    }
    if(bClearFilters)
    {
      // Each filter's selection is reset to entry 0 and switched to show-all, and then the
      // database rows are unhidden again via the recursive call.
      for(int iFilter = 0, nFilters = getAutoFilterCount(); iFilter < nFilters; iFilter++)
      {
        final FilterImpl filterImpl = getAutoFilter(iFilter);
        filterImpl.getModel().setSelection(0, false);
        filterImpl.showAll();
        showAll(false, bUnhideAllRows);
      }
    }
  }


  public void showAll(boolean bClearFilters) throws F1Exception
  {
    // The one-argument form always unhides the database rows.
    showAll(bClearFilters, true);
  }

  /**
   * For example, area B..E yields four filters. The database name is set before the header fields
   * so that later range lookups see the new area.
   */
  public void startAutoFilter(TArea area) throws F1Exception // used to filter area that defines the new database
  {
    showAll();
    updateDatabase(area);
    m_iFirstRow = area.getRow1();
    m_firstColumn = area.getCol1();
    m_lastColumn = area.getCol2();
    createAutoFilters(m_lastColumn + 1 - m_firstColumn);
    insertAutoFilterAnchor(); // called before putFilterControlsOnSheet()
    putFilterControlsOnSheet(m_iFirstRow, m_firstColumn);
    initDataRange(m_iFirstRow, m_firstColumn, m_lastColumn);
    m_sheet.invalidateAll(false, false);
  }
  
  /**
   * Uses the grown range; special colours are applied only when every header column lies in a
   * report range.
   */
  public void initDataRange()
  {
    final TArea dbRange = getDatabaseRange(); 
    if(dbRange != null)
    {
      m_tempRange.copy(dbRange);
      getCurrentRange(m_tempRange); // trim to contents
      if(initDataRange(m_tempRange.getRow1(), m_tempRange.getCol1(), m_tempRange.getCol2()))
      {
        initSpecialColorForReportRange();
      }
    }
  }
  
  /**
   * Every header column must sit in a report range. Each range is registered only once, thanks to
   * the find check. The first column without one unregisters and forgets all ranges, even those
   * registered earlier in this loop, and returns false.
   */
  private boolean initDataRange(int iOriginRow, int firstColumn, final int lastColumn)
  {
    int iCol = firstColumn;
    
    for(; iCol <= lastColumn; iCol++)
    {
      final DataRange dataRange = m_sheet.getDataRangeCollection().find(iOriginRow, iCol);
      if(dataRange != null && dataRange.isReportRange())
      {
        final ReportRangeImpl reportRangeImpl = (ReportRangeImpl)dataRange;
        
        if(m_reportRanges.find(reportRangeImpl) < 0)
        {
          reportRangeImpl.addListener(this);
          m_reportRanges.add(reportRangeImpl);
        }
      }
      else
      {
        removeListenerFromReportRanges();
        m_reportRanges.clear();
        return false;
      }
    }
    return true;
  }
  
  protected boolean hasReportRange()
  {
    return m_reportRanges.getSize() > 0;
  }

  public void stopAutoFilter() throws F1Exception
  {
    stopAutoFilter(true);
  }

  public void stopAutoFilter(boolean deleteAnchor, boolean bShowAll) throws F1Exception
  {
    // Does nothing unless an AutoFilter exists.
    if(getAutoFilterCount() > 0)
    {
      removeAutoFilters();
      // The filters are gone by now, so the clear loop in showAll has nothing to iterate; only the
      // row unhiding from bShowAll takes effect.
      showAll(true, bShowAll);  // removing the filters leaves the hidden rows
      invalidate();
      if(deleteAnchor)
      {
        m_anchor.deleteAnchor(m_sheet, false);
      }
      removeListenerFromReportRanges();
      m_reportRanges.clear();
    }
  }

  void stopAutoFilter(boolean deleteAnchor) throws F1Exception
  {
    stopAutoFilter(deleteAnchor, true);
  }

  /**
   * Rewrites defined name 13 only when no database exists or its area differs from the requested
   * one.
   */
  void updateDatabase(TArea area) throws F1Exception
  {
    final TArea dbRange = getDatabaseRange();
    
    // area is to be defined as the database
    // check the database address vs the selection and reset the database
    if(dbRange == null || !dbRange.equals(area))
    {
      CharBuffer sb = new CharBuffer();
      com.f1j.ss.Helpers.formatArea(m_sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(),
        true, true, true, true, false, sb);
      m_sheet.setDefinedNameForFilter(13, sb.toString());
    }
  }

  public DataFilter(SheetImpl sheet)
  {
    m_sheet = sheet;
    m_anchor = new Anchor();
  }
  
  protected DataFilter(DataFilter source, CopyInfo info)
  {
    super(source, info);
    // Maps the source sheet to its copy in the destination book.
    m_sheet = Helpers.getDstCopy(source.m_sheet, info);
    m_anchor = new Anchor();
  }

  /**
   * Runs on the thread pool under the sheet lock and applies a pending rebuild once. The finally
   * block clears the queue flag so that later anchor changes can schedule another run.
   */
  public void run()
  {
    final SheetImpl sheetImpl = m_sheet;
    sheetImpl.getLock();
    try
    {
      if(m_needsFixup)
      {
        onFixupHandlers();
        m_needsFixup = false;
      }
    }
    catch(F1Exception e)
    {
      assert logExceptionAndAssert(e);
    }
    finally
    {
      m_inInvokeQue = false;
      sheetImpl.releaseLock();
    }
  }
  
  private void invokeLater()
  {
    // Without a thread pool nothing is queued, and m_needsFixup stays set.
    if(!m_inInvokeQue)
    {
      ThreadPool threadPool = m_sheet.getBook().getGroup().getThreadPool();
      if(threadPool != null)
      {
        synchronized(this)
        {
          m_inInvokeQue = true;
        }
        threadPool.invokeLater(this);
      }
    }
    
  }
  
  private void fixupHandlers()
  {
     m_needsFixup = true;
     invokeLater();
  }

  /**
   * Removes the controls while keeping the filter models, syncs each handler to its filter's
   * column, and fills the first gap between filter columns. For example, columns 2,3,6 give a gap
   * of 2 at index 2, so two filters are inserted at indices 2 and 3. Later gaps are ignored
   * because filterCount is already non-zero.
   */
  private void onFixupHandlers() throws F1Exception
  {
    removeFilterControlsFromSheet(true); // keep the associated filter models
    // Find the first gap between filter columns and fill it with new filters.
    int prevColumn = 0;
    int iInsertFilter = -1;
    int filterCount = 0;
    for(int i = 0, nCols = getAutoFilterCount(); i < nCols; i++)
    {
      FilterImpl filterImpl = getAutoFilter(i);
      final int column = filterImpl.getColumn();
      filterImpl.getHandler().setColumn(column);
      if(i > 0 && filterCount == 0)
      {
        filterCount = column - prevColumn - 1;
        if(filterCount > 0) iInsertFilter = i;
      }
      prevColumn = column;
    }
    
    for(int i = 0; i < filterCount; i++)
    {
      FilterImpl filterImpl = new FilterImpl(this);
      m_autoFilters.insert(filterImpl, iInsertFilter+i);
    }
    putFilterControlsOnSheet(m_iFirstRow, m_firstColumn);
    invalidate();  
  }

  /**
   * Writes nothing without filters; otherwise it writes record 157 carrying the count, then one
   * record per filter with its index, which read() consumes.
   */
  public void write(BifWriter w) throws Exception
  {
    final int nCols = getAutoFilterCount();

    if (nCols > 0)
    {
      w.start(157);
      w.putShort((short)nCols);
      w.write();
      
      for (int i = 0; i < nCols; i++)
        getAutoFilter(i).write(w, i);
    }
  }

  public void recalc()
  {
    invalidate();
  }

  private void updateSpecialColorForReportRange()
  {
    for(int i = 0; i < getAutoFilterCount(); i++)
      getAutoFilter(i).updateSpecialColorForReportRange();
  }

  private void initSpecialColorForReportRange()
  {
    for (int i = 0; i < getAutoFilterCount(); i++)
      getAutoFilter(i).initSpecialColorForReportRange();
  }
  
  public AutoFilter getAPI()
  {
    if(m_api == null)
    {
      m_api = new API(); 
    }
    return m_api;
  }
  
  public static DataFilter fromAPI(AutoFilter filterAPI)
  {
    return ((API)filterAPI).getDataFilter();
  }

  /**
   * Design and run mode switches only refresh the filters' special colouring.
   */
  public void afterDesignModeInvoked(ReportRangeEvent event)
  {
    updateSpecialColorForReportRange();
  }

  /**
   * A report range that finishes producing data changes the rows, so every filter is re-run.
   */
  public void afterEndRange(ReportRangeEvent event)
  {
    try
    {
      invalidate();
      for(int i = 0; i < getAutoFilterCount(); i++)
        getAutoFilter(i).filter(true);
    }
    catch(F1Exception e)
    {
      assert logException(e);
    }
  }

  public void afterRunModeInvoked(ReportRangeEvent event)
  {
    updateSpecialColorForReportRange();
  }

  public void beforeDesignModeInvoked(ReportRangeEvent event)
  {
  }

  public void beforeRunModeInvoked(ReportRangeEvent event)
  {
  }

  /**
   * Unregisters from every tracked range but keeps them in the list.
   */
  public void reportRangeDeleted(ReportRangeEvent event)
  {
    removeListenerFromReportRanges();
  }

  public void reportRangeChanged(ReportRangeEvent event)
  {
  }
  
  /**
   * Client-facing view; every method holds the sheet lock and releases it in finally.
   */
  protected class API extends Obj implements AutoFilter
  {
    public final void getLock()
    {
      m_sheet.getLock();
    }
    public final void releaseLock()
    {
      m_sheet.releaseLock();
    }
    protected DataFilter getDataFilter()
    {
      return DataFilter.this;
    }
    public int getNumFilters()
    {
      getLock();
      try
      {
        return getAutoFilterCount();
      }
      finally
      {
        releaseLock();
      }
    }
    public Filter getFilter(int index) throws InvalidIndexException
    {
      getLock();
      try
      {
        // Rejects bad indexes explicitly, because getAutoFilter only asserts.
        if(index < 0 || index >= getAutoFilterCount()) throw new InvalidIndexException();
        return getAutoFilter(index).getAPI();
      }
      finally
      {
        releaseLock();
      }
    }
    public RangeRef getRange()
    {
      getLock();
      try
      {
        // The shared scratch area is safe only under the lock, so a new RangeRef is returned to
        // the caller.
        getCurrentRange(m_tempRange);
        return new RangeRef(m_tempRange);
      }
      finally
      {
        releaseLock();
      }
    }
    public void stop() throws F1Exception
    {
      getLock();
      try
      {
        stopAutoFilter();
      }
      finally
      {
        releaseLock();
      }
    }
  }

  public RWDataFilter getRWDataFilter(RWBase rwParent)
  {
    return new RWDataFilterImpl(rwParent);
  }
  
  /**
   * Reader/writer adapter. createAutoFilters sizes the list from the area's width; for example,
   * columns 3..7 give five filters.
   */
  private final class RWDataFilterImpl extends RWBase implements RWDataFilter
  {
    private RWDataFilterImpl(RWBase rwParent)
    {
      super(rwParent);
    }
    public void createAutoFilters(TArea tArea)
    {
      final int nCols = tArea.getCol2() - tArea.getCol1() + 1;
      DataFilter.this.createAutoFilters(nCols);
    }
    public TArea getAutoFilterRef()
    {
      return DataFilter.this.getDatabaseRange();
    }
    public RWFilter getAutoFilter(int index)
    {
      return DataFilter.this.getAutoFilter(index).getRWFilter(this);
    }
    public int getAutoFilterCount()
    {
      return DataFilter.this.getAutoFilterCount();
    }
  }
}
