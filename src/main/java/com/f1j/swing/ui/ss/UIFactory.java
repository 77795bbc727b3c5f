/*
 * Routes a JBook's mouse events, menu commands and menu-state queries, and passes shared lifecycle
 * calls on to five subordinate UI factories. actionPerformed opens shortcut menus or the sheet
 * dialog, then hands every event to each sub-factory in turn. setIsDesign and destroy are
 * forwarded the same way. onCommand runs a command under the inherited lock and may wrap it in an
 * UndoableEdit, which is fired only when the command returns without throwing. updateCommandUI
 * fills a CommandUI's enabled, visible, checked and text state, mostly from flags held by
 * m_helper. getCommandListCount and updateCommandUI together drive a dynamic list of the data
 * source's grant expressions, and onCommand picks an entry from that list by index.
 */
package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.data.GrantExpression;
import com.f1j.data.GrantExpressions;
import com.f1j.ss.Constants;
import com.f1j.ss.Controller;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.UndoableEdit;
import com.f1j.ss.View;
import com.f1j.ss.datarange.DataRange;
import com.f1j.ss.datarange.DataRangeDef;
import com.f1j.ss.report.functions.SheetProperties;
import com.f1j.stdgui.ui.ss.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.CommandUI;
import com.f1j.swing.ui.ss.matrix.SubtotalDlg;
import com.f1j.swing.ui.ss.matrix.SumDlg;
import com.f1j.ui.mvc.UIEvent;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidIndexException;

import java.awt.Component;
import java.util.ArrayList;

/**
 * UIFactory for JBook
 */
public class UIFactory extends com.f1j.swing.tools.UIFactory implements Constants {
  /**
   * Holds the selection, protection and editing flags that updateCommandUI reads, and performs the
   * range insert, delete, clear and hide actions for onCommand; it is final, so it stays bound to
   * the book given to the constructor.
   */
  private final UIHelper m_helper;

  /**
   * Each sub-factory receives every event that actionPerformed sees, plus setIsDesign and destroy;
   * a null one makes those forwarding calls throw.
   */
  private com.f1j.swing.tools.UIFactory m_uiFactoryChart;

  private com.f1j.swing.tools.UIFactory m_uiFactoryDrawing;

  /**
   * onCommand casts this to com.f1j.swing.ui.ss.matrix.UIFactory for the data range, insert and
   * grouping commands, so a replacement set through setMatrixRangeUI must be of that type for
   * those commands to work.
   */
  private com.f1j.swing.tools.UIFactory m_uiFactoryMatrix;

  private com.f1j.swing.tools.UIFactory m_uiFactoryPivot;

  private com.f1j.swing.tools.UIFactory m_uiFactoryReportRange; // reference to report range UI factory

  /**
   * Builds the helper and all five sub-factories from the same book; the matrix and pivot
   * factories come from static create methods, while the others are constructed directly.
   */
  public UIFactory(final JBook bookpanel) {
    super(
      bookpanel,
      Resources.lockAndGetResources(bookpanel.getAdapter().getGroup()));
    m_helper = new UIHelper(bookpanel);
    m_uiFactoryChart = new UIFactoryChart(bookpanel);
    m_uiFactoryDrawing = new UIFactoryDrawing(bookpanel);
    m_uiFactoryMatrix = com.f1j.swing.ui.ss.matrix.UIFactory.create(bookpanel);
    m_uiFactoryPivot =  com.f1j.swing.ui.ss.pivot.UIFactory.create(bookpanel);
    m_uiFactoryReportRange = new com.f1j.swing.ui.ss.report.UIFactory(bookpanel);
    // other ui factories must be created as well, if any!
    // Otherwise null-pointer-exceptions will occur later!
  }

  /**
   * Reuses the factory the book already reports when it is of this class; otherwise it builds a
   * new one, which this method only returns and never stores on the book, so repeated calls can
   * each create a fresh instance.
   */
  public static UIFactory getUIFactory(JBook bookpanel) {
    final Object obj = bookpanel.getUIFactoryUI();
    return (obj instanceof UIFactory ? (UIFactory) obj : new UIFactory(bookpanel));
  }

