package com.f1j.ss;

import com.obvivio.util.Debug;
import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.ClientTextbox;
import com.f1j.drawing.DrawingClient;
import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.drawing.FormatImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.LSize;
import com.f1j.util.Const;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.ObjectArray;
import com.f1j.util.ParseConstants;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;
import com.f1j.util.Shared;
import com.f1j.util.SharedConst;
import com.f1j.util.SharedIndexObj;
import com.f1j.util.SharedObjEx;

public class SheetImpl extends SharedObjEx implements Sheet, Constants, ParseConstants {
    private final LRect m_tmpLRect = new LRect();
    public final BookImpl m_book;
    /* default to a standard screen resolution */
    int m_xpi = 96;
    int m_ypi = 96;
    int m_nSheet;
    boolean m_bEnableProtection;
    public RCInfoList m_rowInfo; // Attributes of all rows
    public RCInfoList m_colInfo; // Attributes of all columns
    public final Row.Array m_rows = new Row.Array();
    int m_nLastObjID; // last ID handed out to a shape on this sheet
    private final SheetViewInfoCollection m_sheetViewInfos;

    public final com.f1j.util.Array m_shapes = new com.f1j.util.Array<>(ShapeImpl.class);
    public final AnchorIndex m_anchors = new AnchorIndex(); // anchors of top-level shapes
    public final AnchorIndex m_anchorsEx = new AnchorIndex(); // extended anchors

    /**
     * Lets the drawing layer reach this sheet for coordinate conversion, protection checks, the
     * shape registry and the anchor index.
     */
    private class DrawingClientImpl extends Obj implements DrawingClient {
        private SheetImpl getSheetImpl() {
            return SheetImpl.this;
        }

        public boolean hasDstCopy(com.f1j.util.CopyInfo cp) {
            return SheetImpl.this.hasDstCopy(cp);
        }

        public SharedConst getDstCopy(com.f1j.util.CopyInfo cp) {
            // When this sheet already has a copy, that copy's drawing client is returned, so the
            // copied drawing stays paired with the copied sheet.
            return SheetImpl.this.hasDstCopy(cp)
                    ? ((SheetImpl) SheetImpl.this.getDstCopy(cp)).getDrawingClient()
                    : (DrawingClientImpl) clone(cp);
        }

        public void setDstCopy(SharedConst dst, com.f1j.util.CopyInfo cp) {
            SheetImpl.this.setDstCopy(((DrawingClientImpl) dst).getSheetImpl(), cp);
        }

        public Mutable newInstance(com.f1j.util.CopyInfo cp) {
            return ((SheetImpl) SheetImpl.this.newInstance(CopyInfo.getCopyInfo(cp,
                            (DrawingImpl) SheetImpl.this.m_drawingFactory.getObjectIfThere()))).getDrawingClient();
        }

        public void copy(Const src, com.f1j.util.CopyInfo cp) {
            super.copy(src, cp);
            // Copying a drawing client directly is only done for undo.
            assert cp.isUndo();
            SheetImpl sheet = ((DrawingClientImpl) src).getSheetImpl();
            m_anchors.directCopy(sheet.m_anchors, cp);
            m_anchorsEx.directCopy(sheet.m_anchorsEx, cp);
            m_shapes.shallowCopy(sheet.m_shapes, cp);
            m_nLastObjID = sheet.m_nLastObjID;
        }

        public void checkAllowNewShapes() throws AccessDeniedException {
            if (!SheetImpl.this.isAllowed(1)) {
                throw new AccessDeniedException(AccessDeniedException.eSheetIsProtected);
            }
        }

        public void checkAllowSelection(ShapeImpl shape, short selectObjectType) throws AccessDeniedException {
            boolean allowSelect = false;
            switch (selectObjectType) {
            // Any selection type other than 0 and 5 is denied.
            default:
                assert false;
                break;
            case 0:
                ClientDataImpl cd = (ClientDataImpl) shape.m_cd;
                allowSelect = true;

                // An always-locked shape is never selectable, whatever the protection state.
                if (cd.m_bAlwaysLocked) {
                    allowSelect = false;

                } else if (!SheetImpl.this.isAllowed(1) && cd.m_bLocked) {
                    allowSelect = false;
                }
                break;

            case 5:
                // Text selection needs a client textbox; without one it is denied.
                if (shape.hasClientTextbox()) {
                    ClientTextboxImpl textbox = (ClientTextboxImpl) shape.m_ct;

                    allowSelect = true;
                    if (!SheetImpl.this.isAllowed(1) && textbox.m_bLocked) {
                        allowSelect = false;
                    }

                } else {
                    allowSelect = false;
                }
                break;
            }
            if (!allowSelect) {
                throw new AccessDeniedException(AccessDeniedException.eSheetIsProtected);
            }
        }

