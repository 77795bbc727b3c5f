package com.f1j.ss.matrix;

import com.f1j.data.DataSet;
import com.f1j.impl.paint.Rect;

/**
 * Matrix Range UI event.
 */

public class UIEvent extends com.f1j.ui.mvc.UIEvent
{
    /** The event context for the matrix range. */
    public static final EContext eContextMatrixRange = new EContext();
    /** The event context for a row section. */
    public static final EContext eContextRowArea = new EContext();
    /** The event context for a column section. */
    public static final EContext eContextColumnArea = new EContext();

    /** The dataSet associated with the event */
    private DataSet m_dataSet;
    
    /** The name of the field associated with the event */
    private String m_field;
    
    /**
     * Each constructor only forwards to the base event; the data set and field stay null until the
     * protected setters are called.
     */
    public UIEvent(com.f1j.mvc.Mouser source, EAction action)
    {
        super(source, action);
    }
    
    public UIEvent(Object source, EAction action, EContext context, int x, int y, Rect area)
    {
        super(source, action, context, x, y, area);
    }

    public UIEvent(Object source, EAction action, EContext context, int dragEntered, int dragX)
    {
        super(source, action, context, dragEntered, dragX);
    }

    public UIEvent(Object source, EAction action, EContext context, Object focus)
    {
        super(source, action, context, focus);
    }
    
    public DataSet getDataSet()
    {
        return m_dataSet;
    }

    /**
     * Protected, so only this class, its subclasses and this package can attach a data set;
     * getDataSet returns null until then.
     */
    protected void setDataSet(DataSet dataSet)
    {
        this.m_dataSet = dataSet;
    }
    
    public String getField()
    {
        return m_field;
    }
    
    protected void setField(String field)
    {
        this.m_field = field;
    }
}
