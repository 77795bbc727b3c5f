/*
 * Handles the designer frame's application-level commands: new, open, recent files, close, toolbar
 * and dock visibility, options, help, about, workspaces, the window list and messages. Before
 * dispatching by ID, onCommand stores the frame's bounds and window state in the shared
 * Preferences. An Exception raised by a command is shown to the user as a message in this frame.
 * updateCommandUI sets the enabled, checked, visible and text fields for the same IDs from
 * preferences, the Designer singleton's frame and workspace lists, and the frame's docks. The
 * recent-file and window-list commands are lists: getCommandListCount gives their slot count and
 * the index argument selects an entry.
 */
package com.f1j.swing.designer;

import com.f1j.swing.common.JDKAdapter;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.CommandUI;
import com.f1j.util.Debug;
import com.f1j.util.RscBase;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;

import javax.swing.SwingUtilities;

public class CommandDesigner {

    /**
     * The frame these commands act on; its bounds and state are saved to preferences on every
     * command.
     */
    private DesignFrame m_designFrame;
    
    
    CommandDesigner( DesignFrame designerFrame ){
        m_designFrame = designerFrame;
    }


    boolean onCommand( int nID, int index, Component ui ){
        boolean result = true;

        // Remember the frame bounds only while it is not maximized.
        if ( (JDKAdapter.getJDKAdapter().getExtendedState( m_designFrame ) & Frame.MAXIMIZED_BOTH) == 0 ) {
            Designer.getInstance().ensurePreferences().getDesignerRect().setBounds( m_designFrame.getBounds() );
        }
        Designer.getInstance().ensurePreferences().setExtendedState( JDKAdapter.getJDKAdapter().getExtendedState( m_designFrame ) );

        // Exceptions thrown by any case below are caught once at the end and shown in the frame
        // rather than propagating to the caller.
        try{
            switch ( nID ){
                case 1073742020: // new
                    m_designFrame.copyGuiPreferences();
                    Designer.getInstance().ensureVanillaFrame();
                    break;

                case 1073742021: // open
                    m_designFrame.copyGuiPreferences();
                    open();
                    break;

                case 1073742022: // recent files
                    // The index is the menu slot, and it matches the entry that updateCommandUI
                    // labelled with index + 1.
                    Designer.getInstance().ensureFileIsVisible( m_designFrame, preferences().getRecentFiles()[index], "", (short)20 );
                    break;

                case 1073742023: // close
                    Designer.getInstance().closeFrame( m_designFrame, true );
                    break;

                case 1073742026: // standard toolbar
                {
                    Preferences p = preferences();
                    // The four toolbar commands flip their preference, while the hide commands
                    // further down can only set it to false.
                    p.setShowStandardToolbar( !p.isShowStandardToolbar()  );
                    break;
                }

                case 1073742027: // formatting toolbar
                {
                    Preferences p = preferences();
                    p.setShowFormatToolbar( !p.isShowFormatToolbar()  );
                    break;
                }

                case 1073742028: // drawing toolbar
                {
                    Preferences p = preferences();
                    p.setShowDrawingToolbar( !p.isShowDrawingToolbar()  );
                    break;
                }

                case 1073742030: // forms toolbar
                {Preferences p = preferences();
                    p.setShowFormsToolbar( !p.isShowFormsToolbar()  );
                    break;
                }

                case 1073742164: // hide standard toolbar
                    preferences().setShowStandardToolbar( false );
                    break;

                case 1073742171: // hide formatting toolbar
                    preferences().setShowFormatToolbar( false );
                    break;

                case 1073741873: // hide drawing toolbar
                    preferences().setShowDrawingToolbar( false );
                    break;

                case 1073741896: // hide forms toolbar
                    preferences().setShowFormsToolbar( false );
                    break;

                case 1073742032: // options
                    new PreferencesDlg( m_designFrame ).setVisible( true );
                    break;

                case 1073742034: // help contents
                    com.f1j.swing.designer.Help.showHelp( Designer.getInstance().ensureGroup() );
                    break;

                case 1073742036: // help on the web
                {
                    Runtime runtime = Runtime.getRuntime();
                    if ( runtime != null ){
                        try{
                            // A failure to launch is caught and printed right here, so it never
                            // reaches the message shown by the outer handler.
                            runtime.exec( "HyperlinkHelper " + Designer.getInstance().ensureResources().getString( 1073741972 ));
                        }catch( java.lang.Throwable exception ){
                            exception.printStackTrace();
                        }
                    }
                    break;
                }

                case 1073742035: // about
                    new AboutDlg( m_designFrame ).setVisible( true );
                    break;

                case 1073742076:{ // entry dock
                    m_designFrame.m_desktop.getOuterTallDock().toggleVisible();
                }break;

                case 1073742084:{ // navigation dock
                    m_designFrame.m_desktop.getWideDock().toggleVisible();
                }break;

                case 1073742146: { // new workspace
                    // Shows a clone of the current design's JBook as a new workspace instead of
                    // sharing the original book.
                    Designer.getInstance().ensureJBookIsVisible( (JBook)m_designFrame.getDesign().jBook().clone(), false );
                }break;

                case 1073742149: // window list
                    try{
                        // The menu index counts frames from the oldest; a failure is only logged
                        // through the assertion and never shown to the user.
                        DesignFrame childFrame = Designer.getInstance().getDesignFrameIndexFromOldest( index );
                        childFrame.toFront();
                        // Focus is requested through the event queue rather than right after
                        // toFront.
                        SwingUtilities.invokeLater( new RequestFocusRunnable( childFrame ));
                    }catch( java.lang.Throwable e ){
                        assert Debug.logExceptionAndAssert( e );
                    }
                    break;

                case 1073742153: // show messages
                {
                    m_designFrame.viewMessages();
                }break;

                default:
                    result = false;
            }
        }catch( Exception e ){
            assert Debug.logException( e );
            // Falls back to toString when the localized message is null or empty, so the user sees
            // the exception class instead of a blank message.
            String msg = e.getLocalizedMessage();
            if ( msg == null || "".equals( msg ) ){
                msg = e.toString();
            }
            m_designFrame.showMessage( msg );
        }
        return result;
    }

