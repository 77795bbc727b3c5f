package com.f1j.ss;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.ClientController;
import com.f1j.drawing.ClientPainter;
import com.f1j.drawing.ClientView;
import com.f1j.drawing.DrawingClient;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.drawing.ShapeView;
import com.f1j.drawing.UndoableObject;
import com.f1j.impl.drawing.paint.DCDefaultInfo;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.drawing.paint.TextLayout;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.paint.Icon;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.PreferencesImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.ClipboardAdapter;
import com.f1j.mvc.TabView;
import com.f1j.ss.hyperlink.HyperlinkImpl;
import com.f1j.ss.hyperlink.HyperlinkList;
import com.f1j.ss.matrix.MatrixRangeImpl;
import com.f1j.ss.matrix.SheetInfo;
import com.f1j.ss.report.ReportRange;
import com.f1j.ss.styles.Format;
import com.f1j.ui.mvc.AbstractBoundedRangeModel;
import com.f1j.ui.mvc.Scrollbar;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.ParseConstants;
import com.f1j.util.RecursiveState;
import com.f1j.util.Shared;
import com.f1j.util.SharedConst;
import com.f1j.util.ValueFormat;
import com.obvivio.util.Debug;

/**
 * A view of a Book. This encapsulates the internal implementation of how a book
 * is displayed.
 */
