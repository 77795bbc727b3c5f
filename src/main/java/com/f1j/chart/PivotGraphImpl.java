package com.f1j.chart;

import com.f1j.drawing.DrawingImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.util.Array;
import com.f1j.util.F1InternalError;
import com.f1j.util.InvalidArgumentException;

/**
 * The pivot fields of a chart drawn from a pivot table: the field buttons of each area of the
 * table (0 page, 1 row, 2 column, 3 data), which the pivot graph source fills and which are
 * shapes on the chart's drawing.
 */
public class PivotGraphImpl implements PivotGraph
{
    private static final int kAreaCount = 4;

    ChartImpl m_chart;

    private final Array[] m_fieldButtons = new Array[kAreaCount];

    PivotGraphImpl(ChartImpl chart)
    {
        m_chart = chart;
        for (int i = 0; i < kAreaCount; i++)
            m_fieldButtons[i] = new Array<ShapeImpl>(ShapeImpl.class);
    }

    /**
     * The field buttons of the area: 0 page, 1 row, 2 column, 3 data.
     */
    Array getFieldButtons(int area)
    {
        return m_fieldButtons[area];
    }

    /**
     * Takes every field button off the chart's drawing and forgets it.
     */
    public void clear()
    {
        DrawingImpl drawing = m_chart.getDrawingImpl();
        for (int i = 0; i < kAreaCount; i++)
        {
            Array buttons = m_fieldButtons[i];
            if (drawing != null)
            {
                for (int j = buttons.getSize(); j-- > 0;)
                {
                    ShapeImpl button = (ShapeImpl)buttons.getObject(j);
                    // A button with a group is held by it, so a refused delete is an internal
                    // error.
                    if (button != null && button.getParentGroupShape() != null)
                    {
                        try
                        {
                            drawing.deleteShape(button);
                        }
                        catch (InvalidArgumentException e)
                        {
                            throw new F1InternalError(e);
                        }
                    }
                }
            }
            buttons.clear();
        }
    }

    /**
     * Puts the field buttons that are not yet on the drawing onto it.
     */
    void updateDrawing(DrawingImpl drawing)
    {
        if (drawing == null)
            return;
        for (int i = 0; i < kAreaCount; i++)
        {
            Array buttons = m_fieldButtons[i];
            for (int j = 0, n = buttons.getSize(); j < n; j++)
            {
                ShapeImpl button = (ShapeImpl)buttons.getObject(j);
                if (button != null && button.getParentGroupShape() == null)
                    drawing.addShape(button);
            }
        }
    }
}
