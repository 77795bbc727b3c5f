/*
 * Copies alignment settings between spreadsheet format objects and the inherited chooser controls,
 * in both directions. The getFormat methods read the controls into a format and mark as undefined
 * every attribute whose control holds no definite value; the setFormat methods pass each
 * attribute's used flag, defined flag and value to the base class. Enum values and combo-box
 * indexes are converted through static two-way maps: the forward maps serve setFormat and their
 * reverses serve getFormat.
 */
package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.paint.AlignFormat;
import com.f1j.ss.styles.AlignmentFormat;
import com.f1j.ss.styles.HorizontalAlignment;
import com.f1j.ss.styles.TextDirection;
import com.f1j.ss.styles.VerticalAlignment;
import com.f1j.swing.tools.Container;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.util.F1InternalError;
import com.f1j.util.TwoWayEnumAndArrayMap;
import com.f1j.util.TwoWayMap;

public class AlignmentChooser extends com.f1j.swing.tools.AlignmentChooser {
  private static final int m_iHorz = 1073741875;
  private static final int m_iVert = 1073741876;
  
  
  /**
   * The Integer side is a combo-box selected index, as the lookups below show; reverse() gives the
   * lookup from that index back to the enum.
   */
  private static final TwoWayMap<HorizontalAlignment, Integer> s_horizontalToUIMap = new TwoWayEnumAndArrayMap<HorizontalAlignment>(HorizontalAlignment.values());
  private static final TwoWayMap<Integer, HorizontalAlignment> s_uiToHorizontalMap = s_horizontalToUIMap.reverse();

  private static final TwoWayMap<VerticalAlignment, Integer> s_verticalToUIMap = new TwoWayEnumAndArrayMap<VerticalAlignment>(VerticalAlignment.values());
  private static final TwoWayMap<Integer, VerticalAlignment> s_uiToVerticalMap = s_verticalToUIMap.reverse();

  private static final TwoWayMap<TextDirection, Integer> s_textDirectionToUIMap = new TwoWayEnumAndArrayMap<TextDirection>(TextDirection.values());
  private static final TwoWayMap<Integer, TextDirection> s_uiToTextDirectionMap = s_textDirectionToUIMap.reverse();
  
  
  public AlignmentChooser(Container client, int flags) {
    super(client, flags, m_iHorz, m_iVert);
  }

  /**
   * The base class fills the shared fields first; the cast then requires a spreadsheet
   * AlignFormat, and any failure, including a wrong format type, is rethrown as F1InternalError.
   */
  public void getFormat(AlignFormat format) throws DialogDataException {
    try {
      super.getFormat(format);
      com.f1j.ss.AlignFormat ssAlign = (com.f1j.ss.AlignFormat) format;
      // Merge and indent are written only when the dialog defines them; otherwise they are marked
      // undefined so they are not applied.
      if (isDefineMerge()) {
        ssAlign.setMergeCells(isMerge());
      }
      else {
        ssAlign.setUndefined(com.f1j.ss.AlignFormat.eMergeCells);
      }
      if (isDefineIndent()) {
        ssAlign.setIndent(getIndent());
      }
      else {
        ssAlign.setUndefined(com.f1j.ss.AlignFormat.eIndent);
      }
    }
    catch (Exception e) {
      throw new F1InternalError(e);
    }
  }

