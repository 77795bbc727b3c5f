/*
 * Lays out and draws a spreadsheet edit bar. The bar holds a box showing the active cell's
 * reference and a cell edit text area. While a matrix range is selected and the bar is expanded,
 * it also shows row and column section editors with section labels. Sizes live in the view's
 * BookViewInfo: the row count, the split row, the horizontal split ratio, the position box width
 * and the minimized flag. The setters write those values and checkRows clamps them to the window
 * height. checkLayout turns the stored sizes into the rectangles held in fields and applies them
 * to the three text areas; paint and update call it before they use those rectangles, and update
 * repaints only the areas whose text has changed.
 */
package com.f1j.ss;

import com.f1j.impl.paint.AbstractBrush;
import com.f1j.impl.paint.AbstractPen;
import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.Font;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.ss.matrix.RangeImpl;
import com.f1j.ss.mvc.Adapter;
import com.f1j.ui.mvc.TextArea;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * The bar registers itself as listener on each of its text areas and cannot be copied or shared:
 * both copy hooks throw.
 */
public class EditBar extends com.f1j.mvc.View<DC> implements EditBarListener {
    private static final int kSizerWidth = 4;
    /**
     * Cached pixel height of one text row. Zero means not yet measured, and getLineHeight fills it
     * in.
     */
    private int m_lineHeight;
    private final Controller m_ssController;
    private final com.f1j.ss.View m_ssView;
    /**
     * Scratch buffer reused by drawTextWithEllipsis; init resets it on each use.
     */
    private final CharBuffer m_tmpCharBuf;
    private final Rectangle m_tmpRectangle;
    private final Rect m_tmpRect;
    /**
     * Filled by getClientRect in checkLayout. paint and bookViewInfoChanged read it as left by the
     * last layout.
     */
    private final Rectangle m_clientRect;
    /**
     * Box for the active cell reference, one line tall. Its left and right are both 0 when the
     * reference is hidden, so the edit area then starts at x = 64.
     */
    private final Rect m_positionRect;
    /**
     * Label area left of the column section editor, from the client's left edge to the editor, one
     * line tall.
     */
    private final Rect m_columnSectionRect;
    /**
     * Label area directly below the row section editor, one line tall.
     */
    private final Rect m_rowSectionRect;
    private final EditBarTextArea m_cellEdit;
    private final EditBarTextArea m_columnSectionEditor;
    private final EditBarTextArea m_rowSectionEditor;
    /**
     * Whole editing region: from 64 px right of the position box to the client's right edge,
     * ending 5 px above the client bottom.
     */
    private final Rect m_entireEditRect;
    private final Rect m_cellEditRect;
    private final Rect m_rowEditRect;
    private final Rect m_columnEditRect;
    /**
     * These four rectangles are package-visible. Each one is cleared in checkLayout when its
     * feature is hidden.
     */
    final Rect m_positionSizerRect;
    final Rect m_editBarSizerRect;
    final Rect m_columnEditSplitterRect;
    final Rect m_rowEditSplitterRect;
    /**
     * Last position text shown; update compares m_strNewPosition against it so the box is
     * invalidated only when the text changes.
     */
    private final CharBuffer m_strPosition;
    private final CharBuffer m_strNewPosition;
    private final CharBuffer m_strColumnSection;
    private final CharBuffer m_strRowSection;
    /**
     * Mirrors BookViewInfo.isShowEditBarCellRef; checkLayout flips it when the two differ and then
     * forces a relayout.
     */
    private boolean m_showCellRef;
    /**
     * Set in update: true only when a matrix range view exists and has a selected matrix range.
     */
    private boolean m_showSectionEdits;

    private final BookViewInfo getBookViewInfo() {
        return this.m_ssView.getBookViewInfo();
    }

    boolean isMinimized() {
        return getBookViewInfo().isEditBarMinimized();
    }

    /**
     * Section editors are shown only when there is a selected matrix range and the bar is not
     * minimized.
     */
    private boolean isShowingSectionEdits() {
        return this.m_showSectionEdits && !isMinimized();
    }

    TextArea getCellEdit() {
        return this.m_cellEdit;
    }

    int getPositionWidth() {
        return getBookViewInfo().getEditBarPositionWidth();
    }