        public void checkAllowChanges(ShapeImpl shape) throws AccessDeniedException {
            ClientDataImpl cd = (ClientDataImpl) shape.m_cd;
            if (!SheetImpl.this.isAllowed(1) && cd.m_bLocked) {
                throw new AccessDeniedException(AccessDeniedException.eSheetIsProtected);
            }
        }

        public com.f1j.drawing.DrawingImpl createDrawing(DrawingGroupImpl dg) {
            return new DrawingImpl(this, dg);
        }

        public com.f1j.drawing.DrawingImpl createDrawing(DrawingGroupImpl dg, int nObjectSizeBytes, Reader reader) {
            return new DrawingImpl(this, dg, nObjectSizeBytes, reader);
        }

        public ClientAnchor getClientAnchor(long x1, long y1, long x2, long y2) {
            assert x1 <= x2;
            assert y1 <= y2;
            ClientAnchorImpl anchor = new ClientAnchorImpl();
            emusToRange(anchor, x1, y1, x2, y2);
            return anchor;
        }

        public ClientAnchor getClientAnchor(ClientAnchor anchor, com.f1j.drawing.ShapeAnchor shapeAnchor) {
            // A null anchor produces a new one; otherwise the given anchor is filled in and
            // returned.
            if (anchor == null) {
                return new ClientAnchorImpl((ShapeAnchorImpl) shapeAnchor, SheetImpl.this);
            }
            ((ClientAnchorImpl) anchor).copy((ShapeAnchorImpl) shapeAnchor, SheetImpl.this);
            return anchor;
        }

        public com.f1j.drawing.ShapeAnchor getShapeAnchor(ClientAnchor clientAnchor) {
            return new ShapeAnchorImpl((ClientAnchorImpl) clientAnchor, SheetImpl.this);
        }

        public void getRectPixels(ClientAnchor anchor, LRect rc) {
            ClientAnchorImpl ca = (ClientAnchorImpl) anchor;
            rc.top = m_rowInfo.getLPosPixels(ca.getRow1(), ca.m_nR1);
            rc.bottom = m_rowInfo.getLPosPixels(ca.getRow2(), ca.m_nR2);
            rc.left = m_colInfo.getLPosPixels(ca.getCol1(), ca.m_nC1);
            rc.right = m_colInfo.getLPosPixels(ca.getCol2(), ca.m_nC2);
        }

        public void getRectEMUs(ClientAnchor anchor, LRect rc) {
            ClientAnchorImpl ca = (ClientAnchorImpl) anchor;
            // Twips are converted to EMUs by multiplying by 635, since one inch is 1440 twips and
            // 914400 EMUs; a one-inch edge of 1440 twips becomes 914400 EMUs.
            rc.top = m_rowInfo.getLPosTwips(ca.getRow1(), ca.m_nR1) * 635L;
            rc.bottom = m_rowInfo.getLPosTwips(ca.getRow2(), ca.m_nR2) * 635L;
            rc.left = m_colInfo.getLPosTwips(ca.getCol1(), ca.m_nC1) * 635L;
            rc.right = m_colInfo.getLPosTwips(ca.getCol2(), ca.m_nC2) * 635L;
        }

        public void getSizePixels(ClientAnchor anchor, LSize sz) {
            // The sheet's scratch rectangle is used, so any size getter or setter on this sheet
            // overwrites its content.
            getRectPixels(anchor, m_tmpLRect);
            sz.cx = m_tmpLRect.getWidth();
            sz.cy = m_tmpLRect.getHeight();
        }

