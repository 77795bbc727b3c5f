/*
 * Gives command handlers one set of shortcuts to the state of a single Editor. Through it they
 * reach the editor's JBook, spreadsheet view, sheet, selection, drawing, resources, dialog
 * tracker, undo manager and lock. Subclasses handle commands in onCommand, fill menu and toolbar
 * state in updateCommandUI, and refresh any cached state in updateCommandUIInfo. For drop-down
 * pickers, a subclass calls createPopup, fills the menu, then calls showPopup with the toggle
 * button that opened it. This object listens for the popup to close, then clears it and returns
 * focus to the book. The Mutable copy operations inherited through Obj are refused.
 */
package com.f1j.swing.designer;

import com.f1j.drawing.View;
import com.f1j.mvc.UndoableEdit;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.ss.BookViewInfo;
import com.f1j.ss.Controller;
import com.f1j.ss.DrawingModel;
import com.f1j.ss.Selection;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.SheetViewInfo;
import com.f1j.ss.pivot.PivotRangeModel;
import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.CommandUI;
import com.f1j.swing.tools.PickerMenu;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.border.BevelBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

// Used like a helper object:  Provides info to Command objects.
abstract class CommandBase extends Obj implements PopupMenuListener {

    /**
     * The editor every accessor goes through for its book, frame, lock and design; it is set once
     * in the constructor and never reassigned.
     */
    private Editor m_editor;
    /**
     * The popup this command currently owns, or null; createPopup replaces it and clearPopup
     * resets it to null.
     */
    private PickerMenu m_popup;
    

    CommandBase( Editor editor ){
        m_editor = editor;
    }




    // ================================================
    //
    // Unsupported Mutable Methods:
    //
    // ================================================

    public final Mutable newInstance( CopyInfo copyInfo ){
        // Command helpers cannot be duplicated: both newInstance and copy throw instead of
        // producing a copy.
        throw new UnsupportedOperationException();
    }

    public final void copy( Const source, CopyInfo ci ){
        throw new UnsupportedOperationException();
    }


    public DesignEditor getDesign() {
        return m_editor.getDesignEditor();
    }

    // ================================================
    //
    // Virtual Methods:
    //
    // ================================================

    abstract boolean onCommand( int id, int index, Component ui ) throws Throwable;
    /**
     * Implementations write the enabled, visible, checked and text fields of the CommandUI for one
     * command ID and return a flag for the caller.
     */
    abstract boolean updateCommandUI( CommandUI cmdUI, Component ui );
    /**
     * Refreshes whatever a subclass caches for the other two methods; CommandChart reloads its
     * selected chart model and helper here, and its onCommand and updateCommandUI only read that
     * cache.
     */
    abstract void    updateCommandUIInfo() throws Throwable;

    // ================================================
    //
    // Non-Private or Protected Methods:
    //
    // ================================================

    final int           activeCol(){ return ssView().getActiveCol();        }
    /**
     * Each accessor below looks up jBook().getSSView() again on every call, so results follow the
     * view, sheet and selection current at that moment rather than a stored reference.
     */
    final int           activeRow(){ return ssView().getActiveRow();        }
    BookImpl        book(){ return ssView().getBook();                }
    final BookModel        bookModel(){ return jBook().getBookModel();    }
    final BookViewInfo    bookViewInfo(){ return ssView().getBookViewInfo();    }
    final Controller    controller(){ return (Controller)ssView().getController();}
    final DesignFrame   getFrame(){ return m_editor.m_designFrame;        }
    final PivotRangeModel pivotRangeModel(){ return jBook().getPivotRangeModel(); }
    final DrawingModel      drawing(){ return jBook().getDrawing(); }
    /**
     * The assertion documents that a drawing must exist; with assertions disabled, drawing() is
     * still called without the check.
     */
    View drawingView(){
        assert jBook().hasDrawing();
        return drawing().getDrawingModelImpl().getView();
    }
    /**
     * The lock operations here and below forward unchanged to the editor, so all commands of one
     * editor share its lock.
     */
    final void                getLock(){ m_editor.getLock(); }
    final String        getRscString( int iRsc ){ return resources().getString( iRsc ); }
    final String        formatRscString( int iRsc, String str ){ return resources().formatString( iRsc, str ); }
    // Sheet type 1 is a chart sheet.
    boolean    isChartSheet(){ return sheet().getSheetType() == 1; }
    boolean    isDesign(){ return m_editor.isDesign(); }
    final JBook        jBook(){ return m_editor.m_jBook; }
    final void        releaseLock(){ m_editor.releaseLock(); }
    final void        rewindLock( int iLevel ){ m_editor.rewindLock( iLevel ); }
    /**
     * Fetched from the Designer singleton on each call rather than kept in a field.
     */
    final Resources    resources(){ return Designer.getInstance().ensureResources(); }
    final Selection   selection(){ return ssView().getSelection(); }
    /**
     * Both overloads go through the frame's dialog tracker; the Class form also hands over this
     * editor's JBook.
     */
    void showDialog( com.f1j.swing.tools.Dialog dlg ){
        getFrame().m_dlgTracker.showDialog( dlg );
    }
    void showDialog( Class dialogClass ) throws Throwable {
        getFrame().m_dlgTracker.showDialog( dialogClass, jBook() );
    }
    final SheetImpl    sheet(){ return ssView().getSheet(); }
    final SheetViewInfo sheetViewInfo(){ return ssView().getSheetViewInfo(); }
    final com.f1j.ss.View ssView(){ return jBook().getSSView(); }
    final void        throwException( short nException ) throws F1Exception { throw new F1Exception( nException ); }
    /**
     * The undo manager belongs to the frame, so it is shared by its editors; this passes the
     * editor so only the entries tied to it are targeted.
     */
    final void        clearUndos(){ undoManager().clearUndosLinkedToFrame( m_editor ); }
    final void        fireUndoableEdit( UndoableEdit ue ){ undoManager().fireUndoableEdit( ue ); }
    final UndoManager undoManager(){ return getFrame().m_undoManager; }
    final boolean     wantsUndoableEdit(){ return undoManager().wantsUndoableEdit(); }
    final int         unwindLock(){ return m_editor.unwindLock(); }


