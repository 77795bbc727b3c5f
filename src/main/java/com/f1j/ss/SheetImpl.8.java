package com.f1j.ss;

import com.obvivio.io.OutputStream;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.ss.hyperlink.HyperlinkImpl;
import com.f1j.ss.styles.Format;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.Name;
import com.f1j.util.ParseConstants;
import com.f1j.util.SharedObjEx;
import com.f1j.util.StringParser;
import com.f1j.util.TextConverter;

/**
	Contains text and formatting data.
*/
public class SheetImpl
extends SharedObjEx
implements Sheet, Constants, ParseConstants
{
	////////////////////
	// Private Fields //
	////////////////////

	/**
		Indicates whether this object is valid for reading and writing
		or not.
	*/
	private boolean m_dead = false;


	boolean m_bEnableProtection;
	int m_protectionFlags;

	short m_nProtectionPassword;

	/** the maximum number of columns */
	private int m_nColCount = 255;

	/** the current hidden state of the sheet */
	short m_eHiddenState;

	/* top left cell name, like "D11" */
	private String m_topLeftName;

	HdrNames m_rowNames = new HdrNames();
	HdrNames m_colNames = new HdrNames();

	/** the sheet name */
	private final Name.Default m_name;

	/* The VBA code name. */
	String m_strCodeName;

	/** column information */
	public RCInfoList m_colInfo;

	/** row information */
	public RCInfoList m_rowInfo;

	/**
		Represents a collection of all the rows on this sheet, and through
		them all of the cells. A row is created only when needed.
	*/
	public final Row.Array m_rows = new Row.Array();

	/** Manufacturer of cells */
	private final Cell.Factory m_cellFactory = new Cell.Factory();

	/** last object id */
	int m_nLastObjID;

	/**
		Keeps track of all outstanding hyperlink objects
	*/
	private final com.f1j.util.Array m_hyperlinks = new HyperlinkImpl.Array();

	/** print widget info */
	PrintInfo m_printInfo;

	/**
		<code>true</code> if this is a sheet for instance of a matrix script.
	*/
	private boolean m_isMatrixScriptInstance;

	private final SheetViewInfoCollection m_sheetViewInfos;

    /** headers formats */
    Format m_topLeftHdrFormat;
    Format m_rowHdrFormat;
    Format m_colHdrFormat;

	/** scratch string parser */
	private StringParser m_tmpStringParser;
	/** scratch formats */
    Format[] m_tmpFormat;
    private Format[] m_rowTmpFormat;
    private Format[] m_colTmpFormat;
	/** keeps the existing cell when a cell has to be replaced */
	private Cell m_saveCell;
	public final BookImpl m_book;

	/** index of this sheet in the book */
	int m_nSheet;

	////////////////////
	// Public Methods //
	////////////////////

	public void writeTabbedText(int nRow1, int nCol1, int nRow2, int nCol2,
			boolean bText, OutputStream out, CharBuffer cb, short nFileCodePage) throws Exception {
		// Output goes to exactly one place. With no CharBuffer, text is encoded through the code
		// page's converter and written to out. With a CharBuffer, it is appended to cb and out is
		// not used.
		TextConverter conv = cb == null ? Locale.getTextConverter(nFileCodePage) : null;
        TArea range = new TArea(nRow1, nCol1, nRow2, nCol2);
		FormatBuffer fb = new FormatBuffer();   // used for both formula text and formatted values

		byte cVals[] = new byte[48];    // used to hold converted value
		int iLen;

		// make sure we have a valid range
		boolean wholeRows = range.isWholeRows();
		boolean wholeCols = range.isWholeCols();
		// Clamps the scan limit to the last allocated row. Rows past it hold no cells.
		int row2 = m_rows.getSize()-1;
		if(row2 > range.getRow2())
			row2 = range.getRow2();

		if(wholeRows) // this is also true in the case of the whole sheet
		{
			if(wholeCols)
				getActiveRange(range);
			else
			{
				// get max active columns
				range.setCols(0, -1);
				for(int row = range.getRow1(); row <= row2; ++row)
				{
					Row rowObj = getRow(row);
					if(rowObj != null)
					{
						iLen = rowObj.getCell2();
						if(iLen > range.getCol2())
							range.setCol2(iLen);
					}
				} // for(row = nRow1; row <= row2; ++row)
			}
		}
		else if(wholeCols)
		{
			// find last row with data in it
			int row = row2;
			// Scans upward from the last row for one with a cell in the column span.
			// range.getRow1() itself is never tested, so the range always keeps at least its first
			// row.
			while(row > range.getRow1())
			{
				Row rowObj = getRow(row);
				if(rowObj != null)
				{
					Cell cell = null;
					for(int col = range.getCol1(); col <= range.getCol2(); ++col)
					{
						cell = rowObj.getCell(col);
						if(cell != null)
							break;
					}
					if(cell != null)
						break;
				}
				--row;
			}
			range.setRow2(row);
		}

		// (0, 0, -1, -1) makes the row loop below run zero times, so nothing past the converter's
		// leading bytes is written.
		if(range.isInvalid())
    	{
			range.set(0, 0, -1, -1);
    	}

		// start the conversion; the converter may emit leading bytes
		iLen = conv != null ? conv.fromUnicode(cVals, fb, 0, 0) : 0;

		if (iLen < 0)   // then allocate the needed size and repeat
		{
			cVals = new byte[conv.fromUnicode(null, fb, 0, 0)];
			iLen = conv.fromUnicode(cVals, fb, 0, 0);
    	}
		if (iLen > 0)
			out.write(cVals, 0, iLen);

		// now output all the cells with values
		for(int row = range.getRow1(); row <= range.getRow2(); ++row)
    	{
			Row rowObj = getRow(row);
			int col = range.getCol1();
			while(true)
			{
				// write the cell field
				if(rowObj != null)
				{
					Cell cell = rowObj.getCell(col);
					if(cell != null)
					{
						// get the cell's text or value
						if(bText)
							cell.getText(fb, getGroup());
						else
	        	            cell.getFormat().getValueFormat().format(getGroup(), cell, fb);

		            	if(conv != null) // then need to convert unicode
		            	{
		            		int nLen = fb.getLength();
		        			// try using existing byte buffer, if not big enough then allocate the needed size
		                	if((iLen = conv.continueFromUnicode(cVals, fb, 0, nLen)) < 0)
		                	{
		                		cVals = new byte[conv.continueFromUnicode(null, fb, 0, nLen)];
		                		iLen = conv.continueFromUnicode(cVals, fb, 0, nLen);
		                		assert(iLen >= 0);
		                	}
		        			out.write(cVals, 0, iLen);
		            	}
		            	else
		            	{
		            		cb.fastGrowSize(fb.length());
		            		cb.append(fb);
		            	}
					}
				}

				// Tabs go between cells only, never after the last column.
				if(col == range.getCol2())
					break;
				++col;
				if (conv != null) // then need to convert unicode
				{
					fb.clear();
					fb.append('\t');
					// A single tab is expected to fit in the current cVals, so no grow-and-retry
					// is done here.
					iLen = conv.continueFromUnicode(cVals, fb, 0, 1);
					assert(iLen >= 0);
					out.write(cVals, 0, iLen);
				}
				else
					cb.append('\t');
			}

			// The converter path ends each row with CR LF, but the CharBuffer path ends it with LF
			// only, so the two outputs differ in line endings.
			if (conv != null) // then need to convert unicode
			{
				fb.clear();
				fb.append('\r');
				fb.append('\n');
    			
				iLen = conv.continueFromUnicode(cVals, fb, 0, 2);
				assert(iLen >= 0);
				out.write(cVals, 0, iLen);
			}
			else
				cb.append('\n');
    	}    	
	}


	/**
	 * Copies the row info of another sheet into this sheet.
	 * The two sheets must have the same BookImpl.
	 * @param worksheet sheet whose row info is copied
	 * @param row1 first row
	 * @param row2 last row
	 */
	public void copyRowInfo(SheetImpl worksheet, int row1, int row2) {

        // Both sheets must share a book, because the copy uses this book's null copy info.
        assert m_book == worksheet.m_book;

		m_rowInfo.copy(worksheet.m_rowInfo, m_book.getNullCopyInfo());
	}

	/**
	 * Copies the column info of another sheet into this sheet.
	 * The two sheets must have the same BookImpl.
	 * @param worksheet sheet whose column info is copied
	 * @param col1 first column
	 * @param col2 last column
	 */
	public void copyColumnInfo(SheetImpl worksheet, int col1, int col2) {

        assert m_book == worksheet.m_book;

		m_colInfo.copy(worksheet.m_colInfo, m_book.getNullCopyInfo());
	}

    //////////////////////////
	// Private/Protected Methods //
	//////////////////////////

	private void initTemporaryMembers()
	{
		// Only m_tmpFormat is filled. The row and column scratch arrays start with three null
		// slots.
		m_tmpStringParser = new StringParser(m_book.getGroup());
		m_tmpFormat = new Format[3];
		m_rowTmpFormat = new Format[3];
		m_colTmpFormat = new Format[3];
	    for (int i = 0; i < 3; i++)
	    {
			m_tmpFormat[i] = new Format();
		}
	}
    
    /**
		Constructs a new <code>SheetImpl</code>.

		@param bookAncestor the book owning this sheet
		@param nSheet index of this sheet
		@param bNeverRecalc whether this sheet is never recalculated
	*/
	protected SheetImpl(BookImpl bookAncestor, int nSheet, boolean bNeverRecalc)
	{
		// Must be set before initTemporaryMembers(), which reads m_book.getGroup().
		m_book = bookAncestor;
		m_sheetViewInfos = new SheetViewInfoCollection();

        initTemporaryMembers();

		m_bNeverRecalc = bNeverRecalc;

		m_nSheet = nSheet;

		m_name = new Name.Default(getGroup(), "");
		m_strCodeName = "";

		// row object
		m_rowInfo = new RCInfoList(this, false);
		// col object
		m_colInfo = new RCInfoList(this, true);

		// fill in row/col info structs
		initRCInfos();

		// init print info
		m_printInfo = new PrintInfo(this);

		invalidateSupBooks();
		invalidateOrder();
	}

    /**
	 * Copies sheet from one book into sheet in another book.
	 * @param sheetSrc source sheet from source book
	 * @param cpInfo copy information
	*/
	private SheetImpl(SheetImpl sheetSrc, com.f1j.util.CopyInfo cpInfo)
	{
		super(sheetSrc, cpInfo);

		// get our book dst
		m_book = (BookImpl) sheetSrc.m_book.getDstCopy(cpInfo);
		m_sheetViewInfos = new SheetViewInfoCollection();

		m_name = new Name.Default(getGroup(), "");
		initTemporaryMembers();

		// On undo copies, the code name and m_bNeverRecalc are not set and keep their field
		// defaults. Otherwise m_bNeverRecalc comes from the destination book, not from the source
		// sheet.
		if (!cpInfo.isUndo())
		{
			// check that we must not recalc this sheet
			m_bNeverRecalc = m_book.m_bNeverRecalc;
			m_strCodeName = sheetSrc.m_strCodeName;
		}
	}
    
	void visitAllFormulas(boolean bVisitForRecalc, boolean bVisitForCompile
									  , boolean bCheckInterrupt, short statusBits) 
									  	throws InterruptedException
	{
		Group g = m_book.getGroup();
						  
		// With no group, no formula is visited at all.
		if(g == null)
			return;

		int rowCount = getRowCount();
		for(int i = 0; i < rowCount; ++i)
		{
			Row x_row = m_rows.get(i);
			if(x_row != null)
			{
				// The interrupt check runs once per allocated row, not once per cell. Interruption
				// surfaces as InterruptedException.
				if(bCheckInterrupt)
					g.checkForInterrupt();

				int col2 = x_row.getColCount();
            	Cell[] cells = x_row.m_cells;
				for(int j = 0; j < col2; ++j)
				{
					Cell x_cell = cells[j];
					if(x_cell != null && x_cell.isFormula())
						x_cell.visitFormula(bVisitForRecalc, bVisitForCompile);
				}
			}
		}
		
		// also visit the formulas of shapes and conditional formats
		if(bVisitForRecalc)                               
		{
			if(hasDrawing())
			{
				com.f1j.drawing.DrawingImpl drawingImpl = getDrawingImpl();
				for(int i = 0; i < drawingImpl.getShapeCount(); ++i)
				{
					ShapeImpl shapeImpl = drawingImpl.getShapeImpl(i);
					if(shapeImpl.m_cd != null)
						((ClientDataImpl) shapeImpl.m_cd).setFormulasAsUsed(statusBits);
				}
			}
			
			for(int i = getConditionalFormatInfoCount(); --i >= 0;)
			{
				ConditionalFormatInfo cfi = getConditionalFormatInfo(i);
				cfi.setFormulasAsUsed();
			}
		}
	}
    
	public void setUsed() 
	{
		// mark all cells is used
		BookIterator bi = new BookIterator(this);

		if(bi.getFirst())
		{
			do {
				bi.m_cell.setUsed();
			} while(bi.getNext());
		}

		if(hasDrawing())
		{
			com.f1j.drawing.DrawingImpl drawingImpl = getDrawingImpl();
			for(int i = 0; i < drawingImpl.getShapeCount(); ++i)
				((ClientDataImpl) drawingImpl.getShapeImpl(i).m_cd).setFontsAsUsed();
		}                  

	    // mark row col info format used
		m_rowInfo.getFirst();
		do {
		    m_rowInfo.m_curItem.getFormat().hitIndexer();
		} while(m_rowInfo.getNext());       

		m_colInfo.getFirst();
		do {
		    m_colInfo.m_curItem.getFormat().hitIndexer();
		} while(m_colInfo.getNext());

		// These must be non-null here. init() sets them to null, and only checkTopLeftHdrFormat()
		// assigns them.
		m_topLeftHdrFormat.hitIndexer();
		m_rowHdrFormat.hitIndexer();
		m_colHdrFormat.hitIndexer();

		// also visit pivot ranges, data range collection
		// and conditional formats
		for(int i = 0; i < getPivotRangeCount(); ++i)
		    getPivotRangeImpl(i).setUsed();                
		DataRangeCollection dataRanges = getDataRangeCollection();
		if(dataRanges instanceof DataRangeCollectionImpl)
			((DataRangeCollectionImpl) dataRanges).setUsed();

		for(int i = getConditionalFormatInfoCount(); --i >= 0;)
		{
	        ConditionalFormatInfo cfi = getConditionalFormatInfo(i);
	        cfi.hitIndexer();
		}
	}


	/** initialize row col info */
	private void initRCInfos()
	{
		m_rowInfo.init(1073741823, 255, 255, true);

		int nDefColWidth = 1600;
		int nColWidth = 2342;
		int nUnits = getBook().getColWidthUnits();

		// The defaults 1600 and 2342 are in the other unit and are converted when the book uses
		// unit 1. The converted values must fit in a short for m_colInfo.init.
		if(nUnits == 1)
		{
			nDefColWidth = (int) convertColWidth(nDefColWidth, true);
			nColWidth = (int) convertColWidth(nColWidth, true);
		}

		m_colInfo.init(32767, (short) nColWidth, (short) nDefColWidth, false);

		invalidateRowHeight(0, 1073741823);
	}

    /**
		Resets the member fields of the <code>SheetImpl</code> class to the
		initial default values.

		@param bResetRefCount if <code>true</code> the header formats are created
        @param setLocaleName passed to the print info; if <code>false</code> a new code name is set
	*/
	void init(boolean bResetRefCount, boolean setLocaleName)
    {
    	SheetViewInfo defSheetViewInfo = getHeadlessSheetViewInfo();

		initRCInfos();

		m_nLastObjID = 0;  							// number of last object (0==none)

		m_eHiddenState = 0;  						// hidden state of (visual) view
		m_bEnableProtection = false;  					// protection enabled

		m_protectionFlags = 17408;
		m_isMatrixScriptInstance = false;

		m_nProtectionPassword = 0;  				// protection password, 0 if no password

        m_colHdrFormat = null;
        m_rowHdrFormat = null;
        m_topLeftHdrFormat = null;
        defSheetViewInfo.init();

		// init print info
		m_printInfo.init(Locale.getBasicLocaleInfo(m_book.getGroup()), setLocaleName);

		// A new code name is generated only when setLocaleName is false.
		if(!setLocaleName)
			m_strCodeName = getNextAvailableSheetName(false, true);
			// initialize name with default
		setName(getNextAvailableSheetName(false, false), true, false);

		// proper default values for selections if none selected so far
		for (int i = 0; i < 4; ++i)
		{
			if (defSheetViewInfo.getSelection(i).getAreaCount() == 0)
				defSheetViewInfo.getSelection(i).setSelection(0, 0);
		}
		
		// The header formats nulled above are recreated only when bResetRefCount is true.
		if(bResetRefCount)
			checkTopLeftHdrFormat();  
    }    
    
		
    /**
     * Creates a new chart sheet.
     */
    public void initChartSheet()
    {
		setSheetType((short) 1);
    	getHeadlessSheetViewInfo().initChartSheet();
    }

    /**
		Resets the member fields of the <code>Sheet</code> class to the
		initial default values.  
	*/
	void clear(boolean bClearAllRows) 
	{
		super.clear();

		// Without bClearAllRows, only the base state is cleared. Names, row and column info, print
		// info and hyperlinks stay.
		if(bClearAllRows)
		{
			m_topLeftName = null;

			m_rowInfo.clear();
			m_colInfo.clear();

			initRCInfos();
			getHeadlessSheetViewInfo().clear();

			m_rowNames.clear();
			m_colNames.clear();

			m_printInfo.clear();
    
			m_strCodeName = "";
			m_name.clear();
			m_hyperlinks.clear();
		}
	}    

    /**
		Sets the <code>Row</code> object at a row index.
		
		@param nRow row index of row
		@param row the row
	*/
	private void setRow(int nRow, Row row)
	{
		m_rows.setObject(nRow, row);
	}

    /**
		Sets the <code>Cell</code> object at a cell position.
		
		@param nRow row index of cell
		@param nCol column index of cell
		@param cell the cell
	*/
	private void setCell(int nRow, int nCol, Cell cell)
	{
		// The row at nRow must exist and nCol must be inside its cell array. Nothing is allocated
		// here.
		m_rows.get(nRow).m_cells[nCol] = cell;
	}
    
    /**
		Clears all of the <code>Cell</code> objects by setting the Cell
		references to null, then clears the row collection.
		 
		@see #clearCell
	*/
	void clearAllCells()
	{
   		for (int i = 0; i < m_rows.getSize(); i++)
   		{
   			Row row= m_rows.get(i);
   			if (row != null && row.m_cells != null)
   			{
	   			// Each slot is nulled before the array itself is dropped.
	   			for (int j = 0; j < row.m_cells.length; j++)
	   				row.m_cells[j] = null;
	   			row.m_cells = null;
   			}
   		}
   		m_rows.clear();
	}

    /** Clear a cell by setting its reference to null. The row reference is unchanged. */
	public void clearCell(int nRow, int nCol)
	{
		Row row = m_rows.get(nRow);
		if(row != null && row.getCell(nCol) != null)
			setCell(nRow, nCol, null);
	}
   
	/**
		Grows the row array to ensure room for a row index.

		@param  nVal  the new index
	*/
	void growRows(int nVal)
	{
		// nVal is an index, so the size becomes nVal + 1. For example, nVal 9 on a size of 5 gives
		// 10. Requests that already fit change nothing.
		if (nVal >= m_rows.getSize())
			m_rows.setSize(nVal + 1, true);
	}

	/**
	* Grows the row array to ensure room for a row index.
	* @param nNewRowCount the new index
	* @param bKeepStableStompedCells passed to the row array when resizing
	*/
	private void growRows(int nNewRowCount, boolean bKeepStableStompedCells)
	{
		if(nNewRowCount >= m_rows.getSize())
			m_rows.setSize(nNewRowCount + 1, bKeepStableStompedCells);
	}

	/**
		Grows the column count to ensure room for a new index.  The
		column count is the largest of the two.

		@param  nVal new col index
	*/
	void growColCount(int nVal)
	{
		// Only grows; a smaller value never lowers the column count.
		if (nVal > m_nColCount) 
		{
			m_nColCount = nVal;
		}   
	}
	
	public int compare(String name)
	{
	    // Case-sensitive, unlike equalsSheetName, which compares through the group ignoring case.
	    return m_name.getName().compareTo(name);                                                                                                       
	}
	
    boolean equalsSheetName(String sheetName)
    {
		return getBook().getGroup().equalsIgnoreCase(m_name.getName(), sheetName);
    }

    boolean equalsCodeName(String sheetName)
    {
		return getBook().getGroup().equalsIgnoreCase(m_strCodeName, sheetName);
    }

	/**
		Sets the name of the Worksheet

		@param name  the name of this worksheet
		@param bDrop if <code>true</code> the book is marked modified and notified
		@param bHistory if <code>true</code> (with bDrop) dependent data is invalidated
		@see #getName
	*/
	public void setName(String name, boolean bDrop, boolean bHistory)
	{
		if((m_name == null) != (name == null) || (name != null && !name.equals(m_name)))
		{
			m_name.setName(name);
			
			if(bDrop)
			{
				m_book.modified(false);
				
				// A negative sheet index sends no notification. Otherwise the whole sheet,
				// 1073741823 rows by 32767 columns, is reported changed.
				if (m_nSheet >= 0)
				{
					m_book.notifyModified(4, 32
						, m_nSheet, 1073741823, 32767, m_nSheet, -2, -2);
				}
				
				if (bHistory)
				{
					invalidateSupBooks();
					invalidateOrder();
				}
			}
		}
	}
	
    void checkTopLeftHdrFormat()
    {
        if(m_topLeftHdrFormat == null) // cause the topLeft is anyhow linked with both
        {
            Format format = m_book.getStyleSheetImpl().getDefaultFormat().clone(m_book.getNullCopyInfo());

            format.setAlignment((short) 2, 0, false, (short) 1, (short) 0, false, (short) 0, true);
            format.setFill(m_book.getStyleSheetImpl().getDefaultHeaderFill(), true);
            format.setBorder(m_book.getStyleSheetImpl().getDefaultHeaderBorder(), true);
            
            Format addedFormat = 
    		m_book.getStyleSheetImpl().addIfNew(format);
            
            // All three header formats share one instance. It is created only while the top-left
            // format is null.
            m_colHdrFormat = m_rowHdrFormat = m_topLeftHdrFormat = addedFormat;
        }                      
    }
    
    Format combineFormats(Format cellFmt, Format parentFmt, CellAxis axis)
    {
    	// For COLUMNS the parent format is the base and the cell format is added onto it. For
    	// other axes the order is reversed.
    	return (axis == CellAxis.COLUMNS
    			? combineFormats(cellFmt, parentFmt)
    			: combineFormats(parentFmt, cellFmt));
    }
    
	/**
	 * If fmtFormat is the book default, the result is tmpFormat. If tmpFormat is the book default
	 * or identical to fmtFormat, the result is fmtFormat. Otherwise the result is a new format:
	 * fmtFormat cloned, with tmpFormat added on top.
	 */
	private Format combineFormats(Format tmpFormat, Format fmtFormat)
	{
		// combines two formats unless one of them is the book default
		if (fmtFormat != getBookDefaultFormat())
		{
			if (tmpFormat != getBookDefaultFormat() && tmpFormat != fmtFormat)
			{
				Format pFormat = fmtFormat.clone(m_book.getNullCopyInfo());
				pFormat.add(tmpFormat);
				fmtFormat = m_book.newFormat(pFormat);
			}
		}
		else
			fmtFormat = tmpFormat;
		return fmtFormat;
	}

    Format newFormat(int nRow, int nCol)
    {
    	// The row format is added over the column format. If either one is the book default, the
    	// other is returned as is.
    	return combineFormats(
    			m_rowInfo.getInfo(nRow).getFormat(),
    			m_colInfo.getInfo(nCol).getFormat());
    }

    private Cell newCell(int nRow, int nCol, boolean bCheckDataValidation, boolean bNewFormat,
    		boolean bUpdate, Cell.Factory factory)
    {

		Row row = initRow(nRow);
		Cell cell= row.getCell(nCol);
		Cell cellExisting= cell;
		m_saveCell= null;

		RelatedBooks relBooks= m_book.m_relatedBooks;

		// When there is no existing cell, the book's cleared-cells change count is used in its
		// place.
		int lastChangeCount= cellExisting != null ? cellExisting.getLastChangeCount() : relBooks.m_iCellsClearedChangeCount;
		if(lastChangeCount <= 1)
			relBooks.setLookAtStableCells();
			
		// keep a cell with a validation rule and create a new one
		if(cellExisting != null && bCheckDataValidation && cellExisting.hasValidationRule())
		{
			m_saveCell= cellExisting;
			cell= null;
		}

		if (cell == null || !factory.manufactures(cell))
		{
			// The format comes from the existing cell if there is one. Otherwise it is the
			// combined row and column format when bNewFormat is set, and the book default if not.
			cell= factory.create(this, cellExisting != null ?
									cellExisting.getFormat() : bNewFormat ? newFormat(nRow, nCol) : m_book.getDefaultFormat(),
									nRow, 
									nCol
			);
			if (cellExisting != null)
			{
				// A kept cell is detached with setCell(null) instead of row.clear, so it leaves
				// the row without going through the clear path.
				if (m_saveCell != null)
					row.setCell(nCol, null);
				else
					row.clear(nCol);
				invalidateOrder();
			}
			else
			{
				row.checkCell(nCol);
			}
			row.setCell(nCol, cell);
		}
  
		// Every call stamps a new change count, even when the existing cell is reused unchanged.
		cell.setLastChangeCount(relBooks.getNewChangeCount());

		if (bUpdate)
			updateCell(nRow, nCol, cell);

		// The followed-hyperlink flag carries over when the cell object is replaced.
		if(cellExisting != null && cellExisting.isHyperlinkFollowed())
			cell.setHyperlinkFollowed(true);

		invalidateRecalc();

    	return cell;
    }
    
    public Cell newCell(int nRow, int nCol, boolean bDataValidation, boolean bNewFormat, boolean bUpdate)
    {
    	return newCell(nRow, nCol, bDataValidation, bNewFormat, bUpdate, m_cellFactory);
    }
    
    public Cell newCalcCell(int nRow, int nCol, boolean bDataValidation, boolean bNewFormat, boolean bUpdate)
    {
    	return newCell(nRow, nCol, bDataValidation, bNewFormat, bUpdate, m_book.getCalcEngine().getCellFactory());
    }
    
    private Cell newMatrixCell(int nRow, int nCol, boolean bDataValidation, boolean bNewFormat, boolean bUpdate)
    {
    	return newCell(nRow, nCol, bDataValidation, bNewFormat, bUpdate,
    			m_book.getMatrixGroupImpl().getCellFactory());
    }
    
    private void updateCell(int nRow, int nCol, Cell cell)
    {
		int row2 = nRow;
		if (cell.getFormat().isMergedCell())
		{
			TArea Merge = getMergedCell(nRow, nCol);
			// A merged cell must be the top-left of its merge. The update then extends down to the
			// merge's last row.
			assert(Merge != null && nRow == Merge.getRow1() && nCol == Merge.getCol1());
			row2 = Merge.getRow2();
		}

		updateRows(nRow, row2, false, true);
    }

    private Entry m_entry;
    /**
     * Returns the same shared Entry every time, cleared first. A second call wipes whatever an
     * earlier caller is still holding.
     */
    private Entry getCachedEntry()
    {
    	if(m_entry == null)
    		m_entry = new Entry();
 
    	m_entry.clear();
    	return m_entry;
    }       
    
	void setHdrWidth(int width, boolean invalidateAll)
	{
		m_colInfo.setHdrSize(width);
		if (invalidateAll)
			invalidateAll(false, false);
	}

	void setHdrHeight(int height, boolean invalidateAll)
	{
		m_rowInfo.setHdrSize(height);
		if (invalidateAll)
			invalidateAll(false, false);
	}
	
    void die()
    {
		// A sheet may be killed only once. Afterwards setModified, invalidateAll and
		// invalidateRowHeight do nothing.
		assert(!m_dead);
		m_dead = true;
    }
    
    public boolean isDead()
    {
    	return m_dead;
    }
    
    /** Mark sheet as modified */ 
    public void setModified()
    {
		if (!m_dead)
    		m_book.modified(false);
	}

	/** Invalidate all. */
    public void invalidateAll(boolean bSmartUpdate, boolean bRecalcRows)
    {
      	if (!m_dead)
      		invalidateAll(bSmartUpdate, bRecalcRows, true);
    }

    void invalidateAll(boolean bSmartUpdate, boolean bRecalcRows, boolean bModified)
    {
		if (!m_dead)
		{
			if (bRecalcRows)
				invalidateRowHeight(0, 1073741823);

			if (bModified)
				m_book.modified(false);

			int fFieldMask= 4;
			int fFilter= 0;
			// A smart update widens both the field mask and the filter passed to notifyModified.
			if (bSmartUpdate)
			{
				fFieldMask |= 8;
				fFilter |= 128;
    		}

			if (m_nSheet >= 0)
				m_book.notifyModified(fFieldMask, fFilter, m_nSheet, 1073741823, 32767, m_nSheet, -2, -2);
		}
    }

    /** Invalidate row heights. */
    void invalidateRowHeight(int nRow1, int nRow2)
    {
		if (!m_dead)
		{
			// Reversed bounds are swapped. For example, (5, 3) is treated as rows 3 to 5.
			if (nRow1 > nRow2)
			{
				int nTmp= nRow1;
				nRow1= nRow2;
				nRow2= nTmp;
			}
			
			assert(0 <= nRow1 && nRow2 <= 1073741823 && nRow1 <= nRow2);

			// The pending range only widens. rowHeightUpdated() empties it (row1 at the maximum,
			// row2 at 0) so the next call sets both ends.
			if (nRow1 < m_nUpdateHeightRow1)
				m_nUpdateHeightRow1= nRow1;
			if (nRow2 > m_nUpdateHeightRow2)
				m_nUpdateHeightRow2 = nRow2;
		}
    }
    
    private boolean m_bNeverRecalc;
	int m_nUpdateHeightRow1;
	int m_nUpdateHeightRow2;   

    void rowHeightUpdated()
    {
    	m_nUpdateHeightRow1= 1073741823;
    	m_nUpdateHeightRow2= 0;
    }

    private void recalc(int nRow1, int nRow2)
    {
		m_book.getCalcEngine().recalc(this, nRow1, nRow2);
    }        

	/**
		Applies a collection of attributes to a range of columns based on
		the column indices.

		@param nCol1 starting col index
		@param nCol2 ending col index
		@param bSetWidth whether the width is set
		@param fWidth the column width
		@param fmtIndex Format to use
		@param nSize passed to the column info
		@param bSetFmtStyle passed to the column info
		@param bApplyBorder passed to the column info
	*/
    void setColInfo(int nCol1, int nCol2, boolean bSetWidth, int fWidth, 
    		Format fmtIndex, int nSize, boolean bSetFmtStyle, boolean bApplyBorder)
    {
		setColInfo(nCol1, nCol2, bSetWidth, false, fWidth, fmtIndex, nSize
				, bSetFmtStyle, bApplyBorder);
	}

    void setColInfo(int nCol1, int nCol2, boolean bSetWidth, boolean bHidden, int fWidth,
					Format fmtIndex, int nSize, boolean bSetFmtStyle, boolean bApplyBorder)
    {
		m_book.modified(false);
		m_colInfo.setInfo(nCol1, nCol2, bSetWidth, bHidden, fWidth, fmtIndex, nSize, 
				bSetFmtStyle, bApplyBorder);
	}

	/** Sets the width of a range of columns. */
	@Override
	public void setColWidth(int nCol1, int nCol2, int nSize, boolean fHidden)
	throws F1Exception
	{         
		// Paired with endKeepClipboard in the outer finally, which runs even when the anchor fixup
		// fails.
		m_book.beginKeepClipboard();
		try
		{
			// Anchors are prepared before the width changes and fixed up in finally, so they are
			// restored even if setSize throws.
			prepareAnchorsForFixup(false, true, 0, nCol1);

			try
			{
				m_colInfo.setSize(nCol1, nCol2, nSize, fHidden, false);
				invalidateAll(false, true);
			}
			finally
			{
				fixupAnchors(false, true, 0, nCol1);
			}
		}
		finally
		{
			m_book.endKeepClipboard();
		}
	}
	
	public void setDefaultColWidth(int nSize)
	{          
		// The same prepare and fixup pairing applies. The fixup runs from column 0 because every
		// column may use the default width.
		prepareAnchorsForFixup(false, true, 0, 0);
		try
		{
			m_colInfo.setDefSize(nSize, false);
			invalidateAll(false, true);
		}
		finally
		{
			fixupAnchors(false, true, 0, 0);
		} 
	}
	
};
