package com.f1j.stdgui.ui.drawing;

import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.RGBColor;
import com.f1j.mvc.Adapter;
import com.f1j.util.CharBuffer;

/**
 * A specialized implementation of ColorPicker for drawing shapes.
 */
public class ColorPickerImpl extends com.f1j.stdgui.tools.ColorPickerImpl {
    public ColorPickerImpl.Model m_model;

    public ColorPickerImpl(Adapter adapter) {
        super(adapter);
    }

    /**
     * Palette and MRU colors come from the drawing group passed in. That group must be non-null,
     * because its group is read in the constructor.
     */
    public static abstract class Model extends com.f1j.stdgui.tools.ColorPickerImpl.Model {
        public DrawingGroupImpl m_dgg;

        public Model(DrawingGroupImpl dgg) {
            super(dgg.getGroup());
            this.m_dgg = dgg;
        }

        public PaletteSource getPaletteSource() {
            return m_dgg.m_client;
        }

        /**
         * Gets arbitrary color of the shape.
         *
         * Note that the value returned by this method should be ignored if isCustomColorDefined
         * is false.
         *
         * @return color
         * @see #isCustomColorDefined
         */
        public abstract int getCustomColor();

        /**
         * Sets arbitrary color of the shape.
         *
         * @see #getCustomColor
         */
        public abstract void setCustomColor(int color);

        /**
         * Indicates whether or not custom color is allowed.
         *
         * If this is false, the "more colors" and MRU color items are not offered.
         *
         * @see #getCustomColor
         */
        public abstract boolean isCustomColorAllowed();

        /**
         * Indicates whether custom color is defined.
         *
         * @see #getCustomColor
         * @see #isCustomColorAllowed
         */
        public abstract boolean isCustomColorDefined();
    }

    /**
     * Adds a "More colors" item and a row of MRU swatches below the base palette, only while the
     * model allows custom colors. Extra indices follow the base items: base count + 0 is More
     * colors, base count + 1 onward are the MRU entries.
     */
    public class View extends com.f1j.stdgui.tools.ColorPickerImpl.View {
        protected ColorPickerImpl.Model m_model;

        protected CharBuffer m_cbMoreColors;    // "More colors..." item text
        protected String m_strColorCaption;    // Custom color dialog caption

        private int m_nMruItems;

        public View(ColorPickerImpl.Model model, Adapter adapter) {
            super(model, adapter);
            m_model = (ColorPickerImpl.Model) super.m_model;

            // Read once. Item count, width and layout keep this count for the life of the view,
            // even if the drawing group's count later changes.
            m_nMruItems = (m_model.m_dgg == null ? 0 : m_model.m_dgg.m_nMruColors);

            Resources res = Resources.getResources(getGroup());
            m_cbMoreColors = new CharBuffer(res.getString(1073741828));
            m_strColorCaption = res.getString(1073741830);
        }

        //
        // Local utility methods
        //

        private Rect item(int index) {
            // index is relative to the first item after the base items; a negative index reaches a
            // base item.
            return getItemDirect(super.getItemCount() + index);
        }

        //
        // Extended methods
        //

        public boolean isCustomColorAllowed() {
            return m_model.isCustomColorAllowed();
        }


        private static final int kMoreColorsItem = 0;
        private static final int kBaseItemCount = 1;

        //
        // Implementation of base methods
        //

        public int getItemCount() {
            // Example: 40 base items and 5 MRU colors give 46. Without custom colors the count
            // stays 40.
            return super.getItemCount() + (isCustomColorAllowed() ? kBaseItemCount + m_nMruItems : 0);
        }

        //
        // Layout and geometry
        //

        private int m_nOriginX;
        private int m_nOriginY;

        public void setOrigin(int x, int y) {
            // Kept so layoutItems and paint can place the extra items from the same corner.
            m_nOriginX = x;
            m_nOriginY = y;

            //
            // Note: for this class we will not adjust base view origin to make room for
            // "text item" because it is located at the bottom
            //
            super.setOrigin(x, y);
        }

        public void layoutItems() {
            super.layoutItems();

            if (isCustomColorAllowed()) {
                {
                    //
                    // "More color" items
                    //

                    int y = m_nOriginY + super.getPickerHeight() + 8;

                    // More colors starts 8 pixels below the base palette and spans this view's
                    // full width, which includes the MRU row.
                    item(kMoreColorsItem).set(m_nOriginX, y, m_nOriginX + getPickerWidth(), y + getTextItemHeight());
                }

                //
                // MRU Items
                //

                if (m_nMruItems != 0) {
                    // The MRU row takes the slot just computed for More colors. Each swatch is
                    // 20x20, so swatch i starts at origin + 20*i. Example: origin 0 and a base
                    // height of 100 put the swatches at y 108 and move More colors to 136.
                    int y = item(kMoreColorsItem).top;
                    for (int i = 0; i < m_nMruItems; i++)
                    {
                        int x = m_nOriginX + i * 20;
                        item(kFirstMruItem + i).set(x, y, x + 20, y + 20);
                    }

                    //
                    // Offset 'MoreColors' item below 'MRU' item
                    //
                    item(kMoreColorsItem).offset(0, 28);
                }
            }
        }

