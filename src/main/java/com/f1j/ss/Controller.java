/*
 * Drives one spreadsheet view from keyboard, mouse, wheel and focus events: key presses and typed
 * characters become selection moves, scrolling, edits or commands, and mouse presses are given to
 * one of a fixed set of mousers chosen in pickMouser. A cell edit runs through m_cellEditInfo and
 * m_activeEditor, and a matrix section edit runs through the two edit bar section editors.
 * Starting either edit snapshots the selection, selected sheets and current sheet into a
 * SelectionState, and endSSEdit or endSectionEdit restore that snapshot before the value is
 * entered, because picking references in a formula may move the user elsewhere.
 * ControllerListeners can veto the start or end of an edit, and changes that go through the book
 * are wrapped in UndoableEdits that are fired on success and discarded on failure.
 */
package com.f1j.ss;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.data.DataRange;
import com.f1j.drawing.ClientController;
import com.f1j.drawing.ClientTextbox;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.paint.Point;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.Rectangle;
import com.f1j.mvc.ModalHook;
import com.f1j.mvc.ModalHookClient;
import com.f1j.mvc.TabController;
import com.f1j.ss.hyperlink.HyperlinkMouser;
import com.f1j.ss.pivot.BuilderNameSource;
import com.f1j.ss.pivot.PivotRangeImpl;
import com.f1j.ss.report.ReportRange;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.PatternFill;
import com.f1j.ss.styles.PatternImpl;
import com.f1j.ui.drawing.MFTextArea;
import com.f1j.ui.drawing.MFTextAreaSizerIF;
import com.f1j.ui.mvc.Component;
import com.f1j.ui.mvc.TextArea;
import com.f1j.ui.mvc.TextAreaListener;
import com.f1j.util.CanceledException;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.GroupMember;
import com.f1j.util.InstanceLocal;
import com.f1j.util.Mutable;
import com.f1j.util.StringParser;
import com.f1j.util.Value;
import com.f1j.util.WeightTable;
import com.f1j.util.WeightTableBase;

/**
 * One controller exists per View and keeps all edit state for it; the Action and the CellEditInfo
 * are created on first use and then reused, and textbox editing is handed to a separate
 * TextboxEditInfo.
 */
