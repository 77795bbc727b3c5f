/*
 * Abstract base for designer editors, each wrapping an optional JBook and an ordered list of
 * command handlers. onCommand takes the book lock and cancels any pending clipboard region unless
 * the command ID is in a fixed set. It then offers the command to each handler in turn until one
 * accepts it, turns any throwable into an error dialog, and releases the lock in a finally block.
 * The message and error dialogs unwind the book lock to a saved level before showing a modal pane
 * and rewind it afterwards. Changes go up to the owning design editor through designChanged and
 * out to registered Listener objects. Command UI state is refreshed lazily: when
 * m_bUIInfoNeedsValidated is set, validateCommandUIInfo refreshes every handler once and clears
 * the flag.
 */
package com.f1j.swing.designer;

import com.obvivio.util.Debug;
import com.f1j.mvc.Model;
import com.f1j.ss.AccessDeniedException;
import com.f1j.ss.reports.InvalidDataException;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.CommandUI;
import com.f1j.swing.tools.OptionPane;
import com.f1j.swing.tools.RscAccelerator;
import com.f1j.util.Array;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Message;
import com.f1j.util.Obj;
import com.f1j.util.StringHelpers;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Subclasses supply the control, selection, picker text and icon, closing and stopping; the base
 * class owns locking, command dispatch, listener notification and error display.
 */
public abstract class Editor {
    public static final int TOOLBAR_HEIGHT = 26;
    public static final int TOOLBAR_BUTTONSPACE = 2;
    public static final Dimension CLOSE_BUTTON_DIMENSION = new Dimension(17, 17);

    /*
     * Instance data
     */

    private final DesignEditor m_design;

    DesignFrame m_designFrame;   // frame which owns this editor
    JBook m_jBook;   // book contained in this editor, can be null

    /**
     * Set by getLock and rewindLock, cleared by unwindLock, and cleared by releaseLock once the
     * group no longer reports a held lock; releaseLock falls back to it when the book has no
     * group.
     */
    Group m_lockedGroup; // the group object which is locked (if any)

    /**
     * setMessages can replace this with another vector, including null, which
     * haveMessagesToDisplay tolerates.
     */
    private Vector<Message> m_Msgs = new Vector<Message>();

    /**
     * Handlers are tried in insertion order; the constructor adds CommandReports first, so
     * handlers added later see a command only if earlier ones decline it.
     */
    Array<CommandBase> m_commandHandlers = new Array<CommandBase>(CommandBase.class);



    /** This flag is not part of the command handlers
     * since it is shared amoung all of them (and its a bit easier to manage that way.
     */
    boolean m_bUIInfoNeedsValidated;

    /**
     * True only for the editor constructed with a null owner, that is the design itself.
     */
    final boolean m_isDesign;

    /**
     * Interface to abstract listeners.
     */
    public interface Listener {
        /**
         * Called by fireApplyEvent on every registered listener, in registration order.
         */
        public void onApply(Editor f);

        /**
         * Called by notifyListeners, which changed runs after forwarding the change to the design.
         */
        public void editorChanged(Editor f);
    }

    /**
     * Iterated by index with size read on each pass, so a listener added at the end during
     * notification is also called in that pass.
     */
    private final List<Listener> m_listeners = new ArrayList<Listener>();

    /**
     * Creates an editor.
     * 
     * @param owner design editor, or <code>null</code> if this editor is the design itself
     * @param control book shown by this editor
     */

    Editor(DesignEditor owner, JBook control) {
        m_jBook = control;
        // A null owner means this editor is the design; the cast then makes m_design point back to
        // this, which designChanged uses to detect a design that did not override it.
        m_isDesign = owner == null;
        if (m_isDesign)
            owner = (DesignEditor) this;

        m_design = owner;

        // The reports handler gets the resolved owner, so the design editor passes itself rather
        // than null.
        m_commandHandlers.add(new CommandReports(owner));
    }

    final void beep() {
        Toolkit.getDefaultToolkit().beep();
    }

    void showMessage(String text) {
        beep();
        m_jBook.childIsActive();
        // The lock level is saved and fully unwound so the modal dialog does not run with the book
        // locked; the finally block restores the same level even if the dialog throws.
        int lockLevel = unwindLock();
        try {
            OptionPane.showMessageDialog(m_designFrame, text, m_jBook.getApplicationName(),
                    JOptionPane.INFORMATION_MESSAGE);
        } finally {
            rewindLock(lockLevel);
        }
    }

