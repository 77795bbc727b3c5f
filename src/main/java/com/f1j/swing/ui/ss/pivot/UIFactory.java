/*
 * Connects pivot-range commands from menus, context menus and mouse events to the pivot model of
 * the book that this factory's panel holds. Commands enter through onCommand and actionPerformed.
 * Each reads the active field, the selected range and the pivot range from a lazily built helper,
 * checks preconditions, and then opens a dialog or changes the range, usually inside an
 * UndoableEditWrapper named from the command's resource string. updateCommandUI and the allow*
 * queries work out enabled and checked states for the same command ids. The factory also answers
 * the book's pivot group as a decision and error listener, but only after a getHelper call has
 * found that group.
 */
package com.f1j.swing.ui.ss.pivot;

import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.UndoableEdit;
import com.f1j.ss.View;
import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.FieldGroupDef;
import com.f1j.ss.pivot.Item;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.ss.pivot.PivotRangeDef;
import com.f1j.ss.pivot.PivotRangeModel;
import com.f1j.ss.pivot.PivotRangeOptions;
import com.f1j.ss.pivot.Range;
import com.f1j.ss.pivot.SelectionException;
import com.f1j.stdgui.ui.ss.pivot.Resources;
import com.f1j.swing.tools.OptionPane;
import com.f1j.swing.ui.ss.FormatCellsDlg;
import com.f1j.ui.mvc.UIEvent;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.RscBase;
import com.f1j.util.Tools;

import java.awt.Rectangle;

import javax.swing.SwingUtilities;

/**
 * Pivot ranges user interface factory.
 */
public class UIFactory extends com.f1j.swing.tools.UIFactory implements com.f1j.ss.pivot.DecisionListener, com.f1j.ss.pivot.ErrorListener {

    /**
     * Public entry point; it goes through the private constructor, which takes the resource base
     * from the panel adapter's group.
     */
    public static UIFactory create(com.f1j.swing.common.Panel panel) {
        return new UIFactory(panel);
    }

    /**
     * Keeps a separate pivot Resources object for the decision and error messages, alongside the
     * rscImpl given to the superclass. Listener registration is deferred because the book may not
     * have a pivot group yet.
     */
    protected UIFactory(com.f1j.swing.common.Panel panel, com.f1j.util.RscBase rscImpl) {
        super(panel, rscImpl);

        // These resources supply the message strings used by onPageItemRename,
        // onPivotRangeTooLarge, onValueOverwrite and onError.
        m_localResources = Resources.lockAndGetResources(panel.getAdapter().getGroup());

         // listeners are registered lazily in getHelper()
        m_needListeners = true;
    }

    /**
     * The same group's pivot resources also become the superclass resource base, so command
     * presentation strings and local messages come from one group.
     */
    private UIFactory(com.f1j.swing.common.Panel panel) {
        this(panel, Resources.lockAndGetResources(panel.getAdapter().getGroup()));
    }


    /**
     * Returns a pivot model for the book we are working with.
     */
    private PivotRangeModel getPivotModel() {
        // Read fresh on every call rather than cached. The is*Selection queries below still guard
        // against a null result.
        return m_jBook.getPivotRangeModel();
    }


    /**
     * Built on first use and reused after that. There is no synchronization here; onCommand and
     * updateCommandUI call it while holding the panel lock.
     */
    public final com.f1j.swing.ui.ss.UIHelper getSSHelper() {
        if (m_ssHelper == null) {
            this.m_ssHelper = new com.f1j.swing.ui.ss.UIHelper(m_jBook);
        }
        return m_ssHelper;
    }

    /**
     * Besides returning the shared pivot helper, this registers the factory as decision and error
     * listener on the book's pivot group. While the book has no pivot group, the check simply
     * repeats on the next call, so registration happens at most once per instance and only once a
     * group exists.
     */
    public final UIHelper getHelper() {
        if (m_needListeners) {
            // we haven't set ourselves as a listener on this book yet
            // if the book contains pivot ranges then lets set ourselves
            // as a listener on them now
            com.f1j.ss.Book book = m_jBook.getBook();
            if (book.hasPivotGroup()) {
                com.f1j.ss.pivot.PivotGroup pivotGroup = book.getPivotGroup();
                pivotGroup.addDecisionListener(this);
                pivotGroup.addErrorListener(this);
                // Cleared only after both listeners are added, which prevents registering this
                // factory twice on the same group.
                m_needListeners = false;
            }
        }
        if (m_helper == null) {
            this.m_helper = new UIHelper(m_jBook);
        }
        return m_helper;
    }


