/*
 * A shape that frames a GraphicImpl. The frame keeps position, name and shape flags, while the
 * default name, model, fonts, public API and reader/writer view defer to the wrapped graphic. Each
 * constructor except the copy constructor stores the graphic and then runs init, which links the
 * graphic back to this frame, assigns a default name and sets the shape properties. The
 * Stub-taking constructor then overwrites geometry and name from the placeholder it replaces.
 */
package com.f1j.drawing;

import com.f1j.mvc.ModelPvt;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;
import com.f1j.util.StringHelpers;

public class GraphicFrameImpl extends ShapeImpl {
    private final GraphicImpl m_graphic;

    protected GraphicFrameImpl(GraphicFrameImpl def, CopyInfo info) {
        super(def, info);

        // The graphic goes through Helpers.clone with the same CopyInfo used for the shape.
        m_graphic = Helpers.clone(def.m_graphic, info);
    }

    public GraphicFrameImpl(DrawingImpl dg, ClientAnchor anchor, GraphicImpl graphic) {
        this(dg, anchor, false, graphic);
    }

    public GraphicFrameImpl(DrawingImpl dg, ClientAnchor anchor, boolean notify, GraphicImpl graphic) {
        super(dg, anchor, (short) 5, notify);
        // The graphic must be stored before init, which calls into it.
        m_graphic = graphic;

        init();
    }
    
    public GraphicFrameImpl(DrawingImpl dg, int id, GroupShapeImpl parent, GraphicImpl graphic) {
        super(dg, id, parent, (short) 5);
        m_graphic = graphic;
        
        init();
    }

    public GraphicFrameImpl(DrawingImpl dg, GroupShapeImpl parent, GraphicImpl graphic) {
        super(dg, parent, (short) 5);
        m_graphic = graphic;
        
        init();
    }

    public GraphicFrameImpl(DrawingImpl dg, int id, GroupShapeImpl parent, GraphicImpl graphic,
            Reader is) throws Exception {
        super(dg, id, parent, (short) 5, is);
        m_graphic = graphic;
        // This constructor is only for reading, so a null reader is rejected when assertions are
        // on.
        assert is != null;

        init();
    }

    public GraphicFrameImpl(FormControl.Stub pst, GraphicImpl graphic) {
        // The chained constructor has already run init and set a default name; the stub's name
        // replaces it below.
        this(pst.m_dg, pst.getID(), pst.getParentGroupShape(), graphic);

        initClientAnchor(pst.getClientAnchorReadOnly());
        setChildAnchor(pst.getChildAnchorReadOnly());

        setHorizontalFlip(pst.isHorizontalFlip());
        setVerticalFlip(pst.isVerticalFlip());
        setRotation(pst.getRotation());

        m_gSpace.copy(pst.m_gSpace);
        add(pst);

        String name = pst.getName();
        // An empty stub name falls back to the graphic's default name for the stub's shape number.
        setName(StringHelpers.isNullOrEmpty(name, true) ? getDefaultName(pst.getShapeNumber()) : name);

        assert pst.getFirstShapeView() == null;        
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo info) {
        // Copies made for sharing go through the copy constructor, which clones the graphic.
        return new GraphicFrameImpl(this, info);
    }

    private void init() {
        m_graphic.setGraphicFrame(this);
        initDefaultName();
        initProperties();
    }
    
    public GraphicImpl getGraphic() {
        return m_graphic;
    }

    public ModelPvt getModel() {
        return m_graphic.getModel();
    }

    @Override
    public String getDefaultName(int shapeNumber) {
        return m_graphic.getDefaultName(shapeNumber);
    }

    @Override
    public void setFontsAsUsed() {
        // The trace runs inside assert, so it happens only with assertions enabled, and
        // actraceSimple must return true for the assert to pass.
        assert actraceSimple("GraphicFrame.setFontsAsUsed() called");
        m_graphic.setFontsAsUsed();
    }

	// the graphic's own API takes precedence over the frame's
	@Override
	public Shape getAPI() {
		Shape api = m_graphic.getShapeAPI();
		if (api == null)
			api = getGraphicFrameAPI();
		return api;
	}

	/**
	 * The frame's own ShapeImpl API, which getAPI falls back to when the graphic offers none.
	 */
	public Shape getGraphicFrameAPI() {
		return super.getAPI();
	}

	@Override
	protected ShapeImpl.API createAPI() {
		// The frame's API objects add getGraphic on top of ShapeImpl.API.
		return new GraphicFrameImpl.API(this);
	}

    public void modified() {
        // Marks the owning drawing as changed.
        m_dg.setModified();
    }

    /**
     * Sets three boolean shape properties by id; it runs through init.
     */
    public void initProperties() {
        putBool((short) 119, true); 
        putBool((short) 125, true); 
        putBool((short) 188, true);
    }
    
    @Override
    public boolean usesFillFormat() {
        return false;
    }

    @Override
    public boolean usesLineFormat() {
        return false;
    }

    @Override
    public RWShape getRWShape(RWBase rw) {
        // A new reader/writer wrapper is made on each call.
        return  new RWGraphicFrameImpl(rw);
    }

////////////////////////////////////////
// RWGraphicFrame
////////////////////////////////////////
    
    public class RWGraphicFrameImpl extends RWShapeImpl
        implements RWGraphicFrame
    {
        /**
         * An inner class, so each instance refers back to its enclosing frame.
         */
        private RWGraphicFrameImpl(RWBase rw) {
            super(rw);
        }
        
        @Override
        public RWGraphic getGraphic() {
            // Asks the frame's graphic for its reader/writer view, passing this wrapper.
            return GraphicFrameImpl.this.getGraphic().getRWGraphic(this);
        }
    }

////////////////////////////////////////
// API
////////////////////////////////////////
    
    public static class API extends ShapeImpl.API {
        private final GraphicFrameImpl m_graphicFrame;

        public API(GraphicFrameImpl shape) {
            super(shape);
            this.m_graphicFrame = shape;
        }

        @Override
        public Graphic getGraphic() {
            // Unwraps to the graphic's own API object.
            return m_graphicFrame.getGraphic().getAPI();
        }
        
    }    
}