        public void getSizeEMUs(ClientAnchor anchor, LSize sz) {
            getRectEMUs(anchor, m_tmpLRect);
            sz.cx = m_tmpLRect.getWidth();
            sz.cy = m_tmpLRect.getHeight();
        }

        public void setRectPixels(ClientAnchor anchor, LRect rc) {
            ClientAnchorImpl ca = (ClientAnchorImpl) anchor;
            pixelsToRange(ca, rc.left, rc.top, rc.right, rc.bottom);
        }

        public void setRectEMUs(ClientAnchor anchor, LRect rc) {
            ClientAnchorImpl ca = (ClientAnchorImpl) anchor;
            emusToRange(ca, rc.left, rc.top, rc.right, rc.bottom);
        }

        public void setSizePixels(ClientAnchor anchor, long lWidth, long lHeight) {
            getRectPixels(anchor, m_tmpLRect);
            // The top-left corner stays fixed; only width and height change.
            m_tmpLRect.right = m_tmpLRect.left + lWidth;
            m_tmpLRect.bottom = m_tmpLRect.top + lHeight;
            setRectPixels(anchor, m_tmpLRect);
        }

        public void setSizeEMUs(ClientAnchor anchor, long lWidth, long lHeight) {
            getRectEMUs(anchor, m_tmpLRect);
            m_tmpLRect.right = m_tmpLRect.left + lWidth;
            m_tmpLRect.bottom = m_tmpLRect.top + lHeight;
            setRectEMUs(anchor, m_tmpLRect);
        }

        public void initNewShape(ShapeImpl shape) {
            ClientDataImpl cd = (ClientDataImpl) shape.m_cd;
            if (cd == null) {
                shape.m_cd = cd = new ClientDataImpl(shape);
            }
            // Each new shape gets an ID one above the highest seen on this sheet, so an ID freed
            // by a deleted shape is not handed out again here.
            cd.m_nID = ++m_nLastObjID;
        }

        public void onAddShape(ShapeImpl shape) {
            // Only shapes belonging to this sheet's drawing are tracked; shapes of any other
            // drawing leave the registry and the anchor index unchanged.
            if (shape.m_dg == SheetImpl.this.m_drawingFactory.getObjectIfThere()) {
                ClientDataImpl cd = (ClientDataImpl) shape.m_cd;

                assert cd.m_nID >= 0;
                // Shapes are stored at the slot equal to their ID, so the array is grown to hold
                // that slot.
                m_shapes.growSize(cd.m_nID + 1);
                m_shapes.setObject(cd.m_nID, shape);

                // Shapes added with an ID already set can exceed the last handed-out ID; raising
                // it keeps later IDs from colliding with them.
                if (cd.m_nID > m_nLastObjID) {
                    m_nLastObjID = cd.m_nID;
                }
                // Only top-level shapes go into the anchor index; shapes inside a group are left
                // out.
                if (shape.isTopLevel()) {
                    m_anchors.insert(cd.getAnchor());
                }
            }
        }

        public void onDeleteShape(ShapeImpl shape) {
            if (shape.m_dg == SheetImpl.this.m_drawingFactory.getObjectIfThere()) {
                ClientDataImpl cd = (ClientDataImpl) shape.m_cd;

                assert cd.m_nID >= 0;
                // The slot is only cleared, never removed, so the slots of the other shapes still
                // match their IDs.
                m_shapes.setObject(cd.m_nID, null);
                if (shape.isTopLevel()) {
                    m_anchors.delete(cd.getAnchor());
                }
            }
        }

        public void onGroupShape(ShapeImpl shape) {
            if (shape.m_dg == SheetImpl.this.m_drawingFactory.getObjectIfThere()) {
                ClientDataImpl cd = (ClientDataImpl) shape.m_cd;

                assert cd.m_nID >= 0;
                // A shape that becomes part of a group leaves the anchor index; ungrouping puts it
                // back.
                m_anchors.delete(cd.getAnchor());
            }
        }

        /**
         * The anchor is removed before the shape is moved and reinserted once it is placed, so the
         * index always holds the shape under its current anchor. Client data can still be null
         * here, and then nothing is indexed.
         */
        public void onPlacingShape(ShapeImpl shape) {
            if (shape.isTopLevel() && shape.m_dg == SheetImpl.this.m_drawingFactory.getObjectIfThere()) {
                ClientDataImpl cd = (ClientDataImpl) shape.m_cd;

                if (cd != null) {
                    assert cd.m_nID >= 0;
                    m_anchors.delete(cd.getAnchor());
                }
            }
        }

