/*
 * Paints a color swatch in a picker control showing either the foreground or the background color
 * of a fill format. The constructor picks a view by style code and registers it with the adapter
 * without a controller. Each view owns a model carrying the format's group, and its paint method
 * draws a focus frame and then a rectangle filled with the palette color returned by the
 * subclass's getColorIndex.
 */
package com.f1j.stdgui.ui.drawing;

import com.f1j.drawing.FillFormat;
import com.f1j.drawing.FillFormatImpl;
import com.f1j.impl.paint.Font;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.mvc.Adapter;
import com.f1j.mvc.ModelImpl;
import com.f1j.util.FormatBase;

public class ColorRendererImpl {

    FormatBase m_format;
    public View m_view;

    /**
     * A colorStyle of 0 shows the foreground color and 1 shows the background color. Only these
     * two values create a view. Either way the format is cast to FillFormat, so any other format
     * type throws ClassCastException.
     */
    public ColorRendererImpl(Adapter adapter, FormatBase format, short colorStyle) {
        m_format = format;
        switch (colorStyle) {
            default:
                break;

            case 0:
                m_view = new ForegroundView(adapter, (FillFormat) m_format);
                break;

            case 1:
                m_view = new BackgroundView(adapter, (FillFormat) m_format);
                break;
        }

        adapter.init(m_view, null);
    }

    public abstract class View extends com.f1j.mvc.View
    {
        private ModelImpl m_model;
        private Rect m_tmpRect = new Rect();
        private Font m_font;

        View(Adapter adapter)
        {
            // Each view gets its own new ModelImpl. The model is given the format's group before
            // the layout is invalidated.
            super(new ModelImpl(), adapter);
            m_model = (ModelImpl)super.m_model;
            m_model.setGroup(ColorRendererImpl.this.m_format.getGroup());
            invalidateLayout();
        }
        
        public PaletteImpl getPalette()
        {
          return FillFormatImpl.fromAPI((FillFormat)ColorRendererImpl.this.m_format).getPalette();
        }

        public abstract int getColorIndex();
        
        public void paint(com.f1j.impl.paint.DC dc, int x, int y, int width, int height)
        {
          // The adapter must be a picker RendererAdapter, which supplies the enabled and focus
          // state. When the adapter is disabled, nothing is painted.
          com.f1j.stdgui.tools.PickerImpl.RendererAdapter rAdapter = (com.f1j.stdgui.tools.PickerImpl.RendererAdapter)m_adapter;
          
          if (rAdapter.isEnabled())
          {
            // The width and height passed in are replaced by the adapter's own size, so the
            // drawing always covers the whole control.
            width = m_adapter.getWidth();
            height = m_adapter.getHeight();

            boolean hasFocus = rAdapter.hasFocus();
            dc.setFill(hasFocus ? UIColor.textHighlight : UIColor.window);
            dc.fillRect(0, 0, width, height);

            // With focus, the whole area was first filled with the highlight color, and this
            // second fill, inset by 3 pixels, leaves a 3-pixel highlight frame. For example, a
            // 40x20 control keeps a 34x14 window-colored interior.
            if (hasFocus) {
                dc.setFill(UIColor.window);
                dc.fillRect(3, 3, width - 6, height - 6);
            }

            // Paint color sample
            dc.setFill(ColorImpl.createCompatiblePaletteColor(getColorIndex()));
            // The swatch uses the same 3-pixel inset as the focus interior, outlined with pen
            // color index 64.
            dc.setPen(64);
            dc.rectangle(3, 3, width - 6, height - 6);
          }
        }
    }

    public class ForegroundView extends View
    {
        FillFormat m_fillFormat;

        ForegroundView(Adapter adapter, FillFormat fillFormat)
        {
            super(adapter);
            m_fillFormat = fillFormat;
        }

        public int getColorIndex()
        {
            // An automatic fill reports palette index 64 instead of its stored foreground index.
            return m_fillFormat.isAuto() ? 64 : m_fillFormat.getForeColorIndex();
        }
    };

    public class BackgroundView extends View
    {
        FillFormat m_fillFormat;

        BackgroundView(Adapter adapter, FillFormat fillFormat)
        {
            super(adapter);
            m_fillFormat = fillFormat;
        }

        public int getColorIndex()
        {
            return m_fillFormat.getBackColorIndex();
        }
    };
}
