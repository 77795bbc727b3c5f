/*
 * Edits a fill as one of four states (none, solid, pattern or undefined) through three radio
 * buttons, a pattern popup, two colour pickers and a clear button. createCustomControl and
 * initLayout create and look up the controls. setFormat then loads a FillFormat into them,
 * actionPerformed keeps them consistent as the user clicks, and getFormat writes the result back.
 * m_curFillType is the shared state that every setFill method updates last and every isFill test
 * reads. Colours travel between pickers and the format as palette indices, resolved through the
 * one palette source taken at construction.
 */
package com.f1j.swing.tools;

import com.obvivio.util.Debug;
import com.f1j.impl.paint.Brush;
import com.f1j.impl.paint.FillFormatImpl;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.ColorPickerLayoutImpl;
import com.f1j.impl.paint.color.PaletteColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.paint.color.OfficeColor;
import com.f1j.ss.FillFormat;
import com.f1j.ss.styles.PatternFill;
import com.f1j.swing.common.DC;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.RscDialog;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JComponent;

public abstract class BrushChooser extends BaseChooser {
   private final ColorPickerLayout m_fillColorPickerLayout;
   private final ColorPickerLayout m_patternColorPickerLayout;
   private final PaletteSource m_paletteSource;
   private javax.swing.JRadioButton m_rdbNone;
   private javax.swing.JRadioButton m_rdbSolid;
   private javax.swing.JRadioButton m_rdbPattern;
   private PatternChooserPopup m_pttChooser;
   /**
    * When true, choosing a colour or a fill type never forces the pickers to defined, so colours
    * can stay undefined under a solid or pattern fill, and picking a fill colour does not switch a
    * none fill to solid.
    */
   private boolean m_allowUndefinedColors = false;
   protected ColorPicker2 m_cchFillColor;
   protected ColorPicker2 m_cchPatternColor;
   protected javax.swing.JButton m_btnClear;
   private static final short eFillNone = 0;
   private static final short eFillSolid = 1;
   private static final short eFillPattern = 2;
   private static final short eFillUndefined = 3;

   /**
    * Both pickers take their layouts from the format's fore and back colour layouts, and undefined
    * colours are not allowed.
    */
   public BrushChooser(Container parent, FillFormat fillFormat) {
      this(parent, fillFormat.getForeColorPickerLayout(), fillFormat.getBackColorPickerLayout(), false);
   }

   protected BrushChooser(Container parent, ColorPickerLayout fillColorLayout, ColorPickerLayout backColorLayout, boolean allowUndefinedColors) {
      super(parent, 1073741885, 1073741885);
      this.m_fillColorPickerLayout = fillColorLayout;
      this.m_patternColorPickerLayout = backColorLayout;
      // The palette comes from the fill layout, and the assert requires the pattern layout to
      // share it, because every colour-to-index conversion in getFormat, setFormat and getRGB uses
      // this single source.
      this.m_paletteSource = ColorPickerLayoutImpl.fromAPI(this.m_fillColorPickerLayout).getPaletteSource();
      this.m_allowUndefinedColors = allowUndefinedColors;
      assert this.m_paletteSource == ColorPickerLayoutImpl.fromAPI(this.m_patternColorPickerLayout).getPaletteSource();

   }

   /**
    * Looks up the radio buttons and clear button by resource id; the setFill methods and setFormat
    * dereference them, so this must run before any of those.
    */
   public void initLayout() {
      super.initLayout();
      DialogResourceManager rm = this.getResourceManager();
      this.m_rdbNone = rm.getJRadioButton(1073872922);
      this.m_rdbSolid = rm.getJRadioButton(1073872930);
      this.m_rdbPattern = rm.getJRadioButton(1073872931);
      this.m_btnClear = rm.getJButton(1073872939);
   }

