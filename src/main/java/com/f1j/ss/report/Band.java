package com.f1j.ss.report;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeImpl;
import com.f1j.ss.Anchor;
import com.f1j.ss.AreaAnchorEx;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifWriter;
import com.f1j.ss.Constants;
import com.f1j.ss.DataConflictException;
import com.f1j.ss.Region;
import com.f1j.ss.Resources;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.TCell;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidFileException;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

import java.io.IOException;

/**
 * Represents a cell range for a group in the report range.
 * <p>
 * Bands are backed by an anchor, so any changes made to the position
 * or size of a Band will be reflected in its anchor and vice versa.
 * <p>
 * A band can be non-visible (no size); its anchor is only placed on the
 * sheet while the band is visible.
 */
public class Band extends SharedObj implements Constants
{  
    /**
     * A type of band found in a report range.
     */

    public static class EType extends F1Enum
    {
        /**
         * Constructor for EType
         */
        public EType(int i) { super((short)i); }

        /** The band is a header band. */
        public static final EType EHeader = new EType(0);
        /** The band is a detail band. */
        public static final EType EDetail = new EType(1);
        /** The band is a footer band. */
        public static final EType EFooter = new EType(2);

        /** Returns true if this type represents a header band. */
        public boolean isHeader() { return this == EHeader; }
        /** Returns true if this type represents a footer band. */
        public boolean isFooter() { return this == EFooter; }
        /** Returns true if this type represents a detail band. */
        public boolean isDetail() { return this == EDetail; }
    }
    
    /**
     * Handles lazy resource load for band type strings.
     */
    private class TypeString
    {
        final int       m_typeRscId;
        String          m_typeString;
        
        TypeString(int rscId)
        {
            m_typeRscId = rscId;
        }
        
        public String getTypeString()
        {
            // Loaded from the group's resources on first use, then cached. A null result is
            // fetched again on the next call.
            if(m_typeString == null)
            {
                m_typeString = getStringResource(m_typeRscId);
            }
            return m_typeString;
        }
        
        private String getStringResource(int id)
        {
            return Resources.getResources(m_bandList.getGroup()).getString(id);
        }    
    }
    
    // Resource ids of the header, detail and footer type strings.
    private final TypeString        s_typeStrings[] = {
                                                        new TypeString(1073741939),
                                                        new TypeString(1073741940),
                                                        new TypeString(1073741941) };
    
    private TArea       m_cachedRange = new TArea(0, 0, 0, 0);
    private final LevelNode m_group;
    private final BandList  m_bandList;
    private final AreaAnchorEx m_anchor;
    
    private class BandAnchor extends AreaAnchorEx
    {
        protected BandAnchor(BandAnchor src, CopyInfo cpi)
        {
            super(src, cpi);
        }
        
        private BandAnchor(SheetImpl sht)
        {
            // Row2 and col2 are set below row1 and col1, so a new band has no rows and isVisible()
            // is false.
            this(sht, 0, 0, -1, -1);
        }
        
        private BandAnchor(SheetImpl sht, int row1, int col1, int row2, int col2)
        {
            super(sht, row1, col1, row2, col2, eReportRangeBand, 208);
        }
        
