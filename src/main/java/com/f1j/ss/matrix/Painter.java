package com.f1j.ss.matrix;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.paint.Rect;
import com.f1j.ss.TArea;
import com.f1j.util.CharBuffer;
import com.f1j.util.Obj;

/**
 *  The Painter class is responsible for everything that is painted inside a
 *  View, except for drawing areas and the contents of those areas.
 */
public class Painter extends Obj {

    private AreaPainter m_rowPainter;   // row painter
    private AreaPainter m_columnPainter;    // column painter
    private ScriptSelectionPainter m_scriptPainter; // selection painter
    private View m_view;    // view painter is associated with
    private int m_nPane;    // pane Painter is active in
    
    /**
     *  Creates a new instance of <code>Painter</code>.
     */
    Painter(View view, int nPane) 
    {
        // Each Painter is bound to one pane of one view, and owns the row, column and script
        // selection painters created here.
        m_view = view; 
        m_nPane = nPane;
        m_rowPainter = AreaPainter.createRowPainter(this, new CharBuffer("Rows")); 
        m_columnPainter = AreaPainter.createColumnPainter(this, new CharBuffer("Columns")); 
        m_scriptPainter = new ScriptSelectionPainter(this); 
    }

    /**
     *  Returns the area painter for the given context.
     *  @param  eContext    type of area painter
     *  @return AreaPainter for the given context
     */
    protected AreaPainter getAreaPainter(com.f1j.ui.mvc.UIEvent.EContext eContext) 
    {
        // Any context other than the row or column area gives null.
        if (eContext == UIEvent.eContextRowArea)
            return m_rowPainter;
        else
            if (eContext == UIEvent.eContextColumnArea)
                return m_columnPainter;
        return null;
    }

    /**
     *  Returns the spreadsheet painter for this pane.
     *  @return SSPainter
     */
    protected com.f1j.ss.Painter getSSPainter() 
    {
        // The spreadsheet painter is looked up from the view for this pane on every call.
        return getSSView().getPainter(m_nPane);
    }

    /**
     *  Returns the view.
     *  @return SSView for which the painter is associated with
     */
    protected com.f1j.ss.View getSSView() 
    {
        return m_view.getSSView();
    }

    /**
     *  Returns the view.
     *  @return View for which the painter is associated with
     */
    protected View getView() 
    {
        return m_view;
    }

    protected void paint(DC dc, int x, int y, int width, int height) 
    {
        // The script selection is painted last, so it draws over the row and column areas.
        m_rowPainter.paint(dc);
        m_columnPainter.paint(dc);
        m_scriptPainter.paint(dc);
    }

    protected void onChange() 
    {
        // Only the row and column painters receive change notifications.
        m_rowPainter.onChange();
        m_columnPainter.onChange();
    }

    /**
     *  Cells coordinate ranges are converted to pixel coordinates.
     *  @param cells range of cells
     *  @param rangePos pixel coordinates of range (result) 
     */
    protected void rangeToPos(TArea cells, Rect rangePos) 
    {
        // One is added to row2 and col2 so the last row and column of the range fall inside the
        // pixel rectangle. The result is written into rangePos.
        getSSPainter().rangeToPos(cells.getRow1(),    // start row
        (short) 0, cells.getCol1(),    // start col
        (short) 0, cells.getRow2() + 1,    // is inclusive
        (short) 0, cells.getCol2() + 1,    // and is inclusive
        (short) 0, rangePos);
    }

    /**
     *  Invalidates the painters for the selection.
     */
    void invalidateSelection() 
    {
        m_rowPainter.invalidateSelection();
        m_columnPainter.invalidateSelection();
    }

    /**
     *  Returns the script selection of the view.
     */
    ScriptSelection getScriptSelection() 
    {
        return m_view.getScriptSelection();
    }

    /**
     *  Returns true if the point is a script selection handle of the view.
     *  @param xPos x position of point
     *  @param yPos y position of point
     *  @return true if a handle was hit
     */
    boolean hitHandle(int xPos, int yPos) 
    {
        return m_scriptPainter.hitHandle(xPos, yPos);
    }

    /**
     *  Returns a flag indicating whether handles on the script selection
     *  should be highlighted.  This is called when the user is in script
     *  coloring mode and selects a range which is not a part of the script
     *  selection anchor.
     */
    boolean getHighlightScriptSelectionHandles() 
    {
        return m_view.getHighLightScriptSelectionHandles();
    }

}
