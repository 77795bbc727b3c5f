/*
 * AnchorIndex is an RTree of anchors placed on cells, rows, columns or areas of a sheet. Inclusive
 * row and column ranges are turned into long coordinates where left and top are the first index
 * and right and bottom are one past the last, then passed to the RTree's findItem and getIterator.
 * getAnchorsLinkedList threads the hits into a chain through each anchor's next-hit link. The
 * checkAnchors methods walk that chain and let each anchor inside a given range veto a copy,
 * delete, move or resize by throwing DataConflictException.
 */
package com.f1j.ss;

import com.f1j.impl.paint.LRect;
import com.f1j.impl.paint.RTree;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

public class AnchorIndex extends RTree
{
    LRect m_tmpRc = new LRect();

    /**
     * Creates an empty AnchorIndex. Information about a row, a column or an area
     * of cells can be stored in the index.
     */
    public AnchorIndex()
    {
    }

    protected AnchorIndex(AnchorIndex anchorIndex, CopyInfo copyInfo)
    {
        super(anchorIndex, copyInfo);
    }

    @Override
    public Mutable newInstance(CopyInfo ci)
    {
        // Copying goes through the protected constructor, which hands the source index and
        // CopyInfo to the RTree copy constructor.
        return new AnchorIndex(this, ci);
    }

    @Override
    public void copy(Const cnst, CopyInfo cpi)
    {
        super.copy(cnst, cpi);
    }

    @Override
    protected RTree.Item getClone(RTree.Item itemsrc, CopyInfo cpi)
    {
        // Every stored item is cast to Anchor, so a non-Anchor item here throws
        // ClassCastException. Each anchor supplies its own clone for the given CopyInfo.
        return ((Anchor) itemsrc).getClonedAnchor(cpi);
    }

    public static final long makeLeft(int c)
    {
        return c;
    }

    public static final long makeTop(int r)
    {
        return r;
    }

    public static final long makeRight(int c)
    {
        // The right edge is exclusive, so column 3 maps to left 3 and right 4, a box one column
        // wide. Adding 1L in long arithmetic keeps Integer.MAX_VALUE from wrapping to a negative
        // value.
        return c + 1L;
    }

    public static final long makeBottom(int r)
    {
        return r + 1L;
    }

    public static final int makeRow1(long key)
    {
        return (int) key;
    }

    public static final int makeCol1(long key)
    {
        return (int) key;
    }

    // Warning: these may return -1 if key was created with r1,c1 with value 0.
    public static final int makeRow2(long key)
    {
        // This undoes makeBottom, so a stored bottom of 5 gives back row 4.
        return (int) (key - 1);
    }

    public static final int makeCol2(long key)
    {
        return (int) (key - 1);
    }

    // Wrappers around RTree.findItem(), that change the format of the area
    // specification.

    public RTree.Item findItem(TCell c, Item.EType type)
    {
        // A cell at row 2, column 5 becomes left 5, top 2, right 6, bottom 3.
        long l = makeLeft(c.m_nCol);
        long t = makeTop(c.m_nRow);
        long r = makeRight(c.m_nCol);
        long b = makeBottom(c.m_nRow);
        return findItem(l, t, r, b, type);
    }

    public RTree.Item findItem(int row, int col, Item.EType type)
    {
        long l = makeLeft(col);
        long t = makeTop(row);
        long r = makeRight(col);
        long b = makeBottom(row);
        return findItem(l, t, r, b, type);
    }

    public RTree.Item findItem(TAreaConst area, Item.EType type)
    {
        long l = makeLeft(area.getCol1());
        long t = makeTop(area.getRow1());
        // The area's second column and row are inclusive, and makeRight and makeBottom add one to
        // each.
        long r = makeRight(area.getCol2());
        long b = makeBottom(area.getRow2());
        return findItem(l, t, r, b, type);
    }

    public RTree.Item findItem(int row1, int col1, int row2, int col2,
                    Item.EType type)
    {
        long l = makeLeft(col1);
        long t = makeTop(row1);
        long r = makeRight(col2);
        long b = makeBottom(row2);
        return findItem(l, t, r, b, type);
    }

    public Iterator getIterator(Item.EType type, TAreaConst area)
    {
        long l = makeLeft(area.getCol1());
        long t = makeTop(area.getRow1());
        long r = makeRight(area.getCol2());
        long b = makeBottom(area.getRow2());
        return getIterator(type, l, t, r, b);
    }

    // Return items that intersect BOTH area1 AND area2.
    public Iterator getIterator(Item.EType type, TAreaConst area1,
                                      TAreaConst area2)
    {
        long l1 = makeLeft(area1.getCol1());
        long t1 = makeTop(area1.getRow1());
        long r1 = makeRight(area1.getCol2());
        long b1 = makeBottom(area1.getRow2());
        long l2 = makeLeft(area2.getCol1());
        long t2 = makeTop(area2.getRow1());
        long r2 = makeRight(area2.getCol2());
        long b2 = makeBottom(area2.getRow2());
        // Both rectangles are built with the same conversion before being handed to the RTree, so
        // the two areas are treated alike.
        return getIterator(type, l1, t1, r1, b1, l2, t2, r2, b2);
    }

