/*
 * Lets the user pick a chart line's dash style from a vertical list of five sample lines. Model
 * wraps a LineFormat and translates between its style constants and item indices 0 to 4. View
 * stacks 100 by 20 pixel items and paints each one as a line in its style. Choosing an item writes
 * the style straight into the shared LineFormat, then calls finish(). Model, View and Controller
 * are built in that order because each takes the one before it.
 */
package com.f1j.stdgui.ui.chart;

import com.f1j.chart.LineFormat;
import com.f1j.chart.LineFormatImpl;
import com.f1j.chart.LineStyle;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.mvc.Adapter;
import com.f1j.stdgui.tools.PickerImpl;

public class LineStylePickerImpl extends PickerImpl
{
    public Model m_model;
    public View m_view;
    public Controller m_controller;

    public LineStylePickerImpl(Adapter a, LineFormat lineFormat)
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
          * Stored as given, so styles set through the picker change the caller's LineFormat.
          */
         LineFormat m_lineFormat;

         public Model(LineFormat lineFormat)
         {
             super(lineFormat.getGroup());

             m_lineFormat = lineFormat;
         }
         
         public PaletteSource getPaletteSource()
         {
             return LineFormatImpl.fromAPI(m_lineFormat);
         }

         /**
          * Any style other than the first four yields 4, and setStyleIndex maps 4 back to
          * dash-dot-dot, so that style round-trips.
          */
         public int getStyleIndex()
         {
             // Map enum to array index
             int nIndex;
             LineFormat.EStyle eStyle = m_lineFormat.getStyle();
             if      (eStyle == LineFormat.eLineSolid)   nIndex = 0;
             else if (eStyle == LineFormat.eLineDash)    nIndex = 1;
             else if (eStyle == LineFormat.eLineDot)     nIndex = 2;
             else if (eStyle == LineFormat.eLineDashDot) nIndex = 3;
             else                                        nIndex = 4;

             return nIndex;
         }

         /**
          * Indices outside 1 to 4, negative ones included, fall back to solid.
          */
         public void setStyleIndex(int nIndex)
         {
             // Map array index to enum constant and assign it
             LineFormat.EStyle eStyle;
             switch (nIndex)
             {
                 case 1:  eStyle = LineFormat.eLineDash;       break;
                 case 2:  eStyle = LineFormat.eLineDot;        break;
                 case 3:  eStyle = LineFormat.eLineDashDot;    break;
                 case 4:  eStyle = LineFormat.eLineDashDotDot; break;
                 default: eStyle = LineFormat.eLineSolid;      break;
             }

             m_lineFormat.setStyle(eStyle);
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
        
        public int getItemCount() { return 5; }

        public void setOrigin(int nOriginX, int nOriginY)
        {
            m_nOriginX = nOriginX;
            m_nOriginY = nOriginY;
        }

        public void layoutItems()
        {
            super.layoutItems();
            
            int nItemCount = getItemCount();
            // Example: with origin (10, 20), item 2 gets top 20 + 2 * 20 = 60 and rectangle (10,
            // 60, 110, 80). Until setOrigin is called the origin is (0, 0).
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
            // Five 20-pixel items add 100 to the base height.
            return super.getPickerHeight() + getItemCount() * kItemHeight;
        }

        public int getPickerWidth()
        {
            return super.getPickerWidth() + kItemWidth;
        }

        public boolean isSelected(int nItem)
        {
            return m_model.getStyleIndex() == nItem;
        }

        public void selectItem(int nItem)
        {
            m_model.setStyleIndex(nItem);
            finish();
        }

        public int paintItem(DC dc, int nItem)
        {
            // The base call paints the item background and returns the item state, which picks the
            // pen colour below.
            int nState = super.paintItem(dc, nItem);

            // Get item rectangle
            Rect itemRect = getItemDirect(nItem);

            // Set the pen; item state 3 uses a fixed color index
            dc.setPen(LineStyle.excelToPenStyle(nItem), 1,
                (nState == 3) ? 32787 : m_model.m_lineFormat.getColorIndex());

            // Draw the lines
            int nLineY = itemRect.top + itemRect.getHeight() / 2;
            // The item index doubles as the style code for excelToPenStyle, so the item order must
            // match both that mapping and Model's indices. The line is centred vertically and
            // inset 5 pixels on each side.
            dc.line(itemRect.left + 5, nLineY, itemRect.right - 5, nLineY);

            // Return item state
            return nState;
        }
    }
}
