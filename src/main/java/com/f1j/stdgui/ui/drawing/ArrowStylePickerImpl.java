package com.f1j.stdgui.ui.drawing;

import com.f1j.drawing.LineFormat;
import com.f1j.drawing.LineFormatImpl;
import com.f1j.drawing.PropertyConstants;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.mvc.Adapter;

/**
 * Picker panel; used to set the arrow style for a selected line graphic.
 * This class contains the Model and View classes of the MVC triad.
 */
public class ArrowStylePickerImpl extends PickerImpl implements PropertyConstants {

    // data members
    public Model m_model;
    public View m_view;
    public com.f1j.stdgui.tools.PickerImpl.Controller m_controller;

    /**
     * @param adapter    graphical adapter
     * @param lineFormat line format palette to update with current selection
     * @param bBeginFormat set to true to format the starting arrow; false for the ending arrow
     */
    public ArrowStylePickerImpl(Adapter adapter, LineFormat lineFormat, boolean bBeginFormat) {
        super(adapter);
        // The model is built first because the View constructor reads model.m_lineFormat.
        // adapter.init runs last so it receives both view and controller.
        m_model      = new Model(lineFormat, bBeginFormat);
        m_view       = new View(m_model, adapter);
        m_controller = new com.f1j.stdgui.tools.PickerImpl.Controller(m_view);
        adapter.init(m_view, m_controller);
    }

    /**
     * Model class; attribute used to display the current selection.
     */
    public static class Model extends com.f1j.stdgui.tools.PickerImpl.Model {

        // data members
        LineFormat m_lineFormat;
        boolean    m_bBeginFormat;

        /**
         * @param lineFormat line format palette to update with current selection
         * @param bBeginFormat set to true to format the starting arrow; false for the ending arrow
         */
        public Model(LineFormat lineFormat, boolean bBeginFormat) {
            // lineFormat must not be null, because getGroup() is called on it first.
            super(lineFormat.getGroup());
            m_lineFormat  = lineFormat;
            m_bBeginFormat = bBeginFormat;
        }

        /**
         * Returns the palette source. Required by the super class.
         * @return see the method
         */
        @Override
        public PaletteSource getPaletteSource() {
            return (LineFormatImpl.fromAPI(m_lineFormat));
        }

        /**
         * Returns the arrow style index for the View class to display.
         * Required by the View class.
         * @return see the method
         */
        public int getStyleIndex() {
            // -1 matches none of the six items, so nothing is highlighted when the style is
            // undefined or unrecognised.
            int styleIndex = -1;
            boolean bUndefined = true;
            LineFormat.EArrowheadStyle eArrowheadStyle = null;
            if (m_bBeginFormat) {
                bUndefined = m_lineFormat.isUndefined(LineFormat.eBeginArrowheadStyle);
                eArrowheadStyle = m_lineFormat.getBeginArrowheadStyle();
            } else {
                bUndefined = m_lineFormat.isUndefined(LineFormat.eEndArrowheadStyle);
                eArrowheadStyle = m_lineFormat.getEndArrowheadStyle();
            }
            // The index order none, solid, open, stealth, diamond, oval must match
            // getEArrowheadStyle exactly, since each maps back the other.
            if (!bUndefined) {
                if (eArrowheadStyle == LineFormat.eArrowheadNone) {
                    styleIndex = 0;
                } else if (eArrowheadStyle == LineFormat.eArrowheadSolid) {
                    styleIndex = 1;
                } else if (eArrowheadStyle == LineFormat.eArrowheadOpen) {
                    styleIndex = 2;
                } else if (eArrowheadStyle == LineFormat.eArrowheadStealth) {
                    styleIndex = 3;
                } else if (eArrowheadStyle == LineFormat.eArrowheadDiamond) {
                    styleIndex = 4;
                } else if (eArrowheadStyle == LineFormat.eArrowheadOval) {
                    styleIndex = 5;
                }
            }
            return(styleIndex);
        }

        /**
         * Sets the arrow style index.
         * Required by the Controller class.
         *
         * @param styleIndex see the method
         */
        public void setStyleIndex(int styleIndex) {
            // Only the end chosen by m_bBeginFormat is written. Length and width are left as they
            // are.
            LineFormat.EArrowheadStyle eArrowheadStyle = getEArrowheadStyle(styleIndex);
            if (m_bBeginFormat) {
                m_lineFormat.setBeginArrowheadStyle(eArrowheadStyle);
            } else {
                m_lineFormat.setEndArrowheadStyle(eArrowheadStyle);
            }
        }

        /**
         * Returns the LineFormat.EArrowheadStyle enum for
         * the index.
         * @param styleIndex corresponds to the index in the View class pick list
         * @return see the method
         */
        public LineFormat.EArrowheadStyle getEArrowheadStyle(int styleIndex) {
            LineFormat.EArrowheadStyle eArrowheadStyle;
            // Indexes 0..5 follow the same order as getStyleIndex.
            switch (styleIndex) {
            case 0:
                eArrowheadStyle = LineFormat.eArrowheadNone;
                break;
            case 1:
                eArrowheadStyle = LineFormat.eArrowheadSolid;
                break;
            case 2:
                eArrowheadStyle = LineFormat.eArrowheadOpen;
                break;
            case 3:
                eArrowheadStyle = LineFormat.eArrowheadStealth;
                break;
            case 4:
                eArrowheadStyle = LineFormat.eArrowheadDiamond;
                break;
            case 5:
                eArrowheadStyle = LineFormat.eArrowheadOval;
                break;
            // Out-of-range values, including -1, map to no arrowhead, so setStyleIndex(-1) clears
            // the arrowhead on that end.
            default:
                eArrowheadStyle = LineFormat.eArrowheadNone;
                break;
            }
            return(eArrowheadStyle);
        }
    }

