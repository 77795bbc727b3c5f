/*
 * Extends the drawing color picker with text rows for no color and automatic, plus a fill effects
 * row for fill formats only. The constructor wraps the format in a FillModel or LineModel, builds
 * the view and a picker controller, and registers both with the adapter. init later keeps the
 * adapter as an EffectsPickerAdapter so the view can open the fill effects dialog. The view puts
 * the no color and automatic rows above the inherited color area and the effects row below it. The
 * models translate the view's questions into format state and report "defined" as false when a
 * value is undefined or the format is not visibly colored.
 */
package com.f1j.stdgui.ui.drawing;

import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.drawing.FillFormat;
import com.f1j.drawing.FillFormatImpl;
import com.f1j.drawing.LineFormat;
import com.f1j.drawing.LineFormatImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.mvc.Adapter;
import com.f1j.util.CharBuffer;
import com.f1j.util.FormatBase;

/**
 * Color picker for fill and line formats with 'no color', 'automatic' and 'fill effects' items.
 */
public class EffectsPickerImpl extends ColorPickerImpl {
    /**
     * This model is created in the constructor from the format. It is a separate field from the
     * inherited field of the same name.
     */
    public EffectsPickerImpl.Model m_model;
    public EffectsPickerImpl.View m_view;
    public com.f1j.stdgui.tools.PickerImpl.Controller m_controller;
    public EffectsPickerImpl.EffectsPickerAdapter m_effectsPickerAdapter;



    public EffectsPickerImpl(Adapter adapter, FormatBase format) {


        super(adapter);

        // Any format that is not a FillFormat is treated as a LineFormat. The assert only runs
        // when assertions are enabled, and otherwise the cast throws ClassCastException for other
        // types.
        if (format instanceof FillFormat) {
        m_model = new EffectsPickerImpl.FillModel((FillFormat)format);
      }else{
          assert(format instanceof LineFormat);
      m_model = new EffectsPickerImpl.LineModel((LineFormat)format);
      }

          m_view = new EffectsPickerImpl.View(m_model, adapter);
        m_controller = new com.f1j.stdgui.tools.PickerImpl.Controller(m_view);

        adapter.init(m_view, m_controller);
    }


    @Override
    public void init(Adapter adapter) {
        super.init(adapter);
        // selectItem on the effects row calls through this field. So init must have run with an
        // adapter that implements EffectsPickerAdapter, or this cast throws ClassCastException.
        m_effectsPickerAdapter = (EffectsPickerAdapter) adapter;
    }


    //
    // Model
    //

    public static abstract class Model extends ColorPickerImpl.Model {

        public Model(DrawingGroupImpl impl) {
            super(impl);

            Resources res = Resources.lockAndGetResources(getGroup());
            m_cbAutomatic = new CharBuffer(res.getString(1073741827));
        }

        public abstract int getAutoColorIndex();

        public abstract boolean isNoColor();

        public abstract boolean isNoColorDefined();

        public abstract void setNoColor();

        public abstract boolean isAuto();

        public abstract boolean isAutoDefined();

        public abstract boolean isSolid();

        public abstract void setAuto();

        public abstract CharBuffer getNoColorLabel();

        public CharBuffer getAutomaticLabel() {
            return m_cbAutomatic;
        }

        public abstract CharBuffer getEffectsLabel();


        /**
         * True only when the visibility state is defined and the format is visible. The
         * defined-checks below use it so that no color stays unselected while the format is hidden
         * or mixed.
         */
        protected boolean isAnyColor() {
            return isNoColorDefined() && !isNoColor();
        }


        protected CharBuffer m_cbAutomatic;

    } // Model

    //
    // FillModel
    //

    public static class FillModel extends Model {

        public FillModel(FillFormat format) {
            super(FillFormatImpl.fromAPI(format).getDrawingGroup());
            m_fillFormat = format;

            Resources res = Resources.lockAndGetResources(getGroup());
            m_cbNoColor = new CharBuffer(res.getString(1073741825));
            m_cbEffects = new CharBuffer(res.getString(1073741829));
        }

        /**
         * Fills use palette index 65 as their automatic color, while lines use 64.
         */
        public int getAutoColorIndex() {
            return 65;
        }

        public int getColorIndex() {
            return m_fillFormat.getForeColorIndex();
        }

        public boolean isColorIndexDefined() {
            // The fore color counts as a palette index only when the format is visibly colored,
            // its fore color is defined, and the color is stored as an index rather than as an
            // explicit color.
            if (!isAnyColor() || m_fillFormat.isUndefined(FillFormat.eForeColor)) {
                return false;
            }

            return m_fillFormat.isForeColorIndex();
        }

        public void setColorIndex(int colorIndex) {
            //
            // Picking a color makes the fill solid
            //
            m_fillFormat.setSolid();

            // setSolid runs first so that a fill using a pattern or effect switches to a plain
            // color, which lets isSelected highlight items again.
            m_fillFormat.setForeColorIndex(colorIndex);
        }

        public int getCustomColor() {
            return m_fillFormat.getForeColor();
        }

