package com.f1j.swing.designer;

import com.f1j.swing.engine.ss.JBook;

/******************************************************************************
*                                                                             
*       FRAME1 DESIGNER                                                       
*       ---------------                                                       
******************************************************************************/

/**
 * The editor of a workspace's view: the book read from the view file beside the design. It sits
 * next to the design in the workspace, cannot be closed by the user, and is saved to its own file.
 */
class ViewEditor extends JBookEditorBase
{
    public ViewEditor(DesignEditor design, JBook jBook)
    {
        super( design, jBook, null, null, null );
    }

    /**
     * The view is a document of its own, so its changes mark it, not the design, modified.
     */
    @Override
    protected void designChanged() { addModified(); }

    @Override
    public String getPickerText()
    { return makePrettyTabTitle( m_designFrame.getViewTabName(), null ); }

    @Override
    public Object getPickerIcon()
    { return null; }

    @Override
    public String getPickerTip()
    { return null; }

    /**
     * Like the design, the view is never closed on its own.
     */
    @Override
    protected boolean isClosable()
    { return false; }
}