  /**
   * Process UI events<br>
   * Shows the shortcut menus and the sheet tab dialog, then passes the event on to the
   * other ui factories.
   *
   * @param event event
   */
  public void actionPerformed(final UIEvent event) {
    // Any Throwable from the context handling or from a sub-factory goes to showError, so a
    // sub-factory that throws stops the event reaching the ones after it.
    try {
      final int x = event.getX();
      final int y = event.getY();
      final UIEvent.EContext context = event.getContext();
      // Right-button presses in the cell, row header, column header and sheet tab areas each open
      // their own shortcut menu at the event position, and only when m_helper allows shortcut
      // menus; other contexts get no menu here.
      if (context == com.f1j.ss.UIEvent.eContextCells) {
        // cell area
        if (event.isActionRBtnDown() && m_helper.isAllowShortcutMenu()) {
          doPopupMenu(1073742028, 1073742041, x, y);
        }
      } else if (context == com.f1j.ss.UIEvent.eContextRows) {
        // row header area
        if (event.isActionRBtnDown() && m_helper.isAllowShortcutMenu()) {
          doPopupMenu(1073742040, 1073742041, x, y);
        }
      } else if (context == com.f1j.ss.UIEvent.eContextCols) {
        // col header area
        if (event.isActionRBtnDown() && m_helper.isAllowShortcutMenu()) {
          doPopupMenu(1073742034, 1073742041, x, y);
        }
      } else if (context == com.f1j.ss.UIEvent.eContextSheetTabs) {
        // sheet tab area
        if (event.isActionRBtnDown() && m_helper.isAllowShortcutMenu()) {
          // The sheet tab menu passes the same id as both arguments, while the other three areas
          // share one second id.
          doPopupMenu(1073742057, 1073742057, x, y);
        } else if (event.isActionDblClick() && m_helper.isAllowShortcutMenu()) {
          // launch sheet tab dialog
          showDialog(new FormatSheetDlg(getJBook(), m_isDesign ? 255 * 256 + 255 : 255 * 256 + 191, 1));
          // The dialog above gets 65535 (255 * 256 + 255) in design mode and 65471 (255 * 256 +
          // 191) otherwise; the two differ by 64 in the low byte. The event is consumed, yet this
          // method still passes it to the sub-factories below.
          event.consume();
        }
      }
      // Every event, whatever its context and whether or not it was consumed above, goes to the
      // sub-factories in this fixed order.
      m_uiFactoryChart.actionPerformed(event);
      m_uiFactoryDrawing.actionPerformed(event);
      m_uiFactoryMatrix.actionPerformed(event);
      m_uiFactoryPivot.actionPerformed(event);
      m_uiFactoryReportRange.actionPerformed(event);

    } catch (final Throwable e) {
      showError(e);
    }
  }

  /**
   * Sets design mode on the superclass first, then passes the same value to each sub-factory in
   * the order used for events.
   */
  public void setIsDesign(boolean newIsDesign) {
      super.setIsDesign(newIsDesign);

      m_uiFactoryChart.setIsDesign(newIsDesign);
      m_uiFactoryDrawing.setIsDesign(newIsDesign);
      m_uiFactoryMatrix.setIsDesign(newIsDesign);
      m_uiFactoryPivot.setIsDesign(newIsDesign);
      m_uiFactoryReportRange.setIsDesign(newIsDesign);
  }
  
  /**
   * Tears down the superclass part, then each sub-factory, in the same order used for events.
   */
  public void destroy() {
      super.destroy();
      
      m_uiFactoryChart.destroy();
      m_uiFactoryDrawing.destroy();
      m_uiFactoryMatrix.destroy();
      m_uiFactoryPivot.destroy();
      m_uiFactoryReportRange.destroy();
  }

