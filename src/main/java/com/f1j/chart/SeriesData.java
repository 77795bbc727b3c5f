/*
 * Stores a series' name and its data points, each point being an Array of Value slots. Every
 * mutation calls invalidate, which forwards to the owning DataSourceAdapter. copy deep-clones the
 * point lists and name through Helpers and obtains the data source through Helpers.getDstCopy
 * instead of cloning it.
 */
package com.f1j.chart;

import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.Value;

class SeriesData extends Obj
{
    /**
     * Outer array indexed by point; each inner array holds that point's values.
     */
    private Array m_dataPoints = null; // Array<Array<Value>>
    private DataSourceAdapter m_datasource = null;
    private Value m_name;

    SeriesData (DataSourceAdapter source)
    {
        m_datasource = source;
        m_dataPoints = new Array<Array> (Array.class);
    }

    protected SeriesData (SeriesData src, CopyInfo info)
    {
        super (src, info);
    }
    
    /* (non-Javadoc)
     * @see com.f1j.util.Mutable#newInstance(com.f1j.util.CopyInfo)
     */
    public Mutable newInstance (CopyInfo info)
    {
        return new SeriesData (this, info);
    }

    /* (non-Javadoc)
     * @see com.f1j.util.Const#copy(com.f1j.util.Const, com.f1j.util.CopyInfo)
     */
    public void copy (Const other, CopyInfo info)
    {
        SeriesData src = (SeriesData) other;

        m_dataPoints = Helpers.<Array> clone (src.m_dataPoints, info);

        m_name = Helpers.<Value> clone (src.m_name, info);

        super.copy (other, info);

        // Unlike the two fields above, the adapter is obtained through getDstCopy rather than
        // cloned.
        m_datasource = Helpers.<DataSourceAdapter> getDstCopy (src.m_datasource,
                                                               info);
    }
    
    public Value getDataPointValue (int index, int valIndex)
    {
        // Reading does not grow the list; an index is expected to be below getDataPointCount.
        Array pointVals = getDataPoint (index);
        return (Value) pointVals.getObject (valIndex);
    }
    
    public int getDataPointCount ()
    {
        return m_dataPoints.getSize ();
    }

    public Value getName()
    {
        return m_name;
    }

    public void setDataPointCount (int iSize)
    {
        int iOldCount = getDataPointCount ();

        // Same size means no change and no invalidate. Growing from 2 to 5 adds fresh three-slot
        // arrays at indices 2, 3 and 4, and shrinking truncates the list.
        if (iOldCount != iSize)
        {
            m_dataPoints.setSize (iSize, true);
            // initialize all values.
            for (int it = iOldCount; it < iSize; it++)
            {
                Array vals = new Array<Value> (Value.class); // Array<Value>
                vals.setSize (3, true);

                m_dataPoints.setObject (it, vals);
            }
            invalidate ();
        }
    }

    public void setDataPointValue (int index, int valIndex, Value val)
    {
        // Writing past the end grows the list: index 4 on a 2-point series grows it to 5 points.
        // valIndex is not grown here.
        if (index >= getDataPointCount ())
        {
            setDataPointCount (index + 1);
        }
        Array pointVals = getDataPoint (index);

        pointVals.setObject (valIndex, val);
        invalidate ();
    }

    public void setName (Value name)
    {
        m_name = name;
        invalidate ();
    }

    private Array getDataPoint (int index) // Array<Value>
    {
        return (Array) m_dataPoints.getObject (index);
    }

    private void invalidate ()
    {
        m_datasource.invalidate ();
    }

}