   /**
    * Called for each custom control id. The pattern popup starts disabled until a pattern fill is
    * chosen, and each colour picker starts on its layout's default colour; other ids fall through
    * to the base class.
    */
   public JComponent createCustomControl(RscDialog dialog) {
      switch(dialog.m_nID) {
      case 1073872932:
         this.m_pttChooser = new PatternChooserPopup(this.getAdapter(), false);
         this.m_pttChooser.setOpaque(false);
         this.m_pttChooser.setEnabled(false);
         return this.m_pttChooser;
      case 1073872935:
         this.m_cchFillColor = new ColorPicker2(this.getGroup(), this.m_fillColorPickerLayout, this.m_fillColorPickerLayout.getDefaultColor(), false);
         this.m_cchFillColor.setOpaque(false);
         return this.m_cchFillColor;
      case 1073872937:
         this.m_cchPatternColor = new ColorPicker2(this.getGroup(), this.m_patternColorPickerLayout, this.m_patternColorPickerLayout.getDefaultColor(), false);
         this.m_cchPatternColor.setOpaque(false);
         return this.m_cchPatternColor;
      default:
         return super.createCustomControl(dialog);
      }
   }

   /**
    * Maps the source control to a fill change, then refreshes the popup colours and the controls
    * and sets the modified flag for any non-null source, even one not matched above.
    */
   public void actionPerformed(ActionEvent event) {
      Object source = event.getSource();
      if (source != null) {
         if (source == this.m_rdbNone) {
            this.setFillNone();
         } else if (source == this.m_rdbSolid) {
            this.setFillSolid();
         } else if (source == this.m_rdbPattern) {
            // -1 keeps the popup's current pattern selection.
            this.setFillPattern(-1);
         } else if (source == this.m_cchFillColor) {
            // Clearing the fill colour means no fill; picking one while the fill is none switches
            // to solid.
            if (this.m_cchFillColor.getColor() == null) {
               this.setFillNone();
            } else if (this.isFillNone() && !this.m_allowUndefinedColors) {
               this.setFillSolid();
            }
         } else if (source == this.m_cchPatternColor) {
            // Picking a pattern colour while the fill is none switches straight to a pattern fill.
            if (this.isFillNone()) {
               this.setFillPattern(-1);
            }
         } else if (source == this.m_btnClear) {
            this.setFillUndefined();
         }

         this.updatePatternChooserColors();
         this.updateCtrls();
         this.setModified(true);
      }
   }

   /**
    * Writes the fill type first, then each colour as its nearest palette index, or as undefined
    * when its picker holds no defined colour.
    */
   public void getFormat(com.f1j.paint.FillFormat fillFormat) {
      try {
         // None is stored as an invisible solid fill, which setFormat reads back as none.
         if (this.isFillNone()) {
            fillFormat.setSolid();
            fillFormat.setVisible(false);
         } else if (this.isFillSolid()) {
            fillFormat.setSolid();
         } else if (this.isFillPattern()) {
            short nPattern = this.getSelectedPattern();
            fillFormat.setPattern(FillFormatImpl.fromAPI(fillFormat).getEPattern(nPattern));
         } else {
            fillFormat.setUndefined(com.f1j.paint.FillFormat.eVisible);
            fillFormat.setUndefined(com.f1j.paint.FillFormat.eFillType);
         }

         if (this.m_cchFillColor.isColorDefined()) {
            fillFormat.setForeColorIndex(ColorImpl.fromAPI(this.m_cchFillColor.getColor()).getNearestPaletteIndex(this.m_paletteSource, 65));
         } else {
            fillFormat.setUndefined(com.f1j.paint.FillFormat.eForeColor);
         }

         if (this.m_cchPatternColor.isColorDefined()) {
            fillFormat.setBackColorIndex(ColorImpl.fromAPI(this.m_cchPatternColor.getColor()).getNearestPaletteIndex(this.m_paletteSource, 64));
         } else {
            fillFormat.setUndefined(com.f1j.paint.FillFormat.eBackColor);
         }
      } catch (InvalidArgumentException e) {
         assert Debug.logExceptionAndAssert(e);
      }

   }