        public void onPlacedShape(ShapeImpl shape) {
            if (shape.isTopLevel() && shape.m_dg == SheetImpl.this.m_drawingFactory.getObjectIfThere()) {
                ClientDataImpl cd = (ClientDataImpl) shape.m_cd;

                if (cd != null) {
                    assert cd.m_nID >= 0;
                    m_anchors.insert(cd.getAnchor());
                }
            }
        }

        public void onUngroupShape(ShapeImpl shape) {
            if (shape.m_dg == SheetImpl.this.m_drawingFactory.getObjectIfThere()) {
                ClientDataImpl cd = (ClientDataImpl) shape.m_cd;

                assert cd.m_nID >= 0;
                m_anchors.insert(cd.getAnchor());
            }
        }

        public void setModified() {
            SheetImpl.this.setModified();
        }

        public ClientTextbox createClientTextbox() {
            ClientTextboxImpl textbox = new ClientTextboxImpl();
            textbox.setDefaultFont(m_book);
            return textbox;
        }

        public FormatImpl createShapeFormat(DrawingGroupImpl dg) {
            return new ShapeFormatImpl(SheetImpl.this, dg);
        }

        public com.f1j.util.CopyInfo getCopyInfo(DrawingClient client) {
            assert client instanceof DrawingClientImpl;
            return Helpers.getCopyInfoForDrawing(getSheetImpl(), ((DrawingClientImpl) client).getSheetImpl());
        }

        public int getXDPI() {
            return SheetImpl.this.m_xpi;
        }

        public int getYDPI() {
            return SheetImpl.this.m_ypi;
        }
    }

    /**
     * Shared handle for the whole sheet; copying it copies the sheet itself.
     */
    public class CacheSheet extends SharedIndexObj {
        private CacheSheet() {
        }

        private CacheSheet(CacheSheet src, com.f1j.util.CopyInfo cp) {
            super(src, cp);
        }

        public final SheetImpl getSheet() {
            return SheetImpl.this;
        }

        public Mutable sharedNewInstance(com.f1j.util.CopyInfo cp) {
            // The new handle is created as an inner object of the new sheet instance.
            return ((SheetImpl) getSheet().newInstance(cp)).new CacheSheet(this, cp);
        }

        public void sharedCopy(Const Src, com.f1j.util.CopyInfo cp) {
            CacheSheet src = (CacheSheet) Src;
            // A generic copy info is wrapped so that it can record this sheet as the copy of the
            // source sheet.
            CopyInfo ci = (cp instanceof CopyInfo) ? (CopyInfo) cp : new CopyInfo(cp);

            ci.init(getSheet(), src.getSheet());
            getSheet().copy(((CacheSheet) Src).getSheet(), ci);
        }

        public int compare(Const Val) {
            // Only the same object compares equal; any other value gives 1 and never a negative
            // result.
            return (Val == this) ? 0 : 1;
        }
    }

    public static class Array extends com.f1j.util.Array {
        public Array() {
            super(SheetImpl.class, new CustomStrategy());
        }

        public Mutable newInstance(com.f1j.util.CopyInfo cp) {
            return new Array();
        }

        /** return the sheet at position idx. */
        public SheetImpl get(int idx) {
            return m_sheets[idx];
        }

