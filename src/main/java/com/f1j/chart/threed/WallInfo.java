package com.f1j.chart.threed;

import com.f1j.chart.BackDrop;
import com.f1j.chart.Draggable;
import com.f1j.chart.Format;
import com.f1j.chart.Mouser;
import com.f1j.chart.Painter;
import com.f1j.chart.Selectable;
import com.f1j.chart.SelectionInfo;
import com.f1j.chart.threed.paint.Cube;
import com.f1j.chart.threed.paint.DC;
import com.f1j.chart.threed.paint.Facet;
import com.f1j.chart.threed.paint.PaintInfo;
import com.f1j.impl.paint.Rgn;
import com.f1j.util.F1Exception;

/**
 * The floor or a wall of a 3-D axis plot: a flat box painted with the floor's or the walls'
 * backdrop. Only its facets that face the viewer are painted and hit.
 */
class WallInfo implements Selectable
{
    private Painter m_painter;
    private short m_nSelectionType;
    private BackDrop m_backDrop;
    private Cube m_cube = new Cube();
    private PaintInfo m_paintInfo = new PaintInfo();

    /**
     * nSelectionType is the selection type reported for the wall: 20 for the floor, 21 for the
     * walls.
     */
    WallInfo(Painter painter, short nSelectionType)
    {
        m_painter = painter;
        m_nSelectionType = nSelectionType;
    }

    /**
     * Paints the fill of the viewable facets, or checks the selection when no 2-D DC is attached.
     */
    void drawFill(DC dc, SelectionInfo selectionInfo)
    {
        if (dc.isDC2())
        {
            for (int i = 0, n = m_cube.getFacetCount(); i < n; i++)
            {
                Facet facet = m_cube.getFacet(i);
                if (facet.isViewable())
                    facet.draw(dc, m_paintInfo, true, false);
            }
        }
        else if (selectionInfo.isAPIMode())
            selectionInfo.checkAPISelection(this);
        else if (contains(selectionInfo.m_x, selectionInfo.m_y))
            selectionInfo.setNewSelectable(this);
    }

    /**
     * Paints the outline of the viewable facets.
     */
    void drawPen(DC dc)
    {
        if (dc.isDC2())
        {
            for (int i = 0, n = m_cube.getFacetCount(); i < n; i++)
            {
                Facet facet = m_cube.getFacet(i);
                if (facet.isViewable())
                    facet.draw(dc, m_paintInfo, false, true);
            }
        }
    }

    Facet getFrontFacet()
    {
        return m_cube.getFrontFacet();
    }

    Facet getRightFacet()
    {
        return m_cube.getRightFacet();
    }

    Facet getTopFacet()
    {
        return m_cube.getTopFacet();
    }

    /**
     * Takes the fill and the outline from the backdrop.
     */
    void init(BackDrop backDrop)
    {
        m_backDrop = backDrop;
        m_paintInfo.setBrush(backDrop.getFill().getBrush());
        m_paintInfo.setPen(backDrop.getLineStyle());
    }

    void set(DC dc, float x1, float x2, float y1, float y2, float z1, float z2)
    {
        m_cube.set(dc, x1, x2, y1, y2, z1, z2);
    }

    void toDevice(DC dc)
    {
        m_cube.toDevice(dc);
    }

    private boolean contains(int x, int y)
    {
        for (int i = 0, n = m_cube.getFacetCount(); i < n; i++)
        {
            Facet facet = m_cube.getFacet(i);
            if (facet.isViewable() && facet.contains(x, y))
                return true;
        }
        return false;
    }

    /*
     * ---------------------------- Selectable methods
     * ---------------------------------------
     */

    public Draggable createSelectionDraggable(Mouser mouser)
    {
        return null;
    }

    public void delete()
    {
        // the floor and the walls belong to every 3-D axis plot and cannot be deleted
    }

    public void getAPISelectionParams(int[] params)
    {
    }

    public void getSelectionRgn(Rgn rgn)
    {
        for (int i = m_cube.getFacetCount(); i-- > 0;)
        {
            Facet facet = m_cube.getFacet(i);
            if (facet.isViewable())
                SelectionInfo.getSelRgn4Polygon(rgn, facet.getDevicePolygon());
        }
    }

    public Format getSelectedFormat() throws F1Exception
    {
        return m_backDrop.getFormat();
    }

    public Object getSelectedItem()
    {
        return m_backDrop;
    }

    public String getSelectedTip()
    {
        // no tip resource is given for the floor and the walls
        return null;
    }

    public short getSelectedType()
    {
        return m_nSelectionType;
    }

    public boolean isSelectionDraggable()
    {
        return false;
    }

    public boolean isSelectionPaintable()
    {
        return true;
    }

    public void setSelectedFormat(Format format) throws F1Exception
    {
        m_backDrop.setFormat(format);
    }
}
