/*
 * Copies a spreadsheet fill format into the inherited brush chooser controls and reads it back: a
 * fill mode of none, solid, patterned or undefined, plus a fill color and a pattern color.
 * setFormat decides the fill mode from the pattern before it sets the colors, and getFormat writes
 * the pattern first, then each color or its undefined flag.
 */
package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.ss.FillFormat;
import com.f1j.ss.styles.FillFormatImpl;
import com.f1j.ss.styles.Pattern;
import com.f1j.ss.styles.PatternImpl;
import com.f1j.swing.tools.Container;
import com.f1j.util.InvalidArgumentException;

public class BrushChooser extends com.f1j.swing.tools.BrushChooser{

  public BrushChooser(Container client, FillFormat format) {
    super(client, format);
  }

  public BrushChooser(Container client, com.f1j.ss.styles.FillFormat brushFmt, boolean allowClear) {
    super(client, brushFmt.getFillColorPickerLayout(), brushFmt.getPatternColorPickerLayout(),
          allowClear);
  }

  public void setFormat(com.f1j.ss.styles.FillFormat brushFmt, boolean allowClear) {

    // When undefined colors are not allowed, defined colors are loaded up front, so they reach the
    // pickers even when the fill turns out to be none.
    if (!isAllowUndefinedColors()) {
      if (!brushFmt.isUndefined(com.f1j.ss.styles.FillFormat.eFillColor)) {
        m_cchFillColor.setColor(brushFmt.getFillColor());
      }
      if (!brushFmt.isUndefined(com.f1j.ss.styles.FillFormat.ePatternColor)) {
        m_cchPatternColor.setColor(brushFmt.getPatternColor());
      }
    }

    m_btnClear.setVisible(allowClear);

    // NONE selects no fill, SOLID a solid fill, and any other pattern its brush style; an
    // undefined pattern leaves the fill mode undefined.
    if (!brushFmt.isUndefined(com.f1j.ss.styles.FillFormat.ePattern)) {
      if (brushFmt.getPattern() != Pattern.NONE) {
        if (brushFmt.getPattern() == Pattern.SOLID) {
          setFillSolid();
        }
        else {
          setFillPattern(PatternImpl.fromAPI(brushFmt.getPattern()).getBrushStyle());
        }
      }
      else {
        setFillNone();
      }
    }
    else {
      setFillUndefined();
    }

    // Colors are loaded or cleared to undefined only for a fill other than none.
    if (!isFillNone()) {
      if (brushFmt.isUndefined(com.f1j.ss.styles.FillFormat.eFillColor)) {
        m_cchFillColor.setColorUndefined();
      }
      else {
        m_cchFillColor.setColor(brushFmt.getFillColor());
      }
      if (brushFmt.isUndefined(com.f1j.ss.styles.FillFormat.ePatternColor)) {
        m_cchPatternColor.setColorUndefined();
      }
      else {
        m_cchPatternColor.setColor(brushFmt.getPatternColor());
      }
    }

    updatePatternChooserColors();
  }

  public void getFormat(com.f1j.ss.styles.FillFormat brushFmt) {
    try {
      // Fill modes are tested in order none, solid, patterned; a patterned fill goes through
      // FillFormatImpl because its pattern is set from the chooser's brush style.
      if (isFillNone()) {
        brushFmt.setPattern(Pattern.NONE);
      }
      else if (isFillSolid()) {
        brushFmt.setPattern(Pattern.SOLID);
      }
      else if (isFillPattern()) {
        FillFormatImpl brushFmtImpl = FillFormatImpl.fromAPI(brushFmt);
        brushFmtImpl.setPattern(PatternImpl.fromBrushStyle(getSelectedPattern()));
      }
      else {
        brushFmt.setUndefined(com.f1j.ss.styles.FillFormat.ePattern);
      }

      if (m_cchFillColor.isColorDefined()) {
        brushFmt.setFillColor(m_cchFillColor.getColor());
      }
      else {
        brushFmt.setUndefined(com.f1j.ss.styles.FillFormat.eFillColor);
      }

      if (m_cchPatternColor.isColorDefined()) {
        brushFmt.setPatternColor(m_cchPatternColor.getColor());
      }
      else {
        brushFmt.setUndefined(com.f1j.ss.styles.FillFormat.ePatternColor);
      }
    }
    catch (InvalidArgumentException e) {
      // The log runs only with assertions enabled; fields written before the failure stay in
      // brushFmt.
      assert Debug.logExceptionAndAssert(e);
    }
  }
}
