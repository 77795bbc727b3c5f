/*
 * Binds a query's results to a rectangular area of a sheet and writes them into cells, growing and
 * shrinking the area to fit each run. When a query opens, onBeforeOpen registers a result adapter
 * chosen from the formatting mode and the XSLT document; that adapter drives startRange, then
 * startRow, startCell, the setCell or setFormula variants and endCell for each cell, then endRow,
 * and finally endRange. The inner DataRangeSizerator keeps the write cursor and the area already
 * reserved on the sheet; it inserts space through appendRange and trims unused space in compact.
 * Cell formats are combined from range, row and cell levels and cached. Defined names and
 * collapsed outline states are collected during the run and applied in endRange. Settings persist
 * as a flag word written by writeRange and read back by the BIF constructor, and a DataRangeAnchor
 * ties the area to sheet edits.
 */
package com.f1j.data;

import com.f1j.data.adapter.BasicRangeAdapter;
import com.f1j.data.adapter.DrmlProcessor;
import com.f1j.data.adapter.Rsml900Generator;
import com.f1j.data.adapter.Rsml901Generator;
import com.f1j.data.adapter.Rsml930Generator;
import com.f1j.data.adapter.RsmlGenerator;
import com.f1j.data.adapter.Transformer;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.GroupingModelInfoImpl;
import com.f1j.data.query.GroupingModelInfoModifier;
import com.f1j.data.query.QueryContext;
import com.f1j.data.query.QueryListener;
import com.f1j.data.query.SortingModelInfo;
import com.f1j.data.query.SortingModelInfoImpl;
import com.f1j.data.query.SortingModelInfoModifier;
import com.f1j.data.query.TextListener;
import com.f1j.data.query.TextSource;
import com.f1j.data.query.UnsupportedListenerException;
import com.f1j.data.source.Source;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.paint.AlignFormat;
import com.f1j.ss.Anchor;
import com.f1j.ss.AreaAnchorEx;
import com.f1j.ss.Bif;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CalcValue;
import com.f1j.ss.Cell;
import com.f1j.ss.ConditionalFormat;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.ss.RangeRef;
import com.f1j.ss.Region;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.styles.Format;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidFileException;
import com.f1j.util.ListenerMediator;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.SharedObj;
import com.f1j.util.StringArray;

import java.io.IOException;
import java.io.OutputStream;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds one data range: its anchor, its settings, the three levels of cell formatting and the
 * sizerator cursor. As a QueryListener it receives query open and close events. As the target of
 * the result adapters it receives the
 * startRange/startRow/startCell/setCell/endCell/endRow/endRange calls, which must arrive in that
 * nesting order because each step relies on the cursor state left by the previous one.
 */