        private BandAnchor(SheetImpl sht, TArea range)
        {
            this(sht, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
        }
        
        
        /**
        * Returns a copy of this anchor in the new workbook ("dstBook")
        *
        * @param cpi specifies the settings for the copy
        * @return copy of this anchor in 'dstBook'
        */
        public Mutable newInstance(CopyInfo cpi)
        {
            // Built as an inner instance of the destination Band, so that Band.this in the copy
            // refers to the copied band, not the source band.
            SheetImpl dstSheet = (SheetImpl)Band.this.getSheet().getDstCopy(cpi);

            return ((Band)Band.this.getDstCopy(cpi)).new BandAnchor(dstSheet, getRow1(), getCol1(), getRow2(), getCol2());
        }
        
        public void copy(Const copy, CopyInfo cpi)
        {
            super.copy(copy, cpi);

        }

        /**
         * Array formulas are not allowed inside a band; always throws.
         * 
         * @param startRow
         * @param startCol
         * @param endRow
         * @param endCol
         * @throws DataConflictException
         */
        public void checkNewArrayFormula(int startRow, int startCol, int endRow, int endCol) throws DataConflictException
        {
            throw new DataConflictException();
        }        

        /**
         * When moving a band, make sure this move
         * is either:
         * 1. An insert or a delete, or ..
         * 2. A move of the entire report range.
         * 
         * If neither of the above is true, throw a data conflict exception.
         * 
         * @throws DataConflictException 
         * @see com.f1j.ss.report.Band.BandAnchor#isMovingEntireRange(int, int, int, int)
         */  
        public void checkMove(Anchor.Params moveParams) throws DataConflictException
        {
            // Insert and delete moves always pass. Any other move passes only if its target covers
            // the whole report range.
            if (moveParams.isInserting() || moveParams.isDeleting())
            {
                // Inserting / Deleting is ok.
            }
            else if (isMovingEntireRange(moveParams.getRow1(), moveParams.getCol1(), moveParams.getRow2(), moveParams.getCol2()))
            {
                // Moving entire range is ok.
            }
            else
            {
                // Not allowed, e.g. "detach only"
                throw new DataConflictException();
            }
        }
        
        /**
         * Checks if a move would move the entire report range.
         * 
         * @param newBandRow1
         * @param newBandCol1
         * @param newBandRow2
         * @param newBandCol2
         * @return True if we're moving the entire range.
         */
        private boolean isMovingEntireRange(int newBandRow1, int newBandCol1, int newBandRow2, int newBandCol2)
        {
            ReportRangeImpl reportRange = m_bandList.getTemplateModel().getReportRangeImpl();
                        
            TArea currentBandRange = reportRange.getRangeDirect();
            TArea newBandRange = new TArea(newBandRow1, newBandCol1, newBandRow2, newBandCol2);
            
            // The move covers the whole current report range, so no band is left behind.
            if (newBandRange.contains(currentBandRange))
            {
                // Whole range being moved, leaving *nothing* behind.
                return true;
            }
            else
            {
                return false;
            }
        }

        
        // Only report when in debug to not slow things down in release mode
        // due to calling toString on every single anchor change notification.
        protected void onChanged()
        {
            // Sits inside the assert, so the string is built only when assertions are enabled.
            assert actrace(new StringBuilder().
                           append("BandAnchor[").
                           append(Band.this.getGroupName()).
                           append(Band.this.isFooter() ? "-F" : "").
                           append("]::onChanged ").
                           append(toString()).
                           toString());

            super.onChanged();
        }

        /**
         * Return an anchor from the cloned book to use as src or dst of a copy.
         * This is to ensure anchors for band are cloned local to the report
         * that is being copied around.
         * 
         * @param info
         * @return A version of this anchor from the cloned report or itself
         */
        public Anchor getClonedAnchor(CopyInfo info)
        {
            // Use undo info as-is.
            if (info.isUndo())
                return this;
            
            // Looks like a copy or dst.
            com.f1j.ss.CopyInfo cpi = (com.f1j.ss.CopyInfo)info;
            assert (cpi.isCopyBetweenSheets());
            
            String reportRangeName = m_bandList.getTemplateModel().getReportRange().getName();
            ReportRange localReport = (ReportRange)cpi.getDstSheet().getDataRangeCollection().find(reportRangeName);
            BandList localBandList = localReport.getTemplateModel().getBandList();
            Band localBand = localBandList.getBand(Band.this.getGroupName(), Band.this.getType());

            return localBand.getAnchor();
        }
    };
    
    /*
     *  protected copy ctors
     */
    protected Band(Band src, CopyInfo cpi)
    {
        super(src, cpi);
        // The group and band list map to their destination copies, while the anchor is cloned so
        // each band owns its own anchor.
        m_group = Helpers.getDstCopy(src.m_group, cpi);
        m_bandList = Helpers.getDstCopy(src.m_bandList, cpi);
        m_anchor = Helpers.clone(src.m_anchor, cpi);
    }

    /**
     * Constructs a band for a particular group.
     * 
     * After construction the band will contain no rows.
     * <p><b> This Class should only by created and maintained by the BandList
     * class. No where else should create a Band. </b>
     * <p>
     * @param group The LevelNode associated with the band.
     */
    Band(LevelNode group, BandList bandList)
    {     
        m_group = group;
        m_bandList = bandList;
        m_anchor = new BandAnchor(getSheet());
    }

