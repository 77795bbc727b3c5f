package com.f1j.stdgui.ui.drawing;

import com.f1j.drawing.LineFormat;
import com.f1j.drawing.LineFormatImpl;
import com.f1j.drawing.PropertyConstants;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.mvc.Adapter;

/**
 * Picker panel; used to set the arrow size for a selected line graphic.
 * This class contains the Model and View classes of the MVC triad.
 */
public class ArrowSizePickerImpl extends PickerImpl implements PropertyConstants {

    // data members
    public Model m_model;
    public View m_view;
    public com.f1j.stdgui.tools.PickerImpl.Controller m_controller;

    /**
     * @param adapter     graphical adapter
     * @param lineFormat  line format palette to update with current selection
     * @param bBeginFormat set to true to format the starting arrow; false for the ending arrow
     */
    public ArrowSizePickerImpl(Adapter adapter, LineFormat lineFormat, boolean bBeginFormat) {
        super(adapter);
        // The model is built first because the View constructor reads model.m_lineFormat. The
        // controller wraps the finished view, and adapter.init runs last so it receives both.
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
         * @param lineFormat   line format palette to update with current selection
         * @param bBeginFormat set to true to format the starting arrow; false for the ending arrow
         */
        public Model(LineFormat lineFormat, boolean bBeginFormat) {
            // lineFormat must not be null, because getGroup() is called on it before any field is
            // set.
            super(lineFormat.getGroup());
            m_lineFormat  = lineFormat;
            m_bBeginFormat = bBeginFormat;
        }

        /**
         * Returns the palette source. Required by the super class.
         * @return see the superclass
         */
        @Override
        public PaletteSource getPaletteSource() {
            return (LineFormatImpl.fromAPI(m_lineFormat));
        }

        /**
         * Returns the ArrowSize index for the View class to display.
         * Required by the View class.
         * @return see the method
         */
        public int getSizeIndex() {
            // -1 matches no item in the 9-cell grid, so when nothing below assigns an index,
            // isSelected is false for every cell.
            int index = -1;
            boolean bUndefined = true;
            LineFormat.EArrowheadLength eArrowheadLength = null;
            LineFormat.EArrowheadWidth eArrowheadWidth = null;
            if (m_bBeginFormat) {
                // If either half is undefined the index stays at -1. The getters below still run,
                // but their results are then ignored.
                bUndefined = m_lineFormat.isUndefined(LineFormat.eBeginArrowheadLength) || m_lineFormat.isUndefined(LineFormat.eBeginArrowheadWidth);
                eArrowheadLength = m_lineFormat.getBeginArrowheadLength();
                eArrowheadWidth = m_lineFormat.getBeginArrowheadWidth();
            } else {
                bUndefined = m_lineFormat.isUndefined(LineFormat.eEndArrowheadLength) || m_lineFormat.isUndefined(LineFormat.eEndArrowheadWidth);
                eArrowheadLength = m_lineFormat.getEndArrowheadLength();
                eArrowheadWidth = m_lineFormat.getEndArrowheadWidth();
            }
            if (!bUndefined) {
                // The index is width row * 3 + length column. Widths narrow, medium and wide give
                // rows 0, 1 and 2, and lengths short, medium and long give columns 0, 1 and 2.
                // Medium length with wide width gives 2 * 3 + 1 = 7. This must stay the inverse of
                // getEArrowheadLength and getEArrowheadWidth.
                if (eArrowheadLength == LineFormat.eArrowheadLengthShort) {
                    if (eArrowheadWidth == LineFormat.eArrowheadWidthNarrow) {
                        index = 0;
                    } else if (eArrowheadWidth == LineFormat.eArrowheadWidthMedium) {
                        index = 3;
                    } else if (eArrowheadWidth == LineFormat.eArrowheadWidthWide) {
                        index = 6;
                    }
                } else if (eArrowheadLength == LineFormat.eArrowheadLengthMedium) {
                    if (eArrowheadWidth == LineFormat.eArrowheadWidthNarrow) {
                        index = 1;
                    } else if (eArrowheadWidth == LineFormat.eArrowheadWidthMedium) {
                        index = 4;
                    } else if (eArrowheadWidth == LineFormat.eArrowheadWidthWide) {
                        index = 7;
                    }
                } else if (eArrowheadLength == LineFormat.eArrowheadLengthLong) {
                    if (eArrowheadWidth == LineFormat.eArrowheadWidthNarrow) {
                        index = 2;
                    } else if (eArrowheadWidth == LineFormat.eArrowheadWidthMedium) {
                        index = 5;
                    } else if (eArrowheadWidth == LineFormat.eArrowheadWidthWide) {
                        index = 8;
                    }
                }
            }
            return(index);
        }

        /**
         * Sets the arrow size index.
         * Required by the Controller class.
         *
         * @param index see the method
         */
        public void setSizeIndex(int index) {
            // Any index outside 0..8 maps to medium length and medium width, the same pair as
            // index 4. setSizeIndex(-1) therefore writes that pair rather than leaving the format
            // alone.
            LineFormat.EArrowheadLength eArrowheadLength = getEArrowheadLength(index);
            LineFormat.EArrowheadWidth eArrowheadWidth = getEArrowheadWidth(index);
            // Only the end chosen by m_bBeginFormat is written. Length is set before width, as two
            // separate calls.
            if (m_bBeginFormat) {
                m_lineFormat.setBeginArrowheadLength(eArrowheadLength);
                m_lineFormat.setBeginArrowheadWidth(eArrowheadWidth);
            } else {
                m_lineFormat.setEndArrowheadLength(eArrowheadLength);
                m_lineFormat.setEndArrowheadWidth(eArrowheadWidth);
            }
        }

        /**
         * Returns the LineFormat.EArrowheadLength enum for
         * the given index.
         * @param index corresponds to the index in the View class pick list
         * @return see the method
         */
        public LineFormat.EArrowheadLength getEArrowheadLength(int index) {
            LineFormat.EArrowheadLength eArrowheadLength;
            // Length is the column: index % 3 gives 0 for short, 1 for medium and 2 for long.
            switch (index) {
            case 0:
            case 3:
            case 6:
                eArrowheadLength = LineFormat.eArrowheadLengthShort;
                break;
            case 1:
            case 4:
            case 7:
                eArrowheadLength = LineFormat.eArrowheadLengthMedium;
                break;
            case 2:
            case 5:
            case 8:
                eArrowheadLength = LineFormat.eArrowheadLengthLong;
                break;
            // Out-of-range values, including -1, fall back to medium.
            default:
                eArrowheadLength = LineFormat.eArrowheadLengthMedium;
                break;
            }
            return(eArrowheadLength);
        }

        /**
         * Returns the LineFormat.EArrowheadWidth enum for
         * the given index.
         * @param index corresponds to the index in the View class pick list
         * @return see the method
         */
        public LineFormat.EArrowheadWidth getEArrowheadWidth(int index) {
            LineFormat.EArrowheadWidth eArrowheadWidth;
            // Width is the row: index / 3 gives 0 for narrow, 1 for medium and 2 for wide.
            switch (index) {
            case 0:
            case 1:
            case 2:
                eArrowheadWidth = LineFormat.eArrowheadWidthNarrow;
                break;
            case 3:
            case 4:
            case 5:
                eArrowheadWidth = LineFormat.eArrowheadWidthMedium;
                break;
            case 6:
            case 7:
            case 8:
                eArrowheadWidth = LineFormat.eArrowheadWidthWide;
                break;
            // Out-of-range values, including -1, fall back to medium.
            default:
                eArrowheadWidth = LineFormat.eArrowheadWidthMedium;
                break;
            }
            return(eArrowheadWidth);
        }
    }