        public boolean isCustomColorAllowed() {
            return m_fillFormat.isCustomColorAllowed();
        }

        public boolean isCustomColorDefined() {
            if (!isAnyColor() || m_fillFormat.isUndefined(FillFormat.eForeColor)) {
                return false;
            }

            // This is the inverse of isColorIndexDefined under the same guards: true only when the
            // fore color is stored as an explicit color value.
            return !m_fillFormat.isForeColorIndex();
        }

        public void setCustomColor(int color) {
            //
            // Picking a color makes the fill solid
            //
            m_fillFormat.setSolid();

            m_fillFormat.setForeColor(color);
        }

        public boolean isNoColor() {
            return !m_fillFormat.isVisible();
        }

        public boolean isNoColorDefined() {
            return !m_fillFormat.isUndefined(FillFormat.eVisible);
        }

        public void setNoColor() {
            m_fillFormat.setVisible(false);
        }

        public boolean isAuto() {
            return m_fillFormat.isAuto();
        }

        public boolean isAutoDefined() {
            // Automatic counts as defined only when the format is visibly colored and its auto
            // flag is not undefined.
            if (!isAnyColor() || m_fillFormat.isUndefined(FillFormat.eAuto)) {
                return false;
            }

            return true;
        }

        public boolean isSolid() {
            return m_fillFormat.isSolid();
        }

        public void setAuto() {
            m_fillFormat.setAuto(true);
        }

        public CharBuffer getNoColorLabel() {
            return m_cbNoColor;
        }

        public CharBuffer getEffectsLabel() {
            return m_cbEffects;
        }

        private FillFormat m_fillFormat;
        private CharBuffer m_cbNoColor;
        private CharBuffer m_cbEffects;

    } // FillModel

    //
    // LineModel
    //

    public static class LineModel extends Model {

        public LineModel(LineFormat format) {
            super(LineFormatImpl.fromAPI(format).getDrawingGroup());
            m_lineFormat = format;

            Resources res = Resources.lockAndGetResources(getGroup());
            m_cbNoColor = new CharBuffer(res.getString(1073741826));
        }

        public int getAutoColorIndex() {
            return 64;
        }

        public int getColorIndex() {
            return m_lineFormat.getForeColorIndex();
        }

        public boolean isColorIndexDefined() {
            if (!isAnyColor() || m_lineFormat.isUndefined(LineFormat.eForeColor)) {
                return false;
            }

            return m_lineFormat.isForeColorIndex();
        }

        public void setColorIndex(int colorIndex) {
            m_lineFormat.setForeColorIndex(colorIndex);
        }

        public int getCustomColor() {
            return m_lineFormat.getForeColor();
        }

        public boolean isCustomColorAllowed() {
            return true;
        }

        public boolean isCustomColorDefined() {
            if (!isAnyColor() || m_lineFormat.isUndefined(LineFormat.eForeColor)) {
                return false;
            }

            return !m_lineFormat.isForeColorIndex();
        }

        public void setCustomColor(int color) {
            m_lineFormat.setForeColor(color);
        }

        public boolean isNoColor() {
            return !m_lineFormat.isVisible();
        }

        public boolean isNoColorDefined() {
            return !m_lineFormat.isUndefined(LineFormat.eVisible);
        }

        public void setNoColor() {
            m_lineFormat.setVisible(false);
        }

        public boolean isAuto() {
            // Lines have no separate auto flag, so automatic means the fore color index equals 64.
            return (getColorIndex() == getAutoColorIndex());
        }

        public boolean isAutoDefined() {
            return isColorIndexDefined();
        }

        public boolean isSolid() {
            // Lines always count as solid, so isSelected never suppresses highlighting for a line
            // format.
            return true;
        }

        public void setAuto() {
            // Automatic for a line is stored as the plain palette index 64 through setColorIndex.
            setColorIndex(getAutoColorIndex());
        }

        public CharBuffer getNoColorLabel() {
            return m_cbNoColor;
        }

        public CharBuffer getEffectsLabel() {
            // A null effects label drops the effects row. getItemCount, calcPickerHeight and
            // layoutItems all check for this.
            return null;
        }

        private LineFormat m_lineFormat;
        private CharBuffer m_cbNoColor;

    } // LineModel

    //
    // View
    //

    public class View extends ColorPickerImpl.View {
        protected EffectsPickerImpl.Model m_model;

        public View(EffectsPickerImpl.Model model, Adapter adapter) {

            super(model, adapter);
            m_model = (EffectsPickerImpl.Model) super.m_model;

        }

        //
        // Local utility methods
        //

        private Rect item(int rr) {
            // The row index is offset past all inherited items, including the more-colors and MRU
            // items, so row 0 is the first item this class adds.
            return getItemDirect(super.getItemCount() + rr);
        }

        //
        // Implementation of base methods
        //

        private static final int kNoColor = 0;
        private static final int kAutomaticItem = 1;
        private static final int kEffectsItem = 2;
        private static final int kItemCount = 3;

