/*
 * Draws line samples for pickers with one pen that is rebuilt from a reused property container.
 * Callers pick a pen with one of the selectPen overloads, which writes color, width and dash or
 * arrowhead properties and installs the pen on the DC, and then call paintLine or paintArrow.
 * paintArrow draws with the pen from the most recent selectPen. Colors are looked up in the
 * palette of the GroupClient given to the constructor.
 */
package com.f1j.stdgui.ui.drawing;

import com.f1j.drawing.ArrowPainter;
import com.f1j.drawing.GroupClient;
import com.f1j.drawing.Helpers;
import com.f1j.drawing.LineFormat;
import com.f1j.drawing.PropertyConstants;
import com.f1j.drawing.PropertyContainer;
import com.f1j.impl.drawing.paint.Pen;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Point;

public class LineFormatPainter implements PropertyConstants {
  private GroupClient m_client;
  private ArrowPainter m_arrowPainter;
  private Pen m_pen;
  private PropertyContainer m_props;
  /**
   * The fixed pen width that both selectPen overloads write as property 459.
   */
  private static final int kLineWidth = 28575;
  
  public LineFormatPainter(GroupClient client) {
    m_arrowPainter = new ArrowPainter();
    m_pen = new Pen();
    m_props = new PropertyContainer();
    m_client = client;
  }

  /**
   * Antialiasing is turned on for the arrowhead and shaft, and the finally block restores the
   * previous setting even if painting throws. The shaft's x ends are shifted by the start and end
   * offsets that the arrow painter reports after painting; y is not adjusted.
   */
  public void paintArrow(DC dc, LineFormat.EArrowheadStyle arrowStyle, int x1, int y1, int x2, int y2, boolean begin) {
    if (arrowStyle == LineFormat.eArrowheadDiamond || arrowStyle == LineFormat.eArrowheadOval) {
      // leave space for diamond and oval arrowheads
      int len = (m_arrowPainter.getDeviceLength(dc, m_pen, true, true)) | 1; // make it odd
      // A device length of 8 becomes 9, which gives an offset of 4.
      int offset = len / 2;

      // When begin is true the start moves right; otherwise the end moves left. Both move by the
      // same offset.
      if (begin) {
        x1 += offset;
      } else {
        x2 -= offset;
      }
    }

    short drOldAntialiasing = dc.getAntialiasing();
    try {
      dc.setAntialiasing((short) 1);

      m_arrowPainter.paint(dc, m_pen, x1, y1, x2, y2);

      Point offsetBegin = m_arrowPainter.getLineStartOffset();
      Point offsetEnd = m_arrowPainter.getLineEndOffset();

      dc.setPen(m_pen);
      dc.line(x1 + offsetBegin.x, y1, x2 + offsetEnd.x, y2);
    } finally {
      dc.setAntialiasing(drOldAntialiasing);
    }
  }

  public void paintLine(DC dc, int x1, int y1, int x2, int y2) {
    dc.line(x1, y1, x2, y2);
  }

  /**
   * The container is shared with the arrowhead overload, and only these four keys are overwritten
   * here, so entries written earlier by that overload remain. Property 471 is 0 for round dots and
   * 2 for every other style.
   */
  public void selectPen(DC dc, LineFormat.EDashStyle dashStyle, boolean highlight) {
    int colorIndex = highlight ? 32787 : 64;
    int color = Helpers.getMsoColor(getPalette(), colorIndex);
    
    m_props.putInt((short) 462, dashStyle.getValue());
    m_props.putInt((short) 471, dashStyle == LineFormat.eRoundDot ? 0 : 2);
    m_props.putInt((short) 448, color);
    m_props.putInt((short) 459, kLineWidth);
    m_pen.set(m_client, m_props);
    dc.setPen(m_pen);
  }

  /**
   * The arrowhead style goes only to the begin keys 464, 467 and 466 or only to the end keys 465,
   * 469 and 468, depending on begin, and the other side's style is set to 0. Length and width are
   * written for both sides, and dash property 462 is reset to 0.
   */
  public void selectPen(DC dc, LineFormat.EArrowheadStyle arrowheadStyle, LineFormat.EArrowheadLength arrowheadLength, LineFormat.EArrowheadWidth arrowheadWidth, boolean highlight, boolean begin) {
    int colorIndex = highlight ? 32787 : 64;
    int color = Helpers.getMsoColor(getPalette(), colorIndex);
    
    int arrowhead = begin ? arrowheadStyle.getValue() : 0;
    m_props.putInt((short) 464, arrowhead);
    m_props.putInt((short) 467, arrowheadLength.getValue());
    m_props.putInt((short) 466, arrowheadWidth.getValue());

    arrowhead = begin ? 0 : arrowheadStyle.getValue();
    m_props.putInt((short) 465, arrowhead);
    m_props.putInt((short) 469, arrowheadLength.getValue());
    m_props.putInt((short) 468, arrowheadWidth.getValue());
    
    m_props.putInt((short) 448, color);
    m_props.putInt((short) 459, kLineWidth);
    m_props.putInt((short) 462, 0);

    m_pen.set(m_client, m_props);
    dc.setPen(m_pen);
  }

  private PaletteImpl getPalette() {
    return m_client.getPalette();
  }
}
