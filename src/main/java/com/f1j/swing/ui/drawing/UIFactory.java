/*
 * Routes user actions on a drawing panel to its drawing model and keeps menu and toolbar items in
 * step with the current shape selection. actionPerformed turns a right-button release on a shape
 * into a popup menu and a double-click into the format dialog. onCommand runs the matching model
 * operation; grouping and ordering changes are wrapped in an undoable edit that is built before
 * the model changes and fired after. updateCommandUIInfo caches selection facts in fields that
 * updateCommandUI reads, so the enabled states reflect the selection as of the last
 * updateCommandUIInfo call. onCommand and updateCommandUI each hold the panel lock for their whole
 * body.
 */
package com.f1j.swing.ui.drawing;

import com.f1j.drawing.DrawingModel;
import com.f1j.drawing.DrawingModelPvt;
import com.f1j.drawing.Shape;
import com.f1j.drawing.ShapeRange;
import com.f1j.drawing.UndoableEdit;
import com.f1j.stdgui.ui.drawing.Resources;
import com.f1j.swing.common.Panel;
import com.f1j.swing.engine.drawing.DrawingClient;
import com.f1j.swing.tools.CommandUI;
import com.f1j.ui.mvc.UIEvent;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.RscBase;

import java.awt.Component;

public class UIFactory extends com.f1j.swing.tools.UIFactory {
  Resources m_rsc;
  /**
   * Selection facts filled by updateCommandUIInfo and read by updateCommandUI; with no drawing or
   * no selection range the count is 0 and the text, change and ungroup flags are false.
   */
  private boolean m_bAllowChanges;
  private boolean m_bAllowText;
  private int m_iShapeCount;
  private boolean m_bSingleSelection;
  private boolean m_bCanUngroup;
  private boolean m_bCanRegroup;

  /**
   * Locks a resource set for the panel adapter's group and hands it to the protected constructor,
   * which locks a second set for the same group.
   */
  public UIFactory(Panel jPanel) {
    this(jPanel, Resources.lockAndGetResources(jPanel.getAdapter().getGroup()));
  }

  protected UIFactory(Panel jPanel, RscBase rsc) {
    super(jPanel, rsc);
    // Using rsc.m_lcidUI makes the strings in m_rsc use the same UI locale as the resource set
    // given to the superclass.
    m_rsc = Resources.lockAndGetResources(jPanel.getAdapter().getGroup(), rsc.m_lcidUI);
  }

  public void formatObjectDlg() {
    showDialog(new FormatObjectDlg(getDrawingClient()));
  }

  public void actionPerformed(UIEvent uiev) {
    // Events from any other context are ignored.
    if (uiev.getContext() == com.f1j.drawing.UIEvent.eContextShape) {
      if (uiev.isActionRBtnUp()) {
        // shape context menu
        doPopupMenu(1073741856, 1073741856, uiev.getX(), uiev.getY());
      }
      else if (uiev.getAction() == UIEvent.eActionDblClick) {
        formatObjectDlg();
      }
    }
  }