    Vector<Message> getMsgs() {
        return m_Msgs;
    }

    void setMessages(Vector<Message> msgs) {
        // The vector is stored as given, not copied, so later changes by the caller show up here.
        m_Msgs = msgs;

        // The dialog opens only when at least one message qualifies and the user preference for
        // showing messages on error is on; otherwise the messages are kept without display.
        if (haveMessagesToDisplay()) {
            if (DesignFrame.getPreferences().getDisplayMessagesOnErr()) {
                m_designFrame.showMessageDlg(this);
                m_designFrame.getMessageDlg().resetMessages(getMsgs());
            }
        }
    }

    boolean haveMessagesToDisplay() {
        if (getMsgs() == null)
            return false;
        for (Message msg : getMsgs()) {
            // Only types greater than 2 count; a list whose types are all 2 or less returns false,
            // as do a null or an empty list.
            if (msg.getType() > 2)
                return true;
        }

        return false;
    }

    void clearMessages() {
        // Empties the current vector in place, so a dialog already holding the same vector sees it
        // empty, and then refreshes the dialog if one exists.
        getMsgs().removeAllElements();
        if (m_designFrame.getMessageDlg() != null) {
            m_designFrame.getMessageDlg().resetMessages(getMsgs());
        }
    }

    /**
     * Specify whether an editor really needs exclusive access
     */
    public abstract boolean wantsExclusive();

    abstract Object getControl();

    /**
     * Must run before any path that reaches m_designFrame, such as setMessages, showMessage,
     * hideMyself or a handled onCommand.
     */
    void setGuiOwner(Object frameImpl) {
        m_designFrame = (DesignFrame) frameImpl;
    }

    protected abstract boolean isClosable();

    public boolean isDesign() {
        return m_isDesign;
    }

    public abstract boolean isSelected();

    public abstract void setSelected(boolean fSelect) throws PropertyVetoException;

    public abstract String getPickerText();

    public abstract Object getPickerIcon();

    public abstract String getPickerTip();

    public DesignFrame getDesignFrame() {
        return m_designFrame;
    }

    /**
     * The base answer is false for every object; subclasses that edit a particular object override
     * it.
     */
    public boolean isEditorFor(Object obj) {
        return false;
    }

    /**
     * This removes listeners etc, as a first step to being garbage collected
     */
    public abstract void stop();

    /**
     * Non-design editors forward to the design editor; the design itself must override this, since
     * reaching the base version from the design throws.
     */
    protected void designChanged() {
        DesignEditor designEditor = getDesignEditor();
        if (designEditor == this) {
            throw new RuntimeException("Design did not override, or called into designChanged");
        }
        designEditor.designChanged();
    }

    protected void changed() {
        // The design is told first, then this editor's own listeners.
        designChanged();
        notifyListeners();
    }

    void getLock() {
        m_jBook.getLock();
        // Records the book's group right after locking, so releaseLock can release that same group
        // later.
        m_lockedGroup = m_jBook.getBook().getGroup();
    }

    void releaseLock() {
        // Prefers the group currently on the book, falling back to the recorded one when the book,
        // its model or its group is missing.
        if (m_jBook != null) {
            final Model book = m_jBook.getBook();
            if (book != null) {
                final Group group = book.getGroup();
                if (group != null) {
                    assert m_lockedGroup == group ||
                            Obj.actrace("Changing Document.m_lockedGroup from " + m_lockedGroup + " to " + group);
                    // This assertion accepts a null recorded group but fails on a different one.
                    assert m_lockedGroup == group || m_lockedGroup == null;

                    m_lockedGroup = group;
                }
            }
        }

        if (m_lockedGroup != null) {
            // Releases one level; the reference is kept while the group still reports a lock, so
            // nested getLock calls each release in turn.
            m_lockedGroup.releaseLock();

            if (!m_lockedGroup.hasLock()) {
                m_lockedGroup = null;
            }
        }
    }

    void rewindLock(int lockLevel) {
        m_jBook.rewindLock(lockLevel);
        // Re-reads the group because unwindLock cleared it; lockLevel must be the value returned
        // by the matching unwindLock.
        m_lockedGroup = m_jBook.getBook().getGroup();
    }

    int unwindLock() {
        // Cleared because the lock is no longer held after unwinding; the returned level has to be
        // passed back to rewindLock.
        m_lockedGroup = null;
        return m_jBook.unwindLock();
    }