   /**
    * bInitClear shows or hides the clear button.
    */
   public void setFormat(com.f1j.paint.FillFormat fillFormat, boolean bInitClear) {
      this.m_btnClear.setVisible(bInitClear);
      boolean bVisibleDefined = !fillFormat.isUndefined(com.f1j.paint.FillFormat.eVisible);
      boolean bFillTypeDefined = !fillFormat.isUndefined(com.f1j.paint.FillFormat.eFillType);
      // A concrete fill is chosen only when visibility and fill type are both defined. A visible
      // non-solid fill passes its pattern value, so value 5 selects popup index 3.
      if (bVisibleDefined && bFillTypeDefined) {
         if (fillFormat.isVisible()) {
            if (fillFormat.getType() == com.f1j.paint.FillFormat.eFillSolid) {
               this.setFillSolid();
            } else {
               this.setFillPattern(fillFormat.getPattern().getValue());
            }
         } else {
            this.setFillNone();
         }
      } else {
         // Either part undefined makes the whole fill undefined.
         this.setFillUndefined();
      }

      // For none, setFillNone has already cleared both pickers, so the format's colours are not
      // loaded.
      if (!this.isFillNone()) {
         if (fillFormat.isUndefined(com.f1j.paint.FillFormat.eForeColor)) {
            this.m_cchFillColor.setColorUndefined();
         } else {
            int iForeColorIndex = fillFormat.getForeColorIndex();
            // Turns the palette index back into a colour through the shared palette source,
            // reversing getFormat.
            this.m_cchFillColor.setColor(new PaletteColorImpl(iForeColorIndex).getAPI(this.m_paletteSource));
         }

         if (fillFormat.isUndefined(com.f1j.paint.FillFormat.eBackColor)) {
            this.m_cchPatternColor.setColorUndefined();
         } else {
            int iBackColorIndex = fillFormat.getBackColorIndex();
            this.m_cchPatternColor.setColor(new PaletteColorImpl(iBackColorIndex).getAPI(this.m_paletteSource));
         }
      }

      // Runs last so the popup previews the colours just loaded.
      this.updatePatternChooserColors();
   }

   /**
    * Popup indices start at pattern 2, so index 3 gives pattern 5; setFillPattern subtracts the
    * same 2.
    */
   protected short getSelectedPattern() {
      return (short)(2 + this.m_pttChooser.getSelectedIndex());
   }

   /**
    * Keeps the low 24 RGB bits and forces the alpha byte to full, giving an opaque value; a null
    * colour falls back to palette entry 65.
    */
   private int getRGB(OfficeColor color) {
      return color == null ? 16777215 & this.m_paletteSource.getPalette().getRGB(65) | -16777216 : 16777215 & color.getAWTColor().getRGB() | -16777216;
   }

   /**
    * Must follow any change to either picker, as actionPerformed and setFormat both do.
    */
   protected void updatePatternChooserColors() {
      this.m_pttChooser.setColor(this.getRGB(this.m_cchFillColor.getColor()), this.getRGB(this.m_cchPatternColor.getColor()));
   }

   /**
    * Current fill: 0 none, 1 solid, 2 pattern, 3 undefined, matching the eFill constants;
    * undefined answers false to all three isFill tests.
    */
   private short m_curFillType = 0;

   protected boolean isAllowUndefinedColors() {
      return this.m_allowUndefinedColors;
   }

   protected boolean isFillNone() {
      return this.m_curFillType == 0;
   }

   protected boolean isFillSolid() {
      return this.m_curFillType == 1;
   }

   protected boolean isFillPattern() {
      return this.m_curFillType == 2;
   }

   protected void setFillNone() {
      this.m_pttChooser.setEnabled(false);
      this.m_rdbNone.setSelected(true);
      // Both pickers are cleared before the type is recorded.
      this.setColorsUndefined();
      this.m_curFillType = 0;
   }

   protected void setFillSolid() {
      this.m_pttChooser.setEnabled(false);
      this.m_rdbSolid.setSelected(true);
      // Reads m_curFillType before the assignment below. Switching from pattern keeps the pickers
      // as they are, since setFillPattern already defined them unless undefined colours are
      // allowed.
      if (!this.isFillPattern() && !this.m_allowUndefinedColors) {
         this.setColorsDefined();
      }

      this.m_curFillType = 1;
   }

