package com.f1j.ss;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.drawing.ClientController;
import com.f1j.drawing.ClientPainter;
import com.f1j.drawing.ClientView;
import com.f1j.drawing.DrawingClient;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.drawing.ShapeView;
import com.f1j.drawing.UndoableObject;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.paint.Icon;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.TabView;
import com.f1j.ss.matrix.SheetInfo;
import com.f1j.ss.report.ReportRange;
import com.f1j.ui.mvc.AbstractBoundedRangeModel;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.ParseConstants;
import com.f1j.util.Shared;
import com.f1j.util.SharedConst;

public final class View extends TabView<com.f1j.impl.drawing.paint.DC>
	implements BookListener, ParseConstants, com.f1j.drawing.mvc.View {

	protected BookImpl m_book;
	private Rectangle m_clientRect;
	/**
	 * One entry per pane, indexed like m_scrollbarModels.
	 */
	private Rectangle[] m_paneRect = new Rectangle[4]; // same size as m_scrollbarModels
	private com.f1j.drawing.View m_drawingView;

	private BookViewInfo m_bookViewInfo;	
	private EditInfo m_editInfo;

	private ScrollbarModel[] m_scrollbarModels = new ScrollbarModel[4];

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
			SheetViewInfo y = m_view.getSheetViewInfo();
			if (!y.isAllowObjectSelections()) {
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
				return (DrawingClient) m_view.getSheet().getDrawingClient();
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
				SheetViewInfo y = getSheetViewInfo();
				// A non-split scrollbar drives the upper/left pane. The exception is frozen panes
				// split on that axis: the first pane is then fixed, so the lower/right pane
				// scrolls. A split scrollbar always drives the lower/right pane.
				return m_isVertical
					? (!m_isSplit && (!y.isFrozenPanes() || !y.isSplitY()))
					? y.getTopRowInUpperPane() : y.getTopRowInLowerPane()
					: (!m_isSplit && (!y.isFrozenPanes() || !y.isSplitX()))
					? y.getLeftColInLeftPane() : y.getLeftColInRightPane();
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
				SheetViewInfo y = getSheetViewInfo();
				// With frozen panes split on this axis, scrolling starts at the frozen row or
				// column, so the scrolling pane cannot show the frozen cells again.
				return m_isVertical
					? y.isFrozenPanes() && y.isSplitY() ? y.getFrozenRow() : y.getMinRow()
					: y.isFrozenPanes() && y.isSplitX() ? y.getFrozenCol() : y.getMinCol();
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
					SheetViewInfo y = getSheetViewInfo();
					if (m_isVertical) {
						if (!m_isSplit && (!y.isFrozenPanes() || !y.isSplitY()))
							y.setTopRowInUpperPaneDirect(v);
						else
							y.setTopRowInLowerPaneDirect(v);
					} else {
						if (!m_isSplit && (!y.isFrozenPanes() || !y.isSplitX()))
							y.setLeftColInLeftPaneDirect(v);
						else
							y.setLeftColInRightPaneDirect(v);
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

}
