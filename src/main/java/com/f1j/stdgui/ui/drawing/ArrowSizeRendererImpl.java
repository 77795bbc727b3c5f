package com.f1j.stdgui.ui.drawing;

import com.f1j.drawing.LineFormat;
import com.f1j.drawing.LineFormatImpl;
import com.f1j.drawing.PropertyConstants;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.mvc.Adapter;
import com.f1j.mvc.ModelImpl;

/**
 * Renderer for the arrow size of graphic object(s).
 * This class contains the View class of the MVC triad.
 */
public class ArrowSizeRendererImpl extends RendererImpl {

    // data members
    public View m_view;
    LineFormat m_lineFormat;
    boolean m_bBeginFormat;

    /**
     * Constructor.
     * @param adapter    graphical adapter
     * @param lineFormat line format palette to update with current selection
     * @param bBeginFormat set to true to format the starting arrow; false for the ending arrow
     */
    public ArrowSizeRendererImpl(Adapter adapter, LineFormat lineFormat, boolean bBeginFormat) {
        // The View constructor reads m_lineFormat from this outer instance, so it must be assigned
        // before the view is built. m_bBeginFormat is read only in paint.
        m_lineFormat = lineFormat;
        m_view = new View(adapter);
        // There is no controller, because the renderer only displays the current arrow size.
        adapter.init(m_view, null);
        m_bBeginFormat = bBeginFormat;
    }

    /**
     * View class;
     */
    public class View extends RendererImpl.View implements PropertyConstants {

        // data members
        private LineFormatPainter m_lfPainter;

        View(Adapter adapter) {
            // Each renderer has its own ModelImpl. Its group is set from the format right after
            // the superclass is constructed.
            super(new ModelImpl(), adapter, LineFormatImpl.fromAPI(m_lineFormat));
            ((ModelImpl) m_model).setGroup(m_lineFormat.getGroup());
            m_lfPainter = new LineFormatPainter(this);
            invalidateLayout();
        }

        /**
         * Required by the super class
         * @param dc      the device context
         * @param nX      left pixel
         * @param nY      top pixel
         * @param nWidth  width in pixels
         * @param nHeight height in pixels
         */
        @Override
        public void paint(com.f1j.impl.drawing.paint.DC dc, int nX, int nY, int nWidth, int nHeight) {

            // The passed position and size are ignored. Drawing starts at 0,0 and uses the
            // adapter's size.
            com.f1j.stdgui.tools.PickerImpl.RendererAdapter adapter = (com.f1j.stdgui.tools.PickerImpl.RendererAdapter) m_adapter;
            // A disabled renderer paints nothing, not even the background.
            if (adapter.isEnabled()) {
                nWidth        = adapter.getWidth();
                nHeight       = adapter.getHeight();
                boolean bSelected = adapter.hasFocus();

                // paint the background

                dc.setFill(bSelected ? UIColor.textHighlight : UIColor.window);
                dc.fillRect(0, 0, nWidth, nHeight);

                int x1;
                int y1;
                int x2;
                int y2;

                // paint the picture

                boolean bUndefined = true;
                LineFormat.EArrowheadStyle eArrowheadStyle = null;
                LineFormat.EArrowheadLength eArrowheadLength = null;
                LineFormat.EArrowheadWidth eArrowheadWidth = null;
                // If any of style, length or width is undefined for the chosen end, only the
                // background is painted.
                if (m_bBeginFormat) {
                    bUndefined = m_lineFormat.isUndefined(LineFormat.eBeginArrowheadStyle) ||
                                 m_lineFormat.isUndefined(LineFormat.eBeginArrowheadLength) ||
                                 m_lineFormat.isUndefined(LineFormat.eBeginArrowheadWidth);
                    eArrowheadStyle = m_lineFormat.getBeginArrowheadStyle();
                    eArrowheadLength = m_lineFormat.getBeginArrowheadLength();
                    eArrowheadWidth = m_lineFormat.getBeginArrowheadWidth();
                } else {
                    bUndefined = m_lineFormat.isUndefined(LineFormat.eEndArrowheadStyle) ||
                                 m_lineFormat.isUndefined(LineFormat.eEndArrowheadLength) ||
                                 m_lineFormat.isUndefined(LineFormat.eEndArrowheadWidth);
                    eArrowheadStyle = m_lineFormat.getEndArrowheadStyle();
                    eArrowheadLength = m_lineFormat.getEndArrowheadLength();
                    eArrowheadWidth = m_lineFormat.getEndArrowheadWidth();
                }

                if (!bUndefined) {
                    // The arrow spans a centred 30-pixel cell, as in the picker, inset 5 pixels on
                    // each side. With a width of 50, x1 = 10 and x2 = 40, which become 15 and 35
                    // after the inset.
                    x1 = (nWidth - 30) / 2;
                    y1 = nHeight / 2;
                    y2 = y1;
                    x2 = nWidth - x1;
                    x1 += 5;
                    x2 -= 5;

                    // bSelected comes from focus and drives both the background colour and the
                    // pen.
                    m_lfPainter.selectPen(dc, eArrowheadStyle, eArrowheadLength, eArrowheadWidth, bSelected, m_bBeginFormat);
                    m_lfPainter.paintArrow(dc, eArrowheadStyle, x1, y1, x2, y2, m_bBeginFormat);
                }
            }
        }
    }
}