    public Iterator getIterator(Item.EType type, int row1, int col1,
                                      int row2, int col2)
    {
        long l = makeLeft(col1);
        long t = makeTop(row1);
        long r = makeRight(col2);
        long b = makeBottom(row2);
        return getIterator(type, l, t, r, b);
    }

    public Iterator getIterator(Item.EType type, int row1a, int col1a,
                                      int row2a, int col2a, int row1b, int col1b,
                                      int row2b, int col2b)
    {
        long l1 = makeLeft(col1a);
        long t1 = makeTop(row1a);
        long r1 = makeRight(col2a);
        long b1 = makeBottom(row2a);
        long l2 = makeLeft(col1b);
        long t2 = makeTop(row1b);
        long r2 = makeRight(col2b);
        long b2 = makeBottom(row2b);
        return getIterator(type, l1, t1, r1, b1, l2, t2, r2, b2);
    }

    Anchor getAnchorsLinkedList(int row1, int col1, int row2, int col2,
                                        int itemType1, int itemType2, int itemType3,
                                        int itemType4)
    {
        // Each hit whose type code is one of the four is prepended. The returned chain therefore
        // runs in reverse iteration order, and it is null when nothing matched.
        Anchor beginANx = null;
        // The type argument is null here. Selection by type happens in the loop, by comparing each
        // anchor's numeric type code with the four given codes.
        Iterator it = getIterator(null, row1, col1, row2, col2);
        try
        {
            while (it.next())
            {
                Anchor anch = (Anchor) it.get();
                int itemType = anch.getType().getValue();
                if (itemType != itemType1 && itemType != itemType2 && itemType != itemType3
                        && itemType != itemType4)
                    continue;
                // The link is stored in the anchor itself. A later call that finds the same anchor
                // therefore relinks it, which can change a chain built earlier.
                anch.setNextHit(beginANx);
                beginANx = anch;
            }
        } 
        finally
        {
            // Releasing in finally returns the iterator even when a cast or setNextHit throws
            // partway through the loop.
            it.release();
        }
        return beginANx;
    }
    
    Anchor getAnchorsLinkedList(int row1, int col1, int row2, int col2)
    {
        return getAnchorsLinkedList(null,row1, col1, row2,  col2);
    }

    public Anchor getAnchorsLinkedList(Item.EType anchtype,TAreaConst area)
    {
        return getAnchorsLinkedList(anchtype, area.getRow1(), area.getCol1(), 
                area.getRow2(), area.getCol2());
    }

    public Anchor getAnchorsLinkedList(Item.EType anchtype,int row1, int col1, int row2, int col2)
    {
        // Here the RTree filters by anchtype, so every hit is prepended. The chain comes back in
        // reverse iteration order, or as null when there are no hits.
        Anchor beginANx = null;
        Iterator it = getIterator(anchtype, row1, col1, row2, col2);
        try
        {
            while (it.next())
            {
                Anchor anch = (Anchor) it.get();
                anch.setNextHit(beginANx);
                beginANx = anch;
            }
        } 
        finally
        {
            it.release();
        }
        return beginANx;
    }

    public static final void clearAnchorHits(Anchor anch)
    {
        if (anch != null)
        {
            // A null head is ignored. Otherwise clearing is left to the anchor, starting from the
            // head of the chain.
            anch.clearHits();
        }
    }

    void checkAnchorsCopy(Anchor anchors, Anchor.Params p, int row1, int col1,
                                  int row2, int col2) throws DataConflictException
    {
        // Only anchors for which isContainedBy accepts the range are checked. The first
        // DataConflictException ends the walk, and the anchors after it in the chain go unchecked.
        for (Anchor a = anchors; a != null; a = a.getNextHit())
        {
            if (a.isContainedBy(row1, col1, row2, col2))
            {
                a.checkCopy(p);
            }
        }
    }

    void checkAnchorsDie(Anchor anchors, Anchor.Params p, int row1, int col1,
                                 int row2, int col2) throws DataConflictException
    {
        for (Anchor a = anchors; a != null; a = a.getNextHit())
        {
            if (a.isContainedBy(row1, col1, row2, col2))
            {
                // The same walk as the copy check, with each anchor in range asked to checkDie.
                a.checkDie(p);
            }
        }
    }

    void checkAnchorsMove(Anchor anchors, Anchor.Params p, int row1, int col1,
                                  int row2, int col2) throws DataConflictException
    {
        for (Anchor a = anchors; a != null; a = a.getNextHit())
        {
            if (a.isContainedBy(row1, col1, row2, col2))
            {
                // The same walk again, with each anchor in range asked to checkMove.
                a.checkMove(p);
            }
        }
    }

    void checkAnchorsSize(Anchor anchors, Anchor.Params p, int row1, int col1,
                                  int row2, int col2) throws DataConflictException
    {
        // The size check runs only when params are present, their type is 1, and the operation is
        // neither a delete nor an insert. In every other case the method returns without visiting
        // any anchor.
        if ((p == null) || (p.getType() != 1) || p.isDeleting()
                        || p.isInserting())
        {
            return;
        }
        for (Anchor a = anchors; a != null; a = a.getNextHit())
        {
            if (a.isContainedBy(row1, col1, row2, col2))
            {
                a.checkSize(p);
            }
        }
    }

    static public interface Item extends RTree.Item
    {
        /**
         * Items in this index expose their covered range directly as a TArea.
         */
        TArea getRangeDirect();
    }
}
