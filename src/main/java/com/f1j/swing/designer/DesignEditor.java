/*
 * Edits a design document: construction registers report and matrix command handlers, saving is
 * steered toward a design-only save, and picker text, view lookup and data-explorer refresh are
 * delegated to the design frame and its workspace. The tab title comes from the frame's design tab
 * name, no icon or tip is given, and the editor reports itself as not closable.
 */
package com.f1j.swing.designer;

import com.f1j.ss.DocumentRole;
import com.f1j.ss.ReadResults;
import com.f1j.ss.WriteParams;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.OptionPane;

/******************************************************************************
*                                                                             
*       FRAME1 DESIGNER                                                       
*       ---------------                                                       
******************************************************************************/

class DesignEditor extends JBookEditorBase
{
    /**************************************************************************
    * Standard Form Constructor
    **************************************************************************/

    public DesignEditor(JBook jBook)
    {
        // Opens the editor with no read results, no write parameters and no dialog name.
        this( jBook, null, null, null );
    }
    
    public DesignEditor(JBook jBook, ReadResults readResults, WriteParams writeParams, String dlg)
    {                                             
        super( null, jBook, readResults, writeParams, dlg );

        // m_commandHandlers is inherited, so handlers can only be added once the base constructor
        // has returned.
        initialize(jBook);
    }

    void initialize(JBook jBook)
    {
        assert(jBook != null) : "Here because jBook is never used.";
        // Handlers are appended in this order, report first and then matrix.
        m_commandHandlers.add( new CommandReport(this) );
        m_commandHandlers.add( new CommandMatrix(this) );       
    }

    boolean ensureSaved()
    {
        // A saved document that is not runnable gets a message before it is saved again as a design.
        if ( hasBeenSaved() && ! isRunnable() )
            OptionPane.showMessageDialog (jBook(),
                m_jBook.getDocument().getDocumentType().getDocumentRole() == DocumentRole.EXECUTABLE ? 
                getRscString(1073741931) : getRscString(1073741930),
                jBook().getApplicationName(), 1);    

        // Short-circuits: a saved, runnable document returns true without saving. In every other
        // case, such as an unsaved one, the result is whatever save(1, eSaveDesignOnly) returns.
        return hasBeenSaved() && isRunnable() || save( 1, FileHelper.EChooserType.eSaveDesignOnly );
    }

    /**
     * Any design change marks the document as modified.
     */
    @Override
    protected void designChanged() { addModified(); }

    @Override
    public String getPickerText()
    { return makePrettyTabTitle( m_designFrame.getDesignTabName(), null ); }

    @Override
    public Object getPickerIcon()
    { return null; }

    @Override
    public String getPickerTip()
    { return null; }

    /**
     * Returning false keeps this editor from being closed like other editors.
     */
    @Override
    protected boolean isClosable()
    { return false; }

    void refreshDataExplorer() { m_designFrame.refreshDataExplorer(); }
    /**
     * Both view queries go through the design frame's workspace, so they need m_designFrame to be
     * set.
     */
    protected boolean hasView() { return m_designFrame.getWorkspace().hasView(); }
    protected ViewEditor getViewEditor() { return m_designFrame.getWorkspace().getView(); }

}