  public boolean onCommand(int nID, int nCode, Component source) {
    Panel panel = m_jPanel;
    // The lock is taken before the try so the finally block releases it exactly once, even when a
    // model call throws.
    panel.getLock();
    try {
      switch (nID) {
        case 1073741839:
          getDrawingModel().editCut();
          break;

        case 1073741840:
          getDrawingModel().editCopy();
          break;

        case 1073741841:
          getDrawingModel().editPaste();
          break;

        case 1073741842:
          // The text is cleared before editing starts, so the user begins with an empty text on
          // the first selected shape.
          getFirstSelectedShape().setText("");
          getDrawingModel().startEditText(getFirstSelectedShape());
          break;

        case 1073741843:
          getDrawingModel().startEditText(getFirstSelectedShape());
          break;

        case 1073741844:
          getDrawingModel().endEditText(getFirstSelectedShape());
          break;

        case 1073741846: {
          // The edit is created from the view before groupShapes runs and fired only after it;
          // when wantsUndoableEdit is false it is null and fireUndoableEdit receives null.
          UndoableEdit undoableEdit = createUndoableGroupingEdit(nID);
          getDrawingModel().groupShapes(getDrawingModel().getSelectedShapes());
          fireUndoableEdit(undoableEdit);
        }
        break;

        case 1073741847: {
          UndoableEdit undoableEdit = createUndoableGroupingEdit(nID);
          getDrawingModel().ungroupShapes(getDrawingModel().getSelectedShapes());
          fireUndoableEdit(undoableEdit);
        }
        break;

        case 1073741848: {
          UndoableEdit undoableEdit = createUndoableGroupingEdit(nID);
          getDrawingModel().regroupShapes(getDrawingModel().getSelectedShapes());
          fireUndoableEdit(undoableEdit);
        }
        break;

        case 1073741850: {
          UndoableEdit undoableEdit = createUndoableOrderShapesEdit(nID);
          // Each ordering command follows the same create, change, fire sequence on the whole
          // selected range.
          getDrawingModel().getSelectedShapes().bringToFront();
          fireUndoableEdit(undoableEdit);
        }
        break;

        case 1073741851: {
          UndoableEdit undoableEdit = createUndoableOrderShapesEdit(nID);
          getDrawingModel().getSelectedShapes().sendToBack();
          fireUndoableEdit(undoableEdit);
        }
        break;

        case 1073741852: {
          UndoableEdit undoableEdit = createUndoableOrderShapesEdit(nID);
          getDrawingModel().getSelectedShapes().bringForward();
          fireUndoableEdit(undoableEdit);
        }
        break;

        case 1073741853: {
          UndoableEdit undoableEdit = createUndoableOrderShapesEdit(nID);
          getDrawingModel().getSelectedShapes().sendBackward();
          fireUndoableEdit(undoableEdit);
        }
        break;

        case 1073741854:
          showDialog(new MacroDialog(getDrawingClient()));
          break;

        case 1073741855:
          formatObjectDlg();
          break;

        default:
          break;
      }
    }
    catch (Exception excep) {
      // Any model exception is shown to the user instead of propagating; the lock is still
      // released and true is still returned.
      showError(excep);
    }
    finally {
      panel.releaseLock();
    }
    // True is returned for every ID, including IDs that fall to the default case.
    return true;
  }

  public boolean updateCommandUI(CommandUI commandUI, Component source) {
    Panel panel = m_jPanel;
    panel.getLock();
    try {
      switch (commandUI.m_nID) {
        case 1073741839:
          commandUI.m_bEnabled = getDrawingModel().canEditCut();
          break;

        case 1073741840:
          commandUI.m_bEnabled = getDrawingModel().canEditCopy();
          break;

        case 1073741841:
          commandUI.m_bEnabled = getDrawingModel().canEditPaste();
          break;

        case 1073741842:
          // The chained assignment makes the item hidden whenever it is disabled. The three text
          // cases are mutually exclusive: for one text-enabled shape with no text only this one
          // shows; once it has text, the next case shows while not editing and the one after it
          // shows while editing.
          commandUI.m_bEnabled = commandUI.m_bVisible =
              m_bAllowChanges && m_bAllowText && !getFirstSelectedShape().hasText();
          break;

        case 1073741843:
          commandUI.m_bEnabled = commandUI.m_bVisible =
              m_bAllowChanges
                  && m_bAllowText
                  && getFirstSelectedShape().hasText()
                  && !getDrawingModel().isEditText(getFirstSelectedShape());
          break;

        case 1073741844:
          commandUI.m_bEnabled = commandUI.m_bVisible =
              m_bAllowChanges
                  && m_bAllowText
                  && getFirstSelectedShape().hasText()
                  && getDrawingModel().isEditText(getFirstSelectedShape());
          break;

        case 1073741846:
          // Grouping needs at least two selected shapes; a count of 1 disables it.
          commandUI.m_bEnabled = m_iShapeCount > 1 && m_bAllowChanges;
          break;

        case 1073741847:
          commandUI.m_bEnabled = m_bCanUngroup && m_bAllowChanges;
          break;

        case 1073741848:
          commandUI.m_bEnabled = m_bCanRegroup && m_bAllowChanges;
          break;

        case 1073741850:
        case 1073741851:
        case 1073741852:
        case 1073741853:
          commandUI.m_bEnabled = m_iShapeCount > 0 && m_bAllowChanges;
          break;

        case 1073741854:
          // a macro can only be assigned to a single selected shape that supports one
          if (getDrawingModel().getSelectedShapes().getShapeCount() != 1) {
            commandUI.m_bVisible = false;
            break;
          }
          // The count is exactly 1 here, so index 0 is the only selected shape.
          commandUI.m_bVisible = getDrawingModel().getSelectedShapes().getShape(0).canHaveMacro();
          commandUI.m_bEnabled = commandUI.m_bVisible;
          break;

        case 1073741855:
          commandUI.m_bEnabled = m_iShapeCount > 0 && m_bAllowChanges;
          // The menu text is the resource pattern filled with the selection's own description.
          commandUI.m_strText =
              Resources.formatString(
                  m_rsc.getString(1073741857),
                  getDrawingModel().getSelectedShapes().getDescription());
          break;

        default:
          break;
      }
    }
    catch (F1Exception excep) {
      // Only F1Exception is caught and logged; any other exception propagates after the finally
      // block releases the lock.
      Debug.logExceptionAndAssert(excep);
    }
    finally {
      panel.releaseLock();
    }
    return true;
  }

