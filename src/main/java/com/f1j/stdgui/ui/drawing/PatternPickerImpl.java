/*
 * Provides a drop-down picker of 48 fill patterns in an 8 by 6 grid, placed after any items the
 * base picker already has. The model translates between positions in FillFormat.m_patterns and the
 * format's pattern. The view lays out and paints one swatch per pattern with a shared brush and
 * refreshes that brush's color properties from the fill format before each paint. The controller
 * turns key presses into focus moves that also change the pattern.
 */
package com.f1j.stdgui.ui.drawing;

import com.f1j.drawing.FillFormat;
import com.f1j.drawing.FillFormatImpl;
import com.f1j.drawing.PropertyContainer;
import com.f1j.impl.drawing.paint.Brush;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.mvc.Adapter;

public class PatternPickerImpl extends com.f1j.stdgui.tools.PickerImpl {
  public Model m_model;
  public View m_view;
  public Controller m_controller;
  
  public PatternPickerImpl(Adapter adapter, FillFormat fillFormat) {
    super(adapter);
    m_model = new Model(fillFormat);
    m_view = new View(m_model, adapter);
    m_controller = new Controller(m_view);
    adapter.init(m_view, m_controller);
  }

  static public class Model extends com.f1j.stdgui.tools.PickerImpl.Model {
    FillFormat m_fillFormat;

    public Model(FillFormat fillFormat) {
      super(fillFormat.getGroup());
      m_fillFormat = fillFormat;
    }

    public PaletteSource getPaletteSource() {
      return FillFormatImpl.fromAPI(m_fillFormat);
    }
  
    /**
     * Searches the pattern table linearly by identity and returns -1 when the current pattern is
     * not in it.
     */
    public int getPatternIndex() {
      com.f1j.paint.FillFormat.EPattern pattern = m_fillFormat.getPattern();
      int patternIndex = -1;
    
      for (int i = 0; i < FillFormat.m_patterns.length; i++)
        if (pattern == FillFormat.m_patterns[i]) {
          patternIndex = i;
          break;
        }
      return patternIndex;
    }

    /**
     * A negative index falls back to the 5-percent pattern; a non-negative index must be less than
     * the table length, or the array access throws.
     */
    public void setPatternIndex(int index) {
      if (index < 0)
        m_fillFormat.setPattern(FillFormat.ePattern5Percent);
      else
        m_fillFormat.setPattern(FillFormat.m_patterns[index]);
    }
  }
  
  public class View extends com.f1j.stdgui.tools.PickerImpl.View {
    private static final int kNumPatterns = 48;
    private static final int kLastPattern = kNumPatterns - 1;
    private static final int kNumRows = 6;
    private static final int kNumCols = 8;
  
    protected static final int kPatternButtonWidth = 34;
    protected static final int kPatternButtonHeight = 27;
    protected static final int kPatternButtonMargin = 2;
  
    /**
     * The grid is 34 * 8 = 272 wide and 27 * 6 = 162 tall, and these sizes are added to the base
     * picker's size.
     */
    private static final int kPickerWidth  = kPatternButtonWidth  * kNumCols;
    private static final int kPickerHeight = kPatternButtonHeight * kNumRows;

    private int m_nOriginX;
    private int m_nOriginY;

    Brush m_brush = new Brush();
    PropertyContainer m_props = new PropertyContainer();

    private Model m_model;

    public View(Model model, Adapter adapter) {
      super(model, adapter);
      m_model = (Model)super.m_model;
      // Set once here; paint later passes the same container to updateMSOColors on every repaint.
      m_props.putInt((short) 384, 1);
    }
  
    public int getItemCount() {
      return super.getItemCount() + kNumPatterns;
    }
  
    public void setOrigin(int x, int y) {
      m_nOriginX = x;
      m_nOriginY = y;
    }
  
    /**
     * Pattern i goes in column i % 8, and the row advances after every eighth pattern, so with
     * origin (0,0) pattern 9 spans x 34 to 68 and y 27 to 54.
     */
    public void layoutItems() {
      super.layoutItems();

      // pattern items follow the base picker's items
      int index = super.getItemCount();
      int cxItem = kPatternButtonWidth;
      int cyItem = kPatternButtonHeight;
      int y = m_nOriginY;

      for (int i = 0; i < kNumPatterns; i++) {
        int x = m_nOriginX + (i % kNumCols) * cxItem;
        getItemDirect(index + i).set(x, y, x + cxItem, y + cyItem);

        if ((i % kNumCols) == kNumCols - 1)
          y += cyItem;
      }
    }
  
    public int getPickerHeight() {
      return super.getPickerHeight() + kPickerHeight;
    }

    public int getPickerWidth() {
      return super.getPickerWidth() + kPickerWidth;
    }

    public boolean isSelected(int index) {
      return m_model.getPatternIndex() == index;
    }
  
    public void selectItem(int index) {
      m_model.setPatternIndex(index);
      finish();
    }
  
    /**
     * Colors are refreshed before the base paint, so each paintItem call in this pass builds its
     * brush from current values.
     */
    public void paint(DC dc, int xOffset, int yOffset, int wScale, int hScale) {
      m_model.m_fillFormat.updateMSOColors(m_props);
      super.paint(dc, xOffset, yOffset, wScale, hScale);
    }

    /**
     * Items before the pattern range are left to the base painter alone. A pattern item gets a
     * brush rebuilt from the fill format's drawing group and the shared properties, set to that
     * pattern's texture, and drawn in the cell shrunk by the 2-pixel margin on every side, so a 34
     * by 27 cell gets a 30 by 23 swatch.
     */
    public int paintItem(DC dc, int index) {
      int state = super.paintItem(dc, index);
      int patternIndex = index - super.getItemCount();

      if (patternIndex >= 0 && patternIndex < kNumPatterns) {
        Rect rect = getItemDirect(index);

        m_brush.set(FillFormatImpl.fromAPI(m_model.m_fillFormat).getDrawingGroup(), m_props);
        m_brush.setPatternTexture(patternIndex);
        dc.setFill(m_brush);

        dc.setPen(1, 64);
        dc.rectangle(rect.left + kPatternButtonMargin,
                          rect.top  + kPatternButtonMargin,
                          rect.getWidth() - kPatternButtonMargin * 2,
                          rect.getHeight() - kPatternButtonMargin * 2);
      }
      return state;
    }
  }

  public class Controller extends com.f1j.stdgui.tools.PickerImpl.Controller {
    public Controller(View view) {
      super(view);
    }

    /**
     * Keyboard navigation starts from the item that the view reports as selected.
     */
    protected int getStateBeforeKeyPress() {
      return PatternPickerImpl.this.m_view.findSelection();
    }

    protected void setStateAfterKeyPress(int state) {
      // Each key move both focuses and selects the item, leaving the picker open.
      PatternPickerImpl.this.m_view.setFocus(state);
      PatternPickerImpl.this.m_model.setPatternIndex(state);
    }
  }
}