    DesignEditor getDesignEditor() {
        return m_design;
    }

    void requestFocus() {

    }

    /**
     * Returns true when a handler accepted the command or an error was caught and reported; only
     * then is the frame's command UI info invalidated.
     */
    public boolean onCommand(int nID, int nCode, Component comp) {
        getLock();
        boolean handled = false;

        try {
            // Cancel copy/cut regions for all commands but clipboard cmds.
            switch (nID) {
            case 1073742020:
            case 1073742021:
            case 1073742022:
            case 1073742057:
            case 1073742058:
            case 1073742073:
            case 1073742074:
            case 1073742075:
            case 1073742089:
            case 1073742146:
            case 1073742147:
            case 1073742149:
                break;
            default:
                m_jBook.cancelClipboard();
                break;
            }
            boolean fContinue = true;

            // Try to avoid the cost of 2 calls to getCommandHandlerCount()
            // Esp as its not just a field access.
            int n = this.getCommandHandlerCount();
            // Stops at the first handler that returns true; later handlers never see the command.
            for (int i = 0; fContinue && i < n; i++) {
                if (getCommandHandler(i).onCommand(nID, nCode, comp)) {
                    fContinue = false;
                    handled = true;
                }
            }
        } catch (Throwable e) {
            // Not sure we should do this. JBook does not catch it's errors.
            if (e instanceof java.lang.OutOfMemoryError) {
                // An out-of-memory error is replaced with an F1Exception, so the regular error
                // dialog can report it.
                e = new F1Exception((short) 3);
            } else if (e instanceof java.lang.reflect.InvocationTargetException) {
                // Reflection wrappers are unwrapped so the dialog reports the underlying
                // exception.
                e = ((InvocationTargetException) e).getTargetException();
            }

            // A caught error counts as handled, so no later handler is tried and the UI info is
            // still invalidated.
            handled = true;

            /**
             * Ignore locked cells exceptions, if we are not supposed to show error messages per user's selection in options
             */
            if ((e instanceof AccessDeniedException) &&
                    (((AccessDeniedException) e).getType() == AccessDeniedException.eLockedCells) &&
                    (!m_jBook.getSheetViewInfo().isAllowLockedCellsErrMsg())) {
                // Do nothing
            }
            else {
                showError(e);
            }

        } finally {
            // The lock taken at entry is released even when a handler throws.
            releaseLock();
        }

        if (handled) {
            m_designFrame.invalidateCommandUIInfo();
        }
        return handled;
    }

    /**
     * Returns true as soon as one handler claims the UI element; false means no handler did.
     */
    public boolean updateCommandUI(CommandUI cmdUI, Component comp) {
        boolean fCancelContinue = false;
        int n = this.getCommandHandlerCount();
        for (int i = 0; i < n; i++) {
            if (getCommandHandler(i).updateCommandUI(cmdUI, comp)) {
                fCancelContinue = true;
                break;
            }
        }

        return fCancelContinue;
    }

    public void beforeUpdateCommandUI(int nID) {
        // This param is not currently in use. If a nID is really not needed,
        // consider making the calling code more efficient, rather than throw off warnings.
        assert nID >= 0 : "Here because nID is never used, do we really need it?";

        if (m_jBook != null) {
            m_jBook.childIsActive();
        }
        // The book is marked as the active child before the handlers refresh their UI info.
        validateCommandUIInfo();
    }

    public abstract RscAccelerator getDynamicAccelerators();

    CommandBase getCommandHandler(int i) {
        return m_commandHandlers.getObject(i);
    }

    int getCommandHandlerCount() {
        return m_commandHandlers.getSize();
    }

    void validateCommandUIInfo() {
        if (m_bUIInfoNeedsValidated) {
            // the m_jBook check may be redundant but best to be cautious
            if ((m_jBook != null) && (m_jBook.getBook() != null)) {
                getLock();
                try {
                    // The handlers are skipped entirely while the book reports restricted API
                    // access.
                    if (!m_jBook.getBook().isAPIRestricted()) {
                        int n = getCommandHandlerCount();
                        for (int i = 0; i < n; i++) {
                            getCommandHandler(i).updateCommandUIInfo();
                        }
                    }
                } catch (Throwable e) {
                    // Logging runs inside the assert, so failures are logged only with assertions
                    // enabled and otherwise swallowed.
                    assert(Debug.logException(e));
                } finally {
                    releaseLock();
                }
            }
            // Cleared even when the book is missing or the refresh failed, so nothing is retried
            // until the flag is set again.
            m_bUIInfoNeedsValidated = false;
        }
    }