  public void updateCommandUIInfo() throws Throwable {
    DrawingModel m = null;
    ShapeRange shapes = null;
    boolean bHasDrawing;

    // shapes stays null when the client has no drawing, which sends control to the reset branch.
    bHasDrawing = getDrawingClient().hasDrawing();
    m = getDrawingModel();
    if (bHasDrawing) {
      shapes = m.getSelectedShapes();
    }
    if (shapes != null) {
      m_iShapeCount = shapes.getShapeCount();
      m_bSingleSelection = m_iShapeCount == 1;
      // The && short-circuits, so getFirstSelectedShape runs only when exactly one shape is
      // selected.
      m_bAllowText = m_bSingleSelection && getFirstSelectedShape().isAllowText();
      m_bAllowChanges = shapes.isAllowChanges();
      m_bCanUngroup = shapes.canUngroup();
      m_bCanRegroup = shapes.canRegroup();
    }
    else {
      m_iShapeCount = 0;
      m_bSingleSelection = false;
      m_bAllowText = false;
      m_bAllowChanges = false;
      m_bCanUngroup = false;
    }
  }

  public DrawingModelPvt getDrawingModel() {
    // The client's drawing must be a DrawingModelPvt, or the cast throws ClassCastException.
    return (DrawingModelPvt) getDrawingClient().getDrawingDrawing();
  }

  public Shape getFirstSelectedShape() throws F1Exception {
    return getDrawingModel().getSelectedShapes().getShape(0);
  }

  public DrawingClient getDrawingClient() {
    // The constructor accepts any Panel, but every drawing call here needs that panel to also
    // implement DrawingClient.
    return (DrawingClient) m_jPanel;
  }

  /*
  ** Creates a grouping UndoableEdit for a grouping/ungrouping action, if undo manager is defined.
  *
  *   @param nID  Grouping action identifier.
   *  @return New UndoableEdit object.
  */
  private UndoableEdit createUndoableGroupingEdit(int nID) {
    // The command ID doubles as the resource key for the undo label, so each grouping command
    // needs a matching string in m_rscImpl.
    return wantsUndoableEdit()
        ? UndoableEdit.getGroupingEdit(
        getDrawingModel().getDrawingModelImpl().getView(), m_rscImpl.getString(nID))
        : null;
  }

  /**
   * Creates a drawing object ordering UndoableEdit for a ordering action, if undo manager is
   * defined.
   *
   * @param iID Ordering action identifier.
   * @return New UndoableEdit object.
   */
  private UndoableEdit createUndoableOrderShapesEdit(int iID) {
    // Same as the grouping edit, but builds an ordering edit; null when no undoable edit is
    // wanted.
    return wantsUndoableEdit()
        ? UndoableEdit.getOrderShapesEdit(
        getDrawingModel().getDrawingModelImpl().getView(), m_rscImpl.getString(iID))
        : null;
  }

  /**
   * Creates a drawing object property UndoableEdit for a given action, if undo manager is defined.
   *
   * @param iID Action identifier.
   * @return New UndoableEdit object.
   */
  @SuppressWarnings("unused")
  private UndoableEdit createUndoableShapePropertiesEdit(int iID) {
    return wantsUndoableEdit()
        ? UndoableEdit.getPropertiesEdit(
        getDrawingModel().getDrawingModelImpl().getView(), m_rscImpl.getString(iID))
        : null;
  }
}
