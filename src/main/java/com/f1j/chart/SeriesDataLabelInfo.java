/*
 * Acts as the Selectable for all data labels of one series as a group, reporting selection type
 * 10. The format, the delete action and the selected item all come from the series' DataLabel,
 * reached through m_seriesInfo, so preInit must run before those methods. API selection parameters
 * are delegated to the SeriesInfo. The group is never draggable, and its handles paint only when
 * the series info reports visible labels.
 */
package com.f1j.chart;

import com.f1j.impl.paint.Rgn;
import com.f1j.util.F1Exception;
import com.f1j.util.ObjectArray;

class SeriesDataLabelInfo
  implements Selectable
{
    SeriesInfo m_seriesInfo;

    /**
     * Elements are DataLabelInfo objects, each used as that label's rectangle.
     */
    private ObjectArray m_labels; // Array<DataLabelInfo>

    SeriesDataLabelInfo()
    {
        m_labels = new ObjectArray<DataLabelInfo>(DataLabelInfo.class);
    }

    int getLabelCount()
    {
        return m_labels.getSize();
    }

    ObjectArray getLabelArray() // Array<DataLabelInfo>
    {
        return m_labels;
    }

    DataLabelInfo getLabel(int index)
    {
        return (DataLabelInfo)m_labels.getObject(index);
    }

    void preInit(SeriesInfo seriesInfo)
    {
        // Must be called before any Selectable method, since those read m_seriesInfo.
        m_seriesInfo = seriesInfo;
    }

    private DataLabel getSeriesDataLabel()
    {
        return m_seriesInfo.m_series.getDataLabel();
    }

    //----------------------------------------------------------------------
    // Selectable interface methods
    //----------------------------------------------------------------------

    public Draggable createSelectionDraggable(Mouser mouser)
    {
        return null;
    }

    public void delete()
    {
        getSeriesDataLabel().delete();
    }

    public void getAPISelectionParams(int[] params)
    {
        m_seriesInfo.getAPISelectionParams(params);
    }

    public void getSelectionRgn(Rgn rgn)
    {
        // Each label adds two handles, at the centres of its left and right sides; three labels
        // give six.
        for (int it = getLabelCount(); it-- > 0; )
        {
            SelectionInfo.getSelRgn4RectSides (rgn, getLabel (it));
        }
    }

    public Format getSelectedFormat()
    {
        return getSeriesDataLabel().getFormat();
    }

    public Object getSelectedItem()
    {
        return getSeriesDataLabel();
    }

    public String getSelectedTip()
    {
        assert false;
        return null;
    }

    public short getSelectedType()
    {
        return 10;
    }

    public boolean isSelectionDraggable()
    {
        return false;
    }

    public boolean isSelectionPaintable()
    {
        // With no visible labels, SelectionInfo.draw empties its region instead of inverting.
        return m_seriesInfo.getVisibleDataLabelInfoCount() > 0;
    }

    public void setSelectedFormat(Format f)
        throws F1Exception
    {
        getSeriesDataLabel().setFormat(f);
    }
}
