package com.f1j.stdgui.ui.drawing;

import com.f1j.drawing.LineFormat;
import com.f1j.drawing.LineFormatImpl;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.mvc.Adapter;
import com.f1j.mvc.ModelImpl;

/**
 * Renderer for the arrow style of graphic object(s).
 * This class contains the View class of the MVC triad.
 */
public class ArrowStyleRendererImpl extends RendererImpl {

    // data members
    LineFormat m_lineFormat;
    public View m_view;

    boolean m_bBeginFormat;

    /**
     * Constructor.
     * @param adapter    graphical adapter
     * @param lineFormat line format palette to update with current selection
     * @param bBeginFormat set to true to format the starting arrow; false for the ending arrow
     */
    public ArrowStyleRendererImpl(Adapter adapter, LineFormat lineFormat, boolean bBeginFormat) {
        // The View constructor reads m_lineFormat from this outer instance, so it must be assigned
        // first. m_bBeginFormat is read only in paint.
        m_lineFormat = lineFormat;
        m_view = new View(adapter);
        // There is no controller, because the renderer only displays the current arrow style.
        adapter.init(m_view, null);
        m_bBeginFormat = bBeginFormat;
    }

    /**
     * View class;
     */
    public class View extends RendererImpl.View {

        // data members
        private LineFormatPainter m_lfPainter;

        View(Adapter adapter) {
            super(new ModelImpl(), adapter, LineFormatImpl.fromAPI(m_lineFormat));
            ((ModelImpl) m_model).setGroup(m_lineFormat.getGroup());
            m_lfPainter = new LineFormatPainter(this);
            invalidateLayout();
        }

        /**
         * Required by the super class.
         * @param dc      the device context
         * @param nX      left pixel
         * @param nY      top pixel
         * @param nWidth  width in pixels
         * @param nHeight height in pixels
         */
        @Override
        public void paint(com.f1j.impl.drawing.paint.DC dc, int nX, int nY, int nWidth, int nHeight) {

            com.f1j.stdgui.tools.PickerImpl.RendererAdapter adapter = (com.f1j.stdgui.tools.PickerImpl.RendererAdapter) m_adapter;
            // A disabled renderer paints nothing. Otherwise the passed position and size are
            // replaced by the adapter's, and drawing starts at 0,0.
            if (adapter.isEnabled()) {
                nWidth        = adapter.getWidth();
                nHeight       = adapter.getHeight();
                boolean bSelected = adapter.hasFocus();

                // paint the background
                dc.setFill(bSelected ? UIColor.textHighlight : UIColor.window);
                dc.fillRect(0, 0, adapter.getWidth(), adapter.getHeight());

                int x1;
                int y1;
                int x2;
                int y2;

                // paint the picture

                boolean bUndefined = true;
                LineFormat.EArrowheadStyle eArrowheadStyle = null;
                if (m_bBeginFormat) {
                    // Only the style is checked; length and width play no part here.
                    bUndefined = m_lineFormat.isUndefined(LineFormat.eBeginArrowheadStyle);
                    eArrowheadStyle = m_lineFormat.getBeginArrowheadStyle();
                }
                else {
                    bUndefined = m_lineFormat.isUndefined(LineFormat.eEndArrowheadStyle);
                    eArrowheadStyle = m_lineFormat.getEndArrowheadStyle();
                }

                if (!bUndefined) {
                    // This centres a 30-pixel span and insets it 5 pixels on each side. With a
                    // width of 50, the line runs from 15 to 35.
                    x1 = (adapter.getWidth() - 30) / 2;
                    y1 = nHeight / 2;
                    y2 = y1;
                    x2 = nWidth - x1;
                    x1 += 5;
                    x2 -= 5;
                    // The size is fixed at long and wide, the same as the style picker's previews,
                    // so the renderer matches the picker cell for the same style.
                    LineFormat.EArrowheadLength eArrowheadLength = LineFormat.eArrowheadLengthLong;
                    LineFormat.EArrowheadWidth eArrowheadWidth = LineFormat.eArrowheadWidthWide;
                    m_lfPainter.selectPen(dc, eArrowheadStyle, eArrowheadLength, eArrowheadWidth, bSelected, m_bBeginFormat);

                    m_lfPainter.paintArrow(dc, eArrowheadStyle, x1, y1, x2, y2, m_bBeginFormat);
                }
            }
        }
    }
}
