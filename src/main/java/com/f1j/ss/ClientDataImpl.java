/*
 * Holds the spreadsheet-side data for a drawing shape: the shape, an optional form control or
 * graphic taken from it, lock and fill flags, an ID and a derived object type. The inner
 * AnchorImpl exposes the shape's ClientAnchorImpl to the sheet as an Anchor. This lets the sheet's
 * anchor collection and RTree hit-test, move, crop and refit the shape, with each geometry change
 * followed by invalidating the shape's layout. Copying goes through CopyInfo, and shape, control
 * and graphic references are remapped to their destination copies. Formula queries go to the form
 * control first, then the graphic.
 */
package com.f1j.ss;

import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.ClientData;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.drawing.GraphicImpl;
import com.f1j.drawing.GroupShapeImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.paint.LPoint;
import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.RTree;
import com.f1j.ss.report.ReportRangeImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1InternalError;
import com.f1j.util.F1UnsupportedOperationException;
import com.f1j.util.InvalidArgumentException;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.SharedObj;

/**
 * ClientDataImpl is the implementation of ClientData.
 */

public class ClientDataImpl extends SharedObj implements ClientData, DrawingConstants, Constants, ShapeClient {
    /**
     * Fill, line and locked flags start true, and the ID starts at -1 until a copy or caller sets
     * it.
     */
    ClientDataImpl() {
        m_bAutoLine = m_bAutoFill = m_bLocked = true;
        m_nID = -1;
    }

    //constructor to link this clientdata
    //with a shape
    ClientDataImpl(ShapeImpl son) {
        this();
        setShape(son);
    }

    /**
     * Each reference is mapped to its destination copy within cm; the shape is dereferenced
     * unconditionally, while the control and graphic may be null.
     */
    protected ClientDataImpl(ClientDataImpl son, CopyInfo cm) {
        super(son, cm);
        m_sp = (ShapeImpl) son.m_sp.getDstCopy(cm);
        m_fc = (son.m_fc == null) ? null : (FormControlImpl) son.m_fc.getDstCopy(cm);
        m_graphic = (son.m_graphic == null) ? null : (GraphicImpl) son.m_graphic.getDstCopy(cm);
    }

    protected Mutable sharedNewInstance(CopyInfo cm) {
        return new ClientDataImpl(this, cm);
    }

    Anchor getAnchor() {
        return m_anchor;
    }

    static ClientDataImpl fromAnchor(Anchor anchor) {
        assert anchor instanceof AnchorImpl;
        // Every Anchor this class hands out is its AnchorImpl, which is bound to its enclosing
        // instance, so the client data comes straight back from it.
        return ((AnchorImpl) anchor).getClientDataImpl();
    }

    protected void sharedCopy(Const src, CopyInfo cm) {
        ClientDataImpl son = (ClientDataImpl) src;
        m_eType = son.m_eType;
        m_nID = son.m_nID;
        m_bLocked = son.m_bLocked;
        m_bAlwaysLocked = son.m_bAlwaysLocked;
        m_bAutoFill = son.m_bAutoFill;
        m_bAutoLine = son.m_bAutoLine;
        m_sp = Helpers.getDstCopy(son.m_sp, cm);
        m_fc = Helpers.getDstCopy(son.m_fc, cm);
        m_graphic = Helpers.getDstCopy(son.m_graphic, cm);
    }

    /**
     * Anchor view of the enclosing object; it stores only the hit-list link and reads all geometry
     * live from the shape's client anchor.
     */
    private class AnchorImpl extends Obj implements Anchor {
        ClientDataImpl getClientDataImpl() {
            return ClientDataImpl.this;
        }

        public Mutable newInstance(CopyInfo cm) {
            // A new anchor is obtained by creating a new shape, whose own client data supplies the
            // anchor, so an anchor never exists apart from a shape.
            ShapeImpl shape = (ShapeImpl) ClientDataImpl.this.m_sp.newInstance(cm);
            return ((ClientDataImpl) shape.m_cd).getAnchor();
        }

