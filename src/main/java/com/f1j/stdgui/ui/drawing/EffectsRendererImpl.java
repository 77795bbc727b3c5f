/*
 * Renders a preview swatch of a fill or line format inside a picker's renderer control. The
 * constructor builds a FillView when the format is a FillFormat and a LineView otherwise, then
 * registers that view with the adapter. Each view's paint clears the control, adds an inset focus
 * border when the adapter has focus, and then calls the subclass paintFormat. paintFormat draws
 * either a resource text or a colored rectangle inset by three pixels. The shared base View owns
 * the model, the lazily built font and the automatic text that both subclasses use.
 */
package com.f1j.stdgui.ui.drawing;

import com.f1j.drawing.FillFormat;
import com.f1j.drawing.FillFormatImpl;
import com.f1j.drawing.LineFormat;
import com.f1j.drawing.LineFormatImpl;
import com.f1j.drawing.PropertyContainer;
import com.f1j.impl.drawing.paint.Brush;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.theme.ThemeSource;
import com.f1j.impl.paint.Font;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.RGBColor;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.mvc.Adapter;
import com.f1j.mvc.ModelImpl;
import com.f1j.stdgui.tools.PickerImpl.RendererAdapter;
import com.f1j.util.CharBuffer;
import com.f1j.util.FormatBase;
import com.f1j.util.Group;
import com.f1j.util.Locale;

public class EffectsRendererImpl extends RendererImpl {
  public View m_view;

  /**
   * Any format that is not a FillFormat is cast to LineFormat, so passing another FormatBase type
   * throws ClassCastException.
   */
  public EffectsRendererImpl(Adapter adapter, FormatBase format) {
    if (format instanceof FillFormat)
      m_view = new FillView(adapter, (FillFormat)format);
    else
      m_view = new LineView(adapter, (LineFormat)format);

    adapter.init(m_view, null);
  }

  public class FillView extends View {
    private FillFormat m_fillFormat;
    private Brush m_brush = new Brush();
    private PropertyContainer m_opt = new PropertyContainer();
    private CharBuffer m_cbNoColor;

    FillView(Adapter adapter, FillFormat fillFormat) {
      super(adapter, fillFormat.getGroup(), FillFormatImpl.fromAPI(fillFormat));
      m_fillFormat = fillFormat;
      Resources resources = Resources.getResources(getGroup());
      m_cbNoColor = new CharBuffer(resources.getString(1073741825));
    }
  
    /**
     * Draws nothing when visibility is undefined. The offset and scale arguments are ignored and
     * the size comes from the adapter, so a 40 by 20 control gets a 34 by 14 swatch at (3,3).
     */
    public void paintFormat(DC dc, int xOffset, int yOffset, int wScale, int hScale) {
      if (!m_fillFormat.isUndefined(com.f1j.paint.FillFormat.eVisible)) {
        int w = m_adapter.getWidth();
        int h = m_adapter.getHeight();

        if (!m_fillFormat.isVisible()) {
          drawText(dc, 0, 0, w, h, m_cbNoColor);
        } else {
          // All three checks must pass; an automatic fill that is not solid, or whose auto flag is
          // undefined, is drawn as a real swatch instead of the automatic text.
          if (isAuto() && isAutoDefined() && isSolid()) {
            drawText(dc, 0, 0, w, h, m_cbAutomatic);
          } else {
            FillFormatImpl impl = FillFormatImpl.fromAPI(m_fillFormat);
            // The fill's properties are copied into the reused container, so the brush is rebuilt
            // from the format's current state on every paint.
            impl.getProperties(m_opt);

            m_brush.set(impl.getDrawingGroup(), m_opt);
            dc.setFill(m_brush);
            dc.fillRect(3, 3, w - 6, h - 6);

            dc.setPen(64);
            dc.frameRect(3, 3, w - 6, h - 6);
          }
        }
      }
    }
  
    private boolean isAuto() {
      return m_fillFormat.isAuto();
    }
  
    private boolean isAutoDefined() {
      return !m_fillFormat.isUndefined(com.f1j.paint.FillFormat.eAuto);
    }
  
    private boolean isSolid() {
      return m_fillFormat.isSolid();
    }
  }

  public class LineView extends View {
    private LineFormat m_lineFormat;
    private CharBuffer m_cbNoColor;

