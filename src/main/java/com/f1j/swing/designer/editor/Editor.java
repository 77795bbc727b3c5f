package com.f1j.swing.designer.editor;

import com.f1j.def.Definition;
import com.f1j.swing.designer.Designer;
import com.f1j.swing.tools.ChainedCommandListener;
import com.f1j.swing.tools.CommandListener;
import com.f1j.swing.tools.CommandUI;
import com.f1j.swing.tools.OptionPane;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Base of the panels that edit a definition, such as a query. It holds the definition and the
 * listener told of applies and close requests, lays its parts out top to bottom, and handles the
 * apply, reset and close commands whose ids the subclass names. Subclasses chain their own
 * command handlers in front of these by overriding createCommandListener.
 */
public abstract class Editor<T> extends JPanel
{
    protected Editor( Definition model, EditorListener<T> listener )
    {
        m_model = model;
        m_listener = listener;
        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ));
    }

    public Definition getModel()
    {
        return m_model;
    }

    public Group getGroup()
    {
        return Designer.getInstance().ensureGroup();
    }

    public String getApplicationName()
    {
        return getGroup().getApplicationName();
    }

    /**
     * The object a drag within the editor started from, or null.
     */
    public Object getDragObject()
    {
        return m_dragObject;
    }

    public void setDragObject( Object dragObject )
    {
        m_dragObject = dragObject;
    }

    /**
     * The command listener of the editor's menus and toolbars: the subclasses' handlers chained
     * in front of the apply, reset and close commands. It is made on first use.
     */
    public CommandListener getCommandListener()
    {
        if ( m_commandListener == null )
        {
            createCommandListener( new EditorCommandListener());
        }
        return m_commandListener;
    }

    /**
     * Subclasses wrap the listener in their own and pass the result on to this method.
     */
    protected void createCommandListener( CommandListener listener )
    {
        m_commandListener = listener;
    }

    /**
     * Ends the edits still open in the editor's fields; false when one cannot be ended.
     */
    public boolean closePendingEdits()
    {
        return true;
    }

    /**
     * Saves the definition and tells the listener what it was saved to. False when the pending
     * edits cannot be ended or the save fails.
     */
    public boolean apply()
    {
        if ( !closePendingEdits())
        {
            return false;
        }
        T result = _apply();
        if ( result == null )
        {
            return false;
        }
        if ( m_listener != null )
        {
            m_listener.updated( result );
        }
        return true;
    }

    /**
     * Drops the changes. Where the reset gives another definition, the editor is moved to it.
     */
    public void reset()
    {
        Definition model = _reset();
        if ( model != null && model != m_model )
        {
            cleanup();
            m_model = model;
            init();
        }
    }

    /**
     * Closes the editor. With confirm, the user is first asked whether to apply the changes, if
     * any, and may cancel; false then leaves the editor open.
     */
    public boolean close( boolean confirm )
    {
        if ( confirm && !confirmClose())
        {
            return false;
        }
        cleanup();
        return true;
    }

    private boolean confirmClose()
    {
        if ( !closePendingEdits())
        {
            return false;
        }
        if ( m_model.isModified())
        {
            int option = OptionPane.showConfirmDialog( this, getResources().getString( getCloseConfirmResourceID()),
                    getApplicationName(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE );
            if ( option == JOptionPane.YES_OPTION )
            {
                return apply();
            }
            return option == JOptionPane.NO_OPTION;
        }
        return true;
    }

    public abstract RscBase getResources();

    protected abstract com.obvivio.util.Logger getLogger();

    protected abstract int getApplyCommandResourceID();

    protected abstract int getResetCommandResourceID();

    protected abstract int getCloseCommandResourceID();

    protected abstract int getCloseConfirmResourceID();

    /**
     * Saves the definition; returns what it was saved to, or null when it was not saved.
     */
    protected abstract T _apply();

    /**
     * Returns the definition the editor should hold after a reset.
     */
    protected abstract Definition _reset();

    /**
     * Builds the editor's components; subclasses call this last.
     */
    protected void initComponents()
    {
        validate();
    }

    /**
     * Starts editing the definition; subclasses call this first.
     */
    protected void init()
    {
    }

    /**
     * Stops editing the definition; subclasses call this last.
     */
    protected void cleanup()
    {
        m_dragObject = null;
    }

    /**
     * Handles the apply, reset and close commands. Their enabling is left to the subclasses.
     */
    private class EditorCommandListener extends ChainedCommandListener
    {
        EditorCommandListener()
        {
            super( null );
        }

        @Override
        protected boolean _onCommand( int id, int parameter, Component commandChain )
        {
            if ( id == getApplyCommandResourceID())
            {
                apply();
            }
            else if ( id == getResetCommandResourceID())
            {
                reset();
            }
            else if ( id == getCloseCommandResourceID())
            {
                // The listener closes the editor through close(false) once it is asked to.
                if ( confirmClose())
                {
                    if ( m_listener != null )
                    {
                        m_listener.wantsClose();
                    }
                    else
                    {
                        close( false );
                    }
                }
            }
            else
            {
                return false;
            }
            return true;
        }

        @Override
        protected boolean _updateCommandUI( CommandUI info, Component commandChain )
        {
            return false;
        }
    }

    private Definition m_model;
    private final EditorListener<T> m_listener;
    private CommandListener m_commandListener;
    private Object m_dragObject;
}