    /**
     * Reuses the field's existing group definition, or asks the field to create one. If both
     * return null, the field cannot be grouped. The field's check call runs before the dialog
     * opens and can throw to stop it. A definition that is neither date nor numeric opens nothing
     * and only trips the assertion.
     */
    private void showGroupDialog(Field field) throws F1Exception {

        FieldGroupDef def = field.getFieldGroupDef();
        if (def == null) {
            def = field.createFieldGroupDef();
        }

        if (def == null) {
            throw new SelectionException(SelectionException.eCannotGroup);
        }

        if (def.getType() == FieldGroupDef.EType.eDate) {
            field.checkCanShowDateGroupDialog();
            showDialog(new DateGroupDlg(m_jBook, field, def));
        }
        else if (def.getType() == FieldGroupDef.EType.eNumeric) {
            field.checkCanShowNumericGroupDialog();
            showDialog(new NumericGroupDlg(m_jBook, field, def));
        }
        else {
            assert Debug.dumpStack();
        }
    }


    /**
     * Uses the selection to group a pivot range by the current field.
     *
     * @param command command to be executed
     * @exception com.f1j.util.F1Exception
     *
     * @exception SelectionException
     */
    public void groupSelection(int command) throws F1Exception {

        // Grouping needs an active non-data, non-summary field outside the page area that has at
        // least one item.
        Field field = getHelper().getActiveField();
        if (field == null || field.isDataField() || field.isSummary() || field.getOrientation() == PivotRange.EArea.page || field.getItemCount() < 1) {
            throw new SelectionException(SelectionException.eCannotGroup);
        }
        // When items are not always displayed, a range with no data fields leaves nothing to
        // group, so it is rejected.
        if (getHelper().getOptions().alwaysDisplayItems() == false &&
                getHelper().getPivotRange().getArea(PivotRange.EArea.data).getFieldCount() == 0) {
            throw new SelectionException(SelectionException.eCannotGroup);
        }

        Range range = getHelper().getRange();

        boolean rangeContainsFieldTitle = getHelper().rangeContainsFieldTitle();

        // The selection must include either a field title or a data line; anything else, such as
        // only blanks or totals, cannot be grouped.
        if (!rangeContainsFieldTitle && !range.containsDataLine()) {
            throw new SelectionException(SelectionException.eCannotGroup);
        }

        Item[] selectedItems;
        // A selected field title stands for the whole field, so no items are collected and
        // selectedItems stays null. A failure while listing items is reported as a grouping error
        // instead of being passed through.
        try {
            selectedItems = rangeContainsFieldTitle ? null : range.getItems(field);
        }
        catch (F1Exception e) {
            throw new SelectionException(SelectionException.eCannotGroup);
        }

        // Worked cases. Non-numeric field, no group definition: range.group runs directly. Numeric
        // field with 3 items selected and no definition: direct group. The same with an existing
        // definition: dialog. Numeric field with 1 item selected or its title selected: the first
        // test is false, so the dialog opens.
        if (selectedItems != null && selectedItems.length > 1 || !field.isNumeric()) {
            // several items are selected or the field is not numeric
            if (field.getFieldGroupDef() == null && (field.isGrouped() || !field.isNumeric() || selectedItems != null && selectedItems.length > 1)) {
                // no group def yet, so the range can group the selection directly
                clearUndoableEdits();
                // This change runs outside any undoable edit wrapper and is preceded by
                // clearUndoableEdits, the same pairing used by ungroup, refresh and listFormulas.
                range.group(field);
            }
            else {
                // show the group settings dlg so the user can specify the settings
                showGroupDialog(field);
            }
        }
        else {
            // show the group settings dlg so the user can specify the settings
            showGroupDialog(field);
        }
    }

    /**
     * Uses the selection to ungroup a pivot range by the current field.
     *
     * @param command command to be executed
     * @exception SelectionException
     * @exception com.f1j.util.F1Exception
     */
    public void ungroup(int command) throws SelectionException, F1Exception {

        // Unlike grouping, ungrouping has no preconditions beyond an active field, a selection
        // that doesn't mix titles and data lines, and a row or column orientation.
        Field field = getHelper().getActiveField();
        if (field == null) {
            throw new SelectionException(SelectionException.eCannotUngroup);
        }

        Range range = getHelper().getRange();

        // A mixed selection returns silently instead of raising an error.
        if (getHelper().rangeContainsFieldTitle() && range.containsDataLine()) {
            // a selection mixing field titles and data lines is ignored
            return;
        }
       // A field that isn't grouped is a no-op, not an error.
       if (!field.isGrouped()) {
            // nothing to do
            return;
        }

        // The orientation comes from the helper, not from the field itself. Page and data
        // orientations raise the cannot-ungroup error.
        PivotRange.EArea orientation = getHelper().getFieldOrientation();
        if (orientation != PivotRange.EArea.row && orientation != PivotRange.EArea.column) {
            throw new SelectionException(SelectionException.eCannotUngroup);
        }

        clearUndoableEdits();
        range.ungroup(field);
    }


