/*
 * Drag handler that resizes the position area of the edit bar. hit accepts only presses inside the
 * view's sizer rectangle. down records the starting x and width. move sets the width to the start
 * width plus the horizontal distance moved. A double-click resets the width.
 */
package com.f1j.ss;

/**
 * Mouser handling sizing the position window.
 * @exclude
 *
 */
class PositionSizerMouser extends com.f1j.mvc.Mouser implements Constants
{
    private int m_startX;
    private int m_startWidth;
    
    PositionSizerMouser(EditBarController controller)
    {
        super(controller, (short) 3, true);
    }
    
    /* (non-Javadoc)
     * @see com.f1j.mvc.Mouser#hit()
     */
    public boolean hit()
    {        
        EditBarController editBarController = (EditBarController)controller;
		return ((EditBar)getView()).m_positionSizerRect.contains(getX(), getY());
    }
    
    /* (non-Javadoc)
     * @see com.f1j.mvc.Mouser#down()
     */
    public boolean down()
    {
        // These saved values make each move relative to the press, not to the previous move.
        m_startX = getX();
        m_startWidth = ((EditBar)getView()).getPositionWidth();
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.f1j.mvc.Mouser#move()
     */
    public boolean move()
    {
        // Example: a start width of 120 and x moving from 50 to 30 give 100. Dragging past zero
        // width is clamped to 0.
        int width = m_startWidth + getX() - m_startX;
        ((EditBar)getView()).setPositionWidth(Math.max(width, 0));
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.f1j.mvc.Mouser#dblClk()
     */
    public boolean dblClk()
    {
        ((EditBar)getView()).resetPositionWidth();
		return true;
    }

}