        /**
         * Moves the sheet at position idx to position newIndexes[idx], so {1, 0, 2} swaps the
         * first two sheets. The indexes must form a permutation of the positions and must not
         * leave every sheet in place.
         */
        void arrangeSheets(final int [] newIndexes) {
            assert (new Debug.AssertBlock() {
                        protected void run() {
                            assert newIndexes.length == Array.this.getSize();
                            boolean distinct = false;
                            boolean [] foundIndexes = new boolean [newIndexes.length];
                            for (int idx = 0; idx < newIndexes.length; ++idx) {
                                // Masking with 0x7FFFFFFF clears the top bit, so 0x80000002 is
                                // read as position 2.
                                int newIndex = newIndexes[idx] & 0x7FFFFFFF; // ignore the top bit
                                if (newIndex != idx) {
                                    distinct = true;
                                }
                                assert !foundIndexes[newIndex];
                                foundIndexes[newIndex] = true;
                            }
                            assert distinct;
                        }
                    }).result();

            // Sheets are gathered in a separate array because moving them in place would overwrite
            // sheets that have not been moved yet.
            final SheetImpl[] newSheets = new SheetImpl[m_sheets.length];
            for (int idx = 0; idx < newIndexes.length; ++idx) {
                int newIndex = newIndexes[idx] & 0x7FFFFFFF; // ignore the top bit
                newSheets[newIndex] = m_sheets[idx];
            }
            System.arraycopy(newSheets, 0, m_sheets, 0, m_sheets.length);
        }

        protected void setObjects(Object[] objs) {
            super.setObjects(objs);
            m_sheets = (SheetImpl[]) objs;
        }

        private SheetImpl[] m_sheets;


        public static class CustomStrategy extends Shared.ArrayStrategy {
            public void deepNewInstance(Object[] srcobjs, Object[] dstobjs, int nSrcBase, ObjectArray src, int nDstBase, com.f1j.util.CopyInfo cp) {
                assert nSrcBase == nDstBase;
                final SheetImpl[] objs1 = (SheetImpl[]) srcobjs;
                final SheetImpl[] objs2 = (SheetImpl[]) dstobjs;
                // For undo every sheet gets a new instance. Otherwise an existing destination
                // sheet of the same class is reused and mapped to its source, and any other slot
                // gets a new instance.
                if (cp != null && cp.isUndo()) {
                    for (int idx = 0; idx < nSrcBase; ++idx) {
                        dstobjs[idx] = com.f1j.util.Helpers.newInstance(objs1[idx], cp);
                    }
                } else {
                    for (int idx = 0; idx < nSrcBase; ++idx) {
                        SheetImpl obj1 = objs1[idx];
                        if (obj1 == null) {
                            objs2[idx] = null;
                        } else {
                            SheetImpl obj2 = objs2[idx];
                            // Sheets already mapped to their destination are skipped.
                            if (obj2 != obj1.getDstCopy(cp)) {
                                if (obj2 != null && obj2.getClass() == obj1.getClass()) {
                                    obj1.setDstCopy(obj2, cp, false);
                                    obj2.precopy(obj1, cp);
                                } else {
                                    obj2 = (SheetImpl) obj1.newInstance(cp);
                                    objs2[idx] = obj2;
                                }
                                // The sheet's own index is kept equal to its position in the
                                // array.
                                obj2.m_nSheet = idx;
                            }
                        }
                    }
                }
            }
        }
    }

    SheetViewInfo createSheetViewInfo(BookViewInfo bvi) {
        SheetViewInfo svi = new SheetViewInfo(this, bvi);
        // A new view info starts as a copy of the headless settings.
        svi.copy(getHeadlessSheetViewInfo());
        return m_sheetViewInfos.add(svi);
    }

    void destroySheetViewInfo(BookViewInfo bvi) {
        m_sheetViewInfos.remove(m_sheetViewInfos.get(bvi.getViewIndex()));
    }

    SheetViewInfo getSheetViewInfo(BookViewInfo bvi) {
        return m_sheetViewInfos.get(bvi.getViewIndex());
    }

    /**
     * Falls back to the headless view info when the view has none.
     */
    SheetViewInfo safeGetSheetViewInfo(BookViewInfo bvi) {
        SheetViewInfo svi = m_sheetViewInfos.get(bvi.getViewIndex());
        if (svi == null) {
            svi = getHeadlessSheetViewInfo();
        }
        return svi;
    }


    private final class SheetViewInfoCollection extends Obj {
        private SheetViewInfoCollection() {
            // Field initializers run before this body, so the array exists when the headless view
            // info is stored at slot 0.
            add(new SheetViewInfo(SheetImpl.this, m_book.m_headlessBookViewInfo));
        }

        private SheetImpl getSheet() {
            return SheetImpl.this;
        }