        public void copy(Const src, CopyInfo cm) {
            ClientDataImpl son = ((AnchorImpl) src).getClientDataImpl();
            // Copies the shape contents into this anchor's shape, then remaps the control and
            // graphic to their destination copies in cm.
            ClientDataImpl.this.m_sp.copy(son.m_sp, cm);
            ClientDataImpl.this.m_fc = (son.m_fc == null)
                    ? null : (FormControlImpl) son.m_fc.getDstCopy(cm);
            ClientDataImpl.this.m_graphic = (son.m_graphic == null)
                    ? null : (GraphicImpl) son.m_graphic.getDstCopy(cm);
        }

        public EAnchorType getType() {
            return eShape;
        }

        public Anchor getClonedAnchor(CopyInfo cm) {
            // Undo keeps the same anchor object; any other copy resolves to the anchor of the
            // shape's destination copy.
            if (cm.isUndo())
                return this;
            ShapeImpl shape = (ShapeImpl) ClientDataImpl.this.m_sp.getDstCopy(cm);
            return ((ClientDataImpl) shape.m_cd).getAnchor();
        }

        public Anchor cloneAtOffset(CopyInfo cm, int dx, int dy) {
            // Clones through cm and then shifts only the copy, leaving this anchor where it is.
            Anchor anchor = (Anchor) clone(cm);
            anchor.offset(dx, dy);
            return anchor;
        }

        public CellDecoration getCellDecoration() {
            return ClientDataImpl.this.m_fc == null ? null : ClientDataImpl.this.m_fc.getCellDecoration();
        }

        public Anchor replicate(CellAxis inserter, boolean inProtectedCell) {
            assert false;
            return null;
        }

        public void offset(int dx, int dy) {
            // Each geometry edit changes the client anchor in place, then invalidates the shape
            // layout so it is rebuilt from the new cells.
            getClientAnchor().add(dx, dy);
            ClientDataImpl.this.m_sp.invalidateObjLayout();
        }

        public void addSize(int nCV, int nCH) {
            getClientAnchor().addSize(nCV, nCH);
            ClientDataImpl.this.m_sp.invalidateObjLayout();
        }

        public void cropTop(int row) {
            getClientAnchor().cropTop(row);
            ClientDataImpl.this.m_sp.invalidateObjLayout();
        }

        public void cropLeft(int col) {
            getClientAnchor().cropLeft(col);
            ClientDataImpl.this.m_sp.invalidateObjLayout();
        }

        public void cropBottom(int row) {
            getClientAnchor().cropBottom(row);
            ClientDataImpl.this.m_sp.invalidateObjLayout();
        }

        public void cropRight(int col) {
            getClientAnchor().cropRight(col);
            ClientDataImpl.this.m_sp.invalidateObjLayout();
        }

        public void startFragment(int row1, int col1, int row2, int col2) {
            throw new F1UnsupportedOperationException();
        }

        public void finishFragment() {
            throw new F1UnsupportedOperationException();
        }

        public boolean intersects(int row1, int col1, int row2, int col2) {
            return getClientAnchor().intersects(row1, col1, row2, col2);
        }

        public boolean isContainedBy(int row1, int col1, int row2, int col2) {
            return getClientAnchor().isContainedBy(row1, col1, row2, col2);
        }

        public int getRow1() {
            return getClientAnchor().getRow1();
        }

        public int getCol1() {
            return getClientAnchor().getCol1();
        }

        public int getRow2() {
            return getClientAnchor().getRow2();
        }

        public int getCol2() {
            return getClientAnchor().getCol2();
        }

        public TArea getRange(TArea range) {
            // Fills the caller's TArea when one is given instead of allocating; getRangeDirect
            // returns the live anchor, so edits through it move the shape.
            if (range == null)
                range = new TArea(getClientAnchor());
            else
                range.copy(getClientAnchor());
            return range;
        }

        public TArea getRangeDirect() {
            return getClientAnchor();
        }