    boolean updateCommandUI( CommandUI ui, Component invoker ){
        boolean result = true;

        switch ( ui.m_nID ){

            case 1073742021: // open
            case 1073742020: { // new
                Editor mdiChild = m_designFrame.getActiveEditor();
                // Disabled only when an active editor wants exclusive use; with no active editor,
                // new and open stay enabled.
                ui.m_bEnabled = mdiChild == null || ( mdiChild != null && !mdiChild.wantsExclusive() );
            } break;

            case 1073742023: // close
            case 1073742032: // options
            case 1073742034: // help contents
                ui.m_bEnabled = true;
                break;

            case 1073742035: // about
                ui.m_bEnabled = true;
                if ( ui.m_strText != null ){
                    // The item's text is used as a format pattern and filled with the application
                    // name.
                    ui.m_strText = RscBase.formatString( ui.m_strText, m_designFrame.getApplicationName() );
                }
                break;

            case 1073742026: // standard toolbar
                ui.m_bEnabled = true;
                ui.m_bChecked = preferences().isShowStandardToolbar();
                break;

            case 1073742027: // formatting toolbar
                ui.m_bEnabled = true;
                ui.m_bChecked = preferences().isShowFormatToolbar();
                break;

            case 1073742028: // drawing toolbar
                ui.m_bEnabled = true;
                ui.m_bChecked = preferences().isShowDrawingToolbar();
                break;

            case 1073742030: // forms toolbar
                ui.m_bEnabled = true;
                ui.m_bChecked = preferences().isShowFormsToolbar();
                break;

            case 1073742164: // hide standard toolbar
                // Each hide item is visible only while its toolbar is shown, so a hidden toolbar
                // offers no hide command.
                ui.m_bVisible = preferences().isShowStandardToolbar();
                break;

            case 1073742171: // hide formatting toolbar
                ui.m_bVisible = preferences().isShowFormatToolbar();
                break;

            case 1073741873: // hide drawing toolbar
                ui.m_bVisible = preferences().isShowDrawingToolbar();
                break;

            case 1073741896: // hide forms toolbar
                ui.m_bVisible = preferences().isShowFormsToolbar();
                break;

            case 1073742036: // help on the web
                ui.m_bEnabled = true;
                break;

            case 1073742022:{ // recent files
                // With 3 recent files, slots 0 to 2 show "1 name" to "3 name" and slots 3 to 8 are
                // hidden and disabled. The mnemonic is the leading digit, which stays a single
                // character for at most 9 slots.
                int cntFrameRecent = preferences().getRecentFileCount();
                if ( ui.m_nIndex < cntFrameRecent ){
                    Editor mdiChild = getChildActivated();
                    ui.m_bEnabled = ( mdiChild == null || ( mdiChild != null && !mdiChild.wantsExclusive() ));
                    ui.m_bVisible = true;
                    String one_based_index_string = Integer.toString( ui.m_nIndex + 1 );
                    String menu_text = fileName2MenuText( preferences().getRecentFiles()[ui.m_nIndex] );
                    ui.m_strText = one_based_index_string + ' ' + menu_text;
                    ui.m_chMnemonic = ui.m_strText.charAt( 0 );
                }else{
                    ui.m_bVisible = false;
                    ui.m_bEnabled = false;
                }

            }break;

            case 1073742076:{ // entry dock
                // A dock can be toggled only when it holds something, and it is checked while it
                // is visible.
                ui.m_bEnabled = !m_designFrame.m_desktop.getOuterTallDock().isEmpty();
                ui.m_bChecked = m_designFrame.m_desktop.getOuterTallDock().isVisible();
            } break;

            case 1073742084:{ // navigation dock
                ui.m_bEnabled = !m_designFrame.m_desktop.getWideDock().isEmpty();
                ui.m_bChecked = m_designFrame.m_desktop.getWideDock().isVisible();
            } break;

            case 1073742153:{ // show messages
                ui.m_bEnabled = true;
                ui.m_bChecked = m_designFrame.isMessageDlg();
            }break;

            case 1073742146: // new workspace
                // Enabled only while at least one workspace exists.
                ui.m_bEnabled = Designer.getInstance().numWorkspaces() > 0;
                break;

            case 1073742149:{ // window list entries
                int cntFrame = Designer.getInstance().numFrames();
                if ( Designer.getInstance().numWorkspaces() <= 0 || ui.m_nIndex >= cntFrame ){
                    ui.m_bVisible = false;
                    ui.m_bEnabled = false;
                }else{

                    ui.m_bVisible = true;
                    ui.m_bEnabled = true;

                    // Converts the menu slot to an index counted from the newest: with 3 frames,
                    // slot 0 gives 3 - 0 - 1 = 2, the oldest. That is the same frame onCommand
                    // picks with getDesignFrameIndexFromOldest(0). Slot 2 gives 0, the newest.
                    int frame_index_from_newest = cntFrame - ui.m_nIndex - 1;
                    String one_based_index_str = Integer.toString( ui.m_nIndex + 1 );
                    String menu_text = fileName2MenuText( Designer.getInstance().getDesignIndexFromNewest( frame_index_from_newest ).getTitle() );
                    ui.m_strText = one_based_index_str + ' ' + menu_text;
                    ui.m_chMnemonic = ui.m_strText.charAt( 0 );
                    // The checked entry is the one whose design is this frame's own design.
                    ui.m_bChecked = m_designFrame.getDesign() == Designer.getInstance().getDesignIndexFromNewest( frame_index_from_newest );
                }
            }break;

            case 1073742150:{ // message window
                // Enabled and visible only under the Windows look and feel.
                ui.m_bEnabled = ui.m_bVisible = m_designFrame.isWindowsLookAndFeel();
            }break;

            case 1073742050:{
                // This command is always hidden from this frame's menus.
                ui.m_bVisible = false;
            }break;

            default:
                result = false;
                break;
        }

        return result;
    }

