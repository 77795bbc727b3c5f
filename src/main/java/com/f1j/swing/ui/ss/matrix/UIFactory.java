package com.f1j.swing.ui.ss.matrix;

import com.f1j.data.DataSet;
import com.f1j.ss.Range;
import com.f1j.ss.UndoableEdit;
import com.f1j.ss.datarange.DataRange;
import com.f1j.ss.datarange.DataRangeDef;
import com.f1j.ss.datarange.DataRangeModel;
import com.f1j.ss.datarange.DuplicateNameException;
import com.f1j.ss.datarange.Section;
import com.f1j.ss.matrix.DecisionListener;
import com.f1j.ss.matrix.ErrorListener;
import com.f1j.ss.matrix.FilterAndGroupModel;
import com.f1j.ss.matrix.MatrixCommandBuilder;
import com.f1j.ss.matrix.MatrixException;
import com.f1j.ss.matrix.MatrixGroup;
import com.f1j.ss.matrix.SheetInfo;
import com.f1j.ss.matrix.View;
import com.f1j.ss.report.functions.ReportFunctionsGroup;
import com.f1j.stdgui.ui.ss.matrix.Resources;
import com.f1j.swing.common.Panel;
import com.f1j.swing.designer.DesignFrame;
import com.f1j.swing.designer.Designer;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.CommandUI;
import com.f1j.swing.tools.WarningDlg;
import com.f1j.ui.mvc.UIEvent;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.InvalidNameException;
import com.f1j.util.RscBase;
import com.f1j.util.StringHelpers;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.event.PopupMenuEvent;

public class UIFactory extends com.f1j.swing.tools.UIFactory implements DecisionListener, ErrorListener
{
    static public UIFactory create(Panel component)
    {
        return new UIFactory(component);
    }

    private final JBook m_jBook;
    private com.f1j.swing.ui.ss.UIHelper m_ssHelper;
    private UIHelper m_helper;
    private final Resources m_localResources;
    private AreaUIFactory m_areaUIFactory;
    private boolean m_matrixGroupListenersSet = false;

    protected UIFactory(Panel component, RscBase resources)
    {
        super(component, resources);
        // The panel must be a JBook, or this cast fails.
        m_jBook = (JBook) m_jPanel;

        m_localResources = Resources.lockAndGetResources(component.getAdapter().getGroup());

        m_areaUIFactory = new AreaUIFactory(m_jBook, this);
    }

    private UIFactory(Panel component)
    {
        this(component, Resources.lockAndGetResources(component.getAdapter().getGroup()));
    }

    /**
     * Local convenience method to get at the matrix model.
     *
     * @return DataRangeModel for open JBook
     */
    private DataRangeModel getMatrixModel()
    {
        return m_jBook.getDataRangeModel();
    }

    /**
     * Returns the Swing ssview object this UI manages.
     *
     * @return JBook object
     */
    protected JBook getJBook()
    {
        return m_jBook;
    }

    /**
     * Returns the matrix range view of the spreadsheet
     *
     * @return  The view for the matrix ranges.
     */
    protected View getMatrixRangeView()
    {
        return m_jBook.getSSView().getMatrixRangeView();
    }

    /**
     * Returns the Swing ssview helper. This helper provides state information
     * of the spreadsheet.
     *
     * @return  The Standard UI spreadsheet helper object.
     */
    public final com.f1j.swing.ui.ss.UIHelper getSSHelper()
    {
        // Created lazily on first use and reused afterwards.
        if (m_ssHelper == null)
            m_ssHelper = new com.f1j.swing.ui.ss.UIHelper(m_jBook);

        return m_ssHelper;
    }

    /**
     * Returns the matrix range helper. This helper provides state of matrix range features
     * of the spreadsheet.
     *
     * @return  The UI matrix range helper object.
     */
    public final UIHelper getHelper()
    {
        // setup the decision listeners
        if (!m_matrixGroupListenersSet && m_jBook.getBook().hasReportFunctionsGroup())
        {
            ReportFunctionsGroup group = m_jBook.getBook().getReportFunctionsGroup();
            assert group instanceof MatrixGroup;
            ((MatrixGroup) group).setDecisionListener(this);
            ((MatrixGroup) group).setErrorListener(this);
        }

        if (m_helper == null)
            m_helper = new UIHelper(m_jBook);

        return m_helper;
    }