        public boolean prepareForFixup(boolean checkRows, boolean checkCols, int row, int col) {
            assert checkRows || checkCols;
            ClientAnchorImpl anchor = getClientAnchor();
            // An anchor needs work if its end reaches the changed row or column, or if it is a
            // single row or column starting at most one before it. E.g. checkRows with row 10:
            // rows 3..12 qualify because 12 >= 10, while rows 3..6 don't.
            boolean needUpdate = (checkRows && anchor.getRow2() >= row)
                    || (checkCols && anchor.getCol2() >= col)
                    || (checkRows && anchor.isSingleRow() && anchor.getRow1() >= row - 1)
                    || (checkCols && anchor.isSingleCol() && anchor.getCol1() >= col - 1);
            if (needUpdate) {
                // The snapshot has to come before the layout changes, since
                // ClientAnchorImpl.prepareForFixup reads pixel positions from the current row and
                // column sizes.
                ClientDataImpl.this.m_sp.invalidate();
                anchor.prepareForFixup(SheetImpl.fromDrawingClient(ClientDataImpl.this.m_sp.m_dg.getClient()));
            }
            return needUpdate;
        }

        public void fixup(boolean checkRows, boolean checkCols, int row, int col) {
            ClientAnchorImpl anchor = getClientAnchor();
            assert (anchor.m_bDontSize || !anchor.m_bDontMove);
            // Only anchors whose end reaches the change are refit here. Fixup rebuilds the corners
            // from the pixel values captured in prepareForFixup, so it must follow that call.
            if ((checkRows && anchor.getRow2() >= row) || (checkCols && anchor.getCol2() >= col)) {
                anchor.fixup(SheetImpl.fromDrawingClient(ClientDataImpl.this.m_sp.m_dg.getClient()));
                ClientDataImpl.this.m_sp.invalidateObjLayout();
            }
        }

        public boolean movesWithCells() {
            return !getClientAnchor().m_bDontMove;
        }

        public boolean sizesWithCells(boolean row) {
            // The same flag answers for both rows and columns.
            return !getClientAnchor().m_bDontSize;
        }

        public boolean sizesWithPrepend(boolean row) {
            return false;
        }

        public boolean sizesWithAppend(boolean row) {
            return false;
        }

        public boolean prependsByDefault(boolean row) {
            return false;
        }

        public boolean appendsByDefault(boolean row) {
            return false;
        }

        public boolean copiesWithCells(short op) {
            ClientAnchorImpl anchor = getClientAnchor();
            //we copy drawing objects only for op 7, if they move with cells
            //and are not always locked.
            return (op == 7) && !ClientDataImpl.this.m_bAlwaysLocked && !anchor.m_bDontMove;
        }

        public boolean floatsOverCells() {
            ClientAnchorImpl anchor = getClientAnchor();
            // Traced case by case, this is false only when the object doesn't move but does size,
            // which the assertion in fixup rules out; every combination that passes it returns
            // true.
            return !anchor.m_bDontMove || anchor.m_bDontSize;
        }

        public boolean diesWithCells(short op) {
            return false;
        }

        public boolean fragmentOnPartialChange() {
            return false;
        }

        public boolean replicatesWithCells(CellAxis axis) {
            return false;
        }

        public boolean isProtected() {
            // Protection comes from the owning sheet's isAllowed(1) check, not from this object's
            // lock flags.
            return !getSheet().isAllowed(1);
        }

        public void checkMove(Params params) {
        }

        public void checkSize(Params params) {
        }

        public void checkCopy(Params params) {
        }

        public void checkCut(Params params) {
        }

        public void checkDie(Params params) {
        }

        public void checkPartialChange(Params params) {
        }

        public void checkShear(Params params) {
        }

        public void checkEditCut(Params params) {
        }

        public void checkEditCopy(Params params) {
        }

        public void checkReplicate(Params params) {
        }

        public final void clearHits() {
            // Walks the singly linked hit list, reading each successor before clearing that
            // anchor's link, so no anchor keeps a stale link once the list is dropped.
            for (Anchor anchor = m_nextHit; anchor != null; ) {
                Anchor nextHit = anchor.getNextHit();
                anchor.setNextHit(null);
                anchor = nextHit;
            }
            m_nextHit = null;
        }

        public void setNextHit(Anchor anchor) {
            // A link may only be set into an empty slot or cleared; clearHits resets the whole
            // chain before reuse.
            assert anchor == null || m_nextHit == null;
            m_nextHit = anchor;
        }