    /**
     * Construct a band from the stream
     * Needs to pair up with write().
     */
    Band(LevelNode group, BandList bandList, BifBookReader in) throws InvalidFileException, IOException
    {
        // The read order must match write(): a type int, a name string, then row1, col1, row2,
        // col2. Type and name are read only to skip them, and the group comes from the caller.
        m_bandList = bandList;
        
        // Band type and name.
        in.getInt(); // Type            
        in.readString(); // Name
        
        m_group = group;

        // Output range.
        m_cachedRange.setRow1(in.getInt()); 
        m_cachedRange.setCol1(in.getInt()); 
        m_cachedRange.setRow2(in.getInt()); 
        m_cachedRange.setCol2(in.getInt());

        m_anchor = new BandAnchor(getSheet(), m_cachedRange);
    }
    
    public Mutable sharedNewInstance(CopyInfo info)
    {
        return new Band(this, info);
    }
    
    public void sharedCopy(Const src, CopyInfo cpi)
    {
        Band srcBand = (Band)src;
        // Copy the band's anchor.
        m_anchor.copy(srcBand.m_anchor, cpi);
        super.sharedCopy(src, cpi);
    }

    public int compare(Const pc) 
    {
        // Identity only: 0 for the same instance, 1 otherwise. This is never negative, so it gives
        // no ordering.
        return pc == this ? 0 : 1;
    }

    void restoreRange()
    {
        // Only a non-empty cached range is re-applied. An empty one leaves the anchor as it is.
        if (isVisible(m_cachedRange)) // Empty bands are always "invisible"
            setRange(m_cachedRange);
    }

    void cacheRange()
    {
        m_cachedRange.copy(getRange());
    }

    protected AreaAnchorEx getAnchor()
    {
        return m_anchor;
    }

    /**
     * Returns the number of shadow rows in this band.
     * <p>
     * @return The number of shadow rows in the band.
     */
    public int getRowCount()
    {
        // An invalid range counts as zero rows.
        int nRows = getRange().isInvalid() ? 0 : getRange().getNrRows();
        assert(nRows >= 0);
        return nRows;
    }

    /**
     * Returns the number of columns occupied by this band.
     * <p>
     * @return The number of columns in the band.
     */
    public int getColumnCount()
    {
        int nCols = getRange().getNrCols();
        assert(nCols >= 0);
        return nCols;
    }

    /**
	 * Returns the group that this band belongs to.
	 * <p>
	 * @return The LevelNode that is the parent of this band.
	 */
    public LevelNode getGroup()
    {
        return m_group;
    }

	/**
	 * Returns the name of the group that contains this band.
	 * <p>
	 * @return The name of the group that contains this band.
	 */
    public String getGroupName()
    {
        return m_group.getName().toString();
    }

	/**
	 * Returns the range that this band occupies in the report range.
	 * There are three bands associated with a group: header, detail, and footer.
	 * <p>
	 * @return The range this band occupies in the report range.
	 */
    public final TArea getRange()
    {
        return getAnchor().getRangeDirect();
    }

    public final SheetImpl getSheet()
    {
        return m_bandList.getSheet();
    }
    
	/**
	 * Returns true if this band contains rows.
	 * <p>
	 * @return true if the band contains rows.
	 */
    public boolean hasContent()
    {
        return isVisible();
    }

	/**
	 * Returns true if the specified cell is contained in this band.
	 * <p>
	 * @param cell The cell.
	 * @return true if this band contains the cell.
	 */
    public boolean intersects(TCell cell)
    {
        // A hidden band never matches, whatever coordinates its empty range still holds.
        return isVisible() && getRange().intersects(cell.getRow(), cell.getCol(),
                                                    cell.getRow(), cell.getCol());
    }

	/**
	 * Returns true if the specified cell is contained in this band.
	 * <p>
	 * @param row, column The cell.
	 * @return true if this band contains the cell.
	 */
    public boolean intersects(int row, int col)
    {
        return isVisible() && getRange().intersects(row, col, row, col);
    }

	/**
	 * Returns true if the specified range intersects this band.
	 * <p>
	 * @param row1, col1, row2, col2 The range.
	 * @return true if the range intersects this band.
	 */
	public boolean intersects(int row1, int col1, int row2, int col2)
	{
		return isVisible() && getRange().intersects(row1, col1, row2, col2);
	}