   protected void setFillPattern(int nPattern) {
      this.m_pttChooser.setEnabled(true);
      this.m_rdbPattern.setSelected(true);
      // A negative nPattern keeps the popup's current selection; for example, 5 selects index 3.
      if (nPattern >= 0) {
         this.m_pttChooser.setSelectedIndex(nPattern - 2);
      }

      // Likewise, switching from solid keeps the pickers unchanged.
      if (!this.isFillSolid() && !this.m_allowUndefinedColors) {
         this.setColorsDefined();
      }

      this.m_curFillType = 2;
   }

   /**
    * Leaves no radio button selected and both colours undefined; state 3 makes getFormat mark
    * visibility and type undefined.
    */
   protected void setFillUndefined() {
      this.m_pttChooser.setEnabled(false);
      // a button group keeps one button selected, so the buttons leave the group while all are cleared
      ButtonGroup buttonGroup = ((DefaultButtonModel)this.m_rdbNone.getModel()).getGroup();
      buttonGroup.remove(this.m_rdbNone);
      buttonGroup.remove(this.m_rdbSolid);
      buttonGroup.remove(this.m_rdbPattern);
      this.m_rdbNone.setSelected(false);
      this.m_rdbSolid.setSelected(false);
      this.m_rdbPattern.setSelected(false);
      buttonGroup.add(this.m_rdbNone);
      buttonGroup.add(this.m_rdbSolid);
      buttonGroup.add(this.m_rdbPattern);
      this.setColorsUndefined();
      this.m_curFillType = 3;
   }

   /**
    * Empty pickers first get PatternFill's automatic colours, background for the fill picker and
    * foreground for the pattern picker, and then both are marked defined.
    */
   private void setColorsDefined() {
      if (this.m_cchFillColor.getColor() == null) {
         this.m_cchFillColor.setColor(PatternFill.automaticBackgroundColor.getAPI(this.m_paletteSource));
      }

      if (this.m_cchPatternColor.getColor() == null) {
         this.m_cchPatternColor.setColor(PatternFill.automaticForegroundColor.getAPI(this.m_paletteSource));
      }

      this.m_cchFillColor.setColorDefined();
      this.m_cchPatternColor.setColorDefined();
   }

   private void setColorsUndefined() {
      this.m_cchFillColor.setColorUndefined();
      this.m_cchPatternColor.setColorUndefined();
   }

   /**
    * Draws the preview with no outline, inset 10 px left, right and bottom and 17 px at the top. A
    * 100×80 sample gives an 80×53 rectangle at (10,17). The DC is released after drawing.
    */
   protected void paintSample(Graphics g) {
      DC dc = this.getAdapter().getDC(this.getSample(), g, this.getAdapter(), false);
      dc.setNullPen();
      dc.setFill(this.getBrush());
      Dimension sampleSize = this.getSample().getSize();
      dc.rectangle(10, 17, sampleSize.width - 20, sampleSize.height - 27);
      this.getAdapter().release(dc);
   }

   public void focusLost(FocusEvent e) {
      // Refreshes the controls before the base class handles the focus loss.
      this.updateCtrls();
      super.focusLost(e);
   }

   /**
    * One brush is reused, and each getBrush call rewrites it, so a returned brush changes on the
    * next call.
    */
   private Brush m_paintBrush = new Brush();

   private Brush getBrush() {
      // Reset to pattern 0 so a state without defined colours does not keep the previous call's
      // pattern.
      this.m_paintBrush.setPattern(0);
      if (this.isFillSolid()) {
         if (this.m_cchFillColor.isColorDefined()) {
            this.m_paintBrush.setPattern(1);
            this.m_paintBrush.setFillColor(ColorImpl.fromAPI(this.m_cchFillColor.getColor()));
         }
      } else if (this.isFillPattern() && this.m_cchFillColor.isColorDefined() && this.m_cchPatternColor.isColorDefined()) {
         this.m_paintBrush.setPattern(this.getSelectedPattern());
         this.m_paintBrush.setFillColor(ColorImpl.fromAPI(this.m_cchFillColor.getColor()));
         this.m_paintBrush.setPatternColor(ColorImpl.fromAPI(this.m_cchPatternColor.getColor()));
      }

      return this.m_paintBrush;
   }
}