    /**
     * The validity check runs only when a pivot range is selected, and it throws before any edit
     * starts. Inside the edit, the options flag is flipped and the definition read from the helper
     * is then handed back to the model through applyPivotRangeDef.
     */
    public void toggleAlwaysDisplayItems(int command) throws F1Exception, Throwable {
        PivotRange pivotRange = getHelper().getPivotRange();
        if (pivotRange != null) {
            pivotRange.checkIsValidPivotRange();
        }

        // Pattern used by every undoable command here: doUndoableEdit holds the change, and invoke
        // runs it with an edit named from the command's short presentation string, or with null
        // when wantsUndoableEdit is false.
        new UndoableEditWrapper(createUndoablePivotRangeEdit(command)) {
            protected void doUndoableEdit() throws F1Exception {
                PivotRangeDef def = getHelper().getDefinition();
                PivotRangeOptions options = getHelper().getOptions();
                options.setAlwaysDisplayItems(!options.alwaysDisplayItems());
                getPivotModel().applyPivotRangeDef(def);
            }
        }.invoke();
    }


    /**
     * Same test as allowCalcField, allowSolveOrder, allowListFormulas and allowAutoFormat: pivot
     * ranges are allowed on the sheet and a pivot range is selected.
     */
    public boolean allowAlwaysDisplayItems() {
        return allowUsePivotRanges() && getHelper().hasSelectedPivotRange();
    }


    public boolean alwaysDisplayingItems() {
        assert allowAlwaysDisplayItems();
        PivotRangeOptions options = getHelper().getOptions();
        // Returns false when the helper has no options, even though the assertion expects a
        // selected pivot range.
        return options != null ? options.alwaysDisplayItems() : false;
    }


    /**
     * Requires an active field, a range that accepts the active cell, and pivot ranges allowed on
     * the sheet. Data fields are excluded. Row and column fields then need to be non-summary. Any
     * other orientation passes only as the data area with drill-down enabled, so page fields
     * always give false.
     */
    public boolean allowShowHideDetail() {
        Field field = getHelper().getActiveField();
        if (field == null) {
            return false;
        }

        // get active cell and range
        com.f1j.ss.View book = m_jBook.getSSView();
        boolean allow = getHelper().getRange().canShowHideDetail(book.getActiveRow(), book.getActiveCol());
        allow = allow && allowUsePivotRanges();
        if (field != null) {
            allow = allow && !field.isDataField();
            if (allow) {
                PivotRange.EArea orientation = getHelper().getFieldOrientation();
                if (orientation == PivotRange.EArea.row || orientation == PivotRange.EArea.column) {
                    // a row/col field
                    allow = !field.isSummary(); // does the range allow this operation on this field?
                } else {
                    allow = orientation == PivotRange.EArea.data && getHelper().getPivotRange().isDrillDownEnabled(); // does the range allow this operation on this field?
                }
            }
        }
        return allow;
    }


    /**
     * Inner fields open a dialog for choosing the field to show detail by. Outer fields show
     * detail at once at the active cell, inside an undoable edit.
     */
    public void showDetail(int command) throws F1Exception, Throwable {
        Field field = getHelper().getActiveField();
        if (field == null) {
            throw new SelectionException(SelectionException.eCannotShowHideDetail);
        }
        assert getHelper().getFieldOrientation() == PivotRange.EArea.row || getHelper().getFieldOrientation() == PivotRange.EArea.column || getHelper().getFieldOrientation() == PivotRange.EArea.data;

        // get active cell and range
        final Range range = getHelper().getRange();

        if (field.isInner()) { // inner field: let the user pick the field to show the detail by
            PivotRange pivotRange = getHelper().getPivotRange();
            PivotRange.EArea orientation = getHelper().getFieldOrientation();

            // build up an array of the fields on which to operate, all fields in other areas
            Field[] fields = new Field[pivotRange.getFieldCount()];
            int nextIndex = 0;
            for (int i = 0; i < fields.length; i++) {
                Field f = pivotRange.getField(i);
                if (f.getOrientation() != orientation) {
                    fields[nextIndex++] = f;
                }
            }
            // With no fields in other areas there is nothing to offer, so the user only hears a
            // beep; no error is raised.
            if (nextIndex == 0) {
                // if there are no other fields on which to operate
                // then nothing to do
                Tools.beep();
            }
            else {
                // Blank lines, subtotals and grand totals in the selection refuse the dialog with
                // a show/hide detail error.
                if (range.containsBlankLine()
                    || range.containsSubtotal()
                    || range.containsGrandTotal()) {
                    throw new SelectionException(SelectionException.eCannotShowHideDetail);
                }
                showDialog(new ShowDetailDlg(m_jBook, field, range, fields));
            }
        }
        else {
            // outer range field which requires no user intervention to show detail
            new UndoableEditWrapper(createUndoablePivotRangeEdit(command)) {
                protected void doUndoableEdit() throws F1Exception {
                    View book = m_jBook.getSSView();
                    // show the details, a new sheet may be created
                    SheetImpl oldSheet = book.getSheet();
                    Sheet sheet = range.showDetail(book.getActiveRow(), book.getActiveCol());
                    // When a different sheet comes back, it becomes the view's sheet. Its whole
                    // used area, from row 0 and column 0 to its last row and column, is selected
                    // and its columns autofit.
                    if (oldSheet != sheet) {
                        // if we created a new sheet then select the whole sheet
                        // and make it the active sheet
                        m_jBook.getSSView().setSheet(sheet);
                        m_jBook.setSelection(0, 0, sheet.getLastRow(), sheet.getLastCol());
                        // autofit the columns of the entire sheet
                        m_jBook.setColWidthAuto(0, 0, sheet.getLastRow(), sheet.getLastCol(), false);
                    }
                }
            }.invoke();
        }
    }


