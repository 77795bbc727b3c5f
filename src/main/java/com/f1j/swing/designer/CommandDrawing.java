/*
 * Handles the designer's drawing commands on the active sheet: toggling shape and form-control
 * drawing modes, ordering, flipping, retyping and grouping the selected shapes, inserting a
 * picture file, deleting the selection and starting the chart wizard. updateCommandUIInfo copies
 * the selection and drawing-mode state into fields, and updateCommandUI reads those fields to
 * enable and check each command, so the UI is only as current as the last call to
 * updateCommandUIInfo. Most commands that change shapes take an undoable edit before the change
 * and fire it afterwards. Chart creation takes two calls: onCommand builds the chart graphic and
 * its frame, then opens the wizard with this object as its ChartFinisher, and finishChart adds the
 * frame to the sheet.
 */
package com.f1j.swing.designer;

import com.f1j.chart.ChartModel;
import com.f1j.drawing.AutoShapeTypes;
import com.f1j.drawing.DrawingImpl;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.drawing.Helpers;
import com.f1j.drawing.Shape;
import com.f1j.drawing.ShapeConstants;
import com.f1j.drawing.ShapeRange;
import com.f1j.drawing.UndoableEdit;
import com.f1j.drawing.View;
import com.f1j.ss.ChartGraphicImpl;
import com.f1j.ss.ClientAnchorImpl;
import com.f1j.ss.Controller;
import com.f1j.ss.DrawingModel;
import com.f1j.ss.FormControlConstants;
import com.f1j.ss.ShapeAnchorImpl;
import com.f1j.swing.tools.CommandUI;
import com.f1j.swing.ui.chart.wizard.WizardDlg;
import com.f1j.swing.ui.chart.wizard.WizardInfo;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Exception;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CommandDrawing extends CommandBase implements
  ShapeConstants, FormControlConstants, WizardInfo.ChartFinisher {

  /**
   * Chart being built for the wizard; set by the chart command in onCommand and read by
   * finishChart.
   */
  private ChartGraphicImpl m_chartGraphic;
  /**
   * Frame that wraps m_chartGraphic, anchored at the view's default chart client anchor; it is
   * added to the drawing only in finishChart.
   */
  private GraphicFrameImpl m_chartGraphicFrame;
  /**
   * Command id whose resource string labels the undo edit that finishChart creates.
   */
  private int m_chartCmdID;
  /**
   * Set by updateCommandUIInfo: whether the sheet selection has at least one area, whether the
   * current sheet is a chart sheet, and whether new shapes may be added, which is false while a
   * cell is being edited or on a chart sheet.
   */
  private boolean m_bSSSel, m_bChartSheet, m_bAllowNewShapes;

  CommandDrawing(JBookEditorBase doc) {
    super(doc);
  }

  /**
   * Returns true when the id is handled here; unknown ids, and the delete id with no shapes
   * selected, return false. Exceptions from the drawing model propagate, except in the picture
   * case.
   */
  boolean onCommand(int id, int modifiers, Component source) throws Throwable {
    boolean processed = true;
    switch (id) {
      // Each shape-mode id passes an auto-shape code to toggleDrawShape; updateCommandUI compares
      // against the same codes (2, 0, 1, 3) to mark the active mode.
      case 1073741876:
        toggleDrawShape((short) 2);
        break;
      case 1073741877:
        toggleDrawShape((short) 0);
        break;
      case 1073741878:
        toggleDrawShape((short) 1);
        break;
      case 1073741879:
        toggleDrawShape((short) 3);
        break;
      // Each change to the selection below takes its edit first, applies the change, then fires
      // the edit; if the change throws, no edit is fired.
      case 1073741886: {
        UndoableEdit edit = createOrderShapesEdit(id);
        drawing().getSelectedShapes().bringToFront();
        fireUndoableEdit(edit);
      }
      break;
      case 1073741887: {
        UndoableEdit edit = createOrderShapesEdit(id);
        drawing().getSelectedShapes().sendToBack();
        fireUndoableEdit(edit);
      }
      break;
      case 1073741888: {
        UndoableEdit edit = createOrderShapesEdit(id);
        drawing().getSelectedShapes().bringForward();
        fireUndoableEdit(edit);
      }
      break;
      case 1073741889: {
        UndoableEdit edit = createOrderShapesEdit(id);
        drawing().getSelectedShapes().sendBackward();
        fireUndoableEdit(edit);
      }
      break;
      case 1073741890: {
        UndoableEdit edit = createPropertiesEdit(id);
        drawing().getSelectedShapes().flipHorizontal();
        fireUndoableEdit(edit);
      }
      break;
      case 1073741891: {
        UndoableEdit edit = createPropertiesEdit(id);
        drawing().getSelectedShapes().flipVertical();
        fireUndoableEdit(edit);
      }
      break;
      case 1073741882: {
        UndoableEdit edit = createPropertiesEdit(id);
        drawing().getSelectedShapes().setAutoShapeType(AutoShapeTypes.eShapeOval);
        fireUndoableEdit(edit);
      }
      break;
      case 1073741881: {
        UndoableEdit edit = createPropertiesEdit(id);
        drawing().getSelectedShapes().setAutoShapeType(AutoShapeTypes.eShapeRectangle);
        fireUndoableEdit(edit);
      }
      break;

      // Group, regroup and ungroup are calls on the drawing model that take the selected range,
      // and they use a drawing-wide edit.
      case 1073741883: {
        UndoableEdit edit = createDrawingEdit(id);
        DrawingModel drawing = drawing();
        drawing.groupShapes(drawing.getSelectedShapes());
        fireUndoableEdit(edit);
      }
      break;
      case 1073741885: {
        UndoableEdit edit = createDrawingEdit(id);
        DrawingModel drawing = drawing();
        drawing.regroupShapes(drawing.getSelectedShapes());
        fireUndoableEdit(edit);
      }
      break;
      case 1073741884: {
        UndoableEdit edit = createDrawingEdit(id);
        DrawingModel drawing = drawing();
        drawing.ungroupShapes(drawing.getSelectedShapes());
        fireUndoableEdit(edit);
      }
      break;
      case 1073742090:
        // The id is kept so that finishChart can label its edit with this command's resource
        // string.
        this.m_chartCmdID = id;
        m_chartGraphic = new ChartGraphicImpl(sheet());
        m_chartGraphic.setDefaults();
        // The chart's data comes from the current sheet selection; updateCommandUI enables this
        // command only when that selection has at least one area.
        m_chartGraphic.parseSelection(ssView().getSelection());
        m_chartGraphicFrame = new GraphicFrameImpl(sheet().getDrawingImpl(),
          ssView().getDefaultFCChartClientAnchor(), m_chartGraphic);
        ChartModel chartModel = m_chartGraphic.getChartModel();
        // The wizard receives this object as its finisher; the frame is not added to the drawing
        // here, only in finishChart.
        WizardDlg wizard = new WizardDlg(jBook(), chartModel, this,
          isDesign());
        showDialog(wizard);
        break;
      case 1073741880: {
        File pictureFile = getFrame().m_fileHelper.getPictureFile();
        // A null file ends the command with nothing inserted, yet the command still counts as
        // processed.
        if (pictureFile != null) {
          FileInputStream is = null;
          try {
            is = new FileInputStream(pictureFile);
            ClientAnchorImpl clientAnchor = new ClientAnchorImpl();
            clientAnchor.m_bDontSize = true;
            int row = activeRow();
            int col = activeCol();
            // The anchor starts from the active cell and is not resized: with the active cell at
            // row 5, column 3, the anchor is set to 5, 3, 4, 2.
            clientAnchor.set(row, col, row - 1, col - 1);

            // The edit is labelled from its own resource id, not from the command id, and is taken
            // before the picture is added.
            UndoableEdit edit = createUndoableInsDelEdit(1073741942);

            ShapeAnchorImpl anchor = new ShapeAnchorImpl(clientAnchor, jBook()
              .getSSView().getSheet());
            Shape picture = drawing().addPicture(is, anchor);
            // The previous selection is cleared so that only the new picture is selected.
            drawing().clearSelection();
            drawing().setSelection(picture);
            fireUndoableEdit(edit);
          } catch (Throwable e) {
            // Any Throwable while opening or adding the picture is reported in a message formatted
            // with the file's path, and no edit is fired.
            assert logException(e);
            getFrame().showMessage(
              resources().formatString(
                1073741943,
                pictureFile.getPath()));
          } finally {
            // The stream is closed on every path; a failure to close is only logged, and only when
            // assertions are enabled.
            if (is != null) {
              try {
                is.close();
              } catch (IOException e) {
                assert logException(e);
              }
            }
          }
        }
        break;
      }
      case 1073741897:
        // Form-control ids pass control codes 7, 18 and 20, which updateCommandUI compares against
        // for the checked state.
        toggleDrawFormControl((short) 7);
        break;
      case 1073741898:
        toggleDrawFormControl((short) 18);
        break;
      case 1073741899:
        toggleDrawFormControl((short) 20);
        break;

      case 1073742064:
        // m_iShapeCount comes from the last updateCommandUIInfo; with no shapes selected the id is
        // reported as unhandled.
        if (m_iShapeCount > 0) {
          getDrawingView().deleteSelection();
        } else {
          processed = false;
        }
        break;
      default:
        processed = false;
        break;
    }
    return processed;
  }

  /**
   * Reads the fields set by updateCommandUIInfo. For ids handled here it returns enabled and
   * visible together, so a disabled command returns false just as an unknown id does; m_bChecked
   * is set only for the mode-toggle ids.
   */
  boolean updateCommandUI(CommandUI cui, Component component) {
    switch (cui.m_nID) {
      case 1073741874:
      case 1073741875:
        cui.m_bEnabled = true;
        break;
      case 1073742064:
        cui.m_bEnabled = (m_iShapeCount > 0);
        break;
      case 1073742090:
        cui.m_bEnabled = m_bAllowNewShapes && m_bSSSel;
        break;
      case 1073741880:
        cui.m_bEnabled = m_bAllowNewShapes;
        break;
      case 1073741876:
        cui.m_bEnabled = m_bAllowNewShapes;
        // Checked only in drawing-mode type 1 with the same code that onCommand passes for this
        // id, here 2.
        cui.m_bChecked = (m_eDrawingModeType == 1 && m_eDrawingModeShape == 2);
        break;
      case 1073741877:
        cui.m_bEnabled = m_bAllowNewShapes;
        cui.m_bChecked = (m_eDrawingModeType == 1 && m_eDrawingModeShape == 0);
        break;
      case 1073741878:
        cui.m_bEnabled = m_bAllowNewShapes;
        cui.m_bChecked = (m_eDrawingModeType == 1 && m_eDrawingModeShape == 1);
        break;
      case 1073741879:
        cui.m_bEnabled = m_bAllowNewShapes;
        cui.m_bChecked = (m_eDrawingModeType == 1 && m_eDrawingModeShape == 3);
        break;
      case 1073741882:
        cui.m_bEnabled = m_bCanChangeType;
        break;
      case 1073741881:
        cui.m_bEnabled = m_bCanChangeType;
        break;
      case 1073741888:
      case 1073741886:
      case 1073741889:
      case 1073741887:
        // Reordering needs changes allowed and at least one selected shape.
        cui.m_bEnabled = m_bAllowChanges && m_iShapeCount > 0;
        break;
      case 1073741883:
        cui.m_bEnabled = m_bCanGroup;
        break;
      case 1073741884:
        cui.m_bEnabled = m_bCanUngroup;
        break;
      case 1073741885:
        cui.m_bEnabled = m_bCanRegroup;
        break;
      case 1073741890:
      case 1073741891:
        cui.m_bEnabled = m_bCanFlip;
        break;
      case 1073741897:
        cui.m_bEnabled = m_bAllowNewShapes;
        // Form controls use drawing-mode type 2, matching the type that toggleDrawFormControl
        // checks.
        cui.m_bChecked = (m_eDrawingModeType == 2 && m_eDrawingModeShape == 7);
        break;
      case 1073741898:
        cui.m_bEnabled = m_bAllowNewShapes;
        cui.m_bChecked = (m_eDrawingModeType == 2 && m_eDrawingModeShape == 18);
        break;
      case 1073741899:
        cui.m_bEnabled = m_bAllowNewShapes;
        cui.m_bChecked = (m_eDrawingModeType == 2 && m_eDrawingModeShape == 20);
        break;
      default:
        return false;
    }

    return cui.m_bEnabled && cui.m_bVisible;
  }

  /**
   * -1 when the drawing is not in drawing mode; otherwise the mode type value, compared against 1
   * for the shape ids and 2 for the form-control ids.
   */
  private short m_eDrawingModeType = -1;
  /**
   * -1 when the drawing has no drawing-mode shape.
   */
  private short m_eDrawingModeShape = -1;
  private boolean m_bAllowChanges;
  /**
   * Number of shapes in the current selection; 0 when the book has no drawing.
   */
  private int m_iShapeCount;
  private boolean m_bCanGroup;
  private boolean m_bCanUngroup;
  private boolean m_bCanRegroup;
  private boolean m_bCanFlip;
  private boolean m_bCanChangeType;
  /**
   * True only when the view has edit info and its controller reports that it is editing.
   */
  private boolean m_bIsEditing;

  /**
   * Must run before updateCommandUI for the flags to be current. Every flag derived from the shape
   * selection depends on m_bAllowChanges, which is false on a chart sheet; with no drawing, all of
   * these flags reset to false and the count to 0.
   */
  void updateCommandUIInfo() throws Throwable {

    DrawingModel drawing = null;
    ShapeRange shapeSel = null;
    boolean hasDrawing = jBook().hasDrawing();
    m_bChartSheet = isChartSheet();
    m_bSSSel = selection().getAreaCount() > 0;
    m_bIsEditing = (ssView().getEditInfo() != null && ((Controller) ssView()
      .getController()).isEditing());
    m_bAllowNewShapes = !m_bIsEditing && !m_bChartSheet
      && jBook().isAllowNewShapes();
    if (hasDrawing) {
      drawing = drawing();
      shapeSel = drawing.getSelectedShapes();
    }

    if (shapeSel != null) {
      m_bAllowChanges = !m_bChartSheet && shapeSel.isAllowChanges();
      m_iShapeCount = shapeSel.getShapeCount();
      // Grouping needs at least two shapes: with one shape selected this is false even when
      // changes are allowed.
      m_bCanGroup = m_bAllowChanges && (m_iShapeCount > 1);
      m_bCanUngroup = m_bAllowChanges && shapeSel.canUngroup();
      m_bCanRegroup = m_bAllowChanges && shapeSel.canRegroup();
      m_bCanFlip = m_bAllowChanges && shapeSel.canFlip();
      // Changing the shape type is also blocked while a cell is being edited.
      m_bCanChangeType = m_bAllowChanges && !m_bIsEditing
        && shapeSel.canChangeType();

    } else {
      m_bAllowChanges = false;
      m_iShapeCount = 0;
      m_bCanGroup = false;
      m_bCanUngroup = false;
      m_bCanRegroup = false;
      m_bCanFlip = false;
      m_bCanChangeType = false;
    }

    // The hasDrawing check guards against drawing being null when the book has no drawing. The
    // shape value is read even when the drawing is not in drawing mode.
    m_eDrawingModeType = (hasDrawing && drawing.isDrawingMode()) ? drawing
      .getDrawingModeType().getValue() : -1;
    m_eDrawingModeShape = (hasDrawing && drawing.getDrawingModeShape() != null) ? drawing
      .getDrawingModeShape().getValue() : -1;
  }

  // Implements WizardInfo.ChartFinisher.
  public void finishChart(WizardInfo wi) throws F1Exception {
    
    // Relies on m_chartGraphic and m_chartGraphicFrame from the chart command in onCommand. If the
    // chart's sheet differs from the current sheet, the view switches to it before the frame is
    // added.
    if (m_chartGraphic.getSheet() != sheet()) {
    	ssView().setSheet(m_chartGraphic.getSheet());
    }

    // A location change is recorded as a global spreadsheet edit; otherwise a shape insert edit is
    // used. Either way the edit is taken before any change, with the chart command id's label.
    com.f1j.mvc.UndoableEdit edit = wi.isLocationChanged() ? createSSGlobalEdit(m_chartCmdID)
      : createUndoableInsDelEdit(m_chartCmdID);

    DrawingImpl d = sheet().getDrawingImpl();
    // Properties are initialised before the frame joins the drawing, the object layout is
    // invalidated afterwards, and the new chart then becomes the selection.
    m_chartGraphicFrame.initProperties();
    d.addShape(m_chartGraphicFrame);
    d.invalidateObjLayout();
    drawing().setSelection(m_chartGraphicFrame.getAPI());

    // The new location is applied only after the frame is in the drawing and selected.
    if (wi.isLocationChanged()) {
      bookModel().setChartLocation(m_chartGraphicFrame,
        wi.getLocationNewSheetIndex(),
        wi.isLocationChartSheet(),
        wi.getLocationChartSheetName());
    }

    // The edit is fired last, so it covers both the insertion and any location change.
    fireUndoableEdit(edit);
  }

  /**
   * Toggles the mode: if the drawing is already in shape mode with this auto-shape, drawing mode
   * is cancelled; otherwise drawing of that shape starts. Both checks compare with ==, that is, by
   * identity.
   */
  private void toggleDrawShape(short shapeType)
    throws AccessDeniedException, F1Exception {
    if ((drawing().getDrawingModeType() == Helpers
      .getEShape((short) 1))
      && (drawing().getDrawingModeShape() == Helpers
      .getEAutoShape(shapeType))) {
      drawing().cancelDrawingMode();
    } else {
      drawing().drawShape(Helpers.getEAutoShape(shapeType));
    }
  }

  /**
   * Same toggle for form controls, using mode type 2 and the form-control helper from the
   * spreadsheet package.
   */
  private void toggleDrawFormControl(short controlType) throws F1Exception {
    if ((drawing().getDrawingModeType() == Helpers.getEShape((short) 2))
      && (drawing().getDrawingModeFormControl() == com.f1j.ss.Helpers
      .getEFormControl(controlType))) {
      drawing().cancelDrawingMode();
    } else {
      drawing().drawFormControl(
        com.f1j.ss.Helpers.getEFormControl(controlType));
    }
  }

  /**
   * Returns null when wantsUndoableEdit() is false; otherwise a global edit on the spreadsheet
   * view, labelled with the id's resource string.
   */
  private com.f1j.ss.UndoableEdit createSSGlobalEdit(int id) {
    return wantsUndoableEdit() 
    	? com.f1j.ss.UndoableEdit.getGlobalEdit(ssView(), getRscString(id))
    	: null;
  }

  /**
   * The create*Edit helpers share one pattern: null when no undo is wanted, otherwise an edit of
   * their kind on the drawing view, labelled with getRscString(id).
   */
  private UndoableEdit createUndoableInsDelEdit(int id) {
    return wantsUndoableEdit() 
    	? UndoableEdit.getInsDelShapeEdit(getDrawingView(), getRscString(id))
    	: null;
  }

  private UndoableEdit createDrawingEdit(int id) {
    return wantsUndoableEdit() 
    	? UndoableEdit.getDrawingEdit(getDrawingView(), getRscString(id))
    	: null;
  }

  private UndoableEdit createOrderShapesEdit(int id) {
    return wantsUndoableEdit()
    	? UndoableEdit.getOrderShapesEdit(getDrawingView(), getRscString(id))
    	: null;
  }

  private UndoableEdit createPropertiesEdit(int id) {
    return wantsUndoableEdit()
    	? UndoableEdit.getPropertiesEdit(getDrawingView(), getRscString(id))
    	: null;
  }

  /**
   * The view of the current drawing model, used by every drawing edit and by the delete command.
   */
  private View getDrawingView() {
    return drawing().getDrawingModelImpl().getView();
  }
}