  /**
   * Runs command nID under the inherited lock and returns true for every id listed in the switch,
   * even when the command throws, because the Throwable is caught and shown without changing
   * handled.
   */
  public boolean onCommand(final int nID, int nCode, final Component sender) {
    boolean handled = true;
    getLock();
    try {
      // Set only by cases that change the sheet; if the command throws, the fire step below is
      // skipped and finally still releases the lock.
      UndoableEdit undoableEdit = null;
      switch (nID) {
        // Each undoable case builds its edit before performing the change and labels it from the
        // id. Sheet insert and delete use a global edit; cut, paste and row or column insert and
        // delete use a sheet edit; clear, hyperlink removal and hide use a region edit.
        case 1073742009:
          undoableEdit = createUndoableSheetEdit(nID);
          getJBook().editCut();
          break;

        case 1073742010:
          getJBook().editCopy();
          break;

        case 1073742011:
          undoableEdit = createUndoableSheetEdit(nID);
          getJBook().editPaste();
          break;

        case 1073742012:
          showDialog(new PasteSpecialDlg(getJBook()));
          break;

        case 1073742013:
          // The same command toggles format-paint mode: it starts the mode when it is off and
          // cancels it when it is on.
          if (!controller().isFormatPaintMode()) {
            controller().startFormatPaint();
          } else {
            controller().cancelFormatPaint();
          }
          break;

        case 1073742014:
          showDialog(new InsertDlg(getJBook()));
          break;

        case 1073742015:
          undoableEdit = createUndoableSheetEdit(nID);
          // deleteRange and insertRange take a short code chosen per command: 2 here, 4 for
          // 1073742029/30 and 3 for 1073742035/36; clearRange below gets 6.
          m_helper.deleteRange((short) 2);
          break;

        case 1073742016:
          showDialog(new DeleteDlg(getJBook()));
          break;

        case 1073742017:
          undoableEdit = createUndoableRegionEdit(nID);
          m_helper.clearRange((short) 6);
          break;

        case 1073742018:
          showDialog(new FormatCellsDlg(getJBook()));
          break;

        case 1073742019:
        case 1073742020:
          showDialog(new HyperlinkDlg(getJBook()));
          break;

        case 1073742021: {
          final int row1 = getSSView().getActiveRow();
          final int col1 = getSSView().getActiveCol();
          String linkDest = null;
          int linkType = -1;
          try {
            // If either read throws, the exception is logged only when assertions are enabled,
            // because the assert skips the call otherwise. followHyperlink still runs, with null
            // and -1 or with whatever was read before the failure.
            linkDest = getSheet().getHyperlinkText(row1, col1);
            linkType = getSheet().getHyperlinkType(row1, col1);
          } catch (final Exception e) {
            assert Debug.logExceptionAndAssert(e);
          }
          getSSView().followHyperlink(row1, col1, linkDest, linkType);
        }
        break;

        case 1073742022: {
          undoableEdit = createUndoableRegionEdit(nID);
          final int row1 = getSSView().getActiveRow();
          final int col1 = getSSView().getActiveCol();
          // Removes hyperlinks from the single active cell, passed as a one-cell range.
          getSheet().removeHyperlinks(row1, col1, row1, col1);
        }
        break;

        case 1073742023: {
          // The matrix factory shows the properties dialog for the model's range definition; the
          // next case passes the active data range instead.
          final DataRangeDef rangeDef = getJBook().getDataRangeModel().getDataRangeDef();
          ((com.f1j.swing.ui.ss.matrix.UIFactory) m_uiFactoryMatrix).showDataRangePropertiesDlg(rangeDef);
          break;
        }

        case 1073742024: {
          final DataRange matrixRange = getJBook().getDataRangeModel().getActiveDataRange();
          ((com.f1j.swing.ui.ss.matrix.UIFactory) m_uiFactoryMatrix).showDataRangeOptionsDlg(matrixRange);
          break;
        }

        case 1073742025:
          // Passes the book's active cell as the insertion point, with null for the first two
          // arguments.
          final int selectedRow = getJBook().getActiveRow();
          final int selectedCol = getJBook().getActiveCol();
          ((com.f1j.swing.ui.ss.matrix.UIFactory) m_uiFactoryMatrix).showInsertCommandDialog(null, null, selectedRow, selectedCol);
          break;

        case 1073742026:
          showDialog(new SubtotalDlg(getJBook()));
          break;

        case 1073742027:
          showDialog(new SumDlg(getJBook()));
          break;

        case 1073742029:
          undoableEdit = createUndoableSheetEdit(nID);
          m_helper.insertRange((short) 4);
          break;

        case 1073742030:
          undoableEdit = createUndoableSheetEdit(nID);
          m_helper.deleteRange((short) 4);
          break;

        case 1073742031:
          showDialog(new ColWidthDlg(getJBook()));
          break;

        case 1073742032:
          undoableEdit = createUndoableRegionEdit(nID);
          // The first argument of hide is true for 1073742038/9 and false for 1073742032/3; the
          // second is true for 1073742032 and 1073742038 and false for the ids after them.
          m_helper.hide(false, true);
          break;

        case 1073742033:
          undoableEdit = createUndoableRegionEdit(nID);
          m_helper.hide(false, false);
          break;

        case 1073742035:
          undoableEdit = createUndoableSheetEdit(nID);
          m_helper.insertRange((short) 3);
          break;

        case 1073742036:
          undoableEdit = createUndoableSheetEdit(nID);
          m_helper.deleteRange((short) 3);
          break;

        case 1073742037:
          showDialog(new RowHeightDlg(getJBook()));
          break;

        case 1073742038:
          undoableEdit = createUndoableRegionEdit(nID);
          m_helper.hide(true, true);
          break;

        case 1073742039:
          undoableEdit = createUndoableRegionEdit(nID);
          m_helper.hide(true, false);
          break;

        case 1073742042:
          undoableEdit = createUndoableGlobalEdit(nID);
          getJBook().insertSheet();
          break;

        case 1073742043:
          undoableEdit = createUndoableGlobalEdit(nID);
          getJBook().deleteSheet();
          break;

        case 1073742044:
          getJBook().startSheetNameEdit();
          break;

        case 1073742045:
          showDialog(new MoveOrCopySheetDlg(getJBook()));
          break;

        case 1073742046:
          showDialog(new ProtectSheetDlg(getJBook()));
          break;

        case 1073742047:
        case 1073742048: {
          // Both ids go to the matrix factory with the sheet's matrix info; the flag is true only
          // for 1073742048.
          final boolean secondCommand = nID == 1073742048;
          ((com.f1j.swing.ui.ss.matrix.UIFactory) m_uiFactoryMatrix).editGroupingAndFilteringInSheet(getSheet().getMatrixInfo(), secondCommand);
        }
        break;

        case 1073742050: {
          // remove the grant expression
          new UndoableEditWrapper(createUndoableSheetEdit(1073742058)) {

            @Override
            protected void doUndoableEdit() throws F1Exception {
              // Clearing and choosing a grant expression both label their edit from id 1073742058,
              // not their own id, and both leave undoableEdit null, so the fire step after the
              // switch does not run for them; the properties are read, changed and written back
              // with setReportFunctionsProperties.
              final SheetProperties sp = m_helper.sheet().getReportFunctionsProperties();
              sp.setGrantExpression(null);
              m_helper.sheet().setReportFunctionsProperties(sp);
            }
          }.invoke();
          break;
        }

        // nCode is the entry's position in the dynamic list that getCommandListCount sizes; the
        // anonymous edit captures the resulting final reference.
        case 1073742051: {
          // nCode is the index of the chosen grant expression
          final GrantExpression expr = getJBook().getDataSourceCollection().getGrantExpressions().get(nCode);

          new UndoableEditWrapper(createUndoableSheetEdit(1073742058)) {

            @Override
            protected void doUndoableEdit() throws F1Exception {
              final SheetProperties sp = m_helper.sheet().getReportFunctionsProperties();
              sp.setGrantExpression(expr);
              m_helper.sheet().setReportFunctionsProperties(sp);
            }
          }.invoke();
        }
        break;

        // Unlike 1073742054, this passes 65535 whatever the design mode, plus a third argument of
        // 64, where the sheet-tab double-click passes 1.
        case 1073742052:
          // launch sheet format dialog
          showDialog(new FormatSheetDlg(getJBook(), 255 * 256 + 255, 64));
          break;

        case 1073742053:
          // launch sheet visibility dialog
          showDialog(new SheetVisibilityDlg(getJBook()));
          break;

        // Uses the same two values as the sheet-tab double-click (65535 in design mode, 65471
        // otherwise), but through the two-argument constructor.
        case 1073742054:
          // launch sheet options dialog
          showDialog(new FormatSheetDlg(getJBook(), m_isDesign ? 255 * 256 + 255 : 255 * 256 + 191));
          break;

        case 1073742055:
          getJBook().getBookView().selectAllSheets();
          break;

        case 1073742056:
          getJBook().getBookView().ungroupSheets();
          break;

        // 1073742049 gets UI state in updateCommandUI but has no case here, so it returns false.
        default:
          handled = false;
          break;
      }

      // Reached only when the switch completed without throwing, and only when the command built
      // an edit and wantsUndoableEdit() allowed it.
      if (undoableEdit != null) {
        fireUndoableEdit(undoableEdit);
      }

    } catch (final Throwable e) {
      showError(e);
    } finally {
      releaseLock();
    }
    return handled;
  }