    public void createDataRange() throws Throwable
    {
        String name = m_localResources.getString(1073741824);

        new UndoableEditWrapper(createUndoableMatrixRangeEdit(name)) {
            protected void doUndoableEdit() throws F1Exception
            {
                final DataRangeDef def = getMatrixModel().getDataRangeDef();
                getMatrixModel().applyDataRangeDef(def);
            }
        }.invoke();
    }

    public void showListingWizard(String defaultFilePath) throws Throwable
    {
        showDialog(new ListingWizard(m_jBook, defaultFilePath));
    }

    /**
     * A wizard is allowed only on an unprotected, non-chart sheet with no matrix range selected.
     */
    public boolean allowCreateWizard()
    {
        return ((m_jBook.getSSView().getSheet().isProtected() == false)
                && (getSSHelper().m_bChartSheet == false))
                && !getHelper().hasSelectedMatrixRange();
    }

    public void showContextMenu(UIEvent uiEvent)
    {
        doPopupMenu(1073741827, 1073741828, uiEvent.getX(), uiEvent.getY());
    }

    public void showInsertCommandDialog(final DataSet dataSet, final String fieldName, final int row, final int col) throws Throwable
    {
        final InsertCommandModel model = new InsertCommandModel(getJBook().getBook(),
                                                                dataSet, fieldName,
                                                                getHelper().getMatrixRange(row, col).getAPI());
        final Dialog d = new InsertCommandDlg(getJBook(), model);
        // Holding Control skips the dialog and applies the model's command directly.
        boolean shouldSet = true;
        if (!getJBook().getAdapter().isControlDown())
        {
            showDialog(d);
            shouldSet = !d.wasCanceled();
        }

        if (shouldSet)
        {
            new UndoableEditWrapper(createUndoableMatrixRangeEdit(d.getTitle())) {

                protected void doUndoableEdit() throws F1Exception
                {
                    getJBook().setEntry(row, col, model.generateCommand());
                    getJBook().setActiveCell(row, col);
                }
            }.invoke();

            getJBook().getSSView().invalidate();
        }
    }

    public void showDataRangeOptionsDlg(DataRange range) throws Throwable
    {
        showDialog(new MatrixRangeOptionsDlg(m_jBook));
    }

    public void showDataRangePropertiesDlg(DataRangeDef defn)
    {
        showDialog(new MatrixRangePropertiesDlg(getJBook(), defn));
    }

    public void actionPerformed(final UIEvent uiEvent)
    {
        try
        {
            final UIEvent.EContext context = uiEvent.getContext();
            if (context == com.f1j.ss.matrix.UIEvent.eContextMatrixRange)
            {
                if (uiEvent.isActionRBtnDown())
                {
                    showContextMenu(uiEvent);

                }
                else if (uiEvent.isActionRBtnUp())
                {

                }
                else if (uiEvent.getAction() == com.f1j.ss.UIEvent.eActionDblClick)
                {

                }
                else if (uiEvent.isActionDrop())
                {
                    final com.f1j.ss.matrix.UIEvent matrixUIEvent = (com.f1j.ss.matrix.UIEvent) uiEvent;

                    //send this over to the insert command dialog
                    final DataSet dataSet = matrixUIEvent.getDataSet();
                    if (dataSet != null)
                        showInsertCommandDialog(dataSet, matrixUIEvent.getField(), matrixUIEvent.getY(), matrixUIEvent.getX());
                }

            }
            else if (uiEvent.isActionDrop())
            {
                // Drop onto a column or row area
                if (context == com.f1j.ss.matrix.UIEvent.eContextColumnArea
                        || context == com.f1j.ss.matrix.UIEvent.eContextRowArea)
                {
                    final com.f1j.ss.matrix.UIEvent matrixUIEvent = (com.f1j.ss.matrix.UIEvent) uiEvent;
                    if (matrixUIEvent.getDataSet() != null)
                    {
                        // create a group section for the dropped field
                        createGroup(matrixUIEvent.getDataSet(), matrixUIEvent.getField(), (Section) matrixUIEvent.getObject());
                    }
                }
            }
            else
            {
                // send other action to the area ui factory
                m_areaUIFactory.actionPerformed(uiEvent);
            }
        }
        catch (Throwable e)
        {
            showError(e);
        }
    }

