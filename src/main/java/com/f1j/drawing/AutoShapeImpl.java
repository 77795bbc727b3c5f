package com.f1j.drawing;

import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Reader;

/**
 * A rectangle, oval, line or text box. The auto shape type is one of the AutoShapeTypes codes:
 * 0 rectangle, 1 oval, 2 line, 3 text box.
 */
public class AutoShapeImpl extends ShapeImpl
{
    protected AutoShapeImpl(AutoShapeImpl with, CopyInfo ci)
    {
        super(with, ci);
    }

    public AutoShapeImpl(DrawingImpl dg, ClientAnchor anchor, short nAutoShapeType)
    {
        super(dg, anchor, (short) 1);
        m_eShape = nAutoShapeType;
        initDefaultName();
    }

    public AutoShapeImpl(DrawingImpl dg, int nID, GroupShapeImpl parent, short nAutoShapeType)
    {
        super(dg, nID, parent, (short) 1);
        m_eShape = nAutoShapeType;
        initDefaultName();
    }

    public AutoShapeImpl(DrawingImpl dg, int nID, GroupShapeImpl parent, short nAutoShapeType, Reader rvrd) throws Exception
    {
        super(dg, nID, parent, (short) 1, rvrd);
        m_eShape = nAutoShapeType;
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo ci)
    {
        return new AutoShapeImpl(this, ci);
    }

    private boolean isLine()
    {
        return m_eShape == 2;
    }

    /**
     * Sets which formats the shape takes: a line takes a line and arrowheads but no fill, the
     * other shapes a fill and a line. A text box gets its client text box.
     */
    public void initProperties()
    {
        putBool((short) 380, true);
        putBool((short) 383, !isLine());
        putBool((short) 507, isLine());
        if (m_eShape == 3)
            createClientTextbox();
    }

    @Override
    public boolean isAllowText()
    {
        return !isLine();
    }

    @Override
    public String getDefaultName(int nInstance)
    {
        int rscId = m_eShape == 3 ? Resources.rscTextBox : Resources.rscAutoShape;
        return Resources.getResources(getGroup()).getString(rscId) + " " + nInstance;
    }
}