    /**
     * Unlike showDetail, a non-row/column orientation returns silently here instead of failing.
     */
    public void hideDetail(int command) throws SelectionException, F1Exception, Throwable {
        final Field field = getHelper().getActiveField();

        if (field == null) {
            throw new SelectionException(SelectionException.eCannotShowHideDetail);
        }

        // only a row/column field can show/hide detail
        PivotRange.EArea orientation = getHelper().getFieldOrientation();
        if (orientation != PivotRange.EArea.row && orientation != PivotRange.EArea.column) {
            return;
        }

        // Both field and range are captured before invoke, so the edit acts on the selection as it
        // was when the command started.
        final Range range = getHelper().getRange();

        new UndoableEditWrapper(createUndoablePivotRangeEdit(command)) {
            protected void doUndoableEdit() throws F1Exception {
                range.hideDetail(field);
            }
        }.invoke();
    }


    /**
     * Chooses between hiding and showing detail from the single item under the selection. It
     * passes the same command ids that onCommand uses for hideDetail and showDetail, and those ids
     * also name the undoable edit.
     */
    private void toggleShowHideDetail() throws F1Exception, Throwable {
        Field field = getHelper().getActiveField();
        Item[] items = getHelper().getRange().getItems(field);
        assert items.length == 1;
        if (items[0].isShowingDetail()) {
            hideDetail(1073741841);
        }
        else {
            showDetail(1073741842);
        }
    }


    /**
     * The field's check call can throw before any dialog opens. Summary fields get their own
     * settings dialog.
     */
    public void showFieldSettingsDlg() throws F1Exception {
        Field field = getHelper().getActiveField();
        field.checkCanShowFieldSettings();
        if (field.isSummary()) {
            showDialog(new SummaryFieldSettingsDlg(m_jBook, field));
        }
        else {
            showDialog(new FieldSettingsDlg(m_jBook, field));
        }
    }


    public void showTableOptionsDlg() {
        showDialog(new PivotRangeOptionsDlg(m_jBook));
    }


    /**
     * Only reached for ordinary row, column or page fields; summary and data fields are excluded
     * by the assertion alone.
     */
    public void showSortAndTopTenDlg() {
        Field field = getHelper().getActiveField();
        assert !field.isSummary() && !field.isDataField();
        showDialog(new AdvancedFieldSettingsDlg(m_jBook, field));
    }


    public void showContextMenu(UIEvent uiEvent) {
        // Opens the popup menu at the event's position; the two ids are handed on to doPopupMenu
        // unchanged.
        doPopupMenu(1073741852, 1073741853, uiEvent.getX(), uiEvent.getY());
    }



    /**
     * Only the pivot-range and filter contexts are handled. Every Throwable is reported through
     * showError and never propagated. On double click: a field label opens field settings, an
     * outer row or column field toggles detail, and anything else asks for detail.
     */
    public void actionPerformed(UIEvent uiEvent) {
        try {
            UIEvent.EContext context = uiEvent.getContext();
            if (context == com.f1j.ss.UIEvent.eContextPivotRange) {
                if (uiEvent.isActionRBtnDown()) {
                    showContextMenu(uiEvent);
                }
                else if (uiEvent.getAction() == com.f1j.ss.UIEvent.eActionDblClick) {
                    Field field = getHelper().getActiveField();
                    if (field != null) {
                        if (getPivotModel().isFieldLabelActive()) {
                            showFieldSettingsDlg();
                        }
                        else {
                            PivotRange.EArea orientation = getHelper().getFieldOrientation();
                            if ((orientation == PivotRange.EArea.row ||
                                    orientation == PivotRange.EArea.column) &&
                                    !field.isInner()) {
                                toggleShowHideDetail();
                            }
                            else {
                                showDetail(1073741842);
                            }
                        }
                    }
                    else {
                        // A double click in the pivot context with no active field is treated as
                        // unexpected and only asserted.
                        assert Debug.dumpStack();
                    }
                }
            }
            else if (context == com.f1j.ss.UIEvent.eContextPivotRangeFilter) {
                // The filter context is expected to carry a pivot UIEvent, whose field and
                // selection rectangle the filter dialog needs. Any other event type here fails the
                // cast and reaches showError.
                showFieldItemFilterDlg((com.f1j.ss.pivot.UIEvent)uiEvent);
            }
        }
        catch (Throwable t) {
            showError(t);
        }
    }


