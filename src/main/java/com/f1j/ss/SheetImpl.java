package com.f1j.ss;

import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSet;
import com.f1j.data.SharedDataSet;
import com.f1j.drawing.DrawingClient;
import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.ss.filter.DataFilter;
import com.f1j.ss.hyperlink.HyperlinkImpl;
import com.f1j.ss.matrix.MatrixRangeImpl;
import com.f1j.ss.pivot.PivotRangeImpl;
import com.f1j.ss.report.ReportRangeCollectionImpl;
import com.f1j.ss.styles.Format;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Name;
import com.f1j.util.OnDemandFactory;
import com.f1j.util.ParseConstants;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;
import com.f1j.util.SharedConst;
import com.f1j.util.SharedObjEx;
import com.f1j.util.SharedWithClient;
import com.f1j.util.StringParser;
import com.f1j.util.UnsupportedFeatureException;
import com.f1j.util.ValueFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SheetImpl extends SharedObjEx implements Sheet, Constants, ParseConstants {

	public interface CopyRangeListener {
		void onCopyIteration(CopyInfo copyInfo);
	}

	/**
	 * The four directions take the consecutive values 0 to 3.
	 */
	public static final short eLeft = 0;
	public static final short eRight = eLeft + 1;
	public static final short eUp = eRight + 1;
	public static final short eDown = eUp + 1;

	private static final short eVisible = 0;

	private _Clear              m_clear;
	private _CopyRange          m_copyRange;
	private final TArea       	m_tmpArea    = new TArea();
	private final FormatBuffer  m_tmpBuffer  = new FormatBuffer();
	private StringParser		m_tmpStringParser;//Object used for string parsing
	private final LRect         m_tmpLRect  = new LRect();
	Format[]                    m_tmpFormat;
	private Format[]            m_rowTmpFormat;
	private Format[]            m_colTmpFormat;

	private TArea             m_sortRange;
	private boolean           m_bSortRows;
	private int[]             m_sortKeys;
	private int               m_nSortKeys;
	private Cell              m_saveCell;
	private final ValueFormat[]         m_newValueFormat      = new ValueFormat[1];
	private final short[]               m_newValueFormatIndex = new short[1];

	private _Move m_move;

	private SheetImpl   	m_locationSheet;
	private int					m_iLocationRow;
	private int 				m_iLocationCol;
	private int               m_iFixup;

	int							m_nBoundSheetRecordPos;
	int							m_nBOFRecordPos;

	public final BookImpl								m_book;

	int                 		m_nUpdateHeightRow1;
	int                 		m_nUpdateHeightRow2;
	private Entry               m_entry;
	
	int                         m_nCharWidth       = 7;
	int 						m_xpi = 96;
	int 						m_ypi = 96;	
	
	private final DrawingClientImpl m_drawingClient = new DrawingClientImpl();
	int							m_nSheet;
	private boolean				m_dead             = false;
	public boolean             m_bLotusEvaluation;
	boolean             	    m_bEnableProtection;
	int 						m_protectionFlags; //Sheet Protection allows Flags
	short                   	m_nProtectionPassword;
	private int                 m_nColCount          = 255;
	short					    m_eHiddenState;
	public short                m_eSheetType;
	private String 				m_topLeftName;
	HdrNames					m_rowNames         = new HdrNames();
	HdrNames					m_colNames         = new HdrNames();
	private final Name.Default                    m_name;
	String                      m_strCodeName;	

	public RCInfoList  			m_rowInfo;
	public RCInfoList  			m_colInfo;

	public final Row.Array             m_rows = new Row.Array();
	private final Cell.Factory         m_cellFactory = new Cell.Factory();

	int                         m_nLastObjID;
	public final ConditionalFormatInfo.Array m_conditionalFormatInfos = new ConditionalFormatInfo.Array();

	/**
	 * The drawing is created on first use by getDrawingImpl and registered with the book's drawing
	 * group. hasDrawing does not create it.
	 */
	private final OnDemandFactory m_drawingFactory = new OnDemandFactory() {
		@Override
		protected SharedWithClient createObject() {
			DrawingGroupImpl drawingGroup = m_book.getDrawingGroupImpl();
			// Create a drawing referencing the given draw group.
			DrawingImpl drawing = new DrawingImpl(getDrawingClient(), drawingGroup);

			// A chart sheet's drawing is marked transient.
			if(isChartSheet())
			{
				drawing.setTransient(true);
			}

			// Add the new Drawing to the DrawingGroup
			drawingGroup.addDrawing(drawing);
			return drawing;
        }
        
        @Override
        protected SharedConst getFactoryBorrowingClient() {
            return getDrawingClient();
        }
	};

	final ReportRangeCollectionImpl m_reportRangeCollection = new ReportRangeCollectionImpl(this);

	private final com.f1j.util.Array m_hyperlinks = new HyperlinkImpl.Array();
	private final com.f1j.util.Array<MatrixRangeImpl> m_matrixRanges = new com.f1j.util.Array<MatrixRangeImpl>(MatrixRangeImpl.class);

	private final com.f1j.util.Array m_pivotRanges = new com.f1j.util.Array<PivotRangeImpl>(PivotRangeImpl.class);

	PrintInfo                   m_printInfo;
	private final OnDemandFactory         m_dataFilterFactory = new OnDemandFactory() {
		@Override
		protected SharedWithClient createObject() {
			return new DataFilter(SheetImpl.this);
		}
	};
	private boolean             m_isMatrixScriptInstance;
	private final SheetViewInfoCollection m_sheetViewInfos;
	Format                      m_topLeftHdrFormat;
	Format                      m_rowHdrFormat;
	Format                      m_colHdrFormat;
	private CellFormat          m_hyperlinkFormat;
	private SharedDataSet       m_defaultDataSet;
	public final com.f1j.util.Array    m_shapes          = new com.f1j.util.Array<ShapeImpl>(ShapeImpl.class);
	public final AnchorIndex    m_anchors         = new AnchorIndex();
	public final AnchorIndex    m_anchorsEx       = new AnchorIndex();

	public static SheetImpl fromAPI(Sheet sheet) {
		return (SheetImpl) sheet;
	}

	public Sheet getSheetAPI() {
		return this;
	}

	RWSheet getRWSheet(RWBase rwBook) {
		return new RWSheetImpl(rwBook);
	}

	public final DrawingClient getDrawingClient() { return m_drawingClient; }

	public static SheetImpl fromDrawingClient(DrawingClient drawingClient) {
		// This is checked only when assertions are on; otherwise an unrelated client fails at the
		// cast.
		assert drawingClient instanceof DrawingClientImpl;
		DrawingClientImpl drawingClientImpl = (DrawingClientImpl) drawingClient;
		return drawingClientImpl.getSheetImpl();
	}

	/**
	 * Only drawing clients created by a sheet are of this type, so this separates sheet drawings
	 * from other owners.
	 */
	public static boolean isSheet(DrawingClient drawingClient) {
		if (drawingClient instanceof DrawingClientImpl) {
			return true;
		}
		return false;
	}

	public static ColorImpl getFilterColor() {
		return UIColor.blue;
	}

	public void addColPageBreak(int colBreak) {
		m_printInfo.getColBreaks().add(colBreak);
	}

	public GRObject addGRObject(short objectType, double x, double y, double width, double height) throws F1Exception {
		// Types are checked before any shape is created. A type that passes this check but has no
		// case below raises UnsupportedFeatureException.
		if (GRObject.isValidObjectType(objectType) == false) {
			throw new F1Exception((short) 37);
		}

		ClientAnchorImpl anchor  = new ClientAnchorImpl();
		anchor.set(x, y, width, height);

		// Object types map to auto shape types, a chart frame or a picture
		ShapeImpl graph;
		switch (objectType) {
		case 0:
			graph = getDrawingImpl().addAutoShape((short) 2, anchor);
			break;

		case 1:
			graph = getDrawingImpl().addAutoShape((short) 0, anchor);
			break;

		case 2:
			graph = getDrawingImpl().addAutoShape((short) 1, anchor);
			break;

		case 4:
			graph = ((DrawingImpl) getDrawingImpl()).addGraphicFrame(GraphicFrameTypes.CHART, anchor);
			break;

		case 5:
			graph = getDrawingImpl().addAutoShape((short) 3, anchor);
			break;

		case 7:
			graph = getDrawingImpl().addOldPicture(anchor);
			break;

		default:
			throw new UnsupportedFeatureException();
		}
		assert graph != null;
		return ((ClientDataImpl) graph.m_cd).getGRObject();
	}

	public void addRowPageBreak(int rowBreak) {
		m_printInfo.getRowBreaks().add(rowBreak);
	}	

	public void autoFill(int sourceRow1, int sourceCol1, int sourceRow2, int sourceCol2, int targetRow1, int targetCol1, int targetRow2) throws F1Exception {
		AutoFiller autoFiller = m_book.getAutoFiller();
		autoFiller.tryToFill(this, sourceRow1, sourceCol1, sourceRow2, sourceCol2, targetRow1, targetCol1, targetRow2);
	}

	public void clearRange(int row1, int col1, int row2, int col2, short clear) throws F1Exception {
		clear(row1, col1, row2, col2, false, (short) 0, clear, true);
	}

	public void copyDataFromArray(int row1, int col1, int row2, int col2, double[][] arr) throws F1Exception {
		// Rows and cells are grown to row2 and col2 up front rather than once per setNumber.
		// arr[0][0] goes to (row1, col1), so arr must be at least (row2-row1+1) by (col2-col1+1).
		// For example, rows 5-7 and columns 2-3 need a 3x2 array.
		growRows(row2);
		for (int i = row1; i <= row2; i++) {
			Row row = initRow(i);
			row.growCells(col2);
			for (int j = col1; j <= col2; j++) {
				setNumber(i, j, arr[i - row1][j - col1]);
			}
		}
	}

	/**
	 * The same relative indexing applies: arr[i-row1][j-col1] receives cell (i, j).
	 */
	public void copyDataToArray(int row1, int col1, int row2, int col2, double[][] arr) throws F1Exception {
		for (int i = row1; i <= row2; i++) {
			for (int j = col1; j <= col2; j++) {
				arr[i - row1][j - col1] = getNumber(i, j, true);
			}
		}
	}

	public void copyRange(int row1, int col1, int row2, int col2, Sheet targetSheet, int row, int column, int offsetColumns, int offsetRows, short copy) throws F1Exception {
		// Runtime failures from the copy are rethrown as F1Exception so that callers only deal
		// with the declared exception.
		try {
			TArea targetArea = new TArea(row, column, offsetColumns, offsetRows);
			copyRange(new TArea(row1, col1, row2, col2), targetSheet, targetArea, null, (short) 0, false, copy, false);
		}
		catch (RuntimeException e) {
			throw new F1Exception(e);
		}
	}

	public void copyRange(int row1, int col1, int row2, int col2, Sheet targetSheet, int row, int column, int offsetColumns, int offsetRows, boolean bSrcAbsolute, short copy, boolean bReadOnly, boolean bLotusMode) throws F1Exception {
		copyRange(row1, col1, row2, col2, targetSheet, row, column, offsetColumns, offsetRows, bSrcAbsolute, copy, bReadOnly, bLotusMode, null);
	}

	public void copyRange(int row1, int col1, int row2, int col2, Sheet targetSheet, int row, int column, int offsetColumns, int offsetRows, boolean bSrcAbsolute, short copy, boolean bReadOnly, boolean bLotusMode, CopyRangeListener listener) throws F1Exception {
		TArea targetArea = new TArea(row, column, offsetColumns, offsetRows);
		copyRange(new TArea(row1, col1, row2, col2), targetSheet, targetArea, null, (short) 7, bSrcAbsolute, copy, bReadOnly, false, bLotusMode, listener);
	}

	public RangeRef getActiveRange() {
		// m_tmpArea is shared scratch storage and is filled just before the RangeRef is built from
		// it.
		getActiveRange(m_tmpArea);
		return new RangeRef(m_tmpArea, this);
	}	

	public RangeRef getArrayFormulaRange(int row, int col) {
		RangeRef range = null;
		Cell cell = getCell(row, col);

		if (cell != null) {
			CalcFormula arrayForm = cell.getFormula();

			// Returns null unless the cell exists and holds an array formula.
			if ((arrayForm != null) && arrayForm.isArrayFormula()) {
				range = new RangeRef(arrayForm.getArrayRow1(), arrayForm.getArrayCol1(), arrayForm.getArrayRow2(), arrayForm.getArrayCol2(), this);
			}
		}
		return range;
	}

	public Book getBook() {
		return m_book;
	}

	public BookImpl getBookImpl() {
		return m_book;
	}

	public int getColOutlineLevel(int col) {
		return m_colInfo.getOutlineLevel(col);
	}

	public short getColOutlineType(int col) {
		return m_colInfo.getOutlineType(col);
	}

	public String getColText(int col) {
		return m_colNames.getName(col);
	}

	public int getColWidth(int col) {
		return m_colInfo.getSize(col);
	}

	/**
	 * Reports an overlap between any two anchors, including two anchors of the same info, because
	 * every area is checked against the union of all earlier ones.
	 */
	private boolean hasOverlappingConditionalFormats() {
		Region coveredArea = new Region();
		int numberOfRanges = getConditionalFormatInfoCount();
		for (int ixFormat = 0; ixFormat < numberOfRanges; ++ixFormat) {
			ConditionalFormatInfo formatInfo = getConditionalFormatInfo(ixFormat);
			for (int ixArea = 0; ixArea < formatInfo.getAreaCount(); ++ixArea) {
				TAreaConst area = formatInfo.getAreaConst(ixArea);
                if( coveredArea.intersects(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2()) ) {
                	return true;
                } else {
                	coveredArea.add(area);
                }
			} // for each area
		} // for each conditional format
		return false;
	}

	/** Reapplies the conditional formats.
	 */
	void reapplyConditionalFormats() {
		// Only rebuilds when two anchors intersect; otherwise the existing infos are left
		// untouched.
		if (hasOverlappingConditionalFormats()) {
			// Save the current conditional formats and their TArea anchors.
			List/*<TAreaConst[] anchors>*/ allAnchors = new ArrayList();
			List/*<ConditionalFormat[] cf>*/ allFormats = new ArrayList();
			int numberOfRanges = getConditionalFormatInfoCount();
			// Collects from the last info to the first, so list entry 0 holds the highest index.
			// The formats are copied out before anything is removed.
			for (int ixRange = numberOfRanges; --ixRange >= 0;) {
				ConditionalFormatInfo formatInfo = getConditionalFormatInfo(ixRange);
				allAnchors.add(formatInfo.getAreas());
				allFormats.add(formatInfo.getConditionalFormats(new CopyInfo()));
			}
			// Remove the conditional formats that currently span the ranges.
			for (Iterator ixRanges = allAnchors.iterator(); ixRanges.hasNext();) {
				TAreaConst[] areas = (TAreaConst[]) ixRanges.next();
				removeConditionalFormats(areas);
			}
			// Store the conditional formats again. They will be added as separate instances, i.e. not overlapping.
			m_conditionalFormatInfos.clear();
			// Re-adding in list order means the originally lower-indexed infos are set last. Each
			// set first removes its areas from the infos already re-added, so those lower-indexed
			// infos keep the overlapping cells.
			for (int ixRange = 0; ixRange < numberOfRanges; ++ixRange) {
				setConditionalFormats((ConditionalFormat[]) allFormats.get(ixRange), (TAreaConst[]) allAnchors.get(ixRange));
			}
		} // if has overlapping conditional formats
	} // reapplyConditionalFormats()

	public ConditionalFormat[] getConditionalFormats(int row, int col) {
		return getConditionalFormats(new TArea[]{new TArea(row, col)});
	}

	public ConditionalFormat[] getConditionalFormats(TAreaConst[] anchors) {
		int result = -1;
		// Combines the per-anchor results. Two anchors under different infos, or any partial
		// cover, give -2. Each anchor's result overwrites the previous one, so the last anchor
		// decides between -1 and an index.
		for (int ix = 0; ix < anchors.length; ++ix) {
			TAreaConst area = anchors[ix];
			int newResult = getConditionalFormat(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
			if (newResult == -2
					|| (newResult != -1 && result != -1 && newResult != result)) {
				// Multiple conditional format are affected.
				result = -2;
				break;
			}
			result = newResult;
		}
		if (result >= 0) {
			return getConditionalFormatInfo(result).getConditionalFormats(getBook().getNullCopyInfo());
		} else if (result == -1) {
			return new ConditionalFormat[0];
		} else {
			// With a partial or mixed cover, a single placeholder format with type 0 and operator
			// 0 is returned instead of any real format.
			ConditionalFormat cf = new ConditionalFormat(this);
			cf.setType((short) 0);
			cf.setOperator((short) 0);
			return new ConditionalFormat[] {cf};
		}
	}

	/** Finds out whether there is a conditional format at the given area.
	 * @param row1 the first row of the area.
	 * @param col1 the first column of the area.
	 * @param row2 the last row of the area.
	 * @param col2 the last column of the area.
	 * @return <code>-1</code> if there is no conditional format at the given
	 *  area; <code>-2</code> if there is a condition format at part
	 *  of the area but not at the whole area; and zero or positive if
	 *  the whole area contains a conditional format. In the latest case,
	 *  the return value is the index of the conditional format
	 *  ( {@link #getConditionalFormatInfo(int)}.
	 */
	int getConditionalFormat(int row1, int col1, int row2, int col2) {
		// Scans the infos from last to first and looks only at the first anchor of each info that
		// touches the area. A second info touching the area, or an anchor that only partly covers
		// it, gives -2. For example, rows 2-4 lying inside one anchor of info 3 and touching no
		// other info give 3.
		int iRange = -1;
		for (int ixRange = getConditionalFormatInfoCount(); ixRange-- > 0;) {
			ConditionalFormatInfo formatInfo = getConditionalFormatInfo(ixRange);
			if (formatInfo.intersects(row1, col1, row2, col2)) {
				for (int ixAnchor = formatInfo.getAreaCount(); ixAnchor-- > 0;) {
					TAreaConst anchor = formatInfo.getArea(ixAnchor);
					if (anchor.intersects(row1, col1, row2, col2)) {
						if (iRange == -1 && anchor.contains(row1, col1) && anchor.contains(row2, col2)) {
							iRange = ixRange;
						} else {
							return -2; // A non contained area is intersected.
						}
						break;
					}
				}
			}
		}
		return iRange;
	}

	public void setConditionalFormats(ConditionalFormat[] formats,
			TAreaConst[] anchors) {
		removeConditionalFormats(anchors);
		addConditionalFormats(formats, anchors);
	}

	public void setConditionalFormats(ConditionalFormat[] formats, int row,
			int col) {
		setConditionalFormats(formats, new TArea[]{new TArea(row, col)});
	}

	/** Removes a {@link ConditionalFormatInfo}. The parameter <code>ciRange</code>
	 * must be one of the initially retrieved entities by {@link #getConditionalFormatInfo(int)}
	 * and must currently be part of {@link #m_conditionalFormatInfos}.
	 * @param ciRange an element of {@link #m_conditionalFormatInfos}.
	 */
	public void removeConditionalFormat(ConditionalFormatInfo ciRange) {
		m_conditionalFormatInfos.remove(ciRange);
	}

	/** Tests whether the given {@link ConditionalFormatInfo} is contained in the
	 * {@link #m_conditionalFormatInfos}.
	 * @param ciRange an element of {@link #m_conditionalFormatInfos}.
	 */
	boolean containsConditionalFormat(ConditionalFormatInfo ciRange) {
		return m_conditionalFormatInfos.contains(ciRange);
	}

	/** Removes all conditional formats from the given areas.
	 * @param anchors the areas from which to remove conditional formats.
	 */
	void removeConditionalFormats(TAreaConst[] anchors) {
		for (TAreaConst area : anchors) {
			removeConditionalFormats(area);
		}
	}

	/** Removes all conditional formats from the given area.
	 * @param area the area from which to remove conditional formats.
	 */
	public void removeConditionalFormats(TAreaConst area) {
		removeConditionalFormats(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
	}

	void removeConditionalFormats(int row1, int col1, int row2, int col2) {
		// The rows in the range are updated before any format is removed.
		updateRows(row1, row2, false, true);
		// Walks from the end so the indices still to visit are unaffected if an info leaves the
		// list during removal.
		for (int ixRange = getConditionalFormatInfoCount() - 1; ixRange >= 0; --ixRange) {
			ConditionalFormatInfo ciRange = getConditionalFormatInfo(ixRange);
			if (ciRange.intersects(row1, col1, row2, col2)) {
				ciRange.remove(row1, col1, row2, col2);
			}
		}
	}

	public void addConditionalFormats(ConditionalFormatInfo.Array conditionalFormatInfos, com.f1j.util.CopyInfo copyInfo) {
		CopyInfo sheetCopyInfo = (CopyInfo) copyInfo;
		// Each info replaces whatever is already in its areas, so where areas overlap the later
		// info in the array wins.
		for (ConditionalFormatInfo conditionalFormatInfo : (Iterable<ConditionalFormatInfo>) conditionalFormatInfos) {
			setConditionalFormats(conditionalFormatInfo.getConditionalFormats(sheetCopyInfo),
					conditionalFormatInfo.getAreas());
		}
	}

	/**
	 * Listeners are asked in order, and the first one that returns true ends the loop, so later
	 * listeners are not called.
	 */
	public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean bSetDefaults) throws F1Exception {
		final int nCount = m_book.getBookListenerCount();
		for (int i = 0; i < nCount; i++) {
			final BookListener bookListener = m_book.getBookListener(i);
			if (bookListener.setColumnWidthAuto(this, row1, col1, row2, col2, bSetDefaults)) {
				return;
			}
		}
	}

	/**
	 * As with column widths, the first listener that handles the request stops the loop.
	 */
	public void setRowHeightAuto(int row1, int row2, int nFlag, int eVisibilityVisible, boolean updateHeight) throws F1Exception {
		final int nCount = m_book.getBookListenerCount();
		for (int i = 0; i < nCount; i++) {
			final BookListener bookListener = m_book.getBookListener(i);
			if (bookListener.setRowHeightAuto(this, row1, row2, nFlag, eVisibilityVisible, updateHeight)) {
				return;
			}
		}
	}

	/**
	 * Unlike the range overload above, this one notifies every listener without stopping early.
	 */
	public void setColWidthAuto(RangeImpl range) throws F1Exception {
		final int nCount = m_book.getBookListenerCount();
		for (int i = 0; i < nCount; i++) {
			m_book.getBookListener(i).setColumnWidthAuto(this, range);
		}
	}

	/** Set the workbook-level default data set for the sheet.
	 *
	 *  @see Sheet#setDefaultDataSet(DataSet)
	 *
	 *  @param defaultDataSet - the data set, or null to remove the default data set from the sheet.
	 */
	void setSharedDefaultDataSet(SharedDataSet defaultDataSet) {
		// A non-null data set must already be registered in the book's query master collection.
		assert defaultDataSet == null || m_book.getDataQueryMasterCollection().exists(defaultDataSet.getName());
		m_defaultDataSet = defaultDataSet;
		// Matrix commands are revalidated because they may depend on the sheet's default data set.
		m_book.getMatrixGroupImpl().revalidateCommands();
		setModified();
	}

	/** Internal attribute accessor.
	 */
	public final SharedDataSet getSharedDefaultDataSet() {
		if (m_defaultDataSet != null) {
			// Drop the default data set once it no longer exists in the book
			if (! m_book.getDataQueryMasterCollection().exists(m_defaultDataSet.getName())) {
				m_defaultDataSet = null;
			}
		}
		return m_defaultDataSet;
	}

	
	public DataSet getDefaultDataSet() {
		getLock();
		try {
			return getSharedDefaultDataSet();
		}
		finally {
			releaseLock();
		}
	}

	public void setDefaultDataSet(DataSet defaultDataSet) throws InvalidArgumentException {
		getLock();
		try {
			// Only data sets that belong to this book are accepted; null clears the default. The
			// lock is held across both the check and the store.
			if ((defaultDataSet != null) && !m_book.hasDataSet(defaultDataSet)) {
				throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
			}
			setSharedDefaultDataSet((SharedDataSet) defaultDataSet);
		}
		finally {
			releaseLock();
		}
	}

	public DataRangeCollection getDataRangeCollection() {
		return m_reportRangeCollection;
	}

	public boolean isDataRangeInRegion(Region cellRegion) {
		boolean inRegion = false;
		// Stops at the first data range that intersects any area of the region. An empty
		// collection or an empty region gives false.
		for (int cntr = 0, size = m_reportRangeCollection.getSize(); cntr < size; cntr++) {
			TAreaConst dataRangeArea = m_reportRangeCollection.getDataRange(cntr).getRange();
			for (int nAreaCounter = cellRegion.getAreaCount() - 1; nAreaCounter >= 0; nAreaCounter--) {
				TAreaConst area = cellRegion.getArea(nAreaCounter);
				if (dataRangeArea.intersects(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2())) {
					inRegion = true;
					break;
				}
			}
			if (inRegion) {
				break;
			}
		}

		return inRegion;
	}

	public int getDefaultColWidth() {
		return m_colInfo.getDefSize();
	}

	public int getDefaultRowHeight() {
		return m_rowInfo.getDefSize();
	}

	public com.f1j.drawing.Drawing getDrawing() {
		return getDrawingImpl().getAPI();
	}

	/**
	 *	Return drawing layer; Used for internal purposes
	 *
	 *	@return	a drawing
	 */
	public final com.f1j.drawing.DrawingImpl getDrawingImpl() {
		return (DrawingImpl) m_drawingFactory.getObject();
	}

	public boolean hasDrawing() {
		return m_drawingFactory.hasObject();
	}

	public void setDrawing(DrawingImpl drawing, Reader r) {
		assert Reader.Auditor.verify(r, SheetImpl.class);
		m_drawingFactory.setObject(drawing);
	}

	/** Completely deletes drawing layer */
	public final void deleteDrawing() {
		m_drawingFactory.deepClear();
	}


	public String getEntry(int row, int col) {
		// m_tmpBuffer is scratch storage shared by the whole sheet. Its text is turned into a
		// String before returning, so the next call cannot change a result that was already
		// returned.
		getCellText(row, col, true, m_tmpBuffer);
		return m_tmpBuffer.toString();
	}

	public String getEntry(String startCell) throws F1Exception {
		// getLocation fills the shared location fields, and the cell may be on another sheet. The
		// finally block clears them on both the normal and the exception path.
		getLocation(startCell);
		try {
			return m_locationSheet.getEntry(m_iLocationRow, m_iLocationCol);
		}
		finally {
			clearLocation();
		}
	}

	public GRObject getFirstGRObject() {
		int index = 0;
		ShapeImpl shape = null;
		// Null slots and deleted shapes are skipped, so this returns the first live shape, or null
		// when there is none.
		while (index < m_shapes.getSize()) {
			shape = getShape(index);
			if ((shape != null) && !shape.isDeleted()) {
				return ((ClientDataImpl) shape.m_cd).getGRObject();
			}
			++index;
		}
		return null;
	}

	GRObject getNextGRObject(int index) {
		ShapeImpl shape = null;
		// Starts after the given index and skips null and deleted shapes in the same way as
		// getFirstGRObject.
		do {
			++index;
			if (index >= m_shapes.getSize()) {
				return null;
			}
			shape = getShape(index);
		}
		while ((shape == null) || shape.isDeleted());

		return ((ClientDataImpl) shape.m_cd).getGRObject();
	}

	public String getFormattedText(int row, int col) throws F1Exception {
		getFormattedText(row, col, true, m_tmpBuffer);
		return m_tmpBuffer.toString();
	}

	public String getFormula(int row, int col) throws F1Exception {
		return getFormula(row, col, m_book.getGroup().getBasicLocaleInfo(536870912));
	}

	public GRObject getGRObject(int index) {
		// Unlike the first/next walk, this returns deleted shapes too; only an index past the end
		// or an empty slot gives null.
		if (index < m_shapes.getSize()) {
			ShapeImpl shape = getShape(index);
			if (shape != null) {
				return ((ClientDataImpl) shape.m_cd).getGRObject();
			}
		}
		return null;
	}

	public GRObject getGRObject(String name) {
		ShapeImpl shape = null;
		int index = 0;
		// Returns the first shape whose name matches exactly, deleted shapes included.
		while (index < m_shapes.getSize()) {
			shape = getShape(index);
			if (shape != null) {
				if (name.equals(shape.getName())) {
					return ((ClientDataImpl) shape.m_cd).getGRObject();
				}
			}
			++index;
		}
		return null;
	}
}