public final class View extends TabView<com.f1j.impl.drawing.paint.DC>
	implements BookListener, ParseConstants, com.f1j.drawing.mvc.View
{
    private static class DrawingViewState {
         /**
          * The saved state holds its own BookViewInfo and SheetViewInfo filled by copyViewState,
          * not the live ones of this view.
          */
         public DrawingViewState(BookViewInfo bvi, SheetViewInfo svi, com.f1j.util.CopyInfo copyInfo) {
            m_bvi = new BookViewInfo(bvi.getBook());
            m_bvi.copyViewState(bvi, copyInfo);
            m_svi = new SheetViewInfo(m_bvi.getActiveSheet(), m_bvi);
            m_svi.copyViewState(svi, copyInfo);
        }

        public BookViewInfo m_bvi;
        public SheetViewInfo m_svi;
    }

	private class TabModelImpl implements TabModel {

		public int getCurrentTab() {
			// Returns 0 when the view has no sheet.
			return getSheet()!=null?getSheet().getSheetNumber():0;
		}


		public int getTabCount() {
			return m_book == null ? 0 : m_book.getSheetCount();
		}

		public boolean isTabHidden(int index) {
			return (m_book.getSheet(index).getHiddenState() != 0);
		}

		/**
		 * Hidden sheets yield empty text and false.
		 */
		public boolean getTabText(int index, CharBuffer cb) {
			Sheet sheet = m_book.getSheet(index);
			boolean wasVisible = sheet.getHiddenState() == 0;
			cb.init(wasVisible ? sheet.getName() : "");
			return wasVisible;
		}

		public Icon getTabIcon(int index) {
			if (m_book.hasReportFunctionsGroup() &&	m_book.getSheetImpl(index).hasMatrixInfo()) {
				SheetInfo info = m_book.getSheetImpl(index).getMatrixInfo();
				if (info != null) {
					if (info.hasGrantExpression())
						return getMatrixRangeView().getLockIcon();
				}
			}
			return null;
		}

		public boolean isTabSelected(int index) {
			return getBookViewInfo().isSheetSelected(index);
		}

		public void setFirstShownTab(int index) {
			if (m_bookViewInfo != null)
				m_bookViewInfo.setFirstShownSheetTab(index);
		}

		public int getFirstShownTab() {
			return m_bookViewInfo == null ? 0 : m_bookViewInfo.getFirstShownSheetTab();
		}

		public void setTabSelected(int index, boolean b) {
			getBookViewInfo().setSheetSelected(index, b);
		}

		public boolean isShowVScrollbar() {
			if (isChartSheet())
				return isShowChartSheetScrollbar();

			// 1 always shows the scrollbar, 2 shows it only while this view is active, and any
			// other value hides it.
			switch (getSheetViewInfo().getShowVScrollbar()) {
				case 1:
					return true;
				case 2:
					return isActive();
				default:
					return false;
			}
		}

		public boolean isShowHScrollbar() {
			if (isChartSheet())
				return isShowChartSheetScrollbar();
			switch (getSheetViewInfo().getShowHScrollbar()) {
				case 1:
					return true;
				case 2:
					return isActive();
				default:
					return false;
			}
		}

		public boolean isShowSplitters() {
			return (!getSheetViewInfo().isFrozenPanes());
		}

		public boolean isActiveSplitters() {
			return true;
		}

		/**
		 * Adding tabs and dragging tabs share the same prohibition check.
		 */
		public boolean isShowNewTab() {
			return !m_book.isProhibited(Integer.MIN_VALUE);
		}


		public boolean isDraggableTabs() {
			return !m_book.isProhibited(Integer.MIN_VALUE);
		}

		/**
		 * Not valid with frozen panes; isShowSplitters hides the splitters then. Only positive
		 * offsets are shifted, so 0 keeps meaning no split on that axis.
		 */
		public Point getClientSplit() {
			assert !((getSheetViewInfo().isFrozenPanes()));
			com.f1j.impl.paint.Point clientSplit;
			clientSplit = getSplitPixels();
			if (clientSplit.x > 0) clientSplit.x += m_clientRect.x;
			if (clientSplit.y > 0) clientSplit.y += m_clientRect.y;
			return clientSplit;
		}

		/**
		 * Converts client coordinates to view-relative pixels. A split within 7 pixels of the far
		 * edge is dropped to 0. For example, with x = 10 and width = 500, a thumb at 505 gives 495
		 * >= 493, so 0.
		 */
		public void setClientSplit(int hBarThumb, int vBarThumb) {
			if (hBarThumb > 0) {
				hBarThumb -= m_clientRect.x;
				if (hBarThumb >= (m_clientRect.width - 7)) hBarThumb = 0;
			}
			if (vBarThumb > 0) {
				vBarThumb -= m_clientRect.y;
				if (vBarThumb >= (m_clientRect.height - 7)) vBarThumb = 0;
			}
			setSplitPixels(hBarThumb, vBarThumb);
		}

		public void setCurrentTab(int n) {
			setSheet(m_book.getSheet(n));
			invalidateTabView();
		}

		public double getTabRatio() {
			return getBookViewInfo().getSheetTabRatio();
		}

		public void setTabRatio(double v) {
			getBookViewInfo().setSheetTabRatio(v);
		}

		public short getShowTabs() {
			return getBookViewInfo().getShowTabs();
		}


	}

	private static class ClientViewImpl extends Obj
		implements Shared, ClientView<com.f1j.impl.drawing.paint.DC> {
		private View m_view;
		private long m_hCopy;
		private Shared m_undoRef;
		private int m_nCopyHint;

		ClientViewImpl(View view) {
			m_view = view;
		}


		View getView() {
			return m_view;
		}


		public boolean hasDstCopy(com.f1j.util.CopyInfo ci) {
			return true;
		}

		public void setDstCopy(SharedConst sc, com.f1j.util.CopyInfo ci) {
			m_hCopy = ci.addDstCopy(this, sc);
		}

		/**
		 * One source maps to one copy. An existing handle is reused. If the owning View was
		 * already copied, that copy's client view is returned. Otherwise a clone is registered.
		 */
		public SharedConst getDstCopy(com.f1j.util.CopyInfo ci) {
			if (ci.isValidCopyHandle(m_hCopy)) {
				return ci.getDstCopy(m_hCopy, this);
			}
			if (m_view.hasDstCopy(ci)) {
				return ((View)m_view.getDstCopy(ci)).getClientView();
			}
			final SharedConst sc = (SharedConst) clone(ci);
			m_hCopy = ci.addDstCopy(this, sc);
			// During an undo save the clone remembers its source, so an undo rollback in
			// newInstance can hand it back.
			if (ci.isUndoSave()) {
				((ClientViewImpl)sc).m_undoRef = this;
			}
			return sc;

		}

		/**
		 * Implementation of {@link com.f1j.util.Mutable#newInstance(com.f1j.util.CopyInfo)}.
		 */


		public Mutable newInstance(com.f1j.util.CopyInfo ci) {
			assert  ci != null && ci.isUndo();
			assert (!ci.isValidCopyHandle(m_hCopy));
			assert m_view != null;
			m_view.m_book.setCopyHint(ci.getHint());
			if (ci.isUndoRollback()) {
				return m_undoRef;
			}
			// The drawing view's copy hint is swapped in only for the copy and restored in
			// finally, even if the copy throws.
			int hDrawing = Helpers.setCopyHint(m_view.m_drawingView, ci.getHint());
			try {
				return ((View) m_view.newInstance(ci)).getClientView();
			} finally {
				Helpers.setCopyHint(m_view.m_drawingView, hDrawing);
			}
		}

		public void copy(Const src, com.f1j.util.CopyInfo ci) {
			ClientViewImpl that = (ClientViewImpl) src;
			that.m_view.m_book.setCopyHint(ci.getHint());
			int hDrawing = Helpers.setCopyHint(that.m_view.m_drawingView, ci.getHint());
			try {
				m_view.copy(that.m_view, ci);
				m_nCopyHint = ci.getHint();
			} finally {
				Helpers.setCopyHint(that.m_view.m_drawingView, hDrawing);
			}
		}

		public void clientCopy(Const src, com.f1j.util.CopyInfo ci) {
			assert ci.isUndo();
			// Skips the copy when it already ran with this hint; copy records the hint in
			// m_nCopyHint.
			if (m_nCopyHint != ci.getHint()) {
				copy(src, ci);
			}
		}

		public com.f1j.mvc.Adapter<com.f1j.impl.drawing.paint.DC> getAdapter() {
			return m_view.getAdapter();
		}


		public PaletteImpl getPalette() {
			return m_view.getPalette();
		}

		public void updateGUILater() {
			m_view.updateGUILater();
		}


		public void releaseLock() {
			m_view.releaseLock();
		}

		public void getLock() {
			m_view.getLock();
		}


		public boolean canEditPasteShapes() {
			if (m_view.getSelection().getAreaCount()== 1) {
				return true;
			}
			return false;
		}


		public void checkAllowSelection(ShapeImpl shape, short selectionFlag) throws com.f1j.util.AccessDeniedException {
			// Shape selection is refused while more than one sheet is selected, before the drawing
			// client and sheet protection checks run.
			if(m_view.getBookViewInfo().getSelectedSheetCount() > 1) {
				throw new AccessDeniedException(AccessDeniedException.eGeneric);
			}
			m_view.getSheet().getDrawingClient().checkAllowSelection(shape, selectionFlag);
			SheetViewInfo svi = m_view.getSheetViewInfo();
			if (!svi.isAllowObjectSelections()) {
				throw new AccessDeniedException(AccessDeniedException.eSheetIsProtected);
			}
		}

		public com.f1j.drawing.Selection getDrawingSelection() {
			// getDrawing() is called first; any exception there or below yields null.
			try {
				m_view.getSheet().getDrawing();
				return m_view.getSheetViewInfo().getSelection().getDrawingSelection();
			} catch (Exception e) {
				return null;
			}
		}

		public ClientPainter getClientPainter(int dwFlags) {
			return m_view.getPainter(dwFlags, 123);
		}


		public Object saveViewState() {
			return m_view.saveViewState(m_view.m_book.getNullCopyInfo());
		}


		public DrawingClient getActiveDrawingClient() {
			try {
				return m_view.getSheet().getDrawingClient();
			} catch (Exception e) {
				return null;
			}
		}


		public void release(ShapeView shapeView) {

		}


		public int getPane(int row, int col, boolean bBiasMerged) {
			return m_view.getPane(row, col, bBiasMerged);
		}

		public int getPane(int row, int col) {
			return m_view.getPane(row, col);
		}

		public void getPaneBounds(int nPane, Rect bounds) {
			bounds.set(m_view.m_paneRect[nPane]);
		}

		public com.f1j.drawing.View getDrawingView() {
			return m_view.getDrawingView();
		}

		public UndoableObject getUndoableObject() {
			return m_view.m_book.getDrawingUndoableObject();
		}


		public ClientController getClientController() {
			return (Controller) (m_view.getController());
		}

		public boolean isVisiblePane(int nPane) {
			return m_view.isVisiblePane(nPane);
		}

		public boolean isHSplit() {
			return m_view.getSheetViewInfo().isSplitY();
		}

		public boolean isVSplit() {
			return m_view.getSheetViewInfo().isSplitX();
		}

		public void setActivePane(int nPane) {
			m_view.setActivePane(nPane);
		}

		public ShapeView newShapeView(ShapeImpl shape, com.f1j.mvc.Adapter adapter) {
			if ((shape instanceof GraphicFrameImpl) &&
				(((GraphicFrameImpl) shape).getGraphic() instanceof ChartGraphicImpl)) {
				return new ChartGraphicFrameView(m_view, adapter);
			}
			// Any shape that is not a chart graphic frame must be a FormControlImpl. Control 20
			// uses FcComboBoxView only for the FcComboBox subclass.
			FormControlImpl ctrl = (FormControlImpl) shape;
			switch (ctrl.m_eControl) {
				case 7: return new FormControlButtonView(m_view, adapter);
				case 18: return new FormControlListBoxView(m_view, adapter);
				case 20:
					if (ctrl instanceof FcComboBox) {
						return new FcComboBoxView(m_view, adapter);
					} else {
						return new FormControlComboBoxView(m_view, adapter);
					}
				default: return new FormControlView(m_view, adapter);
			}
		}

		public boolean hasActiveDrawing() {
			return m_view.hasActiveDrawing();
		}

		public com.f1j.drawing.DrawingImpl getActiveDrawing() {
			return m_view.getActiveDrawing();
		}

		public int getViewScale() {
			return m_view.getViewScale();
		}

		public boolean isScrollable() {
			return true;
		}


		public void restoreViewState(Object viewState) {
			m_view.restoreViewState(viewState, m_view.m_book.getNullCopyInfo());
		}


		public int getActivePane() {
			return m_view.getActivePane();
		}

		public ThemeImpl getTheme() {
			return m_view.getTheme();
		}

		public Group getGroup() {
			return m_view.getGroup();
		}


		public ColorSchemeImpl getColorScheme() {
			return m_view.getColorScheme();
		}
	}

	public class ScrollbarModel extends AbstractBoundedRangeModel {

		private final boolean m_isVertical, m_isSplit;
		private int m_lastMax = -1;

		private SheetImpl getSheet() {
			// With no current sheet on the view, this falls back to the book's active sheet index.
			SheetImpl s = View.this.getSheet();
			return s == null
				? View.this.getBook().getSheetImpl(View.this.getBookViewInfo().getActiveSheetIndex())
				: s;
		}


		private SheetViewInfo getSheetViewInfo() {
			return getSheet().getSheetViewInfo(View.this.getBookViewInfo());
		}

		public ScrollbarModel(boolean isVertical, boolean isSplit) {
			super(View.this.m_adapter);
			m_isVertical = isVertical;
			m_isSplit = isSplit;
		}

		public void changed() {
			// Listeners are notified only once the book exists and is initialised.
			if (View.this.getBook() != null && View.this.getBook().isInited()) {
				super.changed();
			}
		}

		protected boolean isValueLimitedByExtent() {
			return false;
		}

		public int getValue() {
			View.this.getLock();
			try {
				if (View.this.getBook() == null) return 0;
				SheetViewInfo svi = getSheetViewInfo();
				// A non-split scrollbar drives the upper/left pane. The exception is frozen panes
				// split on that axis: the first pane is then fixed, so the lower/right pane
				// scrolls. A split scrollbar always drives the lower/right pane.
				return m_isVertical
					? (!m_isSplit && (!svi.isFrozenPanes() || !svi.isSplitY()))
					? svi.getTopRowInUpperPane() : svi.getTopRowInLowerPane()
					: (!m_isSplit && (!svi.isFrozenPanes() || !svi.isSplitX()))
					? svi.getLeftColInLeftPane() : svi.getLeftColInRightPane();
			} finally {
			   View.this.releaseLock();
			}
		}

		public int getExtent() {
			return 1;
		}


		public int getMinimum() {
			View.this.getLock();
			try {
				if (View.this.getBook() == null) return 0;
				SheetViewInfo svi = getSheetViewInfo();
				// With frozen panes split on this axis, scrolling starts at the frozen row or
				// column, so the scrolling pane cannot show the frozen cells again.
				return m_isVertical
					? svi.isFrozenPanes() && svi.isSplitY() ? svi.getFrozenRow() : svi.getMinRow()
					: svi.isFrozenPanes() && svi.isSplitX() ? svi.getFrozenCol() : svi.getMinCol();
			} finally {
			   View.this.releaseLock();
			}
		}

		public int getMaximum() {
			View.this.getLock();
			try {
				if (View.this.getBook() == null) return 0;
				// The maximum is recomputed only on first use or when no drag is in progress.
				// While the thumb is being dragged the cached value is kept, so the range does not
				// change under the user's pointer.
				if (m_lastMax < 0 || !getValueIsAdjusting()) {
					// Keeps the range at least 10 past the current position, so the user can
					// scroll beyond the last used row or column.
					m_lastMax = (Math.max(getValue() + 10,
						(m_isVertical) ? getSheet().getLastRow() : getSheet().getLastCol()));
					m_lastMax = Math.min(m_lastMax,
						(m_isVertical) ?
						getSheetViewInfo().getCompatibleMaxRow() :
						getSheetViewInfo().getCompatibleMaxCol());
				}
				// The extent is always 1, so the maximum is the last reachable index plus one. For
				// example, with value 5 and last row 3, m_lastMax is max(15, 3) = 15, clamped to
				// the compatible max row, and 16 is returned.
				return m_lastMax + 1; // extent == 1
			} finally {
			   View.this.releaseLock();
			}
		}

		/**
		 * The pane chosen here must match getValue, or the thumb and the pane would drift apart.
		 */
		protected void _setValue(int v) {
			View.this.getLock();
			try {
				if (View.this.getBook() != null) {
					SheetViewInfo svi = getSheetViewInfo();
					if (m_isVertical) {
						if (!m_isSplit && (!svi.isFrozenPanes() || !svi.isSplitY()))
							svi.setTopRowInUpperPaneDirect(v);
						else
							svi.setTopRowInLowerPaneDirect(v);
					} else {
						if (!m_isSplit && (!svi.isFrozenPanes() || !svi.isSplitX()))
							svi.setLeftColInLeftPaneDirect(v);
						else
							svi.setLeftColInRightPaneDirect(v);
					}
				}
			} finally {
			   View.this.releaseLock();
			}
		}

		protected void _setExtent(int v) {
		}

		protected void _setMinimum(int v) {
		}

		protected void _setMaximum(int v) {
		}
	}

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

    /* Basic drawing area borders */
    private transient Rectangle    m_tmpRectangle;

    /**
     * This is a shared scratch rectangle, overwritten by each invalidate and scroll helper.
     */
    private transient com.f1j.impl.paint.Rect m_r;

    private transient com.f1j.impl.paint.Rect m_scrollRowRect;

    private transient com.f1j.impl.paint.Rect m_scrollColRect;

    private transient com.f1j.impl.paint.Rect[] m_scrollRects;

	private MatrixRangeImpl m_previousSelectedMatrixRange;

	private boolean m_scrollBarsInvalid;

	private TCell m_alternateSelection;

	private final boolean m_bUndoCopy;

	private ScrollbarModel[] m_scrollbarModels = new ScrollbarModel[4];
  /**
   * There is one painter per pane, indexed 0-3, and pane 3 is always visible.
   */
  private Painter[]           m_painter               = { new Painter(0), new Painter(1), new Painter(2), new Painter(3) };
	private com.f1j.impl.drawing.paint.DC m_dc;
	private boolean m_bReleaseDC;
    /**
     * This starts as true, so invalidation requests made before the painters are first set up fall
     * back to a full repaint.
     */
    boolean m_bPainterInvalid = true;
	/**
	 * Nesting depth of startPaint calls; m_dc is set only while it is above zero.
	 */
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
  /**
   * A value of -1 means isHyperlink found no hyperlink at the last point tested.
   */
  private int                 m_iHyperlinkType        = -1;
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
    /**
     * -1 means no auto-scroll pane is set; getBestAutoScrollPane then falls back to the active
     * pane.
     */
    public  int            m_nAutoScrollPane = -1;
	//end selection

	transient EditBar m_editBar;
	private EditInfo m_editInfo;

  /**
   * This is the book's modified count at the last notification sent by flushModifiedEvents.
   */
  private transient long       m_iModified;  

	private Object m_bookModel = null;
	private TabModelImpl m_tabModel = new TabModelImpl();

	protected BookImpl m_book;

	private Rectangle m_clientRect;
    /**
     * Indexed like m_painter: 3 is top-left, 1 is top-right, 2 is bottom-left and 0 is
     * bottom-right.
     */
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
	m_paneRect = Helpers.clone(src.m_paneRect, cp);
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
	short action, CharBuffer entry, CharBuffer message)
{
	// The action is returned unchanged.
	return action;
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

	void notifyViewUpdate() {
		for (int i = 0; i < m_listenerCount; ++i) {
			m_listeners[i].viewUpdate();
		}
	}

	private void notifySelectionChanged() {
		for (int i = 0; i < m_listenerCount; ++i) {
			m_listeners[i].selectionChanged();
		}

		// The report range view is told after the listeners.
		if (hasReportRangeView()) {
			m_reportRangeView.selectionChanged();
		}
	}

	private void notifyViewChanged() {
		for (int i = 0; i < m_listenerCount; ++i) {
			m_listeners[i].viewChanged();
		}
	}

	private void notifyModified() {
		for (int i = 0; i < m_listenerCount; ++i) {
			m_listeners[i].modified();
		}
	}

	public int getLeftCol() {
		return getLeftCol(getSheetViewInfo().getActivePane());
	}

	public int getLeftCol(int pane) {
		// Until the painters are valid, the position comes from the stored view info.
		if (!m_bPainterInvalid) {
			return m_painter[pane].getLeftCol();
		} else {
			return getSheetViewInfo().getLeftColInPane(pane);
		}
	}

	public void setLeftCol(int pane) {
		setLeftCol(getSheetViewInfo().getActivePane(), pane);
	}

	public void setLeftCol(int iPane, int leftCol) {
		boolean bInvalidate = getSheetViewInfo().setLeftCol(iPane, leftCol);

		if (bInvalidate) {
			// When the view info reports a change, the stored value is read back and used for
			// layout.
			leftCol = getSheetViewInfo().getLeftColInPane(iPane);
		}

		if (!m_bPainterInvalid) {
			// Panes with the same value of bit 2 in their index are compared with the new left
			// column.
			for (int pane = 0; pane < 4; ++pane) {
				if (((pane & 2) == (iPane & 2))
						&& ((m_painter[pane].getLeftCol() != leftCol) || needsColLayout())) {
					m_painter[iPane].m_colList.m_bFromEnd = false;
					m_painter[iPane].m_colList.layoutFromStart(leftCol);
					bInvalidate = true;
				}
			}
		}

		if (bInvalidate) {
			invalidateAll();
		}

		getSheetViewInfo().modified();
	}

	public int getTopRow() {
		return getTopRow(getSheetViewInfo().getActivePane());
	}

	public int getTopRow(int pane) {
		if (!m_bPainterInvalid) {
			return m_painter[pane].getTopRow();
		} else {
			return getSheetViewInfo().getTopRowInPane(pane);
		}
	}

	public void setTopRow(int pane) {
		setTopRow(getSheetViewInfo().getActivePane(), pane);
	}

	public void setTopRow(int iPane, int topRow) {
		boolean bInvalidate = getSheetViewInfo().setTopRow(iPane, topRow);

		if (bInvalidate) {
			topRow = getSheetViewInfo().getTopRowInPane(iPane);
		}

		if (!m_bPainterInvalid) {
			// Panes with the same value of bit 0 in their index are compared with the new top row.
			for (int pane = 0; pane < 4; ++pane) {
				if (((pane & 1) == (iPane & 1))
						&& ((m_painter[iPane].getTopRow() != topRow) || needsRowLayout())) {
					m_painter[iPane].m_rowList.m_bFromEnd = false;
					m_painter[iPane].m_rowList.layoutFromStart(topRow);
					bInvalidate = true;
				}
			}
		}

		if (bInvalidate) {
			invalidateAll();
		}

		getSheetViewInfo().modified();
	}

	/**
	 * Calls nest: m_iPainterCount counts them, and only the outermost one sets up m_dc. A caller
	 * may pass its own DC only when no paint is in progress. Returns false, with the count
	 * restored, when painting is off, no painter exists or initialisation fails; only a true
	 * return must be matched by endPaint.
	 */
	boolean startPaint(int iPane, com.f1j.impl.drawing.paint.DC dc, int mode) {
		assert ((m_iPainterCount == 0) || (dc == null));
		m_iPainterCount++;

		Painter painter;
		if (isRepaint()
				&& ((painter = getPainter(iPane, 0)) != null)) {
			if (m_iPainterCount == 1) {
				assert (m_dc == null);

				if (dc == null) {
					dc = getDC();

					if (dc != null) {
						// A DC from getDC is released by endPaint. The DCDefaultInfo fallback is
						// never released.
						m_bReleaseDC = true;
					} else {
						dc = new DCDefaultInfo(getGroup());
					}
				}

				try {
					painter.init(dc);
				} catch (Throwable t) {
					assert logException(t);

					if (m_bReleaseDC) {
						release(dc);
						m_bReleaseDC = false;
					}

					m_iPainterCount--;
					assert (m_iPainterCount == 0);
					return false;
				}

				m_dc = dc;

				try {
					if ((mode & 0x10) != 0) {
						checkLayout();
					}

					if ((mode & 8) != 0) {
						SheetImpl sheet = getSheet();

						if (sheet.m_nUpdateHeightRow1 <= sheet.m_nUpdateHeightRow2) {
							try {
								setRowHeightAuto(sheet.m_nUpdateHeightRow1, 0, sheet.m_nUpdateHeightRow2,
										32767, true, true);
								sheet.rowHeightUpdated();
							} catch (Throwable t) {
								assert logException(t);
							}
						}
					}

					// The painter is looked up and initialised again after the steps above, so it
					// is set up with the layout they leave behind.
					painter = getPainter(iPane, 0);
					painter.init(dc);
					painter.checkLayout(mode);
				} catch (Throwable t) {
					assert logException(t);
					// m_dc is already set here, so endPaint undoes the count and releases the DC.
					endPaint(iPane);
					return false;
				}
			}

			return true;
		} else {
			m_iPainterCount--;
			assert (m_iPainterCount == 0);
			return false;
		}
	}

	/**
	 * Only the call that brings the count back to zero uninitialises the painter and clears m_dc.
	 */
	void endPaint(int pane) {
		assert (m_iPainterCount > 0);

		if (--m_iPainterCount == 0) {
			getPainter(pane, 0).unInit();

			if (m_bReleaseDC) {
				release(m_dc);
				m_bReleaseDC = false;
			}

			m_dc = null;
		}
	}

	@Override
	public boolean setColumnWidthAuto(Sheet oSheet, int iRow1, int iCol1, int iRow2,
			int iCol2, boolean bHonorExistingWidth) throws F1Exception {
		setColWidthAuto((SheetImpl) oSheet, iRow1, iCol1, iRow2, iCol2, bHonorExistingWidth, false);
		return true;
	}

	public void setColWidthAuto(int iRow1, int iCol1, int iRow2, int iCol2, boolean bHonorExistingWidth)
			throws F1Exception {
		setColWidthAuto(getSheet(), iRow1, iCol1, iRow2, iCol2, bHonorExistingWidth, false);
	}

	@Override
	public void setColumnWidthAuto(Sheet oSheet, RangeImpl range) throws F1Exception {
		SheetImpl sheet = (SheetImpl) oSheet;
		// With the attention flag set, only the cells in this range are measured.
		sheet.setAttentionFlag(range, true);

		int iLastRow = Math.min(sheet.getLastRow(), range.getRow2());
		int iLastCol = Math.min(sheet.getLastCol(), range.getCol2());
		// Existing widths are reset to the default first only when the range covers every row.
		boolean bHonorExistingWidth = ((range.getRow1() == 0) && (range.getRow2() == 1073741823));
		setColWidthAuto(sheet, range.getRow1(), range.getCol1(), iLastRow, iLastCol, bHonorExistingWidth, true);
		sheet.setAttentionFlag(range, false);
	}

	/**
	 * Requires the lock. Returns without changes when no paint can be started.
	 */
	public void setColWidthAuto(SheetImpl sheet, int row1, int col1, int row2, int col2,
			boolean honorExistingWidth, boolean useAttentionFlag) throws F1Exception {
		assert (hasLock());

		getBookViewInfo();
		SheetViewInfo viewInfo = getSheetViewInfo(sheet);
		boolean bEndPaint = false;
		boolean bUseRCNames = ((sheet.m_book.getReportMode() == 1) && (sheet.getDataRangeCollection()
				.getSize() > 0));

		if (m_dc == null) {
			if (startPaint(viewInfo.getActivePane(), null, 8)) {
				bEndPaint = true;
			} else {
				return;
			}
		}

		try {
			BookImpl book = sheet.m_book;
			Group group = book.m_group;
			book.checkRecalc(true);

			// Resetting to the default width has already changed the columns.
			boolean bModified = honorExistingWidth;
			Sizer colSizer = m_painter[viewInfo.getActivePane()].m_colSizer;
			Sizer rowSizer = m_painter[viewInfo.getActivePane()].m_rowSizer;
			int scale = viewInfo.getScale();
			int yRes = m_dc.getLogPixelsY();
			int originalCol1 = col1;

			sheet.prepareAnchorsForFixup(false, true, 0, col1);

			try {

				// Remember the current column widths; the text is measured against them.
				// If honorExistingWidth is set, the columns are reset to the default width first.

				int originalCol2 = col2;
				// Widths are captured before any reset, because every cell is measured against its
				// original width.
				int[] originalColWidths = new int[originalCol2 - originalCol1 + 1];

				for (int i = 0; i < originalColWidths.length; ++i) {
					originalColWidths[i] = colSizer.getSize(originalCol1 + i);
				}

				if (honorExistingWidth) {
					sheet.m_colInfo.setSize(originalCol1, originalCol2, sheet.m_colInfo.getDefSize(), true, false);
				}

				int nLogPixelsXWidth = colSizer.charWidth;
				int iMaxWidth = 182;
				Rect rect = null;

				Format format = null;
				ValueFormat valueFormat = null;
				MFTextRuns textRuns = null;
				FormatBuffer fb = new FormatBuffer();
				// Padding added to every new width: 182 units of 1/256 character, or in twips the
				// same amount in pixels. Example: char width 7 px at scale 100 gives 7 * 182 * 100
				// / 25600, about 4.98 px, before conversion.
				double nDeflateWidth = book.m_bColWidthInTwips ? m_dc.device2TwipsY(nLogPixelsXWidth * iMaxWidth * 100.0
						/ (256.0 * scale)) : iMaxWidth;
				for (; col1 <= col2; col1++) {
					BookIterator it = new BookIterator(sheet, row1, col1, row2, col1);
					// For whole columns the header text from getColText is measured first, then
					// the cells.
					boolean bCurCol1Only = (row1 == 0) && (row2 == 1073741823);

					if (bCurCol1Only || it.getFirst()) {
						int newColWidth = -1;

						do {
							if (!useAttentionFlag || it.m_cell.needsAttention()) {
								Format cellFormat = null;

								cellFormat = bCurCol1Only ? sheet.m_colHdrFormat : it.m_cell.getFormat();
								int rowHeight = rowSizer.getSize(it.m_nRow);
								int colWidth = originalColWidths[col1 - originalCol1];
								DataRange anchorDataRange = null;

								// In report mode 1, formula cells that anchor a data range do not
								// set the width.
								if (bUseRCNames && !bCurCol1Only && it.m_cell.isFormula()) {
									anchorDataRange = sheet.getDataRangeCollection().find(it.m_nRow, col1);
								}

								// Merged cells that span more than one column are not auto-sized.
								boolean bDoNotHandleMergedCells = ((cellFormat.isMergedCell()) && (sheet
										.getMergedCell(it.m_nRow, col1).getNrCols() > 1));

								// Rows of height 0 are hidden and do not count.
								if ((anchorDataRange == null) && (rowHeight > 0) && !bDoNotHandleMergedCells) {
									// The font is set on the DC only when the format changes.
									if (cellFormat != format) {
										format = cellFormat;
										valueFormat = cellFormat.getValueFormat();
										textRuns = bCurCol1Only ? null : it.m_cell.getTextRuns();

										Font font = cellFormat.getFont();
										m_dc.setFont(font, scale, yRes);
									}

									boolean bHasValue = false;
									short nOrientation = format.getOrientation();
									int shift = 0;

									if (bCurCol1Only) {
										// Its the column header
										nOrientation = 0;
										fb.resetFormat();
										String formattedValue = sheet.getColText(col1);
										bHasValue = (formattedValue != null);
										if (bHasValue) {
											fb.init(formattedValue);
										}
									} else {
										// Its a cell
										if (!it.m_cell.isEmpty()) {
											bHasValue = valueFormat.format(group, it.m_cell, fb);
										}
									}

									if (bHasValue) {
										if (!bCurCol1Only) {
											if (it.m_cell.isNumber() && !viewInfo.isShowZeroValues() && it.m_cell
													.isZero()) {
												// Do not include any text in the format, if it
												// is a zero value and value display option is not
												// activated.
												fb.resetFormat();
											}

											// Space characters from the value format add their
											// widths before the text.
											if ((nOrientation == 0) && (textRuns == null)) {
												int nSpaceCharCount = fb.getSpaceCharCount();

												for (int nSpaceIndex = 0; nSpaceIndex < nSpaceCharCount; ++nSpaceIndex) {
													shift += m_dc.getTextWidth(fb.getSpaceChar(nSpaceIndex));
												}
											}
										}

										if (rect == null) {
											rect = new Rect();
										}

										rect.set(0, 0, colWidth - 3 * m_dc.getPixelsPerPointX(), rowHeight - 1);

										long uFlags = (nOrientation == 0) ? 32768L
												: (0x1000L | com.f1j.impl.drawing.paint.DC.getRotationValue(nOrientation));

										if ((bCurCol1Only || it.m_cell.isText())
												&& (format.isWrap() || (fb.findCRLF(0) >= 0) || (format
												.getHorizontalAlignment() == 5))) {
											uFlags |= 0x100L;
										}

										m_dc.drawText(fb, rect, uFlags, textRuns);

										int nTempColWidth = shift + (rect.right + m_dc.getTextDescent());

										CellDecoration oRCD = sheet.getCellDecoration(it.m_nRow, it.m_nCol);

										if (oRCD != null) {
											int yPixelsPerInch = m_dc.getLogPixelsY();
											int decorationWidth = (int) ((double) oRCD.getWidth() * yPixelsPerInch
													/ 1440.0 + 0.5);
											nTempColWidth += decorationWidth;
										}

										// Convert the pixel width to twips or to character units,
										// adjusting for the zoom factor.
										if (book.m_bColWidthInTwips) {
											// Example: 100 px at 96 dpi gives 1500 twips, and 750
											// at scale 200. In character units 70 px with a 7 px
											// char width gives 2560, ten characters.
											nTempColWidth = 1440 * nTempColWidth / m_dc.getLogPixelsX();

											if (scale != 100) {
												nTempColWidth = (int) (100.0 * nTempColWidth / scale + 0.5);
											}
										} else {
											nTempColWidth = (int) (256.0 * nTempColWidth / nLogPixelsXWidth + 0.5);
										}

										// 65280 is 255 * 256, so in character units at most 255
										// characters.
										if (nTempColWidth > 65280) {
											nTempColWidth = 65280;
										}

										if ((newColWidth == -1) || (nTempColWidth > newColWidth)) {
											newColWidth = nTempColWidth;
										}
									}
								}
							} else if (it.getNext()) {
								continue;
							} else {
								break;
							}

							if (bCurCol1Only) {
								// The column header is done, continue with the cells
								bCurCol1Only = false;
								if (!it.getFirst()) {
									break;
								}
							} else if (!it.getNext()) {
								break;
							}
						} while (true);

						// -1 means nothing in the column was measured, so its width stays
						// unchanged.
						if (newColWidth != -1) {
							bModified = true;
							newColWidth = (int) (newColWidth + nDeflateWidth + 0.5);
							sheet.m_colInfo.setSize(col1, col1, newColWidth, false, false);
						}
					}
				}
			} finally {
				// Runs even after an exception, matching prepareAnchorsForFixup above.
				sheet.fixupAnchors(false, true, 0, originalCol1);
				if (bModified) {
					book.beginKeepClipboard();

					try {
						book.notifyModified(64, 8, sheet.getSheetNumber(), 0, 0,
								sheet.getSheetNumber(), 1073741823, 32767);
						sheet.invalidateRowHeight(0, 1073741823);
					} finally {
						book.endKeepClipboard();
					}
				}
			}
		} catch (Exception e) {
			throw new F1Exception(e);
		} finally {
			if (bEndPaint) {
				endPaint(viewInfo.getActivePane());
			}
		}
	}

	private int getScreenResolutionX() {
		return PreferencesImpl.getPreferences(getGroup()).getScreenResolutionX();
	}

	private int getScreenResolutionY() {
		return PreferencesImpl.getPreferences(getGroup()).getScreenResolutionY();
	}

	public void setRowHeightAuto(int iRow1, int iCol1, int iRow2,
			int iCol2, boolean bHonorExistingHeight,
			boolean flagHide) throws F1Exception {
		setRowHeightAuto(getSheet(), iRow1, iCol1, iRow2, iCol2,
				bHonorExistingHeight, flagHide);
	}

	@Override
	public boolean setRowHeightAuto(Sheet oSheet, int iRow1, int iCol1, int iRow2,
			int iCol2, boolean bHonorExistingHeight) throws F1Exception {
		setRowHeightAuto((SheetImpl) oSheet, iRow1, iCol1, iRow2, iCol2,
				bHonorExistingHeight, false);
		return true;
	}

	/**
	 * Negative row indices are skipped.
	 */
	void setRowHeightAuto(int iRow1, int iRow2) throws F1Exception {
		for (int iRow = iRow1; iRow <= iRow2; ++iRow) {
			if (iRow >= 0) {
				getSheet().getRowInfo(iRow).m_bAuto = true;
			}
		}
	}

	/**
	 * Only rows whose auto flag equals bAutoRowHeightFlag are measured; other visible rows keep
	 * their current size, and hidden rows get 0 and are never resized. Consecutive rows that end
	 * up with the same height are written with one setSize call.
	 */
	public void setRowHeightAuto(SheetImpl sheet, int iRow1, int iCol1, int iRow2, int iCol2,
			boolean bHonorExistingHeight, boolean bAutoRowHeightFlag) throws F1Exception {
		SheetViewInfo savedViewinfo = sheet.getHeadlessSheetViewInfo();
		boolean bEndPaint = false;

		if (m_dc == null) {
			if (startPaint(savedViewinfo.getActivePane(), null, 0)) {
				bEndPaint = true;
			} else {
				return;
			}
		}

		Sizer colSizer = m_painter[savedViewinfo.getActivePane()].m_colSizer;
		int originalRow1 = iRow1;

		sheet.prepareAnchorsForFixup(true, false, originalRow1, 0);

		try {
			BookImpl book = sheet.m_book;
			Rect r = null;
			int scale = getSheetViewInfo().getScale();
			boolean bModified = false;
			int iDefaultSize = sheet.m_rowInfo.getDefSize();
			int nMaxTextHeight = 0;
			int yRes = m_dc.getLogPixelsY();
			RCInfoItem info;

			// Find the tallest text height of the column fonts
			for (int colIndex = iCol1; colIndex <= iCol2; colIndex = info.getLastRC() + 1) {
				info = sheet.m_colInfo.getInfo(colIndex);
				Font font = info.getFormat().getFont();
				m_dc.setFont(font, scale, yRes);
				int textHeight = m_dc.getTextHeight();

				if (textHeight > nMaxTextHeight) {
					nMaxTextHeight = textHeight;
				}
			}

			// Lowest possible row height in twips, adjusted for the zoom factor
			int nLowAutoSize = (((nMaxTextHeight + 1) * 1440 + yRes / 2) / yRes * 100 + scale / 2) / scale;

			Font font = null;
			Format format = null;
			ValueFormat valueFormat = null;
			FormatBuffer fb = new FormatBuffer();
			int iRowFirstAutoSize = iRow1;
			int nPendingHeight = -1;
			int iLastRow = sheet.getRow2();

			if (iLastRow > iRow2) {
				iLastRow = iRow2;
			}

			int rowIndex = iRow1;

			while (rowIndex <= iRow2) {
				int rowHeight = 0;
				RCInfoItem rowInfo = sheet.m_rowInfo.getInfo(rowIndex);
				Row row = null;

				measure: {
					if (!rowInfo.m_bHidden) {
						if (bAutoRowHeightFlag == rowInfo.m_bAuto) {
							row = sheet.getRow(rowIndex);
							int iCell2 = (row != null) ? row.getCell2() : -1;

							if (iCell2 > iCol2) {
								iCell2 = iCol2;
							}

							// The first pass uses the row's own format and the header width; later
							// passes walk the row's cells from right to left, starting at
							// min(getCell2(), iCol2).
							Format cellFormat = rowInfo.getFormat();
							int colWidth = colSizer.getHeaderSize();
							Cell cell = null;

							while (true) {
								if (cellFormat != format) {
									format = cellFormat;
									valueFormat = format.getValueFormat();
									Font cellFont = format.getFont();

									if (cellFont != font) {
										font = cellFont;
										m_dc.setFont(cellFont, scale, yRes);
									}
								}

								TArea oTA = null;

								// A merged cell is measured only when its area is one row high and
								// this column is the area's first one, so the text gets the width
								// of all its columns.
								if ((colWidth > 0) && (!format.isMergedCell() || (((oTA = sheet.getMergedCell(
										rowIndex, iCell2 + 1)).getNrRows() == 1) && (oTA.getCol1() == (iCell2 + 1))))) {
									int nCandidateRowHeight = m_dc.getTextHeight() + 1;

									if (cell != null) {
										// Get the text runs with their character formats
										MFTextRuns textRuns = cell.getTextRuns();
										short nOrientation = format.getOrientation();
										boolean bWrap = cell.isText() && (format.isWrap()
												|| (cell.m_text.findCRLF(0) >= 0)
												|| (format.getHorizontalAlignment() == 5));

										// Text that is not wrapped, not rotated and has no runs
										// needs only the font height plus one pixel, so it is not
										// drawn.
										if ((bWrap || (nOrientation != 0) || (textRuns != null))
												&& valueFormat.format(book.m_group, cell, fb)) {
											if (r == null) {
												r = new Rect();
											}

											r.set(0, 0, colWidth - 4, 0);

											if (format.isMergedCell()) {
												for (int innerCols = oTA.getCol1() + 1; innerCols <= oTA
														.getCol2(); ++innerCols) {
													r.right += colSizer.getSize(innerCols);
												}
											}

											if (r.right > 0) {
												long uFlags = 16384L;

												if (bWrap) {
													uFlags |= 0x100L;
												}

												if (nOrientation != 0) {
													uFlags |= com.f1j.impl.drawing.paint.DC.getRotationValue(nOrientation);
												}

												m_dc.drawText(fb, r, uFlags, textRuns);

												if (r.bottom + 1 > nCandidateRowHeight) {
													nCandidateRowHeight = r.bottom + 1;
												}
											}
										}
									}

									if (nCandidateRowHeight > rowHeight) {
										rowHeight = nCandidateRowHeight;
									}
								}

								do {
									// Every column down to iCol1 has been visited, so the row's
									// pixel height is finished and converted below. An empty row
									// starts with iCell2 at -1 and never reaches the cell array.
									if (iCell2 < iCol1) {
										CellDecoration oRCD = sheet.getCellDecoration(rowIndex, iCell2);

										if (oRCD != null) {
											// height is in twips
											int decorationHeight = (int) (((double) oRCD.getHeight())
													* m_dc.getLogPixelsY() / 1440.0 + 0.5);

											if (decorationHeight > rowHeight) {
												rowHeight = decorationHeight;
											}
										}

										if (rowHeight > 28800) {
											rowHeight = 28800;
										}

										// Uses the screen resolution, not the DC's: 20 px at 96
										// dpi gives (28800 + 48) / 96 = 300 twips.
										rowHeight = (1440 * rowHeight + getScreenResolutionY() / 2) / getScreenResolutionY();

										if (scale != 100) {
											rowHeight = (int) (100.0 * rowHeight / scale + 0.5);
										}

										if (rowHeight < nLowAutoSize) {
											rowHeight = nLowAutoSize;
										}

										if (bHonorExistingHeight && (rowHeight < iDefaultSize)) {
											rowHeight = iDefaultSize;
										}

										break measure;
									}
								} while ((cell = row.m_cells[iCell2--]) == null);

								cellFormat = cell.getFormat();
								colWidth = colSizer.getSize(iCell2 + 1);
							}
						}

						rowHeight = rowInfo.getSize();
					}
				}

				boolean bSkipIncrement = false;

				// nPendingHeight of -1 means no run is open. A run starts only at a visible row
				// whose height differs from its current one, and it is flushed when the height
				// changes.
				if (nPendingHeight != rowHeight) {
					if (nPendingHeight != -1) {
						sheet.m_rowInfo.setSize(iRowFirstAutoSize, rowIndex - 1, nPendingHeight,
								sheet.m_rowInfo.m_bAuto && bAutoRowHeightFlag, bAutoRowHeightFlag);
						nPendingHeight = -1;
					}

					if (!rowInfo.m_bHidden && (rowHeight != sheet.getRowHeight(rowIndex))) {
						bModified = true;
						nPendingHeight = rowHeight;
						iRowFirstAutoSize = rowIndex;
					}

					// Empty rows that share this row info have the same height, so they are
					// skipped; past the sheet's last row the rest of the span is skipped at once.
					if (row == null) {
						// Skip the following empty rows that share this row info
						int iLastRC = rowInfo.getLastRC();

						if (bAutoRowHeightFlag != rowInfo.m_bAuto) {
							rowIndex = iLastRC;
						}

						while (rowIndex < iLastRC) {
							if (rowIndex > iLastRow) {
								rowIndex = iLastRC;
							} else if (sheet.getRow(rowIndex + 1) != null) {
								break;
							}

							rowIndex++;
							// rowIndex has already been advanced here.
							bSkipIncrement = true;
						}
					}
				} else if (rowIndex > iLastRow) {
					rowIndex = rowInfo.getLastRC();
				}

				if (!bSkipIncrement) {
					rowIndex++;
				}
			}

			if (nPendingHeight != -1) {
				// The loop leaves rowIndex one past the last visited row; the run is clamped to
				// iRow2 and, with the auto flag, ends before a span that is not auto.
				if (--rowIndex > iRow2) {
					rowIndex = iRow2;
				}

				if (bAutoRowHeightFlag) {
					RCInfoItem rowInfo = sheet.m_rowInfo.getInfo(rowIndex);

					if (!rowInfo.m_bAuto) {
						rowIndex = rowInfo.getFirstRC() - 1;
					}
				}

				assert iRowFirstAutoSize <= rowIndex;
				sheet.m_rowInfo.setSize(iRowFirstAutoSize, rowIndex, nPendingHeight,
						sheet.m_rowInfo.m_bAuto && bAutoRowHeightFlag, bAutoRowHeightFlag);
			}

			if (bModified) {
				book.beginKeepClipboard();

				try {
					book.notifyModified(32, 4, sheet.getSheetNumber(), 0, 0, sheet
							.getSheetNumber(), 1073741823, 32767);
				} finally {
					book.endKeepClipboard();
				}
			}
		} catch (Exception e) {
			throw new F1Exception(e);
		} finally {
			// Fixup members - returns everything to normal
			sheet.fixupAnchors(true, false, originalRow1, 0);
			if (bEndPaint) {
				endPaint(savedViewinfo.getActivePane());
			}
		}
	}

    /**
     * Sets the controller of this view and hands matching controllers to the
     * drawing, pivot range, report range and matrix range views.  A controller
     * that is not a sheet controller clears the controllers of those views.
     *
     * @param newController controller to set for this sheet view.
     */
    @Override
    public void setController(com.f1j.mvc.Controller newController) {
        super.setController(newController); {
            // A controller that is not a sheet controller clears the child views' controllers;
            // missing child views are skipped.
            if (newController instanceof com.f1j.ss.Controller) {
                com.f1j.ss.Controller cont = ((com.f1j.ss.Controller)newController);
                if (hasDrawingView()) {
                    m_drawingView.setController(cont.createDrawingController());
                }
                if (hasPivotRangeView()) {
                    m_pivotRangeView.setController(cont.createPivotRangeController());
                }
                if (hasReportRangeView()) {
                    m_reportRangeView.setController(cont.createReportRangeController());
                }
                 if (hasMatrixRangeView()) {
                    m_matrixRangeView.setController(cont.createMatrixRangeController());
                }
            } else {
                if (hasDrawingView()) {
                    m_drawingView.setController(null);
                }
                if (hasPivotRangeView()) {
                    m_pivotRangeView.setController(null);
                }
                 if (hasReportRangeView()) {
                    m_reportRangeView.setController(null);
                }
                if (hasMatrixRangeView()) {
                    m_matrixRangeView.setController(null);
                }
            }
        }
     }

    public void copyAll(View view) throws F1Exception {
        // Copying is skipped onto itself, onto the same book, or when this view has no book.
        if (this != view && m_book != null && m_book != view.m_book) {
            try {
                m_book.copyAll(view.m_book);
                getBookViewInfo();
            } catch (OutOfMemoryError e) {
                // leave the book in a usable state before passing the error on
                m_book.initBook();
                throw e;
            }
        }
    }

    private void alloc() {
        m_tmpRectangle  = new Rectangle();
        m_r             = new Rect();
        m_scrollRowRect = new Rect();
        m_scrollColRect = new Rect();

        m_clientRect = new Rectangle();
        for (int i = 0; i < 4; i++) {
            m_paneRect[i] = new Rectangle();
        }
        // One rectangle per pane, four panes in all.
        m_scrollRects = new Rect[4];
        for(int i=0; i<4; i++) {
            m_scrollRects[i] = new Rect();
        }
    }

    private void init() {
        m_bSelectionInvalid = true;
        m_bLayoutChanged    = true;
        setRepaint(true);
    }

    RangeImpl getSheets(RangeImpl rng) {
        rng.beginSheetRefresh();
        try {
            rng.clearSheets();
            BookViewInfo bvi = getBookViewInfo();
            for (int ns=0; ns<m_book.getSheetCount(); ns++) {
                if (bvi.isSheetSelected(ns)) {
                    rng.add((SheetImpl)m_book.getSheet(ns));
                }
            }
            // The active sheet is added even when it is not among the selected sheets.
            rng.add(getSheet()); // ensure the active sheet is included in rng
        } finally {
            // endSheetRefresh() runs in finally so a failure while adding sheets cannot leave the
            // range in refresh state.
            rng.endSheetRefresh();
        }
        return rng;
    }

    private RangeImpl getSelection(RangeImpl rng) {
        rng.copy(getSelection(), m_book.getNullCopyInfo());
        return rng;
    }

    private RangeImpl getActiveCell(RangeImpl rng) {
        rng.clearAreas();
        Selection s = getSelection();
        rng.add(s.getActiveCellRange().getAreaConst(0));
        return rng;
    }

    RangeImpl initRange(RangeImpl rng, boolean undoOK, boolean addSheets, boolean selection, boolean activeCell) {
        // Selection and active cell are exclusive; with neither, the areas of rng are left as they
        // are.
        assert(!selection || !activeCell); // can't do both
        // An undo adapter is attached only when undo is allowed and a controller exists.
        rng.setInfo(getController() != null && undoOK ? getController().getUndoAdapter() : null, this);
        if (selection) {
            getSelection(rng);
        } else if (activeCell) {
            getActiveCell(rng);
        }
        if (addSheets) {
            getSheets(rng);
        }
        return rng;
    }

    public RangePvt getActiveCellRange() {
        return initRange(getSheetViewInfo().getSelection().getActiveCellRange(), true, true, false, false).getRangeAPI();
    }

    /** NOTE -- the Selection is returned by reference AND not cloned!
     */
    public Selection getSelection() {
        return getSheetViewInfo().getSelection();
    }

    /** NOTE -- the Selection is returned by reference AND not cloned!
     */
    public Selection getSelection(int s) {
        return getSheetViewInfo().getSelection(s);
    }

    /** copies the selection and the selected sheets into rng, creating rng if it is null
     */
    public RangeImpl getSelectedRange(RangeImpl rng) {
        if (rng == null) {
            rng = new RangeImpl(getGroup());
        }

        rng.copy(getSelection(), m_book.getNullCopyInfo());

        rng.beginSheetRefresh();
        try {
            BookViewInfo bvi = getBookViewInfo();
            for (int ns=0; ns<m_book.getSheetCount(); ns++) {
                if (bvi.isSheetSelected(ns)) {
                    rng.add((SheetImpl)m_book.getSheet(ns));
                }
            }
            rng.add(getSheet()); // ensure the active sheet is included in rng
        } finally {
            rng.endSheetRefresh();
        }
        return rng;
    }

    private com.f1j.mvc.Mouser getMouser() {
        com.f1j.mvc.Controller c = getController();
        if (c != null) {
            return c.getMouser();
        } else {
            return null;
        }
    }

    void setAutoScrollPane(int pane) {
        m_nAutoScrollPane = pane;
    }

    void resetAutoScrollPane() {
        m_nAutoScrollPane = -1;
    }

    int getBestAutoScrollPane() {
        SheetViewInfo svi = getSheetViewInfo();

        if (svi.isFrozenPanes()) {
            // With frozen panes the scrolling pane is fixed: 0 when split both ways, 1 when split
            // only in X, 2 otherwise. Without freezing, an explicitly set pane wins over the
            // active pane.
            return svi.isSplitX() ? (svi.isSplitY() ? 0 : 1) : 2;
        }
        return (m_nAutoScrollPane >= 0) ? m_nAutoScrollPane : getActivePane();
    }

    private boolean isTopPane(int pane) {return (pane == 1 || pane == 3);}

    private boolean isBottomPane(int pane) {return (pane == 0 || pane == 2);}

    private boolean isLeftPane(int pane) {return (pane == 2 || pane == 3);}

    private boolean isRightPane(int pane) {return (pane == 0 || pane == 1);}

    private void validateCheckScroll() {
        if (m_bCheckScrollInvalid) {
            SheetViewInfo svi = getSheetViewInfo();

            if (svi.isFrozenPanes()) {
                m_bCanScrollVert = !svi.isSplitY();
                m_bCanScrollHorz = !svi.isSplitX();
            } else {
                m_bCanScrollHorz = m_bCanScrollVert = true;
            }

            m_bCheckScrollInvalid = false;
        }
    }

    @Override
    public void invalidateCheckScroll() {
        m_bCheckScrollInvalid = true;
    }

    @Override
    public void checkScroll(com.f1j.mvc.Mouser mouser, int xPt, int yPt) {

        int nPane = getBestAutoScrollPane();

        validateCheckScroll();

        // These recomputed flags stay in place until invalidateCheckScroll() marks them stale
        // again.
        if (!m_bCanScrollVert || !m_bCanScrollHorz) {
            // With frozen panes, scrolling is also allowed when the point
            // has moved from a fixed pane into a scrolling one.
            int curPane = getActivePane();
            int yPane = getPane(xPt, yPt);

            if (!m_bCanScrollVert) {
                m_bCanScrollVert = isBottomPane(curPane) ||
                                    (isTopPane(curPane) && isBottomPane(yPane));
            }
            if (!m_bCanScrollHorz) {
                m_bCanScrollHorz = isRightPane(curPane) ||
                                    (isLeftPane(curPane) && isRightPane(yPane));
            }
        }

        Painter tt = getPainter(nPane, 0);
        if (tt == null) {
            return;
        }

        // Check X position
        if (m_bCanScrollHorz) {
            if (mouser.isScrollX()) {
                // At or before the fixed header the view scrolls back (action 1); at or past the
                // painter edge it scrolls forward (action 0). Panes with bit 0x02 clear are passed
                // as bTop, matching the pane pairs used by scroll().
                if (xPt <= tt.m_colList.m_nFixedHdrPos) {
                    scroll(false,
                            ((nPane & 0x02) == 0),
                             1, 0, true);
                } else if (xPt >= tt.m_rect.right) {
                    scroll(false,
                            ((nPane & 0x02) == 0),
                             0, 0, true);
                }
            }
        }

        // Check Y position
        if (m_bCanScrollVert) {
            if (mouser.isScrollY()) {
                if (yPt <= tt.m_rowList.m_nFixedHdrPos) {
                    scroll(true, ((nPane & 0x01) == 0),
                             1, 0, true);
                } else if (yPt >= tt.m_rect.bottom) {
                    scroll(true, ((nPane & 0x01) == 0),
                             0, 0, true);
                }
            }
        }
    }

    @Override
    protected void getMargins(Rect margins) {
        margins.bottom = margins.right = margins.left = 0;
        // Only the top margin is used, reserved for the edit bar when it exists and is shown.
        margins.top    = (m_editBar == null || !getBookViewInfo().isShowEditBar()
                            ? 0 : m_editBar.getEditBarHeight());
    }

    @Override
    public void setScrollMode(int xPt, int yPt) {
        // Calling this again while in scroll mode leaves the mode. Without any visible scrollbar
        // the mode is never entered.
        if (m_bInScrollMode) {
            endScrollMode();
        } else {
            if (m_tabModel.isShowHScrollbar() ||
                m_tabModel.isShowVScrollbar()) {
                m_bInScrollMode = true;
                getAdapter().setTimer();

                // Anchor kind 0 means both scrollbars show, 1 only the horizontal one, and 2 only
                // the vertical one.
                getAdapter().setAnchor(xPt, yPt,
                                          m_tabModel.isShowHScrollbar() ?
                                          (m_tabModel.isShowVScrollbar() ?
                                           (short) 0 : (short) 1) : (short) 2);

                // The old anchor is invalidated before its coordinates are overwritten, so its
                // previous position is repainted.
                invalidateScrollAnchor();
                m_ptScrollAnchor[0] = xPt;
                m_ptScrollAnchor[1] = yPt;

                drawScrollAnchor();
            }
        }
    }

    @Override
    public void endScrollMode() {
        getAdapter().killTimer();

        invalidateScrollAnchor();
        m_bInScrollMode = false;
    }

    @Override
    public boolean getInScrollMode() {
        return m_bInScrollMode;
    }

    public void drawScrollAnchor() {
        if (m_bInScrollMode) {
            getAdapter().drawScrollAnchor(m_ptScrollAnchor[0],
                                           m_ptScrollAnchor[1]);
        }
    }

    @Override
    public void variableScroll(int xPt, int yPt) {
        int dx = xPt - m_ptScrollAnchor[0];
        int dy = yPt - m_ptScrollAnchor[1];

        // Use positive dx and dy for comparison
        int absDx = (dx < 0) ? -dx : dx;
        int absDy = (dy < 0) ? -dy : dy;

        // See if distance exceeds dead zone
        if (Math.sqrt(dx*dx+dy*dy) > 13.0) {
            // When both scrollbars show, exactly one axis scrolls per call: vertical when absDy >
            // absDx, horizontal otherwise, so a tie goes horizontal. With one scrollbar hidden,
            // the other axis always wins.
            if ((absDx < absDy || !m_tabModel.isShowHScrollbar()) &&
                m_tabModel.isShowVScrollbar()) {
                // Y scroll
                int tics;
                int direction;

                if (absDy >= 240) {
                    // Tics grow with the vertical distance from the anchor: 12 to 23 pixels give
                    // 1, 24 to 239 give (absDy - 12) / 6 (60 gives 8), and from 240 the rate jumps
                    // to 40 plus 32 per extra pixel (241 gives 72).
                    tics = 40 + ((absDy - 240) * 32);
                } else if (absDy >= 24) {
                    tics = (absDy - 12) / 6;
                } else if (absDy >= 12) {
                    tics = 1;
                } else {
                    tics = 0;
                }

                direction = (dy < 0) ? -1 : 1;

                // The cursor changes only while the point is strictly inside the client rectangle.
                if (xPt < m_clientRect.x + m_clientRect.width &&
                    xPt > m_clientRect.x &&
                    yPt < m_clientRect.y + m_clientRect.height &&
                    yPt > m_clientRect.y) {
                    if (direction < 0) {
                        getMouser().setCursor((short) 16);
                    } else if (direction > 0) {
                        getMouser().setCursor((short) 15);
                    }
                }

                variableScroll(true, tics, direction);
            }
            if ((absDx >= absDy || !m_tabModel.isShowVScrollbar()) &&
                m_tabModel.isShowHScrollbar()) {
                // X scroll
                int tics;
                int direction;

                if (absDx >= 360) {
                    // Past 360 pixels each extra pixel adds 8 tics; below that it is one tic per
                    // 12 pixels (120 gives 10).
                    tics = 30 + ((absDx-360)*8);
                } else {
                    tics = (absDx/12);
                }

                direction = (dx < 0) ? -1 : 1;

                if (xPt < m_clientRect.x + m_clientRect.width &&
                    xPt > m_clientRect.x &&
                    yPt < m_clientRect.y + m_clientRect.height &&
                    yPt > m_clientRect.y) {
                    if (direction < 0) {
                        getMouser().setCursor((short) 17);
                    } else if (direction > 0) {
                        getMouser().setCursor((short) 18);
                    }
                }

                variableScroll(false, tics, direction);
            }
        } else {
            getMouser().setCursor(m_tabModel.isShowHScrollbar() ?
                                     (m_tabModel.isShowVScrollbar() ?
                                      (short) 19 : (short) 20) : (short) 21);
        }
    }

    private void variableScroll(boolean bVertScroll, int tics, int direction) {
        // Tics accumulate across calls in m_iScrollTics and are consumed in tens by scroll() with
        // action 8 (forward) or 9 (back).
        if (tics == 0) { // A value of 0 signals that the current rate should be
                         // discontinued (when the cursor returns to the anchor position)
            m_iScrollTics = 0;
            m_iScrollDirection = 0;
        }
        else {
            // A change of direction restarts the count at 10, so the first call in a new direction
            // always moves at least one step.
            if (direction != m_iScrollDirection) {
                m_iScrollTics = 10;
                m_iScrollDirection = direction;
            }

            m_iScrollTics += tics;

            if (m_iScrollDirection < 0) {
                scroll(bVertScroll, false,
                       9, 0, true);
            }
            else if (m_iScrollDirection > 0 ) {
                scroll(bVertScroll, false,
                       8, 0, true);
            }

            drawScrollAnchor();
        }
    }

    void scroll(boolean bVert, boolean bTop, int nAction, int nNewRC,
                boolean bLayout) {
        scroll(bVert, bTop, nAction, nNewRC, bLayout, 1);
    }

    void scroll(boolean bVert,
                boolean bTop,
                int  nAction,
                int  nNewRC,
                boolean bLayout,
                int nDist) {

        SheetImpl sheet;
        RCList list;
        int     iRC, iRCExtra;
        int     nMin1, nMax;
        int     nLastComplete;
        boolean bScrollToEnd;
        CellAxis kind = bVert ? CellAxis.ROWS : CellAxis.COLUMNS;


        assert(hasLock());

        // Chart sheets scroll only the chart in pane 3, limited to the scrollbar minimum through
        // maximum minus the visible amount.
        if (isChartSheet()) {
            Painter painter = getPainter(3,0);
            if (painter.isVisiblePane()) {
                Scrollbar scrollbar = bVert ? m_vScrollbar[0] : m_hScrollbar[0];
                painter.m_chartSheetPainter.scroll(bVert, nAction, nNewRC, nDist, scrollbar.getMinimum(), (scrollbar.getMaximum() - scrollbar.getVisibleAmount()));
            }
            return;
        }
        else if (hasMatrixRangeView()) {
            m_matrixRangeView.invalidateOverlay();
        }

        // The two passes scroll the pair of panes that share the scrolled rows or columns.
        // Vertical uses panes 2 then 0 when bTop, else 3 then 1. Horizontal uses 1 then 0 when
        // bTop, else 3 then 2.
        int nPass = bTop ? (bVert ? 2 : 1) : 3;

        for (int i = 0; i < 2; i++) {                // may have to scroll two different areas
            Painter tt = getPainter(nPass, 0);

            if (tt.isVisiblePane()) {
                list = bVert ? tt.m_rowList : tt.m_colList;

                // Pending repaint and layout run first so that the list values read below are
                // current.
                if (getAdapter().isRepaint()) {
                    updateView(); // repaint and layout need to be processed before scrolling
                }
                iRC = iRCExtra = list.getFirstRC();
                nMin1 = list.getMinRC1();
                nMax  = list.m_nMaxRC;
                nLastComplete = list.getLastCompleteRC();
                bScrollToEnd = false;
                switch(nAction) {
                  case 8:
                    if (m_bInScrollMode) {
                        nDist = 0;

                        // In scroll mode the distance comes from the accumulated tics, 10 tics per
                        // row or column. For example, 35 tics give nDist 3 and leave 5 for the
                        // next call.
                        while (m_iScrollTics >= 10) {
                            m_iScrollTics -= 10;
                            nDist++;
                        }
                    }
                    // fall through
                  case 0:
                    if (nDist == 0) {
                        nDist = 1;
                    }
                    // If the list already shows its last row or column completely, only the first
                    // one moves. Otherwise the target becomes the last visible one and the layout
                    // runs from the end.
                    if (nLastComplete >= nMax) {
                        iRC += nDist;
                    } else {
                        iRC = nLastComplete + nDist;
                        bScrollToEnd = true;
                    }
                    break;
                  case 9:
                    if (m_bInScrollMode) {
                        nDist = 0;

                        while (m_iScrollTics >= 10) {
                            m_iScrollTics -= 10;
                            nDist++;
                        }
                    }
                    // fall through
                  case 1:
                    if (nDist == 0) {
                        nDist = 1;
                    }
                    iRC -= nDist;
                    break;
                  case 2:
                    // Page forward: the first row or column after the last complete one becomes
                    // the new first.
                    iRC = nLastComplete + 1;
                    break;
                  case 3:
                    // Page back: the row or column before the current first becomes the last
                    // visible one.
                    iRC--;
                    bScrollToEnd = true;
                    break;
                  case 4:
                  case 5:
                    sheet = getSheet();
                    Scrollbar sb = bVert ? (bTop ? m_vScrollbar[1] : m_vScrollbar[0]) : (bTop ? m_hScrollbar[1] : m_hScrollbar[0]);
                    if (sb.getValueIsAdjusting()) {
                        // while dragging, skip over hidden rows or columns
                        if (nNewRC > iRC) {
                            if (sheet.isRCHidden(kind, nNewRC-1) && !sheet.isRCHidden(kind, iRC+1)) {
                                break;
                            }
                            iRC = nNewRC;
                        } else if (!sheet.isRCHidden(kind, nNewRC)) {
                            iRC = nNewRC;
                        }
                    } else {
                        iRC = nNewRC;
                    }
                    break;
                  default:
                    break;
                }

                if (m_bInScrollMode) {
                    // The anchor is invalidated so it is redrawn after the content under it moves.
                    if (iRC != iRCExtra && iRCExtra != 0) {
                         invalidateScrollAnchor();
                    }
                }

                // Clamp to the list range; hitting nMax forces a layout from the end, and hitting
                // nMin1 forces one from the start.
                if (iRC < nMin1) {
                    iRC = nMin1;
                    bScrollToEnd = false;
                } else if (iRC > nMax) {
                    iRC = nMax;
                    bScrollToEnd = true;
                }

                // The reference for "no change" depends on the layout anchor: the last complete
                // row or column when laying out from the end, else the current first. No flags are
                // set and no layout runs when it is unchanged.
                if (iRC != (bScrollToEnd ? nLastComplete : iRCExtra)) {
                    list.m_nNewRC = iRC;
                    if (bScrollToEnd) {
                        list.m_bFromEnd = true;
                    }
                    else {
                        list.m_bFromStart = true;
                    }
                    if (bLayout) {
                        scrollAndLayout(nPass);
                    }
                }
            }

            nPass = bTop ? 0 : (bVert ? 1 : 2);
        }
    }

    /**
     * Called when value of scrollbar changes by any means
     */
    @Override
    public void scrollbarChanged(Scrollbar scrollbar, int action) {
        // Intercept all scrollbars
        if (m_bInUpdateGUI      ||
            m_bInModified       ||
            m_layingOutRCLists.isSet()) {
            return;
        }

        int nPos = scrollbar.getValue();

        if (scrollbar == m_hScrollbar[0]) {
            boolean bTop;
            SheetViewInfo svi;

            svi = getSheetViewInfo();
            // Scrollbar 0 drives the bTop panes only when panes are frozen and split on that axis.
            bTop = svi.isFrozenPanes() && svi.isSplitX();
            scroll(false, bTop, action, nPos, true);
        } else if (scrollbar == m_hScrollbar[1]) {
            scroll(false, true, action, nPos, true);
        } else if (scrollbar == m_vScrollbar[0]) {
            boolean bTop;
            SheetViewInfo svi;

            svi = getSheetViewInfo();
            bTop = svi.isFrozenPanes() && svi.isSplitY();

            scroll(true, bTop, action, nPos, true);
        } else if (scrollbar == m_vScrollbar[1]) {
            scroll(true, true, action, nPos, true);
        } else {
            super.scrollbarChanged(scrollbar, action);
        }
    }

    /**
     * Called when scrollbar mouse is released
     */
    @Override
    public void scrollbarReleased(Scrollbar scrollbar) {
        invalidateScrollPos(true);
    }

    @Override
    public void onResize() {
        super.onResize();
        onMoveOrResize();
    }

    @Override
    public void onMove() {
        super.onMove();
        onMoveOrResize();
    }

    private void onMoveOrResize() {
        getLock();
        try {
            // Pixels are converted to twips at 1440 per inch; at 96 dpi an x of 100 pixels becomes
            // 1500. Width and height are converted separately and added, so each part is truncated
            // on its own.
            int left   = m_clientRect.x                  * 1440 / getScreenResolutionX();
            int top    = m_clientRect.y                  * 1440 / getScreenResolutionY();
            int right  = left + m_clientRect.width  * 1440 / getScreenResolutionX();
            int bottom = top  + m_clientRect.height * 1440 / getScreenResolutionY();
            m_bookViewInfo.setWindowRect(left, top, right, bottom);

            if (m_editBar != null) {
                m_editBar.invalidateLayout();
            }
        }
        finally {
            releaseLock();
        }
    }

    public void saveViewInfo() {
        if (m_bookViewInfo != null) {
            // Each sheet's view info for this book view is stored as its headless view info, then
            // the book's own.
            for (int i=0; i<m_book.getSheetCount(); i++) {
                SheetImpl sheetImpl = m_book.getSheetImpl(i);
                sheetImpl.setHeadlessSheetViewInfo(sheetImpl.getSheetViewInfo(m_bookViewInfo));
            }
            m_book.setHeadlessBookViewInfo(m_bookViewInfo);
        }
    }

    public SheetImpl getSheet() {
        return getBookViewInfo().getActiveSheet();
    }

    public boolean isChartSheet() {
        return getSheet().isChartSheet();
    }

    public void setSheet(Sheet sheet) {

        boolean bEditingFml = false;

        assert(hasLock());
        assert(sheet.getBook() == m_book);
        BookViewInfo bvi = getBookViewInfo(); // need to make sure bvi is initiated!
        if (getSheet() != sheet) {
            Controller cont = (Controller)getController();

            if (cont != null) {
                CellEditInfo cellEditInfo = cont.m_cellEditInfo;

                if (cellEditInfo != null && cellEditInfo.isEditingFormula()) {
                    bEditingFml = true;
                }
                cont.endEditTextbox(true);
            }
            // The sheet switches when a formula is being edited, when there is no controller, or
            // when ending the edit succeeds. Otherwise the active sheet stays as it was.
            if (bEditingFml || cont == null || cont.endEdit(true, false)) {
                m_bookViewInfo.setActiveSheet(sheet.getSheetNumber());
                m_bLayoutChanged = true;
                sheetViewInfoChanged();
            }
            // The matrix range controller is notified even when the switch was refused.
            if (hasMatrixRangeView()) {
                Controller pcont = ((Controller)getController());
                pcont.updated();
            }
        }
    }

    public void sheetViewInfoChanged() {
        m_bSelectionChanged = true;
        invalidatePainter();
        invalidateLayout();
    }

    private void bookViewInfoChanged() {
        invalidatePainter();
        sheetViewInfoChanged();
    }

    private void invalidatePainter() {
        // invalidateAll() runs only on the transition to invalid; repeated calls do nothing until
        // the flag is cleared.
        if (m_bPainterInvalid == false) {
            m_bPainterInvalid = true;
            invalidateAll();
        }
    }

    public BookViewInfo getBookViewInfo() {
        assert(hasLock());
        // The book view info is created lazily on first use, and creating it invalidates the
        // painter, selection and layout. Callers must hold the lock.
        if (m_bookViewInfo == null) {
            m_bookViewInfo = getBook().createBookViewInfo(this);
            bookViewInfoChanged();
        }
        return m_bookViewInfo;
    }

    public SheetViewInfo getSheetViewInfo(SheetImpl sheet) {
        return sheet.getSheetViewInfo(getBookViewInfo());
    }

    public SheetViewInfo getSheetViewInfo() {

        assert(hasLock());

        return getBookViewInfo().getActiveSheetViewInfo();
    }

    /**
     * @return the current theme's color scheme.
     */
    @Override
    public ColorSchemeImpl getColorScheme() {
        BookImpl book = getBook();
        ColorSchemeImpl result = book.getStyleSheetImpl().getColorScheme();
        return result;
    }

    public Object saveViewState(com.f1j.util.CopyInfo info) {
        return new DrawingViewState(getBookViewInfo(), getSheetViewInfo(), info);
    }

    public void restoreViewState(Object o, com.f1j.util.CopyInfo info) {
            // The object must come from saveViewState; anything else throws ClassCastException.
            DrawingViewState s = (DrawingViewState) o;
            getBookViewInfo().copyViewState(s.m_bvi, info);
            getSheetViewInfo().copyViewState(s.m_svi, info);

            invalidatePainter();
            invalidateLayout();
            invalidateSelection();
            invalidateTabView();
    }

    public Painter getPainter(int pane) {
        return getPainter(pane, 123);
    }

  /**
   * All four painters are rebuilt lazily on the first call after m_bPainterInvalid is set. The
   * result is null when there is no sheet. Flag 0x40 checks the split layout. Flag 0x20 refreshes
   * the layout when needed, and 0x8 also treats a pending row-height range as a reason to refresh.
   * The caller must hold the lock.
   */
  public Painter getPainter(int pane, int flags) { assert (hasLock());

    if (this.m_bPainterInvalid) {
      SheetImpl sheet = getSheet();
      if (sheet == null) {
        return null;
      }
      SheetViewInfo sheetViewInfo = getSheetViewInfo();
      for (int i = 0; i < 4; i++) {
        Painter painter = this.m_painter[i];

        // A zero scale skips this. A changed nonzero scale invalidates the height of every row.
        if ((painter.m_nScale != 0) && (painter.m_nScale != sheetViewInfo.getScale())) {
          sheet.invalidateRowHeight(0, 1073741823);
        }
        painter.init(sheet, getBookViewInfo(), this, getAdapter(), false, false);
      }
      this.m_bPainterInvalid = false;
    }

    if ((flags & 0x40) != 0) {
      checkSplitLayout();
    }

    Painter painter = this.m_painter[pane];
    if ((flags & 0x20) != 0)
    {
      int heightUpdatePending;
      if ((flags & 0x8) != 0) {
        SheetImpl sheet = getSheet();

        // A pending range exists only while its first row is not past its last.
        heightUpdatePending = sheet.m_nUpdateHeightRow1 <= sheet.m_nUpdateHeightRow2 ? 1 : 0;
      }
      else {
        heightUpdatePending = 0;
      }
      if ((heightUpdatePending != 0) || (painter.m_nLogPixelsX == 0) || (painter.needsLayout(flags)))
      {
        // A startPaint/endPaint pair with no device context refreshes the layout. If startPaint
        // fails, the caller gets null.
        if (!startPaint(pane, null, flags)) {
          return null;
        }
        endPaint(pane);
      }
    }

    return painter; }

  public void invalidateRows(Sheet sheet, int row1, int row2, boolean bCalc) {
    if (getSheet() == sheet)
      invalidateRows(row1, row2, bCalc);
  }

  public void invalidateAll(Sheet sheet)
  {
    if (getSheet() == sheet)
      invalidateAll();
  }

  @Override
  public boolean isBorder() {
    // Without book view info, a border is shown.
    return this.m_bookViewInfo != null ? this.m_bookViewInfo.isBorder() : true;
  }

  @Override
  public void paint(com.f1j.impl.drawing.paint.DC dc, int x, int y, int width, int height) {
    assert ((width > 0) && (height > 0) && (hasLock()));

    // Each visible pane is drawn clipped to the overlap of the request and that pane. endPaint and
    // restoreClip sit in finally blocks so every successful startPaint and saveClip is undone.
    for (int i = 0; i < 4; i++) {
      if ((!isVisiblePane(i)) || (!startPaint(i, dc, 127)))
        continue;
      Painter painter = getPainter(i, 0);
      try {
        this.m_r.set(x, y, x + width, y + height);
        if (this.m_r.intersect(painter.m_rect)) {
          dc.saveClip(this.m_r);
          try {
            painter.paint(x, y, width, height);
          } finally {
            dc.restoreClip();
          }
        }
      } finally {
        endPaint(i);
      }
    }
    // Drawn after the panes, so it ends up on top of them.
    super.paint(dc, x, y, width, height);
  }

  public void setActivePane(int pane) {
    setActivePane(pane, false);
  }

  void setActivePane(int pane, boolean bShowActiveCell)
  {
    getSheetViewInfo().setPane(pane);

    if (bShowActiveCell)
      showActiveCell();
  }

  void setActivePane(int pane, TCell cell)
  {
    SheetViewInfo sheetViewInfo = getSheetViewInfo();
    sheetViewInfo.setPane(pane);
    cell.set(sheetViewInfo.getSelection().getActiveRow(), sheetViewInfo.getSelection().getActiveCol());
  }

  public void showCell(int row, int col)
  {
    showCell(getActivePane(), row, col);
  }

  public void showCell(int pane, int row, int col)
  {
    updateView();

    for (int i = 0; i < 4; i++)
    {
      // skip the pane diagonally opposite to the given one
      if ((i == (pane ^ 0x3)) || (!isVisiblePane(i)) || (!startPaint(i, null, 127)))
        continue;
      Painter painter = getPainter(i, 0);
      try {
        boolean bScrolled = false;

        // Each pane number uses bit 0 for its row scroll group and bit 1 for its column scroll
        // group. Panes that share a bit with the target scroll on that axis. For pane 3, pane 1
        // scrolls rows, pane 2 scrolls columns, pane 3 scrolls both, and pane 0 is skipped.
        if ((i & 0x1) == (pane & 0x1)) {
          bScrolled |= painter.m_rowList.showRC(row);
        }
        if ((i & 0x2) == (pane & 0x2)) {
          bScrolled |= painter.m_colList.showRC(col);
        }

        if (bScrolled)
          scrollAndLayout(i);
      } finally {
        endPaint(i);
      }
    }
  }

  public void invalidateScrollPos(boolean bRecalcLastScroll)
  {
    invalidateOverlays();
    // Invalid painters are skipped, since the next getPainter calls init on all four.
    if ((bRecalcLastScroll) && (!this.m_bPainterInvalid)) {
      for (int i = 0; i < 4; i++) {
        RCList rowList = this.m_painter[i].m_rowList;
        this.m_painter[i].m_colList.m_bNeedToRecalcLastScrollRC = true;
        rowList.m_bNeedToRecalcLastScrollRC = true;
      } 
    }
    updateGUILater();
  }

  public void invalidateScrollAnchor()
  {
    // Repaints a 26 by 26 pixel square centred on the scroll anchor.
    if (this.m_bInScrollMode)
      invalidate(this.m_ptScrollAnchor[0] - 13, this.m_ptScrollAnchor[1] - 13, this.m_ptScrollAnchor[0] + 13, this.m_ptScrollAnchor[1] + 13);
    updateGUILater();
  }

  private boolean isShowChartSheetScrollbar()
  {
    ChartGraphicImpl chartSheetGraphic = getSheet().getChartSheetGraphic();
    // The scrollbar shows only for a chart graphic that does not size with the window.
    return (chartSheetGraphic != null) && (!chartSheetGraphic.isSizeWith());
  }

  protected Point getSplit() {
    return getSheetViewInfo().getSplit();
  }

  protected Point getSplitPixels() {
    Point split = getSplit();
    toPixels(split);
    return split;
  }

  @Override
  public Rectangle getSplittableRect()
  {
    // The right and bottom 7 pixels are kept out of the splittable area. The same margin limits
    // splits in snapToGrid and autoSplit.
    return new Rectangle(this.m_clientRect.x, this.m_clientRect.y, this.m_clientRect.width - 7, this.m_clientRect.height - 7);
  }

  @Override
  public void snapToGrid(Point point)
  {
    if (this.m_clientRect.contains(point.x, point.y)) {
      point.x = snap(point.x, true);
      point.y = snap(point.y, false);
    }

    // Flags 123 include 0x40, 0x20 and 0x8, so the split layout and any pending row heights are
    // handled before the header positions are read.
    Painter painter = getPainter(3, 123);

    // The clamp applies even to points outside the client area. It keeps a split one pixel past
    // the fixed header and 7 pixels inside the right and bottom edges.
    point.x = com.f1j.math.Math.min(com.f1j.math.Math.max(point.x, painter.m_colList.m_nFixedHdrPos + 1), this.m_clientRect.right() - 7);
    point.y = com.f1j.math.Math.min(com.f1j.math.Math.max(point.y, painter.m_rowList.m_nFixedHdrPos + 1), this.m_clientRect.bottom() - 7);
  }

  protected int snap(int lPos, boolean bCol)
  {
    RCList rcList = bCol ? getPainter(3, 0).m_colList : getPainter(3, 0).m_rowList;

    rcList.calcRCFromLPos(lPos);

    int rc = rcList.getRCFromLPosRC();

    rcList.calcRCLPos(rc, rc, true);

    // past the middle of the row or column snaps to the next one
    if (lPos > rcList.getRCLPos1() + (rcList.getRCLPos2() - rcList.getRCLPos1() + 0.5D) / 2.0D) {
      rc++;
    }

    // An index outside 0..m_nMaxRC leaves the position unsnapped.
    if ((rc < 0) | (rc > rcList.m_nMaxRC)) {
      return lPos;
    }
    rcList.calcRCLPos(rc, rc, true);
    return (int)rcList.getRCLPos1();
  }

  private void updateScrollPos()
  {
    if ((isShowing()) && (isChartSheet()))
      getPainter(0, 0).m_chartSheetPainter.updateScrollPos(this.m_hScrollbar[0], this.m_vScrollbar[0]);
  }

  /**
   * Returns 0 when there is no sheet, because getPainter returns null then.
   */
  int getFirstScrollRow(int pane)
  {
    Painter painter = getPainter(pane, 0);
    return painter != null ? painter.m_rowList.getMinRC1() : 0;
  }

  /**
   * The array holds two entries, so only panes 0 and 1 are valid here.
   */
  int getLastScrollRow(int pane) {
    return this.m_lastScrollRow[pane];
  }

  int getFirstScrollCol(int pane) {
    Painter painter = getPainter(pane, 0);
    return painter != null ? painter.m_colList.getMinRC1() : 0;
  }

  int getLastScrollCol() {
    Painter painter = getPainter(getBestAutoScrollPane(), 0);
    return painter != null ? painter.m_colList.getMaxRC() : 0;
  }

  private void checkSelection(int pane)
  {
    if (this.m_bSelectionInvalid)
      updateSelection(pane);
  }

  boolean setSelection(int value1, int value2, int value3, int value4, int value5, int value6, int value7, int value8, boolean bDontShow)
  {
    boolean bResult = getSheetViewInfo().getSelection().setSelection(value1, value2, value3, value4, value5, value6, value7, value8);
    // The active cell is scrolled into view only when the selection changed.
    if ((bResult) && (!bDontShow)) {
      showActiveCellWithoutException();
    }
    return bResult;
  }

  public void setAlternateSelection(TCell selection)
  {
    // The view is repainted under the lock only when the selection changes. Passing null clears
    // it.
    if ((selection != this.m_alternateSelection) || ((this.m_alternateSelection != null) && (!this.m_alternateSelection.equals(selection)))) {
      this.m_alternateSelection = selection;
      getLock();
      try {
        invalidate();
      } finally {
        releaseLock();
      }
    }
  }

  public TCell getAlternateSelection()
  {
    return this.m_alternateSelection;
  }

  /**
   * This method toggles between three states. Frozen panes are unfrozen. A split is frozen at the
   * row and column under it. Otherwise the panes freeze at the active cell.
   */
  public void autoFreezePanes()
  {
    SheetViewInfo sheetViewInfo = getSheetViewInfo();

    if (sheetViewInfo.isFrozenPanes())
    {
      unfreeze();
    } else if (sheetViewInfo.isSplit()) {
      // turn the split position in pixels into a row and column
      Point clientSplit = this.m_tabModel.getClientSplit();
      Painter painter = getPainter(3, -1);
      if (clientSplit.x > 0) {
        painter.m_colList.calcRCFromLPos(clientSplit.x);
        clientSplit.x = painter.m_colList.getRCFromLPosRC();
      }
      if (clientSplit.y > 0) {
        painter.m_rowList.calcRCFromLPos(clientSplit.y);
        clientSplit.y = painter.m_rowList.getRCFromLPosRC();
      }
      setFrozen(sheetViewInfo.getTopRowInUpperPane(), sheetViewInfo.getLeftColInLeftPane(), clientSplit.y, clientSplit.x, true);
    } else {
      int activeRow = sheetViewInfo.getSelection().getActiveRow();
      int activeCol = sheetViewInfo.getSelection().getActiveCol();
      Painter painter = getPainter(3, -1);
      // freeze in the middle of the visible cells when the active cell is not fully visible or is the top left cell
      if ((activeRow < painter.m_rowList.getFirstRC()) || (activeRow > painter.m_rowList.getLastCompleteRC())
          || (activeCol < painter.m_colList.getFirstRC()) || (activeCol > painter.m_colList.getLastCompleteRC())
          || ((activeRow == sheetViewInfo.getTopRowInUpperPane()) && (activeCol == sheetViewInfo.getLeftColInLeftPane()))) {
        activeRow = painter.m_rowList.getFirstRC() + (painter.m_rowList.getLastCompleteRC() - painter.m_rowList.getFirstRC() + 1) / 2;
        activeCol = painter.m_colList.getFirstRC() + (painter.m_colList.getLastCompleteRC() - painter.m_colList.getFirstRC() + 1) / 2;
      }

      // Freezing at the top left cell would freeze nothing, so nothing is done.
      if ((activeRow != sheetViewInfo.getTopRowInUpperPane()) || (activeCol != sheetViewInfo.getLeftColInLeftPane())) {
        setFrozen(sheetViewInfo.getTopRowInUpperPane(), sheetViewInfo.getLeftColInLeftPane(), activeRow, activeCol, false);
      }
    }
  }

  public void unfreeze()
  {
    SheetViewInfo sheetViewInfo = getSheetViewInfo();
    if (sheetViewInfo.isFrozenPanes()) {
      if (sheetViewInfo.isFrozenWithoutSplit())
      {
        sheetViewInfo.clearSplit();
      }
      else
      {
        // While frozen, the split values are read as a column and a row, then turned into the
        // pixel positions of those cells.
        int splitX = sheetViewInfo.getSplitX();
        int splitY = sheetViewInfo.getSplitY();

        Painter painter = getPainter(3, -1);

        int x = splitX;
        int y = splitY;
        if (x > 0) {
          painter.m_colList.calcRCLPos(x, x, true);
          x = (int)painter.m_colList.getRCLPos1();
        }
        if (y > 0) {
          painter.m_rowList.calcRCLPos(y, y, true);
          y = (int)painter.m_rowList.getRCLPos1();
        }
        this.m_tabModel.setClientSplit(x, y);
      }
    }
  }

  /**
   * Split row and column are raised to at least the top row and left column. The notifications are
   * held until the finally block, so listeners hear of the change once.
   */
  public void setFrozen(int topRow, int leftCol, int splitRow, int splitCol, boolean bSplit)
  {
    SheetViewInfo sheetViewInfo = getSheetViewInfo();
    sheetViewInfo.beginNoNotify();
    try {
      setTopRow(topRow);
      setLeftCol(leftCol);
      if (splitRow <= topRow) splitRow = topRow;
      if (splitCol <= leftCol) splitCol = leftCol;
      getSheetViewInfo().setFrozen(splitRow, splitCol, bSplit);
      invalidateAll();
    } finally {
      sheetViewInfo.endNoNotify(true);
    }
  }

  /**
   * When panes are frozen, both axes must be requested or DataConflictException is thrown.
   */
  @Override
  public void autoSplit(boolean splitRows, boolean splitCols)
    throws DataConflictException
  {
    boolean bColFake = false;
    boolean bRowFake = false;

    SheetViewInfo sheetViewInfo = getSheetViewInfo();
    if (sheetViewInfo.isFrozenPanes())
    {
      if ((!splitRows) || (!splitCols)) {
        throw new DataConflictException(DataConflictException.eFreezePanesConflict);
      }

      if (sheetViewInfo.isFrozenWithoutSplit())
      {
        // autoFreezePanes then takes the frozen branch and unfreezes into a split.
        sheetViewInfo.allowConvertFrozenToSplit();
        autoFreezePanes();
      } else {
        int fixupState = prepareToFixupSelection();

        sheetViewInfo.clearSplit();

        fixupSelection(fixupState);
        invalidateAll();
      }

      return;
    }

    Selection selection = sheetViewInfo.getSelection();
    Point clientSplit = this.m_tabModel.getClientSplit();
    int firstRC;
    int lastRC;
    int activeRC;
    int mid;
    RCList rcList;
    // With both axes requested and a split already present, this call removes the split instead of
    // adding one.
    if ((splitRows) && (splitCols) && ((clientSplit.x > 0) || (clientSplit.y > 0)))
    {
      clientSplit.y = (clientSplit.x = 0);
    }
    else {
      if (splitCols) {
        if (sheetViewInfo.isFrozenPanes())
        {
          clientSplit.x = ((!sheetViewInfo.isFrozenWithoutSplit()) || (clientSplit.x <= 0) ? 0 : getPainter(1, 123).m_rect.left);
        }
        else if (clientSplit.x > 0)
        {
          clientSplit.x = 0;
        } else if (m_clientRect.width >= 21) {
          rcList = getPainter(3, 123).m_colList;

          firstRC = rcList.getFirstRC();
          lastRC = rcList.getLastRC();
          activeRC = selection.getActiveCol();
          rcList.calcRCLPos(activeRC, activeRC, true);

          clientSplit.x = ((int)rcList.getRCLPos1());

          // The active cell's edge is used only when it sits at least 7 pixels past the fixed
          // header and 14 before the end. Otherwise the split falls back to the middle visible
          // column, and then to the middle of the client area.
          if ((clientSplit.x < rcList.m_nFixedHdrPos + 7) || (clientSplit.x > rcList.m_nEndPos - 14))
          {
            bColFake = splitRows;

            // fall back to the middle of the visible columns
            mid = firstRC + (lastRC - firstRC + 1) / 2;
            rcList.calcRCLPos(mid, mid, true);

            clientSplit.x = ((int)rcList.getRCLPos1());
            if ((clientSplit.x < rcList.m_nFixedHdrPos + 7) || (clientSplit.x > rcList.m_nEndPos - 14))
            {
              // For a client width of 207 the split lands at x + 100.
              clientSplit.x = (m_clientRect.x + (m_clientRect.width - 7) / 2);
            }
          }
        } }
      if (splitRows) {
        if (sheetViewInfo.isFrozenPanes())
        {
          clientSplit.y = ((!sheetViewInfo.isFrozenWithoutSplit()) || (clientSplit.y <= 0) ? 0 : getPainter(2, 123).m_rect.top);
        }
        else if (clientSplit.y > 0)
        {
          clientSplit.y = 0;
        } else if (m_clientRect.height >= 21) {
          rcList = getPainter(3, 123).m_rowList;

          firstRC = rcList.getFirstRC();
          lastRC = rcList.getLastRC();
          activeRC = selection.getActiveRow();
          rcList.calcRCLPos(activeRC, activeRC, true);

          clientSplit.y = ((int)rcList.getRCLPos1());

          if ((clientSplit.y < rcList.m_nFixedHdrPos + 7) || (clientSplit.y > rcList.m_nEndPos - 14))
          {
            bRowFake = splitCols;

            // fall back to the middle of the visible rows
            mid = firstRC + (lastRC - firstRC + 1) / 2;
            rcList.calcRCLPos(mid, mid, true);

            clientSplit.y = ((int)rcList.getRCLPos1());
            if ((clientSplit.y < rcList.m_nFixedHdrPos + 7) || (clientSplit.y > rcList.m_nEndPos - 14))
            {
              clientSplit.y = (m_clientRect.y + (m_clientRect.height - 7) / 2);
            }
          }
        } }
      // When both axes were requested and only one of them fell back from the active cell, that
      // axis is dropped. If the active column gave the split but the active row was off screen, y
      // becomes 0 and only a vertical split at the active column remains.
      if (bColFake != bRowFake)
      {
        if (bColFake) {
          clientSplit.x = 0;
        }
        if (bRowFake) {
          clientSplit.y = 0;
        }
      }
    }
    this.m_tabModel.setClientSplit(clientSplit.x, clientSplit.y);
  }

  /**
   * x and y are relative to the client area. A value within one pixel of the fixed header means no
   * split on that axis.
   */
  private void setSplitPixels(int x, int y)
  {
    SheetViewInfo sheetViewInfo = getSheetViewInfo();

    Painter painter = getPainter(3, 123);

    if (x <= painter.m_colList.m_nFixedHdrPos - m_clientRect.x + 1)
      x = 0;
    if (y <= painter.m_rowList.m_nFixedHdrPos - m_clientRect.y + 1)
      y = 0;
    Point splitTwips = new Point(x, y);
    toTwips(splitTwips);

    if ((splitTwips.x != sheetViewInfo.getSplitX()) || (splitTwips.y != sheetViewInfo.getSplitY()))
    {
      // The selection state is captured before the split moves and restored after it.
      int fixupState = prepareToFixupSelection();

      Point oldSplit = sheetViewInfo.getSplit();

      TCell cell = new TCell();
      // When a split newly appears on an axis, the cell under it is recorded. If none is found,
      // pane 3's leftmost column or top row is used instead.
      if ((oldSplit.x == 0) && (x != 0))
      {
        if (!getPainter(3, 123).m_colList.getRCFromPos(x + m_clientRect.x, cell, true))
        {
          cell.m_nCol = sheetViewInfo.getLeftColInPane(3);
        }
        sheetViewInfo.setSplitLeftCol(cell.m_nCol);
      }
      if ((oldSplit.y == 0) && (y != 0))
      {
        if (!getPainter(3, 123).m_rowList.getRCFromPos(y + m_clientRect.y, cell, true))
        {
          cell.m_nRow = sheetViewInfo.getTopRowInPane(3);
        }
        sheetViewInfo.setSplitTopRow(cell.m_nRow);
      }

      sheetViewInfo.setSplit(splitTwips.x, splitTwips.y);

      fixupSelection(fixupState);

      invalidateAll();
    }
  }

  /**
   * Works like setSplitPixels, but the input is in twips and is converted to pixels only for the
   * cell lookup.
   */
  void setSplitTwips(int x, int y)
  {
    SheetViewInfo sheetViewInfo = getSheetViewInfo();

    Painter painter = getPainter(3, 123);

    if (x <= painter.m_colList.m_nFixedHdrPos - m_clientRect.x + 1)
      x = 0;
    if (y <= painter.m_rowList.m_nFixedHdrPos - m_clientRect.y + 1)
      y = 0;
    if ((x != sheetViewInfo.getSplitX()) || (y != sheetViewInfo.getSplitY()))
    {
      int fixupState = prepareToFixupSelection();

      Point oldSplit = sheetViewInfo.getSplit();
      Point splitPixels = new Point(x, y);
      toPixels(splitPixels);

      TCell cell = new TCell();
      if ((oldSplit.x == 0) && (splitPixels.x != 0))
      {
        if (!getPainter(3, 123).m_colList.getRCFromPos(splitPixels.x + m_clientRect.x, cell, true))
        {
          cell.m_nCol = sheetViewInfo.getLeftColInPane(3);
        }
        sheetViewInfo.setSplitLeftCol(cell.m_nCol);
      }
      if ((oldSplit.y == 0) && (splitPixels.y != 0))
      {
        if (!getPainter(3, 123).m_rowList.getRCFromPos(splitPixels.y + m_clientRect.y, cell, true))
        {
          cell.m_nRow = sheetViewInfo.getTopRowInPane(3);
        }
        sheetViewInfo.setSplitTopRow(cell.m_nRow);
      }

      sheetViewInfo.setSplit(x, y);

      fixupSelection(fixupState);

      invalidateAll();
    }
  }

  int getTextSelectionStart() throws F1Exception {
    return getSheetViewInfo().getSelection().getTextSelectionStart(getSheet());
  }

  int getTextSelectionEnd() throws F1Exception {
    return getSheetViewInfo().getSelection().getTextSelectionEnd(getSheet());
  }

  void setTextSelection(int start, int end) throws F1Exception {
    getSheetViewInfo().getSelection().setTextSelection(getSheet(), start, end);
  }

  public void setSelection(String ref, BasicLocaleInfo info) throws F1Exception
  {
    Region region = getRegion(ref, info);

    // The sheet is switched first so the region is selected on its own sheet.
    setSheet(region.m_sheet);

    getSheetViewInfo().getSelection().setSelection(region);
  }

  public void setSelection(CalcFormula formula) throws F1Exception {
    // The formula is evaluated relative to the active cell. A result that is not a cell, area or
    // region throws F1Exception.
    CalcValue value = getBook().getCalcEngine().evaluate(formula, getSheet(), getActiveRow(), getActiveCol(), false);
    setSheet(value.getSheet());

    if (value.isCell())
      getSelection().setSelection(value.getRow1(), value.getCol1());
    else if (value.isArea())
      getSelection().setSelection(value.getRow1(), value.getCol1(), value.getRow2(), value.getCol2());
    else if (value.isRegion())
      getSelection().setSelection(value.getRegion());
    else
      throw new F1Exception((short) 2);
  }

  public void addSelection(TArea area)
  {
    getSheetViewInfo().getSelection().add(area);
  }

  public void showActiveCell() {
    showCell(getActiveRow(), getActiveCol());
  }

  void showActiveCellWithoutException() {
    assert (hasLock());
    showCell(getActiveRow(), getActiveCol());
  }

  @Override
  public void invalidateLayout() {
    super.invalidateLayout();
    this.m_bNeedsSplitLayout = true;
  }

  private void invalidateEditBar()
  {
    if (this.m_editBar != null) {
      this.m_editBar.bookViewInfoChanged();
      super.getClientRect(this.m_tmpRectangle);
      // A full repaint happens only when the client top no longer matches the edit bar height.
      if (this.m_clientRect.y != this.m_tmpRectangle.y + this.m_editBar.getEditBarHeight())
        invalidateAll();
    }
  }

    /**
     * Set the view's layout dimensions.
     */
    @Override
    public void layoutView() {
        getClientRect(m_clientRect);
        checkDrawingView();
        checkReportRangeView();
        Controller controller = (Controller) this.getController();
        BookViewInfo bookViewInfo = getBookViewInfo();

        // Laying out the client area of this <code>View</code> includes laying
        // out the edit bar, which is a component, so successfully laying out the
        // client happens in two parts.
        boolean bLayoutEditBar = ((controller != null) && (m_clientRect.width > 0)
                && (m_clientRect.height > 0) && bookViewInfo.isShowEditBar());
        int nEditBarHeight = 0;
        if (bLayoutEditBar) {
            // Create it if it hasn't been already
            if (m_editBar == null) {
                // Provide it with an appropriately configured controller
                add(m_editBar = new EditBar(controller), false);
                EditBarController c2 = controller.createEditBarController();
                m_editBar.setController(c2);
                // Let the GUI adapter know about it
                m_editBar.getAdapter().init(m_editBar, c2);
            }
            // Lay out the edit bar in its prescribed bounds
            nEditBarHeight = m_editBar.getEditBarHeight();
            getOuterRect(m_tmpRectangle);
            m_editBar.setBounds(m_tmpRectangle.x, m_tmpRectangle.y,
                    m_tmpRectangle.width, nEditBarHeight);
        }

        // We need to call <code>super.layoutView</code> after we lay out
        // <code>m_editBar</code> since the new client rectangle depends on how
        // much the editbar is going to use.
        super.layoutView();

        // m_clientRect is read again because super.layoutView may have changed it.
        super.getClientRect(m_clientRect);

        // Lay out the edit bar in its prescribed bounds.
        if (m_editBar != null) {
            getOuterRect(m_tmpRectangle);
            m_editBar.setBounds(m_tmpRectangle.x, m_tmpRectangle.y,
                    m_tmpRectangle.width, nEditBarHeight);
        }

        checkSplitLayout();
    }

    private void checkSplitLayout() {
        if (m_bNeedsSplitLayout) {
            boolean bNeedsSplitLayout = isInvalidRCListForSplitLayout();
            layoutSplit();
            // The flag is computed before layoutSplit runs, because layoutSplit invalidates pane
            // 3's row and column lists. Checking afterwards would see that self-made invalid state
            // instead of what was pending on entry. If any list still needed layout, the split
            // layout is repeated on the next layoutView.
            m_bNeedsSplitLayout = bNeedsSplitLayout;
        }
    }

    private boolean isInvalidRCListForSplitLayout() {
        boolean isInvalid = false;
        SheetViewInfo sheetViewInfo = getSheetViewInfo();
        if (sheetViewInfo.isFrozenPanes()) {
            // Check the column and row lists of the panes whose layout
            // depends on the split positions.
            Painter painter = getPainter(3, 0);
            isInvalid = painter.m_rowList.needsLayout()
                    || painter.m_colList.needsLayout();
            if (!isInvalid && sheetViewInfo.isSplitX()) {
                painter = getPainter(1, 0);
                isInvalid = painter.m_colList.needsLayout()
                        || painter.m_rowList.needsLayout();
            }
            if (!isInvalid && sheetViewInfo.isSplitY()) {
                painter = getPainter(2, 0);
                isInvalid = painter.m_colList.needsLayout()
                        || painter.m_rowList.needsLayout();
            }
            if (!isInvalid && sheetViewInfo.isSplitX() && sheetViewInfo.isSplitY()) {
                painter = getPainter(0, 0);
                isInvalid = painter.m_colList.needsLayout()
                        || painter.m_rowList.needsLayout();
            }
        }
        return isInvalid;
    }

    /**
     * Sets the bounds on the panes.
     */
    private void layoutSplit() {
        SheetViewInfo sheetViewInfo = getSheetViewInfo();
        Point split;
        if (sheetViewInfo.isFrozenPanes()) {
            split = sheetViewInfo.getSplit();
            if (split.x > 0) {
                // With frozen panes, getSplit is taken as an offset from the first column or row
                // in the left or upper pane. Adding that first column or row turns it into an
                // absolute index, which lines 159-160 convert to a pixel position.
                split.x += sheetViewInfo.getLeftColInLeftPane();
            }
            if (split.y > 0) {
                split.y += sheetViewInfo.getTopRowInUpperPane();
            }
        } else {
            split = m_tabModel.getClientSplit();
        }

        // The panes are separated by a 7 pixel splitter gap. Frozen panes have no gap, so SW is 0
        // for them. For example, with a client x of 0, a width of 500 and a split.x of 200, pane 3
        // is 200 wide and pane 1 starts at 207 with width 293.
        int SW = 7; // split width

        if (sheetViewInfo.isFrozenPanes()) {
            SW = 0;
            Painter painter = getPainter(3, 59);
            painter.setBounds(m_clientRect);

            painter.m_colList.invalidate();
            painter.m_rowList.invalidate();

            if (split.x > 0) {
                painter.m_colList.checkLayout();
                painter.m_colList.calcRCLPos(split.x, split.x, true);
                split.x = (int) painter.m_colList.getRCLPos1();
            }

            if (split.y > 0) {
                painter.m_rowList.checkLayout();
                painter.m_rowList.calcRCLPos(split.y, split.y, true);
                split.y = (int) painter.m_rowList.getRCLPos1();
            }
        }

        // Pane indices by quadrant: 3 is top-left, 1 is top-right, 2 is bottom-left and 0 is
        // bottom-right. A vertical split alone uses panes 3 and 1, and a horizontal split alone
        // uses panes 3 and 2. With no split, pane 3 takes the whole client area. Unused panes get
        // empty rectangles.
        if (split.x > 0) {
            if (split.y > 0) {
                m_paneRect[2].x = m_paneRect[3].x = m_clientRect.x;
                m_paneRect[2].width = m_paneRect[3].width = split.x - m_clientRect.x;

                m_paneRect[0].x = m_paneRect[1].x = split.x + SW;
                m_paneRect[0].width = m_paneRect[1].width = m_clientRect.right() - split.x - SW;

                m_paneRect[1].y = m_paneRect[3].y = m_clientRect.y;
                m_paneRect[1].height = m_paneRect[3].height = split.y - m_clientRect.y;

                m_paneRect[0].y = m_paneRect[2].y = split.y + SW;
                m_paneRect[0].height = m_paneRect[2].height = m_clientRect.bottom() - split.y - SW;
            } else {
                m_paneRect[3].x = m_clientRect.x;
                m_paneRect[3].width = split.x - m_clientRect.x;

                m_paneRect[1].x = split.x + SW;
                m_paneRect[1].width = m_clientRect.right() - split.x - SW;

                m_paneRect[1].y = m_paneRect[3].y = m_clientRect.y;
                m_paneRect[1].height = m_paneRect[3].height = m_clientRect.height;

                m_paneRect[0].clear();
                m_paneRect[2].clear();
            }
        } else if (split.y > 0) {
            m_paneRect[2].x = m_paneRect[3].x = m_clientRect.x;
            m_paneRect[2].width = m_paneRect[3].width = m_clientRect.width;

            m_paneRect[3].y = m_clientRect.y;
            m_paneRect[3].height = split.y - m_clientRect.y;

            m_paneRect[2].y = split.y + SW;
            m_paneRect[2].height = m_clientRect.bottom() - split.y - SW;

            m_paneRect[0].clear();
            m_paneRect[1].clear();
        } else {
            m_paneRect[3].setBounds(m_clientRect);
            for (int nPane = 0; nPane < 3; nPane++) {
                m_paneRect[nPane].clear();
            }
        }

        // getPainter may return null. Those panes keep only their m_paneRect entry.
        for (int nPane = 0; nPane < 4; nPane++) {
            Painter painter = getPainter(nPane, 0);
            if (painter != null) {
                painter.setBounds(m_paneRect[nPane]);
            }
        }
    }

    /**
     * Indicate that display of the selected cell has changed.
     */
    public void invalidateEdit() {
        if (m_controller != null) {
            ((Controller) m_controller).invalidateEdit();
        }
    }

    /**
     * Invalidate all cached information forcing it to be refreshed. This
     * invalidates all the layout info and forces a repaint.
     */
    public void invalidateAll() {
        // A view with m_bUndoCopy set ignores invalidateAll.
        if (!m_bUndoCopy) {
            invalidateSelection();
            invalidateScrollPos(true);
            invalidateScrollAnchor();
            invalidateLayout();
            invalidateTabs();
            for (int i = 0; i < 4; i++) {
                m_painter[i].invalidate();
            }
            invalidateOverlays();
            invalidate(m_clientRect);
        }
    }

    /**
     * If view is shown and laid out return painter, else return null.
     */
    private Painter getPainterForInvalidating(int pane) {
        // This returns null when the view is hidden or repainting is off. It also returns null
        // when painters are invalid or layout is pending; in that case the whole view is
        // invalidated first, so callers can skip precise invalidation.
        if (isShowing() && isRepaint()) {
            if (m_bPainterInvalid || needsLayout()) {
                invalidate();
                return null;
            } else {
                return getPainter(pane, 0);
            }
        }
        return null;
    }

    /**
     * Invalidate one or more rows.
     */
    private void invalidateRows(int row, int row2, boolean bCalc) {
        if (isShowing()) {
            for (int i = 0; i < 4; i++) {
                // Each pane is handled in up to two passes: first with bFixedPass set, then
                // without it. The second pass runs only when the pane displays fixed rows.
                boolean bFixedPass = true;
                Painter painter = getPainterForInvalidating(i);
                while ((painter != null) && painter.isVisiblePane()) {
                    if (painter.m_rowList.getRCPos(row, row2, bFixedPass)) {
                        int y, y2;
                        // The rows are padded by 5 pixels above and below. The top is kept below
                        // the column header, and the bottom stays within the pane.
                        y = painter.m_rowList.m_nRCPosRet1 - 5;
                        if (y < painter.m_rowList.m_nHdrPos2 + 1) {
                            y = painter.m_rowList.m_nHdrPos2 + 1;
                        }

                        y2 = painter.m_rowList.m_nRCPosRet2 + 5;
                        if (y2 > painter.m_rowList.m_nPos2) {
                            y2 = painter.m_rowList.m_nPos2;
                        }

                        // When bCalc is set, x starts at 0 so the row header is repainted too.
                        // Otherwise x starts just right of the row header.
                        int x = 0;
                        if (!bCalc) {
                            x = painter.m_colList.m_nHdrPos2 + 1;
                        }

                        invalidate(x, y,
                                painter.m_colList.m_nEndPos + 2 - x, y2 - y);
                    }

                    if (!bFixedPass || (painter.m_rowList.m_nFixedRCsDisplayed == 0)) {
                        break;
                    }

                    bFixedPass = false;
                }
            }

            int activeRow = getActiveRow();
            // A changed active row also needs the edit display refreshed.
            if ((activeRow >= row) && (activeRow <= row2)) {
                invalidateEdit();
            }
        }
    }

    final void invalidateRange(TArea range) {
        invalidateRange(range.getRow1(), range.getCol1(), range.getRow2(),
                range.getCol2(), true, true);
    }

    /**
     * Invalidate the range r1c1:r2c2. This invalidates the range on all panes.
     */
    void invalidateRange(int r1, int c1, int r2, int c2,
                         boolean clipToData, boolean bCalc) {
        for (int i = 0; i < 4; i++) {
            Painter painter = getPainterForInvalidating(i);
            if (painter == null || !painter.isVisiblePane()) {
                continue;
            }

            if (painter.getRect(r1, c1, r2, c2, m_r, clipToData, bCalc)) {
                // The cell rectangle is padded by 5 pixels on each side. Only the left and top are
                // clamped, to keep the headers from being repainted.
                m_r.left -= 5;
                if (m_r.left < painter.m_colList.m_nHdrPos2 + 1) {
                    m_r.left = painter.m_colList.m_nHdrPos2 + 1;
                }
                m_r.top -= 5;
                if (m_r.top < (painter.m_rowList.m_nHdrPos2 + 1)) {
                    m_r.top = painter.m_rowList.m_nHdrPos2 + 1;
                }
                m_r.right += 5;
                m_r.bottom += 5;
                invalidate(m_r);
            }
        }
    }

    /**
     * Invalidate a range of column headers.
     */
    void invalidateColHdr(int col, int col2) {
        for (int i = 0; i < 4; i++) {
            Painter p = getPainterForInvalidating(i);
            // The pane's first row is used only to get the columns' x extent. The vertical extent
            // is then replaced by the column header band, with 2 pixels of horizontal padding.
            if ((p != null) && p.isVisiblePane()
                    && p.getRect(p.m_rowList.m_rc1.getRC(), col,
                    p.m_rowList.m_rc1.getRC(), col2, m_r, true, true)) {
                m_r.top = p.m_rowList.m_nHdrPos1;
                m_r.bottom = p.m_rowList.m_nHdrPos2 + 1;
                m_r.left -= 2;
                m_r.right += 2;
                invalidate(m_r);
            }
        }
    }

    /**
     * Invalidate a range of row headers.
     */
    void invalidateRowHdr(int row, int row2) {
        for (int i = 0; i < 4; i++) {
            Painter p = getPainterForInvalidating(i);
            // The pane's first column is used only to get the rows' y extent. The horizontal
            // extent is then replaced by the row header band, with 2 pixels of vertical padding.
            if ((p != null) && p.isVisiblePane()
                    && p.getRect(row, p.m_colList.m_rc1.getRC(), row2,
                    p.m_colList.m_rc1.getRC(), m_r, true, true)) {
                m_r.top -= 2;
                m_r.bottom += 2;
                m_r.left = p.m_colList.m_nHdrPos1;
                m_r.right = p.m_colList.m_nHdrPos2 + 1;
                invalidate(m_r);
            }
        }
    }

    /**
     * Invalidate the top left header corner on all panes.
     */
    void invalidateTopLeftHdr() {
        for (int i = 0; i < 4; i++) {
            Painter painter = getPainterForInvalidating(i);
            if ((painter != null) && painter.isVisiblePane()) {
                m_r.set(painter.m_colList.m_nHdrPos1,
                        painter.m_rowList.m_nHdrPos1,
                        painter.m_colList.m_nHdrPos2 + 1,
                        painter.m_rowList.m_nHdrPos2 + 1);
                invalidate(m_r);
            }
        }
    }

    private void checkRecalcChanges(boolean bResetPaintInfo) {
        if (isRepaint()) {
            for (int i = 0; i < 4; i++) {
                Painter p = getPainterForInvalidating(i);
                if ((p == null) || !p.isVisiblePane()) {
                    continue;
                }

                // Check the scrolling area and, where shown, the fixed rows
                // and columns.
                p.checkRecalcChanges(this, bResetPaintInfo, true, true);
                if (p.m_rowList.m_nFixedRCsDisplayed != 0) {
                    p.checkRecalcChanges(this, bResetPaintInfo, false, true);
                }
                if (p.m_colList.m_nFixedRCsDisplayed != 0) {
                    p.checkRecalcChanges(this, bResetPaintInfo, true, false);
                }
                if ((p.m_rowList.m_nFixedRCsDisplayed != 0)
                        && (p.m_colList.m_nFixedRCsDisplayed != 0)) {
                    p.checkRecalcChanges(this, bResetPaintInfo, false, false);
                }
            }
        }
    }

    private void scrollWindow(com.f1j.impl.drawing.paint.DC dc, int scrollx, int scrolly,
                              com.f1j.impl.paint.Rect winrc) {
        invalidateScrollAnchor();
        // While the report range view's banding guide is showing, the pixel copy is skipped and
        // the whole client area is repainted instead.
        if (hasReportRangeView() && m_reportRangeView.isBandingGuideShowing()) {
            invalidate(m_clientRect);
        } else {
            // copyArea runs under a clip of winrc. The clip is restored right after, so later
            // painting is not clipped.
            dc.saveClip(winrc);
            dc.copyArea(winrc.left, winrc.top, winrc.getWidth(),
                    winrc.getHeight(), scrollx, scrolly);
            dc.restoreClip();
        }
    }

    /**
     * Scroll the pane contents and invalidate the uncovered areas.
     */
    @Override
    protected void scrollWindow(int nPane, int scrollx, int scrolly,
                                com.f1j.impl.paint.Rect winrc) {
        super.scrollWindow(nPane, scrollx, scrolly, winrc);

        // Nothing is copied when neither offset is nonzero or when startPaint fails. endPaint is
        // reached only after a successful startPaint.
        if (((scrollx | scrolly) != 0) && startPaint(nPane, null, 0)) {
            Painter painter = m_painter[nPane];
            int rect_cnt = 0;

            try {
                // winrc is modified in place. It is widened by one pixel on the right and bottom,
                // then clamped to the pane's row and column extents.
                winrc.right++;
                winrc.bottom++;
                if (winrc.right > painter.m_colList.m_nPos2) {
                    winrc.right = painter.m_colList.m_nPos2;
                }
                if (winrc.top < painter.m_rowList.m_nPos1) {
                    winrc.top = painter.m_rowList.m_nPos1;
                }
                if (winrc.bottom > painter.m_rowList.m_nPos2) {
                    winrc.bottom = painter.m_rowList.m_nPos2;
                }

                scrollWindow(m_dc, scrollx, scrolly, winrc);

                // Inverted mouse feedback is shifted by the same offset as the copied pixels.
                com.f1j.mvc.Mouser mouser = getMouser();
                if (mouser != null) {
                    mouser.offsetInvert(scrollx, scrolly);
                }

                // m_scrollRects needs at least four entries. Scrolling in both directions uses two
                // header strips plus one row strip and one column strip.
                if ((scrollx != 0) && (scrolly != 0)) {
                    // invalidate the row headers and column headers when
                    // scrolling in both directions
                    m_scrollRects[0].set(0, winrc.top,
                            painter.m_colList.m_nFixedHdrPos + 1, winrc.bottom);
                    ++rect_cnt;

                    m_scrollRects[1].set(winrc.left, 0, winrc.right,
                            painter.m_rowList.m_nFixedHdrPos + 1);
                    ++rect_cnt;
                }

                m_scrollRowRect.copy(winrc);
                m_scrollColRect.copy(winrc);

                // Scrolling by a positive amount exposes the leading edge, and a negative amount
                // exposes the trailing edge. The exposed strip reaches to the start of the nearby
                // column or row, shifted by the scroll amount, plus 4 pixels. winrc is shrunk to
                // the part that was copied.
                if (scrollx != 0) {
                    if (scrollx > 0) {
                        m_scrollColRect.right = winrc.left = painter.m_colList.startOfRC(winrc.left, 5)
                                + scrollx + 4;
                    } else {
                        m_scrollColRect.left = winrc.right = painter.m_colList.startOfRC(winrc.right, -2)
                                + scrollx - 4;
                    }
                }

                if (scrolly != 0) {
                    if (scrolly > 0) {
                        m_scrollRowRect.bottom = winrc.top = painter.m_rowList.startOfRC(winrc.top, 2)
                                + scrolly + 4;
                    } else {
                        m_scrollRowRect.top = winrc.bottom = painter.m_rowList.startOfRC(winrc.bottom, -2)
                                + scrolly - 4;
                    }
                }

                // When both directions scroll, the column strip is trimmed to end where the row
                // strip begins, so the corner is invalidated only once.
                if (scrollx != 0) {
                    if (scrolly != 0) {
                        if (scrolly > 0) {
                            m_scrollColRect.top = m_scrollRowRect.bottom;
                        } else {
                            m_scrollColRect.bottom = m_scrollRowRect.top;
                        }
                        m_scrollRects[rect_cnt++].copy(m_scrollRowRect);

                        m_scrollRects[rect_cnt++].copy(m_scrollColRect);
                    } else {
                        m_scrollRects[rect_cnt++].copy(m_scrollColRect);
                    }
                } else if (scrolly != 0) {
                    m_scrollRects[rect_cnt++].copy(m_scrollRowRect);
                }

                if (!getSheetViewInfo().isSplit()) {
                    // the selection was moved along with the scrolled area
                    validateSelection();
                }

                for (int i = 0; i < rect_cnt; i++) {
                    invalidate(m_scrollRects[i]);
                }

            } finally {
                endPaint(nPane);
            }
        }
    }

    private void scrollAndLayout(int nPane) {
        if (!isRepaint()) {
            return;
        }

        Painter painter = m_painter[nPane];
        // With a view-wide layout pending, scrolling is skipped and everything is repainted.
        if (m_bNeedsLayout) {
            invalidateOverlays();
            invalidate(m_clientRect);
            return;
        }

        // The starting area is the pane's content extent plus 4 pixels, clamped to the pane.
        m_r.set(painter.m_colList.m_nPos1, painter.m_rowList.m_nPos1,
                painter.m_colList.m_nEndPos + 4,
                painter.m_rowList.m_nEndPos + 4);
        if (m_r.right > painter.m_colList.m_nPos2) {
            m_r.right = painter.m_colList.m_nPos2;
        }

        if (m_r.bottom > painter.m_rowList.m_nPos2) {
            m_r.bottom = painter.m_rowList.m_nPos2;
        }

        int dx = 0;
        int dy = 0;
        boolean scrolledRows = false;
        boolean scrolledColumns = false;
        boolean needsRowLayout = painter.m_rowList.needsLayout();
        int[] scrollForward = new int[1];
        int[] rcl2 = new int[2];
        if (needsRowLayout) {
            // scroll fills two out-parameters: scrollForward[0] with the pixel delta and rcl2 with
            // the new extent of m_r. The row results are copied out here before the column call
            // reuses the same arrays.
            scrolledRows = painter.m_rowList.scroll(scrollForward, rcl2);
            dy = scrollForward[0];
            m_r.top = rcl2[0];
            m_r.bottom = rcl2[1];
        }
        boolean needsColLayout = painter.m_colList.needsLayout();
        if (needsColLayout) {
            scrolledColumns = painter.m_colList.scroll(scrollForward, rcl2);
            dx = scrollForward[0];
            m_r.left = rcl2[0];
            m_r.right = rcl2[1];
        }

        boolean scrolledall = false;
        painter.checkPaintInfo();

        // If layout is still pending after checkPaintInfo, the whole client area is repainted.
        if (m_bNeedsLayout || painter.m_rowList.needsLayout()
                || painter.m_colList.needsLayout()) {
            invalidate(m_clientRect);
        } else {
            if (needsRowLayout || needsColLayout) {
                painter.layoutObjects();
            }

            // A pixel copy is only used when every direction that needed layout could scroll. If
            // rows and columns both changed but only one could scroll, the whole client area is
            // repainted. If only one direction changed and could not scroll, only m_r is
            // repainted.
            if (needsRowLayout) {
                if (needsColLayout) {
                    scrolledall |= (scrolledRows && scrolledColumns);
                    if (scrolledall) {
                        scrollWindow(nPane, dx, dy, m_r);
                    } else {
                        invalidate(m_clientRect);
                    }
                } else {
                    scrolledall |= scrolledRows;
                    if (scrolledall) {
                        scrollWindow(nPane, dx, dy, m_r);
                    } else {
                        invalidate(m_r);
                    }
                }
            } else if (needsColLayout) {
                scrolledall |= scrolledColumns;
                if (scrolledall) {
                    scrollWindow(nPane, dx, dy, m_r);
                } else {
                    invalidate(m_r);
                }
            }

            // Only the active pane's scrolling moves the in-cell editor.
            if (needsColLayout || needsRowLayout) {
                Controller controller = (Controller) this.getController();
                if ((controller != null)
                        && (nPane == getSheetViewInfo().getActivePane())) {
                    controller.moveInCellEdit();
                }
            }
        }

        // Overlays are repainted whenever the pane was not moved by a pixel copy.
        if (!scrolledall) {
            invalidateOverlays();
        }
    }

    /**
     * Sets the book for this <code>View</code>.
     */
    private void setBook(BookImpl book, SheetImpl sheet, boolean bForceBookInfoChange) {
        // The caller must hold the lock. When the book changes, m_book must already be non-null,
        // because its listener is removed before anything else.
        assert hasLock();

        Book oldBook = m_book;
        SheetImpl oldSheet = getSheet();

        // If the book has changed, we need to make sure we're listening for
        // notifications from it.
        boolean bookChanged = (book != oldBook);
        if (bookChanged) {
            oldBook.removeBookListener(this);
            setModel(book);
            // The edit bar's model is changed while holding the edit bar's own lock.
            if (m_editBar != null) {
                m_editBar.getLock();
                m_editBar.setModel(book);
                m_editBar.releaseLock();
            }
        }

        if (sheet != oldSheet) {
            if (bookChanged) {
                book.addBookListener(this);
                m_book = book;
            }

            for (int i = 0; i < 4; i++) {
                m_painter[i].m_book = book;
                m_painter[i].m_palette = book.getPalette();
                m_painter[i].m_sheet = sheet;
            }

            sheetViewInfoChanged();

            // The book view info will need to be restored appropriately
            if (bookChanged || bForceBookInfoChange) {
                if (bookChanged) {
                    // A new book discards the cached book view info so that bookViewInfoChanged
                    // rebuilds it.
                    m_bookViewInfo = null;
                }
                bookViewInfoChanged();
            }
        }
    }

    private void updateShowSelections() {
        boolean bWasShowSelections = m_bShowSelections;
        m_bShowSelections = false;
        SheetViewInfo sheetViewInfo = getSheetViewInfo();
        // A ShowSelections value of 2 shows selections only while the view is active. A value of 0
        // never shows them, and any other value always shows them.
        if (sheetViewInfo.getShowSelections() == 2) {
            m_bShowSelections = isActive();
        } else {
            m_bShowSelections = (sheetViewInfo.getShowSelections() != 0);
        }

        // Paint info is refreshed only on a real change, and only for visible panes.
        if (bWasShowSelections != m_bShowSelections) {
            m_bSelectionInvalid = true;
            for (int nPane = 0; nPane < 4; ++nPane) {
                if (isVisiblePane(nPane)) {
                    getPainter(nPane, 123).checkPaintInfo();
                }
            }
            updateGUILater();
        }
    }

    /**
     * Invalidates the selection.
     */
    public void invalidateSelection() {
        invalidateEdit();
        m_bSelectionInvalid = true;
        if (hasDrawingView()) {
            getDrawingView().invalidateSelection();
        }
        if (hasMatrixRangeView()) {
            getMatrixRangeView().invalidateSelection();
        }
        updateGUILater();
    }

    private void validateSelection() {
        m_bSelectionInvalid = false;
    }

    private boolean needsLayout() {
        // These are true when the view-level flag or any of the four panes needs layout.
        return (m_bNeedsLayout || m_painter[0].needsLayout()
                || m_painter[1].needsLayout()
                || m_painter[2].needsLayout()
                || m_painter[3].needsLayout());
    }

    private boolean needsRowLayout() {
        return (m_bNeedsLayout || m_painter[0].m_rowList.needsLayout()
                || m_painter[1].m_rowList.needsLayout()
                || m_painter[2].m_rowList.needsLayout()
                || m_painter[3].m_rowList.needsLayout());
    }

    private boolean needsColLayout() {
        return (m_bNeedsLayout || m_painter[0].m_colList.needsLayout()
                || m_painter[1].m_colList.needsLayout()
                || m_painter[2].m_colList.needsLayout()
                || m_painter[3].m_colList.needsLayout());
    }

    /**
     * Gets the number of the active pane.
     *
     * @return the number of the active pane
     */
    public int getActivePane() {
        return getSheetViewInfo().getActivePane();
    }

    public int getActiveRow() {
        return getSheetViewInfo().getSelection().getActiveCellConst().getRow();
    }

    public int getActiveCol() {
        return getSheetViewInfo().getSelection().getActiveCellConst().getCol();
    }

    /**
     * Determines whether <code>this</code> <code>View</code> is on a sheet type
     * that can have a virtual number of rows.
     */
    static boolean isVirtualRows() {
        // This always returns false.
        return false;
    }

  int getNrSheetsSelected() {
    return getBookViewInfo().getSelectedSheetCount();
  }

  public Region getRegion(String sName, BasicLocaleInfo params) throws F1Exception {
    return m_book.getRegion(sName, getSheet().getSheetNumber(), getActiveRow(), getActiveCol(), params);
  }

  /**
   * This method attaches view to book.
   * 
   * @param view
   *          Source view of operation.
   */
  public void attach(View view) {

    // The other view's book and current sheet are shared.
    setBook(view.m_book, view.getSheet(), false);

  }

  /**
   * This method attaches view to specified book. 
   * 
   * @param strName
   *          Name of opened book to attach view to.
   * @throws F1Exception
   *           Invalid argument passed.
   */
  public void attach(String strName) throws F1Exception {

    BookImpl book = (BookImpl)getBook().findBook(strName);

    if(book == null)
      throwF1Exception((short) 6);
    else
      attach(book);

  }

  public void attach(BookImpl book) {
    // The view attaches to the sheet that is active in the book's headless view info.
    setBook(book, book.getHeadlessBookViewInfo().getActiveSheet(), false);
  }

  /**
   * This method translates the specified position in twips from the top-left corner of the client area
   * to the corresponding row and column. If no cells are at the specified row and column, {@link TCell}
   * contains the row and column that represents a cell that is visible in the current pane but outside the visible border
   * of the view (except the parking row and colum, see below).
   * <p>
   * If the point is on the parking area, which surrounds the cell range, row and column is set to -1.
   * 
   * @param x 
   *          Horizontal position relative to client area
   * @param y 
   *          Vertical position relative to client area
   * @param cell
   *          Object to return the result in.
   */ 
  public void twipsToRC(int x, int y, TCell cell) { 

    com.f1j.impl.drawing.paint.DC devContext = getDC();
    //convert the x and y coordinates to pixels
    try {
      // There are 1440 twips to an inch and adding 720 rounds to the nearest pixel. At 96 dpi,
      // 1440 twips gives 96 pixels and 15 twips gives (1440 + 720) / 1440 = 1. The product is an
      // int, so x above about 22 million twips overflows at 96 dpi.
      x = (x * devContext.getLogPixelsX() + 720) / 1440;
      y = (y * devContext.getLogPixelsY() + 720) / 1440;
    } finally {
      release(devContext);
    }

    // Panes are searched from 3 down to 0, so where pane rectangles overlap the higher index wins.
    // If no pane contains the point, iPane ends at -1 and cell is left untouched.
    int iPane = 3;
    // find the pane that contains the point

    Painter panePainter = null;

    while (iPane >= 0) {
      // check the current pane's rectangle
      panePainter = m_painter[iPane];
      if (panePainter.getRect().contains(x, y))
        break;
      --iPane;
    }

    if (iPane < 0 || panePainter == null || !startPaint(iPane, null, 123))
      return;

    try { 

      panePainter.getCellFromPos(x, y, cell, true, true);    

      // A point at or before the fixed header position lies in the parking area, so the column is
      // reported as -1. The row check below works the same way.
      if (x <= panePainter.m_colList.m_nFixedHdrPos)
        cell.setCol(-1);

      if (y <= panePainter.m_rowList.m_nFixedHdrPos)
        cell.setRow(-1);      

    } finally {            
      endPaint(iPane);    
    }
  }

  /**
   * This method translates the specified position in pixels from the top-left corner of a specific pane
   * to the corresponding row and column. If no cells are at the specified row and column, {@link TCell}
   * contains the row and column that represents a cell that is visible in the current pane but outside the visible border
   * of the view (except the parking row and colum, see below).
   * <p>
   * If the point is on the parking area, which surrounds the cell range, row and column is set to -1.
   * 
   * @param iPane 
   *          Index of the pane to specify the position.
   * @param x 
   *          Horizontal position relative to client area
   * @param y 
   *          Vertical position relative to client area
   * @param cell
   *          Object to return the result in.
   */  
  public void pixelsToRC(int iPane, int x, int y, TCell cell) { 

    // If painting cannot start, cell is left unchanged. iPane must be 0-3 because it indexes
    // m_painter.
    if (startPaint(iPane, null, 123)) {
      try { 
        Painter painter = m_painter[iPane];
        painter.getCellFromPos(x, y, cell, true, true);

        if (x <= painter.m_colList.m_nFixedHdrPos)
          cell.setCol(-1);

        if (y <= painter.m_rowList.m_nFixedHdrPos)
          cell.setRow(-1);     

      } finally {               
        endPaint(iPane);
      }     
    }
  }

  /**
   *  Returns the size in pixels of the range. If a cells merged
   *  range is specified, the size of the entire merged cells range is used.
   *  <br>0 is returned if all columns are hidden.  
   *  <br>0 (row property) is returned if all rows are hidden.  
   *  <br>Hidden rows and columns, fragments of rows and columns near edges are considered. 
   *  <br>The returned offsets are relative to the the current  active pane.
   *
   * @param row1 The first row to consider
   * @param col1 The first column to consider
   * @param row2 The last row to consider
   * @param col2 The last column to consider
   * @param pos pos.left == pos.right == the width of the range in pixels
   * <br>pos.top == pos.bottom == the height of the range in pixels
   * @return  The 0-based index of the pane the position was calculated for
   * <br>or -1 if no positioning is possible
   */
  public final int rangeToPixels(int row1, int col1, int row2, int col2, Rect pos) { 
    return rangeToPixels(getSheetViewInfo().getActivePane(), row1, col1, row2, col2, pos);
  }

  /**
   *  Returns the size in pixels of the range. If a cells merged
   *  range is specified, the size of the entire merged cells range is used.
   *  <br>0 is returned if all columns are hidden.  
   *  <br>0 (row property) is returned if all rows are hidden.  
   *  <br>Hidden rows and columns, fragments of rows and columns near edges are considered. 
   *
   * @param iPane The pane index
   * @param row1 The first row to consider
   * @param col1 The first column to consider
   * @param row2 The last row to consider
   * @param col2 The last column to consider
   * @param pos pos.left == pos.right == the width of the range in pixels
   * <br>pos.top == pos.bottom == the height of the range in pixels
   * @return  The 0-based index of the pane the position was calculated for
   * <br>or -1 if no positioning is possible
   */
  public int rangeToPixels(int iPane, int row1, int col1, int row2, int col2, Rect pos) {
    // Unlike pixelsToRC, a failure to start painting here throws an InternalError instead of
    // returning -1.
    if (!startPaint(iPane, null, 123)) {
      throw new InternalError();
    } else {
      try {  
        return m_painter[iPane].rangeToPos(row1, col1, row2, col2, pos, true, true);
      } finally {
        endPaint(iPane);
      }
    }
  }

  /**
   * convert "point" from twips to pixels
   * the values returned are relative to visible canvas origin
   */
  private void toPixels(Point point) {
    Painter painter = getPainter(getSheetViewInfo().getActivePane(), 0);
    if (painter != null) {
      // Adding 0.5 before the cast rounds positive values half up. At 96 dpi, 1440 twips becomes
      // 96 pixels. If no painter is returned, point is left unchanged.
      point.x = (int)(((double)point.x) * (double)painter.m_nDevLogPixelsX / 1440.0 + 0.5);
      point.y = (int)(((double)point.y) * (double)painter.m_nDevLogPixelsY / 1440.0 + 0.5);
    }
  }

  /**
   * convert 'point' from pixels to twips
   * the values returned are relative to the visible canvas origin
   */
  private void toTwips(Point point) {
    Painter painter = getPainter(getSheetViewInfo().getActivePane(), 59);
    if (painter != null) {
      // This is the inverse of toPixels. At 96 dpi, 96 pixels becomes 1440 twips and 1 pixel
      // becomes 15 twips.
      point.x = (int)((double)point.x * 1440.0 / (double)painter.m_nDevLogPixelsX + 0.5);
      point.y = (int)((double)point.y * 1440.0 / (double)painter.m_nDevLogPixelsY + 0.5);
    }
  }

  /**
   * convert "rect" from pixels to twips
   * the values returned are relative to the visible canvas origin
   */
  private void toTwips(Rect rect) {
    Painter painter = getPainter(getSheetViewInfo().getActivePane(), 59);
    if (painter != null) {
      // Each edge is rounded on its own, so the converted width can differ by one twip from a
      // converted pixel width.
      rect.left = (int)((double)rect.left * 1440.0 / (double)painter.m_nDevLogPixelsX + 0.5);
      rect.right = (int)((double)rect.right * 1440.0 / (double)painter.m_nDevLogPixelsX + 0.5);
      rect.top = (int)((double)rect.top * 1440.0 / (double)painter.m_nDevLogPixelsY + 0.5);
      rect.bottom = (int)((double)rect.bottom * 1440.0 / (double)painter.m_nDevLogPixelsY + 0.5);
    }
  }

  /**
   *  Returns the size in twips of the range. If a cells merged
   *  range is specified, the size of the entire merged cells range is used.
   *  <br>0 is returned if all columns are hidden.  
   *  <br>0 (row property) is returned if all rows are hidden.  
   *  <br>Hidden rows and columns, fragments of rows and columns near edges are considered. 
   *  <br>The returned offsets are relative to the active pane of this view.
   *
   * @param row1 The first row to consider
   * @param col1 The first column to consider
   * @param row2 The last row to consider
   * @param col2 The last column to consider
   * @param pos pos.left == pos.right == the width of the range in twips
   * <br>pos.top == pos.bottom == the height of the range in twips
   * @return  The 0-based index of the pane the position was calculated for
   * <br>or -1 if no positioning is possible
   */
  public int rangeToTwips(int row1, int col1, int row2, int col2, Rect pos) throws F1Exception {
    int nPane = rangeToPixels(row1, col1, row2, col2, pos);
    // pos is converted whatever pane index comes back.
    toTwips(pos);
    return nPane;
  }

  /**
   *  Returns the position in pixels of an object range (if the object is used as anchor)
   * 
   * @param leftOffset left offset of anchor.
   * @param topOffset top offset of anchor.
   * @param rightOffset right offset of anchor.
   * @param bottomOffset bottom offset of anchor.
   * @param pos receives the position of the range for the active pane
   * @return the result of the painter's range positioning
   *  
   * @exception F1Exception
   * @see #objectPosToTwips
   */
  public int objectPosToPixels(double leftOffset, double topOffset, double rightOffset, double bottomOffset, Rect pos) throws F1Exception {

    int iPane = getSheetViewInfo().getActivePane();

    if (!startPaint(iPane, null, 123)) {
      throwF1Exception((short) 1);
    }

    try {
      PosRange posRange = new PosRange();
      posRange.set(leftOffset, topOffset, rightOffset, bottomOffset);
      return m_painter[iPane].rangeToPos(posRange, pos);
    } finally {
      endPaint(iPane);
    }
  }

  /**
   *  Returns the position in twips of an object range (if the object is used as anchor)
   * 
   * @param leftOffset left offset of anchor.
   * @param topOffset top offset of anchor.
   * @param rightOffset right offset of anchor.
   * @param bottomOffset bottom offset of anchor.
   * @param pos receives the position of the range for the active pane
   * @return the result of the painter's range positioning
   *  
   * @exception F1Exception
   * @see #objectPosToPixels
   */
  public int objectPosToTwips(double leftOffset, double topOffset, double rightOffset, double bottomOffset, Rect pos) throws F1Exception {
    int nPane = objectPosToPixels(leftOffset, topOffset, rightOffset, bottomOffset, pos);
    toTwips(pos);
    return nPane;
  }

  /**
   * Compute layout rows and columns from specified starting row or column.
   * The iTopRC parameter may not neccessarily match the panes m_rowList.m_nTopRc.
   */
  private boolean calcDrawSheet(RCList rcList, int nTopRC, int nRC) {

    int nRC2;

    if (nRC != 0) {     
      // nRC2 is the inclusive last row or column, so a top of 10 with 5 requested gives 14.
      nRC2 = nTopRC + nRC - 1;
    } else {     
      //use range.m_nLastRC as the last row or col to paint
      nRC2 = rcList.m_nLastRC;
    }

    // Setup last row/col index.
    rcList.setMaxRC(nRC2);

    // The maximum is set before laying out, so layout stops at nRC2.
    rcList.layoutFromStart(nTopRC);

    rcList.layout();

    // Did we paint up to End+1?
    return (nRC == 0 || rcList.m_nRC2 >= nRC2); // if false more layout is needed

  }

  /**
   *  Draws the whole sheet or a specified range of rows and columns
   *  according to specified parameters.
   *
   *  @param dc is the drawable to draw chart on. All DC based resources will be created accordingly.
   *     No initialization of the dc occurs apart from setting the viewport origin based on the (x, y) parameters
   *   @param x the horizontal offset within dc in pixels
   *   @param y the vertical offset within dc in pixels
   *   @param w the available width in dc in pixels
   *   @param h the available height in the dc pixels
   * @param nRow The first row to print.
   * @param nCol The first column to print.
   * @param nRows The number of rows (if 0, up to MaxRows will be printed) or both-overwritten in function with number of rows actually printed
   * @param nCols The number of columns (if 0, up to MaxCols will be printed) or both-overwritten in function with number of columns actually printed
   * @param nRowFixed The index of the first row in sheet that should be used as "fixed" header on every page
   * @param nRowsFixed The number of rows that should be used as "fixed" header on every page
   * @param nColFixed The index of the first column in sheet that should be used as "fixed" column on every page
   * @param nColsFixed The index of columns that should be used as "fixed" column on every page
   * @param bCommit Printing mode to set on the dc while drawing
   * @param bExpResizeFactor Expand fix cells n times on draw
   * @param nScale Use scale factor = 1/nScale when drawing
   * @param bPrintHorizCenter Horizontally center drawn image
   * @param bPrintVertCenter Vertically center drawn image
   * @param bHasFrame Draw frame border around image
   */
  public void draw(com.f1j.impl.drawing.paint.DC dc, int x, int y, int w, int h, int nRow, int nCol, int[] nRows, int[] nCols, int nRowFixed,
                   int nRowsFixed, int nColFixed, int nColsFixed, boolean bCommit, boolean bExpResizeFactor, boolean bNoColor, int nScale,
                   boolean bPrintHorizCenter, boolean bPrintVertCenter, boolean bHasFrame) throws F1Exception {

    // The previous printing flag is saved here and restored in the finally block, even when layout
    // or painting throws.
    boolean bPrev = dc.isPrinting();
    try {
      dc.setPrinting(bCommit);      
      // copy rows and columns parameters to local variables
      int nRCount = nRows[0];
      int nRC2 = nCols[0];   

      Painter painter = new Painter();
      painter.init(getSheet(), getBookViewInfo(), this, getAdapter(), bCommit, bExpResizeFactor);
      // The palette of pane 3 is reused, if it has one, so the drawing matches the on-screen
      // colors.
      if (m_painter[3].m_palette != null)
        painter.m_palette = m_painter[3].m_palette;
      painter.m_bNoColor = bNoColor;
      painter.m_nScale = nScale;
      painter.ignorePageBreaks();

      painter.init(dc);

      // Set coords of panes's right and bottom.
      painter.m_rect.right = w;
      painter.m_rect.bottom = h;

      // Set last position of rows/cols.
      painter.m_rowList.m_nPos2 = h;

      painter.m_colList.m_nPos2 = w;

      // Setup number of fixed rows/cols.
      painter.m_rowList.setFixedRCs(nRowFixed, nRowsFixed);
      painter.m_colList.setFixedRCs(nColFixed, nColsFixed);

      TArea range = new TArea(nRow, nCol, (nRow + nRCount) - 1, (nCol + nRC2) - 1);

      // Setup last row/col index when no count is given
      if (nRCount == 0)
        range.setRow2(1073741823);
      if (nRC2 == 0)
        range.setCol2(32767);

      // PRINTING: for print report adjustment we must paint whole reports
      do{
        // Each pass lays out again from nRow and nCol after the scale is lowered by one step. The
        // loop stops once both lists fit or the scale reaches 10 or less. In that case the counts
        // passed back can be smaller than the ones requested.
        boolean bLayoutAdjustment = false;
        // Layout rows and columns
        if( !calcDrawSheet(painter.m_rowList, nRow, nRCount) )
          bLayoutAdjustment = true;
        if( !calcDrawSheet(painter.m_colList, nCol, nRC2) )
          bLayoutAdjustment = true;

        // Stop when layout is complete or the scale cannot be decreased any further
        if( painter.m_nScale <= 10 || !bLayoutAdjustment ) 
          break; 

        // If layout is not complete decrease scale by one step to get everything visible
        --painter.m_nScale;
        // The resolution is recalculated after each scale change so the next layout uses the new
        // scale.
        painter.setRes();      
      }
      while(true);

      painter.checkLayout(71);

      // Pass back number of rows and colunms 
      nRows[0] = painter.m_rowList.m_nRC2 - painter.m_rowList.m_rc1.getRC() + 1;
      nCols[0] = painter.m_colList.m_nRC2 - painter.m_colList.m_rc1.getRC() + 1;

      //Compute the correct offset for centering.
      Rect rectPaintedAreaBounds = new Rect(0, 0, painter.m_colList.m_nEndPos + 1, painter.m_rowList.m_nEndPos + 1);

      Rect paintedAreaBounds = painter.m_rect;
      int xOffset = x;
      int yOffset = y;

      if (bPrintHorizCenter) {
        // The drawing is shifted by half the unused space. For example, an area 1000 wide with 800
        // used gives an offset of x + 100. If more than the area is used, the offset is negative.
        xOffset += (paintedAreaBounds.right - rectPaintedAreaBounds.right) / 2;
      }
      if (bPrintVertCenter) {
        yOffset += (paintedAreaBounds.bottom - rectPaintedAreaBounds.bottom) / 2;
      }

      // The origin is set only after layout has fixed the painted size, and before painting.
      dc.setViewportOrg(xOffset, yOffset);

      // paint the page
      painter.paint(painter.m_rect.left, painter.m_rect.top, painter.m_rect.getWidth(), painter.m_rect.getHeight());

      drawOverlays(dc, painter, painter.m_rect);

      if (bHasFrame) {

        // Each frame line is one point thick and is centered on the bounds edge by starting half a
        // point before it. With 4 pixels per point, a line starts 2 pixels early. Lines are one
        // point longer than the edge so the corners close.
        int pixelsPerPointX = painter.m_nPixelsPerPointX;
        int pixelsPerPointY = painter.m_nPixelsPerPointY;
        // top line
        dc.blackness(rectPaintedAreaBounds.left - ( pixelsPerPointX / 2), rectPaintedAreaBounds.top - ( pixelsPerPointY / 2) , 
            (rectPaintedAreaBounds.right - rectPaintedAreaBounds.left) + pixelsPerPointX , pixelsPerPointY);
        // bottom line
        dc.blackness(rectPaintedAreaBounds.left - ( pixelsPerPointX / 2), rectPaintedAreaBounds.bottom - ( pixelsPerPointY / 2), 
            (rectPaintedAreaBounds.right - rectPaintedAreaBounds.left) + pixelsPerPointX, pixelsPerPointY);
        // left line
        dc.blackness(rectPaintedAreaBounds.left - ( pixelsPerPointX / 2), rectPaintedAreaBounds.top - ( pixelsPerPointY / 2), 
            pixelsPerPointX, (rectPaintedAreaBounds.bottom - rectPaintedAreaBounds.top) + pixelsPerPointY);
        // right line
        dc.blackness(rectPaintedAreaBounds.right - ( pixelsPerPointX / 2), rectPaintedAreaBounds.top - ( pixelsPerPointY / 2), 
            pixelsPerPointX, (rectPaintedAreaBounds.bottom - rectPaintedAreaBounds.top) + pixelsPerPointY);
      }

      painter.unInit();

    }
    finally { //reset dc.printing
      dc.setPrinting(bPrev);
    }
  }

  /**flush any pending modified events.
   */
  public void flushModifiedEvents() {
    long iModifiedCount = m_book.getModifiedCount();
    // Listeners are notified only when the book's modified count has changed since the last flush.
    if (m_iModified != iModifiedCount) {
      notifyModified();
      m_iModified = iModifiedCount;
    }
  }

  private void updateSelection(int iPane) {
    getPainter(iPane, 123).checkPaintInfo();
    if (hasDrawingView())
      getDrawingView().invalidateSelection();
  }

  /**
   * Prepares for a possible fixupSelection call (after a zoom, or layout change)
   * The return value can be passed in to fixupSelection to allow it to
   * change selection to include the new visible active cell.
   * @see #fixupSelection
   */
  private int prepareToFixupSelection() {
    // the active pane is kept above the lowest four bits
    int iInfo = getSheetViewInfo().getActivePane() << 4;
    // mark which panes are currently visible
    for (int i = 0 ; i < 4 ; i++) {
      if (isVisiblePane(i)) {
        iInfo |= 1 << i;
      }
    }
    return iInfo;
  }

  /**
   * fix up selection to make panes contain active cell
   * needs to be called after relayout
   * @see #prepareToFixupSelection
   */
  private void fixupSelection(int iInfo) {
    // The unsigned shift recovers the active pane stored above the four visibility bits by
    // prepareToFixupSelection.
    int iActivePane = iInfo >>> 4;
    SheetViewInfo vi = getSheetViewInfo();
    // The active selection is cloned before any relayout so it can be put back later, even if the
    // pane's own selection is changed below.
    Selection selActive = vi.getSelection(iActivePane).clone(vi);
    int iNowVisible = prepareToFixupSelection();
    // Selections are only adjusted when the set of visible panes changed. A zoom that keeps the
    // same panes leaves every selection as it is.
    if ((iNowVisible & 0xF) != (iInfo & 0xF)) {
      // we have some change in visible regions. Check target selection
      checkLayout();
      int iChangedPane = 0;
      int iActiveRow = selActive.getActiveRow();
      int iActiveCol = selActive.getActiveCol();
      // Panes are tried from 0 upward, so the lowest visible pane whose visible rows and columns
      // contain the active cell wins.
      for(; iChangedPane < 4; ++iChangedPane) {
        if (isVisiblePane(iChangedPane)) {
          Painter pt = getPainter(iChangedPane, 123);
          if (iActiveRow >= pt.m_rowList.getFirstRC()
            && iActiveRow <= pt.m_rowList.getLastRC()
            && iActiveCol >= pt.m_colList.getFirstRC()
            && iActiveCol <= pt.m_colList.getLastRC())
            break;
        }
      }
      if (iChangedPane >= 4) {
        // Active cell not in any of the panes
        // So show last active in this pane as best as possible
        if (isVisiblePane(iActivePane)) {
          iChangedPane = iActivePane;
        } else {
          // use single pane in ths rare case where lower panes
          // were hidden before
          iChangedPane = 3;
        }
      }
      for (int i = 0 ; i < 4 ; i++) {
        if (isVisiblePane(i)) {
          if (i == iChangedPane) {
            // reinstate the old Selection
            vi.getSelection(i).copy(selActive, getBook().getNullCopyInfo());
          } else
            if (0 == (iInfo & (1 << i))) {
              // This pane was not visible before, so select cell at top-left
              vi.getSelection(i).setSelection(
                vi.getTopRowInPane(i),
                vi.getLeftColInPane(i));
          }
        }
      }
      setActivePane(iChangedPane);
    }
  }

  /**  Is "pane" visible in the current view. 
   * 
   * @param pane The index of the pane to check.
   * @return true if the pane is visible in current view, otherwise false. 
   */
  public boolean isVisiblePane(int pane) {
    // Bit 0 of a pane index marks a pane that needs no horizontal split line and bit 1 one that
    // needs no vertical split line. Pane 3 has both bits set, so it is always visible. Pane 2
    // needs a Y split, pane 1 an X split, and pane 0 needs both.
    return ((pane & 1) != 0 || getSheetViewInfo().isSplitY()) && ((pane & 2) != 0 || getSheetViewInfo().isSplitX());
  }

  /**  Get the index of the pane that contains the specified position. 
   * 
   * @param x The x position relative to the client area 
   * @param y The y position relative to the client area 
   * @return The index of the pane containing the specified pixel or -1 if position is outside of a panes range. 
   */
  public int getPane(int x, int y) {
    return getPane(x, y, false);
  }

  /**  Get the index of the panes index of the specified position. 
   * 
   * @param x The x position relative to the client area 
   * @param y The y position relative to the client area 
   * @param bDefault flag to indicate if a default pane index should be used if the position is outside of any pane.
   * 
   * @return The index of the pane pixel or -1 if position is outside of a panes range and <code>bDefault</code> is false.
   */
  public int getPane(int x, int y, boolean bDefault) {
    int iPane = 4;
    
    // The post-decrement tries panes 3 down to 0. If none contains the point, iPane ends at -1.
    while (iPane-- > 0) {
      if (isVisiblePane(iPane) && getPainter(iPane, 0).m_rect.contains(x, y))
        break; // pane found; the loop ends with -1 otherwise
    }
    
    // if no pane found then see if we should change the index based on point position and the sheet's properties
    if (bDefault)
      iPane = findNearestScrollingPane(iPane, x, y);

    return iPane;
  }

  /**
  * given a {@link Point point} in the client rectangle, returns the index of a pane that exists 
  * {@link View#isVisiblePane(int) visible}.  If the calculated pane is not visible then the nearest pane to the
  * calculated one is returned.
  *
  * @param x  the x position of the point
  * @param y  the y position of the point
  */

  public int findNearestPane(int x, int y) {
    SheetViewInfo vi = getSheetViewInfo();

    // Without frozen panes, the active pane is returned whatever the point.
    if( !vi.isFrozenPanes() )
      return getActivePane();

    //Adjust the pane to created object at the point of click event
    //check if point lies inside any of the panes
    int iPane = getPane(x, y);

    //point is not inside panes
    if (iPane < 0) {
      //check to which pane the point is nearest to (owing to the existence of some imaginary panes because of splits!)
      if( vi.isSplitX() ) {
        if( vi.isSplitY()) {
          if( x >= m_paneRect[0].right() && y >= m_paneRect[0].y || x >= m_paneRect[0].x && y >= m_paneRect[0].bottom() )
            iPane = 0;
          else if( x >= m_paneRect[1].right() && y >= m_paneRect[1].y || x >= m_paneRect[1].x && y <= m_paneRect[1].y )
            iPane = 1;
          else if( x <= m_paneRect[2].x && y >= m_paneRect[2].y || x <= m_paneRect[2].right() && y >= m_paneRect[2].bottom() )
            iPane = 2;
          else
            iPane = 3;
        }
        else {
          if( x < m_paneRect[1].right() && (x < m_paneRect[1].x || y > m_paneRect[1].y) &&
              (x < m_paneRect[1].x || y < m_paneRect[1].bottom()) )
            iPane = 3;
          else
            iPane = 1;
        }
      }
      else if( vi.isSplitY() ) {
        if( y < m_paneRect[2].bottom() && (x > m_paneRect[2].x || y < m_paneRect[2].y) &&
            (x < m_paneRect[2].right() || y < m_paneRect[2].y) )
          iPane = 3;
        else
          iPane = 2;
      }
    }
    return iPane;
  }

  /* this function is used to find the nearest pane to (x, y) that could be used for scrolling
   *  (which is actually the top-left and bottom-right panes in all cases bur split horizontally)
   */
  public int findNearestScrollingPane(int iPane, int x, int y) {
    SheetViewInfo vi = getSheetViewInfo();

    if ( iPane < 0 ) {
      // With no pane at the point, a default is built from the split lines. Bit 1 clears when the
      // point is right of pane 1's left edge and bit 0 clears when it is at or below pane 2's top.
      // Without any split, both bits stay set and the result is 3.
      boolean bTop = (vi.isSplitY() && y >= m_paneRect[2].y) ? true : false;
      boolean bLeft = (vi.isSplitX() && x >= m_paneRect[1].x) ? true : false;

      iPane = (bLeft ? 0 : 2) | (bTop ? 0 : 1);
    }

    // With frozen panes, a pane whose rows or columns have scrolled past the split is swapped for
    // its partner on the other side of that split.
    if ( vi.isFrozenPanes() ) {
      // check if it is necessary to scroll the top panes
      if ((iPane & 1) != 0 && vi.isSplitY() && m_painter[2].getTopRow() > vi.getSplitY()) 
          iPane ^= 1; // an upper pane is now a lower pane, so select it
      // check if it is necessary to scroll the left panes
      if ((iPane & 2) != 0 && vi.isSplitX() && m_painter[1].getLeftCol() > vi.getSplitX())
        iPane ^= 2; // a left pane is now a right pane, so select it
    }
    return iPane;
  }

  public void checkForInterrupt() throws InterruptedException {
    getGroup().checkForInterrupt();
  }

  public BookImpl getBook() {

    return m_book;

  }

  @Override
  public PaletteImpl getPalette() {
    return m_book.getPalette();
  }

  /**
   * This method sets text of tab with specified number.
   * 
   * @param iWhich
   *          Number of the tab to set text for.
   * @param strText
   *          Text of the tab.
   */
  public void setTabText(int iWhich, String strText) throws F1Exception {

    m_book.getSheet(iWhich).setName(strText);

  }

  public boolean doObjSelection() {
     
    SheetViewInfo vi = getSheetViewInfo();

    // if we shouldn't show selection
    if (!vi.isAllowSelections() || vi.getShowSelections() == 0 || !vi.isAllowObjectSelections() || !getSheet().isAllowed(1))
      return false;

    // see if we can't end the current edit state
    if (!((Controller) getController()).endEdit(true, false))
      return false;
    return true;
  }

  @Override
  public Object getBookModel() {
    return m_bookModel;
  }

  /*package*/ void setBookModel(Object model) {
    m_bookModel = model;
  }

  public PaintInfo getPaintInfo(PaintInfo paintInfo, int[] rows, int[] cols, boolean htmlOrText, boolean bForRowChange, boolean substHeaders) {
    
    // A null paintInfo gets a new instance, and a given one is reused and reinitialized.
    if(paintInfo == null) paintInfo = new PaintInfo();

    paintInfo.init(rows, cols, htmlOrText, bForRowChange, substHeaders, this);

    return paintInfo;

  }

  public com.f1j.drawing.DrawingImpl getActiveDrawing() {
    try {
      // Any exception while getting the drawing gives null.
      return getSheet().getDrawingImpl();
    }
    catch(Exception up) {
      return null;
    }
  }

  /** Notifies the drawing view that the view scale has changed. */
  void updateDrawingViewScale() {
    if (hasDrawingView())
      getDrawingView().viewScaleChanged();
  }

  public int getViewScale() {
    return getSheetViewInfo().getScale();
  }

  //
  //com.f1j.drawing.mvc.View implementation
  //  
  public boolean hasActiveDrawing() {
    return getSheet().hasDrawing();
  }

  /**
   * This method instructs the <code>View</code> to follow the hyperlink remembered by the last
   * successful call to <code>isHyperlink</code>.
   */

  public void followHyperlink() {

    // This uses whatever the last isHyperlink call stored. After a miss, the text is null and the
    // type is -1.
    followHyperlink(m_iHyperlinkRow,m_iHyperlinkCol,m_strHyperlinkText,m_iHyperlinkType);

  }

  /**
   * This method instructs the <code>View</code> to seek the location represented by <code>text</code>
   * with Action value <code>type</code>.
   *
   * Nothing happens if the cell at the specified row and column holds an error.
   *
   * @param row row index of the cell being selected
   * @param col column index of the cell being selected
   * @param text the url or book/sheet/cell reference
   * @param type indicates what text represents 
   */
  public void followHyperlink(int row, int col, String text, int type) {

    SheetImpl sheet = getSheet();
    // A cell holding an error is neither reported nor marked as followed.
    Cell cell = sheet.getCell(row, col);
    if(cell == null || !cell.isError()) {
      ((Controller)getController()).notifyHyperlinkClicked(text, type);
      if (cell != null)
        sheet.markHyperlinkAsFollowed(row, col);

      // repaint the row to show the followed state
      invalidateRows(row, row, false); 
    }
  } 

  /**
  * Returns the text from the tooltip attribute of the specified hyperlink object in the sheet,
  * or null if no location is set (see isHyperlink)
  */
  public String getHyperlinkToolTipText() {
    return m_strHyperlinkToolTipText;
  }

  /**
   * This method returns flag indicating that hyperlink object exists for the point specified by
   * <code>x</code> and <code>y</code>.
   *
   * The point must be an offset within the client rect of this view.
   *
   * @param x x-coordinate of point to test
   * @param y y-coordinate of point to test
   * @return true if is hyperlink
   */
  public boolean isHyperlink(int x, int y) {

    // These are cleared first so that a miss leaves no text and type -1. The remembered row and
    // column are not cleared.
    m_strHyperlinkText = null;
    m_strHyperlinkToolTipText = null;
    m_iHyperlinkType = -1;

    // find pane at this point
    int iPane = getPane(x, y);
    if (iPane < 0)
      return false;
    Painter painter = getPainter(iPane, 127);

    // if no pane at point - no hyperlinks
    if (!painter.m_rect.contains(x, y))
      return false;

    // pixel to row/col conversion
    TCell rc = new TCell();
    // Both the column and the row lookups must succeed. Each one fills its own part of rc.
    if (!(painter.m_colList.getRCFromPos(x, rc, false) && painter.m_rowList.getRCFromPos(y, rc, false)))
      return false;

    // retrieve rerferences to sheet, hyperlinkList

    SheetImpl sheet = getSheet();
    int nRow = rc.getRow();
    int nCol = rc.getCol();

    // correct coordinates in case of merged cells
    TArea r = sheet.getMergedCell(nRow, nCol);

    // A merged range is reduced to its top-left cell before the hyperlink is looked up.
    if(r != null) {
      nRow = r.getRow1();
      nCol = r.getCol1();
    }

    // finally retrieve the hyperlink and remember it

    // Only accept the hyperlink when the cell has exactly one
    HyperlinkList hList = sheet.getHyperlinks(nRow, nCol, nRow, nCol);
    // Zero or several hyperlinks on the cell fall through to the formula hyperlink check.
    if (hList != null && hList.getHyperlinkCount() == 1) {

      // We need to use the qualified link to follow instead of relative link.
      HyperlinkImpl h = hList.getHyperlink(0);

      m_strHyperlinkText = h.getQualifiedLink();
      m_strHyperlinkToolTipText = h.getToolTipText();
      m_iHyperlinkType = h.getQualifiedType();
      m_iHyperlinkRow = nRow;
      m_iHyperlinkCol = nCol;

      return true;
    }

    // check if it might be formula hyperlink
    if(sheet.isFormulaHyperlink(nRow, nCol)) {

      try {
        m_strHyperlinkText = sheet.getHyperlinkText(nRow, nCol);
        m_strHyperlinkToolTipText = sheet.getHyperlinkToolTipText(nRow, nCol);
        m_iHyperlinkType = sheet.getHyperlinkType(nRow, nCol);
        m_iHyperlinkRow = nRow;
        m_iHyperlinkCol = nCol;

        return true;
      } 
      catch (Exception unused) {
        return false;
      }
    }

    return false;

  }

  public ComboBoxListener getComboBoxListener(FcComboBox.View combo) {

    ComboBoxListener listener = null;

    SheetImpl sheet = getSheet();

    // see if the data filter (table/list) can handle it
    if(sheet.hasDataFilter())
      listener = sheet.getDataFilter().getComboBoxListener(combo);

    // check filters for ranges in pivot tables
    if(listener == null)
      for(int pt = sheet.getPivotRangeCount(); --pt >= 0;)
        if((listener = sheet.getPivotRangeImpl(pt).getFilterControlListener(combo)) != null)
          return listener;

    if (listener == null) {
      
      listener = new FormComboBoxListener(combo);
    
    }

    return listener;
  }

  public ClientAnchor getDefaultFCChartClientAnchor(){

    // top left
    SheetViewInfo vi = getSheetViewInfo();
    int nPane;
    // The chosen pane is the first pane in the sheet, the top-left one that exists for the current
    // splits.
    if( vi.isFrozenPanes() ) {
      // splits and frozen panes - multiple panes, get first pane in sheet
      if( vi.isSplitX() ) {
        if( vi.isSplitY() ) {
          nPane = 0;
        } else {
          nPane = 1;
        }
      } else {
        nPane = 2;
      }
    } else {
      // full sheet pane
      nPane = 3;
    }
    Painter painter = getPainter( nPane, 123 );

    painter.getClientRect(m_r);
    // The anchor covers the middle half of the client rect. An 800 x 600 rect gives left 200, top
    // 150, right 600 and bottom 450.
    Rect rect = new Rect(m_r.left + (m_r.getWidth() / 4), m_r.top + (m_r.getHeight() / 4), m_r.right - (m_r.getWidth() / 4), m_r.bottom - (m_r.getHeight() / 4)); 
    // The anchor is at least 331 wide and 196 high, grown to the right and downward, so it can
    // reach past the client rect.
    if(331 > rect.getWidth()){
      rect.right = rect.left + 331;
    }
    if (196 > rect.getHeight()) {
      rect.bottom = rect.top + 196;
    }
    ClientAnchor clientandchor = painter.getClientAnchor( null, rect.left, rect.top, rect.right, rect.bottom );
    return clientandchor;

  }

  public void invertDropRange(int pane, TArea range) {
    // A negative pane index is ignored and no DC is taken. The DC is always released.
    if (pane >= 0) {
      final com.f1j.impl.drawing.paint.DC dc = getDC();
      try {
        invertDropRange(pane, dc, range);
      } finally {
        release(dc);
      }
    }
  }

  public void invertDropRange(int pane, com.f1j.impl.drawing.paint.DC dc, TArea range) {
    // This is checked only when assertions are enabled.
    assert isVisiblePane(pane);

    if (startPaint(pane, dc, 123)) {
      try {
        getPainter(pane, 0).invertDropRange(range);
      } finally {
        endPaint(pane);
      }
    }
  }

  /** used to mark movement of currently selected objects
   */
  public void invertDropRect(int iPane, Rect rectToInvert) {

    // A negative pane index is ignored and no DC is taken. The DC is always released.
    if (iPane >= 0) {
      com.f1j.impl.drawing.paint.DC dc = getDC();
      try {
        invertDropRect(iPane, dc, rectToInvert);
      } finally {
        release(dc);
      }
    }
  }

  /**
   *   @internal
   *
   *   This is an internal method and is public
   *   for implementation reasons only.
   *   It is not supposed to be called from the outside.
   */
  public void invertDropRect(int pane, com.f1j.impl.drawing.paint.DC dc, Rect rectToInvert) {

    assert isVisiblePane(pane);

    if (startPaint(pane, dc, 123)) {
      try {
        getPainter(pane, 0).invertDropRect(rectToInvert);
      } finally {
        endPaint(pane);
      }
    }
  }

  protected void releaseFocus() {
    modified(256, 0);
  }

  public EditBar getEditBar() {
    return m_editBar;
  }

	public EditInfo getEditInfo() {
		return m_editInfo;
	}

	void setEditInfo(EditInfo editInfo) {
		m_editInfo = editInfo;
		assert actrace("View.setEditInfo() m_editInfo=" + m_editInfo);
	}

	/**
	 * The book lock is held for the whole scan and released in finally, also on an early return.
	 * The check is true if any sheet has a data range of type 1.
	 */
	private boolean hasReportRange() {
		getBook().getLock();
		try {
			final int nCnt = getBook().getSheetCount();
			for (int i = 0; i < nCnt; i++) {
				final DataRangeCollection c = getBook().getSheet(i).getDataRangeCollection();
				if (c != null) {
					final DataRange[] aDataRanges = c.get();
					if (aDataRanges != null) {
                        for (int j = 0; j < aDataRanges.length; j++) {
                            if (aDataRanges[j].getType() == 1)
								return true;
						}
					}
				}
			}
			return false;
		} finally {
			getBook().releaseLock();
		}
	}

	ReportRange getSelectedReportRange() {
		final int n = getSelection().getAreaCount();

		// Applies only in report design mode, to a single-area selection on a sheet whose type is
		// not 1. A range is returned only if the data range at the active cell is a report range,
		// contains the whole selection and has a template.
		if (getBook().isReportModeDesign() && n == 1 && getSheet().getSheetType() != 1 && hasReportRange()) {
            final DataRange dr = getSheet().getDataRangeCollection().find(getActiveRow(), getActiveCol());
            if ((dr != null) && (dr.isReportRange()) && dr.getRange().contains(getSelection().getArea())) {
                ReportRange rrange = (ReportRange) dr;
                return (rrange.hasTemplate()) ? rrange : null;
            } else return null;
		} else {
			return null;
		}
	}

	protected com.f1j.mvc.AdapterStub<com.f1j.impl.drawing.paint.DC> createAdapterStub() {
		return new AdapterStub();
	}

	public boolean canMergeCells() {
		SheetImpl s = getSheet();
		Selection sel = getSelection();
		int n = sel.getAreaCount();
		for (int i = 0; i < n; ++i) {
			if (!s.canMergeCells(sel.getAreaConst(i))) return false;
		}
		return true;
	}

	/**
	 * Assumes all four scrollbar models have been created.
	 */
	void scrollbarsChanged() {
		for (int i = 0; i < 4; i++) {
			m_scrollbarModels[i].changed();
		}
	}

	public ThemeImpl getTheme() {
		return getBook().getStyleSheetImpl().getTheme();
	}

}
