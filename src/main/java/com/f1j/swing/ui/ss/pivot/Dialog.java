/*
 * Base class for the pivot-table dialogs, tying a Swing dialog to the JBook it edits. The
 * constructors lock and fetch the pivot resources for the book's group and tell the book a child
 * window is active. That notice repeats on each window activation, and closing the window drops
 * the book, model and definition references. Subclasses get a lazily cached pivot model and range
 * definition, selection and protection checks that throw F1Exception with a message id, undoable
 * sheet edits and a preview JBook.
 */
package com.f1j.swing.ui.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.ss.Constants;
import com.f1j.ss.UndoableEdit;
import com.f1j.ss.pivot.PivotRangeDef;
import com.f1j.ss.pivot.PivotRangeModel;
import com.f1j.stdgui.ui.ss.pivot.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidDataException;
import com.f1j.util.Locale;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowEvent;

public abstract class Dialog extends com.f1j.swing.tools.Dialog implements Constants
{
    /**
     * The book also serves as the parent component when none is given, and a single resource id
     * serves as both the group and the dialog id.
     */
    public Dialog( JBook jbook, boolean modal, int resourceID )
    {
        this( jbook, jbook, modal, resourceID );
    }

    public Dialog( Component parent, JBook jbook, boolean modal, int resourceID )
    {
        this( parent, jbook, modal, resourceID, resourceID );
    }

    public Dialog( JBook jbook, boolean modal, int groupID, int dialogID )
    {
        this( jbook, jbook, modal, groupID, dialogID );
    }

    public Dialog( Component parent,
                   JBook     jbook,
                   boolean   modal,
                   int       groupID,
                   int       dialogID )
    {
        super( parent,
               jbook.getAdapter(),
               Resources.lockAndGetResources(jbook.getBook().getGroup()),
               modal,
               groupID,
               dialogID );
        m_jBook = jbook;
        // m_jBook is assigned first so childIsActive, which skips a null book, reaches it.
        childIsActive();
    }

    @Override
    public void windowActivated( WindowEvent windowEvent )
    {
        childIsActive();
    }

    @Override
    public void windowClosed( WindowEvent windowEvent )
    {
        super.windowClosed( windowEvent );
        // Dropping the references after the base close handling stops the closed dialog from
        // holding the book, model and definition. getJBook returns null from then on.
        m_jBook = null;
        m_pivotModel = null;
        m_definition = null;
    }

    /**
     * Each check throws an F1Exception carrying a message id when its condition holds. This one
     * fails on zero selections; the next fails on zero or on two or more.
     */
    void checkAtLeastOneSelection() throws F1Exception
    {
        if( m_jBook.getSelectionCount() == 0 )
        {
            throwException( (short) 35 );
        }
    }

    void check4OnlyOneSelection()  throws F1Exception
    {
        if( m_jBook.getSelectionCount() != 1 )
        {
            throwException( (short) 14 );
        }
    }

    void checkSheetProtected()  throws F1Exception
    {
        if( m_jBook.isSheetProtected() )
        {
            throwException( (short) 29 );
        }
    }

    void throwException( short id ) throws F1Exception
    {
        throw new F1Exception( id );
    }

    /**
     * Returns null without touching the book when no undoable edit is wanted. Otherwise the sheet
     * edit is captured while the dialog's lock is held, and the lock is released in finally even
     * if the capture throws.
     */
    UndoableEdit createUndoablePivotRangeEdit( String description )
    {
        if( wantsUndoableEdit() )
        {
            getLock();
            try
            {
                return UndoableEdit.getSheetEdit( m_jBook.getSSView(), description );
            }
            finally
            {
                releaseLock();
            }
        }
        return null;
    }

    JBook createSampleJBook()
    {
        // Builds a locked-down preview book of 50 rows by 100 columns, with editing controls
        // hidden, blank column headings and a protected first sheet. The book's lock is released
        // on every path. On an F1Exception the method returns null, and the error is logged only
        // when assertions are enabled.
        final int maxRow = 50;
        final int maxCol = 100;

        JBook jbook = new JBook();
        jbook.getLock();
        try
        {
            jbook.setShowEditBar( false );
            jbook.setShowEditBarCellRef( false );
            jbook.setShowTabs( (short) 0 );
            jbook.setShowTypeMarkers( false );
            jbook.setShowRowHeading( false );
            jbook.setAllowEditHeaders( false );
            jbook.setMaxRow( maxRow );
            jbook.setMaxCol( maxCol );
            for( int col = 0; col < maxCol; col++ )
            {
                jbook.setColText( col, "" ); //$NON-NLS-1$
            }
            int screenResolution = getToolkit().getScreenResolution();

            // 3 by 1.5 inches at the screen resolution
            jbook.setPreferredSize( new Dimension( screenResolution * 300 / 100, screenResolution * 150 / 100 ) );
            jbook.setDefaultFont( Locale.getFixedCharWidthFont( jbook.getBook().getGroup().getUILocale() ), 200 );
            jbook.setColWidthAuto( 0, 0, maxCol, maxRow, true );
            jbook.getBook().getSheet( 0 ).setEnableProtection( true );
            jbook.setVisible( true );
            return jbook;
        }
        catch( F1Exception e )
        {
            assert Debug.logException( e, "Error displaying SampleJBook " + e ); //$NON-NLS-1$
        }
        finally
        {
            jbook.releaseLock();
        }
        return null;
    }

    private void childIsActive()
    {
        if( m_jBook != null )
        {
            getLock();
            try
            {
                m_jBook.childIsActive();
            }
            finally
            {
                releaseLock();
            }
        }
    }

    protected final JBook getJBook()
    {
        return m_jBook;
    }

    /**
     * The model is fetched once from the book and cached until the window closes. The definition
     * below is cached the same way, so applyPivotRangeDef applies whatever edits subclasses made
     * to that one instance.
     */
    protected final PivotRangeModel getPivotModel()
    {
        if( m_pivotModel == null )
        {
            m_pivotModel = m_jBook.getPivotRangeModel();
        }
        return m_pivotModel;
    }

    protected final PivotRangeDef getPivotRangeDef()
    {
        if( m_definition == null )
        {
            m_definition = getPivotModel().getPivotRangeDef();
        }
        return m_definition;
    }

    protected final void applyPivotRangeDef() throws F1Exception, InvalidDataException
    {
        getPivotModel().applyPivotRangeDef( getPivotRangeDef() );
    }

    private JBook m_jBook;
    private PivotRangeModel m_pivotModel;
    private PivotRangeDef m_definition;
}