        public Anchor getNextHit() {
            return m_nextHit;
        }

        public void insertAnchor(SheetImpl sheet, boolean ownerSheet) {
            // On the owner sheet the anchor joins the sheet's anchor set; otherwise the shape
            // itself is added to its drawing.
            if (ownerSheet)
                sheet.m_anchors.insert(this);
            else
                ClientDataImpl.this.m_sp.m_dg.addShape(ClientDataImpl.this.m_sp);
        }

        public void deleteAnchor(SheetImpl sheet, boolean ownerSheet) {
            if (ownerSheet) {
                sheet.m_anchors.delete(this);
            } else {
                try {
                    // The drawing's InvalidArgumentException is rethrown as F1InternalError.
                    ClientDataImpl.this.m_sp.m_dg.deleteShape(ClientDataImpl.this.m_sp);
                } catch (InvalidArgumentException e) {
                    throw new F1InternalError(e);
                }
            }
        }

        /**
         * Adding to or removing from the RTree needs no bookkeeping, and rtGetNode returns null
         * because no node is kept; the rectangle queries below all delegate to the client anchor.
         */
        public void rtOnAdd(RTree tree) {
        }

        public void rtOnRemove(RTree tree) {
        }

        public RTree.Node rtGetNode() {
            return null;
        }

        public RTree.Item.EType rtGetType() {
            return getType();
        }

        public long rtGetUnionArea(RTree.Item item) {
            return getClientAnchor().rtGetUnionArea(item);
        }

        public long rtGetIntersectionArea(RTree.Item item) {
            return getClientAnchor().rtGetIntersectionArea(item);
        }

        public long rtGetArea() {
            return getClientAnchor().rtGetArea();
        }

        public void rtGetRect(LRect rect) {
            getClientAnchor().rtGetRect(rect);
        }

        public long rtGetUnionArea(LRect rect) {
            return getClientAnchor().rtGetUnionArea(rect);
        }

        public void rtUnion(LRect rect) {
            getClientAnchor().rtUnion(rect);
        }

        public boolean rtIntersects(LRect rect) {
            return getClientAnchor().rtIntersects(rect);
        }

        public boolean rtIsContainedBy(LRect rect) {
            return getClientAnchor().rtIsContainedBy(rect);
        }

        public boolean rtContains(LPoint point) {
            return getClientAnchor().rtContains(point);
        }

        private Anchor m_nextHit;  //next anchor in the hit list
    }

    GRObject getGRObject() {
        // Built once, on first use: a chart graphic gets a GRChart over its graphic frame,
        // anything else a GRObject over the shape. Later changes to m_graphic don't replace the
        // cached object.
        if (m_grObject == null) {
            if (m_graphic != null && m_graphic instanceof ChartGraphicImpl)
                m_grObject = new GRChart(m_graphic.getGraphicFrame());
            else
                m_grObject = new GRObject(m_sp);
        }
        return m_grObject;
    }

    final SheetImpl getSheet() {
        // The sheet is reached through the shape's drawing and its client, the same route the
        // fixup methods use.
        return SheetImpl.fromDrawingClient(m_sp.m_dg.getClient());
    }

    public int getID() {
        return m_nID; //get programmable ID
    }

    public CalcFormula getFormula(int i) {
        // The form control takes precedence over the graphic; with neither, there is no formula
        // (null here, count 0 below).
        return m_fc == null ? (m_graphic == null ? null : m_graphic.getFormula(i)) : m_fc.getFormula(i);
    }

    public CalcFormulaContainer getFormulaContainer(int i) {
        return m_fc == null
                ? (m_graphic == null ? null : m_graphic.getFormulaContainer(i))
                : m_fc.getFormulaContainer(i);
    }

    public int getFormulaCount() {
        return m_fc == null
                ? (m_graphic == null ? 0 : m_graphic.getFormulaCount())
                : m_fc.getFormulaCount();
    }

    public boolean isAlwaysLocked() {
        return m_bAlwaysLocked;
    }