    /**
     * View class; defines the drop down panel that is displayed in the toolbar.
     */
    public class View extends PickerImpl.View {

        // data members
        private ArrowSizePickerImpl.Model m_model;
        private int m_nOriginX;
        private int m_nOriginY;
        private LineFormatPainter m_lfPainter;

        /**
         * Item cells are 30 by 30 pixels. paintItem insets the preview line 5 pixels from each
         * side, which leaves 20 pixels.
         */
        static final int kItemWidth  = 30;
        private static final int kItemHeight = 30;

        /**
         * Three columns and three rows of cells make 90 by 90 pixels. kPickerHeight must follow
         * getItemCount and the three-column layout.
         */
        private static final int kPickerWidth = 3 * kItemWidth;
        private static final int kPickerHeight = 3 * kItemHeight;

        /**
         * @param model   the Picker model
         * @param adapter graphics adapter
         */
        public View(ArrowSizePickerImpl.Model model, Adapter adapter) {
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
            // This must equal the nine indexes 0..8 that the model maps, and layoutItems places
            // this many cells.
            return(9);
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

            // The superclass layout runs first. The grid cells are then placed after it, offset by
            // the origin from setOrigin.
            super.layoutItems();
            Rect rect;

            int sizeX = getItemCount();
            int x;
            int y;
            int nItem;
            for (nItem = 0; nItem < sizeX; nItem++) {
                // Cell n goes to column n % 3 and row n / 3, which matches the model's length
                // column and width row. Item 7 lands at originX + 30, originY + 60.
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
            // The grid height is added to the superclass height, while the width below only takes
            // the larger of the two.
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
         * Required by the super class.
         * @param item see the superclass
         * @return see the superclass
         */
        @Override
        public boolean isSelected(int item) {
            // getSizeIndex is computed from the format on every call, so the highlight follows the
            // format rather than any stored pick.
            return(m_model.getSizeIndex() == item);
        }

        /**
         * Required by the super class.
         * @param item see the superclass
         */
        @Override
        public void selectItem(int item) {
            // The format is written before finish() is called.
            m_model.setSizeIndex(item);
            finish();
        }

        /**
         * Required by the super class.
         * @param dc   the device context
         * @param item the current index
         * @return see the superclass
         */
        @Override
        public int paintItem(com.f1j.impl.drawing.paint.DC dc, int item) {
            int state = super.paintItem(dc, item);
            int x1, x2, y2;

            Rect rect = getItemDirect(item);
            // This is the vertical centre of the cell. The preview is a horizontal line from x1 to
            // x2 at this height.
            y2  = rect.top + rect.getHeight() / 2;
            x1 = rect.left + 5;
            x2 = rect.right - 5;

            boolean bBeginFormat = m_model.m_bBeginFormat;
            LineFormat lineFormat = m_model.m_lineFormat;

            // When the arrowhead style is undefined, the preview falls back to solid so every cell
            // still shows an arrowhead.
            LineFormat.EArrowheadStyle eArrowheadStyle = LineFormat.eArrowheadSolid;
            if (bBeginFormat) {
                if (!lineFormat.isUndefined(LineFormat.eBeginArrowheadStyle)) {
                    eArrowheadStyle = lineFormat.getBeginArrowheadStyle();
                }
            } else {
                if (!lineFormat.isUndefined(LineFormat.eEndArrowheadStyle)) {
                    eArrowheadStyle = m_model.m_lineFormat.getEndArrowheadStyle();
                }
            }
            // The size comes from the cell index, not the current format, so each cell previews
            // its own length and width pair.
            LineFormat.EArrowheadLength eArrowheadLength = m_model.getEArrowheadLength(item);
            LineFormat.EArrowheadWidth eArrowheadWidth = m_model.getEArrowheadWidth(item);
            // state 3 marks the selected item that has the focus
            m_lfPainter.selectPen(dc, eArrowheadStyle, eArrowheadLength, eArrowheadWidth, state == 3, bBeginFormat);
            // The start and end y are the same, so the line is horizontal.
            m_lfPainter.paintArrow(dc, eArrowheadStyle, x1, y2, x2, y2, bBeginFormat);
            return(state);
        }
    }
}