  public void getFormat(AlignmentFormat format) throws DialogDataException {
    try {
      // Radio buttons are tested in a fixed order and the first selected one wins; each is
      // null-checked because a button may not exist. Automatic and None both give orientation 0.
      if (m_rdbAutomatic != null && m_rdbAutomatic.isSelected()) {
        format.setOrientation(0);
      }
      else if (m_rdbNone != null && m_rdbNone.isSelected()) {
        format.setOrientation(0);
      }
      else if (m_rdbTopToBottom != null && m_rdbTopToBottom.isSelected()) {
        // Top-to-bottom sets only vertical text and leaves orientation as it was.
        format.setVerticalText(true);
      }
      else if (m_rdbCounterClockwise != null && m_rdbCounterClockwise.isSelected()) {
        // Counter-clockwise is stored as +90 and clockwise as -90 degrees.
        format.setOrientation(90);
      }
      else if (m_rdbClockwise != null && m_rdbClockwise.isSelected()) {
        format.setOrientation(-90);
      }
      else if (m_rdbCustom != null && m_rdbCustom.isSelected()) {
        // Math.round rounds the spinner value to the nearest degree, for example 44.6 becomes 45.
        format.setOrientation((int) Math.round(m_nbwRotationValue.getValue()));
      }
      else {
        // With no orientation button selected, both orientation and vertical text become
        // undefined.
        format.setUndefined(AlignmentFormat.eOrientation);
        format.setUndefined(AlignmentFormat.eVerticalText);  
      }

      if (m_chkWrapText != null) {
          // The wrap checkbox has a third, undefined state, which leaves word wrap undefined
          // instead of forcing false.
          if(m_chkWrapText.isDefined()) {
              format.setWordWrap(m_chkWrapText.isSelected());
          } else {
              format.setUndefined(AlignmentFormat.eWordWrap);
          }
      }
      if (m_cboHorizontal != null) {
        // An index with no enum in the map gives null, which marks horizontal alignment undefined;
        // the vertical and reading-order combos below work the same way.
        HorizontalAlignment horz = s_uiToHorizontalMap.get(m_cboHorizontal.getSelectedIndex());
        if(horz == null) {
            format.setUndefined(AlignmentFormat.eHorizontalAlignment);
        } else {
            format.setHorizontalAlignment(horz);
        }
      }
      if (m_cboVertical != null) {
          VerticalAlignment vert = s_uiToVerticalMap.get(m_cboVertical.getSelectedIndex());
          if(vert == null) {
              format.setUndefined(AlignmentFormat.eVerticalAlignment);
          } else {
              format.setVerticalAlignment(vert);
          }
      }
      if (m_cboReadingOrder != null) {
          TextDirection td = s_uiToTextDirectionMap.get(m_cboReadingOrder.getSelectedIndex());
          if(td == null) {
              format.setUndefined(AlignmentFormat.eTextDirection);
          } else {
              format.setTextDirection(td);
          }
      }

      if (isDefineMerge()) {
        format.setMergeCells(isMerge());
      }
      else {
        format.setUndefined(AlignmentFormat.eMergeCells);
      }
      if (isDefineIndent()) {
        format.setIndent(getIndent());
      }
      else {
        format.setUndefined(AlignmentFormat.eIndent);
      }
    }
    catch (Exception e) {
      // The log call sits inside assert, so it runs only with assertions enabled. The exception
      // is passed on as a DialogDataException, and the format may be partly filled.
      assert Debug.logExceptionAndAssert(e, "AlignmentChooser Exception=" + e.toString());
      throw new DialogDataException(this, e);
    }
  }

  public void setFormat(AlignFormat format) {
    com.f1j.ss.AlignFormat ssAlign = (com.f1j.ss.AlignFormat) format;
    // For merge and indent, three facts are passed: whether the attribute is used, whether it is
    // defined (the negation of isUndefined), and its value.
    setFormat(format, ssAlign.isUsed(com.f1j.ss.AlignFormat.eMergeCells),
              !ssAlign.isUndefined(com.f1j.ss.AlignFormat.eMergeCells), ssAlign.isMergeCells(),
              ssAlign.isUsed(com.f1j.ss.AlignFormat.eIndent),
              !ssAlign.isUndefined(com.f1j.ss.AlignFormat.eIndent),
              ssAlign.getIndent());
  }

  void setFormat(AlignmentFormat format) {
    // Each attribute is passed as the same used, defined, value triple; enum values go through the
    // forward maps to become combo indexes.
    setAlignment(format.isUsed(AlignmentFormat.eOrientation),
                 !format.isUndefined(AlignmentFormat.eOrientation), 
                 format.getOrientation(),
                 format.isUsed(AlignmentFormat.eVerticalText), 
                 !format.isUndefined(AlignmentFormat.eVerticalText),
                 format.isVerticalText(),
                 format.isUsed(AlignmentFormat.eWordWrap),
                 !format.isUndefined(AlignmentFormat.eWordWrap),
                 format.isWordWrap(), 
                 format.isUsed(AlignmentFormat.eMergeCells),
                 !format.isUndefined(AlignmentFormat.eMergeCells),
                 format.isMergeCells(),
                 format.isUsed(AlignmentFormat.eHorizontalAlignment),
                 !format.isUndefined(AlignmentFormat.eHorizontalAlignment),
                 s_horizontalToUIMap.get(format.getHorizontalAlignemnt()),
                 format.isUsed(AlignmentFormat.eIndent),
                 !format.isUndefined(AlignmentFormat.eIndent),
                 format.getIndent(), 
                 format.isUsed(AlignmentFormat.eVerticalAlignment),
                 !format.isUndefined(AlignmentFormat.eVerticalAlignment),
                 s_verticalToUIMap.get(format.getVerticalAlignment()),
                 format.isUsed(AlignmentFormat.eTextDirection),
                 !format.isUndefined(AlignmentFormat.eTextDirection),
                 s_textDirectionToUIMap.get(format.getTextDirection()));
    updateCtrls();
  }

}
