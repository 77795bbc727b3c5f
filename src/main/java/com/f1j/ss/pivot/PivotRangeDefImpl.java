/*
 * Holds an editable pivot range definition (data source, options, target sheet and anchor cell)
 * and turns it into a live PivotRangeImpl. Each public getter and setter holds the owning sheet's
 * lock for its whole body, and the private helpers assert that the book group already holds it. A
 * definition starts either from a source area and an optional target sheet, or from an existing
 * pivot range through put. The package-level get then places or checks the target, creates or
 * moves the pivot range, anchors it, and lets the data source and options configure it.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CopyInfo;
import com.f1j.ss.Entry;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.TCell;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;

public class PivotRangeDefImpl implements PivotRangeDef 
{
    /**
     * Owning sheet: its lock guards this object, its book does the parsing and unparsing, and it
     * is the fallback target when setLocation gets a null sheet.
     */
    private final SheetImpl           m_sheet;
    /**
     * Final reference but mutable contents; PivotRangeDefImpl.get asserts that both row and column
     * are non-negative before they are used as bounds.
     */
    private final TCell               m_locationCell;
    /**
     * Null means no target is chosen, so getLocation returns an empty string and
     * getLocationFormula returns null.
     */
    private SheetImpl                 m_locationSheet;
    private ELocationType             m_locationType;
    private PivotRangeOptionsImpl     m_options;
    private DataSourceInfoImpl        m_dataSourceInfo;
    /**
     * Parse result kept between calls and handed back to parseEntry on the next string location.
     */
    private Entry                     m_entry;

    public void getLock()
    {
        m_sheet.getLock();
    }

    public void releaseLock()
    {
        m_sheet.releaseLock();
    }
    
    PivotRangeDefImpl(SheetImpl sheet, TCell locationCell, SheetImpl locationSheet, TAreaConst dataSourceArea)
    {
        m_sheet          = sheet;
        m_locationCell   = locationCell;
        m_locationSheet  = locationSheet;
        // A null target sheet means the output is meant for a new sheet; any given sheet means an
        // existing one.
        m_locationType   = locationSheet == null ? ELocationType.eNewSheet : ELocationType.eExistingSheet;
        m_options        = new PivotRangeOptionsImpl(this);
        m_dataSourceInfo = new DataSourceInfoImpl(m_sheet, dataSourceArea);
    }

    PivotRangeDefImpl(PivotRangeImpl pivotRangeImpl)
    {
        m_sheet          = pivotRangeImpl.getSheet();
        m_options        = new PivotRangeOptionsImpl(this);
        m_dataSourceInfo = new DataSourceInfoImpl(m_sheet, pivotRangeImpl.getBounds());

        // The -1 placeholders are overwritten by put from the range's top-left bounds when a range
        // is supplied.
        m_locationCell = new TCell(-1, -1);
        put(pivotRangeImpl);
    }


    final SheetImpl getSheet()
    {
        return m_sheet;
    }


    final BookImpl getBook()
    {
        return (BookImpl) m_sheet.getBook();
    }
    
    public DataSourceInfo getDataSourceInfo()
    {
        getLock();
        try {
            return m_dataSourceInfo;
        }
        finally {
            releaseLock();
        }
    }
    
    public int getLocationRow()
    {
        getLock();
        try {
            return m_locationCell.getRow();
        }
        finally {
            releaseLock();
        }
    }

    public int getLocationColumn()
    {
        getLock();
        try {
            return m_locationCell.getCol();
        }
        finally {
            releaseLock();
        }
    }

    public Sheet getLocationSheet()
    {
        getLock();
        try {
            return m_locationSheet;
        }
        finally {
            releaseLock();
        }    
    }

    /**
     * Builds the one-cell formula and unparses it relative to cell 0,0 with the given locale info,
     * so the two public getters differ only in that locale.
     */
    private String getLocation(BasicLocaleInfo loc)
    {
        assert getBook().getGroup().hasLock();

        if (m_locationSheet == null)
            return "";

        CalcFormula formula = getLocationFormula();
        return getBook().getCalcEngine().unparse(formula, getBook(), null, 0, 0, loc).toString();
    }

    public String getLocation()
    {
        getLock();
        try {
            // Uses the group's locale info selected by a fixed argument, whereas getLocationLocal
            // uses the group's default locale info.
            return getLocation(getBook().getGroup().getBasicLocaleInfo(536870912));
        }
        finally {
            releaseLock();
        }
    }

    public CalcFormula getLocationFormula()
    {
        getLock();
        try {
        
            if (m_locationSheet == null)
                return null;

            // Top-left and bottom-right are the same cell, so the formula names a single cell
            // rather than a range.
            TArea area = new TArea(m_locationCell.getRow(), m_locationCell.getCol(),
                                   m_locationCell.getRow(), m_locationCell.getCol());
            
            return getBook().getCalcEngine().areaToFormula(m_locationSheet, getBook(), area);
        }
        finally {
            releaseLock();
        }
    }


    public String getLocationLocal()
    {
        getLock();
        try {
            return getLocation(getBook().getGroup().getBasicLocaleInfo());
        }
        finally {
            releaseLock();
        }
    }

    public ELocationType getLocationType()
    {
        getLock();
        try {
            return m_locationType;
        }
        finally {
            releaseLock();
        }
    }
    
    public PivotRangeOptions getOptions()
    {
        getLock();
        try {
            return m_options;
        }
        finally {
            releaseLock();
        }
    }

    public void setLocation(Sheet sheet, int r, int c)
    {
        getLock();
        try {

            // A null sheet falls back to the owning sheet; the location type is left unchanged,
            // and row and column are not range-checked here.
            if (sheet == null)
                sheet = getSheet();
            
            m_locationSheet = (SheetImpl)sheet;
            m_locationCell.setRow(r);
            m_locationCell.setCol(c);
        }
        finally {
            releaseLock();
        }
    
    }

    public void setLocation(CalcFormula formula) throws InvalidArgumentException 
    {
        getLock();
        try {
        
            if (formula == null)
                throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
            
            // Only the top-left of the referenced range is kept; for example, a reference to
            // B3:D10 anchors at B3. The sheet comes from get3dSheet, and the overload above
            // replaces null with the owning sheet.
            TArea refArea = new TArea();
            formula.getRange(refArea);
            setLocation(formula.get3dSheet(), refArea.getRow1(), refArea.getCol1());
        }
        finally {
            releaseLock();
        }
    }

    private final void setLocation(String location, BasicLocaleInfo loc) throws F1Exception
    {
        assert getBook().getGroup().hasLock();
        // Parses the text relative to cell 0,0 of the owning sheet and reuses the previous Entry;
        // a parse failure surfaces as F1Exception before any location is changed.
        m_entry = getSheet().parseEntry(location, 0, 0, 1076887553, m_entry, loc);
        setLocation(m_entry.getFormula());
    }


    public void setLocation(String location) throws F1Exception
    {
        getLock();
        try {
            setLocation(location, getBook().getGroup().getBasicLocaleInfo(536870912));
        }
        finally {
            releaseLock();
        }
    }
    
    public void setLocationLocal(String location) throws F1Exception
    {
        getLock();
        try {
            setLocation(location, getBook().getGroup().getBasicLocaleInfo());
        }
        finally {
            releaseLock();
        }
    }


    public void setLocationType(ELocationType type)
    {
        getLock();
        try {
            // Only recorded here; PivotRangeDefImpl.get reads it to decide whether to insert a
            // sheet.
            m_locationType = type;
        }
        finally {
            releaseLock();
        }    
    }
    
    public void setOptions(PivotRangeOptions options)
    {
        getLock();
        try {
            // The cast means any PivotRangeOptions not implemented by PivotRangeOptionsImpl raises
            // ClassCastException.
            m_options = (PivotRangeOptionsImpl)options;
        }
        finally {
            releaseLock();
        }    
    }

    /**
     * Applies the definition: pass null to create a new pivot range, or an existing one to update
     * it. It returns the range produced by the data source step, which is then configured by the
     * options and invalidated.
     */
    PivotRangeImpl get(PivotRangeImpl pivotRange) throws  
                                     DuplicateNameException,
                                     InvalidArgumentException,
                                     com.f1j.util.InvalidDataException,
                                     F1Exception
    {      
        // Runs before any sheet is inserted or range created, so a throwing check leaves the book
        // unchanged by this call.
        m_dataSourceInfo.check();

        BookImpl bookImpl = getBook();

        if (m_locationType == ELocationType.eNewSheet) {
            // New-sheet mode inserts one sheet at index 0 and anchors at row 2, column 0,
            // replacing any location set earlier.
            bookImpl.insertSheets(0, 1);
            m_locationSheet = (SheetImpl)bookImpl.getSheet(0);
            m_locationCell.setRow(2);
            m_locationCell.setCol(0);
        }
        else {
            CharBuffer name = new CharBuffer(m_options.getName());
            PivotRangeImpl p = m_locationSheet.getPivotRangeImpl(name);
            
            // A name clash on the target sheet renames a pivot range being created to the sheet's
            // default name. It raises DuplicateNameException when the clash is with a different
            // range being updated, and is ignored when the clash is with the updated range itself.
            if (p != null) {
                if (pivotRange == null)
                    m_options.setName(m_locationSheet.getPivotRangeDefaultName(null).toString());
                else if (p != pivotRange)
                    throw new DuplicateNameException(DuplicateNameException.eDuplicatePivotRangeName);
            }
        }

        assert m_locationSheet != null;

        PivotRangeImpl pivotRangeImpl = pivotRange;
        
        // A new PivotRangeImpl is needed when creating, or when the target sheet differs from the
        // range's current sheet. In the move case, the old range's content is copied across and
        // the old range is then killed.
        if (pivotRange == null || m_locationSheet != pivotRange.getSheet()) {
            BookImpl book = (BookImpl)m_locationSheet.getBook();
            pivotRangeImpl = new PivotRangeImpl(book, m_locationSheet);
        
            if (pivotRange != null) {
                pivotRangeImpl.copy(pivotRange, new CopyInfo(m_locationSheet, pivotRange.getSheet()));
                pivotRange.die(true);
            }
            
            pivotRangeImpl.putAnchorsOnSheet();
            m_locationSheet.addPivotRange(pivotRangeImpl);
        }
        assert(m_locationCell.getRow() >= 0 && m_locationCell.getCol() >= 0);
        // Bounds are set to the single anchor cell; the data source step starts from that cell and
        // may return a different range, which is why options go to its result.
        pivotRangeImpl.setBounds(m_locationCell.getRow(), m_locationCell.getCol(),
                             m_locationCell.getRow(), m_locationCell.getCol());
        PivotRangeImpl pivotRangeRet = m_dataSourceInfo.get(pivotRangeImpl);     
        m_options.get(pivotRangeRet);
        pivotRangeRet.invalidate();
        return pivotRangeRet;
    }

    /**
     * Reads a live pivot range into this definition: top-left anchor, its sheet, existing-sheet
     * mode, then source and options; null is ignored.
     */
    void put(PivotRangeImpl pivotRange) 
    {
        if (pivotRange == null)
            return;
        
        TArea area = pivotRange.getBounds();
        m_locationCell.setRow(area.getRow1());
        m_locationCell.setCol(area.getCol1());
        m_locationSheet  = pivotRange.getSheet();
        m_locationType   = ELocationType.eExistingSheet;
        m_dataSourceInfo.put(pivotRange);
        m_options.put(pivotRange);
    }
}