    /**
     * Shows exceptions with extended error messages
     * 
     * @param e the exception being thrown.
     */
    void showExtendedError(F1Exception e) {
        assert Obj.dumpDebugInfo(e, "Got exception");
        beep();
        // The text is the localized message, falling back to the exception's string in
        // parentheses, plus the description (or getMessage) after a blank line unless it is empty
        // or the same; e.g. "Bad value" and "Expects a number" give "Bad value\n\nExpects a
        // number".
        String msg = e.getLocalizedMessage();
        if (StringHelpers.isNullOrEmpty(msg)) {
            msg = "( " + e + " )";
        }
        String desc = e.getDescription();
        if (desc == null) {
            desc = e.getMessage();
        }
        if (StringHelpers.isNotNullOrEmpty(desc) && !desc.equals(msg)) {
            msg += "\n\n" + desc;
        }
        m_jBook.childIsActive();
        int lockLevel = unwindLock();
        try {
            // Wrapped at 80 columns because the combined text can be long; this dialog is parented
            // to the book, not the frame.
            OptionPane.showMessageDialog(m_jBook, StringHelpers.wrapString(msg, 80), m_jBook.getApplicationName(),
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            rewindLock(lockLevel);
        }
    }

    void showError(Throwable e) {
        // show extended error for error codes 76 and 99 and for matrix script errors
        if (e instanceof F1Exception) {
            F1Exception f1e = (F1Exception) e;
            short error = f1e.getError();
            // These two error codes and matrix script data errors take the extended path; the
            // return skips the plain dialog.
            if ((error == 76) ||
                    (error == 99) ||
                    (f1e.getType() == InvalidDataException.eMatrixScriptError)) {
                showExtendedError(f1e);
                return;
            }
        }

        assert Obj.dumpDebugInfo(e, "Got exception");
        beep();
        String msg = e.getLocalizedMessage();
        // A null or empty localized message falls back to the exception's string in parentheses,
        // e.g. "( java.lang.IllegalStateException )".
        if ((msg == null) || (msg.equals("")))
            msg = "( " + e + " )";
        m_jBook.childIsActive();
        int lockLevel = unwindLock();
        try {
            OptionPane.showMessageDialog(m_jBook, msg, m_jBook.getApplicationName(), JOptionPane.ERROR_MESSAGE);
        } finally {
            rewindLock(lockLevel);
        }
    }

    /**
     * Closes this editor.
     */
    abstract boolean close();

    void addListener(Listener l) {
        m_listeners.add(l);
    }

    void removeListener(Listener l) {
        m_listeners.remove(l);
    }

    void notifyListeners() {
        for (int i = 0; i < m_listeners.size(); ++i) {
            Listener l = m_listeners.get(i);
            l.editorChanged(this);
        }
    }

    protected void fireApplyEvent() {
        for (int i = 0; i < m_listeners.size(); ++i) {
            Listener l = m_listeners.get(i);
            l.onApply(this);
        }
    }

    void hideMyself() {
        // Removes this editor from the workspace of the design's frame.
        getDesignEditor().m_designFrame.getWorkspace().removeEditor(this);
    }

    /**
     * Builds HTML so a tab label can mix bold and italic text; ("Report", "/tmp/a.sod") gives
     * "<html><body><b>Report: </b><i>/tmp/a.sod</i></body></html>", while a null path closes the
     * bold with no colon.
     */
    protected static String makePrettyTabTitle(String fixedText, String filePath) {
        String html = "<html><body>";
        html += "<b>" + fixedText;
        if (filePath != null) {
            html += ": </b><i>" + filePath + "</i>";
        } else {
            html += "</b>";
        }
        html += "</body></html>";
        return html;
    }

    /**
     * Close toggle for a tab: toggled means the control is visible, and toggling hides the whole
     * editor.
     */
    protected class EditorCloseToggle implements LafHelper.Toggle {
        private final JComponent m_control;

        EditorCloseToggle(JComponent control) {
            m_control = control;
        }

        public boolean isToggled() {
            return m_control.isVisible();
        }

        public boolean toggle() {
            // It only hides; calling it on a hidden control does nothing, and the return reports
            // visibility as read after the call.
            if (isToggled()) {
                hideMyself();
            }
            return isToggled();
        }
    }

}