  /**
   * Returns the number for entries in a dynamic menu
   *
   * @param nID command id
   * @return number for entries in a dynamic menu
   */
  public int getCommandListCount(final int nID) {
    // Only the grant-expression list is sized here, from the current count; each entry's text and
    // check state come from updateCommandUI by index, and other ids defer to the superclass.
    int result = 0;
    switch (nID) {
      case 1073742051:
        result = getJBook().getDataSourceCollection().getGrantExpressions().getCount();
        break;

      default:
        result = super.getCommandListCount(nID);
        break;
    }
    return result;
  }

  /**
   * Writes m_bEnabled and, for some ids, m_bVisible, m_bChecked, m_strText or m_chMnemonic into
   * ui; a field that a case does not set keeps its incoming value. Returns false only for ids not
   * listed.
   */
  public boolean updateCommandUI(final CommandUI ui, final Component sender) {
    boolean handled = true;
    int count = 0;
    switch (ui.m_nID) {
      // The clipboard commands are the only cases that take the lock around their query to the
      // book; all four are disabled on a chart sheet.
      case 1073742009:
        getLock();
        try {
          ui.m_bEnabled = !m_helper.m_bChartSheet && getJBook().canEditCut();
        } finally {
          releaseLock();
        }
        break;

      case 1073742010:
        getLock();
        try {
          ui.m_bEnabled = !m_helper.m_bChartSheet && getJBook().canEditCopy();
        } finally {
          releaseLock();
        }
        break;

      case 1073742011:
        getLock();
        try {
          ui.m_bEnabled = !m_helper.m_bChartSheet && getJBook().canEditPaste();
        } finally {
          releaseLock();
        }
        break;

      case 1073742012:
        getLock();
        try {
          ui.m_bEnabled = !m_helper.m_bChartSheet && getJBook().canEditPasteSpecial();
        } finally {
          releaseLock();
        }
        break;

      case 1073742013:
        ui.m_bEnabled = m_helper.m_bOneSel && m_helper.isCellFormatUsed();
        break;

      case 1073742014:
        // The insert and delete dialogs hide when a whole row or a whole column is selected.
        ui.m_bEnabled = m_helper.m_bSheetNotProtected && m_helper.m_bOneSel && !m_helper.m_bIsEditing;
        ui.m_bVisible = !m_helper.m_bWholeRowSel && !m_helper.m_bWholeColSel;
        break;

      case 1073742015:
        ui.m_bEnabled = m_helper.isAllowedSheetAction(256)
            && m_helper.isAllowedSheetAction(512)
            && m_helper.m_bOneSel && !m_helper.m_bIsEditing;
        // Shown only when whole rows and whole columns are both selected, and enabled only when
        // sheet actions 256 and 512 are both allowed; 1073742036 and 1073742030 cover the row-only
        // and column-only cases, each needing one of those actions.
        ui.m_bVisible = m_helper.m_bWholeRowSel && m_helper.m_bWholeColSel;
        break;

      case 1073742016:
        ui.m_bEnabled = m_helper.m_bSheetNotProtected && m_helper.m_bOneSel && !m_helper.m_bIsEditing;
        ui.m_bVisible = !m_helper.m_bWholeRowSel && !m_helper.m_bWholeColSel;
        break;

      case 1073742017:
        ui.m_bEnabled = m_helper.m_bSel && m_helper.m_bSheetNotProtected && !m_helper.m_bIsEditing;
        break;

      case 1073742018:
        ui.m_bEnabled = m_helper.isCellFormatUsed();
        break;

      case 1073742019:
        ui.m_bEnabled = m_helper.m_bOneSel && !m_helper.m_bHyperlinkSel && m_helper.isAllowedSheetAction(128);
        // By precedence this reads (hyperlink selected and action 128 not allowed) or no hyperlink
        // selected. For example, with a hyperlink selected and 128 allowed, the item hides.
        ui.m_bVisible = m_helper.m_bHyperlinkSel &&
                        !m_helper.isAllowedSheetAction(128) ||
                        !m_helper.m_bHyperlinkSel;
        break;

      case 1073742020:
      case 1073742022:
        // The chained assignment gives visible and enabled the same value.
        ui.m_bVisible = ui.m_bEnabled = m_helper.m_bHyperlinkSel && !m_helper.m_bHyperlinkFormulaSel && m_helper.m_bSheetNotProtected;
        break;

      case 1073742021:
        ui.m_bVisible = ui.m_bEnabled = m_helper.m_bHyperlinkSel && !m_helper.m_bHyperlinkFormulaSel;
        break;

      case 1073742023:
      case 1073742024:
        boolean isEnabled = false;
        boolean isVisible = false;
        // Visible and enabled together only when the view has a matrix range view and the model
        // reports an active data range; both are forced false on a protected sheet.
        if (getSSView().hasMatrixRangeView() && getJBook().getDataRangeModel().getActiveDataRange() != null) {
          isVisible = isEnabled = true;
        }

        ui.m_bEnabled = (isEnabled && m_helper.m_bSheetNotProtected);
        ui.m_bVisible = (isVisible && m_helper.m_bSheetNotProtected);
        break;

      case 1073742025:
        // Reuses the booleans declared in the case above, since switch cases share one scope; they
        // must be assigned here because Java does not treat them as assigned when control jumps
        // straight to this case.
        isEnabled = false;
        isVisible = false;
        if (getSSView().hasMatrixRangeView()) {
          final DataRange matrixRange = getJBook().getDataRangeModel().getActiveDataRange();
          if (matrixRange != null) {
            isVisible = true;
            // Visible whenever an active range exists, but enabled only when
            // getDefaultDataSet(true) returns a data set.
            isEnabled = (matrixRange.getDefaultDataSet(true) != null);
          }
        }
        ui.m_bEnabled = (isEnabled && m_helper.m_bSheetNotProtected);
        ui.m_bVisible = (isVisible && m_helper.m_bSheetNotProtected);
        break;

      case 1073742026:
      case 1073742027:
        isEnabled = false;
        isVisible = false;
        if (getSSView().hasMatrixRangeView()) {
          final DataRange matrixRange = getJBook().getDataRangeModel().getActiveDataRange();
          if (matrixRange != null) {
            isVisible = true;
            final ArrayList sectionsList = new ArrayList<>();
            try {
              com.f1j.swing.ui.ss.matrix.UIFactory.addSections(matrixRange.getRowRootSection(), sectionsList);
              com.f1j.swing.ui.ss.matrix.UIFactory.addSections(matrixRange.getColumnRootSection(), sectionsList);
            } catch (final InvalidIndexException e) {
              // ignore
            }
            // Enabled when at least one section was collected from either root. An
            // InvalidIndexException ends collection early but keeps the sections gathered before
            // it, so row sections found before a failure on the column root still enable the item.
            if (sectionsList.size() > 0) {
              isEnabled = true;
            }
          }
        }

        ui.m_bEnabled = (isEnabled && m_helper.m_bSheetNotProtected);
        ui.m_bVisible = (isVisible && m_helper.m_bSheetNotProtected);
        break;

      case 1073742029:
        ui.m_bEnabled = m_helper.isAllowedSheetAction(32) &&
                        m_helper.m_bOneSel && !m_helper.m_bWholeRowSel && !m_helper.m_bIsEditing;
        break;

      case 1073742035:
        ui.m_bEnabled = m_helper.isAllowedSheetAction(64) &&
                        m_helper.m_bOneSel && !m_helper.m_bWholeColSel && !m_helper.m_bIsEditing;
        break;

      case 1073742036:
        ui.m_bEnabled = m_helper.isAllowedSheetAction(512) && m_helper.m_bOneSel && !m_helper.m_bIsEditing;
        ui.m_bVisible = m_helper.m_bWholeRowSel && !m_helper.m_bWholeColSel;
        break;

      case 1073742030:
        ui.m_bEnabled = m_helper.isAllowedSheetAction(256) && m_helper.m_bOneSel && !m_helper.m_bIsEditing;
        ui.m_bVisible = m_helper.m_bWholeColSel && !m_helper.m_bWholeRowSel;
        break;

      case 1073742037:
      case 1073742038:
      case 1073742039:
        ui.m_bEnabled = m_helper.m_bSel && m_helper.isAllowedSheetAction(16) && !m_helper.m_bIsEditing;
        break;

      case 1073742031:
      case 1073742032:
      case 1073742033:
        ui.m_bEnabled = m_helper.m_bSel && m_helper.isAllowedSheetAction(8) && !m_helper.m_bIsEditing;
        break;

      case 1073742042:
      case 1073742043:
      case 1073742044:
      case 1073742045:
      case 1073742053:
        // Disabled while a cell is being edited or while bit 0x80000000 of the book protection
        // flags is set; that masked test is nonzero exactly when the int flags value is negative.
        ui.m_bEnabled = !m_helper.m_bIsEditingCell && (m_helper.m_bookProtectionFlags & 0x80000000) == 0;
        break;

      case 1073742046:
        ui.m_bEnabled = !m_helper.m_bIsEditingCell && m_helper.m_nSelSheets == 1;
        // Text index 1 is chosen only when the item is enabled and the sheet is protected;
        // otherwise index 0.
        ui.m_strText = ui.m_multiText[ui.m_bEnabled && !m_helper.m_bSheetNotProtected ? 1 : 0];
        break;

      case 1073742047:
      case 1073742048:
        ui.m_bEnabled = !m_helper.m_bIsEditingCell && m_isDesign &&
            m_helper.m_bSheetNotProtected   && !m_helper.m_bChartSheet;
        break;

      case 1073742049:
        ui.m_bEnabled = m_isDesign;
        break;

      case 1073742050:
        ui.m_bEnabled = m_isDesign && m_helper.m_nSelSheets == 1; // enable only if one sheet is selected
        final int sheetno = getJBook().getSheet();
        // Checked when the active sheet has no grant expression; this is computed even while the
        // item is disabled.
        ui.m_bChecked = (getJBook().getBook().getSheet(sheetno).getReportFunctionsProperties().getGrantExpression() == null);
        break;

      case 1073742051:
        final GrantExpressions exprs = getJBook().getDataSourceCollection().getGrantExpressions();
        count = exprs.getCount();
        // enable only if one sheet is selected
        if (m_helper.m_nSelSheets == 1 && ui.m_nIndex < count) {
          ui.m_bVisible = ui.m_bEnabled = m_isDesign;
          final GrantExpression expr = exprs.get(ui.m_nIndex);
          ui.m_strText = expr.getName();
          // The mnemonic is the first character of the expression's name.
          ui.m_chMnemonic = ui.m_strText.charAt(0);
          final int sheetno2 = getJBook().getSheet();
          // Checked by reference identity with the active sheet's stored expression, so an equal
          // but distinct object does not show as checked.
          ui.m_bChecked = (getJBook().getBook().getSheet(sheetno2).getReportFunctionsProperties().getGrantExpression() == expr);
        } else {
          ui.m_bEnabled = ui.m_bVisible = false;
        }
        break;

      case 1073742052:
        ui.m_bEnabled = !m_helper.m_bIsEditingCell && m_isDesign &&
            m_helper.m_bSheetNotProtected;
        break;

      case 1073742054:
        ui.m_bEnabled = !m_helper.m_bIsEditingCell && m_helper.m_bSheetNotProtected;
        break;

      case 1073742055:
        ui.m_bEnabled = !m_helper.m_bIsEditingCell;
        break;

      case 1073742056:
        // Visible only when more than one sheet is selected, and enabled only when it is also
        // visible.
        ui.m_bVisible = m_helper.m_nSelSheets > 1;
        ui.m_bEnabled = ui.m_bVisible && !m_helper.m_bIsEditingCell;
        break;

      default:
        handled = false;
        break;
    }
    return handled;
  }