    /**
     * The dialog's top-left corner sits just below the clicked selection. For example, rect (x
     * 100, y 40, width 80, height 20) places it at (100, 60). The title is cleared after
     * positioning.
     */
    private void showFieldItemFilterDlg(com.f1j.ss.pivot.UIEvent uiEvent) throws F1Exception {
        Rectangle rect = uiEvent.getSelectionRect();

        Dialog dlg;

        Field field = uiEvent.getField();
        field.checkCanShowItemFilterDlg();
        boolean pageField = field.getOrientation() == PivotRange.EArea.page;
        if (pageField) {
            dlg = new PageFilterDlg(m_jBook, uiEvent.getField());
        }
        else {
            dlg = new RowColumnFilterDlg(m_jBook, uiEvent.getField());
        }
        dlg.setTopLeftPosition(rect.x, rect.y + rect.height);
        dlg.setTitle(null);
        showDialog(dlg);
    }


    public boolean allowCalcField() {
        return allowUsePivotRanges() && getHelper().hasSelectedPivotRange();
    }

    /**
     * Calculated items need an active field that is neither the data field nor a summary.
     */
    public boolean allowCalcItem() {
        Field field = getHelper().getActiveField();
        return allowUsePivotRanges() && field != null && !field.isDataField() && !field.isSummary();
    }

    public boolean allowSolveOrder() {
        return allowUsePivotRanges() && getHelper().hasSelectedPivotRange();
    }

    public boolean allowListFormulas() {
        return allowUsePivotRanges() && getHelper().hasSelectedPivotRange();
    }


    /**
     * Does nothing when no pivot range is selected; otherwise the range's check may throw before
     * the dialog opens.
     */
    public void showCalcField() throws F1Exception {
        PivotRange pivotRange = getHelper().getPivotRange();
        if (pivotRange != null) {
            pivotRange.checkCanAddCalculatedField();
            showDialog(new InsertCalcDlg(m_jBook, pivotRange, null));
        }
    }

    /**
     * The null third argument in showCalcField means a calculated field; here the active field is
     * passed for a calculated item.
     */
    public void showCalcItem() throws F1Exception {
        Field field = getHelper().getActiveField();
        field.checkCanAddCalculatedItem();
        showDialog(new InsertCalcDlg(m_jBook, getHelper().getPivotRange(), field));
    }

    public void showSolveOrder() {
        showDialog(new SolveOrderDlg(m_jBook, getHelper().getPivotRange()));
    }

    /**
     * The sheet returned by listFormulas becomes the view's active sheet.
     */
    public void listFormulas() throws F1Exception {
        clearUndoableEdits();
        Sheet sheet = getHelper().getPivotRange().listFormulas();
        m_jBook.getSSView().setSheet(sheet);
    }


    public void formatCells() throws Throwable {
        showDialog(new FormatCellsDlg(m_jBook));
    }


    public void showAutoFormatDlg() throws Throwable {
        showDialog(new AutoFormatDlg(m_jBook, getHelper().getPivotRange()));
    }


    public void showWizard(String defaultFilePath) throws Throwable {
        showDialog(new Wizard(m_jBook, defaultFilePath));
    }


    /**
     * Refreshes only the helper's current pivot range, after clearing the undo list.
     */
    public void refresh() throws F1Exception {
        clearUndoableEdits();
        getPivotModel().refresh(getHelper().getPivotRange());
    }


    public void hide(int command) throws SelectionException, F1Exception, Throwable {
        new UndoableEditWrapper(createUndoablePivotRangeEdit(command)) {
            protected void doUndoableEdit() throws F1Exception {
                getHelper().getRange().hide();
            }
        }.invoke();
    }


    /**
     * The range and field are looked up when invoke runs doUndoableEdit, not when the wrapper is
     * built, so they follow the current selection.
     */
    private class UndoableMoveWrapper extends UndoableEditWrapper {

        Range.EMoveType m_moveType;

        UndoableMoveWrapper(UndoableEdit undoableEdit, Range.EMoveType moveType) {
            super(undoableEdit);
            m_moveType = moveType;
        }

        protected void doUndoableEdit() throws F1Exception {
            Range range = getHelper().getRange();
            Field field = getHelper().getActiveField();
            assert field != null;
            range.move(m_moveType, field);
        }
    }


    public void moveToBeginning(int command) throws SelectionException, F1Exception, Throwable{
        new UndoableMoveWrapper(createUndoablePivotRangeEdit(command), Range.EMoveType.eToBeginning).invoke();
    }

    /**
     * The edit name comes from m_undoMoveStr rather than from either argument. That string is set
     * only by setMoveTitle, so it reflects the last menu update and is null before any update.
     */
    public void moveToPrevious(int command, int group) throws SelectionException, F1Exception, Throwable{
        new UndoableMoveWrapper(createUndoablePivotRangeEdit(m_undoMoveStr), Range.EMoveType.eToPrevious).invoke();
    }

    public void moveToNext(int command, int group) throws SelectionException, F1Exception, Throwable{
        new UndoableMoveWrapper(createUndoablePivotRangeEdit(m_undoMoveStr), Range.EMoveType.eToNext).invoke();
    }

    public void moveToEnd(int command) throws SelectionException, F1Exception, Throwable{
        new UndoableMoveWrapper(createUndoablePivotRangeEdit(command), Range.EMoveType.eToEnd).invoke();
    }