    void resetPositionWidth() {
        getBookViewInfo().resetEditBarPositionWidth();
    }

    void setPositionWidth(int width) {
        getBookViewInfo().setEditBarPositionWidth(width);
    }

    /**
     * Height covered by the editors: the cell edit alone, or the cell edit plus the column editor
     * plus the 3 px gap between them.
     */
    int getSizerHeight() {
        int height = this.m_cellEditRect.getHeight();
        if (isShowingSectionEdits()) {
            height += this.m_columnEditRect.getHeight() + 3;
        }
        return height;
    }

    /**
     * Rounds a pixel height to the nearest whole row count, at least 1. With a 16 px line, 40
     * gives (40 + 8) / 16 = 3 and 5 gives 0, which becomes 1.
     */
    void setSizerHeight(int height) {
        int lineHeight = getLineHeight();
        setEditBarRows(Math.max(1, (height + (lineHeight / 2)) / lineHeight));
    }

    void setEditBarRows(int rows) {
        // BookViewInfo reports whether the value was accepted, and the stored rows are re-clamped
        // only in that case.
        if (getBookViewInfo().setEditBarRows(rows)) {
            checkRows(false);
        }
    }

    /**
     * Clamps the stored row count to between 1 and (adapter height / line height - 6), doing
     * nothing while the bar is minimized or when the clamped value equals the stored one. For
     * example, a 200 px adapter with a 20 px line allows 4 rows, so a stored 6 becomes 4. If the
     * result is 1 and no section editors are shown, the sizes are set to 4 rows and split row 1.
     * Otherwise at least 2 rows are kept so a split is possible.
     */
    private void checkRows(boolean bResizeWindow) {
        BookViewInfo bookViewInfo = getBookViewInfo();
        if (!bookViewInfo.isEditBarMinimized()) {
            int lineHeight = getLineHeight();
            int rows = Math.max(1, Math.min(bookViewInfo.getEditBarRows(), (this.m_ssView.getAdapter().getHeight() / lineHeight) - 6));
            if (rows != bookViewInfo.getEditBarRows()) {
                if (rows != 1 || this.m_showSectionEdits) {
                    int rows2 = Math.max(rows, 2);
                    // When the window is being resized, the split row moves by the change in row
                    // count: split 3 with rows going from 6 to 4 becomes 1. Otherwise the split
                    // row is kept within 1 to rows - 1.
                    bookViewInfo.setEditBarSizes(rows2, bResizeWindow ? Math.max(1, (bookViewInfo.getEditBarSplitRow() + rows2) - bookViewInfo.getEditBarRows()) : Math.max(1, Math.min(bookViewInfo.getEditBarSplitRow(), rows2 - 1)), false);
                    return;
                }
                bookViewInfo.setEditBarSizes(4, 1, true);
            }
        }
    }

