/*
 * Lets the user pick a chart line's weight from a vertical list of four sample lines, hairline
 * first. Model wraps a LineFormat and translates between its weight constants and item indices 0
 * to 3. View stacks 100 by 20 pixel items and paints each one at its weight in the line's colour.
 * Choosing an item writes the weight straight into the shared LineFormat, then calls finish().
 * Model, View and Controller are built in that order because each takes the one before it.
 */
package com.f1j.stdgui.ui.chart;

import com.f1j.chart.LineFormat;
import com.f1j.chart.LineFormatImpl;
import com.f1j.chart.LineStyle;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.mvc.Adapter;
import com.f1j.stdgui.tools.PickerImpl;

public class LineWeightPickerImpl extends PickerImpl
{
    public Model m_model;
    public View m_view;
    public Controller m_controller;

    public LineWeightPickerImpl(Adapter a, LineFormat lineFormat)
    {
        super(a);
        m_model = new Model(lineFormat);
        m_view = new View(m_model, a);
        m_controller = new Controller(m_view);

        a.init(m_view, m_controller); // register view and controller with adapter
    }

    public static class Model extends PickerImpl.Model
    {
         /**
          * Stored as given, so weights set through the picker change the caller's LineFormat.
          */
         LineFormat m_lineFormat;

         public Model(LineFormat lineFormat)
         {
             super(lineFormat.getGroup());

             m_lineFormat =lineFormat;
         }

         public PaletteSource getPaletteSource()
         {
             return LineFormatImpl.fromAPI(m_lineFormat);
         }

         public int getWeightIndex()
         {
             // Map enum to array index
             int nIndex;
             LineFormat.EWeight eWeight = m_lineFormat.getWeight();
             // Any weight other than hairline, narrow or medium yields 3, which setWeightIndex
             // maps back to wide.
             if      (eWeight == LineFormat.eHairline) nIndex = 0;
             else if (eWeight == LineFormat.eNarrow)   nIndex = 1;
             else if (eWeight == LineFormat.eMedium)   nIndex = 2;
             else                                      nIndex = 3;

             return nIndex;
         }

         public void setWeightIndex(int nIndex)
         {
             // Map array index to enum constant and assign it
             LineFormat.EWeight eWeight;
             // Indices outside 1 to 3, negative ones included, fall back to hairline.
             switch (nIndex)
             {
                 case 1:  eWeight = LineFormat.eNarrow;   break;
                 case 2:  eWeight = LineFormat.eMedium;   break;
                 case 3:  eWeight = LineFormat.eWide;     break;
                 default: eWeight = LineFormat.eHairline; break;
             }

             m_lineFormat.setWeight(eWeight);
         }
     }
    
    public class View extends PickerImpl.View
    {
        private static final int kItemHeight = 20;
        private static final int kItemWidth  = 100;

        /**
         * Field initializers run after super(model, a) returns, so this cast sees the Model passed
         * in.
         */
        private Model m_model = (Model)super.m_model;
        private int m_nOriginX;
        private int m_nOriginY;

        public View(Model model, Adapter a) { super(model, a); }
        
        public int getItemCount() { return 4; }

        public void setOrigin(int nOriginX, int nOriginY)
        {
            m_nOriginX = nOriginX;
            m_nOriginY = nOriginY;
        }

        public void layoutItems()
        {
            super.layoutItems();

            int nItemCount = getItemCount();
            // Example: with origin (0, 40), item 3 gets top 40 + 3 * 20 = 100 and rectangle (0,
            // 100, 100, 120).
            for (int i = 0; i < nItemCount; ++i)
            {
                int nItemLeft = m_nOriginX;
                int nItemTop  = m_nOriginY + i * kItemHeight;
                getItemDirect(i).set
                (
                    nItemLeft,
                    nItemTop,
                    nItemLeft + kItemWidth,
                    nItemTop + kItemHeight
                );
            }
        }

        public int getPickerHeight()
        {
            // Four 20-pixel items add 80 to the base height.
            return super.getPickerHeight() + getItemCount() * kItemHeight;
        }

        public int getPickerWidth()
        {
            return super.getPickerWidth() + kItemWidth;
        }

        public boolean isSelected(int nItem)
        {
            return m_model.getWeightIndex() == nItem;
        }

        public void selectItem(int nItem)
        {
            m_model.setWeightIndex(nItem);
            finish();
        }

        /**
         * Item state 3 draws in UIColor.textHighlightText; any other state uses the palette colour
         * for the line's colour index.
         */
        public int paintItem(DC dc, int nItem)
        {
            // Paint the item's background
            int nState = super.paintItem(dc, nItem);

            // Get item rectangle
            Rect itemRect = getItemDirect(nItem);

            // Pick the line color for the item state
            ColorImpl foregroundColor = (nState == 3) ? UIColor.textHighlightText
                : ColorImpl.createCompatiblePaletteColor(m_model.m_lineFormat.getColorIndex());

            // Draw the lines. Separate drawing of the hairline from the rest.
            int nLineY = itemRect.top + itemRect.getHeight() / 2;
            // For a 100-pixel item the hairline rectangle is 100 - 10 = 90 pixels wide and exactly
            // one pixel high. It is filled with the line colour over the item's own background
            // colour.
            if (nItem == 0)
            {
                // Hairline is drawn as a one pixel high filled rectangle
                ColorImpl backgroundColor = getPaintItemFillColor(nState);
                dc.setNullPen();
                dc.setFill(2, foregroundColor, backgroundColor);
                dc.rectangle(itemRect.left + 5, nLineY, itemRect.right - 5 - (itemRect.left + 5), 1);
            }
            else
            {
                // Use the line weight index -1
                dc.setPen(1, LineStyle.excelToPenWeight(nItem - 1), foregroundColor.getRGBA(m_model.getPaletteSource()));
                // Items 1 to 3 pass weight codes 0 to 2 to excelToPenWeight, and the palette
                // colour is resolved to RGBA through the model's palette source.
                dc.line(itemRect.left + 5, nLineY, itemRect.right - 6, nLineY);
            }

            // Return item state
            return nState;
        }
    }
}