	/**
	 * Returns true if the specified range is contained in this band.
	 * <p>
	 * @param range The range.
	 * @return true if this band contains the range.
	 */
    public boolean contains(Region range)
    {
        return isVisible() && getRange().contains(range);
    }

	/**
	 * Visible means the range is valid and has at least one row and one column.
	 */
	private static boolean isVisible(TArea range)
	{
		return !range.isInvalid()
			&& range.getNrRows() > 0 && range.getNrCols() > 0;
	}
	
	private boolean isAnchorOnSheet()
	{
		return m_anchor.isOnSheet();
	}
	
	/**
	 * Returns true if this band contains rows.
	 * <p>
	 * @return true if this band contains rows.
	 */
	public boolean isVisible()
	{
		return isVisible(getRange());
	}

	public String getTypeString()
	{
		// The enum value indexes the table: 0 for header, 1 for detail, 2 for footer.
		return s_typeStrings[getType().getValue()].getTypeString();
	}

    private EType getType()
    {
        return m_bandList.getType(this);
    }

	public void offset(int rows, int columns)
	{
		// Hidden bands keep their coordinates when other bands are offset.
		if (isVisible())
			getAnchor().offset(rows, columns);
	}

	public void setRange(int row1, int col1, int row2, int col2)
	{
		setRange(new TArea(row1, col1, row2, col2));
	}

	public void setRange(TArea range)
	{
		getAnchor().copy(range);
	}

	public void attachToSheet(boolean allUnit)
	{
		// Inserted only when visible and not already on the sheet, so the anchor is never added
		// twice.
		if (isVisible() && !isAnchorOnSheet())
			getAnchor().insertAnchor(getSheet(), allUnit);
	}

	public void detachFromSheet(boolean allUnit)
	{
		if (isAnchorOnSheet())
			getAnchor().deleteAnchor(getSheet(), allUnit);
	}
	
    /**
     * Sets if the band is visible or not.
     * @param isVisible Specifies if the band is visible
     */ 
    public void setVisible(boolean isVisible) throws F1Exception
    {
        // Acts only on a change of state. Showing sets one row and hiding removes all rows, so an
        // already visible band keeps its row count.
        if (isVisible != isVisible())
        {
            setRowCount( isVisible ? 1 : 0 );
        }
    }
    
    /**
     * Sets the number of rows that the band spans.
     * A value of <code>0</code> is valid and corresponds to none of the rows in the template
     * being constrained by the band.
     * @param nRows Is positive or zero.
     */
    public void setRowCount(int nRows) throws F1Exception
    {
        assert(nRows >= 0);
        
        TemplateModel template = getBandList().getTemplateModel();
        // The flag stays set for the whole resize and is cleared in finally, even if appending or
        // deleting throws.
        template.setIsMovingGroup(true);
        try {
	        int prevCount = getRowCount();
	        if (nRows != prevCount) 
	    	{
	            if (nRows > prevCount)
	            {
					appendRows(nRows - prevCount);
	            }
	            else
	            {
	    			deleteRows(prevCount - nRows);
	            }
	    		// Listeners are notified only when the row count actually changed.
	    		template.getBook().notifyReportRangeChanged(template.getReportRange());
	    	}
        } finally { 
            template.setIsMovingGroup(false);
         }        
    }
    
