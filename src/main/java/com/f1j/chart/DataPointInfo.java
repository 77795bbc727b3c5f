/*
 * Wraps one chart data point for selection and image-map output, pairing the point with the
 * SeriesInfo that laid it out and with a label info object. Selection queries such as the region,
 * draggability, API parameters and delete are passed on to the owning series, while format and
 * item queries go to the DataPoint itself. The public constructor asks the series to build the
 * label info, and init must run before any method that reads m_dataPoint. The package-private
 * no-argument constructor followed by init4APISelection serves the API selection path, where the
 * series and the point arrive together.
 */
package com.f1j.chart;

import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.Polygon;
import com.f1j.impl.paint.Rgn;
import com.f1j.util.F1Exception;

public class DataPointInfo implements Selectable
{
    //===============================================================
    // Instance variables:
    public SeriesInfo m_seriesInfo;
    /**
     * Null until init or init4APISelection runs; getAPISelectionParams, the format accessors,
     * add2ImageMap and getSelectedTip all dereference it.
     */
    public DataPoint  m_dataPoint;

    /**
     * Set by the series in the public constructor, and init allows it to be null there; the
     * no-argument constructor always creates one.
     */
    DataLabelInfo m_dataLabelInfo;

    //===============================================================
    public DataPointInfo(final SeriesInfo seriesInfo)
    {
        m_seriesInfo = seriesInfo;
        // The series receives this object before m_dataPoint is set, so the label info is built
        // from a partly initialised point info.
        m_dataLabelInfo = m_seriesInfo.createDataPointLabelInfo(this);
    }

    //===============================================================
    @Override
    public Draggable createSelectionDraggable(final Mouser mouser)
    {
        return m_seriesInfo.createSelectionDraggable(mouser, this);
    }

    //===============================================================
    @Override
    public void delete()
    {
        m_seriesInfo.delete();
    }

    //===============================================================
    @Override
    public short getSelectedType()
    {
        return 11;
    }

    //===============================================================
    @Override
    public boolean isSelectionDraggable()
    {
        return m_seriesInfo.isDataPointSelectionDraggable();
    }

    //===============================================================
    @Override
    public boolean isSelectionPaintable()
    {
        return true;
    }

    //===============================================================
    @Override
    public void getSelectionRgn(final Rgn selRgn)
    {
        // The layout index is this object's position in the series' point-info array, found by
        // searching for this instance; -1 means it is not in the current layout, and the region is
        // left unchanged.
        final int layoutIndex = getLayoutIndex();

        if (layoutIndex != -1)
            m_seriesInfo.getSelectionRgn4DataPoint(selRgn, layoutIndex);
    }

    //===============================================================
    @Override
    public void getAPISelectionParams(final int objectInfo[])
    {
        // Slot 1 carries the point index and the series fills the other slots, so the caller's
        // array needs at least two entries.
        objectInfo[1] = m_dataPoint.getIndex();
        m_seriesInfo.getAPISelectionParams(objectInfo);
    }

    //===============================================================
    @Override
    public Format getSelectedFormat() throws F1Exception
    {
        return m_dataPoint.getFormat() ;
    }

    //===============================================================
    @Override
    public Object getSelectedItem()
    {
        return m_dataPoint;
    }

    //===============================================================
    @Override
    public String getSelectedTip()
    {
        return getSelectedTip(true);
    }

    //===============================================================
    @Override
    public void setSelectedFormat(final Format format) throws F1Exception
    {
        m_dataPoint.setFormat(format);
    }

    //===============================================================
    void add2ImageMap(final DC dc, final Polygon poly)
    {
        // Adds one data-point element to the DC's image map, tagged with the point index, the x
        // value and the value as text, with the polygon as its area.
        final com.f1j.impl.paint.ImageMapElement me = dc.getImageMap().addChild(ImageMapElement.eDataPointElement);

        me.setIndexAttribute(m_dataPoint.getIndex());
        // Each toString is taken at once because both values are written into the same shared
        // painter buffer.
        me.setNameAttribute(m_dataPoint.xValueToBuffer(m_seriesInfo.m_painter.getGlobalBuffer()).toString());
        me.setValueAttribute(m_dataPoint.valueToBuffer(m_seriesInfo.m_painter.getGlobalBuffer()).toString());
        me.setCoordinates(poly);
    }

    //===============================================================
    int getLayoutIndex()
    {
        return m_seriesInfo.getPointInfoArray().find(this);
    }

    //===============================================================
    void init(final DataPoint dataPoint, final boolean bInit4APISelection)
    {
        m_dataPoint = dataPoint;

        // The flag is passed on so the label knows whether it is being prepared for API selection.
        if (m_dataLabelInfo != null) m_dataLabelInfo.init(m_dataPoint.getDataLabel(),
                                                          bInit4APISelection);
    }

    //===============================================================
    DataPointInfo()
    {
        m_dataLabelInfo = new DataLabelInfo();
    }

    //===============================================================
    void init4APISelection(final SeriesInfo si, final DataPoint dp)
    {
        m_seriesInfo = si;
        m_dataPoint  = dp;

        m_dataLabelInfo.init(this, m_dataPoint.getDataLabel());
    }

    //===============================================================
    String getSelectedTip(final boolean bWithValue)
    {
        final Painter painter = m_seriesInfo.m_painter;
        // The series tip and the one-based point number (index 0 shows as 1) are merged through a
        // resource format string; when bWithValue is set, a second format string adds the
        // formatted value.
        String rv = painter.formatRscString(1073741825, m_seriesInfo.getSelectedTip(), String.valueOf(m_dataPoint.getIndex() + 1));
        if (bWithValue)
        {
            rv = painter.formatRscString(1073741826, rv, m_dataPoint.valueToBuffer(painter.getGlobalBuffer()).toString());
        }
        return rv;
    }


} // DataPointInfo class
