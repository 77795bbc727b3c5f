package com.f1j.drawing;

import com.f1j.util.AccessDeniedException;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

/**
 * The selected shapes of a drawing, held by the client's selection. The focus is the shape last
 * selected; the selection type says what of the shapes is selected, 0 being the shapes themselves.
 */
public class Selection extends SharedObj
{
    private ClientSelection m_client;
    DrawingImpl m_dg;
    /**
     * The selected shapes in the order they were selected.
     */
    final Array m_selections = new Array(ShapeImpl.class);
    ShapeImpl m_spFocus;
    short m_eSelectionType;
    /**
     * Set when the selection changed and the views must show it again.
     */
    boolean m_bNeedsUpdate;

    public Selection(ClientSelection client)
    {
        m_client = client;
        m_dg = client.getDrawing();
    }

    protected Selection(Selection that, CopyInfo copyInfo)
    {
        super(that, copyInfo);
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new Selection(this, copyInfo);
    }

    @Override
    protected void sharedCopy(Const constPartner, CopyInfo copyInfo)
    {
        Selection that = (Selection) constPartner;
        m_client = Helpers.getDstCopy(that.m_client, copyInfo);
        m_dg = Helpers.getDstCopy(that.m_dg, copyInfo);
        m_selections.clear();
        for (int i = 0; i < that.m_selections.getSize(); i++)
            m_selections.add(Helpers.getDstCopy((ShapeImpl) that.m_selections.getObject(i), copyInfo));
        m_spFocus = Helpers.getDstCopy(that.m_spFocus, copyInfo);
        m_eSelectionType = that.m_eSelectionType;
        m_bNeedsUpdate = true;
    }

    public DrawingImpl getDrawing()
    {
        return m_dg;
    }

    public int getSelectionCount()
    {
        return m_selections.getSize();
    }

    public ShapeImpl getSelection(int index)
    {
        return (ShapeImpl) m_selections.getObject(index);
    }

    public ShapeImpl getFocus()
    {
        return m_spFocus;
    }

    public short getSelectionType()
    {
        return m_eSelectionType;
    }

    public boolean isSelected(ShapeImpl shape)
    {
        return m_selections.find(shape) >= 0;
    }

    /**
     * Makes the shape the only selected one, and the focus. A shape the client does not let be
     * selected is refused.
     */
    public void setSelection(ShapeImpl shape, short eSelectionType) throws AccessDeniedException
    {
        m_dg.getClient().checkAllowSelection(shape, eSelectionType);
        m_selections.clear();
        m_selections.add(shape);
        m_spFocus = shape;
        m_eSelectionType = eSelectionType;
        changed();
    }

    /**
     * Adds the shape to the selection and makes it the focus. A shape the client does not let be
     * selected is refused.
     */
    public void addSelection(ShapeImpl shape, short eSelectionType) throws AccessDeniedException
    {
        m_dg.getClient().checkAllowSelection(shape, eSelectionType);
        if (!isSelected(shape))
            m_selections.add(shape);
        m_spFocus = shape;
        m_eSelectionType = eSelectionType;
        changed();
    }

    /**
     * Makes the shape, which must be selected, the focus. A shape the client does not let be
     * selected is refused.
     */
    public void setFocus(ShapeImpl shape, short eSelectionType) throws AccessDeniedException
    {
        m_dg.getClient().checkAllowSelection(shape, eSelectionType);
        if (!isSelected(shape))
            m_selections.add(shape);
        m_spFocus = shape;
        m_eSelectionType = eSelectionType;
        changed();
    }

    /**
     * Adds the shape of the view to the selection, or removes it when it is selected already.
     */
    public void toggleSelection(ShapeView shapeView, short eSelectionType) throws AccessDeniedException
    {
        ShapeImpl shape = shapeView.getShape();
        if (isSelected(shape))
            removeSelection(shape, true);
        else
            addSelection(shape, eSelectionType);
    }

    /**
     * Removes the shape from the selection. The focus moves to the shape selected last; with
     * notify the client is told.
     */
    public void removeSelection(ShapeImpl shape, boolean notify)
    {
        m_selections.remove(shape);
        if (m_spFocus == shape)
            m_spFocus = getSelectionCount() > 0 ? getSelection(getSelectionCount() - 1) : null;
        if (getSelectionCount() == 0)
            m_eSelectionType = 0;
        m_bNeedsUpdate = true;
        if (notify)
            m_client.drawingSelectionChanged();
    }

    /**
     * Selects no shape; returns whether any was selected.
     */
    public boolean clearSelection()
    {
        if (getSelectionCount() == 0)
            return false;
        m_selections.clear();
        m_spFocus = null;
        m_eSelectionType = 0;
        changed();
        return true;
    }

    private void changed()
    {
        m_bNeedsUpdate = true;
        m_client.drawingSelectionChanged();
    }
}