    @Override // com.f1j.ss.EditBarListener
    public void toggleMinimized() {
        // All changes happen under the view lock, and the lock is released in finally even if
        // ending the edit throws.
        getLock();
        try {
            BookViewInfo bookViewInfo = getBookViewInfo();
            // Collapsing the bar first tries to commit an edit in progress in a section editor.
            if (!bookViewInfo.isEditBarMinimized() && this.m_ssController.isEditingMatrixSection()) {
                this.m_ssController.endEdit(true, false);
            }
            // Checked again after endEdit: if the section edit is still running, the toggle is
            // skipped. The same holds when the bar is already minimized.
            if (!this.m_ssController.isEditingMatrixSection()) {
                bookViewInfo.setEditBarMinimized(!bookViewInfo.isEditBarMinimized());
            }
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the cell edit height, which is the splitter's offset from the top of the edit area.
     */
    int getSplitterY() {
        assert isShowingSectionEdits();
        return this.m_cellEditRect.getHeight();
    }

    void setSplitterY(int y) {
        assert isShowingSectionEdits();
        int lineHeight = getLineHeight();
        // Converts a pixel offset into the nearest whole split row, at least 1, using the same
        // rounding as setSizerHeight.
        setSplitterYRows(Math.max(1, (y + (lineHeight / 2)) / lineHeight));
    }

    void setSplitterYRows(int rows) {
        assert isShowingSectionEdits();
        // The stored sizes are re-clamped only when BookViewInfo reports the split row as set.
        if (getBookViewInfo().setEditBarSplitRow(rows)) {
            checkRows(false);
        }
    }

    int getSplitterX() {
        assert isShowingSectionEdits();
        return this.m_cellEditRect.getWidth();
    }

    /**
     * Stores the splitter as a fraction of the edit area width, so it keeps its relative place on
     * resize. For example, x = 150 in a 600 px area gives 0.25.
     */
    void setSplitterX(int x) {
        assert isShowingSectionEdits();
        setSplitterXRatio((double) x / this.m_entireEditRect.getWidth());
    }

    void setSplitterXRatio(double ratioX) {
        assert isShowingSectionEdits();
        getBookViewInfo().setEditBarSplitXRatio(ratioX);
    }

    private boolean hasMatrixRanges() {
        return this.m_ssView.getSheet().getDataRangeCount() > 0;
    }

    @Override
    public void checkLayout() {
        // The pending-layout flag is read before calling the superclass, and a change in the
        // cell-reference setting below also forces the rectangles to be recomputed.
        boolean bCheckRows = this.m_bNeedsLayout;
        super.checkLayout();
        if (this.m_showCellRef != this.m_ssView.getBookViewInfo().isShowEditBarCellRef()) {
            this.m_showCellRef = !this.m_showCellRef;
            bCheckRows = true;
        }
        if (bCheckRows) {
            BookViewInfo bookViewInfo = getBookViewInfo();
            int lineHeight = getLineHeight();
            getClientRect(this.m_clientRect);
            if (this.m_clientRect.width > 0) {
                int wPositionWidth = bookViewInfo.getEditBarPositionWidth();
                // Keeps the position box width between 0 and client width - 64. With a 300 px
                // client, a stored 250 becomes 236.
                bookViewInfo.setEditBarPositionWidth(Math.max(0, Math.min(wPositionWidth, this.m_clientRect.width - 64)));
                // Passes true, so a change in row count shifts the split row instead of clamping
                // it.
                checkRows(true);
            }
            this.m_positionRect.set(0, this.m_clientRect.y, 0, this.m_clientRect.y + getCellRefHeight());
            if (this.m_showCellRef) {
                this.m_positionRect.left = this.m_clientRect.x;
                this.m_positionRect.right = this.m_clientRect.x + bookViewInfo.getEditBarPositionWidth();
                // The position sizer is a square as tall as the position box, placed just right of
                // it.
                this.m_positionSizerRect.set(this.m_positionRect.right, this.m_positionRect.top, this.m_positionRect.right + this.m_positionRect.getHeight(), this.m_positionRect.bottom);
            } else {
                this.m_positionSizerRect.clear();
            }
            this.m_entireEditRect.set(this.m_positionRect.right + 64, this.m_clientRect.y, this.m_clientRect.x + this.m_clientRect.width, ((this.m_clientRect.y + this.m_clientRect.height) - 4) - 1);
            if (isShowingSectionEdits()) {
                int dx = this.m_entireEditRect.getWidth();
                // The splitter is rounded to the nearest pixel. With the area's left at 100, a
                // width of 400 and a ratio of 0.6, splitterX is 340.
                int splitterX = this.m_entireEditRect.left + ((int) ((dx * bookViewInfo.getEditBarSplitXRatio()) + 0.5d));
                // In split mode the cell edit sits top-left, split-row lines tall. The column
                // editor sits 2 px below it and takes the remaining rows - split-row lines. The
                // row editor sits right of the splitter and is rows - 1 lines tall, with its
                // one-line label beneath it.
                this.m_cellEditRect.set(this.m_entireEditRect.left, this.m_entireEditRect.top, splitterX, this.m_entireEditRect.top + (lineHeight * bookViewInfo.getEditBarSplitRow()) + 1);
                // Horizontal splitter strip, 5 px tall around the cell edit's bottom edge, running
                // from the client's left edge to just past splitterX.
                this.m_columnEditSplitterRect.set(this.m_clientRect.x, this.m_cellEditRect.bottom - 2, splitterX + 2, this.m_cellEditRect.bottom + (2 + 1));
                this.m_columnEditRect.set(this.m_entireEditRect.left, this.m_cellEditRect.bottom + 2, splitterX, this.m_cellEditRect.bottom + 2 + (lineHeight * (bookViewInfo.getEditBarRows() - bookViewInfo.getEditBarSplitRow())) + 1);
                this.m_editBarSizerRect.set(this.m_clientRect.x, this.m_clientRect.bottom() - 5, this.m_clientRect.right(), this.m_clientRect.bottom());
                this.m_columnSectionRect.set(this.m_clientRect.x, this.m_columnEditRect.top, this.m_columnEditRect.left, this.m_columnEditRect.top + lineHeight + 1);
                this.m_cellEditRect.right = splitterX;
                this.m_rowEditRect.set(splitterX + 2, this.m_entireEditRect.top, this.m_entireEditRect.right + 1, this.m_entireEditRect.top + (lineHeight * (bookViewInfo.getEditBarRows() - 1)) + 1);
                // Vertical splitter strip, 5 px wide and centred on splitterX.
                this.m_rowEditSplitterRect.set(splitterX - 2, this.m_clientRect.y, splitterX + 2 + 1, (this.m_clientRect.bottom() - (2 + 1)) - 1);
                this.m_rowSectionRect.set(this.m_rowEditRect.left, this.m_rowEditRect.bottom, this.m_rowEditRect.right, this.m_rowEditRect.bottom + lineHeight + 1);
            } else {
                // Without section editors the cell edit fills the whole edit area down to 3 px
                // above the client bottom, and the section rectangles are cleared.
                this.m_cellEditRect.set(this.m_entireEditRect.left, this.m_entireEditRect.top, this.m_entireEditRect.right + 1, this.m_clientRect.bottom() - (2 + 1));
                this.m_editBarSizerRect.set(this.m_clientRect.x, this.m_clientRect.bottom() - 4, this.m_clientRect.right(), this.m_clientRect.bottom());
                this.m_columnEditRect.clear();
                this.m_columnEditSplitterRect.clear();
                this.m_rowEditRect.clear();
                this.m_rowEditSplitterRect.clear();
            }
            // Widths and heights are clamped at 0, so an empty or cleared rectangle gives a
            // zero-sized text area instead of a negative one.
            this.m_cellEdit.setBounds(this.m_cellEditRect.left, this.m_cellEditRect.top, Math.max(0, this.m_cellEditRect.getWidth() - 1), Math.max(0, this.m_cellEditRect.getHeight() - 1));
            this.m_columnSectionEditor.setBounds(this.m_columnEditRect.left, this.m_columnEditRect.top, Math.max(0, this.m_columnEditRect.getWidth() - 1), Math.max(0, this.m_columnEditRect.getHeight() - 1));
            this.m_rowSectionEditor.setBounds(this.m_rowEditRect.left, this.m_rowEditRect.top, Math.max(0, this.m_rowEditRect.getWidth() - 1), Math.max(0, this.m_rowEditRect.getHeight() - 1));
            this.m_cellEdit.setMinimized(bookViewInfo.isEditBarMinimized());
            // The minimize button sits on the cell edit in single mode and on the row section
            // editor when section editors are shown.
            this.m_cellEdit.setShowMinimizeButton(!isShowingSectionEdits());
            this.m_rowSectionEditor.setShowMinimizeButton(isShowingSectionEdits());
            this.m_ssController.invalidateEdit();
        }
    }

    private EditBarTextArea createEditBarTextArea() {
        // The adapter is cast to the spreadsheet adapter type, which builds the text area for this
        // bar.
        EditBarTextArea edit = ((Adapter) this.m_ssController.getAdapter()).createEditBarTextArea(this);
        edit.addListener(this);
        return edit;
    }

    /**
     * The text areas are created only after m_ssController is assigned, because
     * createEditBarTextArea reads it. Each area is then handed to the controller and added as a
     * child view.
     */
    public EditBar(Controller c) {
        super(c.m_view.getModel(), c.getAdapter());
        this.m_tmpCharBuf = new CharBuffer();
        this.m_tmpRectangle = new Rectangle();
        this.m_tmpRect = new Rect();
        this.m_clientRect = new Rectangle();
        this.m_positionRect = new Rect();
        this.m_columnSectionRect = new Rect();
        this.m_rowSectionRect = new Rect();
        this.m_entireEditRect = new Rect();
        this.m_cellEditRect = new Rect();
        this.m_rowEditRect = new Rect();
        this.m_columnEditRect = new Rect();
        this.m_positionSizerRect = new Rect();
        this.m_editBarSizerRect = new Rect();
        this.m_columnEditSplitterRect = new Rect();
        this.m_rowEditSplitterRect = new Rect();
        this.m_strPosition = new CharBuffer();
        this.m_strNewPosition = new CharBuffer();
        this.m_strColumnSection = new CharBuffer();
        this.m_strRowSection = new CharBuffer();
        this.m_ssController = c;
        this.m_ssView = c.m_view;
        this.m_cellEdit = createEditBarTextArea();
        this.m_columnSectionEditor = createEditBarTextArea();
        this.m_rowSectionEditor = createEditBarTextArea();
        this.m_ssController.setCellEdit(this.m_cellEdit);
        this.m_ssController.setRowSectionEditor(this.m_rowSectionEditor);
        this.m_ssController.setColumnSectionEditor(this.m_columnSectionEditor);
        add(this.m_cellEdit, false);
        add(this.m_columnSectionEditor, false);
        add(this.m_rowSectionEditor, false);
    }

    @Override
    protected com.f1j.mvc.Adapter initAdapter(com.f1j.mvc.Adapter adapter) {
        // Creates a panel for this view from the given adapter and initializes with the panel's
        // adapter instead.
        return super.initAdapter(adapter.createPanel(this, null).getAdapter());
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void sharedCopy(Const a, CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    public int getEditBarHeight() {
        BookViewInfo bookViewInfo = getBookViewInfo();
        // One line when minimized, otherwise one line per stored row, plus 4 px for the bottom
        // border. An expanded bar with a matrix range view gets 4 px more. A 16 px line with 3
        // rows gives 52 px, or 56 px with the extra.
        int height = (getLineHeight() * (bookViewInfo.isEditBarMinimized() ? 1 : bookViewInfo.getEditBarRows())) + 4;
        if (!bookViewInfo.isEditBarMinimized() && this.m_ssView.hasMatrixRangeView()) {
            height += 4;
        }
        return height;
    }

    public int getLineHeight() {
        if (this.m_lineHeight == 0) {
            // Measured once from the cell edit's preferred height divided by its row count. A
            // result of 0 is measured again on the next call.
            this.m_lineHeight = this.m_cellEdit.getPreferredSize().height / this.m_cellEdit.getNumRows();
        }
        return this.m_lineHeight;
    }

    public int getCellRefHeight() {
        return getLineHeight();
    }

    @Override
    public PaletteImpl getPalette() {
        return this.m_ssView.getPalette();
    }

    @Override
    public void paint(DC dc, int x, int y, int width, int height) {
        // Brings the rectangles up to date before drawing. The previous brush and pen are restored
        // in finally.
        checkLayout();
        AbstractBrush oldBrush = dc.getCurrentBrush();
        AbstractPen oldPen = dc.getCurrentPen();
        try {
            dc.setFill(UIColor.control);
            dc.fillRect(this.m_clientRect.x, this.m_clientRect.y, this.m_clientRect.width, this.m_clientRect.height);
            paintPosition(dc);
            dc.setFill(UIColor.white);
            // The cell edit background is filled one pixel larger than its rectangle on each axis,
            // so the fill reaches the edge pixels.
            dc.fillRect(this.m_cellEditRect.left, this.m_cellEditRect.top, this.m_cellEditRect.getWidth() + 1, this.m_cellEditRect.getHeight() + 1);
            dc.setPen(32782);
            dc.drawLine(this.m_cellEditRect.left - 1, this.m_cellEditRect.top, this.m_cellEditRect.left - 1, this.m_clientRect.bottom() - 4);
            // In split mode, the row and column editor backgrounds are filled and the two splitter
            // lines are drawn with a second pen.
            if (isShowingSectionEdits()) {
                dc.fillRect(this.m_rowEditRect.left - 1, this.m_rowEditRect.top, this.m_rowEditRect.getWidth() + 1, this.m_rowEditRect.getHeight());
                dc.fillRect(this.m_columnEditRect.left, this.m_columnEditRect.top - 1, this.m_columnEditRect.getWidth() + 1, this.m_columnEditRect.getHeight() + 1);
                dc.drawLine(this.m_rowEditRect.left - 1, this.m_rowEditRect.bottom, this.m_rowEditRect.right, this.m_rowEditRect.bottom);
                dc.setPen(32792);
                dc.drawLine(this.m_clientRect.x, this.m_columnEditRect.top - 2, this.m_rowEditRect.left - 3, this.m_columnEditRect.top - 2);
                dc.drawLine(this.m_rowEditRect.left - 2, this.m_entireEditRect.top, this.m_rowEditRect.left - 2, this.m_entireEditRect.bottom);
            }
            dc.setPen(32782);
            // Bottom border, drawn as three lines at 4, 1 and 3 px above the client bottom, with a
            // short vertical tick at the left end.
            dc.drawLine(this.m_clientRect.x, this.m_clientRect.bottom() - 4, this.m_clientRect.right(), this.m_clientRect.bottom() - 4);
            dc.setPen(32781);
            dc.drawLine(this.m_clientRect.x, this.m_clientRect.bottom() - 1, this.m_clientRect.right(), this.m_clientRect.bottom() - 1);
            dc.setPen(32780);
            dc.drawLine(this.m_clientRect.x, this.m_clientRect.bottom() - 3, this.m_clientRect.right(), this.m_clientRect.bottom() - 3);
            dc.drawLine(this.m_clientRect.x, this.m_clientRect.bottom() - 3, this.m_clientRect.x, this.m_clientRect.bottom() - 2);
        } finally {
            dc.setFill(oldBrush);
            dc.setPen(oldPen);
        }
    }

    public void update() {
        // Section visibility is recomputed only when the matrix range selection has changed. The
        // layout and the whole view are then invalidated so the change takes effect.
        if (this.m_ssView.hasMatrixRangeSelectionChanged()) {
            this.m_showSectionEdits = this.m_ssView.hasMatrixRangeView() && this.m_ssView.getMatrixRangeView().getSelectedMatrixRange() != null;
            invalidateLayout();
            this.m_ssView.invalidateAll();
        }
        checkLayout();
        // The row and column section sets are null when there is no matrix range view or no matrix
        // range selection.
        RangeImpl mRange = this.m_ssView.hasMatrixRangeView() ? this.m_ssView.getSelection().getMatrixRangeSelection() : null;
        RangeImpl.SectionSetImpl columnSections = mRange == null ? null : mRange.getSectionSet(CellAxis.COLUMNS);
        RangeImpl.SectionSetImpl rowSections = mRange == null ? null : mRange.getSectionSet(CellAxis.ROWS);
        if (this.m_showCellRef) {
            this.m_strNewPosition.clear();
            // Formats the active row and column into the scratch buffer. The copy and the
            // invalidate happen only if the text differs from what is shown.
            Helpers.formatRCNr(this.m_ssView.getActiveRow(), this.m_ssView.getActiveCol(), false, false, this.m_strNewPosition);
            if (!this.m_strPosition.equalsCharBuffer(this.m_strNewPosition)) {
                this.m_strPosition.copy(this.m_strNewPosition);
                invalidate(this.m_positionRect.left, this.m_positionRect.top, this.m_positionRect.getWidth(), this.m_positionRect.getHeight());
            }
            if (isShowingSectionEdits()) {
                // Showing section editors implies a selected matrix range, so the section sets are
                // non-null here.
                assert columnSections != null;
                // A label is shown only for exactly one selected section. Zero or several sections
                // give an empty label.
                CharBuffer newName = columnSections.getSectionCount() == 1 ? columnSections.getSection(0).getFullName() : new CharBuffer();
                if (!this.m_strColumnSection.equalsCharBuffer(newName)) {
                    this.m_strColumnSection.copy(newName);
                    invalidate(this.m_columnSectionRect);
                }
            }
        }
        // Unlike the position and column label, the row label is refreshed whether or not the cell
        // reference is shown.
        if (isShowingSectionEdits()) {
            assert rowSections != null;
            CharBuffer newName2 = rowSections.getSectionCount() == 1 ? rowSections.getSection(0).getFullName() : new CharBuffer();
            if (!this.m_strRowSection.equalsCharBuffer(newName2)) {
                this.m_strRowSection.copy(newName2);
                invalidate(this.m_rowSectionRect);
            }
        }
    }

    void updateSectionsEditable() {
        RangeImpl mRange = this.m_ssView.hasMatrixRangeView() ? this.m_ssView.getSelection().getMatrixRangeSelection() : null;
        RangeImpl.SectionSetImpl columnSections = mRange == null ? null : mRange.getSectionSet(CellAxis.COLUMNS);
        RangeImpl.SectionSetImpl rowSections = mRange == null ? null : mRange.getSectionSet(CellAxis.ROWS);
        // When section editors are hidden, both editors are disabled with an empty message.
        if (isShowingSectionEdits()) {
            assert rowSections != null;
            updateSectionEditable(this.m_rowSectionEditor, rowSections);
            updateSectionEditable(this.m_columnSectionEditor, columnSections);
            return;
        }
        this.m_rowSectionEditor.disableEditing("");
        this.m_columnSectionEditor.disableEditing("");
    }

    /**
     * Disables the editor with a message when the section set is null, empty, has more than one
     * section, is the root or is a leaf. Root is tested before leaf, so a set that is both gets
     * the root message. In all other cases editing is enabled.
     */
    private void updateSectionEditable(EditBarTextArea textArea, RangeImpl.SectionSetImpl sections) {
        int id = -1;
        if (sections == null || sections.getSectionCount() < 1) {
            id = 1073741907;
        } else if (sections.getSectionCount() > 1) {
            id = 1073741906;
        } else if (sections.isRoot()) {
            id = 1073741904;
        } else if (sections.isLeaf()) {
            id = 1073741905;
        }
        if (id < 0) {
            textArea.enableEditing();
        } else {
            textArea.disableEditing(Resources.getResources(getGroup()).getString(id));
        }
    }

    /**
     * Text wider than the rectangle keeps its end: leading characters are dropped until the
     * remaining tail plus "..." fits. If even one character is too wide, i reaches the length and
     * only "..." is drawn.
     */
    private void drawTextWithEllipsis(DC dc, CharBuffer cb, Rect rect, long flags) {
        if (dc.getTextExtentX(cb) > rect.getWidth()) {
            int i = 0;
            this.m_tmpCharBuf.init("...");
            int lenEllipsis = dc.getTextExtentX(this.m_tmpCharBuf);
            // skip leading characters until the remaining tail plus the ellipsis fits
            while (i < cb.length() && dc.getTextExtentX(cb, i, cb.length() - i) + lenEllipsis > rect.getWidth()) {
                i++;
            }
            this.m_tmpCharBuf.append(cb, i, cb.length() - i);
            dc.drawText(this.m_tmpCharBuf, rect, flags);
            return;
        }
        dc.drawText(cb, rect, flags);
    }

    private void paintPosition(DC dc) {
        // Everything here is skipped when the cell reference is hidden, which also covers the
        // section labels and the sizer knob.
        if (this.m_showCellRef) {
            dc.setFont(new Font(getGroup(), "SansSerif", 180, false, false));
            dc.setFill(UIColor.window);
            dc.fillRect(this.m_positionRect.left, this.m_positionRect.top, this.m_positionRect.getWidth(), this.m_positionRect.getHeight() + 1);
            dc.setTextColor(UIColor.windowText);
            dc.drawText(this.m_strPosition, this.m_positionRect, 1058L);
            // Highlights a strip one line wide left of the cell edit while the cell edit has focus
            // or the controller holds current cell edit info. It uses the cached m_lineHeight
            // field directly.
            if (this.m_cellEdit.isFocus() || this.m_ssController.m_curCellEditInfo != null) {
                dc.setFill(51, UIColor.control, UIColor.pickerHighlight);
                dc.fillRect(this.m_cellEditRect.left - this.m_lineHeight, this.m_cellEditRect.top, this.m_lineHeight, this.m_cellEditRect.getHeight() + 1);
            }
            if (isShowingSectionEdits()) {
                if (this.m_columnSectionEditor.isFocus()) {
                    dc.setFill(51, UIColor.control, UIColor.pickerHighlight);
                    dc.fillRect(this.m_columnEditRect.left - this.m_lineHeight, this.m_columnEditRect.top - 1, this.m_lineHeight, this.m_columnEditRect.getHeight() + 1);
                }
                if (this.m_rowSectionEditor.isFocus()) {
                    // The row editor's focus highlight fills its label area below it, using the
                    // opposite gradient order from the column highlight.
                    dc.setFill(52, UIColor.pickerHighlight, UIColor.control);
                    dc.fillRect(this.m_rowEditRect.left - 1, this.m_rowEditRect.bottom, this.m_rowEditRect.getWidth(), this.m_lineHeight - 1);
                }
                dc.setPen(32779);
                this.m_tmpRect.copy(this.m_columnSectionRect);
                // The column label gives up a square at its right end, as wide as the label is
                // tall, plus 1 px on the left. The row label gives up a square at its left end.
                // These squares hold the glyphs drawn below.
                this.m_tmpRect.right = this.m_tmpRect.right - this.m_tmpRect.getHeight();
                this.m_tmpRect.left++;
                drawTextWithEllipsis(dc, this.m_strColumnSection, this.m_tmpRect, 1057L);
                this.m_tmpRect.copy(this.m_rowSectionRect);
                this.m_tmpRect.left = this.m_tmpRect.left + this.m_tmpRect.getHeight();
                drawTextWithEllipsis(dc, this.m_strRowSection, this.m_tmpRect, 1057L);
                dc.setFont(new Font(getGroup(), "SansSerif", 135, false, false));
                // The glyph in each square is drawn only when its section label is non-empty.
                if (this.m_strColumnSection.length() > 0) {
                    this.m_tmpRect.copy(this.m_columnSectionRect);
                    this.m_tmpRect.left = this.m_tmpRect.right - this.m_tmpRect.getHeight();
                    dc.drawText(new CharBuffer("\u25ba"), this.m_tmpRect, 1058L);
                }
                if (this.m_strRowSection.length() > 0) {
                    this.m_tmpRect.copy(this.m_rowSectionRect);
                    this.m_tmpRect.right = this.m_tmpRect.left + this.m_tmpRect.getHeight();
                    dc.drawText(new CharBuffer("\u25b2"), this.m_tmpRect, 1058L);
                }
            }
            short oldAntialiasing = dc.getAntialiasing();
            try {
                dc.setAntialiasing((short) 1);
                // The sizer knob is inset by a fifth of the sizer's size on each side; a 20 px
                // square gives a 12 px oval at offset 4. Four overlapping ovals in light, shadow,
                // light and face colours give it a bevelled look.
                int dw = this.m_positionSizerRect.getWidth() / 5;
                int dh = this.m_positionSizerRect.getHeight() / 5;
                int x = this.m_positionSizerRect.left + dw;
                int y = this.m_positionSizerRect.top + dh;
                int w = this.m_positionSizerRect.getWidth() - (2 * dw);
                int h = this.m_positionSizerRect.getHeight() - (2 * dh);
                dc.setFill(UIColor.controlLightHighlight);
                dc.fillOval(x, y, w, h);
                dc.setFill(UIColor.controlShadow);
                dc.fillOval(x, y, w - 1, h - 1);
                dc.setFill(UIColor.controlLightHighlight);
                dc.fillOval(x + 1, y + 1, w - 1, h - 1);
                dc.setFill(UIColor.control);
                dc.fillOval(x + 1, y + 1, w - 2, h - 2);
            } finally {
                dc.setAntialiasing(oldAntialiasing);
            }
        }
    }

    private void paintSeparator(DC dc, int x1, int y1, int x2, int y2) {
        dc.setPen(1, 1, -16777216 | getPalette().getRGB(32768));
        dc.drawLine(x1, y1, x2, y2);
    }

    void bookViewInfoChanged() {
        // Marks the layout stale and repaints the whole client area, so the next paint rebuilds
        // the rectangles from the changed BookViewInfo.
        invalidateLayout();
        invalidate(this.m_clientRect);
    }
}
