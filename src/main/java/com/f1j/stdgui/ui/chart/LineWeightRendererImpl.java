/*
 * Draws a single sample of a LineFormat's current weight across the adapter's whole area, framed
 * in the highlight colour while focused. It only displays and registers a null controller. The
 * inner View reads the outer m_lineFormat for its group, palette, weight and colour.
 */
package com.f1j.stdgui.ui.chart;

import com.f1j.chart.LineFormat;
import com.f1j.chart.LineFormatImpl;
import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.mvc.Adapter;
import com.f1j.mvc.ModelImpl;
import com.f1j.stdgui.tools.PickerImpl;

public class LineWeightRendererImpl
{
    LineFormat m_lineFormat;
    public View m_view;

    public LineWeightRendererImpl(Adapter adapter, LineFormat lineFormat)
    {
        // Must be set before the View is built, because the View constructor reads its group.
        m_lineFormat = lineFormat;

        m_view = new View(adapter);
        adapter.init(m_view, null);
    }

    public class View extends com.f1j.mvc.View
    {
        private ModelImpl m_model = (ModelImpl)super.m_model;

        View(Adapter adapter)
        {
            super(new ModelImpl(), adapter);
            m_model.setGroup(m_lineFormat.getGroup());

            invalidateLayout();
        }

        public PaletteImpl getPalette()
        {
            return LineFormatImpl.fromAPI(m_lineFormat).getPalette();
        }

        public void paint(DC dc, int paintXOff, int paintYOff, int paintWidth, int paintHeight)
        {
            PickerImpl.RendererAdapter rendererAdapter = (PickerImpl.RendererAdapter)m_adapter;
            // The adapter must be a PickerImpl.RendererAdapter; when it is disabled nothing at all
            // is drawn, not even the background.
            if (!rendererAdapter.isEnabled())
                return;

            // Get the rendering area size
            int width = m_adapter.getWidth();
            int height = m_adapter.getHeight();

            // Fill background with highlight or window color
            boolean hasFocus = rendererAdapter.hasFocus();
            UIColor window = UIColor.window;
            dc.setFill(hasFocus ? UIColor.textHighlight : window);
            dc.fillRect(0, 0, width, height);

            // Second fill in the window color
            if (hasFocus)
            {
                dc.setFill(window);
                // Refilling the inset area leaves a 3-pixel highlight border around the
                // window-coloured interior.
                dc.fillRect(3, 3, width - 6, height - 6);
            }

            // Set drawing colors
            int colorIndex = m_lineFormat.getColorIndex();

            // Draw the sample line
            int y = height / 2;
            short weight = m_lineFormat.getWeight().getValue();
            // A weight value of 0 is drawn as a one-pixel-high rectangle starting at x = 6 and
            // width - 12 wide. Any other value is passed unchanged as the pen weight.
            if (weight == 0)
            {
                // Hairline is drawn as a one pixel high filled rectangle
                dc.setNullPen();
                dc.setFill(2, ColorImpl.createCompatiblePaletteColor(colorIndex), window);
                dc.rectangle(6, y, width - 6 - 6, 1);
            }
            else
            {
                dc.setPen(1, weight, colorIndex);
                dc.line(6, y, width - 7, y);
            }
        }
    }
}