    /**
     * Append N rows below the bottom of the band.
     * 
     * @throws F1Exception
     */
	void appendRows(int nRows) throws F1Exception
	{
		assert(nRows >= 0);
		// A zero or negative count is a no-op when assertions are disabled.
		if (nRows <= 0)
			return;

		try
		{
			SheetImpl sht = getSheet();
            Band prevVisibleBand = m_bandList.getPreviousVisibleBand(this);
            Band nextVisibleBand = m_bandList.getNextVisibleBand(this);
            boolean isVisstble = isVisible();
            // All band ranges are cached and every band anchor is removed from the sheet before
            // the sheet is edited. This keeps the appendRange and clear calls below from dragging
            // the anchors. The finally block re-caches the ranges after the edit.
            m_bandList.cacheRanges();
            m_bandList.detachFromSheet();
            
            TArea rptRng;
            int newBandRow1;
            // Chooses where the new rows start. A visible band grows below its own bottom row. A
            // hidden band takes the top row of the next visible band, pushing that band down, or
            // else goes below the previous visible band, or else at the top of the report range.
            // The column span comes from the same range.
            if (isVisstble)
            {
                rptRng = getRange();
                newBandRow1 = rptRng.getRow2() + 1;
            }
            else if (nextVisibleBand != null)
            {
                rptRng = nextVisibleBand.getRange();
                newBandRow1 = rptRng.getRow1();
            }
            else if (prevVisibleBand != null)
            {
                rptRng = prevVisibleBand.getRange();
                newBandRow1 = rptRng.getRow2() + 1;
            }
            else
            {
                rptRng = m_bandList.getTemplateModel().getReportRange().getRange();
                newBandRow1 = rptRng.getRow1();
            }
            
            // For example, starting at row 10 with nRows 3 gives rows 10..12.
            int newBandRow2 = newBandRow1 + nRows - 1;
            int col1 = rptRng.getCol1();
            int col2 = rptRng.getCol2();
            short flags = (short)((isVisstble ? 32 : (prevVisibleBand == null ? 16 : 0)) | 0x40); 
            try
            {
                DataRangeImpl.appendRange(sht, newBandRow1, col1, newBandRow2, col2,
                        2, flags, true);
            }
            catch (DataConflictException e)
            {
                // We shouldn't get here, but just in case then we check to see if there is a different range that we need to append to.
                checkDataRangeRowOverlap(newBandRow1 - 1, false /*anyRow*/);
                // Retried only after checkDataRangeRowOverlap has found no other data range
                // covering the row above and reaching below it. Otherwise a placement collision is
                // thrown instead.
                DataRangeImpl.appendRange(sht, newBandRow1, col1, newBandRow2, col2,
                        3, flags, true);
            }

			sht.clear(newBandRow1, col1, newBandRow2, col2, false,
                      (short)0, (short)3, false);
            // A visible band keeps its top row and grows, so rows 5..7 plus 2 rows become 5..9. A
            // hidden band starts at the new rows.
            int row1 = isVisstble ? rptRng.getRow1() : newBandRow1;
			setRange(row1, rptRng.getCol1(), newBandRow2, rptRng.getCol2());
            
            // Move all bands below by the number of rows we are inserting
            if (nextVisibleBand != null)
                m_bandList.offset( nextVisibleBand, nRows, 0);
		}
		finally
		{
            // Re-cache the band ranges and update the report range.
			m_bandList.cacheRanges();
        	m_bandList.getTemplateModel().getReportRange().update();
		}
	}
    
    /**
     * Utility to check for a overlap between the row and any other data range.
     * This is used when appending or deleting band rows fails.
     * 
     * @param row
     * @param anyRow
     * @throws com.f1j.data.DataConflictException
     */
    private void checkDataRangeRowOverlap(int row, boolean anyRow) throws com.f1j.data.DataConflictException
    {
        // Spans the whole row, from column 0 through 32767.
        TArea rowRange = new TArea(row,0,row,32767);
        DataRange reportRange = m_bandList.getTemplateModel().getReportRange();
        DataRange[] dataRanges = reportRange.getSheet().getDataRangeCollection().get();
        for(int i = 0; i < dataRanges.length; ++i)
        {
            DataRange dataRange = dataRanges[i];
            
            // The report range itself always spans the band, so it is skipped.
            if (dataRange == reportRange)
                continue;

            TArea r = dataRange.getRange();
            // With anyRow set, any range touching the row collides. Without it, only ranges that
            // also extend below the row collide.
            if (r.intersects(rowRange) && (anyRow || r.getRow2() > row))  
            {
                throw new com.f1j.data.DataConflictException(com.f1j.data.DataConflictException.ePlacementCollision);
            }
        }
    }
    