    /**
     * Returns null when undo is not wanted; the wrappers accept that null and still run the edit.
     */
    public UndoableEdit createUndoablePivotRangeEdit(String name) {
        return wantsUndoableEdit() ? UndoableEdit.getSheetEdit(m_jBook.getSSView(), name) : null;
    }


    public UndoableEdit createUndoablePivotRangeEdit(int command) {
        return wantsUndoableEdit() ? UndoableEdit.getSheetEdit(m_jBook.getSSView(), m_rscImpl.getShortPresentationString(command)) : null;
    }


    /**
     * Runs under the panel lock, released in finally. Every id, including unknown ones and ones
     * that failed, returns true. Failures are shown through showError instead of thrown. Previous
     * and next moves get fixed ids instead of nid.
     */
    public boolean onCommand(int nid, int wParam, java.awt.Component hWndParent) {

        boolean retVal;

        com.f1j.swing.common.Panel jPanel = m_jPanel;

        jPanel.getLock();
        try {
            switch (nid) {

                case 1073741835:
                    selectLabel();
                    break;
                case 1073741836:
                    selectData();
                    break;
                case 1073741837:
                    selectLabelAndData();
                    break;
                case 1073741838:
                    selectEntireTable();
                    break;
                case 1073741851:
                    showTableOptionsDlg();
                    break;
                case 1073741832:
                    refresh();
                    break;
                case 1073741830:
                    formatCells();
                    break;
                case 1073741831:
                    showWizard(""); // no default file path
                    break;
                case 1073741833:
                    hide(nid);
                    break;
                case 1073741844:
                    ungroup(nid);
                    break;
                case 1073741843:
                    groupSelection(nid);
                    break;
                case 1073741841:
                    hideDetail(nid);
                    break;
                case 1073741842:
                    showDetail(nid);
                    break;
                case 1073741846:
                    moveToBeginning(nid);
                    break;
                case 1073741847:
                    // These are the same two ids that updateCommandUI passes to setMoveTitle.
                    moveToPrevious(1073741857, 1073741855);
                    break;
                case 1073741848:
                    moveToNext(1073741857, 1073741855);
                    break;
                case 1073741849:
                    moveToEnd(nid);
                    break;
                case 1073741850:
                    showFieldSettingsDlg();
                    break;
                default :
                    break;
            }
            retVal = true;
        }
        catch (Throwable e) {
            showError(e);
            retVal = true;
        }
        finally {
            jPanel.releaseLock();
        }
        return retVal;
    }


    /**
     * Undo name for previous and next moves, written by setMoveTitle during menu updates and read
     * by moveToPrevious and moveToNext.
     */
    private String m_undoMoveStr;

    /**
     * Starts with the first id's text, mnemonic and undo name. It switches to the second id's when
     * the selection includes a field title or the field is not in the row area; a summary field is
     * first replaced by the data field. For example, an active column field gets the second id,
     * while a row field with no title selected keeps the first.
     */
    public void setMoveTitle(com.f1j.swing.tools.CommandUI ui, int horizontal, int vertical) {
        ui.m_strText = m_rscImpl.getShortPresentationString(horizontal);
        ui.m_chMnemonic = m_rscImpl.getChar(horizontal);
        m_undoMoveStr = m_rscImpl.getShortPresentationString(horizontal);
        // a summary field is treated like the data field
        Field field = getHelper().getActiveField();
        if (field != null && field.isSummary()) {
            field = getHelper().getPivotRange().getDataField();
        }
        if (field != null) {
            PivotRange.EArea orientation = field.getOrientation();
            if (getHelper().rangeContainsFieldTitle() || orientation != PivotRange.EArea.row) {
                ui.m_strText = m_rscImpl.getShortPresentationString(vertical);
                ui.m_chMnemonic = m_rscImpl.getChar(vertical);
                m_undoMoveStr = m_rscImpl.getShortPresentationString(vertical);
            }
        }
    }


    public boolean allowUsePivotRanges() {
        // The sheet-level permission check behind most allow* queries. It reads the view's active
        // sheet on every call.
        return m_jBook.getSSView().getSheet().isAllowed(8192);
    }

    /**
     * Moving needs an active field and exactly one selected area covering a single cell; B2:B2
     * passes, B2:C2 does not. The range then decides whether the field can move toward the next or
     * previous position. Any F1Exception counts as not allowed.
     */
    public boolean allowMove(boolean forward) {
        Range range = getHelper().getRange();
        Field field = getHelper().getActiveField();
        com.f1j.ss.Range selection = getHelper().getSSRange();

        boolean allow = field != null && selection.getAreaCount() == 1;
        if (allow) {
            try {
                com.f1j.ss.Range area = selection.getArea(0);
                allow = area.getRow1() == area.getRow2() && area.getCol1() == area.getCol2();
            }
            catch (com.f1j.util.F1Exception ex) {
                // In builds without assertions, the exception is only turned into false.
                assert com.obvivio.util.Debug.logExceptionAndAssert(ex);
                allow = false;
            }
        }

        if (allow) {
            Range.EMoveType moveType = forward ? Range.EMoveType.eToNext : Range.EMoveType.eToPrevious;
            try {
                allow = range.canMove(moveType, field);
            }
            catch (com.f1j.util.F1Exception ex) {
                allow = false;
            }
        }
        return allow;
    }


