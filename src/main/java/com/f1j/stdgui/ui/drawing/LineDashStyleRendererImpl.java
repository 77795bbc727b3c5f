/*
 * Paints the current dash style of a line format as one sample line in a picker's renderer
 * control. The constructor stores the format before it creates the view, because the view's
 * constructor reads that field through the outer instance to get its theme source and group.
 */
package com.f1j.stdgui.ui.drawing;

import com.f1j.drawing.LineFormat;
import com.f1j.drawing.LineFormatImpl;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.mvc.Adapter;
import com.f1j.mvc.ModelImpl;
import com.f1j.stdgui.tools.PickerImpl.RendererAdapter;

public class LineDashStyleRendererImpl extends RendererImpl {
  LineFormat m_lineFormat;
  public View m_view;

  public LineDashStyleRendererImpl(Adapter adapter, LineFormat lineFormat) {
    m_lineFormat = lineFormat;
    m_view = new View(adapter);
    adapter.init(m_view, null);
  }

  public class View extends RendererImpl.View {
    private LineFormatPainter m_lfPainter;
  
    View(Adapter adapter) {
      super(new ModelImpl(), adapter, LineFormatImpl.fromAPI(m_lineFormat));
      ModelImpl impl = (ModelImpl)m_model;
      impl.setGroup(m_lineFormat.getGroup());
    
      m_lfPainter = new LineFormatPainter(this);
    
      invalidateLayout();
    }
  
    /**
     * While the adapter has focus, the background uses the highlight color and the pen is chosen
     * highlighted too. An undefined dash style leaves only the background. The line runs from x 6
     * to w - 7 at half height, so a 60 by 20 control draws from 6 to 53 at y 10.
     */
    public void paint(DC dc, int xOffset, int yOffset, int wScale, int hScale) {
      RendererAdapter adapter = (RendererAdapter)m_adapter;
      if (adapter.isEnabled()) {
        int w = m_adapter.getWidth();
        int h = m_adapter.getHeight();
        boolean pressed = adapter.hasFocus();

        dc.setFill(pressed ? UIColor.textHighlight : UIColor.window);
        dc.fillRect(0, 0, w, h);

        if (!m_lineFormat.isUndefined(LineFormat.eDashStyle)) {
          int y = h / 2;
          LineFormat.EDashStyle dashStyle = m_lineFormat.getDashStyle();
          m_lfPainter.selectPen(dc, dashStyle, pressed);
          m_lfPainter.paintLine(dc, 6, y, w - 7, y);
        }
      }
    }
  }
}