    LineView(Adapter adapter, LineFormat lineFormat) {
      super(adapter, lineFormat.getGroup(), LineFormatImpl.fromAPI(lineFormat));
      m_lineFormat = lineFormat;
      Resources resources = Resources.getResources(getGroup());
      m_cbNoColor = new CharBuffer(resources.getString(1073741826));
    }
  
    /**
     * Like the fill view, but an undefined fore color also draws nothing, and only an indexed
     * color can show the automatic text; an RGB color always gets a swatch.
     */
    public void paintFormat(DC dc, int xOffset, int yOffset, int wScale, int hScale) {
      if (!m_lineFormat.isUndefined(LineFormat.eVisible)) {
        int w = m_adapter.getWidth();
        int h = m_adapter.getHeight();

        if (!m_lineFormat.isVisible()) {
          drawText(dc, 0, 0, w, h, m_cbNoColor);
        } else if (!m_lineFormat.isUndefined(LineFormat.eForeColor)) {
          boolean isIndex = m_lineFormat.isForeColorIndex();
          if (isIndex && isAuto()) {
            drawText(dc, 0, 0, w, h, m_cbAutomatic);
          } else {
            // An indexed color goes through the palette, while a direct color is wrapped as an RGB
            // color.
            dc.setFill(isIndex ? ColorImpl.createCompatiblePaletteColor(getColorIndex()) : new RGBColor(m_lineFormat.getForeColor()));
            dc.setPen(64);
            dc.rectangle(3, 3, w - 6, h - 6);
          }
        }
      }
    }
  
    private boolean isAuto() {
      return getColorIndex() == 64;
    }

    private int getColorIndex() {
      return m_lineFormat.getForeColorIndex();
    }
  }
  
  public abstract class View extends RendererImpl.View {
    ModelImpl m_model;
    Font m_font;
    Rect m_tmpRect = new Rect();
    CharBuffer m_cbAutomatic;

    /**
     * The model is created here and read back from the superclass field, so both fields hold the
     * same object; its group is set before resources are looked up.
     */
    View(Adapter adapter, Group group, ThemeSource themeSource) {
      super(new ModelImpl(), adapter, themeSource);
      m_model = (ModelImpl)super.m_model;
      m_model.setGroup(group);
      
      Resources resources = Resources.getResources(getGroup());
      m_cbAutomatic = new CharBuffer(resources.getString(1073741827));

      invalidateLayout();
    }

    /**
     * Built on first use from the group's UI locale and then cached, so a later change of that
     * locale is not picked up by this view.
     */
    public Font getFont() {
      if (m_font == null) {
        Group group = getGroup();
        m_font = new Font(group, Locale.getUIFont(group.getUILocale()), 160, false, false);
      }

      return m_font;
    }
  
    public abstract void paintFormat(DC dc, int xOffset, int yOffset, int wScale, int hScale);

    /**
     * Nothing is drawn while the adapter is disabled, and the adapter must be a RendererAdapter
     * for the cast to succeed. With focus, the whole area is filled with the highlight color and
     * the area three pixels in is refilled with the window color, which leaves a three-pixel
     * highlight border around the swatch.
     */
    public void paint(DC dc, int xOffset, int yOffset, int wScale, int hScale) {
      RendererAdapter adapter = (RendererAdapter)m_adapter;
      if (adapter.isEnabled()) {
        int w = m_adapter.getWidth();
        int h = m_adapter.getHeight();

        boolean pressed = adapter.hasFocus();
        dc.setFill(pressed ? UIColor.textHighlight : UIColor.window);
        dc.fillRect(0, 0, w, h);

        if (pressed) {
          dc.setFill(UIColor.window);
          dc.fillRect(3, 3, w - 6, h - 6);
        }

        paintFormat(dc, 0, 0, w, h);
      }
    }
  
    /**
     * The shared temporary rectangle turns width and height into right and bottom edges, so
     * (0,0,40,20) becomes the rectangle from 0,0 to 40,20.
     */
    public void drawText(DC dc, int x, int y, int w, int h, CharBuffer cb) {
      dc.setFont(getFont());
      dc.setTextColor(UIColor.windowText);
      m_tmpRect.set(x, y, x + w, y + h);
      dc.drawText(cb, m_tmpRect, 34L);
    }
  }
}