    public boolean allowAutoFormat() {
        return allowUsePivotRanges() && getHelper().hasSelectedPivotRange();
    }


    public boolean allowCreateWizard() {
        // Unlike most queries here, this ignores the sheet's pivot permission. It only rejects
        // preview mode, protected sheets and chart sheets.
        return !m_jBook.isReportModePreview()
               && !m_jBook.getSSView().getSheet().isProtected()
               && !getSSHelper().m_bChartSheet;
    }


    public boolean allowHide() {
        return allowUsePivotRanges() && getHelper().hasActiveField();
    }


    public boolean allowFieldSettings() {
        return allowUsePivotRanges() && getHelper().hasActiveField();
    }

    public boolean allowFormatCells() {
        // Depends only on the spreadsheet helper, not on any pivot state.
        return getSSHelper().isCellFormatUsed();
    }


    public boolean allowGroup() {
        return allowUsePivotRanges() && getHelper().hasActiveField();
    }


    public boolean allowWizard() {
        return allowUsePivotRanges() && getHelper().getPivotRange() != null;
    }


    public boolean allowRefresh() {
        return allowUsePivotRanges() && getHelper().getPivotRange() != null;
    }


    public boolean allowTableOptions() {
        return allowUsePivotRanges() && getHelper().getPivotRange() != null;
    }

    public boolean isPivotSelection() {
        // The null guard lets these queries run before the book has a pivot model.
        return getPivotModel() != null && getPivotModel().isPivotSelection();
    }

    public boolean isPivotLabelSelection() {
        return getPivotModel() != null && getPivotModel().isPivotLabelSelection();
    }

    public boolean isPivotDataSelection() {
        return getPivotModel() != null && getPivotModel().isPivotDataSelection();
    }

    /**
     * Together with the next two, this splits the model's label and data flags into label only,
     * data only, and both, so at most one of the three is true.
     */
    public boolean isLabelSelected() {
        PivotRangeModel model = getPivotModel();
        return model != null && model.isPivotLabelSelection() && !model.isPivotDataSelection();
    }

    public boolean isDataSelected() {
        PivotRangeModel model = getPivotModel();
        return model != null && !model.isPivotLabelSelection() && model.isPivotDataSelection();
    }

    public boolean isLabelAndDataSelected() {
        PivotRangeModel model = getPivotModel();
        return model != null && model.isPivotLabelSelection() && model.isPivotDataSelection();
    }

    public boolean canSelectLabelOrData() {
        PivotRangeModel model = getPivotModel();
        // True when either flag is set, which is the enabled test for all three selection-mode
        // commands.
        return model != null && (model.isPivotLabelSelection() || model.isPivotDataSelection());
    }

    public void selectLabel() throws F1Exception {
        selectPivotRange(true, false);
    }

    public void selectData() throws F1Exception {
        selectPivotRange(false, true);
    }

    public void selectLabelAndData() throws F1Exception {
        selectPivotRange(true, true);
    }

    public void selectEntireTable() throws F1Exception {
        PivotRange pivotRange = getHelper().getPivotRange();
        if (pivotRange != null) {
            // Without a selected pivot range this is a no-op; otherwise labels and data are both
            // selected over the whole table.
            getPivotModel().setPivotSelectionEntireTable(pivotRange, PivotRangeModel.PivotSelectionType.BOTH);
        }
    }

    public boolean allowSelectEntireTable() {
        return getHelper().getPivotRange() != null;
    }