        //
        // NOTE: this returns height of additional items generated by this View
        //
        private int calcPickerHeight() {
            // Must match layoutItems: an 8-pixel gap plus one text row, plus 28 for the MRU row.
            // Example: text height 16 gives 24, or 52 with MRU.
            return (isCustomColorAllowed() ?
                    getTextItemHeight() + 8 + (m_nMruItems == 0 ? 0 : 28/*item MRU height*/) :
                    0);
        }

        /**
         * Gets height of the color picker area
         */
        public int getPickerHeight() {
            return super.getPickerHeight() + calcPickerHeight();
        }

        public int getPickerWidth() {
            // The MRU row can be wider than the palette: 6 swatches need 120 pixels.
            return (isCustomColorAllowed() ?
                    Math.max(super.getPickerWidth(), 20 * m_nMruItems) :
                    super.getPickerWidth());
        }

        //
        // Selection and action avents
        //

        private static final int kFirstMruItem = 1;

        //
        // Select
        //

        public boolean isSelected(int index) {
            // Base indices go to the base view. More colors is never shown selected.
            if (index < super.getItemCount()) {
                return super.isSelected(index);
            }
            else if (isCustomColorAllowed()) {

                int rr = index - super.getItemCount();

                switch (rr) {
                    case kMoreColorsItem:
                        return false;
                    default:
                        // Every MRU entry equal to the defined custom color shows as selected, so
                        // duplicates highlight together. m_dgg is non-null here because
                        // m_nMruItems is 0 without it.
                        if (rr >= kFirstMruItem && rr < kFirstMruItem + m_nMruItems)
                            return m_model.isCustomColorDefined() && m_model.getCustomColor() == m_model.m_dgg.getMruColor(rr - kFirstMruItem);
                        break;
                }
            }
            return false;
        }

        //
        // Action
        //

        public void selectItem(int index) {
            if (index < super.getItemCount()) {
                super.selectItem(index);
            }
            else if (isCustomColorAllowed()) {

                int rr = index - super.getItemCount();

                switch (rr) {
                    case kMoreColorsItem: {

                        // The dialog starts from the current custom color. A negative result means
                        // it was cancelled.
                        int nColor = ColorPickerImpl.this.m_pickerAdapter.showColorDialog(m_strColorCaption, m_model.getCustomColor());
                        if (nColor < 0) {
                            //
                            // Cancel - simply return from here WITHOUT calling finish
                            //
                            cancel();
                            return;
                        }

                        // The color is recorded in the MRU list before it is applied to the model.
                        if (m_model.m_dgg != null) {
                            //
                            // Add it to MRU
                            //

                            m_model.m_dgg.addMruColor(nColor);
                        }

                        m_model.setCustomColor(nColor);
                    }

                        break;
                    default:
                        // Indices past the MRU range return without calling finish.
                        if (rr >= kFirstMruItem && rr < kFirstMruItem + m_nMruItems) {
                            m_model.setCustomColor(m_model.m_dgg.getMruColor(rr - kFirstMruItem));
                        } else {
                            return;
                        }
                }

                // Reached only after More colors returned a color or an MRU swatch was picked.
                finish();
            }
        }

        //
        // Rendering
        //

        public void paint(com.f1j.impl.drawing.paint.DC dc, int x, int y, int width, int height) {
            super.paint(dc, x, y, width, height);

            if (isCustomColorAllowed()) {
                //
                // Draw separator line
                //

                dc.setPen(1, getBorderColor());

                // The separator sits 4 pixels above More colors, inside the 8-pixel gap. It
                // extends 2 pixels past each side of the base palette.
                int dy = item(kMoreColorsItem).top - 4;

                //
                // now make it wider
                //
                dc.drawLine(m_nOriginX - 2, dy, m_nOriginX + super.getPickerWidth() + 2, dy);

                if (m_nMruItems > 0) {
                    // With MRU, More colors moved down 28, so this second line lands in the gap
                    // above the MRU row. Example: a base height of 100 gives lines at 132 and 104.
                    dy -= 28;//item MRU height;
                    dc.drawLine(m_nOriginX - 2, dy, m_nOriginX + super.getPickerWidth() + 2, dy);
                }
            }
        }

        public int paintItem(com.f1j.impl.drawing.paint.DC dc, int index) {
            int nMode = super.paintItem(dc, index);

            if (isCustomColorAllowed()) {


                // rr is negative for base items and beyond the MRU range for subclass items. Both
                // fall through without extra drawing.
                int rr = index - super.getItemCount();
                CharBuffer cbText = null;
                Rect r = item(rr);

                switch (rr) {
                    case kMoreColorsItem:
                        cbText = m_cbMoreColors;
                        break;
                    default:
                        if (rr < kFirstMruItem || rr >= kFirstMruItem + m_nMruItems) {
                            break;
                        }

                        //
                        // For MRU items draw sample of that color
                        //

                        r = item(rr);

                        // rr - 1 is the MRU position because kFirstMruItem is 1. The 4-pixel inset
                        // turns a 20x20 cell into a 12x12 sample.
                        RGBColor sample = new RGBColor(m_model.m_dgg.getMruColor(rr - 1));

                        dc.setFill(1, sample, sample);
                        dc.setPen(1, 64);
                        dc.rectangle(r.left + 4, r.top + 4, r.getWidth() - 8, r.getHeight() - 8);

                        break;

                }

                if (cbText != null) {
                    // The paint mode is the one the base painter returned.
                    drawItemText(dc, r, cbText, nMode);
                }
            }

            return nMode;
        }
    }
}
