/*
 * Offers a picker of cell border line styles. The Model holds the chosen BorderStyleImpl, a color
 * and a localized label for the empty choice; the View lays out eight fixed-size items in a single
 * column, paints index 0 as that label and every other index as a sample horizontal line, and on a
 * pick stores the matching style in the model and finishes the picker. Item indices are turned
 * into styles through CellFormat.oldAPI2BorderStyle both when painting and when testing selection.
 */
package com.f1j.stdgui.ui.ss;

import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.mvc.Adapter;
import com.f1j.paint.color.OfficeColor;
import com.f1j.paint.color.SystemColor;
import com.f1j.paint.color.SystemColorEntry;
import com.f1j.ss.CellFormat;
import com.f1j.ss.styles.Border;
import com.f1j.ss.styles.BorderStyleImpl;
import com.f1j.ss.styles.SingleBorder;
import com.f1j.stdgui.tools.PickerImpl;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;

public class BorderStylePickerImpl extends PickerImpl {
    private boolean m_isOpaque = true;

    /**
     * Creates and registers the view and controller; m_isOpaque keeps its default of true unless
     * the public constructor overwrites it afterwards.
     */
    private BorderStylePickerImpl(Adapter adapter, Model model){
        super(adapter);
        View view = new View(model, adapter);
        PickerImpl.Controller controller = new PickerImpl.Controller(view);
        adapter.init(view, controller);
    }

    public BorderStylePickerImpl(Adapter adapter, Model model, boolean isOpaque){
        this(adapter, model);
        m_isOpaque = isOpaque;
    }

    public static class Model extends PickerImpl.Model {

        public Model(Group group, PaletteSource paletteSource){
            super(group);
            m_paletteSource = paletteSource;
            // Resources are fetched for the model's group to load the label shown for the
            // no-border item.
            Resources resources = Resources.lockAndGetResources(getGroup());
            m_labelNone = new CharBuffer(resources.getString(1073741934));
            m_color = new SystemColor(SystemColorEntry.WINDOW_TEXT); //No color is exposed. Use standard color.
        }

        public CharBuffer getLabelNone(){
            return m_labelNone;
        }
        public PaletteSource getPaletteSource(){
            return m_paletteSource;
        }
        public BorderStyleImpl getStyle(){
            return m_style;
        }
        public void setStyle(BorderStyleImpl style){
            m_style = style;
        }

        //TODO: No UI to customize color yet.
        public OfficeColor getColor(){
            return m_color;
        }
        public void setColor(OfficeColor color){
            m_color = color;
        }

        final PaletteSource m_paletteSource;
        BorderStyleImpl m_style;
        final CharBuffer m_labelNone;
        OfficeColor m_color;
    }

    protected boolean isOpaque(){
        return m_isOpaque;
    }

    public class View extends PickerImpl.View {

        public View(Model model, Adapter adapter){
            super(model, adapter);
            // Keeps a typed reference to the model so getStyle and getLabelNone need no cast at
            // each use.
            m_model = (Model) super.m_model;
        }

        public int getItemCount() {
            return 8;
        }

        public void setOrigin(int x, int y){
            m_nOriginX = x;
            m_nOriginY = y;
        }

        /**
         * Calls the base layout first, then overwrites every item rectangle. Items stack down from
         * the origin: with origin (10, 0), item 2 spans x 10 to 85 and y 42 to 63.
         */
        public void layoutItems(){
            super.layoutItems();
            int count = getItemCount();
            for(int n = 0; n < count; ++n) {
                int x1 = m_nOriginX;
                int y1 = m_nOriginY + n * kItemHeight;
                int x2 = x1 + kItemWidth;
                int y2 = y1 + kItemHeight;
                getItemDirect(n).set(x1, y1, x2, y2);
            }
        }

        public int getPickerHeight() {
            // Adds room for all eight rows, 8 × 21 = 168, to the base height.
            return super.getPickerHeight() + getItemCount() * kItemHeight;
        }

        public int getPickerWidth() {
            return super.getPickerWidth() + kItemWidth;
        }

        public boolean isSelected(int index){
            // Compares by reference, so an item shows as selected only when the model holds the
            // very style object the conversion returns.
            return m_model.getStyle() == CellFormat.oldAPI2BorderStyle((short) index);
        }

        public void selectItem(int index){
            m_model.setStyle(CellFormat.oldAPI2BorderStyle((short) index));
            // finish runs after the model is updated, so the chosen style is already stored when
            // the picker finishes.
            finish();
        }

        public int paintItem(com.f1j.impl.drawing.paint.DC dc, int index){
            int mode = super.paintItem(dc, index);
            Rect rect = getItemDirect(index);

            if(index == 0) {
                drawItemText(dc, rect, m_model.getLabelNone(), mode);
            } else {
                // The line sits one below the vertical middle and is inset 5 on each side: a rect
                // from y 21 to 42 and x 0 to 75 draws at y 32 from x 5 to 70.
                int midY = rect.top + rect.getHeight() / 2 + 1;
                m_border.drawHorizontal(dc, true, midY, rect.left + 5, rect.right - 5,
                        new SingleBorder(CellFormat.oldAPI2BorderStyle((short)index), UIColor.windowText));  //TODO color.
            }
            return mode;
        }

        private final Border m_border = new Border();
        private final Model m_model;
        private int m_nOriginX;
        private int m_nOriginY;

        private static final int kItemHeight = 21;
        private static final int kItemWidth = 75;
    }
}