        public Mutable newInstance(com.f1j.util.CopyInfo cp) {
            // The new collection belongs to the destination sheet, so that sheet must already be
            // recorded as the copy.
            return ((SheetImpl) SheetImpl.this.getDstCopy(cp)).new SheetViewInfoCollection();
        }

        public void copy(Const src, com.f1j.util.CopyInfo cp) {
            SheetViewInfoCollection c1 = (SheetViewInfoCollection) src;
            // For undo every slot is copied. Otherwise slot 0, the headless view, is always
            // copied, and the other slots are cloned only when both sheets share a book.
            if (cp.isUndo()) {
                m_sheetViewInfos.copy(c1.m_sheetViewInfos, cp);
            } else {
                get(0).copy(c1.get(0), cp);
                if (c1.getSheet().m_book == m_book) {
                    for (int idx = 1; idx < c1.getSize(); ++idx) {
                        SheetViewInfo obj1 = c1.get(idx);
                        m_sheetViewInfos.growAndSetObject(idx, (obj1 == null) ? null : obj1.clone(cp));
                    }
                    // Slots beyond the source's size are cleared so no stale view info remains.
                    for (int idx = c1.getSize(); idx < getSize(); ++idx) {
                        m_sheetViewInfos.setObject(idx, null);
                    }
                } else {
                    // View indexes from another book do not apply here, so view infos are built
                    // for this book's own views. A missing view leaves its slot null so later
                    // slots keep their positions.
                    for (int idx = 1; idx < m_book.getBookViewInfoCount(); ++idx) {
                        BookViewInfo bvi = m_book.getBookViewInfo(idx);
                        if (bvi == null) {
                            m_sheetViewInfos.growAndSetObject(idx, null);
                        } else {
                            createSheetViewInfo(bvi);
                        }
                    }
                }
            }
        }

        private SheetViewInfo add(SheetViewInfo svi) {
            // The slot index is the view index of the owning book view.
            m_sheetViewInfos.growAndSetObject(svi.getBookViewInfo().getViewIndex(), svi);
            return svi;
        }

        private void remove(SheetViewInfo svi) {
            m_sheetViewInfos.setObject(svi.getBookViewInfo().getViewIndex(), null);
        }

        private SheetViewInfo get(int idx) {
            return (SheetViewInfo) m_sheetViewInfos.getObject(idx);
        }

        private SheetViewInfo getHeadless() {
            return get(0);
        }

        private int getSize() {
            return m_sheetViewInfos.getSize();
        }

        private final com.f1j.util.Array m_sheetViewInfos = new com.f1j.util.Array<>(SheetViewInfo.class);
    }

    void setF1WindowInfo(boolean bEnableProtection, Reader reader) {
        assert Reader.Auditor.verify(reader, SheetImpl.class);
        m_bEnableProtection = bEnableProtection;
    }

    // drawing clipboard copy,cut&paste
    void initForDrawingClipboardCutCopy(SheetImpl dst, com.f1j.util.CopyInfo cp) {
        // The destination is mapped to this sheet in the copy info before the drawing copy info is
        // set up from both drawings.
        dst.setDstCopy(this, cp);
        com.f1j.drawing.Helpers.initCopyInfo(cp, dst.getDrawingImpl(), getDrawingImpl());
        m_rowInfo.copySizesForDrawingClipboard((dst.m_rowInfo));
        m_colInfo.copySizesForDrawingClipboard((dst.m_colInfo));
    }

    /**
     * Only RWSheetImpl instances can be passed in.
     */
    static SheetImpl fromRWSheet(RWSheet rwSheet) {
        return ((RWSheetImpl) rwSheet).getSheet();
    }

    private final class RWSheetImpl extends RWBase implements RWSheet {
        private RWSheetImpl(RWBase src) {
            super(src);
        }

        private SheetImpl getSheet() {
            return SheetImpl.this;
        }

        public Group getGroup() {
            return SheetImpl.this.m_book.getGroup();
        }

        public void setName(String name) {
            SheetImpl.this.setName(name, false, false);
        }

        public void setHiddenState(short nHiddenState) {
            SheetImpl.this.setHiddenState(nHiddenState, m_reader);
        }

        public void setRowArraySize(int rowArraySize) {
            SheetImpl.this.m_rows.setSize(rowArraySize, false);
        }
    }
}
