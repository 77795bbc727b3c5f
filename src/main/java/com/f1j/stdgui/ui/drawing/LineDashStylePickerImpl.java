/*
 * Provides a drop-down picker that lists eight dash styles of a line format as a single column of
 * sample lines. The model maps between the format's dash-style constants and item positions 0 to
 * 7, and the view lays out one 100 by 20 row per style. Painting asks the model for each row's
 * style and draws the sample line with a LineFormatPainter. Selecting a row writes that style back
 * to the format and then calls finish.
 */
package com.f1j.stdgui.ui.drawing;

import com.f1j.drawing.LineFormat;
import com.f1j.drawing.LineFormatImpl;
import com.f1j.drawing.PropertyConstants;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.mvc.Adapter;

public class LineDashStylePickerImpl extends PickerImpl implements PropertyConstants {
  public Model m_model;
  public View m_view;
  public com.f1j.stdgui.tools.PickerImpl.Controller m_controller;
  
  public LineDashStylePickerImpl(Adapter adapter, LineFormat lineFormat) {
    super(adapter);
    m_model = new Model(lineFormat);
    m_view = new View(m_model, adapter);
    m_controller = new com.f1j.stdgui.tools.PickerImpl.Controller(m_view);
    adapter.init(m_view, m_controller);
  }
  
  static public class Model extends com.f1j.stdgui.tools.PickerImpl.Model {
    LineFormat m_lineFormat;

    public Model(LineFormat lineFormat) {
      super(lineFormat.getGroup());  
      m_lineFormat = lineFormat;
    }
  
    public PaletteSource getPaletteSource() {
      return LineFormatImpl.fromAPI(m_lineFormat);
    }
  
    /**
     * Returns -1 when the dash style is undefined, so no row matches in isSelected. Any style that
     * is not among the first seven checks, including long dash-dot-dot, maps to 7.
     */
    public int getStyleIndex() {
      int styleIndex = -1;
    
      if (!m_lineFormat.isUndefined(LineFormat.eDashStyle)) {
        LineFormat.EDashStyle dashStyle = m_lineFormat.getDashStyle();
        if      (dashStyle == LineFormat.eSolid)          styleIndex = 0;
        else if (dashStyle == LineFormat.eRoundDot)       styleIndex = 1;
        else if (dashStyle == LineFormat.eSquareDot)      styleIndex = 2;
        else if (dashStyle == LineFormat.eDash)           styleIndex = 3;
        else if (dashStyle == LineFormat.eDashDot)        styleIndex = 4;
        else if (dashStyle == LineFormat.eLongDash)       styleIndex = 5;
        else if (dashStyle == LineFormat.eLongDashDot)    styleIndex = 6;
        else                                              styleIndex = 7;
      }
    
      return styleIndex;
    }

    public void setStyleIndex(int index) {
      m_lineFormat.setDashStyle(getEDashStyle(index));
    }

    /**
     * Reverses getStyleIndex for 0 to 7; any other value, including -1, falls through to the solid
     * style by the default label it shares with case 0.
     */
    public LineFormat.EDashStyle getEDashStyle(int styleIndex) {
      LineFormat.EDashStyle dashStyle;
    
      switch (styleIndex) {
        case 0:
        default:
          dashStyle = LineFormat.eSolid;
          break;
        case 1:
          dashStyle = LineFormat.eRoundDot;
          break;
        case 2:
          dashStyle = LineFormat.eSquareDot;
          break;
        case 3:
          dashStyle =  LineFormat.eDash;
          break;
        case 4:
          dashStyle = LineFormat.eDashDot;
          break;
        case 5:
          dashStyle = LineFormat.eLongDash;
          break;
        case 6:
          dashStyle = LineFormat.eLongDashDot;
          break;
        case 7:
          dashStyle = LineFormat.eLongDashDotDot;
          break;
      }
    
      return dashStyle;
    }
  }

  public class View extends PickerImpl.View {
    private LineFormatPainter m_lfPainter = new LineFormatPainter(this);
    private int m_nOriginX;
    private int m_nOriginY;
  
    /**
     * The eight rows add 8 * 20 = 160 to the base picker height and 100 to its width.
     */
    private static final int kItemWidth = 100;
    private static final int kItemHeight = 20;
    /**
     * Assigned by the field initializer, which runs only after the superclass constructor has
     * returned.
     */
    private Model m_model = (Model)super.m_model;

    public View(Model model, Adapter adapter) {
      super(model, adapter, LineFormatImpl.fromAPI(model.m_lineFormat));
    }

    public int getItemCount() {
      return 8;
    }
  
    public void setOrigin(int x, int y) {
      m_nOriginX = x;
      m_nOriginY = y;
    }
  
    /**
     * Stacks the items downward from the origin given to setOrigin, which is (0,0) if it was never
     * called; with origin (4,4), item 2 spans x 4 to 104 and y 44 to 64.
     */
    public void layoutItems() {
      super.layoutItems();

      int total = getItemCount();
      int y = m_nOriginY;
    
      for (int index = 0; index < total; index++) {
        int x = m_nOriginX;
        getItemDirect(index).set(x, y, x + kItemWidth, y + kItemHeight);
        y += kItemHeight;
      }
    }
  
    public int getPickerHeight() {
      return super.getPickerHeight() + getItemCount() * kItemHeight;
    }
    
    public int getPickerWidth() {
      return super.getPickerWidth() + kItemWidth;
    }

    public boolean isSelected(int index) {
      return m_model.getStyleIndex() == index;
    }
    
    /**
     * The style is written to the line format at once, before finish is called.
     */
    public void selectItem(int index) {
      m_model.setStyleIndex(index);
      finish();
    }
  
    /**
     * Base state 3 selects the highlight pen. The sample line runs across the row's vertical
     * center, inset 5 pixels from each side.
     */
    public int paintItem(DC dc, int index) {
      int state = super.paintItem(dc, index);
      Rect rect = getItemDirect(index);
    
      int y = rect.top + rect.getHeight() / 2;
      boolean highlight = state == 3;
    
      m_lfPainter.selectPen(dc, m_model.getEDashStyle(index), highlight);
      m_lfPainter.paintLine(dc, rect.left + 5, y, rect.right - 5, y);
    
      return state;
    }
  }
}