    // Popup Menu support:

    protected PickerMenu createPopup(){
        // Any existing popup is cleared first, so a command owns at most one popup. Clearing
        // unhooks the listener, deselects the old invoker and empties the old menu.
        clearPopup();
        m_popup = new PickerMenu();
        m_popup.setBorder( BorderFactory.createBevelBorder( BevelBorder.RAISED ));
        return m_popup;
    }

    // Return current popup (may be different than what the Invoker thinks).
    protected JPopupMenu getPopup(){
        return m_popup;
    }

    private void clearPopup(){
        if ( m_popup != null ){

            assert Obj.actrace( "Clearing popup menu." );
            // The invoker is cast to JToggleButton because showPopup only shows the menu from a
            // toggle button; deselecting it releases the button once its popup is gone.
            m_popup.removePopupMenuListener( this );
            ((JToggleButton)m_popup.getInvoker()).setSelected( false );
            m_popup.removeAll();
            m_popup = null;
        }
    }

    protected void showPopup( JToggleButton invoker ){
        // The listener is attached only when the popup is shown, which is what lets
        // popupMenuWillBecomeInvisible clean it up later. m_popup must already exist from
        // createPopup.
        m_popup.addPopupMenuListener( this );
        m_editor.m_jBook.childIsActive();
        // The origin is placed at the invoker's lower-left corner, so the menu drops down directly
        // below the button.
        m_popup.show( invoker, 0, invoker.getSize().height );
    }

    public void popupMenuWillBecomeVisible( PopupMenuEvent event ){
    }

    //  When the popup closes, clear it and give the focus back to the book.
    public void popupMenuWillBecomeInvisible( PopupMenuEvent event ){
        // Only the popup this command still owns triggers cleanup, so a close event from any other
        // popup leaves m_popup and focus untouched.
        if ( event.getSource() == m_popup ){

            clearPopup();
            jBook().requestFocus();
        }
    }

    public void popupMenuCanceled( PopupMenuEvent event ){
    }



    protected void fireUndoableSheetEdit( int id ) throws F1Exception {
        // When the undo manager is not recording, no edit object is built; otherwise the numeric
        // id becomes the edit's label through the resources' short presentation string.
        if ( undoManager().wantsUndoableEdit() ) {
            undoManager().undoableEditHappened( com.f1j.ss.UndoableEdit.getSheetEdit( ssView(), resources().getShortPresentationString( id )));
        }
    }

    protected void fireUndoableSheetEdit( String short_presentation_string ) throws F1Exception {
        if ( undoManager().wantsUndoableEdit() ) {
            undoManager().undoableEditHappened( com.f1j.ss.UndoableEdit.getSheetEdit( ssView(), short_presentation_string ));
        }
    }

    /**
     * Same recording check as the sheet variant, but the edit comes from getGlobalEdit instead of
     * getSheetEdit.
     */
    protected void fireUndoableGlobalEdit( int id ) throws F1Exception {
        if ( undoManager().wantsUndoableEdit() ) {
            undoManager().undoableEditHappened( com.f1j.ss.UndoableEdit.getGlobalEdit( ssView(), resources().getShortPresentationString( id )));
        }
    }

}