	void deleteRows(int nRows) throws F1Exception
	{
		assert(nRows >= 0);
		// The count is clamped to the band's rows. A hidden band, or a zero count, returns before
		// any anchor is detached.
		if (nRows > getRowCount()) nRows = getRowCount();
		if (nRows <= 0) return;
        
        m_bandList.detachFromSheet(); 
        
        try
		{
            SheetImpl sheet = getSheet();
            TArea range = getRange();                                   
            int currentRow = range.getRow2();
            int col1 = range.getCol1();
            int col2 = range.getCol2();
            
            // Delete rows that are part of band.
            try
            {
                // Shifts the cells from the row after the band's bottom row down to the last row
                // up by nRows, within the band's columns only. The band's last nRows rows are
                // overwritten. For example, a band on rows 5..9 losing 2 rows has rows 10 onward
                // moved to 8 onward.
                sheet.prepareForMove(currentRow + 1, col1, 1073741823, col2, -nRows, 0, false, true, true, false, 1);
                sheet.finishMove(); 
            }
            catch (DataConflictException e)
            {
                // We shouldn't get here, but just in case then we check to see if there is a different range that we need to move stuff on.
                checkDataRangeRowOverlap(currentRow, true /*anyRow*/);
                
                // Move the entire rows instead.
                sheet.prepareForMove(currentRow + 1, 0, 1073741823, 32767, -nRows, 0, false, true, true, false, 1);
                sheet.finishMove(); 
            }
            
            // The band is hidden only when every one of its rows was deleted.
            if (nRows == range.getNrRows())
                hide();
            else
                setRange(range.getRow1(), col1, currentRow - nRows, col2);

            // Move all bands below by the number of rows we are deleting
            Band nextVisibleBand = m_bandList.getNextVisibleBand(this);
            if (nextVisibleBand != null)
                m_bandList.offset( nextVisibleBand, -nRows, 0);
		}
		finally
		{
            // Re-cache the band ranges and update the report range.
			m_bandList.cacheRanges();
        	m_bandList.getTemplateModel().getReportRange().update();
		}
        
	}
    
    /**
     * Writes m_cachedRange rather than the live anchor range, so cacheRange must run first for the
     * saved band to match the sheet. Type and name are written as 0 and "" to keep the layout that
     * the stream constructor skips.
     */
    void write(BifWriter out) throws Exception
    {
        // Band type and name.
        out.putInt(0);
        out.writeString("");

        // Output range.
        out.putInt(m_cachedRange.getRow1());
        out.putInt(m_cachedRange.getCol1());
        out.putInt(m_cachedRange.getRow2());
        out.putInt(m_cachedRange.getCol2());
    }

    public boolean visit(CellVisitor visitor)
    {
        if (!isVisible())
            return true;
        
        TemplateModel template = getBandList().getTemplateModel();
        // Design mode visits the template sheet, and any other mode visits the caching sheet.
        SheetImpl sht = template.isDesignMode() ? 
                getSheet() : template.getCachingSheet();
        return new CellIterator(sht, getRange()).visit(visitor);
    }
    
    public boolean isFooter()
    {
        return getType() == EType.EFooter;
    }
    
    private void hide()
    {
        TArea range = getRange();
       // Makes the range empty by setting row2 = row1 - 1 and col2 = col1 - 1, while keeping the
       // top-left corner. For example, rows 5..9 become row1 5 and row2 4.
       setRange(range.getRow1(), range.getCol1(), range.getRow1() - 1, range.getCol1() - 1);
    }
    
    /**
     * Checks if this band's group has the given name.
     * @param groupName The group name to check.
     * @return <code>true</code> if this band's group has the given name.
     */
    public boolean isGroupNameEqual(String groupName)
    {
        // The name is compared case-insensitively, and null never matches.
        return groupName != null && getGroup().getName().equalsIgnoreCase(groupName);
    }
    
    /**
     * Returns the band list that contains this band.
     * @return the band list.
     */
    public BandList getBandList()
    {
        return m_bandList;
    }
    
    /**
     * Checks if the band is over any part of a set of cells over a row or column boundary.
     *
     * @param cells The set of cells (same dimension as we're inserting)
     * @return <code>true</code> if cells overlap or intersect any part of the band but are not contained
     * entirely by the band.
     */
    public boolean isOverAnyBoundary(TAreaConst cells)
    {
        // if the band does not intersect the cells, do nothing.
        if (!intersects(cells.getRow1(), cells.getCol1(), cells.getRow2(), cells.getCol2()))
            return false;

        // otherwise make sure the band completely contains the cells
        return !(getRange().contains(cells));
    }
    
}  // class Band