    int getCommandListCount( int nCmdID ){
        int result = 0;
        // Both list commands report 9 slots; updateCommandUI hides the slots beyond the real
        // count, and every other ID reports 0.
        if ( nCmdID == 1073742022 ){
            result = 9;
        }else if ( nCmdID == 1073742149 ){
            result = 9;
        }
        return result;
    }


    private Editor getChildActivated(){
        return m_designFrame.getActiveEditor();
    }

    private FileHelper fileHelper(){
        return m_designFrame.m_fileHelper;
    }

    private String fileName2MenuText( String fileName ) {

        // Names shorter than 41 characters, or null, are returned unchanged.
        if ( fileName == null || (fileName.length() < 41) ){
            // Return the entire name
            return fileName;
        }else{
            String s, t = null;

            // Convert filename to type File
            File f = new File( fileName );

            // Get full path from File
            s = f.getPath();

            // Get partial path from File
            t = f.getName();

            // Form reduced path name
            if ( s != null ) {
                String sep = System.getProperty( "file.separator" );
                // Results are 41 characters long. A 40-character file name gives "..." + separator
                // + its first 34 characters + "...", which is 3 + 1 + 34 + 3 = 41. With a
                // 10-character name in a 60-character path, the first 41 - 10 - 4 = 27 path
                // characters + "..." + separator + the name also total 41.
                if ( t.length() > 34 ) {
                    s = "..." + sep + t.substring( 0, 34 ) + "...";
                }else{
                    s = s.substring( 0, 41 - t.length() - 4 ) + "..." + sep + t;
                }
            }else{
                s = fileName + "...";
            }

            // Return path name for the menu
            return s;
        }
    }


    private Preferences preferences(){
         return Designer.getInstance().ensurePreferences();
    }

    private boolean open() {
        // When getFile returns null nothing is opened and the result stays true.
        File file = fileHelper().getFile( FileHelper.EChooserType.eOpen, null );
        boolean result = true;
        if ( file != null ) {
            // The wait cursor is ended in the finally block even if opening throws; the exception
            // then reaches onCommand's message handler.
            m_designFrame.beginWaitCursor();
            try {
                Designer.getInstance().ensureFileIsVisible( m_designFrame, file.getPath(), "", (short)20 );
                result = true;
            }finally {
                m_designFrame.endWaitCursor();
            }
        }
        return result;
    }
}
