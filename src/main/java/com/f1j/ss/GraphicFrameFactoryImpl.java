/*
 * Builds graphic frames of one kind, fixed at construction, for a sheet view. For CHART it creates
 * a chart graphic, applies its defaults, parses the view's current selection into it, and wraps it
 * in a frame on the sheet's drawing at the given anchor.
 */
package com.f1j.ss;

import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.GraphicFrameFactory;
import com.f1j.drawing.GraphicFrameImpl;

/**
 * <em>Private/Internal class</em><br>
 * A GraphicFrameFactoryImpl creates graphic frames for drawing.
 */
public class GraphicFrameFactoryImpl implements GraphicFrameFactory
{
    private final View m_view;
    private final GraphicFrameTypes m_type;

    GraphicFrameFactoryImpl(View view, GraphicFrameTypes type)
    {
        m_view = view;
        m_type = type;
    }

    public GraphicFrameImpl createGraphicFrame(ClientAnchor anchor)
    {
        GraphicFrameImpl result;
        // Any type other than CHART fails the assertion, or gives null when assertions are off.
        switch (m_type)
        {
            case CHART:
            {
                ChartGraphicImpl g = new ChartGraphicImpl(getSheetImpl());
                g.setDefaults();
                g.parseSelection(m_view.getSelection());
                result = new GraphicFrameImpl(getSheetImpl().getDrawingImpl(), anchor, g);
                break;
            }
            default:
                assert false;
                result = null;
        }
        return result;
    }

    private SheetImpl getSheetImpl()
    {
        return m_view.getSheet();
    }

    public GraphicFrameTypes getType()
    {
        return m_type;
    }
}
