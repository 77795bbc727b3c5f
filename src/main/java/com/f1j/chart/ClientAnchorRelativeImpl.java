package com.f1j.chart;

import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * An anchor that holds view coordinates relative to the chart rather than model coordinates, for
 * shapes the chart places itself, such as the field buttons of a pivot chart.
 */
public class ClientAnchorRelativeImpl extends ClientAnchorImpl
{
    public ClientAnchorRelativeImpl()
    {
    }

    protected ClientAnchorRelativeImpl(ClientAnchorRelativeImpl src, CopyInfo copyInfo)
    {
        super(src, copyInfo);
    }

    public Mutable newInstance(CopyInfo copyInfo)
    {
        return new ClientAnchorRelativeImpl(this, copyInfo);
    }

    public boolean isModelCoordinates()
    {
        return false;
    }
}