    /**
     * View class; defines the drop down panel that is displayed in the toolbar.
     */
    public class View extends PickerImpl.View {

        // data members
        private ArrowStylePickerImpl.Model m_model;
        private int m_nOriginX;
        private int m_nOriginY;
        private LineFormatPainter m_lfPainter;

        static final int kItemWidth  = 30;
        private static final int kItemHeight = 30;

        /**
         * Six items in three columns take two rows, which makes 90 by 60 pixels. kPickerHeight
         * must change along with getItemCount.
         */
        private static final int kPickerWidth = 3 * kItemWidth;
        private static final int kPickerHeight = 2 * kItemHeight;

        /**
         * @param model   the Picker model
         * @param adapter graphics adapter
         */
        public View(ArrowStylePickerImpl.Model model, Adapter adapter) {
            super(model, adapter, LineFormatImpl.fromAPI(model.m_lineFormat));
            this.m_model = model;
            m_lfPainter = new LineFormatPainter(this);
        }

        /**
         * Required by the super class.
         * @return see the super class
         */
        @Override
        public int getItemCount() {
            // This must equal the six indexes 0..5 that the model maps.
            return(6);
        }

        /**
         * Required by the super class.
         * @param nOriginPixelsX x coord
         * @param nOriginPixelsY y coord
         */
        @Override
        public void setOrigin(int nOriginPixelsX, int nOriginPixelsY) {
            m_nOriginX = nOriginPixelsX;
            m_nOriginY = nOriginPixelsY;
        }

        /**
         * Lays the items out in a grid of three columns.
         */
        @Override
        public void layoutItems() {

            super.layoutItems();
            Rect rect;

            int sizeX = getItemCount();
            int x;
            int y;
            int nItem;
            // Cell n goes to column n % 3 and row n / 3. Item 4 lands at originX + 30, originY +
            // 30.
            for (nItem = 0; nItem < sizeX; nItem++) {
                x = nItem % 3;
                y = nItem / 3;
                x = m_nOriginX + x * kItemWidth;
                y = m_nOriginY + y *  kItemHeight;
                rect = getItemDirect(nItem);
                rect.set(x, y, x + kItemWidth, y + kItemHeight);
            }
        }

        /**
         * @return see the superclass
         */
        @Override
        public int getPickerHeight() {
            // The grid height is added to the superclass height, while the width only takes the
            // larger of the two.
            return(super.getPickerHeight() + kPickerHeight);
        }

        /**
         * @return see the superclass
         */
        @Override
        public int getPickerWidth() {
            int nWidth;
            nWidth = super.getPickerWidth();
            nWidth = Math.max(nWidth, kPickerWidth);
            return(nWidth);
        }

        /**
         * Required by the super class. Will return <code>true</code>, if <code>item</code>
         * matches with style index.
         * @param item index
         * @return see the method
         */
        @Override
        public boolean isSelected(int item) {
            // The style index is recomputed from the format on each call, so the highlight follows
            // the format.
            return(m_model.getStyleIndex() == item);
        }

        /**
         * Required by the super class. Sets arrow style according to the selected
         * item index.
         * @param item index of the new selection
         */
        @Override
        public void selectItem(int item) {
            // The format is written before finish() is called.
            m_model.setStyleIndex(item);
            finish();
        }

        /**
         * Required by the super class. Will paint the row representing
         * the indexed item.
         * @param dc   the device context
         * @param item the current index
         * @return see the superclass
         */
        @Override
        public int paintItem(com.f1j.impl.drawing.paint.DC dc, int item) {
            int state = super.paintItem(dc, item);
            int x1, x2, y2;

            Rect rect = getItemDirect(item);
            y2  = rect.top + rect.getHeight() / 2;
            x1 = rect.left + 5;
            x2 = rect.right - 5;

            boolean bBeginFormat = m_model.m_bBeginFormat;
            // The style comes from the cell index, not the current format, so each cell previews
            // its own style.
            LineFormat.EArrowheadStyle eArrowheadStyle = m_model.getEArrowheadStyle(item);
            // Length and width are fixed at long and wide, so the previews differ only by style,
            // whatever size the line currently has.
            LineFormat.EArrowheadLength eArrowheadLength = LineFormat.eArrowheadLengthLong;
            LineFormat.EArrowheadWidth eArrowheadWidth = LineFormat.eArrowheadWidthWide;
            // state 3 marks the selected item that has the focus
            m_lfPainter.selectPen(dc, eArrowheadStyle, eArrowheadLength, eArrowheadWidth, state == 3, bBeginFormat);
            m_lfPainter.paintArrow(dc, eArrowheadStyle, x1, y2, x2, y2, bBeginFormat);
            return(state);
        }
    }
}
