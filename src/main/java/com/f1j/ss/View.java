package com.f1j.ss;

import com.obvivio.util.Debug;
import com.f1j.drawing.ClientView;
import com.f1j.impl.drawing.paint.TextLayout;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.ClipboardAdapter;
import com.f1j.mvc.TabView;
import com.f1j.ss.matrix.MatrixRangeImpl;
import com.f1j.ss.report.ReportRange;
import com.f1j.ui.mvc.Scrollbar;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.Mutable;
import com.f1j.util.ParseConstants;
import com.f1j.util.RecursiveState;

public final class View extends TabView<com.f1j.impl.drawing.paint.DC>
	implements BookListener, ParseConstants, com.f1j.drawing.mvc.View
{
	public static final int kCheckRowLayout = 0x01;
	public static final int kCheckColLayout = 0x02;
	public static final int kCheckObjLayout = 0x04;
	public static final int kCheckRowHeight = 0x08;
	public static final int kCheckViewLayout = 0x10;
	public static final int kCheckPainter = 0x20;
	public static final int kCheckSplitLayout = 0x40;
	/**
	 * 0x01|0x02|0x04|0x40 = 0x47; kCheckAll adds 0x10 and 0x20 for 0x77. kCheckRowHeight is in
	 * neither.
	 */
	public static final int kCheckLayout = kCheckRowLayout|kCheckColLayout|kCheckObjLayout|kCheckSplitLayout;
	public static final int kCheckAll = kCheckLayout|kCheckViewLayout|kCheckPainter|kCheckSplitLayout;

	/**
	 * Overlay slots passed to addOverlay/removeOverlay; each lazy view owns one slot.
	 */
	public static final int kDataRangeOverlay = 0;
	public static final int kDrawingOverlay = 1;
	public static final int kPivotRangeOverlay = 2;
	public static final int kMatrixRangeOverlay = 3;

	private transient Rectangle m_tmpRectangle;
	private transient Rect m_r;
	private transient Rect m_scrollRowRect;
	private transient Rect m_scrollColRect;
	private transient Rect[] m_scrollRects;

	private MatrixRangeImpl m_previousSelectedMatrixRange;

	private boolean m_scrollBarsInvalid;

	private TCell m_alternateSelection;

	private final boolean m_bUndoCopy;

	private ScrollbarModel[] m_scrollbarModels = new ScrollbarModel[4];
	private Painter[] m_painter = new Painter[] { new Painter(0), new Painter(1), new Painter(2), new Painter(3)};
	private com.f1j.impl.drawing.paint.DC m_dc;
	private boolean m_bReleaseDC;
	boolean m_bPainterInvalid = true;
	private int m_iPainterCount;

	private int m_modifiedWhat;
	private int m_modifiedHow;
	private int m_modifiedSheet1;
	private int m_modifiedRow1;
	private int m_modifiedCol1;
	private int m_modifiedSheet2;
	private int m_modifiedRow2;
	private int m_modifiedCol2;

	private final ClientViewImpl m_clientView = new ClientViewImpl(this);

	private boolean m_bCheckScrollInvalid = true;

	public boolean m_bInModified;
	public boolean m_bInEatSelectionChanged;
	private boolean m_bInUpdateGUI;

	RecursiveState m_layingOutRCLists = new RecursiveState();

	private transient boolean m_bSelectionInvalid;
	private transient boolean m_bSelectionChanged;
	transient boolean m_bLayoutChanged;
	private transient boolean m_bNeedsSplitLayout;

	private String m_strHyperlinkText = null;
	private String m_strHyperlinkToolTipText = null;
	private int m_iHyperlinkType = -1;
	private int m_iHyperlinkRow;
	private int m_iHyperlinkCol;

	transient int[] m_lastScrollRow = new int[2];

	private int m_listenerCount;
	private ViewListener[] m_listeners = new ViewListener[2];

	// dragging selection
	private int m_iScrollDirection = 0;
	private int m_iScrollTics = 0;
	public boolean m_bInScrollMode = false;
	private int[] m_ptScrollAnchor = new int[2];
	public int m_nAutoScrollPane = -1;
	//end selection

	transient EditBar m_editBar;
	private EditInfo m_editInfo;

	private transient long m_iModified;

	private Object m_bookModel = null;
	private TabModelImpl m_tabModel = new TabModelImpl();

	protected BookImpl m_book;

	private Rectangle m_clientRect;
	private Rectangle[] m_paneRect = new Rectangle[4];
	private boolean m_active;
	private boolean m_bCanScrollVert;
	private boolean m_bCanScrollHorz;

	private com.f1j.drawing.View m_drawingView;
	private com.f1j.ss.matrix.View m_matrixRangeView;
	private com.f1j.ss.pivot.View m_pivotRangeView;
	private com.f1j.ss.report.View m_reportRangeView;

	transient boolean m_bShowSelections;

	public View m_parentInfoView;
	private BookViewInfo m_bookViewInfo;

	
public View(BookImpl book, com.f1j.mvc.Adapter adapter)
{
	super((book==null)?new BookImpl():book, adapter);

	// Create/init/register scrollbar models:
	m_scrollbarModels[0] = new ScrollbarModel(true, false);
	m_scrollbarModels[1] = new ScrollbarModel(true, true);
	m_scrollbarModels[2] = new ScrollbarModel(false, false);
	m_scrollbarModels[3] = new ScrollbarModel(false, true);
	safeSetScrollbarModel(m_vScrollbar[0], m_scrollbarModels[0]);
	safeSetScrollbarModel(m_vScrollbar[1], m_scrollbarModels[1]);
	safeSetScrollbarModel(m_hScrollbar[0], m_scrollbarModels[2]);
	safeSetScrollbarModel(m_hScrollbar[1], m_scrollbarModels[3]);

	// Register tab-view model
	setTabModel(m_tabModel);

	m_bUndoCopy = false;

	boolean releaseLock=false;

	// With no book given, super created one; its lock is taken here and released in the finally
	// only in that case. A caller-supplied book must already be locked.
	if (book == null)
	{
		book = (BookImpl)(getModel());
		book.getLock();
		releaseLock = true;
	}

	try
	{

	assert book.hasLock();

	m_book = book;

	alloc();
	init();

	if (book.getSheetCount() > 0)
		getBookViewInfo();

	book.addBookListener(this);

	m_iModified = book.getModifiedCount();
	}
	finally
	{
		if (releaseLock)
			releaseLock();
	}



}

protected View(View src, com.f1j.util.CopyInfo cp)
{
	super(src, cp);

	// Register tab-view model
	setTabModel(m_tabModel);

	// Copies made for undo saving are marked so updateGUI ignores them.
	m_bUndoCopy = (cp != null && cp.isUndoSave());
}

private void  safeSetScrollbarModel( Scrollbar _sb, ScrollbarModel _sm ) {
    if ( _sb != null ) {
        _sb.setScrollbarModel( _sm );
    }
}

@Override
protected Mutable sharedNewInstance(com.f1j.util.CopyInfo cp)
{
	return new View(this, cp);
}

@Override
protected void sharedCopy(Const s, com.f1j.util.CopyInfo cp)
{
	View src = (View)s;

	m_book = Helpers.clone(src.m_book, cp);
	m_clientRect = Helpers.clone(src.m_clientRect, cp);
	m_paneRect = (Rectangle[])Helpers.clone(src.m_paneRect, cp);
	m_active = src.m_active;
	m_bCanScrollVert = src.m_bCanScrollVert;
	m_bCanScrollHorz = src.m_bCanScrollHorz;
	m_drawingView = Helpers.clone(src.m_drawingView, cp);
	m_matrixRangeView = src.m_matrixRangeView; // TODO - NOT DEAL WITH COPIES !!!
	m_pivotRangeView = src.m_pivotRangeView; // TODO - NOT DEAL WITH COPIES !!!
	m_reportRangeView = src.m_reportRangeView; // TODO - NOT DEAL WITH COPIES !!!
	m_bShowSelections = src.m_bShowSelections;

	super.sharedCopy(s, cp);

	// Runs after super.sharedCopy and maps the parent to its copy in the same copy operation.
	m_parentInfoView = Helpers.getDstCopy(src.m_parentInfoView, cp);
	m_bookViewInfo = Helpers.clone(src.m_bookViewInfo, cp);

	// Forces all layout and painting state to be rebuilt for the copy.
	invalidateAll();
}

public ClientView<com.f1j.impl.drawing.paint.DC> getClientView()
{
	return m_clientView;
}

/**
 * Returns the ss.View corresponding to the passed in ClientView.
 */
public static View fromClientView(com.f1j.mvc.ClientView cview)
{
  // Throws ClassCastException for a client view not created by this class.
  return(((ClientViewImpl)cview).getView());
}

/**
 * Creates the drawing overlay, if needed, before printing.
 */
@Override
public void createOverlaysForPrinter()
{
	checkDrawingView();
}

/**
 * Used to create the drawing overlay if one doesn't exist
 * and the book contains a drawing group.
 */
private void checkDrawingView()
{
	if (!hasDrawingView() && m_book.hasDrawingGroup())
		getDrawingView();
}

/**
 * Returns true only if a drawing view exists.
 */
private boolean hasDrawingView()
{
	return m_drawingView != null;
}

/**
 * Returns the drawing view, creating it and adding it as an
 * overlay on first use.
 */
public com.f1j.drawing.View getDrawingView()
{
	if (m_drawingView == null)
	{
		// Without an active sheet, the book view info is refreshed before the drawing view is
		// built.
		if (getSheet() == null)
		{
			bookViewInfoChanged();
			getBookViewInfo();
		}

		m_drawingView = new com.f1j.drawing.View(m_book.getDrawingGroupImpl(), getClientView());
		if (m_controller != null && m_controller instanceof Controller)
			m_drawingView.setController(((Controller)m_controller).createDrawingController());
		addOverlay(kDrawingOverlay, m_drawingView);
	}
	return m_drawingView;
}

private void checkMatrixRangeView()
{
	// No matrix view is created until the book is inited and the active sheet has data ranges.
	if (m_book.isInited())
	{
		SheetImpl sheet = getSheet();
		if (m_matrixRangeView == null
			&& sheet != null
			&& sheet.getDataRangeCount() > 0)
		{
			getMatrixRangeView();
		}
	}
}

/**
 * Returns true if this view has any matrix ranges on the active sheet.
 */
public boolean hasMatrixRangeView()
{
	checkMatrixRangeView();

	return m_matrixRangeView != null;
}


/**
 * Reports true only once per change, because the previous range is recorded. Without a matrix view
 * the range counts as null.
 */
public boolean hasMatrixRangeSelectionChanged()
{
	MatrixRangeImpl range = null;

	if (hasMatrixRangeView()) {
		range = getMatrixRangeView().getSelectedMatrixRange();
	}

	if(range == m_previousSelectedMatrixRange)
		return false;

	m_previousSelectedMatrixRange = range;

	return true;
}


public com.f1j.ss.matrix.View getMatrixRangeView()
{
	if (m_matrixRangeView == null)
	{
		assert actrace("SS VIEW CREATING MATRIX VIEW");

		m_matrixRangeView = new com.f1j.ss.matrix.View(this);
		if (m_controller != null && m_controller instanceof Controller)
			m_matrixRangeView.setController(((Controller)m_controller).createMatrixRangeController());
		addOverlay(kMatrixRangeOverlay, m_matrixRangeView);
	}
	return m_matrixRangeView;
}

private void checkPivotRangeView()
{
	if (m_book.isInited())
	{
		SheetImpl sheet = getSheet();
		if (m_pivotRangeView == null
			&& sheet != null
			&& sheet.getPivotRangeCount() > 0)
		{
			getPivotRangeView();
		}
	}
}

/**
 * Returns true if this view has any pivot ranges on the active sheet.
 */
public boolean hasPivotRangeView()
{
	checkPivotRangeView();
	return m_pivotRangeView != null;
}

public com.f1j.ss.pivot.View getPivotRangeView()
{
	if (m_pivotRangeView == null)
	{
		assert actrace("SS VIEW CREATING PIVOT VIEW");

		m_pivotRangeView = new com.f1j.ss.pivot.View(this);
		if (m_controller != null && m_controller instanceof Controller)
			m_pivotRangeView.setController(((Controller)m_controller).createPivotRangeController());
		addOverlay(kPivotRangeOverlay, m_pivotRangeView);
	}
	return m_pivotRangeView;
}

private void checkReportRangeView()
{
	if (!hasReportRangeView() && hasReportRange())
	{
		getReportRangeView();
	}
}

/**
 * Returns true only if a report range view exists.
 */
private boolean hasReportRangeView()
{
	return m_reportRangeView != null;
}

/**
 * Returns the current report range view.
 */
public com.f1j.ss.report.View getReportRangeView()
{
	if (m_reportRangeView == null)
	{
		assert actrace("SS VIEW CREATING REPORT VIEW");

		m_reportRangeView = new com.f1j.ss.report.View(this);
		if (m_controller != null && m_controller instanceof Controller)
			m_reportRangeView.setController(((Controller)m_controller).createReportRangeController());
		// The report range view uses the data range overlay slot.
		addOverlay(kDataRangeOverlay, m_reportRangeView);
	}
	return m_reportRangeView;
}

@Override
public void getLock()
{
	getGroup().getLock();

}

@Override
public void releaseLock()
{
	getGroup().releaseLock();
}

@Override
public TextLayout createTextLayout()
{
	return ((com.f1j.ss.mvc.Adapter)m_adapter).createTextLayout();
}

@Override
public void reportRangeChanged(ReportRange rangeImpl) {

	checkReportRangeView();

	if (hasReportRangeView())
		m_reportRangeView.reportRangeChanged(rangeImpl);
}

@Override
public void startRecalc()
{
	checkRecalcChanges(false);
}

@Override
public void endClipboard()
{
	ClipboardAdapter ca = getAdapter().getClipboardAdapter();
	if (ca != null)
		ca.clearContents();
}

@Override
public void endRecalc(boolean bRecalcOccurred)
{
	checkRecalcChanges(true);
}

@Override
public short validationFailed(
	Sheet sheet, int row, int col,
	short operator, CharBuffer formula1, CharBuffer formula2)
{
	// The operator is returned unchanged.
	return operator;
}

@Override
public void destroy()
{
	if (m_book != null)
	{
		try {
		assert hasLock();

		m_book.removeBookListener(this);

		if (m_bookViewInfo != null)
			m_bookViewInfo.clearBookListener();

		Controller controller = (Controller)(getController());
		if (controller != null)
		{
			controller.endEdit(false, false);
			controller.cancelFormatPaint();

			if (m_editBar != null) {
				m_editBar.destroy();
			}
		}

		} finally {
			// Cleared even if teardown throws, so a second destroy skips this block; super.destroy
			// always runs.
			m_book = null;
		}
	}

	super.destroy();
}

@Override
public void bookInited()
{
	getSelection().destroyDrawingSelection();

	// Remove the drawing view and re-create it at the next use
	removeOverlay(kDrawingOverlay);
	m_drawingView = null;
}

@Override
public void bookUpdate(boolean refreshing) throws InterruptedException {
	// Do nothing
}

private void checkModifiedFlags()
{
	Controller controller = (Controller)(getController());

	if (m_modifiedWhat != 0)
	{
		// Bit 0x100 is cleared in modified() before merging, so it should never reach
		// m_modifiedWhat.
		assert (m_modifiedWhat & 0x100) == 0 : "SELECTION";

		if ((m_modifiedWhat & 0x800) != 0)
		{
			invalidateSelection();
		}
		if (controller != null && (m_modifiedWhat & ~8) != 0)
			controller.cancelFormatPaint();

		if ((m_modifiedWhat & 0x40000) != 0)
		{
			invalidateTabView();
		}

		// Branches are exclusive: a painter rebuild covers the row/column list invalidation and
		// row repaint below.
		if ((m_modifiedWhat & 0xf) != 0)
		{
			invalidatePainter();
		}
		else
		if ((m_modifiedHow & 0xc) != 0)
		{
			for (int pane=0; pane<4; pane++)
			{
				if ((m_modifiedHow & 8) != 0)
					m_painter[pane].m_colList.invalidate();
				if ((m_modifiedHow & 4) != 0)
					m_painter[pane].m_rowList.invalidate();
			}
			invalidate();
		}
		else if ((m_modifiedWhat & 0xe0) != 0)
		{
			if (getSheet() != null)
			{
				int sheetNumber = getSheet().getSheetNumber();
				// Row repaints apply only when the active sheet lies inside the merged sheet
				// range.
				if (sheetNumber >= m_modifiedSheet1 && sheetNumber <= m_modifiedSheet2)
				{
					invalidateRows(m_modifiedRow1, m_modifiedRow2, (m_modifiedHow & 0x10) != 0);
				}
			}
		}
		m_modifiedWhat = 0;
		m_modifiedHow = 0;
		// Reset to an empty range (low above any real index, high at -2) so the next modified()
		// call's min/max replaces them outright.
		m_modifiedSheet1 = 32768; m_modifiedSheet2 = -2;
		m_modifiedRow1 = 1073741824; m_modifiedRow2 = -2;
		m_modifiedCol1 = 32768; m_modifiedCol2 = -2;
	}
}

@Override
public void updateGUI()
{
	// Undo-save copies never update the GUI; the flag also stops nested updateGUI calls.
	if (!m_bUndoCopy && !m_bInUpdateGUI)
	{
		try
		{
			m_bInUpdateGUI = true;

			try
			{

			assert hasLock();
			super.updateGUI();

			Controller controller = (Controller)(getController());
			// Drained before painting so layout work sees the latest invalidations.
			checkModifiedFlags();

			assert hasLock() : "hasLock()";

			boolean active = isActive();
			// Runs only when activation changes. On activation the current cell edit is redirected
			// to another view that is editing a formula; on deactivation a borrowed edit info is
			// dropped.
			if (m_active != active)
			{
				m_active = active;
				if (active)
				{
					CellEditInfo cellEditInfo;
					if (controller != null && (cellEditInfo = controller.m_cellEditInfo) != null)
					{
						View editView = cellEditInfo.getView();
						if (	editView != null &&
								editView != this &&
								editView.getController() != null &&
								((Controller)editView.getController()).getCellEditInfo().isEditingFormula())
						{
							controller.m_curCellEditInfo = ((Controller)editView.getController()).m_cellEditInfo;
						}
						else
						if (controller.m_curCellEditInfo != null)
							controller.setCurCellEdit( (cellEditInfo.wasEditBarEdit() && controller.m_cellEditInfo.m_edit != null) ? cellEditInfo.m_edit : cellEditInfo.getCellEditor() );
					}
				}
				else
				if (controller != null && controller.m_curCellEditInfo != controller.m_cellEditInfo)
				{
					controller.m_curCellEditInfo = null;
				}
				if (controller != null)
					controller.updateEditorFocus();
			}

			if (m_bSelectionChanged)
			{
				notifySelectionChanged();
				m_bSelectionChanged = false;
			}

			updateShowSelections();

			if (m_editBar != null)
			{
				m_editBar.update();
			}

			if(controller != null)
				controller.checkEdit();


			int ap = getSheetViewInfo().getActivePane();
			for (int pane = 0; pane < 4; pane++)
			{
				if (isVisiblePane(pane) && startPaint(pane, null, 0x7F))
				{
					try
					{
						// The layout change is reported once, through the first visible pane that
						// starts painting; the cell editor is moved only for the active pane.
						if (m_bLayoutChanged)
						{
							notifyViewChanged();
							if (controller != null && pane == ap)
							{
								controller.moveInCellEdit();
							}
							m_bLayoutChanged = false;
						}


					}
					finally
					{
						endPaint(pane);
					}
				}
			}

			if (m_scrollBarsInvalid)
			{
				m_scrollBarsInvalid = false;
				scrollbarsChanged();
			}
			updateScrollPos();

			int i;
			for (i=0; i<4; i++)
				if (isVisiblePane(i))
					checkSelection(i);
			validateSelection();

			// Drained again so flags set by the steps since the first pass are handled before
			// listeners are notified.
			checkModifiedFlags();

			flushModifiedEvents();

			notifyViewUpdate();

			} finally {
				m_bInUpdateGUI = false;
			}

			BookImpl book = getBook();
			book.getCalcEngine().checkInvokeLater(book);

			// With assertions on, checks that an active cell in a merged area sits on its top-left
			// corner unless merged-cell fixups are off.
			assert new Debug.AssertBlock()
			{
				@Override
				protected void run()
				{
					SheetImpl sheet = View.this.getSheet();
					Selection selection = View.this.getSelection();
					int row = selection.getActiveCellConst().getRow();
					int col = selection.getActiveCellConst().getCol();
					Cell cell = sheet.getCell(row, col);
					TArea mergeArea = sheet.getMergedCell(row, col);
					if (cell != null && cell.getFormat().isMergedCell())
					{
						assert mergeArea != null;
						assert selection.m_bNoMergedCellFixups

							|| (row == mergeArea.getRow1() && col == mergeArea.getCol1());

					}
					else
					{
						assert mergeArea == null;
					}
				}
			}.result();
		}
		finally
		{
			super.updateGUI();
		}
	}
}

private boolean isInited()
{
	return m_bookViewInfo != null;
}

@Override
public void modified(int what, int how)
{
	// These are the same sentinels checkModifiedFlags resets to, so a call without a range never
	// widens the stored bounds.
	modified(what, how, 32768, 1073741824, 32768, -2, -2, -2);
}

@Override
public void modified(int what, int how, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
{
	if (isInited())
	{
		assert hasLock();

		// Mirrors view-info changes into the parent view only for plain changes (how == 0) on the
		// shared sheet or book.
		if (m_parentInfoView != null && getSheet() == m_parentInfoView.getSheet())
		{
			if (how == 0)
			{
				if (what == 8 && getSheet() == m_parentInfoView.getSheet())
				{
					m_parentInfoView.getSheetViewInfo().copy(getSheetViewInfo());
					m_parentInfoView.modified(what, 0);
				}
				else
				if ((what & 0x40002) != 0 && getBook() == m_parentInfoView.getBook())
				{
					m_parentInfoView.getBookViewInfo().copy(getBookViewInfo());
					m_parentInfoView.modified(what, 0);
				}
			}
		}

		if ((what & 0x20000) != 0)
		{
			invalidateTabs();
		}
		if ((what & 0x4000) != 0)
		{
			invalidateLayout();
		}
		if ((what & 0x1000) != 0)
		{
			updateDrawingViewScale();
		}
		if ((what & 0x100) != 0)
		{
			// Prevents re-entry: fixup() or eatSelectionChanged() may call back into modified().
			if (!m_bInEatSelectionChanged)
			{
				m_bInEatSelectionChanged = true;

				for (int pane = 0; pane < 4; pane++) {
					if(getSheetViewInfo() != null) {
						getSheetViewInfo().getSelection(pane).fixup();
					}
				}

				invalidateSelection();

				Controller controller = (Controller)(getController());
				if (controller != null && !controller.eatSelectionChanged())
					m_bSelectionChanged = true;

				m_bInEatSelectionChanged = false;
			}
			// Selection changes are fully handled here and stripped, so they are never accumulated
			// into m_modifiedWhat.
			what &= ~0x100;
		}

		// A nested call skips this block but still merges its flags below.
		if (!m_bInModified)
		{
			// Guards against re-entry while the updates below run.
			m_bInModified = true;

			if ((what & 0x40000) != 0)
			{
				invalidateTabView();
			}
			if ((what & 0x1000f) != 0)
			{
				if ((how & 0x80) != 0)
					sheetViewInfoChanged();
				if (m_book  != null && m_book.getSheetCount() > 0)
				{
					if ((what & 1) != 0)
					{
						setBook(m_book, m_book.getHeadlessBookViewInfo().getActiveSheet(), true);
					}

					if (	(what & 4) != 0 && (how & 0x300) != 0 	||
							(what & 2) != 0 && (how & 0x800) != 0)
					{
						ensureVisibleTab(getBookViewInfo().getActiveSheetIndex());
					}

					// Bits 1 and 4 are handled by setBook/ensureVisibleTab here, so they are not
					// passed on to later checks or accumulated.
					what &= ~5;
				}
			
				if ((how & 0x40) != 0)
				{
					bookViewInfoChanged();
				}

				if ((what & 2) != 0)
				{
					invalidateEditBar();
				}
				if ((what & 0xa) != 0)
				{
					m_scrollBarsInvalid = true;
				}
				if ((what & 0x10000) != 0)
				{
					for (int pane = 0; pane < 4; pane++) {
						getSelection(pane).checkLegalSelection();
					}
				}

				invalidatePainter();
			}
			updateGUILater();
			m_bInModified = false;
		}
	}
	// Flags and bounds are merged even when the view is not yet inited or the block above was
	// skipped, so checkModifiedFlags sees them later. Bounds only widen: after a reset, rows 5..9
	// give row1=5, row2=9, and a later 2..3 gives 2..9.
	m_modifiedWhat |= what;
	m_modifiedHow |= how;
	if (sheet1 < m_modifiedSheet1 ) m_modifiedSheet1 = sheet1;
	if (row1 < m_modifiedRow1 ) m_modifiedRow1 = row1;
	if (col1 < m_modifiedCol1 ) m_modifiedCol1 = col1;
	if (sheet2 > m_modifiedSheet2 ) m_modifiedSheet2 = sheet2;
	if (row2 > m_modifiedRow2 ) m_modifiedRow2 = row2;
	if (col2 > m_modifiedCol2 ) m_modifiedCol2 = col2;
}

public void addViewListener(ViewListener l)
{
	// Capacity doubles when full: 2, 4, 8 and so on.
	if (m_listenerCount == m_listeners.length)
	{
		ViewListener[] listeners = new ViewListener[2 * m_listeners.length];
		System.arraycopy(m_listeners, 0, listeners, 0, m_listenerCount);
		m_listeners = listeners;
	}
	m_listeners[m_listenerCount++] = l;
}


/**
 * Removes every occurrence of l, keeps the order of the others, and nulls the freed tail slots so
 * they hold no references.
 */
public void removeViewListener(ViewListener l)
{
	int h = 0;

	// Compact the listeners that are kept
	for (int i = 0; i < m_listenerCount; ++i)
	{
		if (m_listeners[i] != l)
		{
			m_listeners[h++] = m_listeners[i];
		}
	}

	// Null-out all elements above "h"
	for (int i = h; i < m_listenerCount; ++i)
	{
		m_listeners[i] = null;
	}

	m_listenerCount = h;
}

}
