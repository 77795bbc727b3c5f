package com.f1j.ss.pivot;

import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;

/**
 * Mouser for dragging the button of a field of the row, column, page or data area. Pressing on
 * the button and moving starts a drag whose source is this mouser, which the insert drop targets
 * of the areas accept; dropped outside any target, the field is removed.
 */
class DragFieldMouser extends Mouser implements FieldDragSource
{
    private final short m_eArea;
    private PivotRangeImpl m_pivotRange;
    private PivotField m_field;
    private boolean m_bDragging;

    DragFieldMouser(Controller controller, short eArea)
    {
        super(controller, controller.getDragFieldCursor(), UIEvent.eContextPivotRange);
        m_eArea = eArea;
    }

    public boolean hit()
    {
        SheetImpl sheet = m_controller.getSSController().getSheet();
        // If the sheet does not allow this flag, the mouser never claims the click.
        if (!sheet.isAllowed(8192))
        {
            return false;
        }

        int r = m_helper.getRow();
        int c = m_helper.getCol();
        // Ranges are searched last to first, and the first field button under the cell wins.
        for (int i = sheet.getPivotRangeCount(); i-- > 0; )
        {
            PivotRangeImpl pivotRange = sheet.getPivotRangeImpl(i);
            AreaImpl area = pivotRange.getArea(m_eArea);
            Region labels = area.getFieldLabels();

            for (int z = labels.getAreaCount(); z-- > 0; )
            {
                if (labels.getAreaConst(z).contains(r, c) && z < area.getFieldCount())
                {
                    m_pivotRange = pivotRange;
                    m_field = area.getField(z);
                    return true;
                }
            }
        }

        m_pivotRange = null;
        m_field = null;
        return false;
    }

    public boolean down()
    {
        m_bDragging = false;
        super.down();
        return true;
    }

    /**
     * The first move with the button down starts the drag.
     */
    public boolean move()
    {
        if (!m_bDragging && m_field != null)
        {
            m_bDragging = true;
            getAdapter().beginDrag(this);
        }
        return true;
    }

    /**
     * A field dropped where no target takes it is removed from the pivot range.
     */
    public com.f1j.mvc.DropTarget getDefaultDropTarget()
    {
        return m_controller.getDeleteFieldDropTarget();
    }

    // FieldDragSource

    public PivotRange getPivotRange()
    {
        return m_pivotRange.getAPI();
    }

    public Area getArea()
    {
        return m_field.getArea() == null ? null : m_field.getArea().getAPI();
    }

    public Field getField()
    {
        return m_field.getFieldAPI();
    }
}