public class DataRangeImpl extends SharedObj
	implements DataRange, com.f1j.ss.Constants, QueryListener, XML2Format.FormatDestination
{
	// ********************************************************************************************************************
	// 
	// Inner classes
	// 
	// ********************************************************************************************************************
	
	public static final short CREATE_ON_NEW_SHEET = 0x0002;
	/**
	 * Values for setNewSheet; this class only stores, copies and returns the chosen value and does
	 * not act on it itself.
	 */
	public static final short CREATE_ON_CURRENT_SHEET = 0x0001;
	public static final short CREATE_NO_ACTION = 0x0000;
	
	/**
	 * Cache format for efficient formatting.
	 */
	private class CacheFormat
	{
		/**
		 * Key of the cache entry, matched by value against the combined format that
		 * applyCellFormatting is about to apply.
		 */
		private final CellFormat m_cellFormat;
		/**
		 * Spreadsheet format that the key produced on the first cell it was applied to;
		 * findSSFormat returns it so later cells can take it with setFormat instead of applying
		 * the CellFormat again.
		 */
		private Format m_ssFormat;

		private CacheFormat(CellFormat cellFormat, Format ssFormat)
		{
			m_cellFormat = cellFormat;
			m_ssFormat = ssFormat;
		}

		/**
		 * An overload taking a CellFormat, not an override of Object.equals; findSSFormat calls it
		 * to compare by the CellFormat's own equals.
		 */
		private boolean equals(CellFormat cellFormat)
		{
			return cellFormat.equals(m_cellFormat);
		}

		Format getSSFormat()
		{
			return m_ssFormat;
		}

		/**
		 * Calls hitIndexer on the cached spreadsheet format; an entry that holds no format is
		 * passed over.
		 */
		void setUsed()
		{
			if (m_ssFormat != null)
				m_ssFormat.hitIndexer();
		}
	}

	/**
	 * Sizerator that represent data range.
	 */
	public class DataRangeSizerator extends Obj
	{
		/**
		 * Area already reserved on the sheet, which can include spare rows inserted ahead of need;
		 * compact asserts that it shares its top-left corner with m_range and then shrinks it to
		 * m_range.
		 */
		private TArea m_allocatedRange = new TArea(-1,-1);
		/**
		 * Area actually written in this run; the cursor is expressed as row and column offsets
		 * from its top-left cell.
		 */
		private TArea m_range = new TArea(-1,-1);
		/**
		 * Number of rows between m_range's top row and the current row; 0 while on the first row,
		 * which is the header when field names are included.
		 */
		private int m_rowOffset;
		/**
		 * Columns between m_range's left column and the first column of the current cell.
		 */
		private int m_columnOffset;
		/**
		 * Extra columns taken by the last cell beyond its first (span minus one);
		 * getNextEmptyCellColumn adds it to m_columnOffset lazily, so getCurrentColumn keeps
		 * pointing at the span's first column until then.
		 */
		private int m_columnAdvance;
		/**
		 * True until the first final newRow; while true the next row is the top row itself instead
		 * of the row below the current one.
		 */
		private boolean m_bFirstRow = true;
		/**
		 * True until the first cell of the current row is claimed; while true that cell goes into
		 * the current column rather than the next one.
		 */
		private boolean m_bFirstColumn = true;

		/**
		 * Fields are filled afterwards by copy, which the Obj copy machinery calls.
		 */
		protected DataRangeSizerator( DataRangeSizerator sizerator, CopyInfo copyInfo )
		{
			super(sizerator, copyInfo);
		}
		
		/**
		 * Constructor for data range sizerator.
		 * Used to help grow the data range.
		 * @param topRow Row number of the top left cell of the data range.
		 * @param leftColumn Column number of the top left cell of the data range.
		 * @param bottomRow Row number of the bottom right cell of the data range.
		 * @param rightColumn Column number of the bottom right cell of the data range.
		 */
		public DataRangeSizerator(int topRow, int leftColumn, int bottomRow, int rightColumn)
		{
			// A fresh sizerator counts the whole requested area as already reserved, so writing
			// inside it never inserts sheet cells.
			m_range.set(topRow, leftColumn, bottomRow, rightColumn);
			m_allocatedRange.copy(m_range);
		}

		public Mutable newInstance( CopyInfo copyInfo )
		{
			// The clone is built as an inner object of the destination copy of the outer range, so
			// its sheet and settings refer to the copied DataRangeImpl rather than the source.
			return ( ((DataRangeImpl)DataRangeImpl.this.getDstCopy(copyInfo)).new DataRangeSizerator(this, copyInfo) );
		}
		
		public void copy( Const c, CopyInfo copyInfo )
		{
			DataRangeSizerator srcDataRangeSizerator = (DataRangeSizerator)c;
			
			m_allocatedRange.copy(srcDataRangeSizerator.m_allocatedRange);
			m_range.copy(srcDataRangeSizerator.m_range);
			m_rowOffset = srcDataRangeSizerator.m_rowOffset;
			m_columnOffset = srcDataRangeSizerator.m_columnOffset;
			m_columnAdvance = srcDataRangeSizerator.m_columnAdvance;
			m_bFirstRow = srcDataRangeSizerator.m_bFirstRow;
			m_bFirstColumn = srcDataRangeSizerator.m_bFirstColumn;
		
			super.copy(c, copyInfo);
		}
		
		/**
		 * Get current row.
		 * @return Current row.
		 */
		public int getCurrentRow()
		{
			return (m_range.getRow1() + m_rowOffset);
		}

		/**
		 * Get current column.
		 * @return Current column.
		 */
		public int getCurrentColumn()
		{
			return (m_range.getCol1() + m_columnOffset);
		}

		/**
		 * Check if specified row is currently allocated in the spreadsheet.
		 * @param currentRow  Row to check.
		 * @return <code> True </code> if row is allocated, 
		 * <code> False </code> otherwise.
		 */
		private boolean isRowAllocated(int currentRow)
		{
			// Only the range's own column span is tested on that row; for example with m_range
			// columns 2..5 and reserved rows 10..73, row 74 is not allocated and newRow has to
			// reserve more.
			TArea range = m_range;

			return m_allocatedRange.contains(currentRow, range.getCol1(),
				currentRow, range.getCol2());
		}

		/**
		 * Check if a range of cells starting from (currentRow, col) is
		 * currently allocated in the spreadsheet.
		 * @param col
		 * @param nrCols
		 * @return <code> True </code> if range is allocated,
		 * <code> False </code> otherwise.
		 */
		private boolean areCellsAllocated(int col, int nrCols)
		{
			// Checks the span col..col+nrCols-1 on the current row only; since the reservation is
			// a rectangle, a miss means columns must be added across every reserved row.
			int row = getCurrentRow();

			return m_allocatedRange.contains(row, col, row, col+nrCols-1);
		}

		private void clearRowOutlines(int r1, int r2) throws F1Exception
		{
			// Outline levels are reset for the whole span in one call and then each row is
			// uncollapsed one by one, so rows reused from an earlier run or freshly inserted start
			// with no grouping.
			m_sheetImpl.setRowOutlineLevel(r1, r2, 0, false);

			for (int row = r1; row <= r2; ++row)
				m_sheetImpl.setRowOutlineCollapsed(row, false);
		}

		private void clearColumnOutlines(int c1, int c2) throws F1Exception
		{
			m_sheetImpl.setColOutlineLevel(c1, c2, 0, false);

			for (int col = c1; col <= c2; ++col)
				m_sheetImpl.setColOutlineCollapsed(col, false);
			
		}

		/**
		 * Remove excess rows and columns that were allocated but not used
		 * because the size of the table changed.
		 * @throws F1Exception
		 */
		public void compact() throws F1Exception
		{
			// Trims the reservation down to what was written; called by endRange once the data is
			// complete, so no further rows or cells may be added afterwards in this run.
			final boolean bEmpty = isEmpty();
			
			assert (m_range.getCol1() == m_allocatedRange.getCol1()) && (m_range.getRow1() == m_allocatedRange.getRow1());
			assert !bEmpty || !m_includeFieldNames || m_range.getNrRows() == 1;
			
			// An empty result without a header row keeps just the top row, so the area never
			// collapses to zero rows; for example rows 5..9 become 5..5.
			if (bEmpty && !m_includeFieldNames)
				m_range.set(m_range.getRow1(), m_range.getCol1(), m_range.getRow1(), m_range.getCol2());
			
			// Unused columns to the right are removed first, over the full reserved height; in
			// insert mode 1 the cells beyond them shift left, in the other modes they are only
			// cleared.
			if (m_range.getCol2() < m_allocatedRange.getCol2())
			{
				// clear unused col outlines from first unused col to right border
				clearColumnOutlines(m_range.getCol2() + 1, m_allocatedRange.getCol2());

				deleteRange(m_range.getRow1(), m_range.getCol2() + 1, 
					m_allocatedRange.getRow2(), m_allocatedRange.getCol2(), (m_insertMode == 1), (short) 1);
			}

			// Spare rows below the last written row are removed next, widened by the depth of
			// adjacent fill-down formula columns so those columns shrink together with the data;
			// mode 1 shifts the range's columns up, mode 2 shifts whole rows up, mode 3 only
			// clears.
			if (m_range.getRow2() < m_allocatedRange.getRow2())
			{
				// clear unused row outline levels from first unused row to bottom border
				clearRowOutlines(m_range.getRow2() + 1, m_allocatedRange.getRow2());

				deleteRange(m_range.getRow2() + 1, m_range.getCol1(),
					m_allocatedRange.getRow2(),
					m_range.getCol2() + m_depthOfFormulasAdjacentToRange,
					(m_insertMode == 2) || 
					(m_insertMode == 1), 
					(m_insertMode == 2) ? (short) 3
					                    : (short) 2);
			}

			// After trimming, the reservation equals the written area, so the next run starts from
			// a tight rectangle.
			m_allocatedRange.copy(m_range);
		}
		
		/**
		 * Each pass of newRow(false) makes sure the next row is reserved and clears its outline,
		 * without moving the cursor or changing m_range.
		 */
		public void allocate(int numRows) throws F1Exception
		{
			while (--numRows >= 0)
				newRow(false);
		}
		
		/**
		 * Move to next row.
		 * @throws F1Exception
		 */
		public void newRow() throws F1Exception
		{
			newRow(true);
		}
		
		private void newRow(boolean bFinalPass) throws InvalidArgumentException, F1Exception
		{
			// The first call targets the top row itself; every later call targets the row below
			// the current one.
			int nNextRow = m_bFirstRow ? getCurrentRow() : getCurrentRow() + 1;

			// Growth path: the reserve is the current reserved height clamped to 64..8192 rows, so
			// the reservation roughly doubles each time; for example 1 reserved row gains 64 to
			// make 65, the next growth adds 65 to make 130, and from 8192 rows on each step adds
			// 8192.
			if (!isRowAllocated(nNextRow))
			{
				// Not enough storage space. We need to reserve additional rows.
				int nLeftCol = m_range.getCol1();
				int nRightCol = m_range.getCol2()+m_depthOfFormulasAdjacentToRange;

				// Insert mode 3 never shifts the sheet: it only checks the row for locking and
				// leaves the reservation unchanged, so data is written into the existing cells
				// below.
				if (m_insertMode == 3)
				{
					// Just checks locking
					m_sheetImpl.checkLocked(nNextRow, nLeftCol, nNextRow, nRightCol, (short) 6);
				}
				else
				{
					// Determine number of rows currently allocated
					int nNumRows = m_allocatedRange.getNrRows();

					// leave room for 64 more rows.  this will increase until it
					// reaches 8192
					if(nNumRows < 64)
						nNumRows = 64;
					else if(nNumRows > 8192)
						nNumRows = 8192;

					int nDirection;

					// Mode 1 shifts only the range's columns (plus adjacent formula columns)
					// downward; the other modes shift whole rows, which also moves cells outside
					// those columns.
					if(m_insertMode == 1)
						nDirection = 2;
					else
						nDirection = 3;

					// Now reserve the space
					appendRange(nNextRow, nLeftCol, nNextRow+nNumRows-1, nRightCol, 
						nDirection, (short) 32);

					// Get rid of existing Conditional Formats and Hyperlinks
					TArea tEndArea = new TArea(nNextRow, nLeftCol, nNextRow+nNumRows-1, nRightCol);
					
					// Conditional formats and hyperlinks covering the newly reserved rows are
					// removed so they do not apply to the data about to be written there.
					m_sheetImpl.removeConditionalFormats(tEndArea);
					m_sheetImpl.removeHyperlinks(true, tEndArea);

					// Remember the new stand-in cells
					m_allocatedRange.setRow2(m_allocatedRange.getRow2() + nNumRows);
				}

			}

			// Runs on every pass, including allocate's, so the target row never keeps an outline
			// level from earlier content.
			clearRowOutlines(nNextRow, nNextRow);

			// Only the final pass moves the cursor; allocate stops before this point.
			if (bFinalPass)
			{
				// On the first row the width is reset to one column and newCells widens it as
				// cells arrive, so after the run m_range is as wide as the widest row.
				if(m_bFirstRow)
					m_range.setCol2(m_range.getCol1());

				if(!m_bFirstRow)
					m_rowOffset++;

				// The bottom edge follows the cursor, and the column state restarts so the next
				// newCells claims the left column.
				m_range.setRow2(getCurrentRow());
				m_bFirstRow = false;
				m_columnOffset = 0;
				m_columnAdvance = 0;
				m_bFirstColumn = true;
			}
		}

		/**
		 * Claims numCells adjacent columns on the current row starting at the first empty column,
		 * widening the reservation to the right across all reserved rows when they do not fit.
		 */
		public void newCells(int numCells) throws  InvalidArgumentException, F1Exception
		{
			// This call also folds the previous cell's pending span into m_columnOffset, so the
			// result lies after all columns that cell used.
			int firstEmptyColumn = getNextEmptyCellColumn();

			if (!areCellsAllocated(firstEmptyColumn, numCells))
			{
				// add new reserve cells, we are accessing a set of cells outside the allocated range

				int leftColumn = m_allocatedRange.getCol2() + 1;
				// getCurrentColumn already includes the folded span; the first cell of a row
				// occupies the current column itself, hence the minus one. Example: left column 2,
				// previous cell at column 3, two new cells: 3 + 2 - 0 = 5, covering columns 4..5.
				int rightColumn = getCurrentColumn() + numCells - (m_bFirstColumn ? 1 : 0);
				int topRow = m_allocatedRange.getRow1();
				int bottomRow = m_allocatedRange.getRow2();

				// As in newRow, mode 3 only checks locking and never inserts columns.
				if (m_insertMode == 3)
				{
					m_sheetImpl.checkLocked(topRow, leftColumn, bottomRow, rightColumn, (short) 6);
				}
				else
				{
					// Cells to the right of the new columns are shifted further right across every
					// reserved row.
					appendRange(topRow, leftColumn, bottomRow, rightColumn, 1, (short) 32);

					// The new columns get a freshly initialised temporary format with the General
					// value format, applied over the whole reserved height.
					CellFormat cellFormat = getTempCellFormat();

					try
					{
						cellFormat.setValueFormat("General");
					}
					catch (F1Exception ssException)
					{
						// The failure is only reported when assertions are on; the format is still
						// applied afterwards.
						assert dumpDebugInfo(ssException, "This should never happen.");
					}
					cellFormat.setCellFormats(m_sheetImpl, topRow, leftColumn, bottomRow, rightColumn);
					m_allocatedRange.setCol2(rightColumn);
				}
			}

			// The first cell of a row stays at offset 0; each later cell moves one column, and any
			// extra span columns are added on the next getNextEmptyCellColumn call.
			if (!m_bFirstColumn)
				++m_columnOffset;

			m_bFirstColumn = false;
			// Example: a cell spanning 3 columns sets the advance to 2 and widens m_range to at
			// least the current column plus 2.
			m_columnAdvance = numCells - 1;
			m_range.setCol2(Math.max(m_range.getCol2(), getCurrentColumn()+m_columnAdvance));
		}

		/**
		 * Puts the cursor back on the anchor's top-left cell and counts the whole anchor area as
		 * reserved; startRange calls it, and so does the range whenever the anchor changes outside
		 * its own growth.
		 */
		public void reset()
		{
			// Set row/col to upper left cell of inventory range
			m_range.copy(getAnchor().getRangeDirect());
			m_allocatedRange.copy(m_range);
			m_bFirstRow = true;
			m_bFirstColumn = true;
			m_rowOffset = 0;
			m_columnOffset = 0;
			m_columnAdvance = 0;
		}

		public void checkLocked(short subtypeAction) throws com.f1j.util.AccessDeniedException, com.f1j.ss.DataConflictException
		{
			m_sheetImpl.checkLocked(m_range.getRow1(), m_range.getCol1(),  
				m_range.getRow2(), m_range.getCol2(), subtypeAction);
		}

		/**
		 * True while on the top row, which is the header row when field names are included.
		 */
		public boolean isFirstRow()
		{
			return (m_rowOffset == 0);
		}
		
		/**
		 * With a header row the first data row is at offset 1; without one it is the top row.
		 */
		public boolean isFirstDataRow()
		{
			return m_includeFieldNames ? m_rowOffset == 1 : isFirstRow();
		}
		
		/**
		 * One-based data row number used for the row-number column; with a header the header sits
		 * at offset 0, so the offset itself is the data row number.
		 */
		public int getCurrentDataRowNumber()
		{
			return m_rowOffset + (m_includeFieldNames ? 0 : 1);
		}
		
		public SheetImpl getSheet()
		{
			return m_sheetImpl;
		}
		
		/**
		 * Compares the current column with m_range's right edge, which holds the widest row seen
		 * so far; endRow uses it to decide whether trailing blank cells need formatting.
		 */
		public boolean isRowFull()
		{
			return (getCurrentColumn() == m_range.getCol2());
		}
		
		/**
		 * Judged by offsets alone: the cursor is still on the first row, or on the first row after
		 * the header, and still in that row's first column.
		 */
		public boolean isEmpty()
		{
			return ( (m_columnOffset == 0) && 
				( m_rowOffset == 0 || (m_rowOffset == 1 && m_includeFieldNames) ) );
		}
		
		/**
		 * Top row plus one when a header row is included.
		 */
		public int getFirstDataRow()
		{
			return m_range.getRow1() + (m_includeFieldNames ? 1 : 0);
		}
		
		/**
		 * Returns a clone, so callers cannot change the sizerator's area through the result.
		 */
		public TArea getRange()
		{
			return (TArea)m_range.clone(m_bookImpl.getNullCopyInfo());
		}
		
		public TArea getAllocatedRange()
		{
			return (TArea)m_allocatedRange.clone(m_bookImpl.getNullCopyInfo());
		}

		/**
		 * Move the data range to a new position on the sheet.  Any
		 * data that is in the old position will be moved.
		 * @param newRow
		 * @param newCol
		 * @throws F1Exception
		 */
		public void move(int newRow, int newCol) throws F1Exception
		{
			// Moves the written cells so the top-left lands on (newRow, newCol) while keeping the
			// size; for example rows 3..7 and columns 2..4 moved to (10, 5) become rows 10..14 and
			// columns 5..7.
			final TArea tRangeRect = m_range;

			final int nTopRow = tRangeRect.getRow1();
			final int nLeftCol = tRangeRect.getCol1();
			final int nBotRow = tRangeRect.getRow2();
			final int nRightCol = tRangeRect.getCol2();
			final int nWidth = nRightCol - nLeftCol;
			final int nHeight = nBotRow - nTopRow;

			// The sheet lock is held across the cell move and the anchor update and released in
			// finally even if the move throws.
			m_sheetImpl.getLock();

			try
			{
				DataRangeImpl.this.setModified();

				if(newRow != nTopRow || newCol != nLeftCol)
				{
					m_sheetImpl.move(
						nTopRow, 
						nLeftCol, 
						nBotRow, 
						nRightCol, 
						newRow - nTopRow, 
						newCol - nLeftCol, 
						false,
						false,
						true,
						false,
						0);

					m_range.set(newRow, newCol, newRow + nHeight, newCol + nWidth);
				}

				// The anchor is set even when nothing moved, so afterwards it always equals
				// m_range.
				setRange(m_range);
				
			}
			finally
			{
				m_sheetImpl.releaseLock();
			}
		}
		
		public void move(int topRow, int leftCol, int bottomRow, int rightCol) throws F1Exception
		{
			m_sheetImpl.getLock();

			try
			{
				DataRangeImpl.this.setModified();
				
				final TArea tRangeRect = m_range;
				final int nTopRow = tRangeRect.getRow1();
				final int nLeftCol = tRangeRect.getCol1();
				final int nBotRow = tRangeRect.getRow2();
				final int nRightCol = tRangeRect.getCol2();

				// Cells are shifted by the change of the top-left only, while the new bottom-right
				// is taken as given; when only the bottom or right edge differs, the move runs
				// with zero offsets and the recorded size changes.
				if( topRow != nTopRow || leftCol != nLeftCol || bottomRow != nBotRow || rightCol != nRightCol )
				{
					m_sheetImpl.move(
						nTopRow, 
						nLeftCol, 
						nBotRow, 
						nRightCol, 
						topRow - nTopRow, 
						leftCol - nLeftCol, 
						false,
						false,
						true,
						false,
						0);
						
					m_range.set(topRow, leftCol, bottomRow, rightCol);
				}
				
				setRange(m_range);
			}
			finally
			{
				m_sheetImpl.releaseLock();
			}
		}

		/**
		 * Has a side effect: it adds the pending span to m_columnOffset and zeroes it, so
		 * getCurrentColumn then points at the last column of the previous cell. It returns that
		 * column plus one, or the current column itself when the row has no cell yet.
		 */
		public int getNextEmptyCellColumn()
		{
			m_columnOffset += m_columnAdvance;
			m_columnAdvance = 0;

			return m_bFirstColumn ? getCurrentColumn() : getCurrentColumn() + 1;
		}
	}

	/**
	 * Defers setting the collapsed state of rows and columns until the
	 * range has reached its final size; the cache is applied at the end
	 * of the range.
	 */
	public class RCCache extends SharedObj
	{
		/**
		 * Entries for rows and columns, each vector kept in ascending index order by findOrCreate.
		 */
		Vector m_rowCache;
		Vector m_colCache;
		
		protected RCCache( RCCache rcCache, CopyInfo copyInfo )
		{
			super(rcCache, copyInfo);
		}
		
		public RCCache()
		{
			m_rowCache = new Vector();
			m_colCache = new Vector();
		}

		public class RCInfo extends Obj
		{
			int m_rc;
			boolean m_collapsed;
			
			public RCInfo()
			{
			}
			
			protected RCInfo( RCInfo rcInfo, CopyInfo copyInfo )
			{
				super(rcInfo, copyInfo);
			}
			
			public Mutable newInstance( CopyInfo copyInfo )
			{
				// Built as an inner object of the destination copy of the cache, like the other
				// inner clones.
				return ( ((RCCache)RCCache.this.getDstCopy(copyInfo)).new RCInfo(this, copyInfo) );
			}
			
			public void copy( Const c, CopyInfo copyInfo )
			{
				RCInfo srcRCInfo = (RCInfo)c;

				m_rc = srcRCInfo.m_rc;
				m_collapsed = srcRCInfo.m_collapsed;
				
				super.copy(c, copyInfo);
			}
		}
		
		public Mutable sharedNewInstance( CopyInfo copyInfo )
		{
			return ( ((DataRangeImpl)DataRangeImpl.this.getDstCopy(copyInfo)).new RCCache(this, copyInfo) );
		}
		
		public void sharedCopy( Const c, CopyInfo copyInfo )
		{
			RCCache srcRCCache = (RCCache)c;
			
			// Both vectors are cloned through the copy info, so the copy does not share entries
			// with the source.
			m_colCache = Helpers.clone(srcRCCache.m_colCache, copyInfo);
			m_rowCache = Helpers.clone(srcRCCache.m_rowCache, copyInfo);
			
			super.sharedCopy(c, copyInfo);
		}
		
		/**
		 * Only entries marked collapsed cause a call; entries set back to false make no change to
		 * the sheet.
		 */
		public void apply() throws F1Exception
		{
			for(int i = 0; i < m_colCache.size(); ++i)
			{
				RCInfo rcInfo = (RCInfo)m_colCache.elementAt(i);

				if(rcInfo.m_collapsed)
					m_sheetImpl.setColOutlineCollapsed(rcInfo.m_rc, true);
			}

			for(int i = 0; i < m_rowCache.size(); ++i)
			{
				RCInfo rcInfo = (RCInfo)m_rowCache.elementAt(i);

				if(rcInfo.m_collapsed)
					m_sheetImpl.setRowOutlineCollapsed(rcInfo.m_rc, true);
			}
		}

		/**
		 * Drops all pending states; startRange calls it so nothing carries over from the previous
		 * run.
		 */
		public void reset() throws F1Exception
		{
			m_rowCache = new Vector();
			m_colCache = new Vector();
		}

		public void setColOutlineCollapsed(int column, boolean collapsed)
		{
			findOrCreate(m_colCache, column).m_collapsed = collapsed;
		}

		public void setRowCollapsed(int row, boolean collapsed)
		{
			findOrCreate(m_rowCache, row).m_collapsed = collapsed;
		}

		/**
		 * Linear search of an ascending vector: returns the existing entry, inserts a new one
		 * before the first larger index, or appends. Example: cache [2, 5, 9] and rc 6 inserts at
		 * index 2, giving [2, 5, 6, 9]. A new entry starts not collapsed.
		 */
		private RCInfo findOrCreate(Vector v, int rc)
		{
			for(int i = 0; i < v.size(); ++i)
			{
				RCInfo info = (RCInfo)v.elementAt(i);

				if(info.m_rc == rc) return info;

				if(info.m_rc > rc)
				{
					RCInfo newInfo = new RCInfo();
					newInfo.m_rc = rc;
					v.insertElementAt(newInfo, i);
					return newInfo;
				}
			}

			RCInfo newInfo = new RCInfo();
			newInfo.m_rc = rc;
			v.addElement(newInfo);

			return newInfo;
		}
	}
	
	/**
	 * Collects the names defined during one run, keyed by the name as given (which may carry a
	 * sheet prefix), and writes them into the book when set is called from endRange.
	 */
	public class DefinedNames extends SharedObj
	{
		/**
		 * Maps each name string to its DefinedName; a later call with the same name updates or
		 * replaces that entry.
		 */
		final Hashtable m_definedNames;
		final BookImpl m_bookImpl;
		
		protected DefinedNames(DefinedNames definedNames, CopyInfo copyInfo)
		{
			super(definedNames, copyInfo);
			
			m_bookImpl = Helpers.getDstCopy(definedNames.m_bookImpl, copyInfo);
			m_definedNames = Helpers.clone(definedNames.m_definedNames, copyInfo);
		}
		
		public DefinedNames(BookImpl bookImpl)
		{
			m_definedNames = new Hashtable();
			m_bookImpl = bookImpl;
		}

		public class DefinedName extends Obj
		{
			/**
			 * When true and the name carries no sheet prefix, set defines it on this range's sheet
			 * rather than at book level.
			 */
			private boolean m_forceSheetLevel = true;
			private String m_name;
			/**
			 * Literal formula text; when non-null it wins over m_region in getValue.
			 */
			private String m_value;
			/**
			 * Cells collected for the name; getValue renders them as reference text.
			 */
			private Region m_region;
			private boolean m_columnAbsolute;
			private boolean m_rowAbsolute;
			/**
			 * Row and column passed when the name was created; updateCellName compares later rows
			 * with m_startRow.
			 */
			private int m_startRow;
			private int m_startColumn;
			
			public DefinedName()
			{
			}
			
			protected DefinedName( DefinedName definedName, CopyInfo copyInfo )
			{
				super(definedName, copyInfo);
			}
			
			public DefinedName(String name, String value)
			{
				m_name = name;
				m_value = value;
			}

			/**
			 * Region names from setVirtualDefinedName are absolute in both directions and not
			 * forced to sheet level.
			 */
			public DefinedName(String name, Region region)
			{
				m_name = name;
				m_region = region;

				m_columnAbsolute = true;
				m_rowAbsolute = true;
				m_forceSheetLevel = false;
			}

			/**
			 * Creates the region with the single starting cell; later updates add cells to it.
			 */
			public DefinedName(String name, int startRow, int startColumn, boolean rowAbsolute, boolean columnAbsolute, boolean forceSheetLevel)
			{
				m_name = name;
				m_region = new Region();
				m_region.add(startRow, startColumn, startRow, startColumn);
				m_columnAbsolute = columnAbsolute;
				m_rowAbsolute = rowAbsolute;
				m_forceSheetLevel = forceSheetLevel;

				m_startRow = startRow;
				m_startColumn = startColumn;
			}

			/**
			 * Strips an optional sheet prefix: "Data!Total" gives "Total", and text without '!'
			 * comes back whole.
			 */
			private String getName()
			{
				String name = m_name;

				int exclamationMark = m_name.indexOf('!');

				if (exclamationMark != -1)
					name = m_name.substring(exclamationMark+1);

				return name;
			}

			/**
			 * Looks up the sheet named before '!'; with no prefix the result is null.
			 */
			private SheetImpl getSheet()
			{
				SheetImpl sheet = null;

				int exclamationMark = m_name.indexOf('!');

				if (exclamationMark != -1)
					sheet = (SheetImpl)m_bookImpl.getSheet(m_name.substring(0, exclamationMark));

				return sheet;
			}
			
			public Mutable newInstance( CopyInfo copyInfo )
			{
				return ((DefinedNames) DefinedNames.this.getDstCopy(copyInfo)).new DefinedName(this, copyInfo);
			}
			
			public void copy( Const c, CopyInfo copyInfo )
			{
				DefinedName srcDefinedName = (DefinedName)c;
				
				m_name = srcDefinedName.m_name;
				m_value = srcDefinedName.m_value;
				m_region = Helpers.clone(srcDefinedName.m_region, copyInfo);
				m_columnAbsolute = srcDefinedName.m_columnAbsolute;
				m_rowAbsolute = srcDefinedName.m_rowAbsolute;
				m_startRow = srcDefinedName.m_startRow;
				m_startColumn = srcDefinedName.m_startColumn;
				
				super.copy(c, copyInfo);
			}
			
			/**
			 * A literal value wins; otherwise the region is rendered as reference text with the
			 * stored absolute flags, relative to the given sheet.
			 */
			public String getValue(SheetImpl sheet)
			{
				if (m_value != null)
					return m_value;

				BasicLocaleInfo basicLocaleInfo = 
					sheet.getGroup().getBasicLocaleInfo(536870912);
					
				return m_region.areasToText(basicLocaleInfo,
					m_rowAbsolute,
					m_columnAbsolute, sheet, null).toString();
			}
		}
		
		public Mutable sharedNewInstance( CopyInfo copyInfo )
		{
			return ((DataRangeImpl) DataRangeImpl.this.getDstCopy(copyInfo)).new DefinedNames(this, copyInfo);
		}
		
		public void sharedCopy( Const c, CopyInfo copyInfo )
		{
			super.sharedCopy(c, copyInfo);
		}
		
		/**
		 * Replaces the text of an existing value name; a name that currently holds a region is
		 * replaced by a new value name.
		 */
		public void setValueName(String name, String value)
		{
			DefinedName definedName = (DefinedName) m_definedNames.get(name);

			if (definedName != null && definedName.m_region == null)
			{
				definedName.m_value = value;
			}
			else
			{
				m_definedNames.put(name, new DefinedName(name, value) );
			}
		}

		/**
		 * Registers a region name only when the name is new and the region non-null; a repeat call
		 * does nothing apart from the assertion.
		 */
		public void setVirtualDefinedName( String name,Region region )
		{
			DefinedName definedName = (DefinedName)m_definedNames.get(name);

			assert  definedName == null && region != null: "setVirtualDefinedName can only be called once for each name.";

			if( definedName == null && region != null)
				m_definedNames.put(name, new DefinedName(name, region) );

		}
		
		/**
		 * Adds the row's column-0 cell to an existing region name; otherwise it creates a name at
		 * (row, 0) with an absolute row, a relative column, forced to sheet level.
		 */
		public void updateRowName(String name, int row, int column)
		{
			DefinedName definedName = (DefinedName)m_definedNames.get(name);
			if(definedName!=null  && definedName.m_value == null)
			{
				definedName.m_region.add(row, 0, Region.Coalesce.YES);
			}
			else
				m_definedNames.put(name, new DefinedName(name, row, 0, true, false, true));
		}

		/**
		 * With a relative row the stored row is 0, so a new name refers by column only; for
		 * example row 12, column 3, rowAbsolute false creates a name at (0, 3).
		 */
		public void updateCellName(String name, int row, int column, boolean rowAbsolute, boolean forceSheetLevel)
		{
			DefinedName definedName = (DefinedName) m_definedNames.get(name);

			int newRow = 0;
			if (rowAbsolute)
				newRow = row;

			// An existing region name gains the cell only when rowAbsolute is true or the row
			// equals the row stored at creation; a value name is replaced by a new region name.
			if (definedName != null && definedName.m_value == null)
			{
				if(row == definedName.m_startRow || rowAbsolute)
					definedName.m_region.add(newRow, column, Region.Coalesce.YES);
			}
			else
				m_definedNames.put(name, new DefinedName(name, newRow, column, rowAbsolute, true, forceSheetLevel));
		}

		/**
		 * For each collected name, picks the sheet (the prefix's sheet, else this range's sheet
		 * when forced, else book level), builds "Sheet!Name" or the bare name, defines it with the
		 * computed formula, and tags the book's name with this range's name so
		 * deleteOldDefinedNames can find it on the next run.
		 */
		public void set()
		{
			java.util.Enumeration enumeration = m_definedNames.elements();

			while (enumeration.hasMoreElements())
			{
				DefinedName definedName = (DefinedName) enumeration.nextElement();
				
				try
				{
					// Example: name "Total" forced to sheet level on sheet "Report" becomes
					// "Report!Total"; the same name not forced becomes the bare book-level
					// "Total".
					SheetImpl sheet = definedName.getSheet() == null && definedName.m_forceSheetLevel ? m_sheetImpl : definedName.getSheet();
					String name = (sheet == null ? "" : sheet.getName() + '!') + definedName.getName();
					String formula = definedName.getValue(m_sheetImpl);
					m_bookImpl.setDefinedName(name, formula, 0, 0);

					// The lookup uses the bare name and the chosen sheet, matching how the name
					// was just defined.
					com.f1j.ss.DefinedName definedNameImpl = m_bookImpl.findDefinedName(definedName.getName(), sheet);
					if(definedNameImpl != null)
					{
						definedNameImpl.setDataRange(DataRangeImpl.this.getName());
					}

				}
				catch(F1Exception f1e)
				{
					// a name that cannot be set is skipped
				}
			}
		}		
	}

	
	// ********************************************************************************************************************
	// 
	// Data members
	// 
	// ********************************************************************************************************************
	
	/**
	 * Cache for efficient cell formatting.
	 */
	private transient CellFormat m_tmpCF;

	/**
	 * Sort and grouping hierarchies
	 */
	protected SortingModelInfo m_sortingModelInfo;
	/**
	 * Created lazily by getGroupingModelInfo; setGroupingModelInfo copies into this object rather
	 * than replacing it.
	 */
	protected GroupingModelInfo m_groupingModelInfo;
	/**
	 * Guards initialize, so the anchor, sizerator, formats and conditional format slots are
	 * created only once.
	 */
	private boolean m_dataRangeInitialized;

	protected DefinedNames m_definedNames;
	/**
	 * Set from flag 0x0800 when read from a file; when false, update takes the size from the
	 * defined name that has the range's name.
	 */
	private boolean m_bGetRangeFromAnchor;
	/**
	 * Up to 100 recent combined formats with the spreadsheet formats they produced, oldest first.
	 */
	private Vector<CacheFormat> m_vctCacheFormats;
	/**
	 * Snapshots of the range, row and cell formats as they stood when last combined;
	 * applyCellFormatting compares against them to skip recombining.
	 */
	private CellFormat m_cfOldRange;
	private CellFormat m_cfOldRow;
	private CellFormat m_cfOldCell;
	/**
	 * Combined format applied to the last formatted cell.
	 */
	private CellFormat m_cfLast;
	/**
	 * Spreadsheet format matching m_cfLast; null means setCellFormat must apply the CellFormat and
	 * read the resulting format back.
	 */
	private Format m_frmOld;

	// Field names in order found in query.
	private com.f1j.util.Array m_arrSelectedFields;
	/**
	 * Field lists filled between initFields and clearFields; the add methods assert that
	 * initFields ran.
	 */
	private StringArray m_saGroupedFields;
	private com.f1j.util.Array m_arrSortedFields;
	private String m_strFieldLayout;
	private String m_strFieldStyle;
	
	/**
	 * True only while the BIF constructor runs.
	 */
	protected boolean m_bReading;
	
	// Determines whether the summary data is above or below detail.
	private boolean m_bSummaryDetail = true;
	// The generator is created on demand when the query opens.
	private RsmlGenerator m_rsmlGenerator;

	/**
	 * Links this range to its query's event source; hasQuery and getQuery both go through it.
	 */
	private final ListenerMediator m_queryMediator = new ListenerMediator(this);
	protected DataRangeSizerator m_sizerator;
	
	protected String m_name;

	/**
	 * Adds a header row of field labels at the top of the range.
	 */
	private boolean m_includeFieldNames;
	private boolean m_includeRowNumbers;
	public boolean m_adjustColumnWidth = true;
	/**
	 * Defaults: formatting mode 2 and insert mode 1; valid formatting modes are 1..6 with 4 stored
	 * as 5.
	 */
	private short m_cellFormattingMode = 2;
	private short m_insertMode = 1;
	private boolean m_fillDownFormulasAdjacentToRange;
	/**
	 * Count of formula cells found just right of the range on the first data row; newRow widens
	 * growth by it and compact and endRange use it for fill-down.
	 */
	private int m_depthOfFormulasAdjacentToRange;
	/**
	 * Set by setFormula and cleared by startCell; while true the setCell variants keep the cell's
	 * formula and only apply formatting.
	 */
	private boolean m_cellContainsFormula;

	private CellFormat m_rangeFormat;
	private CellFormat m_rowFormat;
	private CellFormat m_cellFormat;
	/**
	 * Extra columns merged into the current cell (hSpan minus one); endCell resets it to 0.
	 */
	private int m_cellFormatHSpan;

	/**
	 * Three conditional format slots per level; the counts below say how many leading slots are
	 * active.
	 */
	private ConditionalFormat[] m_cellCF = new ConditionalFormat[3];
	private ConditionalFormat[] m_rangeCF = new ConditionalFormat[3];
	private ConditionalFormat[] m_rowCF = new ConditionalFormat[3];

	private int m_numCellCFUsed;
	private int m_numRangeCFUsed;
	private int m_numRowCFUsed;

	/**
	 * Zero means startRow leaves row heights alone.
	 */
	private int m_defaultRowHeight;

	/**
	 * Set when an outline level was written during a run, so resetOutlining clears levels over the
	 * range at the next startRange.
	 */
	private boolean m_outliningSetColumn;
	private boolean m_outliningSetRow;

	private short m_createOnNewSheet = 0;

	private boolean m_bVisibleInManager = true;

	/**
	 * Top-left given at construction or read from a file; initialize() without arguments treats it
	 * as a one-cell area.
	 */
	private int m_row;

	private int m_column;

	private boolean m_bRangeAttributeLocal;

	private boolean m_bRangeDataLocal;

	/**
	 * Used to defer setting row and column collapsed states until the end
	 * of the range.  See explanation in class above.
	 */
	private RCCache m_rcInfoCache = new RCCache();

	/**
	 * True while this range itself shifts sheet cells in appendRange or deleteRange; onChanged and
	 * updateRangeSize then skip resetting the sizerator, which would otherwise throw away the
	 * cursor in the middle of a run.
	 */
	protected boolean m_bGrowing;

	private XSLTDocument m_xsltDocument;

	private AreaAnchorEx m_anchor;
	protected SheetImpl m_sheetImpl;

	private final BookImpl m_bookImpl;

	/**
	 * Copy constructor.
	 * @param copyFrom DataRangeImpl to copy.
	 * @param copyInfo Copy info.
	 */
	protected DataRangeImpl(DataRangeImpl copyFrom, CopyInfo copyInfo)
	{
		super(copyFrom, copyInfo);
		
		m_bookImpl = Helpers.getDstCopy( copyFrom.m_bookImpl, copyInfo );
		m_sheetImpl = Helpers.getDstCopy( copyFrom.m_sheetImpl, copyInfo );
		// Starts with a zero anchor; sharedCopy copies the source anchor's values into it.
		m_anchor = new DataRangeAnchor( 
			0, 
			0, 
			0, 
			0  );
	}

	/**
	 * Constructor for DataRangeImpl.
	 * Init a data range impl in a particular sheet.
	 *
	 */
	public DataRangeImpl(Sheet parentSheet, String name, int row, int column)
	{
		// Starts as a one-cell area.
		this(parentSheet, name, row, column, row, column, true);
	}
	
	public DataRangeImpl(Sheet sheet, String name, int row1, int col1, int row2, int col2)
	{
		this(sheet, name, row1, col1, row2, col2, true);
	}

	/**
	 * With initialize false only the anchor is created; formats and sizerator come from a later
	 * initialize() call.
	 */
	public DataRangeImpl(Sheet parentSheet, String name, int row, int column, int row2, int col2, boolean initialize)
	{
		m_sheetImpl = (SheetImpl)parentSheet;
		m_bookImpl = (BookImpl)m_sheetImpl.getBook();

		m_row = row;
		m_column = column;

		// Create the stylesheet
		m_xsltDocument = new XSLTDocumentImpl(m_bookImpl);

		m_name = name;

		if (initialize)
			initialize(row, column, row2, col2);
		else
			m_anchor = new DataRangeAnchor(row, column, row2, col2);
	}

	/**
	 * Constructor for DataRangeImpl.
	 * This is the constructor for a data range impl from a biff file.
	 */
	public DataRangeImpl(DataRangeCollection dataRangeCollection, Sheet parentSheet, BifReader bifReader) throws InvalidFileException, IOException
	{
		// Reads the record that writeRange writes: the flag word, the top-left, the bottom-right
		// when bit 0x0800 is set, then the range, query and data source names.
		BifBookReader bifBookReader = bifReader.getBifBookReader();
		m_bReading = true;

		m_sheetImpl = (SheetImpl)parentSheet;
		m_bookImpl = (BookImpl)m_sheetImpl.getBook();

		int flags = bifBookReader.getInt();

		// Using new format - save anchor info
		m_bGetRangeFromAnchor = (flags & 0x0800) != 0;
	
		// When 0x0800 is set the next two ints are the anchor's bottom row and right column;
		// without it the area is one cell.
		m_row = bifBookReader.getInt();
		m_column = bifBookReader.getInt();

		int nAnchorRow = m_row;
		int nAnchorCol = m_column;
	
		if (m_bGetRangeFromAnchor)
		{
			nAnchorRow = bifBookReader.getInt();
			nAnchorCol = bifBookReader.getInt();
		}
	    
		// Flag bits: 0x1 field names, 0x2 row numbers, 0x4 fill-down, 0x8 column widths, bits 4-6
		// insert mode, bits 7-9 formatting mode. Example: 0x0919 gives field names and column
		// widths, insert mode 1, formatting mode 2 and an anchor.
		m_includeFieldNames = (flags & 0x0001) != 0;
		m_includeRowNumbers = (flags & 0x0002) != 0;
		m_fillDownFormulasAdjacentToRange = (flags & 0x0004) != 0;
		m_adjustColumnWidth = (flags & 0x0008) != 0;
		m_insertMode = (short) ((flags & 0x00070) >> 4);
		m_cellFormattingMode = (short) ((flags & 0x00380) >> 7);
	
		// A stored mode 4 becomes 5, the same as setCellFormattingMode does.
		if(m_cellFormattingMode == 5 || m_cellFormattingMode == 4)
			m_cellFormattingMode = 5;

		m_name = bifBookReader.readString();
		String queryName = bifBookReader.readString().trim();
		String dataSourceName = bifBookReader.readString().trim();

		// Create the stylesheet
		m_xsltDocument = new XSLTDocumentImpl(m_bookImpl);

		initialize(m_row, m_column, nAnchorRow, nAnchorCol);

		// The query is resolved by data source name and then by query name; without a matching
		// source the range has no query, and a missing query only asserts.
		Source source = m_bookImpl.getDataSourceCollection().find(dataSourceName);
		if(source != null)
		{
			DataQuery query = source.getDataQueryCollection().find(queryName);
			if(query != null)
			{
				try
				{
					dataRangeCollection.setDataQuery(this, query);
				}
				catch(F1Exception f1e)
				{
					assert logException(f1e);
				}
			}
			else
				assert false : "No query found";
		}


		try
		{
			// Files older than version 11 carry no grouping record, so the grouping comes from the
			// query; newer files supply it through the reader, and none leaves the current model.
			if(bifReader.getBifBookReader().getF1Version() < Bif.kF1ReadVersion11)
			{
				initGroupingModelInfoFromQuery();
			}
			else
			{
				GroupingModelInfo groupingModelInfo = bifReader.getGroupingModelInfo();
				if(groupingModelInfo != null)
				{
					setGroupingModelInfo(groupingModelInfo);
				}
			}
		}
		catch(F1Exception f1e)
		{
			assert logException(f1e);
		}
		m_bReading = false;
	}

	private void initGroupingModelInfoFromQuery() throws F1Exception
	{
		GroupingModelInfo defaultGroupingModelInfo = getQueryGroupingModelInfo();
		if(defaultGroupingModelInfo != null)
		{
			setGroupingModelInfo(defaultGroupingModelInfo);
		}
	}

	/**
	 * Null when there is no query or the query offers no grouping modifier.
	 */
	protected GroupingModelInfo getQueryGroupingModelInfo()
	{
		DataQuery query = getQuery();
		GroupingModelInfoModifier modifier = (query == null ? null : query.getGroupingModelInfoModifier());
		return (modifier == null ? null : modifier.getGroupingModelInfo());
	}

	public Mutable sharedNewInstance( CopyInfo copyInfo )
	{
		return new DataRangeImpl(this, copyInfo);
	}
	
	public void sharedCopy( Const c, CopyInfo copyInfo )
	{
		final DataRangeImpl srcDataRangeImpl = (DataRangeImpl)c;
		
		// Defined names are not copied; startRange builds a new collection on the next run.
		m_definedNames = null;
		
		m_queryMediator.copy(srcDataRangeImpl.m_queryMediator, copyInfo);
		m_sizerator = Helpers.clone(srcDataRangeImpl.m_sizerator, copyInfo);
		m_name = srcDataRangeImpl.m_name;
		m_includeFieldNames = srcDataRangeImpl.m_includeFieldNames;
		m_includeRowNumbers = srcDataRangeImpl.m_includeRowNumbers;
		m_adjustColumnWidth = srcDataRangeImpl.m_adjustColumnWidth;
		m_cellFormattingMode = srcDataRangeImpl.m_cellFormattingMode;
		m_insertMode = srcDataRangeImpl.m_insertMode;
		m_fillDownFormulasAdjacentToRange = srcDataRangeImpl.m_fillDownFormulasAdjacentToRange;
		m_depthOfFormulasAdjacentToRange = srcDataRangeImpl.m_depthOfFormulasAdjacentToRange;
		m_cellContainsFormula = srcDataRangeImpl.m_cellContainsFormula;
		m_rangeFormat = Helpers.clone(srcDataRangeImpl.m_rangeFormat, copyInfo);
		m_rowFormat = Helpers.clone(srcDataRangeImpl.m_rowFormat, copyInfo);
		m_cellFormat = Helpers.clone(srcDataRangeImpl.m_cellFormat, copyInfo);
		m_cellFormatHSpan = srcDataRangeImpl.m_cellFormatHSpan;
		m_cellCF = Helpers.clone(srcDataRangeImpl.m_cellCF, copyInfo);
		m_rangeCF = Helpers.clone(srcDataRangeImpl.m_rangeCF, copyInfo);
		m_rowCF = Helpers.clone(srcDataRangeImpl.m_rowCF, copyInfo);
		m_numCellCFUsed = srcDataRangeImpl.m_numCellCFUsed;
		m_numRangeCFUsed = srcDataRangeImpl.m_numRangeCFUsed;
		m_numRowCFUsed = srcDataRangeImpl.m_numRowCFUsed;
		m_defaultRowHeight = srcDataRangeImpl.m_defaultRowHeight;
		m_outliningSetColumn = srcDataRangeImpl.m_outliningSetColumn;
		m_outliningSetRow = srcDataRangeImpl.m_outliningSetRow;
		m_createOnNewSheet = srcDataRangeImpl.m_createOnNewSheet;
		m_bVisibleInManager = srcDataRangeImpl.m_bVisibleInManager;
		m_row = srcDataRangeImpl.m_row;
		m_column = srcDataRangeImpl.m_column;
		m_bRangeAttributeLocal = srcDataRangeImpl.m_bRangeAttributeLocal;
		m_bRangeDataLocal = srcDataRangeImpl.m_bRangeDataLocal;
		m_rcInfoCache = Helpers.clone(srcDataRangeImpl.m_rcInfoCache, copyInfo);
		m_bGrowing = srcDataRangeImpl.m_bGrowing;
		m_xsltDocument = Helpers.clone((XSLTDocumentImpl) srcDataRangeImpl.m_xsltDocument, copyInfo);
		m_dataRangeInitialized = srcDataRangeImpl.m_dataRangeInitialized;
		// The anchor's area values are copied into the zero anchor the copy constructor made.
		m_groupingModelInfo = Helpers.getDstCopy(srcDataRangeImpl.m_groupingModelInfo, copyInfo);
		((DataRangeAnchor)m_anchor).copyAreaAnchorValues(srcDataRangeImpl.m_anchor, copyInfo);
		super.sharedCopy(c, copyInfo);
		m_sheetImpl = Helpers.getDstCopy( srcDataRangeImpl.m_sheetImpl, copyInfo );
	}
	
	protected void sharedDispose()
	{
		m_queryMediator.dispose();
	}

	/**
	 * Whether the query of this range holds cached data.
	 *
	 * @return True if the query's cache is currently filled otherwise false
	 *
	 */
	public boolean isQueryCachedData() throws F1Exception
	{
		// False when no query is attached.
		return hasQuery() ? getQuery().isCacheFilled() : false;
	}


	public boolean isReportRange()
	{
		return false;
	}

	public boolean isEditable()
	{
		return false;
	}

	/**
	 * Before data is generated.
	 *
	 */
	public void startMetaData() throws F1Exception
	{
		// The header row exists only when field names are included; each field then becomes one
		// cell holding its label.
		if(m_includeFieldNames)
			startRow();
	}

	/**
	 * Data is about to be generated.
	 *
	 */
	public void endMetaData() throws F1Exception
	{
		if(m_includeFieldNames)
			endRow();
	}

	public void startFieldInfo() throws F1Exception
	{
		if(m_includeFieldNames)
			startCell();
	}
	
	public void endFieldInfo() throws F1Exception
	{
		if(m_includeFieldNames)
			endCell();
	}

	/**
	 * Field names are not written; only labels reach the sheet through setFieldLabel.
	 */
	public void setFieldName(String fieldName) throws F1Exception
	{
	}

	public void setFieldLabel(String fieldLabel)  throws F1Exception
	{
		if(m_includeFieldNames)
			setCellAsText(fieldLabel);
	}

	public void setTableName(String tableName)  throws F1Exception
	{
	}

	/**
	 * Get the first column of the range.
	 *
	 *
	 */
	public int getColumnNumber()
	{
		return getRangeDirect().getCol1();
	}

	/**
	 * Get the first row of the range.
	 *
	 *
	 */
	public int getRowNumber()
	{
		return getRangeDirect().getRow1();
	}

	/**
	 * End of a cell.
	 *
	 */
	public void endCell() throws F1Exception
	{	
		// Resets the span so the next applyCellFormatting without a startCell formats a single
		// cell.
		m_cellFormatHSpan = 0;
	}
	
	/**
	 * Ends the field name row.
	 *
	 * @throws F1Exception
	 */
	public void endColumnName() throws F1Exception
	{
		endMetaData();
	}

	/**
	 * The end of the range.  Compacts the range and applies the formats,
	 * defined names and column widths as configured.
	 *
	 * @throws F1Exception
	 */
	public void endRange() throws F1Exception
	{
		// The steps run in a fixed order: trim to the final size, apply per-mode formatting, fill
		// formulas down, define names, size columns, apply collapsed states, and in mode 3 update
		// the anchor; each later step relies on the final size from compact.
		initFormattingCache();

		// Read before compact, because compact changes the range.
		final boolean empty = m_sizerator.isEmpty();
		m_sizerator.compact();

		final TArea allRangeRect = m_sizerator.getRange();
		final int firstDataRow = m_sizerator.getFirstDataRow();
		
		if(!empty)
		{
			// Mode 1 clears the data rows below any header with clearRange, mode 3 copies the
			// first data row over the remaining data rows, and other modes leave them as written.
			switch (m_cellFormattingMode)
			{
				case 1:
				{
					m_sheetImpl.clearRange(firstDataRow, allRangeRect.getCol1(), allRangeRect.getRow2(), allRangeRect.getCol2(), (short) 1);
					break;
				}
				case 3:
				{
					m_sheetImpl.copyRange(firstDataRow+1, allRangeRect.getCol1(), allRangeRect.getRow2(), allRangeRect.getCol2(),
						m_sheetImpl, firstDataRow, allRangeRect.getCol1(), firstDataRow, allRangeRect.getCol2(), (short) 4);
				}
			}
		}
		
		// Copies the formula cells found right of the first data row to every later data row; for
		// example range columns 2..5 with depth 2 fill columns 6..7 from firstDataRow + 1 to the
		// last row.
		if(!empty && m_fillDownFormulasAdjacentToRange && m_depthOfFormulasAdjacentToRange > 0)
		{
			final int nFirstFillCol = m_sizerator.getRange().getCol2() + 1;
			final int nLastFillCol = nFirstFillCol + m_depthOfFormulasAdjacentToRange-1;

			m_sheetImpl.copyRange(firstDataRow + 1, nFirstFillCol, allRangeRect.getRow2(), nLastFillCol,
				m_sheetImpl, firstDataRow, nFirstFillCol, firstDataRow, nLastFillCol, (short) 5);
		}

		// Null until the first startRange.
		if(m_definedNames != null)
			m_definedNames.set();

		// Runs after compact so the widths are measured over the final rows.
		applyAutoColumnWidths();

		// Now that we know the final size, we can go apply any
		// attributes that have been set on rows/cols.
		m_rcInfoCache.apply();

		// In maintain mode the anchor takes the final size of the range.
		if (m_insertMode == 3)
		{
			// Mode 3 never moves cells, so the anchor is set directly to the final area.
			getAnchor().copy(allRangeRect);
			assert getRange().equals(allRangeRect) : "Data range anchor didn't match sizerator's final size.  ChildThreadAnchor: "
				+ getRange() + " Sizerator: " + allRangeRect;
		}
	}
	
	private void applyAutoColumnWidths()
	{
		// Each visible column is auto-sized over the anchor's rows; hidden columns are skipped.
		if(isAdjustColWidth())
		{
			final TArea allRangeRect = getRangeDirect();

			final int topRow = allRangeRect.getRow1();
			final int botRow = allRangeRect.getRow2();
			final int leftCol = allRangeRect.getCol1();
			final int rightCol = allRangeRect.getCol2();

			for(int col = leftCol; col <= rightCol; ++col )
			{
				if( !m_sheetImpl.isColHidden(col) )	// no sense in doing this on collapsed cols
					RefreshContext.setColumnAutoSize(m_sheetImpl, col, topRow, botRow);
			}
		}
	}
	
	/**
	 * End of a row, applies cell formatting for the remaining empty cells.
	 *
	 */
	public void endRow() throws F1Exception
	{
		// Must run before the blank-cell loop, because this call folds the last cell's span into
		// the cursor so the blanks start after it.
		int currentRow = getCurrentRow();
		int currentColumn = m_sizerator.getNextEmptyCellColumn();
		int rightCol = m_sizerator.getRange().getCol2();
		
		//if the row is full, all cols have been filled
		//if left one or more blanks, we must set the cell formatting now
		if(!m_sizerator.isRowFull())
		{
			// Trailing columns up to the widest row's right edge are cleared so that a short row
			// does not keep old values.
			m_sheetImpl.clearRange( currentRow, currentColumn, currentRow, rightCol, (short) 6 );
			// Each pass calls startCell, which moves the column cursor itself, so col only counts
			// passes and each blank still gets range and row formatting.
			for(int col=currentColumn ; col <= rightCol; col++)
			{
				startCell();
				applyCellFormatting();
				endCell();
			}
		}

		// Measured once, on the first data row: counts consecutive formula cells just right of the
		// range. Example: right column 5 with formulas in 6 and 7 and a value in 8 gives depth 2.
		if(m_fillDownFormulasAdjacentToRange && m_sizerator.isFirstDataRow())
		{
			Cell cell = null;

			int currCol = rightCol+1;
			while((cell = m_sheetImpl.getCell(currentRow, currCol)) != null && cell.isFormula())
				++currCol;

			m_depthOfFormulasAdjacentToRange = currCol - (rightCol+1);
		}
	}

	public BookImpl getBook()
	{
		return m_bookImpl;
	}

	public ConditionalFormat[] getCellConditionalFormats()
	{
		return m_cellCF;
	}

	public CellFormat getCellFormat()
	{
		return m_cellFormat;
	}

	public short getCellFormattingMode()
	{
		return m_cellFormattingMode;
	}

	public short getInsertMode()
	{
		return m_insertMode;
	}

	public String getName()
	{
		if( m_name == null )
			return "";
		else
			return m_name;
	}
	
	public short getNewSheet()
	{
		return m_createOnNewSheet;
	}
	
	public DataQuery getQuery()
	{
		return DataQueryImpl.fromEventSource(m_queryMediator.getSource());
	}
	
	public boolean hasQuery()
	{
		return m_queryMediator.hasSource();
	}
	
	public GroupingModelInfoModifier getGroupingModelInfoModifier()
	{
		// getGroupingModelInfo fills a new GroupingModelInfoImpl from this range's model;
		// applyGroupingModelInfo writes back through setGroupingModelInfo.
		return new GroupingModelInfoModifier()
		{
			public GroupingModelInfo getGroupingModelInfo()
			{
				GroupingModelInfoImpl groupingModelInfo = new GroupingModelInfoImpl();
				try
				{
					DataRangeImpl.this.getGroupingModelInfo().get(groupingModelInfo);
				}
				catch(F1Exception f1e)
				{
					assert Debug.dumpDebugInfo(f1e, "This should not ever happen.");
				}
				return groupingModelInfo;
			}
			public void applyGroupingModelInfo(GroupingModelInfo groupingModelInfo) throws F1Exception
			{
				DataRangeImpl.this.setGroupingModelInfo(groupingModelInfo);
			}
		};
	}

	public SortingModelInfoModifier getDetailSortingModelInfoModifier()
	{
		return new SortingModelInfoModifier()
		{
			public SortingModelInfo getSortingModelInfo()
			{
				// Built with a constructor that takes the detail sorting model, so callers work on
				// a new object.
				SortingModelInfo copy = new SortingModelInfoImpl(DataRangeImpl.this.getDetailSortingModelInfo());
				return copy;
			}

			public void applySortingModelInfo(SortingModelInfo sortingModelInfo) throws F1Exception
			{
				DataRangeImpl.this.applyDetailSortingModelInfo(sortingModelInfo);
			}
		};
	}

	protected GroupingModelInfo getGroupingModelInfo()
	{
		if(m_groupingModelInfo == null)
		{
			m_groupingModelInfo = new GroupingModelInfoImpl();
		}
		return m_groupingModelInfo;
	}

	protected void setGroupingModelInfo(GroupingModelInfo groupingModelInfo) throws F1Exception
	{
		// Copies into the existing model so references already held to it remain valid.
		getGroupingModelInfo().set(groupingModelInfo);
	}
	
	protected SortingModelInfo getSortingModelInfo()
	{
		return getGroupingModelInfo().getSortingModelInfo();
	}

	protected SortingModelInfo getDetailSortingModelInfo()
	{
		return getGroupingModelInfo().getDetailSortingModelInfo();
	}

	protected void applyDetailSortingModelInfo(SortingModelInfo sortingModelInfo) throws F1Exception
	{
		getGroupingModelInfo().applyDetailSortingModelInfo(sortingModelInfo);
	}
	
	public void setQuery(DataQuery query) throws F1Exception
	{
		// A null query detaches the range from any source.
		m_queryMediator.setSource((query == null) ? null : query.getEventSource());
		
		// Only when this range has no sort yet does it take the query's grouping model, or, when
		// the query has none, its detail sort; an existing sort is kept.
		if(hasQuery() && getGroupingModelInfo().getSortingModelInfo().getSortCount() == 0)
		{
			GroupingModelInfoModifier modifier = getQuery().getGroupingModelInfoModifier();
			if(modifier == null)
			{
				SortingModelInfoModifier sortingModifier = getQuery().getSortingModelInfoModifier();
				if(sortingModifier != null)
				{
					applyDetailSortingModelInfo(sortingModifier.getSortingModelInfo());
				}
			}
			else
			{
				setGroupingModelInfo(modifier.getGroupingModelInfo());
			}
		}
		setModified();
	}
	
	/**
	 * Get the anchor's range without copying it.
	 *
	 */
	public TArea getRangeDirect()
	{
		return getAnchor().getRangeDirect();
	}

	public TArea getRange()
	{
		return new TArea(getRangeDirect());
	}

	public int getCurrentColumn()
	{
		return m_sizerator.getCurrentColumn();
	}

	public int getCurrentRow()
	{
		return m_sizerator.getCurrentRow();
	}
	
	public ConditionalFormat[] getRangeConditionalFormats()
	{
		return m_rangeCF;
	}

	public CellFormat getRangeFormat()
	{
		return m_rangeFormat;
	}

	public ConditionalFormat[] getRowConditionalFormats()
	{
		return m_rowCF;
	}

	/**
	 * Get the row format.
	 *
	 *
	 */
	public CellFormat getRowFormat()
	{
		return m_rowFormat;
	}

	/**
	 * Get sheet that the data range is on.
	 * @return Sheet that the data range is on.
	 */
	public Sheet getSheet()
	{
		return m_sheetImpl;
	}

	public XSLTDocument getXSLTDocument()
	{
		return m_xsltDocument;
	}

	public void initialize() throws F1Exception
	{
		initialize(m_row, m_column, m_row, m_column);
	}

	private void initialize(int row1, int col1, int row2, int col2)
	{
		// Runs once; later calls do nothing, even with different bounds.
		if (!m_dataRangeInitialized)
		{
			m_anchor = new DataRangeAnchor(row1, col1, row2, col2);
			m_sizerator = new DataRangeSizerator(row1, col1, row2, col2);
			m_rangeFormat = new CellFormat(m_bookImpl);
			m_rangeFormat.init();
			m_rowFormat = new CellFormat(m_bookImpl);
			m_rowFormat.init();
			m_cellFormat = new CellFormat(m_bookImpl);
			m_cellFormat.init();

			// Default row and column alignment to bottom
			// vertical alignment for reports.
			m_rangeFormat.align().setVerticalAlignment(AlignFormat.eVerticalBottom);
			m_rowFormat.align().setVerticalAlignment(AlignFormat.eVerticalBottom);
			m_cellFormat.align().setVerticalAlignment(AlignFormat.eVerticalBottom);

			// Three conditional format slots each for cell, row and range levels; the counts
			// m_numCellCFUsed, m_numRowCFUsed and m_numRangeCFUsed say how many are in use.
			m_cellCF[0] = new ConditionalFormat(m_sheetImpl);
			m_cellCF[1] = new ConditionalFormat(m_sheetImpl);
			m_cellCF[2] = new ConditionalFormat(m_sheetImpl);
			m_rangeCF[0] = new ConditionalFormat(m_sheetImpl);
			m_rangeCF[1] = new ConditionalFormat(m_sheetImpl);
			m_rangeCF[2] = new ConditionalFormat(m_sheetImpl);
			m_rowCF[0] = new ConditionalFormat(m_sheetImpl);
			m_rowCF[1] = new ConditionalFormat(m_sheetImpl);
			m_rowCF[2] = new ConditionalFormat(m_sheetImpl);
			m_dataRangeInitialized = true;
		}
	}

	/**
	 * Determines if the dataRange contains the row,col.
	 *
	 * @param row
	 * @param col
	 *
	 * @return True if dataRange contains this row, col.
	 */
	public boolean intersects(int row, int col)
	{
		return getRangeDirect().contains(row, col);
	}

	/**
	 * Determines if the dataRange intersects with the area.
	 *
	 * @param row1 top row of area
	 * @param col1 left column of area
	 * @param row2 bottom row of area
	 * @param col2 right column of area
	 *
	 * @return True if dataRange intersects this area.
	 */
	public boolean intersects(int row1, int col1, int row2, int col2)
	{
		return getRangeDirect().intersects(row1, col1, row2, col2);
	}

	/**
	 * Determines if the dataRange intersects with the area.
	 *
	 * @param area
	 *
	 * @return True if dataRange intersects this area.
	 */
	public boolean intersects(TAreaConst area)
	{
		return getRangeDirect().intersects(area);
	}
	
	/**
	 * Determines if the dataRange overlaps with the area.
	 *
	 * @param topRow		 - top row of area
	 * @param leftCol 		 - left column of area
	 * @param bottomRow 	 - bottom row of area
	 * @param rightCol 		 - right column of area
	 *
	 * @return True if dataRange overlaps this area.
	 */
	public boolean overlaps(int topRow, int leftCol, int bottomRow, int rightCol)
	{
		return getRangeDirect().overlaps(topRow, leftCol, bottomRow, rightCol);
	}

	/**
	 * Flag to determine if column widths are automatically set.
	 * @return <code> True </code> if column widths are automatically
	 * set, <code> False </code> otherwise.
	 */
	public boolean isAdjustColWidth()
	{
		return m_adjustColumnWidth;
	}

	
	/**
	 * Determine if formulas in the columns adjacent to the range are
	 * filled down.
	 * @return <code> True </code> if formulas will be filled
	 * down, <code> False </code> otherwise.
	 */
	public boolean isFillDownFormulasAdjacentToRange()
	{
		return m_fillDownFormulasAdjacentToRange;
	}

	/**
	 * Determine if field names are added.
	 * @return <code> True </code> if field names are added,
	 * <code> False </code> otherwise.
	 */
	public boolean isIncludeFieldNames()
	{
		return m_includeFieldNames;
	}

	/**
	 * Determine if row numbers are added.
	 * @return <code> True </code> if row numbers are added,
	 * <code> False </code> otherwise.
	 */
	public boolean isIncludeRowNumbers()
	{
		return m_includeRowNumbers;
	}

	public void move(int row, int column) throws F1Exception
	{
		m_sizerator.move(row, column);
	}
	public DataRange move(Sheet newSheet, int newTopRow, int newLeftColumn) throws F1Exception
	{
		// The sheet lock is held for both the cross-sheet and the same-sheet case and released in
		// finally.
		m_sheetImpl.getLock();

		try
		{
			final SheetImpl oldSheet = (SheetImpl) getSheet();

			TArea oldRange = getRangeDirect();

			// The size is kept: the new area has the old row and column counts starting at the new
			// top-left.
			TArea newRange = new TArea(newTopRow, newLeftColumn, newTopRow + oldRange.getNrRows() - 1, newLeftColumn + oldRange.getNrCols() - 1);
			// Across sheets the cells are copied by reference and then cleared on the old sheet;
			// the copy brings a new data range on the target sheet, found by its top-left, which
			// takes this range's name and is returned instead of this object.
			if(oldSheet != newSheet)
			{
				String name = getName();

				newSheet.copyRange(newRange, oldSheet, oldRange, oldSheet, (short) 0, /* bCheckLocked */ false, (short) 7, /* bByRef */ true);
				oldSheet.clear(oldRange.getRow1(), oldRange.getCol1(), oldRange.getRow2(), oldRange.getCol2(), false, (short) 0, (short) 7, false);

				DataRange dataRange = newSheet.getDataRangeCollection().find(newRange.getRow1(), newRange.getCol1());
				dataRange.setName(name);
				setModified();

				return dataRange;
			}

			// On the same sheet the range moves in place and this object is returned.
			if (!oldRange.equals(newRange))
				move(newRange.getRow1(), newRange.getCol1(), newRange.getRow2(), newRange.getCol2() );
		}
		finally
		{
			m_sheetImpl.releaseLock();
		}

		return this;
	}

	public void move(int topRow, int leftCol, int bottomRow, int rightCol) throws F1Exception
	{
		m_sizerator.move(topRow, leftCol, bottomRow, rightCol);
	}
	
	/**
	 * Method invoked by data range anchor when an anchor is offset.
	 */
	protected void onAnchorOffset(int rowOffset, int columnOffset)
	{}

	protected void onChanged()
	{
		// An anchor change from outside restarts the cursor; changes caused by this range's own
		// growth are ignored because m_bGrowing is set.
		if(!m_bGrowing)
			m_sizerator.reset();
	}

	/**
	 * Set whether column widths are adjusted automatically.
	 *
	 * @param adjustColumnWidth is <code>true</code> if column widths
	 * 	are adjusted automatically
	 */
	public void setAdjustColWidth(boolean adjustColumnWidth)
	{
		if (m_adjustColumnWidth != adjustColumnWidth)
		{
			m_adjustColumnWidth = adjustColumnWidth;
			setModified();
		}
	}

	public void setCell(String value) throws F1Exception
	{
		// After setFormula for this cell the value is left alone, but formatting is still applied
		// below.
		if (!m_cellContainsFormula)
		{
			int col = getCurrentColumn();

			// Empty values clear the cell instead of going through setEntry.
			if ((value == null) || (value.length() == 0))
			{
				// An empty or null value clears only the value of an existing cell.
				Cell cc = m_sheetImpl.getCell(getCurrentRow(), col);
				if (cc != null)
				{
					cc.clearValue();
				}
			}
			else
			{
				try
				{
					m_sheetImpl.setEntry(getCurrentRow(), col, value);
				}
				catch (F1Exception ex)
				{
					// setEntry is tried first; when it fails with error code 4 the same string is
					// stored with setText, and any other error is rethrown.
					if (ex.getError() != 4)
					{
						throw ex;
					}
					m_sheetImpl.setText(getCurrentRow(), col, value);
				}
			}
		}
		applyCellFormatting();
	}

	public void setCell(double number) throws F1Exception
	{
		if (!m_cellContainsFormula)
		{
			// NaN clears an existing cell instead of storing a number.
			if(Double.isNaN(number))
			{
				Cell cell = m_sheetImpl.getCell(getCurrentRow(), getCurrentColumn());
				if(cell != null)
					m_sheetImpl.clearCell(getCurrentRow(), getCurrentColumn());
			}
			else
				m_sheetImpl.setNumber(getCurrentRow(), getCurrentColumn(), number);
		}
		applyCellFormatting();
	}

	public void setCell(boolean value) throws F1Exception
	{
		if (!m_cellContainsFormula)
		{
			m_sheetImpl.setLogical(getCurrentRow(), getCurrentColumn(), value);
		}
		applyCellFormatting();
	}
	
	public void setCellAsText(String text) throws F1Exception
	{
		if(text == null || text.length() == 0)
			setCellAsText((CharBuffer)null);
		else
			setCellAsText(new CharBuffer(text));
	}
	
	public void setCellAsText(CharBuffer text) throws F1Exception
	{
		if (!m_cellContainsFormula)
		{
			// Null or empty text clears only the value of an existing cell, as setCell(String)
			// does.
			if(text == null || text.length() == 0)
			{
				Cell cell = m_sheetImpl.getCell(getCurrentRow(), getCurrentColumn() );
				if(cell != null)
					cell.clearValue();
			}
			else
				m_sheetImpl.setText(getCurrentRow(), getCurrentColumn(), text);
		}
		applyCellFormatting();
	}
	
	public void setCell(MFCharBuffer text) throws F1Exception
	{
		if (!m_cellContainsFormula)
		{
			assert text != null;
			
			// Only a cell that already exists receives the buffer.
			Cell cell = m_sheetImpl.getCell(getCurrentRow(), getCurrentColumn() );
			if(cell != null)
			    cell.setMFCharBuffer(text);
		}
	}

	public void setCellHyperlink(String hyperlink, int dataType, String hmlText) throws F1Exception
	{
		final int currentRow = this.getCurrentRow();
		final int currentCol = this.getCurrentColumn();

		m_sheetImpl.addHyperlink( currentRow, currentCol, currentRow, currentCol, hyperlink, dataType, hmlText);
	}

	public void setCellConditionalFormatUsed(int cfUsed)
	{
		if (m_numCellCFUsed != cfUsed)
		{
			m_numCellCFUsed = cfUsed;
			setModified();
		}
	}

	public void setCellFormattingMode(short cellFormattingMode) throws F1Exception
	{
		// Accepts 1..6 and stores 4 as 5, so later comparisons only see 5; for example 4 stores 5
		// and marks the book modified unless 5 was already set.
		if (cellFormattingMode >= 1 && cellFormattingMode <= 6)
		{
			// modes 4 and 5 are both stored as 5
			if(cellFormattingMode == 4 || cellFormattingMode == 5)
				cellFormattingMode = 5;

			if (m_cellFormattingMode != cellFormattingMode)
			{
				m_cellFormattingMode = cellFormattingMode;
				setModified();
			}
		}
		else
		{
			// Anything outside 1..6 throws error 60 and leaves the mode unchanged.
			throw new F1Exception((short) 60);
		}
	}

	public void setColumnWidth(int newColumnWidth) throws F1Exception
	{
		final int col = getCurrentColumn();
		m_sheetImpl.setColWidth(col, col, newColumnWidth, false);
	}

	public void setColumnName(String columnName) throws F1Exception
	{
		startFieldInfo();
		setFieldLabel(columnName);
		endFieldInfo();
	}

	public void setColumnOutlineCollapsed(int col, boolean outlineCollapsed) throws F1Exception
	{
		m_rcInfoCache.setColOutlineCollapsed(col, outlineCollapsed);
	}
	public void setColumnOutlineCollapsed(boolean outlineCollapsed) throws F1Exception
	{
		m_rcInfoCache.setColOutlineCollapsed(getCurrentColumn(), outlineCollapsed);
	}

	public void setColumnOutlineLevel(int outlineLevel) throws F1Exception
	{
		final int col = getCurrentColumn();
		// remember to reset column outlining on the next range
		m_outliningSetColumn = true;

		// Applies straight to the sheet, unlike collapsed states, which wait in m_rcInfoCache
		// until endRange.
		m_sheetImpl.setColOutlineLevel(col, col, outlineLevel, false);
	}

	public void setColumnSummaryBeforeDetail(boolean bSummaryBeforeDetail)
	{
		m_sheetImpl.setColSummaryBeforeDetail(bSummaryBeforeDetail);
	}

	public void setDefaultColumnWidth(int defaultColWidth)
	{
		m_sheetImpl.setDefaultColWidth(defaultColWidth);
	}

	public void setDefaultRowHeight(int defaultRowHeight)
	{
		if (m_defaultRowHeight != defaultRowHeight)
		{
			m_defaultRowHeight = defaultRowHeight;
			setModified();
		}
	}

	public void setDefinedName(String name, String value)
	{
		m_definedNames.setValueName(name, value);
	}

	public void setFillDownFormulasAdjacentToRange(boolean bFillDownFormulasAdjacentToRange)
	{
		if (m_fillDownFormulasAdjacentToRange != bFillDownFormulasAdjacentToRange)
		{
			m_fillDownFormulasAdjacentToRange = bFillDownFormulasAdjacentToRange;
			setModified();
		}
	}

	public void setFormula(String formulaString) throws F1Exception
	{
		// Ignore all future calls to setCell.
		m_cellContainsFormula = true;

		final Group group = m_sheetImpl.getBook().getGroup();
		// The locale for parsing the formula depends on m_bRangeAttributeLocal.
		final BasicLocaleInfo locale = m_bRangeAttributeLocal
			? group.getBasicLocaleInfo()
			: group.getBasicLocaleInfo(1073807362);

		m_sheetImpl.setFormula(getCurrentRow(), getCurrentColumn(),
			formulaString, locale);
		
		applyCellFormatting();
	}

	public void setFormula(CalcFormula formula) throws F1Exception
	{
		// Ignore all future calls to setCell.
		m_cellContainsFormula = true;

		m_sheetImpl.setFormula(getCurrentRow(), getCurrentColumn(), formula);

		applyCellFormatting();
	}

	/**
	 * Flag to determine if field names are included.
	 * @param bIncludeFieldNames Flag for including field names.
	 */
	public void setIncludeFieldNames(boolean bIncludeFieldNames)
	{
		if (m_includeFieldNames != bIncludeFieldNames)
		{
			m_includeFieldNames = bIncludeFieldNames;
			setModified();
		}
	}

	/**
	 * Flag to determine if row numbers are included.
	 * @param bIncludeRowNumbers Flag for including row numbers.
	 */
	public void setIncludeRowNumbers(boolean bIncludeRowNumbers)
	{
		if (m_includeRowNumbers != bIncludeRowNumbers)
		{
			m_includeRowNumbers = bIncludeRowNumbers;
			setModified();
		}
	}

	/**
	 * Flag for how to insert cells when the range grows.
	 *
	 * @param insertMode the insert mode.
	 */
	public void setInsertMode(short insertMode)
	{
		if (m_insertMode != insertMode)
		{
			m_insertMode = insertMode;
			setModified();
		}
	}

	/**
	 * Set the name of the data range.
	 * @param groupName
	 */
	public void setName(String groupName) throws F1Exception
	{
		if (groupName == null || groupName.length() == 0)
		{
			throw new F1Exception((short) 2);
		}
		
		// A change of case only is ignored, so the stored name keeps its old spelling.
		if(!groupName.equalsIgnoreCase(getName()))
		{
			// The query's checkForDuplicateRangeName runs before the name is stored, so a throw
			// leaves the old name in place.
			DataQueryImpl queryImpl = DataQueryImpl.fromDataQuery(getQuery());
			if(queryImpl != null)
				queryImpl.checkForDuplicateRangeName(groupName);
			
			m_name = groupName;
		}
	}

	public RangeRef getRangeRef()
	{
		return new RangeRef(getRange());
	}	

	/**
	 * Flag to create a new sheet when the report is rendered.
	 * @param newSheet One of <code>CREATE_ON_CURRENT_SHEET</code> <code>CREATE_ON_NEW_SHEET</code> <code>CREATE_NO_ACTION</code>.
	 */
	public void setNewSheet(short newSheet)
	{
		m_createOnNewSheet = newSheet;
	}

	public void setRangeConditionalFormatUsed(int cfUsed)
	{
		if (m_numRangeCFUsed != cfUsed)
		{
			m_numRangeCFUsed = cfUsed;
			setModified();
		}
	}

	public void setRowConditionalFormatUsed(int cfUsed)
	{
		if (m_numRowCFUsed != cfUsed)
		{
			m_numRowCFUsed = cfUsed;
			setModified();
		}
	}

	public void setRowHeight(int newRowHeight) throws F1Exception
	{
		int row = getCurrentRow();
		m_sheetImpl.setRowHeight(row, row, newRowHeight, false, false);
	}

	public void setRowHidden(boolean newRowHidden) throws F1Exception
	{
		int row = getCurrentRow();
		m_sheetImpl.setRowHidden(row, row, newRowHidden);
	}

	public void setRowOutlineCollapsed(boolean outlineCollapsed) throws F1Exception
	{
		m_rcInfoCache.setRowCollapsed(getCurrentRow(), outlineCollapsed);
	}

	public void setRowOutlineLevel(int outlineLevel) throws F1Exception
	{
		int row = getCurrentRow();

		// remember to reset row outlining on the next range
		m_outliningSetRow = true;

		m_sheetImpl.setRowOutlineLevel(row, row, outlineLevel, false);
	}

	public void setRowSummaryBeforeDetail(boolean bSummaryBeforeDetail)
	{
		m_sheetImpl.setRowSummaryBeforeDetail(bSummaryBeforeDetail);
	}

	public void startCell() throws F1Exception
	{
		startCell(1,1);
	}

	private CellFormat getTempCellFormat()
	{
		// One CellFormat is reused and re-initialised on every call, so a caller must finish with
		// it before the next call.
		if (m_tmpCF == null)
			m_tmpCF = new CellFormat(m_bookImpl);
		m_tmpCF.init();
		return m_tmpCF;
	}

	/**
	 * Start of a cell.
	 *
	 */
	public void startCell(int hSpan, int vSpan) throws F1Exception
	{
		// Per-cell state is reset before columns are claimed; hSpan 3 gives a span of 2 and claims
		// 3 columns, while hSpan 0 or less claims one.
		m_cellFormatHSpan = hSpan > 0 ? hSpan-1 : 0;
		m_cellContainsFormula = false;
		m_numCellCFUsed = 0;
		m_cellFormat.init();

		m_sizerator.newCells(1+m_cellFormatHSpan);
	}

	/**
	 * Starts the field name row.
	 *
	 * @throws F1Exception
	 */
	public void startColumnName() throws F1Exception
	{
		startMetaData();
	}

	void deleteOldDefinedNames()
	{
		try
		{
			// Walks backwards so deleting index i does not shift names that are still to be
			// visited.
			for (int i = m_bookImpl.getDefinedNameCount() - 1; i >= 0; --i)
			{
				com.f1j.ss.DefinedName name = m_bookImpl.getDefinedName(i);

				String dataRange = name.getDataRange();

				if (dataRange != null)
				{
					// Deletes names on this sheet that set tagged with this range's name, except a
					// name spelled exactly like the range; any exception is swallowed and only
					// logged under assertions.
					if (m_sheetImpl == name.m_sheet && dataRange.equals(getName()) && !name.getName().equals(getName()))
					{
						m_bookImpl.deleteDefinedName(i);
					}
				}
			}
		}
		catch (Exception ex)
		{
			assert logException(ex);
		}
	}

	public boolean isSetValueFormat()
	{
		return isUseDrmlFormatting() || m_cellFormattingMode == 6;
	}
	
	/**
	 * Start of a range.  Called once before the dataRange is generated.
	 *
	 */
	public void startRange() throws F1Exception
	{
		// Order matters: the cursor is reset before the lock check so the check covers the anchor
		// area, old names are deleted before a new collection starts, and formats and outlines are
		// reset over the previous area.
		initFormattingCache();

		m_sizerator.reset();
		m_sizerator.checkLocked((short) 6); // Throws exception if locked

		deleteOldDefinedNames();
		m_definedNames = new DefinedNames(m_bookImpl);	// Clear defined names
		m_numRangeCFUsed = 0;

		resetRowFormats();

		m_rcInfoCache.reset();

		// Reset outlining if it has been set
		resetOutlining();
	}

	public void resetRowFormats() throws F1Exception
	{
		TArea allRangeRect = m_sizerator.getRange();

		// Formats are cleared too in DRML modes and mode 6, the same modes in which
		// applyCellFormatting writes formatting for each cell.
		boolean clearFormats = (isUseDrmlFormatting() || m_cellFormattingMode == 6);

		// Clear data range and possibly formats too
		m_sheetImpl.clear(allRangeRect.getRow1(), allRangeRect.getCol1(),
				allRangeRect.getRow2(), allRangeRect.getCol2(), false,
				(short) 0, (short) (2 | (clearFormats ? 1 : 0)), true);

		// In those modes row heights also go back to the sheet default and hidden rows are shown
		// again.
		if (clearFormats)
		{
			m_sheetImpl.setRowHeight(allRangeRect.getRow1(), allRangeRect.getRow2(),
				m_sheetImpl.getDefaultRowHeight(), false, true);
			m_sheetImpl.setRowHidden(allRangeRect.getRow1(),
				allRangeRect.getRow2(), false);
		}
	}

	public void resetOutlining() throws F1Exception
	{
		TArea allRangeRect = m_sizerator.getRange();

		// Levels are cleared only over the range, and only when the last run set some.
		if(m_outliningSetRow)
		{
			m_sheetImpl.setRowOutlineLevel(allRangeRect.getRow1(),
				allRangeRect.getRow2(), 0, false);
			m_outliningSetRow = false;
		}
		if(m_outliningSetColumn)
		{
			m_sheetImpl.setColOutlineLevel(allRangeRect.getCol1(),
				allRangeRect.getCol2(), 0, false);
			m_outliningSetColumn = false;
		}
	}

	/**
	 * Start of a row.  Called before a row is generated for the dataRange.
	 * Moves to the next row and sets the row height to the default if the
	 * default row height was changed.
	 *
	 * @throws F1Exception
	 */
	public void startRow() throws F1Exception
	{
		// Row-level state is reset before the cursor moves, so formats set for this row start
		// clean.
		m_numRowCFUsed = 0;
		m_rowFormat.init();
		m_sizerator.newRow();
		
		if(m_defaultRowHeight != 0)
			setRowHeight(m_defaultRowHeight);

		// With row numbers, the first cell of each row holds the data row number; the header row
		// gets an empty cell instead.
		if(m_includeRowNumbers)
		{
			startCell();
			if(m_includeFieldNames && m_sizerator.isFirstRow())
				setCellAsText("");
			else
				setCell(m_sizerator.getCurrentDataRowNumber());
			endCell();
		}
	}

	public void updateRowName(String name)
	{
		// The name may list several names separated by commas, for example "A, B" defines both A
		// and B, trimmed, at the current row.
		StringTokenizer tokens = new StringTokenizer(name, ",");

		while (tokens.hasMoreTokens())
			m_definedNames.updateRowName(tokens.nextToken().trim(), getCurrentRow(), getCurrentColumn());
	}

	public void updateCellName(String name, boolean rowAbsolute)
	{
		updateCellName(name, rowAbsolute, true);
	}

	public void updateCellName(String name, boolean rowAbsolute, boolean forceSheetLevel)
	{
		StringTokenizer tokens = new StringTokenizer(name, ",");

		while (tokens.hasMoreTokens())
			m_definedNames.updateCellName(tokens.nextToken().trim(), getCurrentRow(),
				getCurrentColumn(), rowAbsolute, forceSheetLevel);
	}

	public void updateRangeSize(TArea rect)
	{
		// Ignored while the range is growing, so its own cell shifts do not reset the cursor.
		if(!m_bGrowing)
		{
			setRange(rect);
			m_sizerator.reset();
		}
	}
	
	public void setRangeAttributeLocal(boolean bRangeAttributeLocal)
	{
		m_bRangeAttributeLocal = bRangeAttributeLocal;
	}
	
	public boolean getRangeAttributeLocal()
	{
		return m_bRangeAttributeLocal;
	}
	
	public void setRangeDataLocal(boolean bRangeDataLocal)
	{
		m_bRangeDataLocal = bRangeDataLocal;
	}
	
	public boolean getRangeDataLocal()
	{
		return m_bRangeDataLocal;
	}

	public boolean isVisibleInManager()
	{
		return m_bVisibleInManager;
	}

	public void setVisibleInManager(boolean bVisibleInManager)
	{
		m_bVisibleInManager = bVisibleInManager;
	}
	
	/**
	 * Returns true if the range uses DRML formatting.
	 *
	 */
	public boolean isUseDrmlFormatting()
	{
		// Modes 4 and 5 count as DRML formatting.
		return m_cellFormattingMode == 5 || m_cellFormattingMode == 4 || m_cellFormattingMode == 5;
	}

	/**
	 * Creates the RSML generator matching the query's schema version.
	 *
	 * @return the generator.
	 */
	private RsmlGenerator createRsmlGenerator()
	{
		// Picks the generator from the query's SchemaVersion option: "900" gives the 900 generator
		// with its defaults, "901" the 901 one, and any other value the 930 one.
		DataQuery query = getQuery();
		String schemaVersion = query.getIntermediateXmlOption("SchemaVersion");
		boolean b901Schema = schemaVersion.equals("901");
		boolean bIs930Schema = b901Schema ? false : !schemaVersion.equals("900");
		RsmlGenerator generator;
		
		if(!b901Schema && !bIs930Schema)
		{
			generator = new Rsml900Generator(getBook().getGroup(), getGroupingModelInfo());
		}
		else
		{
			if(bIs930Schema)
				generator = new Rsml930Generator(getBook().getGroup(), getGroupingModelInfo());
			else
				generator = new Rsml901Generator(getBook().getGroup(), query.is9xQueryOrLater(), getGroupingModelInfo());
			
			// options that are not set keep their defaults
			String enableGrouping = query.getIntermediateXmlOption("EnableGrouping");
			String includeColumnLabel = query.getIntermediateXmlOption("IncludeColumnLabel");
			String includeTableName = query.getIntermediateXmlOption("IncludeTableName");
			String trimStringValues = query.getIntermediateXmlOption("TrimStringValues");
			String encodeFloatingPoint = query.getIntermediateXmlOption("EncodeFloatingPoint");
			String includeValueAttribute = query.getIntermediateXmlOption("IncludeValueAttribute");

			// For 901 and 930 each option keeps the default shown when absent (true, except
			// IncludeValueAttribute false); a present value is true only for "true" in any case.
			generator.setEnableGrouping(enableGrouping != null ? "true".equalsIgnoreCase(enableGrouping) : true);
			generator.setIncludeLabel(includeColumnLabel != null ? "true".equalsIgnoreCase(includeColumnLabel) : true);
			generator.setIncludeTableName(includeTableName != null ? "true".equalsIgnoreCase(includeTableName) : true);
			generator.setEncodeFloatingPoint(encodeFloatingPoint != null ? "true".equalsIgnoreCase(encodeFloatingPoint) : true);
			generator.setShowFloatingPointValues(includeValueAttribute != null ? "true".equalsIgnoreCase(includeValueAttribute) : false);
			generator.setTrimStringValues(trimStringValues != null ? "true".equalsIgnoreCase(trimStringValues) : true);
		}
		return generator;
	}

	public DataRangeSizerator getSizerator()
	{
		return m_sizerator;
	}

	public void addAnchor(boolean bFlag)
	{
		getAnchor().insertAnchor((SheetImpl) getSheet(), bFlag);
	}

	protected void deleteAnchor(boolean bFlag)
	{
		getAnchor().deleteAnchor((SheetImpl) getSheet(), bFlag);
	}

	public void finishCopy()
	{
	}

	/**
	 * Removes cells from the sheet, shifting the following cells over them
	 * when requested, otherwise just clears them.
	 */
	private void deleteRange(int row1, int col1, int row2, int col2, boolean bShift, short direction) throws F1Exception
	{
		// With bShift the area is cleared and everything beyond it moves back by the cleared size:
		// direction 1 shifts left (4 over all rows), 2 shifts up (3 over all columns).
		if (bShift)
		{
			int nRowShift = 0;
			int nColShift = 0;

			switch (direction)
			{
				case 4:
					row1 = 0;
					row2 = 1073741823;
					// falls through
				case 1:
					m_sheetImpl.clear(row1, col1, row2, col2, false, (short) 0, (short) 3, true);
					nColShift = col2 - col1 + 1;
					col1 = col2 + 1;
					col2 += nColShift;
					// The moved block runs from just past the area to the sheet edge; for example
					// direction 2 with rows 20..29 clears them, then moves rows 30 to the last row
					// up by 10.
					if (col2 < 32767)
						col2 = 32767;
					break;
				case 3:
					col1 = 0;
					col2 = 32767;
					// falls through
				case 2:
					m_sheetImpl.clear(row1, col1, row2, col2, false, (short) 0, (short) 3, true);
					nRowShift = row2 - row1 + 1;
					row1 = row2 + 1;
					row2 += nRowShift;
					if (row2 < 1073741823)
						row2 = 1073741823;
					break;
				default:
					break;
			}

			try
			{
				// Set during the move so the anchor change it causes does not reset the sizerator.
				m_bGrowing = true;
				m_sheetImpl.move(row1, col1, row2, col2, -nRowShift, -nColShift, false, true, true, false, 1);
			}
			finally
			{
				m_bGrowing = false;
			}
		}
		else
		{
			// Without shifting, the area is only cleared, with the direction value passed as the
			// clear option.
			m_sheetImpl.clearRange(row1, col1, row2, col2, direction);
		}
	}

	private void appendRange(int row1, int col1, int row2, int col2, int direction, short flags) throws InvalidArgumentException, F1Exception
	{
		try
		{
			// Set around the shift so the resulting anchor change does not reset the sizerator.
			m_bGrowing = true;
			appendRange(m_sheetImpl, row1, col1, row2, col2, direction, flags);
		}
		finally
		{
			m_bGrowing = false;
		}
	}

	public static void appendRange(SheetImpl sheet, int row1, int col1, int row2, int col2, int direction, short flags) throws F1Exception
	{
		appendRange(sheet, row1, col1, row2, col2, direction, flags, true);
	}

	/**
	 * Makes room for the given area by moving the cells from the area
	 * onwards in the given direction.
	 */
	public static void appendRange(SheetImpl sheet, int row1, int col1, int row2, int col2, int direction, short flags, boolean bMoveOption)
		throws F1Exception
	{
		// Opens space by moving the block that starts at the area forward by the area's size:
		// direction 1 shifts right (4 over all rows), 2 shifts down (3 over all columns).
		int nRowShift = 0;
		int nColShift = 0;

		switch (direction)
		{
			case 4:
				row1 = 0;
				row2 = 1073741823;
				// falls through
			case 1:
				nColShift = col2 - col1 + 1;
				col2 = 32767 - nColShift;
				break;
			case 3:
				col1 = 0;
				col2 = 32767;
				// falls through
			case 2:
				nRowShift = row2 - row1 + 1;
				// The block ends the shift size short of the edge so it stays on the sheet; for
				// example direction 2 with rows 100..163 moves rows 100 to (1073741823 - 64) down
				// by 64.
				row2 = 1073741823 - nRowShift;
				break;
			default:
				break;
		}

		// An empty block, such as an area already at the sheet edge, moves nothing and skips the
		// lock check.
		if (row2 >= row1 && col2 >= col1)
		{
			sheet.checkLocked(row1, col1, row2, col2, (short) 6);
			sheet.move(row1, col1, row2, col2, nRowShift, nColShift, bMoveOption, false, true, false, flags);
		}
	}

	private void setRange(TArea rect)
	{
		getAnchor().copy(rect);
	}

	/**
	 * Resets the cache of cell formats.
	 */
	private void initFormattingCache()
	{
		// Called at the start and end of each range so formats cached in one run are not reused in
		// the next.
		m_cfOldRange = null;
		m_cfOldRow = null;
		m_cfOldCell = null;
		m_cfLast = null;
		m_frmOld = null;
		m_vctCacheFormats = null;
	}

	private void setCellFormat(CellFormat cellFormat, int row1, int col1, int row2, int col2) throws F1Exception
	{
		// Reuse the spreadsheet format of the last formatted cell when it is known.
		if( m_frmOld == null )
		{
			// The first cell after a reset applies the CellFormat and reads the resulting
			// spreadsheet format back into m_frmOld and the cache.
			cellFormat.setCellFormats( m_sheetImpl, row1, col1, row2, col2 );
			m_frmOld = m_sheetImpl.getCell( row1, col1 ).getFormat();

			addCacheFormat(cellFormat, m_frmOld);
		}
		else
		{
			// Later cells take that spreadsheet format directly, so applyCellFormatting must reset
			// m_frmOld whenever the combined format changes.
			for( int row = row1; row <= row2; ++row )
				for( int col = col1; col <= col2; ++col ) {
					m_sheetImpl.setFormat( row, col, m_frmOld );
				}
		}

		m_cfLast = cellFormat;
	}

	/**
	 * Combine range, row, and cell format.
	 * @return Combination of range, row, and cell format.
	 */
	private CellFormat getTheCellFormat() throws F1Exception
	{
		// Layers the range format, then the row format, then the cell format, combined in that
		// order.
		CellFormat cellFormat = new CellFormat(m_bookImpl);

		cellFormat.copy(m_rangeFormat, m_bookImpl.getNullCopyInfo());
		cellFormat.combine(m_rowFormat);
		cellFormat.combine(m_cellFormat);
		// Merged-cell alignment is on only when the cell spans extra columns.
		cellFormat.align().setMergeCells(m_cellFormatHSpan != 0);

		return cellFormat;
	}

	private CellFormat copyCellFormat(boolean modified, CellFormat cellFormat, CellFormat oldCellFormat)
	{
		// A snapshot is taken only when that level changed, reusing the old snapshot object when
		// there is one.
		if (modified && cellFormat != null)
		{
			if (oldCellFormat == null)
				oldCellFormat = new CellFormat(getBook());
			oldCellFormat.copy(cellFormat, getBook().getNullCopyInfo());
		}
		return oldCellFormat;
	}

	private void applyCellFormatting() throws F1Exception
	{
		// Only DRML modes and mode 6 format each cell; other modes leave cell formatting untouched
		// here.
		if (isUseDrmlFormatting() || m_cellFormattingMode == 6)
		{
			int row1 = getCurrentRow();
			int col1 = getCurrentColumn();
			int row2 = getCurrentRow();
			int col2 = getCurrentColumn() + m_cellFormatHSpan;

			// Old formatting is cleared over the cell and its span first.
			m_sheetImpl.clearRange(row1, col1, row2, col2, (short) 1);

			// Spanned cells skip the cache and always build and apply the merged format.
			if (m_cellFormatHSpan != 0)
			{
				getTheCellFormat().setCellFormats(m_sheetImpl, row1, col1, row2, col2);
			}
			else
			{
				// A level counts as modified when flagged changed or different from its snapshot;
				// when none is and a last format exists, that format is applied again.
				boolean rangeModified = m_rangeFormat.isChanged() || !m_rangeFormat.equals(m_cfOldRange);
				boolean rowModified = m_rowFormat.isChanged() || !m_rowFormat.equals(m_cfOldRow);
				boolean cellModified = m_cellFormat.isChanged() || !m_cellFormat.equals(m_cfOldCell);

				if (!rangeModified && !rowModified && !cellModified && m_cfLast != null)
				{
					setCellFormat(m_cfLast, row1, col1, row2, col2);
				}
				else
				{
					// Flags are cleared before combining, so the next cell sees the level as
					// unchanged unless it is edited again.
					m_rangeFormat.setChanged(false);
					m_rowFormat.setChanged(false);
					m_cellFormat.setChanged(false);

					CellFormat cellFormat = getTheCellFormat();
					// Need to reset m_frmOld because it must correspond to the current format
					// set.  If it doesn't, there may be a problem when setCellFormat tries
					// to set m_frmOld.
					if (!cellFormat.equals(m_cfLast))
						m_frmOld = findSSFormat(cellFormat);

					// When the combined format differs from the last one, m_frmOld has just been
					// set from the cache, or to null for a new format so setCellFormat reads it
					// back.
					setCellFormat(cellFormat, row1, col1, row2, col2);

					// Snapshots are refreshed only for the levels that changed.
					m_cfOldCell = copyCellFormat(cellModified, m_cellFormat, m_cfOldCell);
					m_cfOldRow = copyCellFormat(rowModified, m_rowFormat, m_cfOldRow);
					m_cfOldRange = copyCellFormat(rangeModified, m_rangeFormat, m_cfOldRange);
			    }
			}

			// Conditional formatting:
			//	-cell conditional formatting takes precedence over row conditional formatting,
			//  -row conditional formatting takes precedence over range conditional formatting,
			//	-range conditional formatting takes precedence over default formatting.

			if (m_numCellCFUsed != 0)
			{
				// cell conditional formatting

				ConditionalFormat[] cfArray = new ConditionalFormat[m_numCellCFUsed];

				for(int i = 0; i < m_numCellCFUsed; i++)
					cfArray[i] = m_cellCF[i];

				// Cell conditional formats go to the current top-left cell; row formats apply only
				// when the cell has none, and range formats only when neither has any.
				TArea rect[] = new TArea[1];//the setConditionalFormats method takes an array of rects

				TArea rangeRect = new TArea(row1, col1);
				rect[0] = rangeRect;

				m_sheetImpl.setConditionalFormats(cfArray, rect);

			}
			else if(m_numRowCFUsed != 0)
			{
				//row conditional formatting

				ConditionalFormat[] cfArray = new ConditionalFormat[m_numRowCFUsed];

				// The first m_numRowCFUsed row slots are copied into a fresh array.
				for(int i = 0; i < m_numRowCFUsed; i++)
					cfArray[i] = m_rowCF[i];

				TArea rect[] = new TArea[1];

				TArea rangeRect = new TArea(row1, col1);
				rect[0] = rangeRect;

				m_sheetImpl.setConditionalFormats(cfArray, rect);
			}
			else if (m_numRangeCFUsed != 0)
			{
				//range conditional formatting

				ConditionalFormat[] cfArray = new ConditionalFormat[m_numRangeCFUsed];

				// The first m_numRangeCFUsed range slots are copied the same way.
				for(int i = 0; i < m_numRangeCFUsed; i++)
					cfArray[i] = m_rangeCF[i];

				TArea rect[] = new TArea[1];

				TArea rangeRect = new TArea(row1, col1);
				rect[0] = rangeRect;

				m_sheetImpl.setConditionalFormats(cfArray, rect);
			}
		}
	}

	private Format findSSFormat(CellFormat cellFormat)
	{
		if (m_vctCacheFormats != null)
		{
			// Searches newest first; a miss returns null, which makes setCellFormat apply the
			// format and read it back.
			for (int i = m_vctCacheFormats.size() - 1; i >= 0 ; --i)
			{
				CacheFormat cacheFormat = m_vctCacheFormats.elementAt(i);

				if (cacheFormat.equals(cellFormat))
					return cacheFormat.getSSFormat();
			}
		}
		return null;
	}

	private void addCacheFormat(CellFormat cellFormat, Format ssFormat)
	{
		// The cache holds at most 100 entries; adding a 101st drops the oldest at index 0.
		if (m_vctCacheFormats == null)
		{
			// Allocate format cache
			m_vctCacheFormats = new Vector<CacheFormat>();
		}
		else if (m_vctCacheFormats.size() >= 100)
		{
			// Remove oldest format
			m_vctCacheFormats.removeElementAt(0);
		}
		m_vctCacheFormats.addElement(new CacheFormat(cellFormat, ssFormat));
	}

	/**
	 * Sets the modified flag on the book.
	 */
	protected void setModified()
	{	
		// Marks the book modified and invalidates the calculation engine's data extensions while
		// holding the book lock, which is released in finally.
		m_bookImpl.getLock();
		try
		{
			m_bookImpl.modified(true);
			m_bookImpl.getCalcEngine().invalidateAllDataExtensions();
		}
		finally
		{
			m_bookImpl.releaseLock();
		}
	}

	private static com.f1j.util.Array initFields(com.f1j.util.Array array, Class classType)
	{
		// An existing array is cleared and reused; the assertion checks that it holds the expected
		// element type.
		if(array == null)
			array = new com.f1j.util.Array(classType);
		else
		{
			assert array.getComponentType() == classType;
			array.clear();
		}
		return array;
	}
	private static StringArray initFields(StringArray array)
	{
		if(array == null)
			array = new StringArray(null, false, false, true);
		else
			array.clear();
		
		return array;
	}
	
	public void initFields()
	{
		m_arrSelectedFields = initFields(m_arrSelectedFields,DataRangeField.class);		
		m_saGroupedFields = initFields(m_saGroupedFields);
		m_arrSortedFields = initFields(m_arrSortedFields,DataRangeSortedField.class);

		m_strFieldLayout = null;
		m_strFieldStyle = null;
	}

	public void clearFields()
	{
		// Clears and then drops the arrays, so hasFields is false, the getters return null, and
		// the add methods need initFields again.
		initFields();
		m_arrSelectedFields = null;
		m_saGroupedFields = null;
		m_arrSortedFields = null;
	}

	public boolean hasFields()
	{
		// False both before initFields and when no field was selected.
		return m_arrSelectedFields != null && m_arrSelectedFields.getSize() > 0;
	}
	
	public void addSelectedField(String name, String label, String formula, String format, int summaryFunction, String summaryFormat)
	{
		assert m_arrSelectedFields != null;
		m_arrSelectedFields.add(new DataRangeField(name, label, formula, format, summaryFunction, summaryFormat));
	}
	
	public DataRangeField[] getSelectedFields()
	{
		DataRangeField[] array = null;
		if(m_arrSelectedFields != null)
		{
			array = new DataRangeField[m_arrSelectedFields.getSize()];
			for(int i = 0; i < array.length; ++i)
			{
				array[i] = (DataRangeField)m_arrSelectedFields.getObject(i);
			}	
		}
		return array;
	}

	public String[] getGroupedFields()
	{
		return (m_saGroupedFields == null) ? null : m_saGroupedFields.getArray();
	}

	
	public void addGroupedField(String field)
	{
		assert m_saGroupedFields != null;
		m_saGroupedFields.add(field);
	}
	
	
	public DataRangeSortedField[] getSortedFields()
	{
		DataRangeSortedField[] array = null;
		if(m_arrSortedFields != null)
		{
			array = new DataRangeSortedField[m_arrSortedFields.getSize()];
			for(int i = 0; i < array.length; ++i)
			{
				array[i] = (DataRangeSortedField)m_arrSortedFields.getObject(i);
			}	
		}
		return array;
	}
	
	public void addSortedField(String field, int order)
	{
		assert m_arrSortedFields != null;
		m_arrSortedFields.add(new DataRangeSortedField(field, order));
	}
	
	public String getFieldLayout()
	{
		return m_strFieldLayout;
	}
	
	public String getFieldStyle()
	{
		return m_strFieldStyle;
	}
	
	public void setFieldLayout(String layout)
	{
		m_strFieldLayout = layout;
	}
	
	public void setFieldStyle(String style)
	{
		m_strFieldStyle = style;
	}
	
	public void setSummaryDetail(boolean summaryDetail)
	{
		m_bSummaryDetail = summaryDetail;
	}
	
	public boolean isSummaryDetail()
	{
		return m_bSummaryDetail;
	}

	protected void onAdded()
	{
		// Registers this range's anchor on its sheet when the range is added.
		addAnchor(false);
	}

	protected void onDeleted() throws F1Exception
	{
		deleteAnchor(false);
	}

	public void invokeDesignMode()
	{
	}
	
	public void invokeRunMode()
	{
	}

	public void update() throws F1Exception
	{
		// When the size is not stored in the anchor, it is taken from the defined name on this
		// sheet spelled like the range.
		if(!m_bGetRangeFromAnchor)
		{
			m_bookImpl.getLock();
			try
			{
				TArea rangeRect = new TArea();
				com.f1j.ss.DefinedName definedName = m_bookImpl.findDefinedName(getName(), m_sheetImpl);

				// The name's formula is evaluated and the resulting area becomes the range;
				// without such a name only the cursor is reset.
				if (definedName != null && definedName.getFormula() != null)
				{
					CalcValue value = m_bookImpl.getCalcEngine().evaluate(definedName.getFormula(), m_sheetImpl, 0, 0, false); 
					rangeRect.set(value.getRow1(), value.getCol1(), value.getRow2(), value.getCol2());
					updateRangeSize(rangeRect);
				}
				else
				{
					m_sizerator.reset();
				}
			}
			finally
			{
				m_bookImpl.releaseLock();
			}
		}
		else
		{
			m_sizerator.reset();
		}
	}
	
	public void write(BifBookWriter bifBookWriter) throws Exception
	{
		writeRange(bifBookWriter);
	}
	
	protected void writeRange(BifBookWriter bifBookWriter) throws Exception
	{
		// Writes the layout the BIF constructor reads: flags, the anchor's four corners, then the
		// range, query and data source names.
		int flags = 0x0000;
		flags |= m_includeFieldNames ? 0x0001 : 0x0000;
		flags |= m_includeRowNumbers ? 0x0002 : 0x0000;
		flags |= m_fillDownFormulasAdjacentToRange ? 0x0004 : 0x0000;
		flags |= m_adjustColumnWidth ? 0x0008 : 0x0000;
		// Modes are masked to three bits each; for example insert mode 2 and formatting mode 5
		// give 0x20 | 0x280 | 0x800 = 0xAA0 before the low flag bits.
		flags |= (m_insertMode << 4) & 0x00070;
		flags |= (m_cellFormattingMode << 7) & 0x00380;
		// the anchor is always written
		flags |= 0x0800;
	    
		bifBookWriter.putInt(flags);

		Anchor tAnchor = getAnchor();

	    // Always save the anchor.
		bifBookWriter.putInt(tAnchor.getRow1());
		bifBookWriter.putInt(tAnchor.getCol1());
	    bifBookWriter.putInt(tAnchor.getRow2());
	    bifBookWriter.putInt(tAnchor.getCol2());

		// Without a query both the query and data source names are written as null.
		String strQueryName = (hasQuery()) ? getQuery().getName() : null;
		String strDataSourceName = (hasQuery()) ? getQuery().getDataSource().getName() : null;

	    bifBookWriter.writeString(getName());
	    bifBookWriter.writeString(strQueryName);
	    bifBookWriter.writeString(strDataSourceName);
	}

	/**
	 * Write the XSL documents to a BIF file.
	 * @param writer
	 * @param recordType
	 * @throws Exception
	 */
	public void writeXSLT(BifBookWriter writer, short recordType) throws Exception
	{
		// Source type 2 writes the document path; any other type writes the document text.
		short flags = 0;
		short sourceType = m_xsltDocument.getSourceType();
		// The content flag is set unless a path is written, the template flag for source type 3,
		// and the UTF-8 flag always.
		boolean bPath = (sourceType == 2);
		if (!bPath)
			flags |= XslFlags.XSL_CONTENT_TYPE_DOCUMENT;

		if (sourceType == 3)
			flags |= XslFlags.XSL_SOURCE_TYPE_TEMPLATE;

		flags |= XslFlags.XSL_DOCUMENT_UTF8;

		writer.start(recordType);
		writer.putShort(flags);

		writer.writeString(getName());

		// encode the XSL document or its path
		byte[] byBytes = bPath ? m_xsltDocument.getDocumentPath().getBytes("UTF-8")
			: m_xsltDocument.getDocument().toString().getBytes("UTF-8");
		// The text is written as UTF-8 bytes preceded by their byte count.
		writer.putInt(byBytes.length);
		writer.put(byBytes);

		writer.write();
	}

	public void setCalcExtensionsAsUsed()
	{
	}

	public void insertRowPageBreak()
	{
		// Adds a page break at the current row to the sheet's print settings.
		m_sheetImpl.getPrintInfo().getRowBreaks().add(getCurrentRow());
	}

	/**
	 * Data range type.
	 * @return Data range type.
	 */
	public short getType()
	{
		return 0;
	}	

	public String toString()
	{
		return m_name + ": " + getRange();
	}

	protected AreaAnchorEx getAnchor()
	{
		return m_anchor;
	}

	public void onBeforeOpen(QueryContext queryContext) throws F1Exception
	{
		assert Obj.actrace("onBeforeOpen() - " + getName());

		assert m_rsmlGenerator == null;

		// The DRML route is taken for formatting mode 5, a data handler of type 3, or an XSLT
		// document with a non-zero source type; otherwise results go straight to a
		// BasicRangeAdapter.
		if( getCellFormattingMode() == 5 || 
				getQuery().getDataHandlerType() == 3 || 
				(getXSLTDocument() != null && getXSLTDocument().getSourceType() != 0) )
		{
			DrmlProcessor drmlProcessor = new DrmlProcessor(this);
			// Without an XSLT document the processor's text listener is preferred, then its DOM
			// listener, then the basic adapter, depending on what the query context supports.
			if (getXSLTDocument().getSourceType() == 0)
			{
				if (queryContext.isResultListenerSupported(drmlProcessor.getTextListener()))
				{
					queryContext.addResultListener(drmlProcessor.getTextListener(), getSortingModelInfo());
				}
				else
				{					
					if (queryContext.isResultListenerSupported(drmlProcessor.getDomListener()))
					{
						queryContext.addResultListener(drmlProcessor.getDomListener(), getSortingModelInfo());
					}
					else
					{
						queryContext.addResultListener(new BasicRangeAdapter(this), getSortingModelInfo());
					}
				}
			}
			else
			{
				// With an XSLT document, results pass through a Transformer whose output feeds the
				// DRML processor's DOM listener.
				Transformer transformer = new Transformer(this);
				
				//We can always just ask the transformer for a dom listener
				transformer.addListener(drmlProcessor.getDomListener());

				DataQuery dataQuery = getQuery();
				
				// Row-source results are turned into RSML text by a generator feeding the
				// transformer; other result types go to the transformer's text or DOM listener.
				if (dataQuery.getResultType().isRowSourceType())
				{
					//create rsmlGenerator and interrogate it for the best way to handle the RowSource
					//the generator will be stored for later use
					
					m_rsmlGenerator = createRsmlGenerator();
					// The generator is kept in m_rsmlGenerator until onAfterOpen gives it the
					// metadata.
					m_rsmlGenerator.addListener(transformer.getTextListener());
					
					queryContext.addResultListener(m_rsmlGenerator.getRowListener(), getSortingModelInfo());
				}
				else
				{
					if (queryContext.isResultListenerSupported(transformer.getTextListener()))
					{
						queryContext.addResultListener(transformer.getTextListener(), getSortingModelInfo());
					}
					else
					{
						queryContext.addResultListener(transformer.getDomListener(), getSortingModelInfo());
					}
				}
			}
		}
		else
		{
			queryContext.addResultListener(new BasicRangeAdapter(this), getSortingModelInfo());
		}

		// Called after the listener is registered.
		invokeRunMode();
	}

	public void onAfterOpen()
	{
		assert Obj.actrace("onAfterOpen() - " + getName());
		// Only the row-source path creates a generator; in the other paths there is nothing to do
		// here.
		if(m_rsmlGenerator != null)
		{
			try
			{
				m_rsmlGenerator.setMetaData(getQuery().getMetaData(true));
			}
			catch (Exception ex)
			{
				assert logExceptionAndAssert(ex);
			}
			finally
			{
				// Cleared in finally so the next open starts without a generator, as onBeforeOpen
				// asserts.
				m_rsmlGenerator = null;
			}
		}
	}
	
	public void onMetadata()
	{
		assert Obj.actrace("onMetadata() - " + getName());

		try
		{
			// Calls setQuery with the same query, so its grouping or sort model is taken again
			// when this range has no sort yet.
			setQuery(getQuery());
		}
		catch(F1Exception f1e)
		{
			assert dumpDebugInfo(f1e, "Why?");
		}
	}

	public void onBeforeClose()
	{
		assert Obj.actrace("onBeforeClose() - " + getName());
	}

	public void onAfterClose()
	{
		assert Obj.actrace("onAfterClose() - " + getName());
	}

	public void onOpenFailed()
	{
		assert Obj.actrace("onOpenFailed() - " + getName());
	}

	public void onCloseFailed()
	{
		assert Obj.actrace("onCloseFailed() - " + getName());
	}

	public synchronized void exportRSML(final OutputStream os) throws Exception
	{		
		DataQuery dataQuery = getQuery();
		// Only row-source queries can be exported; other result types throw error 105.
		if (dataQuery.getResultType().isRowSourceType())
		{
			try
			{
				// A one-off listener that creates a pretty-printed RSML generator and writes each
				// text chunk to the stream as it arrives.
				class ExportRSMLListener extends ListenerMediator implements QueryListener, TextListener
				{
					private TextSource m_textSrc;
					private final OutputStream m_os;
					
					ExportRSMLListener(OutputStream os)
					{
						super(null);
						m_os = os;
					}
					
					public EventListener getListener()
					{
						return this;
					}
					
					public void onBeforeOpen(QueryContext queryContext) throws UnsupportedListenerException
					{
						assert Obj.actrace("onBeforeOpen() - " + DataRangeImpl.this.getName());
						
						assert DataRangeImpl.this.m_rsmlGenerator == null;
						// Uses the outer field so the generator is reachable from onMetadata;
						// exportRSML clears it in finally.
						DataRangeImpl.this.m_rsmlGenerator = createRsmlGenerator();
						
						DataRangeImpl.this.m_rsmlGenerator.setPretty(true);
						DataRangeImpl.this.m_rsmlGenerator.addListener(this);
						
						queryContext.addResultListener(DataRangeImpl.this.m_rsmlGenerator.getRowListener(), DataRangeImpl.this.getSortingModelInfo(), true);
						
						// Metadata is handed to the generator straight after registration.
						onMetadata();
					}
					public void onAfterOpen()
					{
						assert Obj.actrace("onAfterOpen() - " + DataRangeImpl.this.getName());
					}
					public void onMetadata()
					{
						assert Obj.actrace("onMetadata() - " + DataRangeImpl.this.getName());
						try
						{
							DataRangeImpl.this.m_rsmlGenerator.setMetaData(DataRangeImpl.this.getQuery().getMetaData(true));
						}
						catch(Exception ex)
						{
							assert dumpDebugInfo(ex, "Why?");
						}
					}
					public void onBeforeClose()
					{
						assert Obj.actrace("onBeforeClose() - " + DataRangeImpl.this.getName());
					}
					public void onAfterClose()
					{
						assert Obj.actrace("onAfterClose() - " + DataRangeImpl.this.getName());
					}
					public void onOpenFailed()
					{
						assert Obj.actrace("onOpenFailed() - " + DataRangeImpl.this.getName());
					}
					public void onCloseFailed()
					{
						assert Obj.actrace("onCloseFailed() - " + DataRangeImpl.this.getName());
					}
					public void onText(TextSource textSrc)
					{
						// Each chunk is written as soon as it arrives.
						m_textSrc = textSrc;
						try
						{
							write();
						}
						catch (IOException ex)
						{
							assert Debug.dumpDebugInfo(ex, "");
						}
					}
					
					private void write() throws IOException
					{
						char chars[] = m_textSrc.getChars();
						if (chars != null)
						{
							// The XML declaration names no encoding, so the text goes out as UTF-8.
							m_os.write(new String(chars).getBytes("UTF-8"));
						}
					}
				}
				ExportRSMLListener listener = new ExportRSMLListener(os);
				// Runs the query once through the book's report model with this listener.
				getBook().getReportModel().run((DataQueryImpl) dataQuery, listener);
			}
			finally
			{
				// Cleared even when the run throws, so a later open does not find a leftover
				// generator.
				m_rsmlGenerator = null;
			}
		}
		else
		{
			throw new F1Exception((short) 105);
		}
	}

	/**
	 * Whether the area crosses the boundary of this range.
	 */
	public boolean isOverAnyBoundary(TAreaConst area)
	{
		// True when the area touches the range but is not entirely inside it; for example with the
		// range at rows 1..5 and columns 1..3, an area at rows 4..6 and columns 2..4 crosses the
		// boundary.
		return intersects(area) && !getRange().contains(area);
	}

	/**
	 * Whether this RangeReportImpl supports user specified xsl or not
	 *
	 * @return whether this RangeReportImpl supports user specified xsl or not
	 */
	public boolean isUserSpecifiedXsl()
	{
		return true;
	}

	/**
	 * Return the grouping index of a grouping given its KeyName
	 *
	 * @param keyName the KeyName of the grouping
	 *
	 * @return the grouping index of a grouping given its KeyName
	 */
	public int getMetaDataGroupIndex(String keyName)
	{
		int groupIdx = -1;
		// Searches from the last group; returns -1 when no group has that key.
		for(int i = getGroupingModelInfo().getGroupCount() - 1; i >= 0; --i)
		{
			if(getGroupingModelInfo().getGroupInfo(i).getKeyName().equals(keyName))
			{
				groupIdx = i;
				break;
			}
		}
		return groupIdx;
	}
	
	public void setUsed()
	{
		// Calls hitIndexer on every cached spreadsheet format and on m_frmOld.
		if (m_vctCacheFormats != null)
		{
			for (CacheFormat cacheFormat : m_vctCacheFormats)
				cacheFormat.setUsed();
		}

		if (m_frmOld != null)
			m_frmOld.hitIndexer();
	}

	/**
	 * Anchor of type eDataRange kept with the sheet's anchors; sheet edits reach the range through
	 * onChanged, offset, onDie and the check methods below.
	 */
	private final class DataRangeAnchor extends AreaAnchorEx
	{
		protected DataRangeAnchor(DataRangeAnchor dataRangeAnchor, CopyInfo copyInfo)
		{
			super(dataRangeAnchor, copyInfo);
		}

		private DataRangeAnchor(int topRow, int leftCol, int bottomRow, int rightCol)
		{
			// Creates the anchor on the outer range's sheet, so m_sheetImpl must be set before it
			// is built.
			super(DataRangeImpl.this.m_sheetImpl, topRow, leftCol, bottomRow, rightCol, eDataRange, 16);
		}

		private DataRangeImpl getDataRangeImpl()
		{
			return DataRangeImpl.this;
		}

		public Mutable newInstance(CopyInfo copyInfo)
		{
			assert !copyInfo.isUndo();
			
			// NOTE: the data range is not added to the collection here but in DataRangeAnchor.copy,
			//       so it gets added after the copy.
			DataRangeImpl dataRangeImpl = (DataRangeImpl) DataRangeImpl.this.newInstance(copyInfo);
			// Copying the anchor copies the whole range; the new range's anchor is returned.
			return dataRangeImpl.getAnchor();
		}

		public void copy(Const c, CopyInfo copyInfo)
		{
			final com.f1j.ss.CopyInfo tCopyInfo = (com.f1j.ss.CopyInfo) copyInfo;
			assert !tCopyInfo.isUndo();

			final DataRangeAnchor dataRangeAnchor = (DataRangeAnchor) c;
			
			// The owning range is copied and added to the destination sheet's collection before
			// the anchor values are copied.
			DataRangeImpl.this.copy(dataRangeAnchor.getDataRangeImpl(), copyInfo);
			((DataRangeCollectionImpl) tCopyInfo.getDstSheet().getDataRangeCollection()).add(DataRangeImpl.this);
			
			super.copy(c, copyInfo);
		}
		
		public void copyAreaAnchorValues(Const c, CopyInfo copyInfo)
		{
			super.copy(c, copyInfo);
		}

		public void offset(int rowOffset, int colOffset)
		{
			// The range is told of every offset after the anchor itself has moved.
			super.offset(rowOffset, colOffset);

			DataRangeImpl.this.onAnchorOffset(rowOffset, colOffset);
		}

		public void onDie()
		{
			try
			{
				// When the anchor dies with its cells, the range is removed from its sheet's
				// collection.
				DataRangeImpl.this.m_sheetImpl.getDataRangeCollection().delete(DataRangeImpl.this);
			}
			catch (F1Exception ex)
			{
				assert logException(ex);
			}
		}

		public boolean copiesWithCells(short modification)
		{
			BookImpl book = DataRangeImpl.this.getBook();
		   	// Copies with its cells only for modification 7, and only in design mode or during a
		   	// callback.
		   	return ( modification == 7 && (book.isReportModeDesign() || book.isDoingCallback()) );
		}

		public void checkNewArrayFormula(int row1, int col1, int row2, int col2) throws DataConflictException
		{
			//Data ranges cannot be created over array formulas.
			throw new DataConflictException();
		}

		public boolean diesWithCells(short modification)
		{
			BookImpl book = DataRangeImpl.this.getBook();
	   		return ( modification == 7 && (book.isReportModeDesign() || book.isDoingCallback()) );
		}

		protected void onChanged()
		{
			assert actrace("DataRangeAnchor[" + DataRangeImpl.this.getName() + "]::onChanged " + toString());
			
			// The anchor updates itself first, then the range decides whether to reset its cursor.
			super.onChanged();

			DataRangeImpl.this.onChanged();
		}

		public Anchor getClonedAnchor(CopyInfo copyInfo)
		{
			// Undo keeps this anchor; other copies must be between sheets and return the anchor of
			// the range with the same name on the destination sheet.
			if(copyInfo.isUndo())
			{
				return this;
			}

			com.f1j.ss.CopyInfo content = (com.f1j.ss.CopyInfo)copyInfo;
			assert content.isCopyBetweenSheets();

			return ((DataRangeImpl)content.getDstSheet().getDataRangeCollection().find(DataRangeImpl.this.getName())).getAnchor();
		}

		public void checkShear(Anchor.Params p) throws DataConflictException
		{
			// Any shear of the area is refused.
			throw new DataConflictException(DataConflictException.ePlacementCollision);
		}

		public void checkPartialChange(Anchor.Params p) throws DataConflictException
		{
				// Applies to plain moves and to copies; inserts and deletes pass.
				if ((p.isMove() && !p.isInsertOrDelete()) || p.isCopy())
				{
					// On the same sheet, any overlap of source or destination with this range is
					// refused.
					if ((p.getSheet() == p.getDstSheet()) && (p.srcOverlaps(this.getRangeDirect()) || p.dstOverlaps(this.getRangeDirect())))
							throw new DataConflictException(DataConflictException.ePartialChange); // Src and dst intersecting with dataRange

					// A source that fully contains another data range is refused too.
					if(srcContainsAnyReportRange(p))
						throw new DataConflictException(DataConflictException.ePlacementCollision);
				}
		}

		private boolean srcContainsAnyReportRange(Anchor.Params p)
		{
			// do not allow moving a range report on top of another one
			boolean containsrange = false;
			//get the ranges
			DataRange ranges[] = p.getSheet().getDataRangeCollection().find(p.getRow1(),p.getCol1(),p.getRow2(),p.getCol2());
			// iterate through the range report to see if src contains any of them
			if(ranges  != null && ranges.length > 0)
			{
				// The source area is compared with each data range it touches.
				TArea srcRect = new TArea(p.getRow1(), p.getCol1(), p.getRow2(), p.getCol2());
 				for(int i = 0; !containsrange && i< ranges.length; i++)
				{
					DataRange dataRange = ranges[i];
					 //check to see if the range is not this range before we check (this is because range changes during copy have same range)
					TArea dataRangeRect = dataRange.getRange().getRangeDirect();
					// This range itself is left out, so a change that covers only this range is
					// not refused here.
					containsrange  =  (dataRange != DataRangeImpl.this && srcRect.contains(dataRangeRect));
				}
			}
			return containsrange;
		}
	}


	/**
	 * Flags written with the XSL document record.
	 */
	public static interface XslFlags
	{
		// Set when the content is the document itself; clear for a path.
		short XSL_CONTENT_TYPE_DOCUMENT = 0x01;

		/**
		 * Wizard generated document that writes its own field format code.
		 */
		short XSL_9_0_2_1_WIZ_FIELDS = 0x02;

		/**
		 * Wizard generated document that writes its own summary/detail
		 * outlining code.
		 */
		short XSL_9_0_2_1_WIZ_SUMMARY_DETAIL = 0x04;

		/*
		 * Wizard generated document that writes its own automatic
		 * column widths code.
		 */
		short XSL_9_0_2_1_WIZ_AUTO_COLUMN_WIDTHS = 0x08;

		/* The source is a report template. */
		short XSL_SOURCE_TYPE_TEMPLATE = 0x10;

		/**
		 * Set if the XSL document is encoded in UTF-8.
		 */
		short XSL_DOCUMENT_UTF8 = 0x20;
	}
}