    /**
     * Runs under the panel lock, released in finally, and returns true for every id. Ids without a
     * case keep whatever state they already had. The three selection-mode commands are disabled
     * while a cell is being edited. The previous and next move commands refresh their text and
     * undo name through setMoveTitle before their enabled state is set.
     */
    public boolean updateCommandUI(com.f1j.swing.tools.CommandUI commandUI, java.awt.Component hWndParent) {
        com.f1j.swing.common.Panel jPanel = m_jPanel;

        jPanel.getLock();
        try {
            switch (commandUI.m_nID) {

                case 1073741835:
                    commandUI.m_bChecked = isLabelSelected();
                    commandUI.m_bEnabled = canSelectLabelOrData() && !getSSHelper().m_bIsEditingCell; // don't allow selection mode change while in edit mode
                    return true;
                case 1073741836:
                    commandUI.m_bChecked = isDataSelected();
                    commandUI.m_bEnabled = canSelectLabelOrData() && !getSSHelper().m_bIsEditingCell; // don't allow selection mode change while in edit mode
                    return true;
                case 1073741837:
                    commandUI.m_bChecked = isLabelAndDataSelected();
                    commandUI.m_bEnabled = canSelectLabelOrData() && !getSSHelper().m_bIsEditingCell; // don't allow selection mode change while in edit mode
                    return true;
                case 1073741838:
                    commandUI.m_bEnabled = allowSelectEntireTable() && !getSSHelper().m_bIsEditingCell;
                    return true;
                case 1073741851:
                    commandUI.m_bEnabled = allowTableOptions();
                    return true;
                case 1073741832:
                    commandUI.m_bEnabled = allowRefresh();
                    return true;
                case 1073741830:
                    commandUI.m_bEnabled = allowFormatCells();
                    return true;
                case 1073741839:
                    // This id is always disabled, and onCommand has no case for it.
                    commandUI.m_bEnabled = false;
                    return true;
                case 1073741831:
                    commandUI.m_bEnabled = allowWizard();
                    return true;
                case 1073741833:
                    commandUI.m_bEnabled = allowHide();
                    return true;
                case 1073741844:
                case 1073741843:
                    commandUI.m_bEnabled = allowGroup();
                    return true;
                case 1073741841:
                case 1073741842:
                    commandUI.m_bEnabled = allowShowHideDetail();
                    return true;
                case 1073741846:
                    commandUI.m_bEnabled = allowMove(false);
                    // Moving to the beginning uses the backward test, the same one used for moving
                    // to the previous position.
                    break;
                case 1073741847:
                    setMoveTitle(commandUI, 1073741857, 1073741855);
                    commandUI.m_bEnabled = allowMove(false);
                    break;
                case 1073741848:
                    setMoveTitle(commandUI, 1073741857, 1073741855);
                    // fall through
                case 1073741849:
                    // Reached by both the next and end ids, so both use the forward move test.
                    commandUI.m_bEnabled = allowMove(true);
                    return true;
                case 1073741850:
                    commandUI.m_bEnabled = allowFieldSettings();
                    return true;
            }
            return true;
        }
        finally {
            jPanel.releaseLock();
        }
    }


    /**
     * This method is called to allow the enable/disable state of menu items to be
     * updated in the UI.
     */
    public void updateCommandUIInfo() throws Throwable {
        // The spreadsheet helper updates first, then the pivot helper. The getHelper call here may
        // also register the pivot listeners.
        getSSHelper().updateCommandUIInfo();
        getHelper().updateCommandUIInfo();
    }


    private void selectPivotRange(boolean selectLabels, boolean selectData) throws F1Exception {
        // The selection type must be set on the range before setSelection, because the model takes
        // the range with its type already applied.
        Range range = getHelper().getRange();
        range.setPivotSelectionType(selectLabels, selectData);
        getPivotModel().setSelection(range);
    }


    /**
     * Expects the group lock and the Swing event thread, checked only by assertions. Off the event
     * thread, the decision is accepted without asking. Otherwise it is accepted only when the
     * dialog returns 0.
     */
    private boolean showDecisionDialog(String question) {
        assert getGroup().hasLock();
        assert SwingUtilities.isEventDispatchThread();

        if (!SwingUtilities.isEventDispatchThread()) {
            // we are running without the UI under test we should never reach here
            return true;
        }

        return OptionPane.showConfirmDialog(m_jBook,
            question,
            m_jBook.getApplicationName(),
            0,
            3)
           == 0;
    }



    public boolean onPageItemRename(String oldItemName, String newItemName) {
        // The resource message is formatted with the old and the new item name before the user is
        // asked.
        return showDecisionDialog(RscBase.formatString(m_localResources.getString(1073741824), oldItemName, newItemName));
    }


    public boolean onPivotRangeTooLarge() {
        return showDecisionDialog(m_localResources.getString(1073741825));
    }

    public boolean onValueOverwrite() {
        return showDecisionDialog(m_localResources.getString(1073741826));
    }


    /**
     * Same thread rules as showDecisionDialog, but off the event thread the message is simply
     * dropped.
     */
    private void showMessageDialog(String message) {
        assert getGroup().hasLock();
        assert SwingUtilities.isEventDispatchThread();

        if (!SwingUtilities.isEventDispatchThread()) {
            // we are running without the UI under test we should never reach here
            return;
        }

        OptionPane.showMessageDialog(m_jBook,
            message,
            m_jBook.getApplicationName(),
            0);
    }


    /**
     * Circular references get their own message; every other error type shares a single message.
     */
    public void onError(com.f1j.ss.pivot.ErrorListener.EType errorType) {
        showMessageDialog(errorType == com.f1j.ss.pivot.ErrorListener.EType.eCircularReference ?
            m_localResources.getString(1073741829) :
            m_localResources.getString(1073741828));
    }


    /**
     * Java runs this initializer after the superclass constructor and before the constructor body,
     * so it reads the panel stored by the superclass. A panel that is not a JBook fails here with
     * ClassCastException.
     */
    private final com.f1j.swing.engine.ss.JBook m_jBook = (com.f1j.swing.engine.ss.JBook) m_jPanel;
    private com.f1j.swing.ui.ss.UIHelper m_ssHelper;
    private UIHelper m_helper;

    private final Resources m_localResources;

    /**
     * Set in the constructor and cleared once by getHelper after the pivot group listeners are
     * added.
     */
    private boolean m_needListeners;

}