    /**
     * @param creating   whether group sections are created.
     *
     */
    public void editGroupingAndFilteringInSheet(final SheetInfo sheetInfo, final boolean creating) throws Throwable
    {
        final BasicLocaleInfo localeInfo = getJBook().getBook().getGroup().getBasicLocaleInfo();
        final FilterAndGroupModel model = sheetInfo.getFilterAndGroupModel(localeInfo);

        final boolean ctrlDown = getJBook().getAdapter().isControlDown();

        // Warn only when the dialog would be shown, the model comes from an empty definition while
        // commands already exist, and the preference is on. A result of 0 aborts, 2 turns off
        // future warnings, and any other value continues.
        if (!ctrlDown && model.isFromEmptyDef() &&
                StringHelpers.isNotNullOrEmpty(sheetInfo.getUnparsedCommands(localeInfo)) &&
                DesignFrame.getPreferences().wantsGroupSelectWarning())
        {
            int choice = WarningDlg.showWarningDlg(m_jBook, m_jBook.getAdapter(), Designer.getInstance().ensureResources().getString(1073741934), 3);
            if (choice == 0)
                return;
            else if (choice == 2)
                DesignFrame.getPreferences().setWantsGroupSelectWarning(false);
        }

        boolean result = true;
        final TabDialog dialog = new SelectAndGroupDlg(getJBook(), model, creating);

        // With Control down, the model is applied without showing the dialog.
        if (!ctrlDown)
        {
            showDialog(dialog);
            result = !dialog.wasCanceled();
        }

        if (result)
        {
            new UndoableEditWrapper(createUndoableMatrixRangeEdit(dialog.getTitle())) {

                protected void doUndoableEdit() throws F1Exception, MatrixException
                {
                    sheetInfo.setFilterAndGroupModel(model);
                }
            }.invoke();
        }
    }

    /**
     * @param dataSet    preferred data set to be used in the dialog, may be null. This will typically be set when the
     *                   user has dragged data onto a data range.
     * @param field      preferred data field to be used in the dialog, may be null. This will typically be set when
     *                   the user has dragged data onto a data range.
     * @param section    the section whose grouping and filtering is edited
     * @param creating   whether group sections are created.
     *
     */
    protected void editGroupingAndFilteringInSection(final DataSet dataSet, final String field, final Section section,
                                                     final boolean creating) throws Throwable
    {
        // stop any section editing first
        if (!getJBook().getDataRangeModel().stopSectionEditing(true))
            return;

        final FilterAndGroupModel model = ((com.f1j.ss.matrix.Section) section).getFilterAndGroupModel();
        boolean result = true;

        final boolean ctrlDown = getJBook().getAdapter().isControlDown();

        if (!ctrlDown && model.isFromEmptyDef() &&
                StringHelpers.isNotNullOrEmpty(section.getCommands()) &&
                DesignFrame.getPreferences().wantsGroupSelectWarning())
        {
            int choice = WarningDlg.showWarningDlg(m_jBook, m_jBook.getAdapter(), Designer.getInstance().ensureResources().getString(1073741934), 3);
            if (choice == 0)
                return;
            else if (choice == 2)
                DesignFrame.getPreferences().setWantsGroupSelectWarning(false);
        }

        // assign the dataSet if a non-null value was given
        if (dataSet != null)
            model.setDataSet(dataSet, true);

        // group and sort by the field if a non-null field name was passed
        if (field != null)
        {
            model.setGroupField(field);
            model.setSortField(field);
            // A dropped field is grouped and sorted ascending by default.
            model.setSortOrder(MatrixCommandBuilder.Sort.ASCENDING);
        }

        final TabDialog dialog = new SelectAndGroupDlg(getJBook(), model, creating);

        if (!ctrlDown)
        {
            showDialog(dialog);
            result = !dialog.wasCanceled();
        }

        if (result)
        {
            final com.f1j.ss.matrix.Section sectionToApply = (com.f1j.ss.matrix.Section)section;

            new UndoableEditWrapper(createUndoableMatrixRangeEdit(dialog.getTitle())) {
                protected void doUndoableEdit() throws F1Exception
                {
                    sectionToApply.setFilterAndGroupModel(model);
                }
            }.invoke();

            // Select the edited section.
            final Range selected = getJBook().getSelectedRange();
            // After applying, the edited section becomes the selection.
            selected.getDataRangeRange().setSection(section, false);
            getJBook().setSelection(selected);

            getJBook().getSSView().invalidate();
        }
    }

