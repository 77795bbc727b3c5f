/*
 * Base for form-control shapes, which use neither fill nor line format and expose their data
 * through an abstract getModel. Every constructor except the copy constructor hands ShapeImpl the
 * same fixed shape kind. The nested Stub is a placeholder read from a Reader that carries only
 * shape data and a shape number, with no model and an empty default name. A concrete control takes
 * a stub's place through the Stub-taking constructor, which copies the stub's id, parent, anchors,
 * flips, rotation and geometry space, then sets properties and a name.
 */
package com.f1j.drawing;

import com.f1j.mvc.ModelPvt;
import com.f1j.util.CopyInfo;
import com.f1j.util.Reader;
import com.f1j.util.StringHelpers;

public abstract class FormControl
    extends ShapeImpl
{
    protected FormControl(FormControl def, CopyInfo info) {
        super(def, info);
    }

    public FormControl(DrawingImpl dg, ClientAnchor anchor) {
        // Defaults notify to false.
        this(dg, anchor, false);
    }

    public FormControl(DrawingImpl dg, ClientAnchor anchor, boolean notify) {
        super(dg, anchor, (short) 2, notify);
    }

    public FormControl(DrawingImpl dg, int id, GroupShapeImpl parent,
                            Reader reader) throws Exception {
        super(dg, id, parent, (short) 2, reader);
    }

    public FormControl(DrawingImpl dg, int id, GroupShapeImpl parent) {
        super(dg, id, parent, (short) 2);
    }

    public FormControl(DrawingImpl dg, GroupShapeImpl parent) {
        super(dg, parent, (short) 2);
    }

    // replaces a placeholder stub, taking over its geometry and name
    public FormControl(FormControl.Stub pst) {
        // Built with the stub's drawing, id and parent group rather than fresh ones.
        this(pst.m_dg, pst.getID(), pst.getParentGroupShape());

        initClientAnchor(pst.getClientAnchorReadOnly());
        setChildAnchor(pst.getChildAnchorReadOnly());

        setHorizontalFlip(pst.isHorizontalFlip());
        setVerticalFlip(pst.isVerticalFlip());
        setRotation(pst.getRotation());

        m_gSpace.copy(pst.m_gSpace);
        // None of the chained constructors call initProperties, so this path sets the flags
        // itself.
        initProperties();
        add(pst);

        String name = pst.getName();
        // When StringHelpers.isNullOrEmpty reports the stub's name as empty, the name falls back
        // to this control's default for the stub's shape number; otherwise the stub's name is
        // kept.
        setName(StringHelpers.isNullOrEmpty(name, true) ? getDefaultName(pst.getShapeNumber()) : name);

        // The stub must not yet have any shape view attached when it is replaced.
        assert pst.getFirstShapeView() == null;
    }
    
    /**
     * Sets three boolean shape properties by id; within this class only the Stub-taking
     * constructor calls it.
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

    public abstract ModelPvt getModel();

////////////////////////////////////////
// Stub
////////////////////////////////////////

    public static final class Stub extends FormControl {
        /**
         * Set through setShapeNumber and read by a replacing shape to build its default name.
         */
        private int m_shapeNumber;

        public Stub(DrawingImpl dg, int id, GroupShapeImpl parent,
                         Reader reader) throws Exception {
            super(dg, id, parent, reader);
        }

        @Override
        public ModelPvt getModel() {
            // A stub has no model, so callers get null here.
            return null;
        }

        @Override
        public String getDefaultName(int shapeNumber) {
            // Always empty; a replacing shape asks its own getDefaultName instead.
            return "";
        }

        public void setShapeNumber(int shapeNumber, Reader reader) {
            m_shapeNumber = shapeNumber;
        }

        public int getShapeNumber() {
            return m_shapeNumber;
        }
    }
}