    public void setAlwaysLocked(boolean lock) {
        m_bAlwaysLocked = lock;
    }

    public boolean isPrint() {
        assert m_sp != null;
        // The print flag lives on the shape as boolean property 959, not in this object.
        return m_sp.getBool((short) 959);
    }

    public void setPrint(boolean print) {
        assert m_sp != null;
        m_sp.putBool((short) 959, print);
    }

    /**
     * Derives m_eType from the shape's type and, for type 1, its subtype; unmatched cases keep the
     * default 30. Form controls also set m_fc and take their control type, and graphic frames set
     * m_graphic. E.g. shape type 1 with subtype 2 gives m_eType 1.
     */
    void setShape(ShapeImpl son) {
        m_sp = son;
        m_eType = 30;
        switch (son.m_eType) {
            case 1: {
                switch (son.m_eShape) {
                    case 0:
                        m_eType = 2;
                        break;

                    case 1:
                        m_eType = 3;
                        break;

                    case 2:
                        m_eType = 1;
                        break;

                    case 3:
                        m_eType = 6;
                        break;
                }
                break;
            }

            case 2:
                if (son instanceof FormControlImpl) {
                    m_fc = (FormControlImpl) son;
                    m_eType = m_fc.m_eControl;
                }
                break;

            case 3:
                m_eType = 8;
                break;

            case 4:
                m_eType = 0;
                break;

            case 5:
                if (son instanceof GraphicFrameImpl) {
                    m_graphic = ((GraphicFrameImpl) son).getGraphic();
                    m_eType = 5;
                }
                break;
        }
    }

    ClientAnchorImpl getClientAnchor() {
        // Re-casts only when the shape returns a different anchor object, so repeated calls return
        // the cached reference; the cast requires that anchor to be a ClientAnchorImpl.
        ClientAnchor clientanchor = m_sp.getClientAnchorReadOnly();
        if (m_clientAnchorCache != clientanchor)
            m_clientAnchorCache = (ClientAnchorImpl) clientanchor;
        return m_clientAnchorCache;
    }

    void recalc() {
        if (m_fc != null) m_fc.recalc();
        if (m_graphic != null) m_graphic.recalc();
    }

    void reportRangeDeleted(ReportRangeImpl rr) {
        if (m_fc != null) m_fc.reportRangeDeleted(rr);
        if (m_graphic != null) m_graphic.reportRangeDeleted(rr);
    }

    void setFontsAsUsed() {
        assert m_sp != null;
        m_sp.setFontsAsUsed();
    }

    void setFormulasAsUsed(short stop) {
        assert m_sp != null;
        //there shouldn't be any formula here
        assert (getFormulaCount() < 1 || actraceSimple(
                "ClientDataImpl.setFormulasAsUsed() called with at least 1 formula"));
        // Groups recurse into each child's client data, passing stop through; plain shapes mark
        // each of their own formulas used, counting down from the last.
        if (m_sp.isGroup()) {
            GroupShapeImpl s = (GroupShapeImpl) m_sp;
            for (int i = 0; i < s.getShapeCount(); i++)
                ((ClientDataImpl) s.getShapeImpl(i).m_cd).setFormulasAsUsed(stop);
        } else {
            for (int i = getFormulaCount(); i-- > 0; )
                getFormula(i).setUsed();
        }
    }

    /**
     * One anchor per instance, created with it and tied to it for its whole lifetime.
     */
    private AnchorImpl m_anchor = new AnchorImpl();
    ClientAnchorImpl m_clientAnchorCache;
    private GRObject m_grObject;

    short m_eType; // object type
    int m_nID;

    /**
     * Locked, fill and line flags start true in the constructor; m_bAlwaysLocked also keeps the
     * anchor from being copied with cells.
     */
    boolean m_bLocked;
    boolean m_bAlwaysLocked;
    boolean m_bAutoFill;
    boolean m_bAutoLine;
    ShapeImpl m_sp;         // ptr to this object's Shape
    FormControlImpl m_fc;           // ptr to this object's Form Control
    private GraphicImpl m_graphic;      // ptr to this object's Graphic object
    int m_nEscherPos;  //position in escher
}
