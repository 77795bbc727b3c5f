package com.f1j.ss.matrix;

import com.f1j.data.DataSet;
import com.f1j.data.query.QueryFieldDragSource;
import com.f1j.mvc.Adapter;
import com.f1j.ss.DropTarget;
import com.f1j.ss.TArea;

/**
 *  Supports dragging an item from dialog (query builder or calculated field dialog)
 * onto the spread sheet.
 */
public class MatrixCellDropTarget extends DropTarget
{
    // drop target state
    private int m_row; // row
    /**
     * Set by calcCellPosition. m_matrixRange is null when the cursor is not over a matrix range.
     */
    private int m_col; // col
    private MatrixRangeImpl m_matrixRange;
        
    // current drop target area
    private final TArea m_range = new TArea();
    
    ///////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////
    
    MatrixCellDropTarget(Controller controller)
    {
        super(controller, controller.getSSController(), (short) 38);
    }
    
    
    /**
     * @return true if a known drag source is over a cell of a matrix range, false otherwise.
     */
    public boolean hit()
    {
        // Short-circuits, so the cell position is only recalculated for a known drag source.
        return hasKnownInterface(controller.getDragSource()) && calcCellPosition();
    }
    
    /**
     * Calculates the cell position and looks up the matrix range at it.
     */
    private boolean calcCellPosition()
    {
        m_row = m_helper.getRow();
        m_col = m_helper.getCol();
        m_matrixRange = m_helper.getSSView().getSheet().getMatrixRange(
            m_row, m_col);
        return m_matrixRange != null;
    }

    /**
     * Calculates the invertable region
     */
    private void calcInvertRegion()
    {
        // The highlighted region is the single cell under the cursor.
        m_range.set(m_row, m_col);
    }

    /**
     * Sets the coordinates of the drop target.
     */
    public void beginFocus(
        com.f1j.mvc.Mouser m)
    {
        super.beginFocus(m);
        // set drop target coords
        calcCellPosition();
        // The result of calcCellPosition is ignored here, so the cell is highlighted even outside
        // a matrix range.
        calcInvertRegion();
        invert();
    }

    /**
     * Draws the drop target as the mouse moves.
     */
    public boolean move()
    {
        super.move();

        // When the cursor is not over a matrix range, the highlight stays on the last cell.
        if (calcCellPosition())
        {
            // The old area is inverted again before m_range moves, so only one cell stays
            // highlighted.
            invert(); // remove current drop target
            calcInvertRegion();
            invert(); // paint new drop target
        }

        // Always true, even outside a matrix range.
        return true;
    }
    
    /**
     * Cleans up the drop target.
     */
    public void endFocus(
        com.f1j.mvc.Mouser m)
    {
        invert(); // remove current drop target
        super.endFocus(m);
    }

    
    /** paint the cursor at the right position */
    public void invert(com.f1j.impl.drawing.paint.DC dc)
    {
        getSSView().invertDropRange(m_helper.getPane(), dc , m_range);
    }

    public void invert()
    {
        getSSView().invertDropRange(m_helper.getPane(), m_range);
    }

    /**
     * @return true if the dragsource has a desired interface.
     * returns false if not. This currently supports a QueryFieldDragSource and
     * CalculatedFieldDragSource.
     */
    private boolean hasKnownInterface(Object obj)
    {
        return obj instanceof QueryFieldDragSource
            || obj instanceof CalculatedFieldDragSource;
    }

    /**
     * handle the drop
     */
    private void handleDrop(DataSet dataSet, String fieldName)
    {
        // fire an event only if the Adapter wants UIEvents
        Adapter adapter = getSSView().getAdapter();
        // Without UI events the drop does nothing here.
        if (adapter.wantsUIEvents() == true)
        {
            // create a UIEvent and fire
            UIEvent uiEvent =
                new UIEvent(controller, com.f1j.ss.UIEvent.eActionDrop, 
                    UIEvent.eContextMatrixRange, m_row, m_col);
            uiEvent.setDataSet(dataSet);
            uiEvent.setField(fieldName);
            adapter.fireUIEvent(uiEvent);
        }
    }

    
    /**
     * Performs drop of field or item into the corresponding region of the spreadsheet.
     */
    public void drop()
    {
        Object obj = controller.getDragSource();
        // hit() already checked the type; with assertions off, any other source falls through both
        // branches and nothing happens.
        assert(hasKnownInterface(obj));
        if (obj instanceof QueryFieldDragSource)
        {
            QueryFieldDragSource queryField = (QueryFieldDragSource)obj;
            handleDrop(queryField.getDataSet(), queryField.getFieldName());
        } else if (obj instanceof CalculatedFieldDragSource)
        {
            CalculatedFieldDragSource calcField =
                (CalculatedFieldDragSource)obj;
            handleDrop(calcField.getDataSet(), calcField.getField().getName());
        }
    }
    
}