    /**
     * Creates a group section as parent of the specified section and edits its grouping and filtering.
     *
     * @param dataSet    the dropped data set
     * @param field      the dropped field
     * @param section    the section to group
     */
    private void createGroup(DataSet dataSet, String field, Section section) throws Throwable
    {
        // Non-word characters are stripped from the field. Example: field "Order Date" yields the
        // prefix plus "OrderDate".
        String groupName = m_localResources.getString(1073741875) + field.replaceAll("\\W", "");
        int counter = 0;
        // Retries until createParent succeeds. A duplicate name appends 1, 2 and so on. An invalid
        // name switches to the generic name, and because the counter also increments, the first
        // retry uses the generic name plus "1".
        while (true)
        {
            try
            {
                // append a counter on duplicate names; on an invalid name fall back to a generic group name
                section = section.createParent(counter > 0 ? groupName + counter : groupName);
                break;
            }
            catch (DuplicateNameException e)
            {
                counter++;
            }
            catch (InvalidNameException e)
            {
                groupName = m_localResources.getString(1073741874);
                counter++;
            }
        }
        // edit the new group, passing the dropped set and field as preferred data
        editGroupingAndFilteringInSection(dataSet, field, section, true);
    }

    public void destroy()
    {
        super.destroy();

        // destroy the area ui factory
        m_areaUIFactory.destroy();
    }

    public UndoableEdit createUndoableMatrixRangeEdit(String name)
    {
        // Returns null when undoable edits are not wanted.
        return wantsUndoableEdit() ? UndoableEdit.getSheetEdit(m_jBook.getSSView(), name) : null;
    }

    public UndoableEdit createUndoableMatrixRangeEdit(int resId)
    {
        return wantsUndoableEdit() ? UndoableEdit.getSheetEdit(m_jBook.getSSView(), m_localResources.getShortPresentationString(resId)) : null;
    }

    public boolean onCommand(int id, int codeNotify, Component source)
    {
        // Returning false leaves the command unhandled by this factory.
        return false;
    }

    public boolean updateCommandUI(CommandUI commandUI, Component source)
    {
        return false;
    }

    public void updateCommandUIInfo() throws Throwable
    {
        getSSHelper().updateCommandUIInfo();

        // update matrix specific state
        getHelper().updateCommandUIInfo();
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
        // Matrix range UI is disabled under the lock while the popup is shown.
        super.popupMenuWillBecomeVisible(e);

        getLock();
        try
        {
            getMatrixRangeView().setUIEnabled(false);
        }
        finally
        {
            releaseLock();
        }
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
        // Re-enabled before the superclass handles the hide, still under the lock.
        getLock();
        try
        {
            getMatrixRangeView().setUIEnabled(true);
        }
        finally
        {
            releaseLock();
        }

        super.popupMenuWillBecomeInvisible(e);
    }

    public com.f1j.ss.datarange.Range getMatrixSelection()
    {
        getLock();
        try
        {
            return getMatrixModel().getSelectedRange();
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Adds to the list every non-root section below the given one that has no non-leaf children.
     *
     * @param parent     the parent section
     * @param deepmost   the collection to fill
     *
     * @throws InvalidIndexException
     */
    public static void addSections(Section parent, ArrayList deepmost) throws InvalidIndexException
    {
        // Descends only into non-leaf children. A section is added when none of its children is a
        // non-leaf, so one whose children are all leaves, or that has no children, is collected.
        // The root is never added. Example: root to A, with A holding leaves only, adds just A.
        final int count = parent.getChildCount();
        int numLeafNodes = 0;

        for (int i = 0; i < count; i++)
        {
            Section child = parent.getChild(i);
            if (!child.isLeaf())
            {
                ++numLeafNodes;
                addSections(child, deepmost);
            }
        }

        if (numLeafNodes == 0 && !parent.isRoot())
            deepmost.add(parent);
    }

    public CreateSectionsResult onSectionCreate(String oSuggestedRow, String oSuggestedCol)
    {
        final CreateSectionDlg dlg = new CreateSectionDlg(getJBook(), oSuggestedRow, oSuggestedCol);
        dlg.setVisible(true);
        // Both the row and column flags come from the same cancel state of the dialog.
        return new CreateSectionsResult(!dlg.wasCanceled(), !dlg.wasCanceled(),
                                        dlg.getRowSectionName(), dlg.getColumnSectionName());
    }

    public void onException(F1Exception e)
    {
        showError(e);
    }

    public void onMessage(String strMsg)
    {
        showMessage(strMsg);
    }
}