  public void updateCommandUIInfo() throws Throwable {
    m_helper.updateCommandUIInfo();
  }

  /**
   * Each of the three builders returns null when wantsUndoableEdit() is false, which onCommand
   * treats as no edit to fire; otherwise the edit is labelled with m_rscImpl's short presentation
   * string for the id.
   */
  private UndoableEdit createUndoableGlobalEdit(final int id) throws F1Exception {
    return (wantsUndoableEdit() ? UndoableEdit.getGlobalEdit(getSSView(), m_rscImpl.getShortPresentationString(id)) : null);
  }

  private UndoableEdit createUndoableSheetEdit(final int id) throws F1Exception {
    return (wantsUndoableEdit() ? UndoableEdit.getSheetEdit(getSSView(), m_rscImpl.getShortPresentationString(id)) : null);
  }

  private UndoableEdit createUndoableRegionEdit(final int id) throws F1Exception {
    return (wantsUndoableEdit() ? UndoableEdit.getRegionEdit(getSSView(), m_rscImpl.getShortPresentationString(id)) : null);
  }

  /**
   * Assumes the inherited m_jPanel holds a JBook; the cast throws otherwise.
   */
  private JBook getJBook() {
    return (JBook) m_jPanel;
  }

  private View getSSView() {
    return getJBook().getSSView();
  }

