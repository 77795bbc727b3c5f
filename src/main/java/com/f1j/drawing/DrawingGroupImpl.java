package com.f1j.drawing;

import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.drawing.theme.ThemeSource;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.mvc.ModelPvt;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

/**
 * The drawings of one owner, such as a book, and what they share: the image table, the texture
 * cache and the colors last picked. The owner is the group client. It is the model of the views
 * of its drawings.
 */
public class DrawingGroupImpl extends SharedObj implements DrawingGroup, ThemeSource, ModelPvt
{
    /**
     * The copy subset that copies only the drawing group and what it needs.
     */
    public static final Object COPY_SUBSET = new Object();

    /**
     * Number of recent colors kept.
     */
    static final int kMaxMruColors = 8;

    public GroupClient m_client;
    /**
     * The drawings in the order they are written.
     */
    final Array m_drawings = new Array(DrawingImpl.class);
    public ImageTable m_imageTable = new ImageTable();
    public Cache m_cache;
    /**
     * The recent colors, a ring of which m_nMruPos is the next slot to fill.
     */
    public final int[] m_mruColors = new int[kMaxMruColors];
    public int m_nMruColors;
    public int m_nMruPos;

    public DrawingGroupImpl(GroupClient client)
    {
        m_client = client;
        m_cache = Cache.getCache(client.getGroup());
    }

    protected DrawingGroupImpl(DrawingGroupImpl that, CopyInfo copyInfo)
    {
        super(that, copyInfo);
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new DrawingGroupImpl(this, copyInfo);
    }

    @Override
    protected void sharedCopy(Const constPartner, CopyInfo copyInfo)
    {
        DrawingGroupImpl that = (DrawingGroupImpl) constPartner;
        m_client = Helpers.getDstCopy(that.m_client, copyInfo);
        m_cache = that.m_cache;
        m_imageTable = Helpers.clone(that.m_imageTable, copyInfo);
        m_drawings.clear();
        for (int i = 0; i < that.m_drawings.getSize(); i++)
            m_drawings.add(Helpers.getDstCopy((DrawingImpl) that.m_drawings.getObject(i), copyInfo));
        System.arraycopy(that.m_mruColors, 0, m_mruColors, 0, kMaxMruColors);
        m_nMruColors = that.m_nMruColors;
        m_nMruPos = that.m_nMruPos;
    }

    public Group getGroup()
    {
        return m_client.getGroup();
    }

    // ****************************************************************************
    // Locking: the drawing group, as the model of drawing views, locks through its group
    // ****************************************************************************

    public void getLock()
    {
        getGroup().getLock();
    }

    public void releaseLock()
    {
        getGroup().releaseLock();
    }

    public boolean hasLock()
    {
        return getGroup().hasLock();
    }

    public int unwindLock()
    {
        return getGroup().unwindLock();
    }

    public void rewindLock(int nCount)
    {
        getGroup().rewindLock(nCount);
    }

    public ThemeImpl getTheme()
    {
        return m_client.getTheme();
    }

    public ColorSchemeImpl getColorScheme()
    {
        return m_client.getColorScheme();
    }

    public PaletteImpl getPalette()
    {
        return m_client.getPalette();
    }

    /**
     * A copy info for clones that share nothing with another copy.
     */
    public CopyInfo getNullCopyInfo()
    {
        return new CopyInfo();
    }

    // ****************************************************************************
    // Drawings
    // ****************************************************************************

    public void addDrawing(DrawingImpl drawing)
    {
        if (m_drawings.find(drawing) < 0)
            m_drawings.add(drawing);
    }

    /**
     * Adds a drawing as it is read; nInstance is its instance number in the file.
     */
    public void addDrawing(DrawingImpl drawing, int nInstance, EscherReader reader)
    {
        addDrawing(drawing);
    }

    public void removeDrawing(DrawingImpl drawing)
    {
        m_drawings.remove(drawing);
    }

    public int getDrawingCount()
    {
        return m_drawings.getSize();
    }

    public DrawingImpl getDrawing(int index)
    {
        return (DrawingImpl) m_drawings.getObject(index);
    }

    /**
     * A group whose drawings are all transient is not written.
     */
    public boolean isTransient()
    {
        for (int i = 0; i < getDrawingCount(); i++)
            if (!getDrawing(i).isTransient())
                return false;
        return true;
    }

    /**
     * Counts the references of the images from the shapes of the drawings that are written, and
     * drops the images nothing refers to.
     */
    public void prepareForWrite()
    {
        m_imageTable.clearRefCounts();
        for (int i = 0; i < getDrawingCount(); i++)
        {
            DrawingImpl drawing = getDrawing(i);
            if (!drawing.isTransient() && drawing.getPatriarchGroupShape() != null)
                setRefCounts(drawing.getPatriarchGroupShape());
        }
        m_imageTable.compact();
    }

    private void setRefCounts(GroupShapeImpl group)
    {
        for (int i = 0; i < group.getShapeCount(); i++)
        {
            ShapeImpl shape = group.getShapeImpl(i);
            shape.setRefCounts(this);
            if (shape.isGroup())
                setRefCounts((GroupShapeImpl) shape);
        }
    }

    // ****************************************************************************
    // Recent colors
    // ****************************************************************************

    /**
     * Puts a color at the front of the recent colors, unless it is there already.
     */
    public void addMruColor(int nColor)
    {
        for (int i = 0; i < m_nMruColors; i++)
            if (m_mruColors[i] == nColor)
                return;
        m_mruColors[m_nMruPos] = nColor;
        m_nMruPos = (m_nMruPos + 1) % kMaxMruColors;
        if (m_nMruColors < kMaxMruColors)
            m_nMruColors++;
    }

    /**
     * Returns a recent color, 0 being the last one added.
     */
    public int getMruColor(int index)
    {
        return m_mruColors[(m_nMruPos - 1 - index + 2 * kMaxMruColors) % kMaxMruColors];
    }
}