        public int getItemCount() {
            // The count adds 3 rows, or 2 rows when there is no effects label, which is the case
            // for lines.
            return super.getItemCount() + 3 - (m_model.getEffectsLabel() == null ? 1 : 0);
        }

        //
        // Layout and geometry
        //

        private int m_nOriginX;
        private int m_nOriginY;

        public void setOrigin(int x, int y) {
            m_nOriginX = x;
            m_nOriginY = y;

            //
            // "Color" items will be painted to the full extent of allocated space (don't offset them
            // for boundary)
            //
            super.setOrigin(x, y + getTextItemHeight() * 2);
        }

        public void layoutItems() {
            super.layoutItems();

            int nTop = m_nOriginY;

            // Example with a text row height of 20, an inherited picker height of 100 and origin
            // y0: no color spans y0 to y0+20, automatic spans y0+20 to y0+40, and the inherited
            // area starts at y0+40.
            item(kNoColor).set(m_nOriginX, nTop, m_nOriginX + getPickerWidth(), nTop + getTextItemHeight());

            item(kAutomaticItem).copy(item(kNoColor));
            item(kAutomaticItem).offset(0, getTextItemHeight());

            if (m_model.getEffectsLabel() != null) {
                item(kEffectsItem).copy(item(kAutomaticItem));
                // Continuing the example, effects is offset from automatic by 20+100 to span
                // y0+140 to y0+160, directly below the inherited area. That area's height already
                // includes the more-colors and MRU rows.
                item(kEffectsItem).offset(0, getTextItemHeight() + super.getPickerHeight());
            }
        }

        private int calcPickerHeight() {
            // This is the height added by this class alone: 3 text rows for fills, 2 for lines.
            return getTextItemHeight() * (3 - (m_model.getEffectsLabel() == null ? 1 : 0));
        }

        public int getPickerHeight() {
            return super.getPickerHeight() + calcPickerHeight();
        }

        //
        // Selection and action avents
        //

        public boolean isSelected(int nItem) {
            // Nothing is highlighted unless the format is solid
            if (!m_model.isSolid()) {
                // For a fill with a pattern or effects, no item is highlighted, including the
                // inherited color cells.
                return false;
            }

            if (nItem < super.getItemCount()) {
                return super.isSelected(nItem);
            } else {

                nItem -= super.getItemCount();

                // The effects row has no case here, so it is never shown as selected.
                switch (nItem) {
                    case kNoColor:
                        return m_model.isNoColor() && m_model.isNoColorDefined();
                    case kAutomaticItem:
                        return m_model.isAuto() && m_model.isAutoDefined();
                }
            }

            return false;
        }

        public void selectItem(int nItem) {
            if (nItem < super.getItemCount()) {
                super.selectItem(nItem);
            } else {

                // Each of the three rows changes the model or opens the dialog, and then finish
                // ends the picker.
                switch (nItem - super.getItemCount()) {
                    case kNoColor:
                        m_model.setNoColor();
                        break;
                    case kAutomaticItem:
                        m_model.setAuto();
                        break;
                    case kEffectsItem:
                        assert(m_model.getEffectsLabel() != null);
                        // The dialog call is made through the adapter that init stored. The model
                        // is not changed here.
                        EffectsPickerImpl.this.m_effectsPickerAdapter.showFillEffectsDialog();
                        break;
                }

                finish();
            }
        }

        public int paintItem(com.f1j.impl.drawing.paint.DC dc, int nItem) {
            // The base painter runs for every index and supplies the paint mode. After the
            // subtraction, inherited items get a negative row number and match no case below.
            int nMode = super.paintItem(dc, nItem);

            nItem -= super.getItemCount();

            CharBuffer cbText = null;
            Rect r = item(nItem);

            switch (nItem) {
                case kNoColor:
                    cbText = m_model.getNoColorLabel();
                    break;
                case kAutomaticItem: {
                    //
                    // Draw sample of AUTO color
                    //

                    ColorImpl sample = ColorImpl.createCompatiblePaletteColor(m_model.getAutoColorIndex());

                    dc.setFill(1, sample, sample);
                    dc.setPen(1, 64);
                    // The 12x12 swatch sits 4 pixels from the left and is centered vertically. For
                    // example, a 20-pixel row puts its top at r.top + 4.
                    dc.rectangle(r.left + 4, r.top + ((r.getHeight() - 12) / 2), 12, 12);

                    cbText = m_model.getAutomaticLabel();
                }

                break;
                case kEffectsItem: {
                    assert(m_model.getEffectsLabel() != null);

                    cbText = m_model.getEffectsLabel();
                }

                break;
            }

            if (cbText != null) {
                // The text is drawn with the mode returned by the base painter, so it follows the
                // same highlighted or normal state as the item background.
                drawItemText(dc, r, cbText, nMode);
            }

            return nMode;
        }

    } // View

    //
    // EffectsPickerAdapter
    //

    public interface EffectsPickerAdapter extends com.f1j.stdgui.tools.PickerImpl.PickerAdapter {

        void showFillEffectsDialog();
    };


}