  /**
   * The view's sheet, used by the hyperlink, matrix-info and undo-scope commands.
   */
  private SheetImpl getSheet() {
    return getSSView().getSheet();
  }

  /**
   * Getters return the current reference.
   */
  public final com.f1j.swing.tools.UIFactory getChartUI() {
    return m_uiFactoryChart;
  }

  public final com.f1j.swing.tools.UIFactory getDrawingUI() {
    return m_uiFactoryDrawing;
  }

  public final com.f1j.swing.tools.UIFactory getMatrixUI() {
    return m_uiFactoryMatrix;
  }

  public final com.f1j.swing.tools.UIFactory getPivotUI() {
    return m_uiFactoryPivot;
  }

  public final com.f1j.swing.tools.UIFactory getReportRangeUI() {
    return m_uiFactoryReportRange;
  }

  /**
   * Setters only swap the reference: the replaced factory is not destroyed here, and the new one
   * gets no setIsDesign call until the next one.
   */
  public final void setChartUI(final com.f1j.swing.tools.UIFactory uiFactory) {
    m_uiFactoryChart = uiFactory;
  }

  public final void setDrawingUI(final com.f1j.swing.tools.UIFactory uiFactory) {
    m_uiFactoryDrawing = uiFactory;
  }

  public final void setMatrixRangeUI(final com.f1j.swing.tools.UIFactory uiFactory) {
    m_uiFactoryMatrix = uiFactory;
  }

  public final void setPivotRangeUI(final com.f1j.swing.tools.UIFactory uiFactory) {
    m_uiFactoryPivot = uiFactory;
  }

  public final void setReportRangeUI(final com.f1j.swing.tools.UIFactory uiFactory) {
    m_uiFactoryReportRange = uiFactory;
  }

  /**
   * Package-private access to the book's controller, used here for format-paint mode.
   */
  final Controller controller() {
    return getJBook().getSSController();
  }

}
