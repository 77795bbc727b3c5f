package com.f1j.drawing;

import com.f1j.mvc.ModelPvt;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CalcFormulaContainer;
import com.f1j.ss.report.ReportRangeImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.RWBase;
import com.f1j.util.ShareableImpl;

/**
 * The content of a graphic frame, such as a chart. The frame hands it the calls that depend on
 * what it holds: its model, its default name, its APIs and its file view.
 */
public abstract class GraphicImpl<T extends GraphicImpl<T>> extends ShareableImpl<T>
{
    private GraphicFrameImpl m_graphicFrame;
    private Graphic m_API;
    private Shape m_shapeAPI;
    private boolean m_bShapeAPICreated;

    public GraphicImpl()
    {
    }

    protected GraphicImpl(T src, CopyInfo ci)
    {
        super(src, ci);
    }

    @Override
    protected void sharedCopy(T src, CopyInfo ci)
    {
        super.sharedCopy(src, ci);
        m_graphicFrame = Helpers.getDstCopy(((GraphicImpl<T>) src).m_graphicFrame, ci);
    }

    public GraphicFrameImpl getGraphicFrame()
    {
        return m_graphicFrame;
    }

    /**
     * Binds the graphic to the frame that holds it.
     */
    public void setGraphicFrame(GraphicFrameImpl graphicFrame)
    {
        m_graphicFrame = graphicFrame;
    }

    public Graphic getAPI()
    {
        if (m_API == null)
            m_API = createAPI();
        return m_API;
    }

    /**
     * The shape API of the frame when the graphic has one of its own, or null, in which case the
     * frame's own API stands for the shape.
     */
    public Shape getShapeAPI()
    {
        if (!m_bShapeAPICreated)
        {
            m_shapeAPI = createShapeAPI();
            m_bShapeAPICreated = true;
        }
        return m_shapeAPI;
    }

    protected abstract Graphic createAPI();

    protected abstract Shape createShapeAPI();

    public abstract ModelPvt getModel();

    public abstract String getDefaultName(int shapeNumber);

    public abstract void setFontsAsUsed();

    public abstract RWGraphic getRWGraphic(RWBase base);

    /**
     * The formulas of the graphic, such as a chart's series references, which the client's data
     * recalculates and adjusts.
     */
    public abstract int getFormulaCount();

    public abstract CalcFormula getFormula(int iKey);

    public abstract CalcFormulaContainer getFormulaContainer(int iKey);

    public abstract void recalc();

    /**
     * Tells the graphic that a report range was deleted, so that data it takes from the range can
     * let go of it.
     */
    public abstract void reportRangeDeleted(ReportRangeImpl range);

    /**
     * The file formats' view of a graphic; each kind of graphic extends it.
     */
    public class RWGraphicImpl extends RWBase implements RWGraphic
    {
        public RWGraphicImpl(RWBase base)
        {
            super(base);
        }

        public GraphicImpl<T> getGraphicImpl()
        {
            return GraphicImpl.this;
        }
    }
}
