package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rectangle;
import com.f1j.impl.paint.Rgn;
import com.f1j.util.Array;
import com.f1j.util.F1Exception;

/**
 * Drawing and selection of the up or the down bars of a stock plot group: one rectangle for each
 * stock point whose close is above (up) or below (down) its open, drawn with the bars' back drop.
 */
class OpenCloseBarInfo implements Selectable
{
    private StockOptionsInfo m_stockInfo;
    private short m_sSelectionType;
    private BackDrop m_bars;
    private Array m_rects = new Array(Rectangle.class);

    /**
     * @param selectionType 17 for the up bars, 18 for the down bars
     */
    OpenCloseBarInfo(StockOptionsInfo stockInfo, short selectionType)
    {
        m_stockInfo = stockInfo;
        m_sSelectionType = selectionType;
    }

    void preInit(BackDrop bars)
    {
        m_bars = bars;
    }

    /**
     * Starts a layout: the bars added before are dropped.
     */
    void init()
    {
        m_rects.clear();
    }

    void clear()
    {
        m_rects.clear();
    }

    /**
     * Adds a bar and returns its rectangle, which the caller may still adjust.
     */
    Rectangle add(int x, int y, int width, int height)
    {
        Rectangle rect = new Rectangle(x, y, width, height);
        m_rects.add(rect);
        return rect;
    }

    private Rectangle getRect(int index)
    {
        return (Rectangle) m_rects.getObject(index);
    }

    /**
     * A null DC is the selection pass.
     */
    void draw(DC dc, SelectionInfo selInfo)
    {
        if (dc == null)
        {
            if (selInfo.isAPIMode())
                selInfo.checkAPISelection(this);
            else
            {
                for (int i = 0; i < m_rects.getSize(); i++)
                {
                    if (getRect(i).contains(selInfo.m_x, selInfo.m_y))
                    {
                        selInfo.setNewSelectable(this);
                        return;
                    }
                }
            }
        }
        else
        {
            dc.setFill(m_bars.getFill().getBrush());
            dc.setPen(m_bars.getLineStyle());
            for (int i = 0; i < m_rects.getSize(); i++)
                Painter.translateAndFillRect(dc, getRect(i), false);
        }
    }

    // ---------------------------------------------------------------- Selectable

    public Draggable createSelectionDraggable(Mouser mouser)
    {
        return null;
    }

    /**
     * Deleting either kind of bar hides the up and down bars of the plot group.
     */
    public void delete()
    {
        m_stockInfo.getPlotGroup().setStockOpenCloseBarsVisible(false);
    }

    public void getAPISelectionParams(int[] params)
    {
    }

    public Format getSelectedFormat() throws F1Exception
    {
        return m_bars.getFormat();
    }

    public Object getSelectedItem()
    {
        return m_bars;
    }

    public String getSelectedTip()
    {
        return m_stockInfo.getPainter().getRscString(m_sSelectionType == 17 ? 1073741844 : 1073741845);
    }

    public short getSelectedType()
    {
        return m_sSelectionType;
    }

    public void getSelectionRgn(Rgn rgn)
    {
        SelectionInfo.getSelRgn4RectsCenter(rgn, m_rects);
    }

    public boolean isSelectionDraggable()
    {
        return false;
    }

    public boolean isSelectionPaintable()
    {
        return m_rects.getSize() > 0;
    }

    public void setSelectedFormat(Format format) throws F1Exception
    {
        m_bars.setFormat(format);
    }
}