public class Controller extends TabController implements Constants, MFTextAreaSizerIF, TextAreaListener, GroupMember, ClientController,
        ModalHookClient {

    /**
     * Body of a sheet tab operation; performTabAction wraps it with the book protection check, the
     * undo record and error reporting, so the body only has to change the book.
     */
    private interface TabAction {
        public void run() throws F1Exception;
    }

    /**
     * Created on first call of getAction and kept for the life of the controller; code should go
     * through getAction rather than read this field.
     */
    transient Action m_action;
    /**
     * Every book, sheet, selection, painter and pane lookup of this controller goes through this
     * view.
     */
    final transient View m_view;

    /**
     * Mousers
     */
    transient com.f1j.mvc.Mouser m_getFocusMouser;

    transient com.f1j.mvc.Mouser m_rowHeightMouser;

    transient com.f1j.mvc.Mouser m_colWidthMouser;

    transient com.f1j.mvc.Mouser m_fillMouser;

    transient com.f1j.mvc.Mouser m_moveMouser;

    transient com.f1j.mvc.Mouser m_selectMouser;

    transient com.f1j.mvc.Mouser m_alternateSelectMouser;

    transient com.f1j.mvc.Mouser m_outlineMouser;

    transient com.f1j.mvc.Mouser m_clickerMouser;

    /**
     * Tested first in pickMouser, ahead of the tab controller and every cell mouser, so a scroll
     * press wins over any other hit.
     */
    transient com.f1j.mvc.Mouser m_scrollMouser;

    /**
     * Offered after the move mouser and before the plain select mouser, so a hyperlink click is
     * caught only where no resize, fill or move handle is hit.
     */
    transient com.f1j.mvc.Mouser m_hyperlinkMouser;

    /**
     *	Member variables
     */
    transient ModalHook m_modalHook;

    /**
     * Scratch rectangle filled by rangeToPixels in moveInCellEdit and sizeTextArea with the pixel
     * bounds of the edited cell or merged range; moveInCellEdit parks it at -1000,-1000 with zero
     * size when that range cannot be shown.
     */
    transient Rect m_inCellEditRect;

    /**
     * Non-null exactly while format paint mode is on; startFormatPaint sets it from the single
     * selected area, and both cancelFormatPaint and doFormatPaint reset it.
     */
    transient TArea m_formatPaintSrcRange;

    /**
     * Active cell saved by saveStateForAutoFill before a move; checkForAutoFill subtracts it from
     * the new active cell to see whether the move was one step down or one step right.
     */
    transient TCell m_afActiveCell;

    /**
     * Set by init and invalidateEdit; checkEdit reloads the editors from the selection only while
     * this is set and then clears it.
     */
    transient boolean m_editInvalid;

    /**
     * This controller's own cell edit data, created lazily by getCellEditInfo and kept between
     * edits; it carries the edit bar editor, the in-cell editor and the selection snapshot.
     */
    transient CellEditInfo m_cellEditInfo;

    /**
     * Non-null only while a cell edit runs; startCellEdit points it at m_cellEditInfo and
     * endSSEdit resets it once checkEnterValue accepts the value, so a null here means no cell
     * edit is in progress.
     */
    transient CellEditInfo m_curCellEditInfo;

    transient boolean m_afArrowsExitEditMode;

    transient boolean m_afCurCellEditWasSSEdit;

    /**
     * This and the two fields above are the snapshot saveStateForAutoFill takes before Enter, Tab
     * or an arrow move, read afterwards by checkForAutoFill to decide on and start a suggestion
     * edit.
     */
    transient boolean m_afDoAutoFill;

    /**
     * Bumped by cancelEdit and by the version message in checkEnterValue; callers record it before
     * endEdit or notifyStartEdit and compare it afterwards, so a cancel that happened inside the
     * call stops the active cell from advancing or the edit from starting.
     */
    transient int m_cancelEditCount;

    /**
     * Set while startCellEdit shows a lock error, so a call reentering startCellEdit during the
     * error display returns false without showing a second message.
     */
    transient boolean m_startEditBusy;

    /**
     * The text area holding the current cell or section edit, or null when nothing is edited;
     * isEditing, isEditingMatrixSection and endEdit's return value all read this field.
     */
    private TextArea m_activeEditor;

    /**
     * Row section editor of the edit bar, given by setRowSectionEditor; compared by identity with
     * m_activeEditor to tell a row section edit from a column section or cell edit.
     */
    private EditBarTextArea m_rowSectionEditor;

    private EditBarTextArea m_columnSectionEditor;

    /**
     * Snapshot for a matrix section edit, created with the first section editor and shared by
     * both; startSectionEdit fills it and endSectionEdit restores from it.
     */
    private SelectionState m_matrixSelectionState;

    /** localized 'getPivotData' function name */
    private transient String m_getPivotDataFuncName;

    /**
     * Localized function names are looked up the first time a pivot reference is built in
     * eatSelectionChanged and then reused; appendDateTime writes the date and time names into the
     * formula.
     */
    private transient String m_dateFuncName;

    private transient String m_timeFuncName;

    /**
     * Rotation order of forward (F6) and backward (Shift-F6) panes.
     */
    static final transient int[] s_paneCycleForward = { 2, 0, 3, 1 };

    /**
     * Indexed by the current pane and holding the next pane; the backward table undoes the forward
     * one, so forward from pane 0 runs 0, 2, 3, 1, 0 and backward runs 0, 1, 3, 2, 0.
     */
    static final transient int[] s_paneCycleBackward = { 1, 3, 0, 2 };

    /**
     * Records the bounds of the in-cell editor from the most recent sizing.
     */
    private Rectangle m_rctSize = new Rectangle();

    /**
     * Construct a Controller for a given View of a spreadsheet. The return value
     * of the passed View's getBook method is used as the BookImpl associated
     * with this Controller.
     * 
     * @param view
     *            A View of a spreadsheet.
     */
    public Controller(View view) {
        // The tab controller part is set up first, because the mousers built below are given this
        // controller and may use its adapter.
        super(view);
        m_view = view;

        // All cell mousers are built once here and only chosen among in pickMouser; none is
        // created per click.
        m_selectMouser = new SelectMouser(this);
        m_alternateSelectMouser = new AlternateSelectMouser(this);
        m_outlineMouser = new OutlineMouser(this);
        m_clickerMouser = new ClickerMouser(this, false);
        m_colWidthMouser = new ColWidthMouser(this);
        m_fillMouser = new FillMouser(this);
        m_moveMouser = new MoveMouser(this);
        m_rowHeightMouser = new RowHeightMouser(this);
        m_scrollMouser = new ScrollMouser(this);
        m_hyperlinkMouser = new HyperlinkMouser(this);

        // The edit rectangle and the auto fill cell are allocated once and then reused by copy and
        // set calls, so no call of this class has to test them for null.
        m_inCellEditRect = new Rect();
        m_afActiveCell = new TCell();
        // Marks the editors as out of date, so the first checkEdit loads the active cell's entry
        // into the edit bar.
        init();

    }

    @Override
    protected Mutable sharedNewInstance(com.f1j.util.CopyInfo ci) {
        // Copying a controller is not supported; both copy hooks of the shared base throw instead
        // of producing an instance bound to the same view.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void sharedCopy(Const cSrc, com.f1j.util.CopyInfo ci) {
        throw new UnsupportedOperationException();
    }

    /**
     * Add a ControllerListener.
     * 
     * @param listener
     */
    public void addControllerListener(ControllerListener listener) {
        // The array starts with room for two listeners and doubles when full, for example from 2
        // to 4 when a third is added; the same listener may be added more than once and is then
        // notified once per entry.
        if (listenerCount == listeners.length) {
            ControllerListener[] larger = new ControllerListener[listeners.length * 2];
            System.arraycopy(listeners, 0, larger, 0, listenerCount);
            listeners = larger;
        }
        listeners[listenerCount++] = listener;
    }

    public void cancelEdit() {
        // The counter is bumped before ending the edit, so a caller that recorded
        // m_cancelEditCount before a call can tell that the edit was cancelled rather than
        // entered.
        ++m_cancelEditCount;

        endEdit(false /* bAccept */, false /* bArrayEntry */);
    }

    /**
     * Cancel Format Paint mode.
     */
    public void cancelFormatPaint() {
        m_formatPaintSrcRange = null;
    }

    public void editClear(short nWhat, short nCall) throws AccessDeniedException, DataConflictException, InvalidArgumentException, F1Exception {
        Selection selection = getSheetViewInfo().getSelection();
        // When none of the three low bits of nWhat is set, nothing is cleared directly: with a
        // nonempty selection the user is asked, and if the message box answers 4 the call repeats
        // with all three bits set; any bit above the low three throws InvalidArgumentException.
        if ((nWhat & 7) == 0) {
            // no clear flags given: ask before clearing everything
            Resources resources = Resources.getResources(getBook().getGroup(), getAdapter().getUILocale());
            if (selection.getAreaCount() != 0) {
                if (m_view.messageBox(resources.getString(1073741891), resources.getString(1073741892), (short) 12) == 4) {
                    editClear((short) 7, nCall);
                    return;
                }
            }
        } else if ((nWhat & ~7) != 0) {
            throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
        } else {
            // Only when nWhat is exactly 1 is bit 0x4000 added to nCall, and the lock check runs
            // once for the whole call before any area is cleared, so a locked cell stops the clear
            // before anything changes.
            if (nWhat == 1) {
                nCall |= 0x4000;
            }
            getAction().checkLocked(nCall);
            // Each area of the selection is cleared in turn with the same nWhat bits; a selection
            // without areas clears nothing.
            for (int nAreaNo = 0; nAreaNo < selection.getAreaCount(); ++nAreaNo) {
                getAction().clearRange(selection.getAreaConst(nAreaNo), false, (short) 0, nWhat, true);
            }
        }
    }

    /**
     * Ends an in-cell or edit-bar edit. The sheet and selection the edit was
     * started on are restored before the value is entered.
     */
    private void endSSEdit(boolean bAccept, boolean bArrayEntry) {
        // Without a running cell edit there is nothing to end; endEdit reaches this only when
        // m_curCellEditInfo is set.
        if (m_curCellEditInfo == null)
            return;

        assert m_activeEditor == m_curCellEditInfo.getCurCellEdit();

        m_view.invalidateSelection();
        // The full restore and commit happens only for this controller's own edit info; any other
        // info only loses its current editor in the else branch.
        if (m_curCellEditInfo == getCellEditInfo()) {
            // When the user moved to another sheet or changed the sheet selection while picking
            // references, the sheets of the edit's start are restored first; m_endEditBusy is set
            // around setSheet so eatSelectionChanged ignores the selection change that setSheet
            // causes.
            if (sheet() != null
                    && (sheet().getSheetNumber() != m_cellEditInfo.getSelectionState().m_currentSheet || !equals(getBookViewInfo().getSheetsSelected(),
                            m_cellEditInfo.getSelectionState().m_selectedSheets))) {
                getBookViewInfo().setSheetsSelected(m_cellEditInfo.getSelectionState().m_selectedSheets);

                m_cellEditInfo.getSelectionState().m_endEditBusy = true;

                m_view.setSheet(book().getSheet(m_cellEditInfo.getSelectionState().m_currentSheet));
                m_cellEditInfo.getSelectionState().m_endEditBusy = false;
            }
            // The selection is copied back silently, so the value goes into the cell where the
            // edit started and no selection change is reported while the edit is still running.
            getSheetViewInfo().getSelection().silentCopy(m_cellEditInfo.getSelectionState().m_selection, getBook().getNullCopyInfo());

            // checkEnterValue returns false when the edit must stay open, such as for a listener
            // veto, an entry error or a formula where formulas are not allowed; then none of the
            // teardown below runs and the editor keeps focus.
            if (checkEnterValue(bAccept, bArrayEntry)) {
                // Teardown runs in this order: the edit info leaves the view, editing mode ends,
                // the editor references are dropped, the in-cell editor is removed, focus goes
                // back to the view and the editors are marked for reload.
                m_curCellEditInfo = null;
                m_view.setEditInfo(null);
                m_cellEditInfo.setEditingMode(false);
                m_cellEditInfo.setCurCellEdit(null);
                m_activeEditor = null;
                deleteInCellEdit();
                m_view.requestFocus();
                invalidateEdit();
            }
        } else {
            setCurCellEdit(null);
            m_activeEditor = null;
        }
    }

    /**
     * In the EditBar SectionEditor case, the changes are handled in an
     * undoable manner. The sheet and selected sheets of the edit are restored
     * before the commands are set.
     */
    private void endSectionEdit(boolean bAccept) {
        // Flag tied to this controller and starting FALSE; it is set TRUE for the whole end of the
        // section edit and reset in the finally block, so a call made while it is TRUE returns at
        // once.
        InstanceLocal reentered = new InstanceLocal(this, Boolean.FALSE) {};

        // ignore reentrant calls while the section edit is being ended
        if (!isEditing() || reentered.get() == Boolean.TRUE) {
            return;
        }

        assert isEditingMatrixSection();
        assert m_view.getMatrixRangeView() != null;

        // Which section editor is active decides both the row flag given to setCommands and the
        // axis whose first section supplies the current commands text.
        final boolean bIsRowSection = m_activeEditor == m_rowSectionEditor;
        final CellAxis cellAxis = m_activeEditor == m_rowSectionEditor ? CellAxis.ROWS : CellAxis.COLUMNS;

        reentered.set(Boolean.TRUE);

        try {
            // The undo record is made before any change and fired only after the commands were
            // set; if an exception leaves it unfired, the inner finally discards it with die.
            UndoableEdit undoEdit = wantsUndoableEdit() ? UndoableEdit.getNonCellEdit(m_view, 1073741933, false) : null;
            try {
                // Commands are written only when the edit is accepted and the text differs,
                // ignoring case, from the unparsed commands of the section; a cancel or an
                // unchanged text still ends the edit below.
                if (bAccept
                        && !m_matrixSelectionState.m_selection.getMatrixRangeRange().getSectionSet(cellAxis).getSection(0).unparseCommands()
                                .equalsIgnoreCase(m_activeEditor.getText())) {
                    // As in endSSEdit, the sheets and selection of the edit's start are restored,
                    // with m_endEditBusy set so the sheet switch is not taken as a reference pick.
                    if (sheet() != null
                            && (sheet().getSheetNumber() != m_matrixSelectionState.m_currentSheet || !equals(getBookViewInfo().getSheetsSelected(),
                                    m_matrixSelectionState.m_selectedSheets))) {
                        getBookViewInfo().setSheetsSelected(m_matrixSelectionState.m_selectedSheets);
                        m_matrixSelectionState.m_endEditBusy = true;
                        m_view.setSheet(book().getSheet(m_matrixSelectionState.m_currentSheet));
                        m_matrixSelectionState.m_endEditBusy = false;
                    }
                    getSheetViewInfo().getSelection().silentCopy(m_matrixSelectionState.m_selection, getBook().getNullCopyInfo());

                    m_view.getMatrixRangeView().setCommands(bIsRowSection, m_activeEditor.getText());
                }
                if (undoEdit != null) {
                    fireUndoableEdit(undoEdit);
                    undoEdit = null;
                }
            } finally {
                if (undoEdit != null) {
                    undoEdit.die();
                }
            }
            // These steps run only when setCommands did not throw; on an exception the catch block
            // keeps m_activeEditor and gives focus back to it, so the section edit stays open for
            // correction.
            m_activeEditor = null;
            m_view.requestFocus();
            invalidateEdit();
        } // end of try
        catch (Throwable e) {
            assert logException(e);
            // An OutOfMemoryError is shown as an F1Exception with code 3 rather than as the raw
            // error.
            if (e instanceof OutOfMemoryError) {
                e = new F1Exception((short) 3);
            }
            m_view.showError(e);
            assert actrace("calling edit.requestFocus()");
            m_activeEditor.requestFocus();
        } // end of catch
        finally {
            reentered.set(Boolean.FALSE);
        } // end of finally
    }

    public boolean endEdit(boolean bAccept, boolean bArrayEntry) {
        // A textbox edit is ended first; then exactly one of a cell edit or a section edit is
        // ended, and the result is true only when no editor is left, which Tab, Enter and F9 use
        // to decide whether to go on.
        endEditTextbox(bAccept);
        if (m_curCellEditInfo == null) {
            if (isEditingMatrixSection()) {
                endSectionEdit(bAccept);
            }
        } else {
            endSSEdit(bAccept, bArrayEntry);
        }
        return m_activeEditor == null;
    }

    @Override
    public boolean focusGained(Component comp) {
        boolean bFlag = true;
        // Only when the tab controller does not take the focus event: a text area during an edit
        // becomes the current cell editor, a text area outside an edit passes focus to the view
        // unless it belongs to an edited textbox, and any other component pulls focus back to the
        // active editor.
        if (!super.focusGained(comp)) {
            // A text area that gets focus outside an edit hands the focus back to the view, but
            // for the text area of an edited textbox.
            if (comp instanceof TextArea) {
                if (isEditing()) {
                    activateEditor((TextArea) comp);
                } else if (!isEditTextbox(comp)) {
                    m_view.requestFocus();
                }
            } else {
                updateEditorFocus();
            }
        }
        // Returns true in every case, including when the tab controller did not handle the event.
        return bFlag;
    }

    /**
     * Return this Controller's Action object.
     * 
     * @return An Action object.
     */
    public Action getAction() {
        // Lazy creation: the first call builds the Action with this controller and stores it in
        // m_action; later calls return the same object.
        Action action;
        if (m_action != null) {
            action = m_action;
        } else {
            action = new Action(this);
            m_action = action;
        }
        return action;
    }

    /**
     * Get the BookImpl associated with this Controller.
     * 
     * @return BookImpl object.
     */
    public BookImpl getBook() {
        return m_view.getBook();
    }

    @Override
    public Group getGroup() {
        return m_view.getGroup();
    }

    /**
     * Return the BookViewInfo object of the associated Controller. This object
     * is used to keep track of View properties in respect to their associated
     * BookImpls.
     * 
     * @return BookViewInfo object.
     */
    public BookViewInfo getBookViewInfo() {
        return m_view.getBookViewInfo();
    }

    /**
     * Return a reference to the current in-cell edit control.
     * 
     * @return The current in-cell edit control if any.
     */
    public TextArea getCurCellEdit() {
        // Only valid during a cell edit; a section edit sets m_activeEditor but leaves
        // m_curCellEditInfo null, so it fails these asserts.
        assert isEditing();
        assert m_curCellEditInfo != null;
        return m_curCellEditInfo.getCurCellEdit();
    }

    public EditBarController createEditBarController() {
        return new EditBarController(getSSView().m_editBar);
    }

    /**
     * Create a user drawing controller object for the current view.
     * 
     * @return A com.f1j.drawing.Controller object for the current view.
     */
    public com.f1j.drawing.Controller createDrawingController() {
        return new com.f1j.drawing.Controller(this, getSSView().getDrawingView());
    }

    public com.f1j.ss.matrix.Controller createMatrixRangeController() {
        return new com.f1j.ss.matrix.Controller(this, getSSView().getMatrixRangeView());
    }

    public com.f1j.ss.pivot.Controller createPivotRangeController() {
        return new com.f1j.ss.pivot.Controller(this, getSSView().getPivotRangeView());
    }

    com.f1j.ss.report.Controller createReportRangeController() {
        return new com.f1j.ss.report.Controller(this, getSSView().getReportRangeView());
    }

    /**
     * Return the Selection object of the associated Controller. This object
     * captures the Selection state of the View.
     * 
     * @return Selection object.
     */
    public Selection getSelection() {
        return getSheetViewInfo().getSelection();
    }

    /**
     * Return the current Sheet object.
     * 
     * @return Sheet object.
     */
    public SheetImpl getSheet() {
        return m_view.getSheet();
    }

    /**
     * Return the SheetViewInfo object of the associated Controller. This object
     * is used to keep track of View properties in respect to their associated
     * Sheets.
     * 
     * @return SheetViewInfo object.
     */
    public SheetViewInfo getSheetViewInfo() {
        return m_view.getSheetViewInfo();
    }

    /**
     * Return the selected sheet range.
     * 
     * @param range
     *            Two-element array in which the beginning and ending sheets of
     *            the range are filled in.
     * 
     * @throws F1Exception
     *             if other than one range selected.
     */
    public void getSingleSheetSelection(int[] range) throws F1Exception {
        // Fails through throwF1Exception with code 35 unless the selected sheets form one run
        // without gaps; with five sheets and sheets 2 and 3 selected, i stops at 2, j grows to 3,
        // k finds nothing in 4, and range becomes 2 and 3; with sheets 1 and 3 selected, k finds 3
        // and the call fails.
        int i = 0;
        int nSheets = book().getSheetCount();
        BookViewInfo viewInfo = getBookViewInfo();
        // A book with no selected sheet fails here once i reaches the sheet count.
        while (!viewInfo.isSheetSelected(i)) {
            if (++i == nSheets)
                throwF1Exception((short) 35);
        }
        int j = i;
        while ((j + 1) < nSheets && viewInfo.isSheetSelected(j + 1))
            ++j;
        int k = j + 1;
        while (k < nSheets) {
            if (viewInfo.isSheetSelected(k))
                throwF1Exception((short) 35);
            ++k;
        }
        range[0] = i;
        range[1] = j;
    }

    /**
     * Return SSView associated with this Controller.
     * 
     * @return View object.
     */
    public View getSSView() {
        return m_view;
    }

    /**
     * Marks the edit state as needing an update.
     */
    public void init() {
        // Called by the constructor; unlike invalidateEdit it does not ask the view for a GUI
        // update.
        m_editInvalid = true;
    }

    public void invalidateEdit() {
        // The flag is read by checkEdit, and the view is asked to update later instead of the
        // editors being reloaded here at once.
        m_editInvalid = true;
        m_view.updateGUILater();
    }

    /**
     * Determine whether the user is currently in edit or select mode. Return
     * true if in edit mode, false if in select mode.
     * 
     * @return Boolean.
     */
    public boolean isEditing() {
        return m_activeEditor != null;
    }

    public boolean isEditingMatrixSection() {
        // True only while editing and the active editor is one of the two section editors; a cell
        // edit in the edit bar or in the cell gives false.
        return isEditing() && (m_activeEditor == m_rowSectionEditor || m_activeEditor == m_columnSectionEditor);
    }

    /**
     * @return true if in format paint mode.
     */
    public boolean isFormatPaintMode() {
        return m_formatPaintSrcRange != null;
    }

    public boolean isSelectedSheetProtected() {
        // Only selected sheets count; with no sheet selected the answer is false.
        for (int i = 0; i < book().getSheetCount(); ++i)
            if (getBookViewInfo().isSheetSelected(i) && book().getSheet(i).isProtected())
                return true;
        return false;
    }

    public boolean isAllowedSheetAction(int nAction) {
        // True only when every selected sheet allows nAction; with no sheet selected nothing can
        // deny it and the answer is true.
        for (int i = 0; i < book().getSheetCount(); ++i)
            if (getBookViewInfo().isSheetSelected(i) && !book().getSheet(i).isAllowed(nAction))
                return false;
        return true;
    }

    @Override
    public boolean keyPressed(Component comp, int keyCode) {

        // The tab controller sees each key first; a key it handles is not processed here, and
        // while a textbox is being edited the key is left unhandled so the textbox gets it.
        boolean bFlag = super.keyPressed(comp, keyCode);
        if (!bFlag) {
            if (isEditTextbox()) {
                return false;
            }
            // Painter of the active pane, used below only for its row list when Page Up or Page
            // Down moves the active cell after scrolling.
            Painter painter = m_view.getPainter(m_view.getActivePane(), 127);
            boolean bAlt = isAltDown();
            try {
                if (bAlt) {
                    // Alt+Enter inserts a line break
                    if (keyCode == 10) {
                        bFlag = true;
                        if (isEditing()) {
                            m_activeEditor.replaceSelection("\n");
                        }
                    }
                } else {
                    Sheet sheet = sheet();
                    boolean bIsEmpty = getSheetViewInfo().getSelection().isEmptySelection();
                    boolean bAreas = getSheetViewInfo().getSelection().getAreaCount() > 0;
                    boolean bAllowSelections = getSheetViewInfo().isAllowSelections();
                    boolean bAllowCellTextDlg = getSheetViewInfo().isAllowCellTextDlg();
                    boolean bCtrl = isControlDown();
                    // The Control and Shift flags only count when the selection has areas; both
                    // together make Enter or Tab an array entry, which skips auto fill and leaves
                    // the active cell where it is.
                    boolean bExtendSelect = bAreas && bCtrl;
                    boolean bShift = isShiftDown();
                    boolean bAddSelect = bAreas && bShift;
                    boolean bLock = isScrollLock();
                    boolean bAddExtendSelect = bAddSelect & bExtendSelect;
                    boolean bNoMod = !bAlt && !bCtrl && !bShift;

                    keys: switch (keyCode) {
                        case 9: { // Tab
                            if (!bCtrl) {
                                bFlag = true;

                                // The cancel count is saved before ending the edit; if a listener
                                // or a dialog cancels during endEdit, the count differs afterwards
                                // and the active cell does not advance.
                                int iEditCancelCount = m_cancelEditCount;

                                // no auto fill when entering an array formula
                                if (!bAddExtendSelect) {
                                    saveStateForAutoFill();
                                }
                                // With tabs not allowed the edit is not ended and the key is
                                // reported unhandled, but the auto fill state was already saved
                                // and is still checked below.
                                if (getSheetViewInfo().isAllowTabs()) {
                                    if (endEdit(true /* bAccept */, bAddExtendSelect/* bArrayEntry */) && !bAddExtendSelect && bAreas
                                            && bAllowSelections && m_cancelEditCount == iEditCancelCount) {
                                        // Tab moves across, Shift with areas moves back, and the
                                        // moved-to cell becomes a new selection.
                                        advanceActiveCell(true /* bAcross */, bAddSelect /* bBackward */, true /* bSelectNew */);
                                    }
                                } else {
                                    bFlag = false;
                                }
                                if (!bAddExtendSelect) {
                                    checkForAutoFill();
                                }
                            }
                            break;
                        }

                        case 10: { // Enter
                            bFlag = true;
                            // A pending paste wins over ending an edit: Enter pastes inside its
                            // own undo record and stops there, without touching any running edit.
                            if (getAction().canEditPaste()) {
                                UndoableEdit undoEdit = wantsUndoableEdit() ? UndoableEdit.getSheetEdit(m_view, 1073741936) : null;
                                getAction().editPaste(true);
                                fireUndoableEdit(undoEdit);
                                break;
                            }
                            int iEditCancelCount = m_cancelEditCount;

                            // no auto fill when entering an array formula
                            if (!bAddExtendSelect) {
                                saveStateForAutoFill();
                            }
                            // Read before endEdit, which resets m_activeEditor; Enter in a section
                            // edit ends it but does not move the active cell.
                            boolean matrixSectionEdit = isEditingMatrixSection();
                            if (endEdit(true /* bAccept */, bAddExtendSelect/* bArrayEntry */) && !bAddExtendSelect && bAreas && bAllowSelections
                                    && m_cancelEditCount == iEditCancelCount && !matrixSectionEdit) {
                                advanceActiveCell(false /* bAcross */, bAddSelect /* bBackward */, false /* bSelectNew */);
                            }
                            if (!bAddExtendSelect) {
                                checkForAutoFill();
                            }
                            break;
                        }

                        case 27: // Escape
                            if (bNoMod) {
                                bFlag = true;
                                // Escape first drops a pending cut or copy; only without one does
                                // it leave format paint mode and discard a running edit.
                                if (getAction().isCutOrCopyMode()) {
                                    getAction().cancelClipboard();
                                } else {
                                    cancelFormatPaint();
                                    if (m_activeEditor != null) {
                                        endEdit(false /* bAccept */, false/* bArrayEntry */);
                                    }
                                }
                            }
                            break;

                        case 113: // F2
                            if (bNoMod) {
                                bFlag = true;
                                // With no edit running, F2 starts one and goes on to the dialog
                                // only if the entry holds a line break and the dialog is allowed;
                                // because && binds before ||, with an edit already running the
                                // dialog opens whenever it is allowed, using the running edit's
                                // text.
                                if (!isEditing() && ((!bAreas && !bIsEmpty && isCurSheetProtected()) || !startCellEdit(false, true, false, 0, null)
                                        || m_cellEditInfo.getCurCellEdit().indexOf('\n') < 0) || !bAllowCellTextDlg) {
                                    break;
                                }

                                // multi-line text is edited in a dialog until it is accepted or canceled
                                do {
                                    // The dialog opens with the edit's text and selection; after
                                    // Cancel the edit is cancelled, otherwise the text replaces
                                    // the edit's content and endEdit is tried, and the dialog
                                    // opens again with that text while endEdit keeps the edit
                                    // open.
                                    String sEnter = getAdapter().editText(
                                            Resources.getResources(getBook().getGroup(), getAdapter().getUILocale()).getString(1073741895),
                                            m_cellEditInfo.getCurCellEdit().getText(), 6 /* Multi line */, 50 /* Columns */,
                                            m_cellEditInfo.getCurCellEdit().getSelectionStart(), m_cellEditInfo.getCurCellEdit().getSelectionEnd());

                                    if (sEnter == null /* cancel */) {
                                        cancelEdit();
                                        break;
                                    }
                                    m_cellEditInfo.getCurCellEdit().setCheckedText(sEnter);
                                } while (!endEdit(true /* bAccept */, false/* bArrayEntry */));
                            }
                            break;

                        case 114: // F3
                            if (bNoMod && getBookViewInfo().isAllowDesigner()) {
                                bFlag = true;
                                designer(!isControlDown());
                            }
                            break;

                        case 115: // F4
                            if (bNoMod) {
                                bFlag = true;
                                // F4 acts only during a cell edit of a formula; in any other state
                                // the key is still consumed.
                                if (m_curCellEditInfo != null && m_curCellEditInfo.isEditingFormula()) {
                                    changeAbsRel();
                                }
                            }
                            break;

                        case 117: // F6
                            if (!bExtendSelect) {
                                bFlag = true;
                                // With frozen panes the key is consumed without moving. Otherwise
                                // the cycle skips hidden panes: forward from pane 0 with pane 2
                                // hidden lands on pane 3; when no other pane is visible the loop
                                // comes back to the start and nothing changes.
                                if (!getSheetViewInfo().isFrozenPanes()) {
                                    int paneBegin = m_view.getActivePane();
                                    int paneNext = paneBegin;
                                    do {
                                        if (bAddSelect) {
                                            paneNext = s_paneCycleBackward[paneNext];
                                        } else {
                                            paneNext = s_paneCycleForward[paneNext];
                                        }
                                    } while (paneNext != paneBegin && !m_view.isVisiblePane(paneNext));
                                    if (paneNext != paneBegin) {
                                        m_view.setActivePane(paneNext, true);
                                    }
                                }
                            }
                            break;

                        case 118: // F7
                            break;

                        case 120: // F9
                            bFlag = true;
                            // The book is recalculated only after the edit ended with its value
                            // entered; Ctrl+Shift+F9 also forces a full recalculation first.
                            if (endEdit(true, false)) {
                                if (isControlDown() && isShiftDown()) {
                                    book().forceRecalc();
                                }
                                book().recalc();
                            }
                            break;

                        case 123: // F12
                            if (bNoMod) {
                                // The block runs only with assertions on, setting the result to
                                // true and checking all formulas; with assertions off the key
                                // keeps its previous unhandled result.
                                IndirectValue result = new IndirectValue(Boolean.valueOf(bFlag));
                                assert new Debug.AssertBlock() {
                                    @Override
                                    protected void run() {
                                        result.set(true);
                                        ((com.f1j.calc.CalcEngine) book().getCalcEngine()).checkFormulas();
                                    }
                                }.result();
                                bFlag = ((Boolean) result.get()).booleanValue();
                            }
                            break;

                        case 127: // Delete
                            // Delete acts only outside an edit and when deletion is allowed and
                            // areas exist; passing nonzero flags to editClear skips the
                            // confirmation question it asks for zero flags.
                            if (m_activeEditor == null && bNoMod) {
                                bFlag = true;
                                if (getSheetViewInfo().isAllowDelete() && bAreas) {
                                    m_view.showActiveCell();
                                    UndoableEdit undoEdit = null;
                                    if (wantsUndoableEdit()) {
                                        undoEdit = UndoableEdit.getRegionEdit(m_view, 1073741928);
                                    }
                                    editClear((short) 6, (short) 15);
                                    if (undoEdit != null) {
                                        fireUndoableEdit(undoEdit);
                                    }
                                }
                            }
                            break;

                        default: {
                            // Shift moves from the extent of the selection, other keys from the
                            // active cell; the arrow cases below move this copy in place through
                            // getNextEdge.
                            TCell anchor = new TCell(bAddSelect ? getSheetViewInfo().getSelection().m_extent : getSheetViewInfo().getSelection()
                                    .getActiveCellConst());
                            // Navigation is blocked while a section edit runs, and during a cell
                            // edit whose arrows do not leave edit mode (one started with F2), so
                            // arrow keys then stay in the text area.
                            if (!bAllowSelections || isEditingMatrixSection()
                                    || m_curCellEditInfo != null && !m_curCellEditInfo.m_bArrowsExitEditMode) {
                                break;
                            }
                            bFlag = true;
                            switch (keyCode) {
                                case 33: // Page Up
                                case 34: { // Page Down
                                    // Ctrl+Page Up or Page Down moves to the nearest sheet before
                                    // or after the current one whose hidden state is 0; when none
                                    // exists the sheet stays and the view beeps.
                                    if (bExtendSelect) {
                                        // Ctrl+PgUp/PgDn switch to the previous/next visible sheet
                                        int curSheetNr = sheet().getSheetNumber();
                                        int nextSheetNr = curSheetNr;
                                        if (keyCode == 33) {
                                            for (int i = curSheetNr - 1; i >= 0; --i) {
                                                if (book().getSheet(i).getHiddenState() == 0) {
                                                    nextSheetNr = i;
                                                    break;
                                                }
                                            }
                                        } else {
                                            for (int i = curSheetNr + 1; i < book().getSheetCount(); ++i) {
                                                if (book().getSheet(i).getHiddenState() == 0) {
                                                    nextSheetNr = i;
                                                    break;
                                                }
                                            }
                                        }
                                        if (nextSheetNr != sheet().getSheetNumber()) {
                                            m_view.setSheet(book().getSheet(nextSheetNr));
                                        } else {
                                            beep();
                                        }
                                        break keys;
                                    }
                                    RCList rowList = painter.m_rowList;
                                    boolean up = keyCode == 33;
                                    int anchorRow = rowList.getFirstRC();
                                    // After scrolling a page the active cell moves to the new
                                    // first row, unless Scroll Lock is on; when the first row did
                                    // not change, Page Up goes to the first and Page Down to the
                                    // last row shown.
                                    scroll(!bExtendSelect, up ? 3 : 2, 0, true);
                                    if (!bLock) {
                                        int row2 = rowList.getFirstRC();
                                        if (anchorRow == row2) {
                                            row2 = up ? rowList.getFirstRC() : rowList.getLastRC();
                                        }
                                        if (bExtendSelect) {
                                            moveActiveCellAbsolute(anchor.getRow(), row2, bAddSelect, false/* bQuiet */, false);
                                        } else {
                                            moveActiveCellAbsolute(row2, anchor.getCol(), bAddSelect, false/* bQuiet */, false);
                                        }
                                    }
                                    break keys;
                                }

                                case 35: // End
                                    // Ctrl+End goes to the last cell of the sheet's active range;
                                    // End goes to the last used column of the anchor's row, or
                                    // column 0 when the row has none and the lookup gives a
                                    // negative value.
                                    if (bCtrl) {
                                        RangeRef usedRange = sheet.getActiveRange();
                                        moveActiveCellAbsolute(usedRange.getRow2(), usedRange.getCol2(), bAddSelect, false/* bQuiet */,
                                                true /* bSnapToVisible */);
                                    } else {
                                        int iLastColNr = sheet.getLastColForRow(anchor.getRow());
                                        moveActiveCellAbsolute(anchor.getRow(), iLastColNr < 0 ? 0 : iLastColNr, bAddSelect, false/* bQuiet */,
                                                true /* bSnapToVisible */);
                                    }
                                    break;

                                case 36: { // Home
                                    SheetViewInfo viewInfo = getSheetViewInfo();
                                    // Ctrl+Home goes to the top row, or the first row below frozen
                                    // panes; Home keeps the anchor's row. Both go to column 0 or
                                    // to the frozen column.
                                    int iRow2 = bExtendSelect ? viewInfo.isFrozenPanes() ? viewInfo.getFrozenRow() : 0 : anchor.getRow();
                                    int iCol2 = viewInfo.isFrozenPanes() ? viewInfo.getFrozenCol() : 0;
                                    moveActiveCellAbsolute(iRow2, iCol2, bAddSelect, false/* bQuiet */, false);
                                    break keys;
                                }

                                case 37: // Left
                                    // Each arrow key follows the same order: unhandled when arrows
                                    // are not allowed, a one-line scroll with Scroll Lock, a jump
                                    // to the next data edge with Control, and a one-cell move
                                    // otherwise.
                                    if (!getSheetViewInfo().isAllowArrows()) {
                                        bFlag = false;
                                    } else if (bLock) {
                                        scroll(false, 1, 0, true);
                                    } else if (bExtendSelect) {
                                        ((SheetImpl) sheet).getNextEdge((short) 0 /* left */, anchor);
                                        moveActiveCellAbsolute(anchor.getRow(), anchor.getCol(), bAddSelect, false, false);
                                    } else {
                                        moveActiveCellRelative(0, -1/* iColDelta */, bAddSelect);
                                    }
                                    break keys;

                                case 38: // Up
                                    if (!getSheetViewInfo().isAllowArrows()) {
                                        bFlag = false;
                                    } else if (bLock) {
                                        scroll(true, 1, 0, true);
                                    } else if (bExtendSelect) {
                                        ((SheetImpl) sheet).getNextEdge((short) 2 /* top */, anchor);
                                        moveActiveCellAbsolute(anchor.getRow(), anchor.getCol(), bAddSelect, false, false);
                                    } else {
                                        moveActiveCellRelative(-1/* iRowDelta */, 0, bAddSelect);
                                    }
                                    break keys;

                                case 39: // Right
                                    if (!getSheetViewInfo().isAllowArrows()) {
                                        bFlag = false;
                                    } else if (bLock) {
                                        scroll(false, 0, 0, true);
                                    } else if (bExtendSelect) {
                                        ((SheetImpl) sheet).getNextEdge((short) 1 /* right */, anchor);
                                        moveActiveCellAbsolute(anchor.getRow(), anchor.getCol(), bAddSelect, false, false);
                                    } else {
                                        moveActiveCellRelative(0, 1/* iColDelta */, bAddSelect);
                                    }
                                    break keys;

                                case 40: // Down
                                    if (!getSheetViewInfo().isAllowArrows()) {
                                        bFlag = false;
                                    } else if (bLock) {
                                        scroll(true, 0, 0, true);
                                    } else if (bExtendSelect) {
                                        ((SheetImpl) sheet).getNextEdge((short) 3 /* down */, anchor);
                                        moveActiveCellAbsolute(anchor.getRow(), anchor.getCol(), bAddSelect, false, false);
                                    } else {
                                        moveActiveCellRelative(1/* iRowDelta */, 0, bAddSelect);
                                    }
                                    break keys;

                                default:
                                    break;
                            } // end default switch
                            // Keys that leave the inner switch with a plain break, End among them,
                            // end here and are reported unhandled.
                            bFlag = false;
                            break;
                        }
                    } // end big switch
                } // end else-of-alt
            } // end try
            catch (F1Exception e) {
                // An F1Exception from any key action is shown in the view, and the key's handled
                // flag keeps whatever value it had reached.
                m_view.showError(e);
            }
        }
        return bFlag;
    }

    @Override
    public boolean keyTyped(Component comp, char ch) {
        boolean bFlag = super.keyTyped(comp, ch);
        if (bFlag == true) {
            // already handled by super.keyTyped
        } else if (isEditTextbox()) {
            bFlag = false;
        } else {
            WeightTable weightTable = WeightTable.getWeightTable(getBook().getGroup());
            if (isEditing() && m_activeEditor == m_cellEditInfo.getCurCellEdit()) {
                // In percent mode the edit text ends with the '%' appended by startCellEdit;
                // typing '%' with the caret just before it moves the caret past it, so "12%" with
                // the caret at 2 moves it to 3 instead of giving "12%%".
                if (m_cellEditInfo.getCurCellEdit().isFocus() && m_cellEditInfo.m_bPercentMode && ch == '%') {
                    int startPos = m_cellEditInfo.getCurCellEdit().getSelectionStart();
                    String sEditBuf = m_cellEditInfo.getCurCellEdit().getText();
                    if (startPos >= 0 && startPos == m_cellEditInfo.getCurCellEdit().getSelectionEnd() && startPos == (sEditBuf.length() - 1)
                            && sEditBuf.charAt(startPos) == '%') {
                        m_cellEditInfo.getCurCellEdit().setCaretPosition(startPos + 1);
                        bFlag = true;
                    }
                }

                if (bFlag == false) {
                    // Any other character from space upward replaces the edit's selection, but
                    // only while the adapter has focus; control characters are left unhandled.
                    if (getAdapter().isFocus() && ch >= ' ') {
                        m_cellEditInfo.getCurCellEdit().replaceSelection(String.valueOf(ch));
                        bFlag = true;
                    }
                }
            } // end else-of-isediting

            else if (!isEditing()
                    && ((isControlDown() == isAltDown()) || (StringParser.isCellChar(ch) && !weightTable.isLetterOrDigit(weightTable.getParseWeight(ch))))) {
                if ((ch == '\b') || (StringParser.isCellChar(ch))) {
                    String sFirstEdit = (ch == '\b') ? "" : (new Character(ch)).toString();
                    if (startCellEdit(true, true, true, (int) ch, sFirstEdit) && getCellEditInfo().getCurCellEdit() != null) {
                        m_cellEditInfo.getCurCellEdit().setCaretPosition(sFirstEdit.length());
                        bFlag = true;
                    }
                }
            }
        } // end else-of-(bFlag == true)
        return bFlag;
    }

    public boolean isEditTextbox() {
        // True while the view's edit info belongs to something other than a cell edit, which
        // textbox editing uses; keyPressed and keyTyped then leave keys to the textbox.
        return m_view.getEditInfo() != null && !m_view.getEditInfo().isCellEdit();
    }

    @Override
    public boolean mouseDown(Component comp, int x, int y) {
        boolean eaten = super.mouseDown(comp, x, y);
        if (!eaten) {
            if (comp instanceof TextArea) {
                // A click on a section editor first ends the current edit with acceptance and
                // starts the section edit only when that ending succeeded; a click on the editor
                // already active changes nothing.
                if (comp == m_rowSectionEditor) {
                    if (m_activeEditor != m_rowSectionEditor && endEdit(true, false)) {
                        startSectionEdit(m_rowSectionEditor);
                    }
                } else if (comp == m_columnSectionEditor) {
                    if (m_activeEditor != m_columnSectionEditor && endEdit(true, false)) {
                        startSectionEdit(m_columnSectionEditor);
                    }
                } else {

                    // a click in the cell text area starts a cell edit if
                    // none is in progress, ending a section edit first.

                    if ((m_curCellEditInfo == null)) {
                        // A click in the cell text area with no cell edit running ends a section
                        // edit first, then starts a cell edit loaded with the active cell's entry;
                        // the event is reported handled in every case.
                        if (isEditingMatrixSection()) {
                            endEdit(true, false);
                        }

                        if (!isEditing()) {
                            startCellEdit(false, false, false, 0, null /* auto-calculated initial text */);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reset on every pick and set only when the move mouser is chosen, so isDraggingCells tells
     * whether the current press moves cells.
     */
    private boolean m_bIsDragging = false;

    @Override
    protected boolean pickMouser(com.f1j.mvc.Mouser[] mousers) {
        boolean bHit;
        // Order of choice: the scroll mouser, then the tab controller's mousers, then cell mousers
        // for a press inside a pane's painter rectangle, but only when the view is active or its
        // selections are shown in mode 1.
        m_bIsDragging = false;
        if (m_scrollMouser.hit()) {
            bHit = true;
            mousers[0] = m_scrollMouser;
        } else if ((bHit = super.pickMouser(mousers))) {
            // the tab controller picked a mouser
        } else {
            int mouseX = getAdapter().getMouseX();
            int mouseY = getAdapter().getMouseY();
            if (m_view.isActive() || (m_view.getSheetViewInfo().getShowSelections() == 1)) {
                int pane = m_view.getPane(mouseX, mouseY);
                if (pane < 0 || !painter(pane, 127).m_rect.ptInRect(mouseX, mouseY)) {
                    bHit = false;
                } else {
                    // The view the book is currently reporting to; if that other view is editing a
                    // formula in its own cell edit, a press here may select cells so a reference
                    // to this view can be picked into that formula.
                    View bookListener = (View) book().m_cache.getCurrentBookListener();
                    Controller viewController = bookListener == null ? null : (Controller) bookListener.getController();

                    if (!getSheetViewInfo().isAllowSelections()) {
                        bHit = false;
                    } else if (m_view.isChartSheet()) {
                        bHit = false;
                    } else if (m_modalHook != null && m_modalHook.isActive()) {
                        bHit = true;
                        if (m_alternateSelectMouser.hit()) {
                            mousers[0] = m_alternateSelectMouser;
                        }
                    } else if (m_view.m_bShowSelections) {
                        bHit = true;
                        boolean allowResize = getSheetViewInfo().isAllowResize();
                        // Handles are tried from most specific to least: outline, column width and
                        // row height (each needing resize and its sheet action), fill and move (on
                        // no protected selected sheet), hyperlink, and finally plain selection.
                        if (allowResize && isAllowedSheetAction(1073741824) && m_outlineMouser.hit()) {
                            mousers[0] = m_outlineMouser;
                        } else if (allowResize && isAllowedSheetAction(8) && m_colWidthMouser.hit()) {
                            mousers[0] = m_colWidthMouser;
                        } else if (allowResize && isAllowedSheetAction(16) && m_rowHeightMouser.hit()) {
                            mousers[0] = m_rowHeightMouser;
                        } else if (!isSelectedSheetProtected() && m_fillMouser.hit()) {
                            mousers[0] = m_fillMouser;
                        } else if (!isSelectedSheetProtected() && m_moveMouser.hit()) {
                            mousers[0] = m_moveMouser;
                            m_bIsDragging = true;
                        } else if (m_hyperlinkMouser.hit()) {
                            mousers[0] = m_hyperlinkMouser;
                        } else if (m_selectMouser.hit()) {
                            mousers[0] = m_selectMouser;
                        } else
                            bHit = false;
                    } else if (viewController == null || !bookListener.isActive() || viewController.m_curCellEditInfo != viewController.getCellEditInfo()
                            || !viewController.m_curCellEditInfo.isEditingFormula())
                        bHit = false;
                    else if (m_selectMouser.hit()) {
                        bHit = true;
                        mousers[0] = m_selectMouser;
                    } else
                        bHit = false;

                    // Every press not claimed above, including those on chart sheets or where
                    // selections are not allowed, is offered to the clicker mouser as a last
                    // choice.
                    if (!bHit) {
                        bHit = true;
                        if (m_clickerMouser.hit()) {
                            mousers[0] = m_clickerMouser;
                        } else
                            bHit = false;
                    }
                }
            }
        }
        return bHit;
    }

    @Override
    protected com.f1j.mvc.Mouser createTabMouser() {
        return new TabMouser(this);
    }

    @Override
    protected com.f1j.mvc.Mouser createNewTabMouser() {
        return new NewTabMouser(this);
    }

    /*
     * Accumulated mouse wheel rotation.
     */
    private int m_iWheelRotation = 0;

    private int m_iOneLine = 0;

    /**
     * Scrolls by whole lines for the accumulated mouse wheel rotation; the
     * remainder is kept for the next call.
     */
    @Override
    public void scrollWheel(int iWheelRotation, int iTotalScrollAmount, int iScrollLines) {
        int iIncrement = 0;
        m_iWheelRotation += iWheelRotation;
        m_iOneLine = iTotalScrollAmount / iScrollLines;

        int iActivePane = m_view.getBestAutoScrollPane();

        if (m_iWheelRotation <= -m_iOneLine) {
            m_iWheelRotation = -m_iWheelRotation;
            while (m_iWheelRotation >= m_iOneLine) {
                m_iWheelRotation -= m_iOneLine;
                ++iIncrement;
            }
            m_iWheelRotation = -m_iWheelRotation;
            // The leftover keeps the sign of the rotation, so small turns in one direction add up
            // until they make a full line.
            m_view.scroll(true, (iActivePane & 1) == 0, 0, 0, true, iIncrement);
        } else if (m_iWheelRotation >= m_iOneLine) {
            while (m_iWheelRotation >= m_iOneLine) {
                m_iWheelRotation -= m_iOneLine;
                ++iIncrement;
            }
            m_view.scroll(true, (iActivePane & 1) == 0, 1, 0, true, iIncrement);
        }
    }

    public void removeControllerListener(ControllerListener listener) {
        int i;
        int n = 0;
        // Compacts the array in place and removes every entry equal to listener, so a listener
        // added twice goes away in one call; the array does not shrink.
        for (i = 0; i < listenerCount; ++i) {
            if (listeners[i] != listener) {
                listeners[n++] = listeners[i];
            }
        }
        listenerCount = n;
    }

    private void activateEditor(TextArea comp) {
        // During a section edit the section editor keeps the edit, so focus on a cell text area
        // does not switch editors.
        if (!isEditingMatrixSection()) {
            setCurCellEdit(comp);
        }
    }

    public void setCurCellEdit(TextArea comp) {
        // m_activeEditor follows only when the edit info takes the change; passing null detaches
        // the editor, as checkEnterValue does before it enters the value.
        if (getCellEditInfo().setCurrentEditor(comp)) {
            m_activeEditor = getCellEditInfo().getCurCellEdit();
            updateEditorFocus();
        }
    }

    /**
     * Start editing the active cell.
     * 
     * @param bStartTyping
     *            true if the edit starts by typing, replacing the cell content
     * @param bPreferCellEditor
     *            true to prefer the in-cell editor over the edit bar
     * @param bArrowsExitEditMode
     *            true if arrow keys end the edit
     * @param nChar
     *            the typed character, or 0
     * @param sFirstEdit
     *            initial text, or null to use the cell's entry
     * @return true if a cell edit is in progress
     */
    boolean startCellEdit(boolean bStartTyping, boolean bPreferCellEditor, boolean bArrowsExitEditMode, int nChar, String sFirstEdit) {
        // Must run under the view's lock; it returns true when a cell edit is running afterwards,
        // including one that was already running when the call was made.
        assert m_view.hasLock();

        getAction().cancelClipboard(); // Cancel current cut or copy
                                       // operation.
        boolean bAppend = !bStartTyping && sFirstEdit != null;

        if (m_curCellEditInfo == null) {
            // A locked active cell, or an empty selection on a protected sheet, stops the edit;
            // the error is shown only when allowed, and m_startEditBusy keeps a reentering call
            // from showing it twice.
            if (isCurCellLocked() || (m_view.getSelection().isEmptySelection() && isCurSheetProtected())) {
                if (!m_startEditBusy) {
                    m_startEditBusy = true;
                    if (getSheetViewInfo().isAllowLockedCellsErrMsg()) {
                        m_view.showError(new AccessDeniedException(AccessDeniedException.eLockedCells));
                    }
                    m_startEditBusy = false;
                }
                return false;
            }
            try {
                int iActiveCol = m_view.getActiveCol();
                int iActiveRow = m_view.getActiveRow();
                // The sheet is also asked to check the single active cell with code 8, and any
                // F1Exception is shown once and stops the edit.
                sheet().checkLocked(iActiveRow, iActiveCol, iActiveRow, iActiveCol, (short) 8);
            } catch (F1Exception ex) {
                if (!m_startEditBusy) {
                    m_startEditBusy = true;
                    m_view.showError(ex);
                    m_startEditBusy = false;
                }

                return false;
            }

            if (m_view.isChartSheet() || !m_view.getSelection().isShowableSelection()) {
                return false;
            }
            TextArea curCellEdit = null;
            getCellEditInfo().m_bArrowsExitEditMode = bArrowsExitEditMode;

            // Needs an edit bar editor or permission for in-cell editing; without either,
            // curCellEdit stays null and the view beeps below.
            if (m_cellEditInfo.m_edit != null || getSheetViewInfo().checkAllowInCellEditing()) {
                m_view.showActiveCellWithoutException();

                m_cellEditInfo.setDataDefaults(sheet().getBook().getDefaultFont());
                // Without typed or given text the edit starts from the cell's entry; for an array
                // formula the first and last characters of that entry are cut off.
                if (sFirstEdit == null && !bStartTyping) {
                    try {
                        sFirstEdit = m_view.getActiveCellRange().getEntry();

                        if (sheet().isArrayFormula(m_view.getActiveRow(), m_view.getActiveCol())) {
                            sFirstEdit = sFirstEdit.substring(1, sFirstEdit.length() - 1);
                        }
                    } catch (F1Exception e) {
                        assert logExceptionAndAssert(e);
                    }
                }

                Cell cell = sheet().getCell(m_view.getActiveRow(), m_view.getActiveCol());
                Format cellFormat = cell != null ? cell.getFormat() : sheet().getTmpFormat(m_view.getActiveRow(), m_view.getActiveCol(), 0x1);
                int nFillColor = 65;

                // percent format: typed numbers get a trailing '%'
                if (bStartTyping && cellFormat.getValueFormat().getType() == 5) {
                    boolean bPercentMode = true;
                    if (sFirstEdit == null) {
                        sFirstEdit = "%";
                    } else {
                        WeightTableBase wtb = getBook().getGroup().getWeightTable();
                        int i = sFirstEdit.length();
                        while (bPercentMode && i-- > 0) {
                            short sVal = wtb.getParseWeight(sFirstEdit.charAt(i));
                            bPercentMode &= wtb.isDigit(sVal) || sVal == 45;
                        }
                        if (bPercentMode) {
                            sFirstEdit += "%";
                        }
                    }
                    m_cellEditInfo.m_bPercentMode = bPercentMode;
                }

                // In report mode 1, a report range with a template under the active cell is stored
                // in the edit info, which eatSelectionChanged later uses to qualify references by
                // group name.
                if (getBook().getReportMode() == 1) {
                    DataRange drg = getSheet().getDataRangeCollection().find(m_view.getActiveRow(), m_view.getActiveCol());
                    if (drg != null && drg.isReportRange()) {
                        ReportRange rg = (ReportRange) drg;
                        if (rg.hasTemplate()) {
                            m_cellEditInfo.setReportRange(rg);
                        }
                    }
                }

                if (sFirstEdit != null) {
                    m_cellEditInfo.setDataText(sFirstEdit);

                    if (cellFormat != null) {
                        // Font, text runs, wrap, alignment and fill of the cell are copied into
                        // the edit info so the editor shows the text as the cell does; an empty
                        // cell uses the sheet's temporary format for its position.
                        m_cellEditInfo.setDataFont(cellFormat.getFont());
                        if (cell != null && cell.getTextRuns() != null) {
                            if (bStartTyping) {
                                // typing replaces the content, so only the
                                // first run's font is kept.
                                m_cellEditInfo.setDataFont(cell.getTextRuns().getFont(0));
                            } else {
                                // editing the cell keeps its formatted text.
                                MFTextRuns copied = new MFTextRuns();
                                copied.copy(cell.getTextRuns(), null);
                                m_cellEditInfo.setDataRuns(copied);
                            }
                        }
                        m_cellEditInfo.setDataWordWrap(cellFormat.isWrap());

                        switch (cellFormat.getHorizontalAlignment()) {
                            // For horizontal alignment 0 a number cell gets 3 and all other cells
                            // get 1; alignments 1 to 6 map to 1, 2 or 3 as listed, and other
                            // values leave the setting unchanged.
                            case 0:
                                if (cell == null) {
                                    m_cellEditInfo.setDataHorzAlign(1);
                                } else if (cell.isNumber()) {
                                    m_cellEditInfo.setDataHorzAlign(3);
                                } else if (cell.isText()) {
                                    m_cellEditInfo.setDataHorzAlign(1);
                                } else {

                                    m_cellEditInfo.setDataHorzAlign(1);
                                }
                                break;

                            case 1:
                                m_cellEditInfo.setDataHorzAlign(1);
                                break;

                            case 2:
                                m_cellEditInfo.setDataHorzAlign(2);
                                break;

                            case 3:
                                m_cellEditInfo.setDataHorzAlign(3);
                                break;

                            case 4:
                                m_cellEditInfo.setDataHorzAlign(2);
                                break;

                            case 5:
                                m_cellEditInfo.setDataHorzAlign(3);
                                break;

                            case 6:
                                m_cellEditInfo.setDataHorzAlign(2);
                                break;

                            default:
                                break;
                        } // end switch

                        // Vertical alignments 1 and 2 are kept; all other values become 0.
                        switch (cellFormat.getVerticalAlignment()) {
                            case 1:
                                m_cellEditInfo.setDataVertAlign(1);
                                break;

                            case 2:
                                m_cellEditInfo.setDataVertAlign(2);
                                break;

                            default:
                                m_cellEditInfo.setDataVertAlign(0);
                                break;
                        } // end switch

                        // A solid pattern uses its foreground color, any other pattern except none
                        // its background color, and a fill that is not a pattern keeps the default
                        // value 65.
                        if (cellFormat.getFill() instanceof PatternFill) {
                            PatternFill pat = (PatternFill) cellFormat.getFill();
                            if (pat.getPatternType() == PatternImpl.SOLID) {
                                nFillColor = pat.getForegroundColor().getRGBA(getBook().getStyleSheetImpl());
                            } else if (pat.getPatternType() != PatternImpl.NONE) {
                                nFillColor = pat.getBackgroundColor().getRGBA(getBook().getStyleSheetImpl());
                            }
                        }
                    }
                }

                // With formulas not allowed, an edit starts only on a cell that holds no formula
                // and when the typed character is not '='.
                if (getSheetViewInfo().isAllowFormulas() || (cell == null || !cell.isFormula()) && nChar != '=') {
                    int nCancel = m_cancelEditCount;
                    // A listener returning true vetoes the start; a cancel that happened during
                    // notification, seen through the changed counter, also stops it.
                    if (notifyStartEdit(m_cellEditInfo.getCharBuffer()) || nCancel != m_cancelEditCount)
                        return false;

                    createInCellEdit(nFillColor);

                    curCellEdit = m_cellEditInfo.m_edit;

                    // The edit bar editor is used by default; the in-cell editor is used when no
                    // edit bar editor exists, or when the caller prefers it and one was created.
                    if (curCellEdit == null || (bPreferCellEditor && m_cellEditInfo.getCellEditor() != null)) {
                        curCellEdit = m_cellEditInfo.getCellEditor();
                    }
                }
            }

            if (curCellEdit != null) {
                // This snapshot is what endSSEdit restores before entering the value, so
                // references picked on other sheets do not move where the value goes.
                m_cellEditInfo.getSelectionState().m_selection.silentCopy(getSheetViewInfo().getSelection(), getBook().getNullCopyInfo());
                m_cellEditInfo.getSelectionState().m_selectedSheets = getBookViewInfo().getSheetsSelected();
                m_cellEditInfo.getSelectionState().m_currentSheet = sheet().getSheetNumber();

                m_view.setEditInfo(m_curCellEditInfo = m_cellEditInfo);

                m_cellEditInfo.setEditingMode(true);
                // The start of the last inserted reference is reset, so eatSelectionChanged does
                // not overwrite text from an earlier edit.
                m_cellEditInfo.m_nEditRefStartSel = -1;
                moveInCellEdit();
                setCurCellEdit(curCellEdit);

                if (bAppend) {
                    m_cellEditInfo.setSelection(0, m_cellEditInfo.getCharBuffer().getLength());
                }

                m_activeEditor = m_curCellEditInfo.getCurCellEdit();
                curCellEdit.requestFocus();
            } else {
                beep();
            }

            m_view.invalidateSelection();
        }

        return m_curCellEditInfo != null;
    }

    public void startSectionEdit(final CellAxis cellAxis) {
        com.f1j.ss.matrix.RangeImpl.SectionSetImpl sectionSet = getSelection().getMatrixRangeSelection().getSectionSet(cellAxis);
        // A section edit starts only when exactly one section is selected and it is neither a leaf
        // nor the root; the edit bar is shown and expanded before the current edit is ended with
        // acceptance.
        if (sectionSet.getSectionCount() != 1 || sectionSet.isLeaf() || sectionSet.isRoot()) {
            return;
        }
        EditBarTextArea editor = cellAxis == CellAxis.ROWS ? m_rowSectionEditor : m_columnSectionEditor;
        if (m_activeEditor == editor) {
            return;
        }

        getBookViewInfo().setShowEditBar(true);
        getBookViewInfo().setEditBarMinimized(false);
        getSSView().updateGUI();
        if (endEdit(true, false)) {
            startSectionEdit(editor);
        }
    }

    private void startSectionEdit(EditBarTextArea editor) {
        assert m_view.hasLock();

        // A read-only section editor is ignored; otherwise the selection, selected sheets and
        // current sheet are saved into m_matrixSelectionState for endSectionEdit to restore.
        if (!editor.isEditable()) {
            return;
        }

        getAction().cancelClipboard();
        m_matrixSelectionState.m_selection.silentCopy(getSheetViewInfo().getSelection(), getBook().getNullCopyInfo());
        m_matrixSelectionState.m_selectedSheets = getBookViewInfo().getSheetsSelected();
        m_matrixSelectionState.m_currentSheet = sheet().getSheetNumber();
        m_activeEditor = editor;
        m_activeEditor.requestFocus();
        m_view.invalidateSelection();

    }

    /**
     * Start Format Paint mode. In this mode, clicking on a range will copy
     * formatting.
     * 
     * @throws F1Exception
     *             if not exactly one range is selected.
     */
    public void startFormatPaint() throws F1Exception {
        Selection sel = getSheetViewInfo().getSelection();
        // Format paint needs exactly one selected area; that area is copied, so later changes to
        // the selection do not change the source.
        if (sel.getAreaCount() != 1) {
            throwF1Exception((short) 14);
        }
        m_formatPaintSrcRange = new TArea(sel.getAreaConst(0));
        m_view.notifyViewUpdate();
    }

    @Override
    public void textValueChanged(TextArea ta) {
    }

    Point getSelectionOffset() {
        Point ofsPos;
        Painter painter = m_view.getPainter(m_view.getActivePane(), 127);
        Selection sel = m_view.getSheetViewInfo().getSelection();
        TAreaConst area;
        Rect rcTmp = new Rect();
        int iArea = 0;
        boolean bFirstTime = false;
        // Starts at the pixel just past the fixed headers, which is returned when the selection
        // has no areas; otherwise the smallest left and top of all areas are taken, so areas at
        // 100,40 and 60,80 give 60,40.
        ofsPos = new Point(painter.m_colList.m_nFixedHdrPos + 1, painter.m_rowList.m_nFixedHdrPos + 1);
        for (iArea = 0; iArea < sel.getAreaCount(); ++iArea) {
            area = sel.getAreaConst(iArea);
            painter.rangeToPos(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), rcTmp, true, true);
            if (!bFirstTime) {
                ofsPos.x = rcTmp.left;
                ofsPos.y = rcTmp.top;
                bFirstTime = true;
            } else {
                if (rcTmp.left < ofsPos.x) {
                    ofsPos.x = rcTmp.left;
                }
                if (rcTmp.top < ofsPos.y) {
                    ofsPos.y = rcTmp.top;
                }
            }
        }
        return ofsPos;
    }

    /**
     * Holds listeners in order of addition up to listenerCount; notifyStartEdit, notifyEndEdit and
     * notifyCancelEdit go from first to last.
     */
    private ControllerListener[] listeners = new ControllerListener[2];

    private int listenerCount;

    boolean notifyStartEdit(CharBuffer buf) {
        for (int i = 0; i < listenerCount; ++i) {
            // The first listener returning true stops the loop and vetoes the start of the edit;
            // later listeners are not asked.
            if (listeners[i].startEdit(buf, false)) {
                return true;
            }
        }
        return false;
    }

    boolean notifyEndEdit(CharBuffer buf) {
        for (int i = 0; i < listenerCount; ++i) {
            // The first listener returning true rejects the entered value, and checkEnterValue
            // then keeps the edit open.
            if (listeners[i].endEdit(buf, false)) {
                return true;
            }
        }
        return false;
    }

    void notifyHyperlinkClicked(String link, int nID) {
        // the most recently added listener is asked first
        for (int iter = listenerCount - 1; iter >= 0; --iter) {
            // Stops at the first listener that takes the link; listeners further back in the array
            // are not asked.
            if (listeners[iter].hyperlinkClicked(link, nID)) {
                break;
            }
        }
    }

    void notifyCancelEdit() {
        for (int i = 0; i < listenerCount; ++i) {
            // Every listener is told, with no way to stop the loop.
            listeners[i].cancelEdit();
        }
    }

    void showError(String msg) {
        getView().showError(msg);
    }

    /**
     * Copies buf1 into buf2, doubling each double quote.
     * 
     * @param p StringParser
     * @param buf2 CharBuffer
     * @param buf1 CharBuffer
     */
    private void doubleQuotes(StringParser p, CharBuffer buf2, CharBuffer buf1) {
        // buf2 is cleared first; each character of buf1 is copied once, and a character whose
        // parse weight is 34 (a double quote, per the method comment) is copied twice, so He said
        // "hi" becomes He said ""hi"".
        buf2.clear();
        p.init(buf1);
        int i = 0;
        while (p.getNrCharsLeft() > 0) {
            if (p.getNextWeight() == 34) {
                buf2.append(buf1.charAt(i));
            }
            buf2.append(buf1.charAt(i++));
        }
    }

    /**
     * Handle a selection change during editing. While a formula is edited, a
     * reference to the new selection is entered into the formula.
     */
    boolean eatSelectionChanged() {
        // Returns true when a formula edit took the selection change as a reference pick; a
        // non-formula cell edit or a section edit is ended instead, and a textbox edit is ended
        // with acceptance.
        boolean bFlag = false;
        // Changes caused by endSSEdit restoring the edit's sheet carry m_endEditBusy and are
        // ignored, so the restore does not insert a reference.
        if (m_curCellEditInfo != null && !m_curCellEditInfo.getSelectionState().m_endEditBusy) {
            if (m_curCellEditInfo.isEditingFormula()) {
                String sRef = null;

                Selection sel = getSheetViewInfo().getSelection();
                int iAreaCount = sel.getAreaCount();
                boolean bGetPivotData = true;
                if (iAreaCount == 1) {
                    TAreaConst area = sel.getAreaConst(0);
                    SheetImpl sheet = sel.getSheetCount() != 0 ? sel.getSheet(0) : sheet();

                    // only a single cell can refer to pivot table data
                    int row1 = area.getRow1();
                    int row2 = area.getRow2();
                    int col1 = area.getCol1();
                    int col2 = area.getCol2();
                    PivotRangeImpl pivotRange = null;
                    // A pivot reference is built only for a single selected cell on a sheet with
                    // pivot ranges; a wider area falls through to a plain reference.
                    if (sheet.getPivotRangeCount() > 0 && row1 == row2 && col1 == col2) {
                        pivotRange = sheet.getPivotRange(area);
                    }
                    if (pivotRange != null) {
                        bGetPivotData = false;
                        Group group = getBook().getGroup();
                        // store localized function names with first use
                        if (m_getPivotDataFuncName == null) {
                            m_getPivotDataFuncName = book().getCalcEngine().getFunctionName(group.getBasicLocaleInfo().m_lcidUI, (short) 358);
                        }
                        if (m_dateFuncName == null) {
                            m_dateFuncName = book().getCalcEngine().getFunctionName(group.getBasicLocaleInfo().m_lcidUI, (short) 65);
                        }
                        if (m_timeFuncName == null) {
                            m_timeFuncName = book().getCalcEngine().getFunctionName(group.getBasicLocaleInfo().m_lcidUI, (short) 66);
                        }
                        BuilderNameSource source = pivotRange.getBuilderNameSource();

                        source.init(row1, col2);
                        CharBuffer svalue = source.getSummaryName();
                        int nfields = source.getNameCount();
                        StringParser sp = group.getStringParser();
                        try {
                            // The formula is built only when the summary name and all three
                            // function names are known; a bad reference or more than 14 fields
                            // gives the error token with code 4 instead.
                            if (svalue != null && m_getPivotDataFuncName != null && m_dateFuncName != null && m_timeFuncName != null) {
                                if (source.isBadRef() || nfields > 14) {
                                    sRef = Value.getValueErrorToken((short) 4, group, group.getUILocale()).toString();
                                } else {
                                    String func = m_getPivotDataFuncName + "(";
                                    // take the first result cell for the argument
                                    CharBuffer rbuf = new CharBuffer();
                                    TArea area1 = pivotRange.getBounds();
                                    // The first cell of the pivot range is the reference argument;
                                    // from another sheet it gets a sheet prefix, and from another
                                    // book also a [book] prefix.
                                    if (sheet().getSheetNumber() == getCellEditInfo().getSelectionState().m_currentSheet) {
                                        Helpers.formatArea(area1.getRow1(), area1.getCol1(), area1.getRow1(), area1.getCol1(), true, true, true, true,
                                                false, rbuf);
                                    } else {
                                        Helpers.formatArea(sheet(), area1.getRow1(), area1.getCol1(), area1.getRow1(), area1.getCol1(), true, true, true,
                                                true, false, rbuf);

                                        if (this.m_curCellEditInfo.getView().getBook() != book()) {
                                            rbuf.insert(']', 0);
                                            rbuf.insert(book().getName(), 0);
                                            rbuf.insert('[', 0);
                                        }
                                    }

                                    CharBuffer buf = new CharBuffer();
                                    doubleQuotes(sp, buf, svalue);
                                    // The text has the shape name("summary",
                                    // ref,"field",item,...), for example name("Sales",
                                    // ref,"Region","East"); quotes in names and text items are
                                    // doubled, and an empty item leaves nothing after its comma.
                                    func += "\"" + buf.toString() + "\", " + rbuf.toString();
                                    for (int ifield = 0; ifield < nfields; ifield++) {
                                        doubleQuotes(sp, rbuf, source.getFieldName(ifield));
                                        func += (",\"" + rbuf.toString() + "\",");
                                        Value val = source.getItemValue(ifield);
                                        if (val != null && !val.isEmpty()) {
                                            if (val.isText()) {
                                                buf.clear();
                                                val.getText(rbuf, group);
                                                doubleQuotes(sp, buf, rbuf);
                                                func += "\"" + buf.toString() + "\"";
                                            } else if (val.isLogical() || val.isError() || val.isNumber() && !source.isDateTime(ifield)) {
                                                rbuf.clear();
                                                val.appendValue(rbuf, group, group.getBasicLocaleInfo());
                                                func += rbuf;
                                            } else {
                                                func = appendDateTime(func, group, val.m_nNumber);
                                            }
                                        }
                                    } // end for
                                    sRef = func + ")";
                                } // end else
                            } // end if
                        } // end try
                        finally {
                            group.release(sp);
                        } // end finally

                    }
                }

                if (sRef == null) /* not pivot */{
                    String sGroup = null;
                    if (iAreaCount > 0) {
                        TAreaConst area = sel.getAreaConst(0);
                        int iRow = area.getRow1();
                        int iCol = area.getCol1();

                        // a reference into another group of a report range is
                        // qualified with the group name
                        ReportRange reportRange = m_curCellEditInfo.getReportRange();
                        // A reference into a different group of the edit's report range is
                        // qualified with the origin cell's group name, unless its grouping level
                        // is outer to the origin's; a name that is not a valid formula name is put
                        // in single quotes.
                        if (reportRange != null && reportRange.intersects(iRow, iCol)) {
                            TAreaConst areaOrig = m_curCellEditInfo.getSelectionState().m_selection.getAreaConst(0);
                            int iFirstRow = areaOrig.getRow1();
                            int iFirstCol = areaOrig.getCol1();
                            String group = reportRange.getGroupName(iRow, iCol);
                            String origGroup = reportRange.getGroupName(iFirstRow, iFirstCol);
                            if (!group.equals(origGroup)) {
                                boolean ok = !reportRange.getGroupingLevel(iRow, iCol).isOuterTo(reportRange.getGroupingLevel(iFirstRow, iFirstCol));
                                sGroup = ok ? origGroup : null;

                                if (sGroup != null && sGroup.length() > 0) {
                                    WeightTable wt0 = getView().getGroup().getWeightTable();
                                    CalcEngine ung = getBook().getCalcEngine();
                                    short[] wrefName = wt0.getParseWeights(sGroup.toCharArray());
                                    boolean bQuote = !ung.isValidNameFirstChar(wt0, wrefName[0]);
                                    for (int i = 1; i < wrefName.length && !bQuote; ++i) {
                                        bQuote = !ung.isValidNameChar(wt0, wrefName[i]);
                                    }
                                    if (bQuote) {
                                        sGroup = '\'' + sGroup + '\'';
                                    }

                                }
                            }
                        }
                    }
                    // Selecting exactly a merged area refers to its top-left cell alone, so
                    // selecting merged B2:C3 inserts a one-cell reference to B2.
                    if (sGroup == null && iAreaCount == 1) // a whole merged cell
                                                           // is referenced by its
                                                           // top-left cell
                    {
                        TAreaConst area = sel.getAreaConst(0);
                        int iRow = area.getRow1();
                        int iCol = area.getCol1();
                        Cell cell = sheet().getCell(iRow, iCol);
                        if (cell != null && cell.getFormat().isMergedCell()) {
                            TArea area1 = sheet().getMergedCell(iRow, iCol);
                            if (area1.equals(area)) {
                                m_tmpBuf.clear();
                                Helpers.formatRCNr(iRow, iCol, false, false, m_tmpBuf);
                                sRef = m_tmpBuf.toString();
                            }
                        }
                    }
                    if (sRef == null) {
                        sRef = sel.areasToText(getBook().getGroup().getBasicLocaleInfo(), sGroup).toString();
                    }
                }

                int iRefLen = sRef.length();

                int iEditSelStart = m_curCellEditInfo.getCurCellEdit().getSelectionStart();
                int iEditSelEnd = m_curCellEditInfo.getCurCellEdit().getSelectionEnd();
                // The caret is kept at position 1 or later, so no reference is inserted in front
                // of the first character of the formula.
                if (iEditSelStart < 1) {
                    if (iEditSelEnd < 1) {
                        iEditSelEnd = 1;
                    }
                    m_curCellEditInfo.getCurCellEdit().select(iEditSelStart = 1, iEditSelEnd);
                }

                // replace the reference entered by the previous selection change
                if (iEditSelStart == iEditSelEnd && iEditSelStart == m_curCellEditInfo.m_nEditRefEndSel) {
                    m_curCellEditInfo.getCurCellEdit().select(m_curCellEditInfo.m_nEditRefStartSel, m_curCellEditInfo.m_nEditRefEndSel);
                }

                // references into another book are prefixed with its name
                String bname = null;
                // A pick in another book is prefixed with [book]; the two brackets count in
                // iRefLen so the stored span covers the whole inserted text.
                if (m_curCellEditInfo.getView().getBook() != book()) {
                    bname = book().getName();
                    iRefLen += bname.length() + 2;
                    m_curCellEditInfo.getCurCellEdit().replaceSelection("[" + bname + "]");
                }

                // A sheet prefix is added for a pick in another book, on another sheet or with
                // other selected sheets, but not for a pivot formula, which carries its own; each
                // replaceSelection adds its text at the caret in turn.
                if (bGetPivotData
                        && (bname != null || sheet().getSheetNumber() != getCellEditInfo().getSelectionState().m_currentSheet || !equals(
                                getBookViewInfo().getSheetsSelected(), m_cellEditInfo.getSelectionState().m_selectedSheets))) {
                    int[] range = new int[2];
                    try {
                        // Only a single run of selected sheets gets a prefix, such as
                        // Sheet1:Sheet3!; for any other selection getSingleSheetSelection throws
                        // and the reference is inserted bare.
                        getSingleSheetSelection(range);
                        String firstSheetName = book().getSheet(range[0]).getName();
                        iRefLen += firstSheetName.length() + 1;
                        m_curCellEditInfo.getCurCellEdit().replaceSelection(firstSheetName);

                        if (range[1] != range[0]) {
                            String lastSheetName = book().getSheet(range[1]).getName();
                            iRefLen += lastSheetName.length() + 1;
                            m_curCellEditInfo.getCurCellEdit().replaceSelection(":" + lastSheetName);
                        }
                        m_curCellEditInfo.getCurCellEdit().replaceSelection("!");
                    } catch (F1Exception e) {
                        // no sheet prefix unless a single sheet range is selected
                    }
                }

                m_curCellEditInfo.getCurCellEdit().replaceSelection(sRef);
                m_curCellEditInfo.updateData();
                iEditSelEnd = m_curCellEditInfo.getCurCellEdit().getSelectionEnd();
                // The span of everything inserted here is stored, so the next selection change or
                // F4 can select and replace it.
                m_curCellEditInfo.m_nEditRefStartSel = iEditSelEnd - iRefLen;
                m_curCellEditInfo.m_nEditRefEndSel = iEditSelEnd;

                bFlag = true;
            } else {
                // For a non-formula edit the new selection is cloned first, because endEdit
                // restores the edit's old selection; the clone is applied again only when the edit
                // really ended.
                Selection sel = getSheetViewInfo().getSelection().clone(getSheetViewInfo());
                if (endEdit(true, false)) {
                    getSheetViewInfo().setSelectionDirect(getSheetViewInfo().getActivePane(), sel);
                }
            }
        } else if (isEditingMatrixSection()) {
            // A section edit is ended the same way: the sheets and selection the user just chose
            // are restored after endEdit has put back the snapshot, and the change counts as
            // consumed only when the edit stayed open.
            Selection sel = getSheetViewInfo().getSelection().clone(getSheetViewInfo());
            boolean[] sheetsSelected = getBookViewInfo().getSheetsSelected();
            int sheetNumber = sheet().getSheetNumber();
            bFlag = !endEdit(true, false);
            if (!bFlag) {
                getBookViewInfo().setSheetsSelected(sheetsSelected);
                m_view.setSheet(book().getSheet(sheetNumber));
                getSheetViewInfo().setSelectionDirect(getSheetViewInfo().getActivePane(), sel);
            }
        } else {
            endEditTextbox(true);
        }
        return bFlag;
    }

    private String appendDateTime(String sBase, Group group, double dValue) {
        DateTime dateTime;
        CharBuffer buf = new CharBuffer();
        dateTime = new DateTime(dValue);
        // The serial number is split into date and time fields; a value of 1 or more adds a date
        // call with year, month and day, and a value with a time part adds '+' and a time call
        // with hour, minute and second, so a value below 1 gives only the '+' and time part.
        dateTime.numberToDateTime(0);

        if (dValue >= 1.0) // date
        {
            sBase += m_dateFuncName + "(";
            group.append(dateTime.m_nYear, buf, group.getBasicLocaleInfo().m_ctDecimalSeparator);
            buf.append(',');
            group.append(dateTime.m_nMonth, buf, group.getBasicLocaleInfo().m_ctDecimalSeparator);
            buf.append(',');
            group.append(dateTime.m_nDay, buf, group.getBasicLocaleInfo().m_ctDecimalSeparator);
            sBase += buf.toString() + ")";
        }

        if (DateTime.hasValidTimeComponent(dValue)) {
            buf.clear();
            sBase += "+" + m_timeFuncName + "(";
            group.append(dateTime.m_nHour, buf, group.getBasicLocaleInfo().m_ctDecimalSeparator);
            buf.append(',');
            group.append(dateTime.m_nMinute, buf, group.getBasicLocaleInfo().m_ctDecimalSeparator);
            buf.append(',');
            group.append(dateTime.m_nSecond, buf, group.getBasicLocaleInfo().m_ctDecimalSeparator);
            sBase += buf.toString() + ")";
        }
        return sBase;
    }

    /**
     * Complete Format Paint mode by "painting" the currently selected range
     * with formatting from the source range.
     * 
     * @throws F1Exception
     *             if not exactly one range is selected, or if unable to copy
     *             format.
     */
    void doFormatPaint(boolean bConfirm) throws AccessDeniedException, CanceledException, DataConflictException, InvalidArgumentException, SelectionException, F1Exception {
        if (m_formatPaintSrcRange != null) {
            TArea src = m_formatPaintSrcRange;
            // The mode is cleared before any check, so a failed or declined paint still leaves
            // format paint mode.
            m_formatPaintSrcRange = null;

            Selection sel = getSheetViewInfo().getSelection();
            if (sel.getAreaCount() != 1) {
                throw new SelectionException(SelectionException.eOnlyOneArea);
            }

            TArea dst = new TArea(sel.getAreaConst(0));
            // Painting onto an area that overlaps the source shows an error and throws
            // CanceledException.
            if (new TArea().intersect(dst, src)) {
                showError(Resources.getResources(getBook().getGroup(), getAdapter().getUILocale()).getString(1073741896));
                throw new CanceledException();
            }

            // Ask for confirmation when more than 100 cells that do not exist
            // yet would be formatted.

            Action action = getAction();
            // Counts cells over all selected sheets, so 2 sheets and a 10 by 10 area give 200;
            // with confirmation asked and 100 or more cells, the cells that exist already are
            // counted per sheet, and for 200 cells with 80 existing the 120 new ones lead to a
            // question.
            int cellCount = m_view.getNrSheetsSelected() * dst.getNrRows() * dst.getNrCols();

            action.checkLocked(dst.getRow1(), dst.getCol1(), dst.getRow2(), dst.getCol2(), (short) 45);
            action.checkAllowedSheetAction(4);

            if (cellCount >= 100 && bConfirm) {
                int iterCount = 0;

                action.start();
                while (action.getNext()) {
                    SheetImpl iterSheet = action.getSheet();
                    BookIterator iter = new BookIterator(iterSheet, dst);

                    if (!iter.getFirst())
                        continue;
                    do {
                        iterCount++;
                    } while (iter.getNext());
                }

                if (cellCount - iterCount > 100) {
                    Resources resources = Resources.getResources(getBook().getGroup(), getAdapter().getUILocale());

                    String attribute2 = Integer.toString(cellCount - iterCount);
                    String message2 = resources.formatString(1073741897, attribute2);
                    String caption = resources.getString(1073741898);
                    int nValue = m_view.messageBox(message2, caption, (short) 3);

                    // Answer 2 of the message box returns without painting and without an undo
                    // record.
                    if (nValue == 2)
                        return;
                }
            }

            UndoableEdit undoEdit = null;
            if (wantsUndoableEdit()) {
                undoEdit = UndoableEdit.getRegionEdit(m_view, 1073741929);
            }

            // The format copy runs inside its own undo record, which is fired only when the copy
            // returns normally.
            action.copyRange(dst, src, (short) 0, false, (short) 4);
            if (undoEdit != null) {
                fireUndoableEdit(undoEdit);
            }
        }
    }

    TextArea getEdit() {
        return getCellEditInfo().m_edit;
    }

    /**
     * Set the custom editor component.
     * 
     * @param edit
     *            The editor component.
     */
    void setCellEdit(TextArea edit) {
        // The old editor loses this controller as listener and the new one gains it, and any
        // running edit is discarded before the new editor is stored, so an edit never runs in a
        // removed editor.
        TextArea curEdit = getEdit();

        if (curEdit != edit) {
            if (curEdit != null) {
                curEdit.removeListener(this);
            }

            if (edit == null) {
                getAdapter().removeListeners(curEdit);
            } else {
                getAdapter().addListeners(edit);
                edit.addListener(this);
            }
            endEdit(false /* bAccept */, false /* arrayEntry */);

            m_cellEditInfo.m_edit = edit;
        }
    }

    void setRowSectionEditor(EditBarTextArea rowSection) {
        m_rowSectionEditor = rowSection;
        m_rowSectionEditor.addListener(this);
        getAdapter().addListeners(rowSection);
        // Both section editors share one selection snapshot, created by whichever setter runs
        // first.
        if (m_matrixSelectionState == null) {
            m_matrixSelectionState = new SelectionState();
        }
        return;
    }

    void setColumnSectionEditor(EditBarTextArea colSection) {
        m_columnSectionEditor = colSection;
        m_columnSectionEditor.addListener(this);
        getAdapter().addListeners(colSection);
        if (m_matrixSelectionState == null) {
            m_matrixSelectionState = new SelectionState();
        }
        return;
    }

    /**
     * Return information related to in-cell editing operations.
     * 
     * @return CellEditInfo object.
     */
    CellEditInfo getCellEditInfo() {
        if (m_cellEditInfo == null) {
            m_cellEditInfo = new CellEditInfo(this);
        }
        return m_cellEditInfo;
    }

    /**
     * save information about the state we'll need later for auto-fills.
     * 
     */
    void saveStateForAutoFill() {
        // Must run under the view's lock; auto fill is considered only if it is allowed and an
        // edit is running at the time of this call.
        assert m_view.hasLock();

        m_afArrowsExitEditMode = getCellEditInfo().m_bArrowsExitEditMode;
        m_afCurCellEditWasSSEdit = getCellEditInfo().wasEditBarEdit();

        m_afDoAutoFill = getSheetViewInfo().isAllowAutoFill() && isEditing();

        m_afActiveCell.copy(getSheetViewInfo().getSelection().getActiveCellConst());
    }

    /**
     * check for an auto-fill opportunity.
     */
    void checkForAutoFill() throws F1Exception {
        assert m_view.hasLock();
        if (m_afDoAutoFill) {
            // With the saved cell at row 4, column 2, Enter to row 5 gives a delta of 1,0 and Tab
            // to column 3 gives 0,1; any other move returns without a suggestion.
            TCell deltaCell = new TCell(getSheetViewInfo().getSelection().getActiveCellConst());
            deltaCell.subtract(m_afActiveCell);

            // auto-fill only after the active cell moved one step down or right.
            if ((deltaCell.getRow() != 1 || deltaCell.getCol() != 0) && (deltaCell.getCol() != 1 || deltaCell.getRow() != 0)) {
                return;
            }

            // look to see whether we should do an auto-fill...
            com.f1j.util.Items[] item = new com.f1j.util.Items[1];
            int[] index = new int[1];

            // When the auto filler finds a matching item, a new edit starts with it as selected
            // initial text, in the in-cell editor unless the finished edit was made in the edit
            // bar, and with the same arrow behavior.
            if (book().getAutoFiller().lookForAutoFill(sheet(), m_afActiveCell.getRow(), m_afActiveCell.getCol(), item, index, null, deltaCell.getRow() != 0 ? m_afActiveCell.getRow() : 0,
                    deltaCell.getCol() != 0 ? m_afActiveCell.getCol() : 0)) {
                // start the edit session with the suggested item as initial
                // text.
                String newEntry = item[0].getItem(index[0]);
                startCellEdit(false /* bStartTyping */, !m_afCurCellEditWasSSEdit, m_afArrowsExitEditMode, 0, newEntry);
            }
        }
    }

    /**
     * Shared scratch buffer, used by updateCellEditor and by the merged cell reference in
     * eatSelectionChanged; its content is only valid until the next use.
     */
    CharBuffer m_tmpBuf = new CharBuffer();

    /**
     * When no editor is active, refresh the cell editor and the section
     * editors from the current selection.
     */
    void updateEdit() {
        // During an edit the editors keep what the user typed; they are reloaded from the
        // selection only when no editor is active.
        if (m_activeEditor == null) {
            updateCellEditor();
            updateSectionEditors();
        }
    }

    private void updateCellEditor() {
        if (m_cellEditInfo != null && m_cellEditInfo.m_edit != null) {
            assert m_curCellEditInfo == null;

            try {
                m_tmpBuf.init(m_view.getActiveCellRange().getEntry());

                // The edit bar text is replaced only when it differs from the active cell's entry,
                // and then the caret goes to the end of the text.
                if (!m_tmpBuf.equalsString(m_cellEditInfo.m_edit.getText())) {
                    m_cellEditInfo.m_edit.setCheckedText(m_tmpBuf.toString());
                    m_cellEditInfo.m_edit.select(m_tmpBuf.getLength(), m_tmpBuf.getLength());
                }
            } // end try
            catch (F1Exception e) {
                assert logExceptionAndAssert(e);
            }
        }
        assert m_cellEditInfo == null || m_cellEditInfo.m_edit == (m_view.m_editBar == null ? null : m_view.m_editBar.getCellEdit());
    }

    private void updateSectionEditors() {
        if (m_view.m_editBar != null) {
            // With no selected matrix range both section editors are emptied; otherwise each gets
            // the commands of its axis from the matrix range view.
            if (!m_view.hasMatrixRangeView() || m_view.getMatrixRangeView().getSelectedMatrixRange() == null) {
                if (m_rowSectionEditor != null && m_columnSectionEditor != null) {
                    m_view.m_editBar.updateSectionsEditable();
                    m_rowSectionEditor.setCheckedText("");
                    m_columnSectionEditor.setCheckedText("");
                }
                return;
            }
            m_view.m_editBar.updateSectionsEditable();
            String cs_rowSectionEditor = m_view.getMatrixRangeView().getCommands(true);
            String cs_columnSectionEditor = m_view.getMatrixRangeView().getCommands(false);
            m_rowSectionEditor.setCheckedText(cs_rowSectionEditor);
            m_columnSectionEditor.setCheckedText(cs_columnSectionEditor);
        }
    }

    /**
     * Update the edit state if it has been invalidated.
     */
    void checkEdit() {
        // Reloads at most once after each invalidation; calls between invalidations do nothing.
        if (m_editInvalid) {
            updateEdit();
            m_editInvalid = false;
        }
    }

    void advanceActiveCell(boolean bAcross, boolean bBackward, boolean bSelectNew) {
        // The selection moves the active cell and the view then scrolls it into sight.
        getSheetViewInfo().getSelection().advanceActiveCell(bAcross, bBackward, bSelectNew);
        m_view.showActiveCell();
    }

    /**
     * Change absolute/relative reference of the currently selected reference
     * within the edit control.
     */
    private void changeAbsRel() {
        int iSelStart = m_curCellEditInfo.getCurCellEdit().getSelectionStart();
        int iSelEnd = m_curCellEditInfo.getCurCellEdit().getSelectionEnd();
        // As in eatSelectionChanged, a caret at the end of the last inserted reference first
        // selects that reference, so F4 right after a pick acts on it.
        if (iSelStart == iSelEnd && iSelStart == m_curCellEditInfo.m_nEditRefEndSel) {
            m_curCellEditInfo.getCurCellEdit().select(iSelStart = m_curCellEditInfo.m_nEditRefStartSel, iSelEnd = m_curCellEditInfo.m_nEditRefEndSel);
        }

        StringParser parser = new StringParser(getAdapter().getGroup());
        parser.init(m_curCellEditInfo.getCharBuffer(), iSelStart, iSelEnd);
        // skip a sheet prefix
        int iScan;
        // The scan goes backward from the end of the selected text to the last '!', so only the
        // cell part after a sheet prefix is parsed.
        for (iScan = parser.m_nLength - 1; iScan > parser.m_nNext; --iScan) {
            if (parser.m_chars[iScan] == '!') {
                parser.m_nNext = iScan + 1;
                break;
            }
        }

        AreaParser areaParser = new AreaParser();
        // The selected text must parse as a cell or area and nothing else, otherwise the view
        // beeps and the text stays unchanged.
        if (!areaParser.cvtArea(parser, true) || !parser.atEnd()) {
            beep();
            return;
        }

        CharBuffer buf = new CharBuffer();
        int iArea = 0;
        boolean bRRelative = false;
        boolean bCRelative = false;
        int nr;
        int nc;
        while (true) {
            nr = areaParser.m_rows[iArea];
            nc = areaParser.m_cols[iArea];
            bRRelative = false;
            bCRelative = false;

            // Each end of the reference is rewritten from its parsed row, column and flag, and an
            // area gets both ends joined by ':'; the rewritten text is selected again through the
            // stored span, so repeated F4 presses keep acting on the same reference.
            switch (areaParser.m_rcNrFlags[iArea]) {
                case 3:
                    bCRelative = true;
                    break;

                case 2:
                    bRRelative = true;
                    break;

                case 1:
                    bRRelative = bCRelative = true;
                    break;

                default:
                    break;
            } // end switch

            buf.append(book().formatRCNr(nr, nc, bRRelative == false, bCRelative == false));
            ++iArea;
            if (iArea == (areaParser.m_bGotArea ? 2 : 1)) {
                break;
            }
            buf.append(':');
        }
        m_curCellEditInfo.getCurCellEdit().replaceSelection(buf.toString());
        m_curCellEditInfo.updateData();
        iSelEnd = m_curCellEditInfo.getCurCellEdit().getSelectionEnd();
        m_curCellEditInfo.m_nEditRefStartSel = iSelEnd - buf.getLength();
        m_curCellEditInfo.m_nEditRefEndSel = iSelEnd;
    }

    void designer(boolean bDesignTime) {
    }

    void moveActiveCellAbsolute(int iRow, int iCol, boolean bAddSelect, boolean bQuiet, boolean bSnapToVisible) {
        int nPane;
        int iTmpRow;
        int iTmpCol;
        SheetViewInfo viewInfo = getSheetViewInfo();
        // The pane is picked for the target cell; with bSnapToVisible the target is first moved
        // onto a visible row and column, as End and Ctrl+End do.
        nPane = viewInfo.pickActivePane(iRow, iCol);
        TCell anchor = bAddSelect ? viewInfo.getSelection().m_extent : viewInfo.getSelection().m_activeAnchor;
        Painter painter = painter(nPane, 35);
        if (bSnapToVisible) {
            iRow = painter.m_rowList.findVisibleRC(anchor.getRow(), iRow);
            iCol = painter.m_colList.findVisibleRC(anchor.getCol(), iCol);
        }

        // A target above or left of the view scrolls the view there before the visible cell is
        // looked up from the anchor.
        if (iRow < m_view.getTopRow()) {
            m_view.setTopRow(iRow);
        }
        if (iCol < m_view.getLeftCol()) {
            m_view.setLeftCol(iCol);
        }

        iTmpRow = painter.m_rowList.findVisibleRC(anchor.getRow(), iRow);
        iTmpCol = painter.m_colList.findVisibleRC(anchor.getCol(), iCol);

        if (bAddSelect) {
            moveCurExtent(iTmpRow, iTmpCol, bQuiet);
        } else {
            // Without Shift the selection collapses to the one cell; if setSelection returns
            // false, the active cell is advanced toward the target instead, across for a column
            // change and backward when the target lies above or to the left.
            if (!m_view.setSelection(iTmpRow, iTmpCol, iTmpRow, iTmpCol, iTmpRow, iTmpCol, iTmpRow, iTmpCol, bQuiet))
                advanceActiveCell(iTmpCol != anchor.m_nCol, iTmpRow < anchor.m_nRow || iTmpCol < anchor.m_nCol, false);
        }

    }

    void moveCurExtent(int iExtent0Row, int iExtent0Col, boolean bQuiet) {
        // bQuiet passes pane -1, which moves the extent without scrolling it into sight.
        moveCurExtent(iExtent0Row, iExtent0Col, bQuiet ? -1 : m_view.getActivePane());
    }

    /**
     * 
     * @param iExtent0Row
     * @param iExtent0Col
     * @param nPane
     *            show the moved extent in this pane if non-negative
     */
    void moveCurExtent(int iExtent0Row, int iExtent0Col, int nPane) {
        Selection selectionObj = getSheetViewInfo().getSelection();
        int iExtentRow = selectionObj.getExtentRow();
        int iExtentCol = selectionObj.getExtentCol();
        boolean bRowChanged = iExtentRow != iExtent0Row;
        boolean bColChanged = iExtentCol != iExtent0Col;
        // Nothing happens when the extent is already there; otherwise the changed coordinate is
        // shown and the unchanged one is taken from the active cell.
        if (bRowChanged | bColChanged) {
            selectionObj.extend(iExtent0Row, iExtent0Col);
            if (nPane >= 0) {
                m_view.showCell(nPane, (bRowChanged ? iExtent0Row : selectionObj.getActiveRow()), (bColChanged ? iExtent0Col : selectionObj.getActiveCol()));
            }
            m_view.invalidateSelection();
        }
    }

    void moveActiveCellRelative(int iRowDelta, int iColDelta, boolean bAddSelect) throws F1Exception {
        TCell actCell;
        // Arrow moves save and check the auto fill state themselves, so an arrow that leaves a
        // typed edit can start a suggestion like Enter and Tab do.
        saveStateForAutoFill();

        actCell = bAddSelect ? getSheetViewInfo().getSelection().m_extent : getSheetViewInfo().getSelection().m_activeAnchor;
        // step over the rest of a merged cell
        int iRow = actCell.getRow() + iRowDelta;
        int iCol = actCell.getCol() + iColDelta;
        SheetImpl sheet = getSheet();

        // Inside a merged area the step repeats until it leaves that area, so Right from B2 in
        // merged B2:C3 reaches D2; the loop also stops once the row leaves 0 to 1073741823 or the
        // column leaves 0 to 32767.
        TArea merge = sheet.getMergedCell(actCell.getRow(), actCell.getCol());
        if (merge != null) {

            while (sheet.getMergedCell(iRow, iCol) == merge) {
                iRow += iRowDelta;
                iCol += iColDelta;
                if (iRow < 0 || iRow > 1073741823) {
                    break;
                } else if (iCol < 0 || iCol > 32767) {
                    break;
                }
            }
        }
        moveActiveCellAbsolute(iRow, iCol, bAddSelect, false, false);
        checkForAutoFill();
    }

    int getNrSelectedSheets() {
        int nrSelectedSheets = 0;
        // Counts from the last sheet down to 0; the order does not matter for the count.
        int i = book().getSheetCount();
        while (i-- > 0) {
            if (getBookViewInfo().isSheetSelected(i)) {
                ++nrSelectedSheets;
            }
        }
        return nrSelectedSheets;
    }

    int[] getSelectedSheets() {
        int nrSheetsSelected = getNrSelectedSheets();
        int[] vSelectedSheets = new int[nrSheetsSelected];
        int iSelSheet = 0;
        // Sheet numbers are filled in ascending order; the array length is the count from
        // getNrSelectedSheets.
        for (int i = 0; i < book().getSheetCount(); ++i) {
            if (getBookViewInfo().isSheetSelected(i)) {
                vSelectedSheets[iSelSheet++] = i;
            }
        }
        return vSelectedSheets;
    }

    /**
     * Return true if any of the currently selected sheets are protected.
     * 
     * @return true if any of the currently selected sheets are protected.
     */
    public boolean isCurSheetProtected() {
        // Checks every selected sheet, not only the displayed one, and returns true at the first
        // protected sheet.
        for (int nSheetNr = 0; nSheetNr < book().getSheetCount(); ++nSheetNr) {
            if (getBookViewInfo().isSheetSelected(nSheetNr)) {
                if (book().getSheet(nSheetNr).isProtected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return true if current cell is locked. The cell is locked if it is in a
     * protected selected sheet and locking is enabled for its format.
     * 
     * @return true if the cell is locked.
     */
    public boolean isCurCellLocked() {
        int iActiveRow = m_view.getActiveRow();
        int iActiveCol = m_view.getActiveCol();
        // Locked when the active cell's format is locked on any selected protected sheet; an empty
        // cell is judged by the sheet's temporary format for its position.
        for (int nSheetNr = 0; nSheetNr < book().getSheetCount(); ++nSheetNr) {
            if (getBookViewInfo().isSheetSelected(nSheetNr)) {
                Sheet sheet = book().getSheet(nSheetNr);
                if (sheet.isProtected()) {
                    Cell cell = sheet.getCell(iActiveRow, iActiveCol);
                    Format format = sheet.getTmpFormat(cell, iActiveRow, iActiveCol, 0x0);
                    if (format.isLocked()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scroll the displayed area.
     * 
     * @param iScrollDir
     *            Direction to scroll.
     * 
     * @param iExtraBits
     *            Extra bits.
     */
    void scroll(boolean bRows, int iScrollDir, int iExtraBits, boolean bAllPanes) {
        m_view.scroll(bRows, false, iScrollDir, iExtraBits, bAllPanes);
    }

    void createInCellEdit(int nFillColor) {
        // Creates the in-cell editor only when in-cell editing is allowed and none exists; any
        // Throwable leaves it missing, and startCellEdit then falls back to the edit bar editor.
        if (getSheetViewInfo().checkAllowInCellEditing() && getCellEditInfo().getCellEditor() == null) {
            try {
                MFTextArea nativeEdit = m_cellEditInfo.createCellEditor(m_view.m_editBar != null ? m_view.m_editBar.getCellEdit() : null, nFillColor);
                nativeEdit.setScale(getSheetViewInfo().getScale());
                // Registering this controller as sizer makes the editor call sizeTextArea whenever
                // it wants new bounds.
                nativeEdit.setSizer(this);
                m_view.add(nativeEdit.getNativeComponent(), true, 3);
                nativeEdit.setAutoSize(true);
            } catch (Throwable t) {
                // no in-cell editor available
            }
        }
    }

    void moveInCellEdit() {
        if (m_cellEditInfo != null) {
            MFTextArea nativeEdit = m_cellEditInfo.getCellEditor();
            if (nativeEdit != null) {
                nativeEdit.setScale(getSheetViewInfo().getScale());
                nativeEdit.setSizer(this);
                // The position comes from the edit's saved selection, not the current one, so the
                // editor stays over the cell where the edit started; a merged cell widens it to
                // the whole merged area.
                TCellConst cell = m_cellEditInfo.getSelectionState().m_selection.getActiveCellConst();
                int nRow1 = cell.getRow();
                int nRow2 = nRow1;
                int nCol1 = cell.getCol();
                int nCol2 = nCol1;
                TArea mergeCell = getSheet().getMergedCell(nRow1, nCol1);
                if (mergeCell != null) {
                    nRow1 = mergeCell.getRow1();
                    nCol1 = mergeCell.getCol1();
                    nRow2 = mergeCell.getRow2();
                    nCol2 = mergeCell.getCol2();
                }

                // the editor is moved off screen when its cell is not visible
                if ((sheet().getSheetNumber() != m_cellEditInfo.getSelectionState().m_currentSheet ? 0 : m_view.rangeToPixels(nRow1, nCol1, nRow2, nCol2,
                        m_inCellEditRect)) != 1) {
                    m_inCellEditRect.set(-1000, -1000, 0, 0);
                } else {
                    // The cell rectangle grows by 2 pixels each way and then to the editor's
                    // preferred height and width; this becomes the minimum size, and the pane area
                    // inside the headers, clipped to the pane end, becomes the maximum.
                    m_inCellEditRect.inflate(2, 2);
                    int nHeight = nativeEdit.getPreferredSize().height;
                    if (m_inCellEditRect.getHeight() < nHeight) {
                        m_inCellEditRect.bottom = m_inCellEditRect.top + nHeight;
                    }
                    int nWidth = nativeEdit.getPreferredSize().width;
                    if (m_inCellEditRect.getWidth() < nWidth) {
                        m_inCellEditRect.right = m_inCellEditRect.left + nWidth;
                    }

                    nativeEdit.setMinSize(m_inCellEditRect.left, m_inCellEditRect.top, m_inCellEditRect.right, m_inCellEditRect.bottom);

                    Painter painter = m_view.getPainter(m_view.getActivePane(), 35);
                    int nLeft = painter.m_colList.m_nFixedHdrPos + 1;
                    int nTop = painter.m_rowList.m_nFixedHdrPos + 1;
                    int nRight = painter.m_colList.m_nEndPos + 1;
                    int nBottom = painter.m_rowList.m_nEndPos + 1;

                    if (nRight > painter.m_colList.m_nPos2) {
                        nRight = painter.m_colList.m_nPos2;
                    }
                    if (nBottom > painter.m_rowList.m_nPos2) {
                        nBottom = painter.m_rowList.m_nPos2;
                    }
                    nativeEdit.setMaxSize(nLeft - 2, nTop - 2, nRight + 2, nBottom + 2);
                }
                // The bounds are stored in m_rctSize as well, so getInCellEditRect and
                // sizeTextArea can compare against them without asking the editor.
                nativeEdit.setBounds(m_rctSize.x = m_inCellEditRect.left, m_rctSize.y = m_inCellEditRect.top, m_rctSize.width = m_inCellEditRect.getWidth(),
                        m_rctSize.height = m_inCellEditRect.getHeight());
                m_view.invalidateSelection();
            }
        }
    }

    /**
     * check that the editor bounds and m_rctSize are the same.
     */
    private boolean assertCellEditSize() {
        // Returns true so it can be called inside an assert and run only when assertions are on.
        Rectangle rctjava = new Rectangle();
        m_cellEditInfo.getCellEditor().getBounds(rctjava);

        assert rctjava.equals(m_rctSize);

        return true;
    }

    /**
     * Get editcontrol boundaries.
     * 
     * @param rect
     *            Rectangle to receive boundaries.
     * @return True if editing is in progress and the edit control is valid, and
     *         false otherwise.
     */
    boolean getInCellEditRect(Rect rect) {
        boolean bEditing = false;
        if (m_cellEditInfo != null && m_cellEditInfo.getCellEditor() != null) {
            assert assertCellEditSize();
            // Converts the stored width and height into right and bottom edges; the result is true
            // only while an in-cell editor exists.
            rect.set(m_rctSize.x, m_rctSize.y, m_rctSize.x + m_rctSize.width, m_rctSize.y + m_rctSize.height);
            bEditing = true;
        }
        return bEditing;
    }

    void deleteInCellEdit() {
        if (m_cellEditInfo != null) {
            MFTextArea nativeEdit = m_cellEditInfo.getCellEditor();
            if (nativeEdit != null) {
                // Focus is read before removal, so the view takes focus back only when the removed
                // editor had it.
                boolean bCellHasFocus = nativeEdit.isFocus();

                m_view.remove(nativeEdit.getNativeComponent(), true);

                m_cellEditInfo.deleteCellEditor();

                if (bCellHasFocus) {
                    m_view.requestFocus();
                }
            }
        }
    }

    /**
     * Enter the data into the active cell.
     * 
     * @param bAccept
     *            Normally true, false to cancel data entry.
     * @param bArrayEntry
     *            Enter data as array.
     * @return true if the edit was ended, false if it stays active.
     */

    private boolean checkEnterValue(boolean bAccept, boolean bArrayEntry) {
        // Percentage adjustment is on for the whole entry and is turned off in the outer finally
        // block on every exit path.
        getBook().setAdjustNumberForPercentageFormat(true);
        try {
            int row;
            int col;
            boolean bChanged = false;

            TextArea edit = getCellEditInfo().getCurCellEdit();
            row = m_view.getActiveRow();
            col = m_view.getActiveCol();

            // With no current editor, the editor of this controller's own edit is used: the edit
            // bar one if the edit was made there, else the in-cell one; without any editor the
            // value is not accepted.
            if (edit == null && m_curCellEditInfo == m_cellEditInfo) {
                edit = m_cellEditInfo.wasEditBarEdit() && m_cellEditInfo.m_edit != null ? m_cellEditInfo.m_edit : m_cellEditInfo.getCellEditor();
            }

            if (edit == null) {
                bAccept = false;
            }
            if (edit != null && bAccept) {
                try {
                    // The cell's current entry, with an array formula's first and last characters
                    // cut off as in startCellEdit, is stored as the data text when it differs; a
                    // change is then found through isModified or through a change in array form.
                    String sData = m_view.getActiveCellRange().getEntry();
                    if (sheet().isArrayFormula(row, col)) {
                        sData = sData.substring(1, sData.length() - 1);
                    }
                    if (!m_cellEditInfo.getDataText().equals(sData)) {
                        m_cellEditInfo.setDataText(sData);
                    }
                    // Array form alone counts as a change, so Ctrl+Shift+Enter on an unchanged
                    // formula enters it again as an array formula; a non-formula value is never
                    // entered as an array.
                    if (m_cellEditInfo.isModified() || bArrayEntry != sheet().isArrayFormula(row, col)) {
                        bChanged = true;
                        m_curCellEditInfo.updateData();
                        if (m_curCellEditInfo.isEditingFormula()) {
                            // A formula where formulas are not allowed beeps and keeps the edit
                            // open, with arrows no longer leaving it.
                            if (!getSheetViewInfo().isAllowFormulas()) {
                                beep();
                                m_cellEditInfo.m_bArrowsExitEditMode = false;
                                setCurCellEdit(edit);
                                return false;
                            }
                        } else {
                            bArrayEntry = false;
                        }
                    }
                } // end try
                catch (F1Exception ignored) {
                    assert logExceptionAndAssert(ignored);
                }
            }
            setCurCellEdit(null);
            CharBuffer data = m_cellEditInfo.getCharBuffer();

            // The text "getVersion()" entered with Control and Shift down shows the version string
            // and counts as a cancel, so nothing is written to the cell.
            if (data.equalsString("getVersion()") && isControlDown() && isShiftDown()) {
                ++m_cancelEditCount;
                m_view.messageBox(book().getVersionString(), null, (short) 1);
                notifyCancelEdit();

                return true;
            }

            if (bChanged) {
                boolean bInterceptEdit;
                UndoableEdit undoEdit = null;
                try {

                    // Listeners may end the edit themselves while being notified, in which case
                    // nothing is entered; a veto puts the editor back and keeps the edit open.
                    bInterceptEdit = notifyEndEdit(data);
                    if (m_curCellEditInfo == null) {
                        return false; // the edit was ended meanwhile
                    }
                    if (bInterceptEdit) {
                        setCurCellEdit(edit);
                        return false; // a listener rejected the edit.
                    }

                    Action action = getAction();

                    if (data.getLength() != 0) {
                        MFTextRuns inputruns = null;
                        if (m_cellEditInfo.getCellEditor() != null) {
                            inputruns = m_cellEditInfo.getDataRuns();
                        }
                        // Array entry fills the first selected area; the first font of the edit's
                        // text runs is then applied to the active cell when it differs from its
                        // format's font.
                        if (bArrayEntry) {
                            if (wantsUndoableEdit()) {
                                undoEdit = UndoableEdit.getRegionEdit(m_view, 1073741919);
                            }

                            Font defaultFont = null;
                            if (inputruns != null && inputruns.getNumFonts() > 0) {
                                defaultFont = book().newFont(inputruns.getFont(0));
                            }

                            TAreaConst selectionArea = m_view.getSelection().getAreaConst(0);

                            action.enterArrayFormula(m_view, selectionArea.getRow1(), selectionArea.getCol1(), selectionArea.getRow2(),
                                    selectionArea.getCol2(), data);
                            if (defaultFont != null) {
                                Cell cel = sheet().getCell(row, col);
                                if (cel != null && !cel.getFormat().getFont().equals(defaultFont)) {
                                    cel.setFont(defaultFont);
                                }
                            }
                        } else {
                            MFTextRuns runs;
                            runs = null;
                            if (inputruns != null && inputruns.getNumFonts() > 0) {
                                runs = new MFTextRuns();
                                runs.copy(inputruns, null);
                            }
                            // A normal entry gets its own copy of the edit's text runs.
                            int nRet = m_view.getActiveCellRange().setEntry(data, runs);
                            if ((nRet & 0x10) != 0) {
                                // the entry asks for the text runs to be dropped
                                sheet().getCell(row, col).setTextRuns(null);
                            }
                        }
                    } else {
                        // An empty entry clears the active cell inside an undo record instead of
                        // setting an empty entry.
                        if (wantsUndoableEdit()) {
                            undoEdit = UndoableEdit.getRegionEdit(m_view, 1073741919);
                        }
                        // empty entry clears the cell
                        action.clearRange(row, col, row, col, false, (short) 11, (short) 6, false);
                    }

                    if (undoEdit != null) {
                        fireUndoableEdit(undoEdit);
                        undoEdit = null;
                    }
                } // end try
                catch (Throwable e) {
                    assert logException(e);
                    if (e instanceof OutOfMemoryError) {
                        e = new F1Exception((short) 3);
                    }
                    // On any failure the edit is reopened with focus; validation exceptions are
                    // not shown from here, and false keeps the edit open so the user can correct
                    // it.
                    m_cellEditInfo.m_bArrowsExitEditMode = false;
                    setCurCellEdit(edit);
                    assert actrace("calling edit.requestFocus()");
                    if (!(e instanceof ValidationException))
                        m_view.showError(e);
                    edit.requestFocus();
                    return false;
                } // end catch
                finally {
                    if (undoEdit != null) {
                        undoEdit.die();
                    }
                } // end finally
            } else {
                // An unchanged value ends the edit as a cancel for the listeners, but still
                // returns true so the edit closes.
                notifyCancelEdit();
            }
            return true;
        } finally {
            getBook().setAdjustNumberForPercentageFormat(false);
        }
    }

    void updateEditorFocus() {
        // Focus is moved only when the view is active, has focus and an edit runs, so a view in
        // the background does not take focus from another window.
        if (m_view.isActive() && m_view.isFocus() && isEditing()) {
            m_activeEditor.requestFocus();
        }
    }

    boolean isEditingMode() {
        return m_activeEditor != null;
    }

    BookImpl book() {
        // Both accessors assert that the view has a book and sheet, which code outside an open
        // book must not rely on.
        assert m_view.getBook() != null;
        return m_view.getBook();
    }

    SheetImpl sheet() {
        assert m_view.getSheet() != null;
        return m_view.getSheet();
    }

    Painter painter(int nPane, int nType) {
        return m_view.getPainter(nPane, nType);
    }

    Painter painter(int nType) {
        return painter(m_view.getActivePane(), nType);
    }

    /**
     * Painter of the active pane with type 0; sizeTextArea uses its rectangle to clip the editor's
     * width.
     */
    Painter painter() {
        return painter(0);
    }

    @Override
    public boolean sizeTextArea(Rectangle awtRect) {
        boolean bModified = false;

        // Runs under the view's lock, released in the finally block even on the early return when
        // no in-cell editor exists.
        m_view.getLock();
        try {
            // A request equal to the last stored bounds returns false without work; any other
            // request is reported as a change.
            if (!awtRect.equals(m_rctSize)) {
                bModified = true;
                m_view.invalidateSelection();
                if (m_cellEditInfo == null || m_cellEditInfo.getCellEditor() == null) {
                    return false;
                }
                // grow the edited range by whole cells until it holds the
                // requested bounds
                TCellConst cell = m_cellEditInfo.getSelectionState().m_selection.getActiveCellConst();
                int row1 = cell.getRow();
                int row2 = cell.getRow();
                int col1 = cell.getCol();
                int col2 = cell.getCol();

                TArea mergeCell = getSheet().getMergedCell(row1, col1);
                if (mergeCell != null) {
                    row1 = mergeCell.getRow1();
                    col1 = mergeCell.getCol1();
                    row2 = mergeCell.getRow2();
                    col2 = mergeCell.getCol2();
                }

                boolean bFlag = true;
                int nMaxCol = getSheetViewInfo().getCompatibleMaxCol();
                int nMaxRow = getSheetViewInfo().getCompatibleMaxRow();
                // The edited range grows by whole cells until it holds the requested bounds: each
                // loop step adds a column or row on each side the request still passes, within the
                // sheet limits; a text wider than B2 grows to C2, then D2, until the right edge
                // fits.
                while (bFlag
                        && (sheet().getSheetNumber() != m_cellEditInfo.getSelectionState().m_currentSheet ? 0 : m_view.rangeToPixels(row1, col1, row2, col2,
                                m_inCellEditRect)) == 1) {
                    m_inCellEditRect.inflate(2, 2);
                    // Height is stretched to the request directly, so extra rows are added only
                    // when the request starts above or ends below the stretched rectangle.
                    if (m_inCellEditRect.getHeight() < awtRect.height) {
                        m_inCellEditRect.bottom = m_inCellEditRect.top + awtRect.height;
                    }

                    bFlag = false;
                    if (awtRect.x < m_inCellEditRect.left && col1 > 0) {
                        bFlag = true;
                        --col1;
                    }

                    if (awtRect.y < m_inCellEditRect.top && row1 > 0) {
                        bFlag = true;
                        --row1;
                    }
                    if (awtRect.x + awtRect.width > m_inCellEditRect.right && col2 < nMaxCol) {
                        bFlag = true;
                        ++col2;
                    }
                    if (awtRect.y + awtRect.height > m_inCellEditRect.bottom && row2 < nMaxRow) {
                        bFlag = true;
                        ++row2;
                    }
                } // end while

                // The request is rewritten to the grown cell rectangle, with its width clipped to
                // the painter's right edge, and stored as the new last size.
                awtRect.x = m_inCellEditRect.left;
                awtRect.y = m_inCellEditRect.top;
                awtRect.width = m_inCellEditRect.right - m_inCellEditRect.left;
                awtRect.height = m_inCellEditRect.bottom - m_inCellEditRect.top;

                if (awtRect.right() > painter().m_rect.right) {
                    awtRect.width = painter().m_rect.right - awtRect.x;
                }
                m_rctSize.setBounds(awtRect);
            }
        } finally {
            m_view.releaseLock();
        }
        return bModified;
    }

    /**
     * A right click in a cell or section editor leaves the edit as it is; the editor offers no
     * menu of its own.
     */
    @Override
    public void rightClick(int x, int y) {
    }

    /**
     * Update the display.
     */
    @Override
    public void update(TextArea edit, int nChange, int nParm1, int nParm2) {
        // Ignored while the view is inside eatSelectionChanged or has no edit info; only a font
        // change in the editor makes the view update.
        if (m_view.m_bInEatSelectionChanged == true || m_view.getEditInfo() == null) {
            return;
        }
        MFTextArea mftextarea = m_view.getEditInfo().getMFTextArea();
        if (mftextarea != null && mftextarea.isFontChanged()) {
            m_view.notifyViewUpdate();
        }
    }

    /**
     * Lets the listener, such as a design frame's undo list, be asked for and given the edits
     * made through this controller.
     */
    public void addUndoableEditListener(com.f1j.mvc.UndoableEditListener listener) {
        // Listeners are kept by the undo adapter; this controller only forwards registration to
        // it.
        getUndoAdapter().addUndoableEditListener(listener);
    }

    public void removeUndoableEditListener(com.f1j.mvc.UndoableEditListener listener) {
        getUndoAdapter().removeUndoableEditListener(listener);
    }

    public boolean isDraggingCells() {
        return m_bIsDragging;
    }

    @Override
    protected void onDblClickTab(int iTabNr) {
        // A protected book shows an error instead of the rename dialog; otherwise the dialog
        // repeats after each error from setTabText until a name is accepted or the dialog is
        // cancelled.
        if (book().isProhibited(Integer.MIN_VALUE)) {
            m_view.showError(new AccessDeniedException(AccessDeniedException.eBookIsProtected));
        } else {
            for (;;) {
                CharBuffer buf = new CharBuffer();
                m_view.getTabModel().getTabText(iTabNr, buf);

                Resources resources = Resources.getResources(m_view.getGroup(), m_view.getAdapter().getUILocale());
                String strText = m_view.getAdapter().editText(resources.getString(1073741899), buf.toString(), 1 /* single line */, 40, -1, -1);
                if (strText == null) {
                    break;
                }

                try {
                    UndoableEdit undoEdit = null;
                    if (wantsUndoableEdit()) {
                        undoEdit = UndoableEdit.getNonCellEdit(m_view, 1073741903, true);
                    }
                    m_view.setTabText(iTabNr, strText);
                    fireUndoableEdit(undoEdit);
                    break;
                } catch (F1Exception e) {
                    m_view.showError(e);
                }
            }
        }
    }

    private void performTabAction(int nTextId, TabAction action) {
        // A protected book shows an error and runs nothing; otherwise the action runs after its
        // undo record is made, the record is fired on success, and any Throwable is shown in the
        // view.
        if (book().isProhibited(Integer.MIN_VALUE)) {
            m_view.showError(new AccessDeniedException(AccessDeniedException.eBookIsProtected));
        } else {
            try {
                UndoableEdit undoEdit = null;
                if (wantsUndoableEdit()) {
                    undoEdit = UndoableEdit.getGlobalEdit(m_view, nTextId);
                }
                action.run();
                fireUndoableEdit(undoEdit);
            } catch (Throwable e) {
                m_view.showError(e);
            }
        }
    }

    @Override
    protected void onMoveTabs(final int nDropPoint) {
        performTabAction(1073741900, new TabAction() {
            @Override
            public void run() throws F1Exception {
                getBook().moveSheet(nDropPoint, getSSView().getBookViewInfo().getAPI());
            }
        });
    }

    @Override
    protected void onCopyTabs(final int nDropPoint) {
        performTabAction(1073741901, new TabAction() {
            @Override
            public void run() throws F1Exception {
                getBook().copySheet(nDropPoint, getSSView().getBookViewInfo().getAPI());
            }
        });
    }

    @Override
    protected void onNewTab() {
        performTabAction(1073741902, new TabAction() {
            @Override
            public void run() throws F1Exception {
                // The book grows by one sheet, which becomes the shown sheet and is scrolled into
                // sight in the tab bar.
                getBook().setNumSheets(getBook().getSheetCount() + 1);
                getSSView().setSheet(getBook().getSheet(getBook().getSheetCount() - 1));
                getSSView().ensureVisibleTab(getBook().getSheetCount());
            }
        });
    }

    @Override
    protected String getNewTabTooltipText() {
        return Resources.getResources(getSSView().getGroup()).getString(1073741902);
    }

    @Override
    protected com.f1j.ui.mvc.UIEvent.EContext getTabContext() {
        return UIEvent.eContextSheetTabs;
    }

    private com.f1j.ss.matrix.Controller getMatrixRangeController() {
        return (com.f1j.ss.matrix.Controller) m_view.getMatrixRangeView().getController();
    }

    // ModalHookClient section
    @Override
    public ModalHook getModalHook() {
        return m_modalHook;
    }

    @Override
    public void setModalHook(ModalHook hook) {
        // The hook is shared with the matrix range controller; clearing it also removes the view's
        // alternate selection.
        m_modalHook = hook;
        getMatrixRangeController().setModalHook(m_modalHook);
        if (m_modalHook == null) {
            m_view.setAlternateSelection(null);
        }
    }

    @Override
    public void activated() {
        // Activation and deactivation are passed on unchanged to the matrix range controller.
        getMatrixRangeController().activated();
    }

    @Override
    public void deactivated() {
        getMatrixRangeController().deactivated();
    }

    @Override
    public void updated() {
        // Updates go on only when the view has a matrix range view.
        if (m_view.hasMatrixRangeView())
            getMatrixRangeController().updated();
    }

    // redirection methods to the textbox state machine
    private TextboxEditInfo m_textEdit = new TextboxEditInfo(this);

    @Override
    public void endEditTextbox(boolean bAccept) {
        m_textEdit.endEdit(bAccept);
    }

    @Override
    public MFTextArea getEditTextboxArea() {
        return m_textEdit.getMFTextArea();
    }

    @Override
    public boolean isEditTextbox(ClientTextbox textbox) {
        return m_textEdit.isEditing(textbox);
    }

    public boolean isEditTextbox(Component comp) {
        return m_textEdit.isEditing(comp);
    }

    @Override
    public void setEditTextboxBounds(Rect r) {
        m_textEdit.setEditorBounds(r);
    }

    @Override
    public void startEditTextbox(ClientTextbox textbox, Rect r) {
        m_textEdit.startEdit(textbox, r);
    }

    // end redirection methods

    SelectionState makeSelectionState() {
        // Instances can only be made through this method or by this class, because the constructor
        // is private.
        return new SelectionState();
    }

    /**
     * saves the current selection, selected sheets and current sheet with
     * respect to an edit.
     */
    class SelectionState {
        /**
         * Set by endSSEdit and endSectionEdit around their sheet switch, so eatSelectionChanged
         * ignores the selection change it causes.
         */
        private boolean m_endEditBusy;
        private Selection m_selection;
        /**
         * Copy of the selected sheet flags taken when the edit starts; compared by value with the
         * current flags to detect a change of the sheet selection.
         */
        private boolean[] m_selectedSheets;
        private int m_currentSheet;

        private SelectionState() {
            m_selection = new Selection(getSheetViewInfo());
        }

        @Override
        public String toString() {
            // The busy flag is added to the text only when assertions are on; otherwise the plain
            // object text is returned.
            IndirectValue result = new IndirectValue(super.toString());

            assert new Debug.AssertBlock() {
                @Override
                protected void run() {
                    result.set(SelectionState.super.toString() + "\tbEndEditBusy=" + m_endEditBusy);
                }
            }.result();
            return (String) result.get();
        }
    }
}
