package com.f1j.swing.designer;

import com.obvivio.util.Collections;
import com.obvivio.util.Debug;
import com.obvivio.util.EnumerationIterator;
import com.obvivio.util.IndirectValue;
import com.obvivio.util.Version;
import com.f1j.data.GrantExpressions;
import com.f1j.data.XMLOptions;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.JdbcQuery;
import com.f1j.office.CompatibilityMode;
import com.f1j.office.GroupCompatibilityOptions;
import com.f1j.ss.ApplicationContext;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentCancelException;
import com.f1j.ss.DocumentHelper;
import com.f1j.ss.DocumentOpenCallback;
import com.f1j.ss.DocumentSaveCallback;
import com.f1j.ss.DocumentType;
import com.f1j.swing.common.JDKAdapter;
import com.f1j.swing.common.RscImageFactory;
import com.f1j.swing.designer.selectablepane.Option;
import com.f1j.swing.designer.selectablepane.Pane;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.CommandListener;
import com.f1j.swing.tools.CommandUI;
import com.f1j.swing.tools.DialogPreferences;
import com.f1j.swing.tools.DialogTracker;
import com.f1j.swing.tools.DockableToolbar;
import com.f1j.swing.tools.DockingArea;
import com.f1j.swing.tools.JMenuBar;
import com.f1j.swing.tools.MenuResourceManager;
import com.f1j.swing.tools.OptionPane;
import com.f1j.swing.tools.RscAccelerator;
import com.f1j.swing.tools.ToolBarResourceManager;
import com.f1j.swing.tools.WarningDlg;
import com.f1j.swing.tools.layout.Constants;
import com.f1j.swing.tools.progress.JobListenerProgressImpl;
import com.f1j.swing.ui.ss.report.RunReportDialog;
import com.f1j.swing.ui.ss.report.RunReportDialogModel;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.InvalidFileException;
import com.f1j.util.JNIMethods;
import com.f1j.util.JobListener;
import com.f1j.util.Locale;
import com.f1j.util.Message;
import com.f1j.util.MessageListener;
import com.f1j.util.NameSpace;
import com.f1j.util.Obj;
import com.f1j.util.RscBase;
import com.f1j.util.StringHelpers;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.FontUIResource;

public class DesignFrame extends JFrame implements CommandListener, MessageListener, WindowListener, KeyListener,
        ComponentListener, Preferences.Listener, PropertyChangeListener, Runnable, TextAreaOutputStream.OnOutputListener
{

    // -----------------------------------------------------------------------------------------------------------------
    // Member Data --
    // -----------------------------------------------------------------------------------------------------------------

    Workspace   m_workspace = null;

    FileHelper  m_fileHelper;

    UndoManager m_undoManager;

    DialogTracker m_dlgTracker;

    /* various menus and toolbars */
    RscAccelerator        m_accel;        // single menu
    RscAccelerator        m_accelCell;    // single menu
    RscAccelerator        m_accelObj;     // single menu

    JMenuBar              m_menuBar;      // main menu

    DockableToolbar       m_tbMenu;
    DockableToolbar       m_tbStandard;
    DockableToolbar       m_tbFormat;
    DockableToolbar       m_tbDrawing;
    DockableToolbar       m_tbPivot;
    DockableToolbar       m_tbForms;

    // data explorer
    PivotFieldList        m_pivotFieldList;       // pivot explorer
    TextAreaOutputStream  m_consoleWindow;

    // radio button icons
    ImageIcon             m_iconGeneralRDO;  // i18n; for dec-sep; group formats
    ImageIcon             m_iconCurrencyRDO; // i18n; for dec-sep; group formats

    // used to hold the two docked toolbars and the center container.
    DesktopSplitter m_desktop;

    int         m_iChildNumber;

    private String    m_designTabName;
    private String    m_viewTabName;

    private CommandDesigner         m_commandHandler;
    private int                     m_iBookNumber;

    private boolean                 m_bWindowsLookAndFeel = "Windows".equals(UIManager.getLookAndFeel().getName());

    Component[] m_closableTools;
    private Workspace.EditorsListener m_currentEditorsListener;
    private Component m_dataExplorer = null;

    private boolean                 m_editorNeedsFocus = true;
    private String                  m_lastDataCacheGUID;
    private boolean                 m_bTryingToDispose;

    public static LoggingPreferences getLoggingPreferences()
    {
        return Designer.getInstance().ensureLoggingPreferences();
    }

    public static Preferences getPreferences()
    {
        return Designer.getInstance().ensurePreferences();
    }

    public static Group getGroup()
    {
        return Designer.getInstance().ensureGroup();
    }

    ApplicationContext getApplicationContext()
    {
        return Designer.getInstance().getApplicationContext();
    }

    /**
     * Bring the report view up to date and show it, either in an external
     * application or in the view editor.
     */
    public void viewReport()
    {
        // The view file is enabled and synchronised before the choice between external and
        // in-editor display, so both paths see current output.
        getWorkspace().setViewFileEnabled(true);
        getWorkspace().syncView();
        if (getPreferences().showReportInExcel())
            getWorkspace().openViewExternally();
        else
            ensureViewIsCurrent();
        requestFocus();
    }

    void setEditorNeedsFocus(boolean editorNeedsFocus)
    {
        m_editorNeedsFocus = editorNeedsFocus;
    }

    public void clearOutput()
    {
        m_consoleWindow.clearContents();
    }

    public UndoManager getUndoManager()
    {
        return m_undoManager;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Construction --
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Create the designer frame.
     *
     * @param tempFileNames Array of filenames to be opened after DesignFrame is created.
     */

    protected DesignFrame(String[] tempFileNames)
    {
        setVisible(false);
        m_closableTools = new Component[]{LafHelper.getInstance().createTabCloseButton(new ClosableToggle())};

        int             state;
        JDKAdapter      jdkAdapter = JDKAdapter.getJDKAdapter();

        Group g =Designer.getInstance().ensureGroup();
        g.getLock();
        try
        {
            m_tempFileNames = tempFileNames;

            g.m_bShowChartTips = Designer.getInstance().ensurePreferences().isChartTips();
            int jdkVer = Version.getJDKVersion();
            jdkVer = jdkVer &= ~0xFF;                       // get rid of letter
            // Below the minimum version a message is shown and the process exits with status 1. No
            // workspace exists yet, so showMessage falls back to a beep and a dialog.
            if (jdkVer < 17039872)
            {
                showMessage(getRscString(1073741824));
                // Don't quit executable if we're back ended through a debugger.
                if (!Debug.s_bIsDebugging)
                    System.exit(1);
            }

            // set the app icon
            setIconImage(RscImageFactory.getImage(
                getResources(), 1073741966, RscImageFactory.standardBackground));
            // Listen for preference changes
            Designer.getInstance().ensurePreferences().setListener(this);
            setDefaultTitle();
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            addWindowListener(this);
            addComponentListener(this);
            jdkAdapter.addKeyboardFocusListener("focusOwner", this);

            // Makes the frame displayable before its bounds and extended state are restored.
            addNotify();
            /* restore size of the frame */
            setBounds(Designer.getInstance().getDesignerRect());
            // Copies the bounds the frame actually got back into the preference rectangle, so
            // later moves and resizes start from real values.
            Designer.getInstance().ensurePreferences().getDesignerRect().setBounds(getBounds());

            validate();

            /* restore extended state, but never start iconified */
            jdkAdapter.setExtendedState(this, Designer.getInstance().ensurePreferences().getExtendedState() & ~Frame.ICONIFIED);

            /* re-dimension and make visible */
            setVisible(true);
            validate();
        }
        finally
        {
            g.releaseLock();
        }

        // Bounds are remembered only when the frame is maximized in neither direction, so a
        // maximized size never replaces the normal size that is restored next time. componentMoved
        // and componentResized keep the same rule.
        state = jdkAdapter.getExtendedState(this);
        if ((state & (JFrame.MAXIMIZED_HORIZ | JFrame.MAXIMIZED_VERT)) == 0)
            Designer.getInstance().ensurePreferences().setDesignerRect(getBounds());

        repaint();

    }

    private RscBase getResources()
    {
        return Designer.getInstance().ensureResources();
    }


    /**
     * Returns the application name of the group.
     *
     * @return Application Name
     */
    public String getApplicationName()
    {
        Group g =Designer.getInstance().ensureGroup();
        g.getLock();
        try
        {
            return g.getApplicationName();
        }
        finally
        {
            g.releaseLock();
        }
    }

    /**
     * completes creation of child window and gets it on screen.
     */
    public void paint(Graphics g)
    {
        Group g2 =Designer.getInstance().ensureGroup();
        g2.getLock();
        try
        {
            super.paint(g);
            // Creation is deferred to the first paint and runs later on the event thread through
            // run(). Each paint before creation finishes queues another run(), and validateCreate
            // turns the extras into no-ops.
            if (!m_bCreated)
            {
                SwingUtilities.invokeLater(this);
            }
        }
        finally
        {
            g2.releaseLock();
        }
    }

    /**
     * Toggled only when the dock is visible, so the call always leaves it hidden.
     */
    protected void hidePivotFieldList()
    {
        if (m_desktop.getInnerTallDock().isVisible())
        {
            m_desktop.getInnerTallDock().toggleVisible();
        }
    }

    public void dispose()
    {
        // Signals updateAfterClose, which may run during disposal, not to queue a command UI
        // refresh. The finally resets the flag even if disposal throws.
        m_bTryingToDispose = true;
        try
        {
            Designer.getInstance().ensurePreferences().setExtendedState(JDKAdapter.getJDKAdapter().getExtendedState(this));
            Designer.getInstance().ensurePreferences().setChartTips(Designer.getInstance().ensureGroup().m_bShowChartTips);
            hidePivotFieldList();
            Designer.getInstance().ensurePreferences().write();

            // write data explorer preferences
            try
            {
                // A failure to write explorer or dialog preferences is logged and does not stop
                // disposal.
                DataExplorerPreferences.writePreferences();
                DialogPreferences.storeProperties();
            }
            catch (F1Exception e)
            {
                Debug.logException(e);
            }
            catch (IOException e2)
            {
                Debug.logException(e2);
            }

                /* clear ourself to avoid more notifies */
            Designer.getInstance().ensurePreferences().setListener(null);

            super.dispose();
        }
        finally
        {
            m_bTryingToDispose = false;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Operations --
    // ---------------------------------------------------------------------------------------------------------------

    boolean m_bCreated;

    /**
     * This one entry point serves both deferred creation (queued from paint) and deferred command
     * UI refresh (queued from invalidateCommandUIInfo). The repaint manager is resumed in the
     * finally, after the group lock is released, so repaints held back during create() are let
     * through even if creation fails.
     */
    public void run()
    {
        Designer.getInstance().ensureGroup().getLock();
        try
        {
            validateCreate();
            validateCommandUIInfo();
            if (m_dataExplorer != null)
            {
                m_dataExplorer.repaint();
            }
            if (m_editorNeedsFocus && (getActiveEditor() != null))
            {
                m_editorNeedsFocus = false;
                getActiveEditor().requestFocus();
            }
        }
        finally
        {
            Designer.getInstance().ensureGroup().releaseLock();
            validateRepaintManager();
        }
    }

    /**
     * Stops the workspace, if any, and disposes the frame.
     */
    public void killYourself()
    {
        if (getWorkspace() != null)
            getWorkspace().stop();
        dispose();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Workspace Data --
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Return pretty tab name for Design Editor.
     *
     * @return  Pretty tab name for Design Editor;
     */
    public String getDesignTabName()
    {
        if (m_designTabName == null)
            m_designTabName = getResources().getString(1073742202);
        return m_designTabName;
    }

    /**
     * Return pretty tab name for View Editor.
     *
     * @return  Pretty tab name for View Editor;
     */
    public String getViewTabName()
    {
        if (m_viewTabName == null)
            m_viewTabName = getResources().getString(1073742203);
        return m_viewTabName;
    }

    /**
     * Simultaneously update both the information
     * that determines which command UI's get set and
     * the information that feeds the optionPane.  This provides for
     * the tabbing of options that cause action.
     */
    public void invalidateCommandUIInfoAndTabs()
    {
        // Update tab in note book.
        if (getWorkspace() != null)
        {
            m_desktop.getSelectablePane().updateOptions(
                    new OptionFromEditorCollection(getWorkspace().getEditorCollection()),
                    getWorkspace().getCurrentEditorIndex());

            // Invalidate the command UI. (Otherwise, the toolbars will not respond properly
            // to internal tab-order switching.)
            invalidateCommandUIInfo();
        }
    }

    JobListener createJobListener(int titleStringId, int messageStringId)
    {
        String title = getRscString(titleStringId);
        String message = getRscString(messageStringId);
        return new JobListenerProgressImpl(this, getGroup(), title, message);
    }

    void setWorkspace()
    {
        JBook book = Designer.createJBook(getApplicationContext());
        setWorkspace(new Workspace(new DesignEditor(book, null, null, null)));
    }

    void setWorkspace(Workspace workspace)
    {
        // A workspace may be replaced only when none is set or the current one is vanilla.
        // Clearing to null is always allowed.
        assert m_workspace == null || m_workspace.isVanilla() || workspace == null;
        if (m_workspace != null)
        {
            ((DataExplorerPanel)m_dataExplorer).removeFrom(this);
            Workspace currentWorkspace = getWorkspace();
            // The field is cleared before teardown, so getWorkspace() and getDesign() return null
            // while the old workspace saves and closes. As a result, copyGuiPreferences on the
            // next line stores only toolbar placements, not dock settings, and the editors
            // listener does not reject events from the old workspace.
            m_workspace = null;
            currentWorkspace.saveProperties();
            copyGuiPreferences();
            currentWorkspace.removeEditorsListener(m_currentEditorsListener);
            // An empty option list with index -1 leaves the selectable pane with no tab selected.
            m_desktop.getSelectablePane().updateOptions(
                    new ArrayList<Option>(), -1);
            currentWorkspace.getDesign().close();
        }
        m_workspace = workspace;
        if (getWorkspace() != null)
        {
            getWorkspace().setGuiOwner(this);
            m_currentEditorsListener = new WorkspaceEditorsListener();
            getWorkspace().addEditorsListener(m_currentEditorsListener);
            m_dataExplorer = createDataExplorer();
            m_desktop.getOuterTallDock().setContents(
                    getResources().getString(1073741852),
                    m_dataExplorer, false, null);
            showOutputWindow();
            getWorkspace().syncView();
            SwingUtilities.invokeLater(new RequestFocusRunnable(this));
        }
        else
        {
            m_dataExplorer = null;
            m_desktop.getOuterTallDock().clearContents();
            m_desktop.getWideDock().clearContents();
            setDefaultTitle();
        }
        m_desktop.setVisible(true);
        // When the workspace was just cleared, getActiveEditor() is null, so update4Children
        // returns without touching its null argument.
        update4Children(getDesign(), false);
        invalidateCommandUIInfo();
        if (getDesign() != null)
        {
            // Removes leftover files starting with TEMP_FILE_PREFIX, both next to the executable
            // and in the workspace directory of the book's file.
            cleanupTempFiles(getExecutableFile().getParentFile());
            cleanupTempFiles(Workspace.getWorkspaceDirectory(getDesign().jBook().getDocument().getFile()));
            getDesign().jBook().requestFocus();
        }
    }

    /**
     * Return workspace associated with this window.
     *
     * @return Workspace
     */
    public Workspace getWorkspace()
    {
        return m_workspace;
    }

    /**
     * Return design part of workspace.
     *
     * @return DesignEditor
     */
    public DesignEditor getDesign()
    {
        if (m_workspace != null)
        {
            return m_workspace.getDesign();
        }
        return null;
    }

    /**
     * Test whether a workspace can be replaced by a new workspace.
     *
     * @param allowVanilla The truth value to return if the workspace is vanilla.
     * @return The workspace can be replaced if it does not exist, or if allowVanilla is TRUE
     * and the workspace is vanilla.
     */
    boolean canReplaceWorkspace(boolean allowVanilla)
    {
        return ((m_workspace == null) || (allowVanilla && m_workspace.isVanilla()));
    }

    /**
     * Return currently active workspace editor.
     *
     * @return Editor
     */
    // find the active Editor for this child, null if none
    protected Editor getActiveEditor()
    {
        if (m_workspace != null)
        {
            return m_workspace.getCurrentEditor();
        }
        return null;
    }

    /**
     * Gets the current editor frame and
     * calls on DesignEditor.childIsActive, which in turn calls on BookEvents.childActivate,
     * which updates the formulaBar, etc.
     */
    void childIsActive()
    {
        Editor activeEditor = getActiveEditor();
        if (activeEditor != null)
        {
            if (activeEditor instanceof JBookEditorBase)
            {
                activeEditor.getLock();
                try
                {
                    ((JBookEditorBase)activeEditor).jBook().childIsActive();
                }
                finally
                {
                    activeEditor.releaseLock();
                }
            }
        }
    }

    String getRscString(int stringID)
    {
       return getResources().getString(stringID);
    }

    char getRscChar(int charID)
    {
       return getResources().getChar(charID);
    }

    /**
     * Pre-increment: the first call returns 1.
     */
    int nextBookNumber()
    {
        return ++m_iBookNumber;
    }

    /**
     * Set the Look+Feel of any java dialogs contained within this frame.
     *
     * @param name pathname of Look+Feel.
     */
    void setLookAndFeel(String name)
    {
        setLookAndFeel(this, name);
    }

    void saveDataExplorerState()
    {
        if (m_dataExplorer instanceof DataExplorerPanel)
        {
            m_workspace.setProperty(
                "data_explorer_expansion",
                ((DataExplorerPanel)m_dataExplorer).getRowExpansionString());
            m_workspace.setProperty(
                "sorted_data_sets",
                ((DataExplorerPanel)m_dataExplorer).getSortedDataSetsString());
        }
    }

    DataExplorerPanel getDataExplorer()
    {
        return (m_dataExplorer instanceof DataExplorerPanel) ?
            (DataExplorerPanel)m_dataExplorer : null;
    }

    public static String getDefaultFilePath()
    {
        return Designer.getInstance().ensurePreferences().getDefaultFileLocation();
    }

    /**
     * Skipped when the requested class name matches the current look and feel. After a change, the
     * frame's Windows flag, menu bar and component tree are updated, and the file choosers are
     * cleared so they are not reused with the old UI. Any failure is only logged, and only with
     * assertions on.
     */
    static void setLookAndFeel(DesignFrame frame, String lf)
    {
        String laf;
        try
        {
            laf = UIManager.getLookAndFeel().getClass().getName();

            if (!laf.equals(lf))
            {
                UIManager.setLookAndFeel(lf);
                if (frame != null)
                {
                    frame.m_bWindowsLookAndFeel = "Windows".equals(UIManager.getLookAndFeel().getName());
                    frame.setJMenuBar(frame.isWindowsLookAndFeel() ? frame.m_menuBar : null);
                    SwingUtilities.updateComponentTreeUI(frame);
                    frame.m_fileHelper.clearChoosers();
                }
            }
        }
        catch (Throwable e)
        {
            assert com.f1j.util.Debug.logExceptionAndAssert(e);
               // ignore exception...worst case optional laf is used
        }
    }

    boolean isWindowsLookAndFeel()
    {
        return m_bWindowsLookAndFeel;
    }

    /**
     * Show the message in the best way to the user.
     *
     * @param msg   message to be shown to the user.
     */
    void showMessage(String msg)
    {
        Editor editor = getActiveEditor();
        if (editor != null)
            editor.showMessage(msg);
        else
        {
            Toolkit.getDefaultToolkit().beep();
            OptionPane.showMessageDialog(
                this, msg, getApplicationName(), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Show the message in the best way to the user.
     * <br>
     * This should only be used call when *best*... do not
     * use this to create  a "book" messagebox there is a
     * DLG for that.
     *
     * @param msg   message to be shown to the user.
     */
    void showMessageAndError(String msg, Throwable e)
    {
        // For example, msg "Save failed" with exception message "disk full" gives "Save failed\n(
        // disk full )". With a null or empty message, the exception's toString() is used inside
        // the parentheses.
        String s = e.getLocalizedMessage();
        if (s == null || "".equals(s))
            s = msg + "\n( " + e + " )";
        else
            s = msg + "\n( " + s + " )";
        showMessage(s);
    }

    /**
     * Called by DesignEditor to indicate that the file/caption is updated
     * and the commands should be disabled.
     *
     * @param be Editor for which updated file/caption required (should be this editor).
     */
    void updateAfterClose(JBookEditorBase be)
    {
        // Any failure while closing is only logged, and only when assertions are on. The caller
        // never sees it.
        try
        {
            m_dlgTracker.closeAll();
            update4Children(be, true);
            setWorkspace(null);
            // During dispose() no command UI refresh is queued for a frame that is being torn
            // down.
            if (!m_bTryingToDispose)
                invalidateCommandUIInfo();
            m_iChildNumber = 0;
        }
        catch (Throwable e)
        {
            assert com.f1j.util.Debug.logExceptionAndAssert(e);
        }
    }

    private void setDefaultTitle()
    {
        setTitle("");
    }

    /**
     * A non-empty title is prefixed to the application name, for example "Book1" gives "Book1 - "
     * followed by the application name. Null or empty gives the application name alone.
     */
    public void setTitle(String sTitle)
    {
        String sWork = "";
        if ((sTitle != null) && (sTitle.length() != 0))
        {
            sWork = sTitle + " - ";
        }

        super.setTitle(sWork + getApplicationName());
    }

    /**
     * Change titles of any opened "child" windows.
     */
    void update4Children(JBookEditorBase childToClose, boolean bClearUndos)
    {
        // Titles depend on how many frames show a design whose book name matches this one,
        // ignoring case. One frame gets the editor title, plus a read-only marker and a
        // compatibility-mode suffix when the book's mode differs from the group default. Several
        // frames are numbered in iteration order, for example "Sales:1" and "Sales:2". None gives
        // the default title.
        if (getActiveEditor() != null)
        {
            if (childToClose.isDesign())
            {
                String name = childToClose.bookName();
                Vector frames = new Vector();
                Iterator iter = Designer.getInstance().frames().iterator();
                DesignFrame psFrame;
                String title;
                for (; iter.hasNext(); )
                {
                    psFrame = (DesignFrame) iter.next();
                    if (psFrame.getDesign() != null && psFrame.getDesign().bookName().equalsIgnoreCase(name))
                        frames.addElement(psFrame);
                }
                String szReadOnly = getRscString(1073741991);
                DesignEditor be = getDesign();
                // The read-only state of this frame's book is applied to every matching frame's
                // title.
                boolean bReadOnly = be.jBook().getDocument().isReadOnly();
                int size = frames.size();
                if (size == 1)
                {
                    title = be.getTitle();
                    if (bReadOnly)
                        title += (' ' + szReadOnly);
                    CompatibilityMode newcm = be.jBook().getCompatibilityMode();
                    GroupCompatibilityOptions gco = GroupCompatibilityOptions.getInstance(getGroup());
                    if (newcm != gco.getCompatibilityMode())
                    {
                        if (newcm == CompatibilityMode.OFFICE_97)
                            title += getResources().getString(1073742423);
                        else
                            if (newcm == CompatibilityMode.OFFICE_2007)
                                title += getResources().getString(1073742424);
                            else
                                assert false;
                    }
                    if (!title.equals(getTitle()))
                    {
                        // With a single match, the title is set on that frame, found through the
                        // list rather than assumed to be this one.
                        psFrame = (DesignFrame) frames.iterator().next();
                        psFrame.setTitle(title);
                    }
                    if (bClearUndos)
                        m_undoManager.clearUndosLinkedToFrame(getActiveEditor());
                }
                else
                {
                    if (size > 1)
                    {
                        int i2 = 0;
                        for (Iterator iter2 = frames.iterator(); iter2.hasNext(); )
                        {
                            psFrame = (DesignFrame) iter2.next();
                            i2++;
                            title = name + ':' + i2;
                            if (bReadOnly)
                                title += (' ' + szReadOnly);
                            be = psFrame.getDesign();
                            if (!(be).getTitle().equals(title))
                                psFrame.setTitle(title);

                            if (bClearUndos)
                                m_undoManager.clearUndosLinkedToFrame(be);
                        }
                    }
                    else
                        setDefaultTitle();
                }
            }
        }
    }

    private void create()
    {
        BasicLocaleInfo li = Locale.getBasicLocaleInfo( null, Locale.getDefault() );
        m_iconGeneralRDO = RscImageFactory.getImageIcon(getResources(),
                                (li.m_ctDecimalSeparator.m_nWeight == ',') ?
                                    1073742195 : 1073742188,
                                SystemColor.control);

        m_iconCurrencyRDO = RscImageFactory.getImageIcon(getResources(),
                                (Locale.isParticularOf(1415342, li.m_lcidFormat) &&
                                Locale.isParticularOf(1415342, Designer.getInstance().ensurePreferences().getLocale()))
                                 ? 1073742196 :
                                                                1073742189,
                                                        SystemColor.control);

        m_fileHelper = new FileHelper(this);
        m_undoManager = new UndoManager(this);
        m_commandHandler = new CommandDesigner(this);
        m_dlgTracker = new DialogTracker();

        // hold back repaints until creation is done
        RepaintManager rm = RepaintManager.currentManager(this);
        // Repaints are suspended only when the installed manager is the library's own subclass.
        // The flag records that, so validateRepaintManager can cast and resume without checking
        // the type again.
        if(rm instanceof com.f1j.swing.common.RepaintManager)
        {
            ((com.f1j.swing.common.RepaintManager)rm).suspendInvoking();
            m_bNeedToResumeRepaintManagerInvoking = true;
        }
        getRootPane().repaint();

        Group g = Designer.getInstance().ensureGroup();
        JPanel panel = (JPanel)getContentPane();
        getRootPane().setOpaque(false);
        getLayeredPane().setOpaque(false);
        panel.setOpaque(false);

        panel.setLayout(new BorderLayout(0, 0));

        /* create the accelerators */

        m_accel = new RscAccelerator(g,this,
            getResources(), 1073742434);
        m_accelCell = new RscAccelerator(g, this, getResources(),
            1073742435);
        m_accelObj = new RscAccelerator(g, this, getResources(),
            1073742437);

        /* Create menu and toolbar resource managers for the DesignFrame. */
        MenuResourceManager mrm = new MenuResourceManager(g, getResources());

        m_menuBar = mrm.createMenuBar(this,
            1073742150,
            1073742154,
            m_accel, false);

        m_menuBar.setBorder(new EmptyBorder(0, 0, 0, 0));

            /* set as DesignFrame's menu */
        if(!isWindowsLookAndFeel())
            setJMenuBar(m_menuBar);

        ToolBarResourceManager tbrm = new ToolBarResourceManager(g, getResources());
        DockingArea topArea = new DockingArea((short) 0);
        DockingArea bottomArea = new DockingArea((short) 1);
        createDesktop();

            /* create menubar toolbars */
        m_tbMenu = mrm.createToolbar(this, topArea, bottomArea, this,
            1073742150,
            1073742154, m_accel,
            Designer.getInstance().ensurePreferences().getMenuToolbarPlacement());


            /* create auxiliary toolbars */

        com.f1j.ss.pivot.Preferences pivotPreferences =
            com.f1j.ss.pivot.Preferences.Factory.getPreferences(g);
        Designer.getInstance().ensurePreferences().initPivotPrefs(pivotPreferences);
        com.f1j.data.Preferences dataPreferences =
            com.f1j.data.Preferences.Factory.getPreferences(g);
        Designer.getInstance().ensurePreferences().initDataPrefs(dataPreferences);
        com.f1j.drawing.theme.Preferences drawingPreferences =
            com.f1j.drawing.theme.Preferences.Factory.getPreferences(g);
        Designer.getInstance().ensurePreferences().initThemePrefs(drawingPreferences);

        m_tbStandard = tbrm.createDockableToolbar(this, topArea, bottomArea, this,
            1073742164, Designer.getInstance().ensurePreferences().getStandardToolbarPlacement());
        m_tbFormat = tbrm.createDockableToolbar(this, topArea, bottomArea, this,
            1073742171, Designer.getInstance().ensurePreferences().getFormattingToolbarPlacement());
        m_tbDrawing = tbrm.createDockableToolbar(this, topArea, bottomArea, this,
                1073741873, Designer.getInstance().ensurePreferences().getDrawingToolbarPlacement());
        m_tbPivot = tbrm.createDockableToolbar(this, topArea, bottomArea, this,
            1073741829, Designer.getInstance().ensurePreferences().getPivotToolbarPlacement());
        m_tbForms = tbrm.createDockableToolbar(this, topArea, bottomArea, this,
                1073741896, Designer.getInstance().ensurePreferences().getFormsToolbarPlacement());

        panel.add("North", topArea);
        panel.add("South", bottomArea);

        // data explorer
        m_pivotFieldList = new PivotFieldList(this);
        m_pivotFieldList.setBorder(
            LafHelper.getInstance().createLightBorder(true, true, true, true));
        m_desktop.getInnerTallDock().setContents(
            getResources().getString(1073741853),
            m_pivotFieldList, false, null);

        // console window
        createOutputWindow();

        initializeODA();

        // open files that need to be opened as we come up
        if (m_tempFileNames != null)
        {
            // Each file is opened on its own. A failure is logged and printed, and the remaining
            // files are still opened.
            for (int i = 0; i < m_tempFileNames.length; i++)
            {
                try
                {
                    Designer.getInstance().ensureFileIsVisible(this, m_tempFileNames[i], null, (short) 20);
                }
                catch (Throwable ex)
                {
                    assert Debug.logException(ex);
                    System.out.println(getResources().formatString(1073741924, m_tempFileNames[i]));
                }
            }
        }
    }


    private Component createDataExplorer()
    {
        Component rslt;
        if (m_workspace != null)
        {
            DataExplorerPanel dep = new DataExplorerPanel(this);
            dep.setExpansionFromPropertyString(
                m_workspace.getProperty("data_explorer_expansion", ""));
            dep.setSortedDataSets(
                m_workspace.getProperty("sorted_data_sets", ""));
            rslt = dep;
        }
        else
            rslt = new JPanel();
        return rslt;
    }

    protected void refreshDataExplorer()
    {
        if (m_dataExplorer instanceof DataExplorerPanel)
        {
            ((DataExplorerPanel)m_dataExplorer).refresh();
        }
    }

    private void createOutputWindow()
    {
        m_consoleWindow = new TextAreaOutputStream();
        m_consoleWindow.addOnOutputListener(this);
        m_consoleWindow.getWindow().setBorder(
            LafHelper.getInstance().createLightBorder(true, true, true, true));
    }

    /**
     * Needs a workspace with a design, because it focuses that design's book. setWorkspace calls
     * it only after a workspace is set.
     */
    private void showOutputWindow()
    {
        // Make the JTextArea scrollable
        JScrollPane scrollPane = new JScrollPane(m_consoleWindow.getWindow());
        scrollPane.setPreferredSize(new Dimension(480, 480));
        m_desktop.getWideDock().setContents(
            getResources().getString(1073741850),
            scrollPane, false,
            new JComponent[]{new JLabel(getResources().getString(1073741851)),
                              new ShowReportOutputOnOutputCheckBox()});

        getDesign().jBook().requestFocus();
    }

    private class ShowReportOutputOnOutputCheckBox extends JCheckBox
    {
        ShowReportOutputOnOutputCheckBox()
        {
            addActionListener(new ActionListener());
            getModel().setSelected(Designer.getInstance().ensurePreferences().getReportOutputWindowShowOnOutput());
        }

        private class ActionListener implements java.awt.event.ActionListener
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                Designer.getInstance().ensurePreferences().setReportOutputWindowShowOnOutput(getModel().isSelected());
            }
        }
    }


    // System property for ODA fonts.properties.
    private void initializeODA()
    {
        // Sets oda.home only when it is unset, to an "oda" directory beside the working directory.
        // For example, a working directory of /app/bin gives /app/oda. Any failure is only
        // recorded in debug output.
        try
        {
            String odahome = System.getProperty("oda.home");
            if (odahome == null)
            {
                // use the "oda" directory next to the working directory
                File userDir = new File(System.getProperty("user.dir"));
                File parentDir = userDir.getParentFile();
                File ess = new File(parentDir, "oda");
                System.setProperty("oda.home", ess.getAbsolutePath());
            }
        }
        catch (Throwable e)
        {
            com.f1j.util.Debug.dumpDebugInfo(e, "Unable to initialize oda.home");
        }
    }

    /**
     * Create the desktop for the parent and attach it to that parent.
     */
    private void createDesktop()
    {
        // create controls and toolbars
        m_desktop =
            new DesktopSplitter(this,
                    Designer.getInstance().ensurePreferences().getWideDockSettings(),
                    Designer.getInstance().ensurePreferences().getInnerTallDockSettings(),
                    Designer.getInstance().ensurePreferences().getOuterTallDockSettings());

        m_desktop.addComponentListener(this);
        m_desktop.getSelectablePane().setOptionPickedCallback(new TabChangedCallback());

        // The desktop background is replaced only when the native lookup returns a color.
        Color systemBg = JNIMethods.getWindowsSystemColor(12);
        if (systemBg != null)
            m_desktop.setBackground(systemBg);

        int spacing = Constants.getInstance().getSpacing();
        m_desktop.setBorder(BorderFactory.createMatteBorder(
            spacing, spacing, spacing, spacing, getBackground()));

        ((JComponent)getContentPane()).add(m_desktop, BorderLayout.CENTER);
        m_desktop.addKeyListener(this);
    }

    /**
     * Applies the first installed font from the locale's UI font list to every FontUIResource in
     * UIManager, then returns. Arial is replaced by Tahoma when the locale uses code page 1252.
     * Sizes are scaled and rounded: 11 pt at a scale of 1.2 gives (int)(13.2 + 0.5) = 13. If no
     * listed font is installed, the defaults are left unchanged.
     */
    static void setAllDefaultFonts(int localeId)
    {
        String[] avail = JDKAdapter.getAvailableFonts();
        float fontScale = (float)Locale.getFontScale(localeId);
        String[] uiFontList = Locale.getUIFontList(localeId);
        for(int i = 0; i < uiFontList.length; i++)
        {
            if( i < uiFontList.length && uiFontList[i].equals("Arial") &&
                Locale.getCodePage(localeId) == 1252 )
                uiFontList[i] = "Tahoma";
            String fontName = (i < uiFontList.length) ? uiFontList[i] : "Arial";
            for( int n1 = 0; n1 < 2; n1++ )
                for( int n2 = 0; n2 < avail.length; n2++ )
                    if( fontName.equalsIgnoreCase(avail[n2]) )
                            {
                        Enumeration k = UIManager.getDefaults().keys();
                        while( k.hasMoreElements() )
                                {
                            Object key = k.nextElement();
                            Object value = UIManager.get(key);
                            if( value instanceof FontUIResource )
                                    {
                                FontUIResource f = (FontUIResource)value;
                                f = new FontUIResource(fontName, f.getStyle(), (int)(f.getSize2D() * fontScale + 0.5));
                                UIManager.put(key, f);
                            }
                        }
                        return;
                    }
        }
    }

    private void validateCreate()
    {
        // m_bInCreateQueue keeps create() from being entered again while it is still running.
        // m_bCreated is set only after it returns, so several paints before that point still lead
        // to a single create().
        if (!m_bCreated && !m_bInCreateQueue)
        {
            m_bInCreateQueue = true;
            create();
            m_bCreated = true;
            m_bInCreateQueue = false;
            afterCreate();
        }
    }
    /**
     * Runs once, after create() has consumed the file list.
     */
    private void afterCreate()
    {
        // We do not need this info anymore, so delete it
        m_tempFileNames = null;
    }

    private boolean m_bNeedToResumeRepaintManagerInvoking;
    private void validateRepaintManager()
    {
        // The flag is cleared before resuming, so at most one resume ever matches the one suspend
        // in create().
        if(m_bNeedToResumeRepaintManagerInvoking)
        {
            m_bNeedToResumeRepaintManagerInvoking = false;
            ((com.f1j.swing.common.RepaintManager)RepaintManager.currentManager(this)).resumeInvoking();
        }
    }

    boolean m_bInUpdateQueue;
    /**
     * Coalesces refresh requests. Only the first call since the last refresh queues run(); later
     * calls before it executes only find the flag already set. For example, three calls in a row
     * produce one toolbar update.
     */
    void invalidateCommandUIInfo()
    {
        if (!m_bInUpdateQueue)
        {
            m_bInUpdateQueue = true;
            SwingUtilities.invokeLater(this);
        }
    }

    /**
     * Does nothing unless a refresh was queued, so run() calls queued by paint() for creation skip
     * the toolbar update. The flag is cleared after the update even when it throws, because the
     * catch logs and continues, so a failing update never blocks later requests.
     */
    synchronized void validateCommandUIInfo()
    {
        if (m_bInUpdateQueue)
        {
            try
            {
                if (isWindowsLookAndFeel())
                    m_tbMenu.updateUIInfo();
                m_tbStandard.updateUIInfo();
                m_tbFormat.updateUIInfo();
                m_tbPivot.updateUIInfo();
                m_tbForms.updateUIInfo();
                m_tbDrawing.updateUIInfo();
                m_pivotFieldList.updateUIInfo();
                validate();
            }
            catch (Throwable ex)
            {
                assert com.f1j.util.Debug.actrace("DesignFrame.run() got exception e=" + ex);
                assert Debug.logException(ex);
            }
            m_bInUpdateQueue = false;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // CommandListener Interface --
    // ---------------------------------------------------------------------------------------------------------------


    public void setPivotFieldListVisible(boolean bVisible)
    {
        // Acts only on an actual change of visibility, and then gives focus back to the active
        // editor.
        if (m_desktop.getInnerTallDock().isVisible() != bVisible)
        {
            m_desktop.getInnerTallDock().setVisible(bVisible);
            if (getActiveEditor() != null)
            {
                getActiveEditor().requestFocus();
            }
        }
    }

    /**
     * Dispatches the command in a packet to the proper handler.
     */
    public boolean onCommand(int id, int param, Component source)
    {
        // The frame's own handler gets the first chance, under the group lock. The active editor
        // is asked only if the frame declines.
        boolean bHandled = false;
        Group g =Designer.getInstance().ensureGroup();
        g.getLock();
        try
        {
            // First give frame chance to (perhaps) handle command.
            bHandled = m_commandHandler.onCommand(id, param, source);

            // If the frame couldn't handle the command, give the per-child
            // command dispatcher a chance.
            if (!bHandled)
            {
                Editor activeEditor = getActiveEditor();
                if (activeEditor != null)
                    bHandled = activeEditor.onCommand(id, param, source);
            }
        }
        finally
        {
            g.releaseLock();
        }
        return bHandled;
    }

    /**
     * Dispatches the query to the proper handler to get information
     * for a command UI update.
     */
    public boolean updateCommandUI(CommandUI ui, Component source)
    {
        // Same order as onCommand: the frame's handler first, then the active editor.
        boolean bHandled = false;
        Group g =Designer.getInstance().ensureGroup();
        g.getLock();
        try
        {
            // First give frame chance to (perhaps) handle command.
            bHandled = m_commandHandler.updateCommandUI(ui, source);

            // If the frame couldn't handle the command, give the per-child command dispatcher a chance.
            if (!bHandled)
            {
                Editor activeEditor = getActiveEditor();
                if (activeEditor != null)
                    bHandled = activeEditor.updateCommandUI(ui, source);
            }
        }
        finally
        {
            g.releaseLock();
        }
        return bHandled;
    }

    /**
    * Nothing to do after a command UI update.
    */
    public void afterUpdateCommandUI(int id)
    {

    }

    /**
    * Let the current active editor cleans things up if contents are hold
    * before update sequence is started
    */
    public void beforeUpdateCommandUI(int id)
    {
        Editor activeEditor = getActiveEditor();
        if (activeEditor != null)
        {
            activeEditor.beforeUpdateCommandUI(id);
        }
    }

    /**
     * Return the number of commands in the list of given type.
     * For instance, if <code>kCommandListMainMenu</code> is submitted, return
     * the number of items in the main menu.
     *
     * @param nType Type of list; see <code>CommandListener.CommandListType</code>.
     *
     * @return Number of commands in list.
     */
    public int getCommandListCount(int nType)
    {
        return m_commandHandler.getCommandListCount(nType);
    }

    /**
     * Return the list of accelerators for context menus.
     */
    public RscAccelerator getDynamicAccelerators()
    {
        Editor activeEditor = getActiveEditor();
        if (activeEditor != null)
            return activeEditor.getDynamicAccelerators();
        else
            return null;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // KeyListener Interface --
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Called when a key is pressed. This is notified first for the
     * focused component and then propagates outward to the containing
     * top-level Window.
     *
     * @param e the <code>KeyEvent</code> that occurred
     */
    public void keyPressed(KeyEvent e)
    {
        if (!checkAccelerators(e))
        {
            switch (e.getKeyCode())
            {

                // Ctrl+F4 is consumed even when no design is open.
                case KeyEvent.VK_F4:
                /* CTRL F4 closes the document */
                    JDKAdapter jdkAdapter = JDKAdapter.getJDKAdapter();

                    if (jdkAdapter.isControlKeyDown(e))
                    {
                        if (getDesign() != null)
                            getDesign().close();
                        e.consume();
                    }
                    break;
            }
        }
    }

    /**
     * An event already consumed by someone else counts as handled, so it never reaches the switch
     * in keyPressed.
     */
    private boolean checkAccelerators(KeyEvent e)
    {
        if (e.isConsumed())
            return true;
        boolean bHandled = (m_accel != null) && m_accel.processKeyEvent(e);

        if (! bHandled && getActiveEditor() != null)
            bHandled = (getDynamicAccelerators() != null) && getDynamicAccelerators().processKeyEvent(e);

        if (bHandled)
            e.consume();
        assert !bHandled || com.f1j.util.Debug.actrace("DesignFrame.checkAccelerators handled key event");
        return bHandled;
    }

    /**
     * Called when a key is released. This is notified first for the
     * focused component and then propagates outward to the containing
     * top-level Window.
     *
     * @param e the <code>KeyEvent</code> that occurred
     */
    public void keyReleased(KeyEvent e)
    {
    }
    /**
     * Called when a key is typed. This is notified first for the
     * focused component and then propagates outward to the containing
     * top-level Window.
     *
     * @param e the <code>KeyEvent</code> that occurred
     */
    public void keyTyped(KeyEvent e)
    {
    }

    // ---------------------------------------------------------------------------------------------------------------
    // WindowListener Interface --
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Invoked the first time a window is made visible.
     */
    public void windowOpened(WindowEvent e)
    {
    }
    /**
     * Invoked when a window has been closed as the result
     * of calling dispose on the window.
     */
    public void windowClosed(WindowEvent e)
    {
    }

    /**
     * Invoked when the user attempts to close the window
     * from the window's system menu.  If the program does not
     * explicitly hide or dispose the window while processing
     * this event, the window close operation will be cancelled.
     */
    public void windowClosing(WindowEvent e)
    {

        /* let the designer close this frame */
        if (e.getWindow() == this)
            Designer.getInstance().closeFrame(this, true);
    }
    /**
     * Invoked when a window is changed from a normal to a
     * minimized state. For many platforms, a minimized window
     * is displayed as the icon specified in the window's
     * iconImage property.
     */
    public void windowIconified(WindowEvent e)
    {
    }
    /**
     * Invoked when a window is changed from a minimized
     * to a normal state.
     */
    public void windowDeiconified(WindowEvent e)
    {
    }
    /**
     * Invoked when the Window is set to be the active Window. Only a Frame or
     * a Dialog can be the active Window. The native windowing system may
     * denote the active Window or its children with special decorations,
     * such as a highlighted title bar. The active Window is always either the
     * focused Window, or the first Frame or Dialog that is an owner of the
     * focused Window.
     */
    public void windowActivated(WindowEvent e)
    {
        if (e.getWindow() == this && getWorkspace() != null)
        {
            getWorkspace().syncView();
        }
    }
    /**
     * Invoked when a Window is no longer the active Window. Only a Frame or a
     * Dialog can be the active Window. The native windowing system may denote
     * the active Window or its children with special decorations, such
     * as a highlighted title bar. The active Window is always either the
     * focused Window, or the first Frame or Dialog that is an owner of the
     * focused Window.
     */
    public void windowDeactivated(WindowEvent e)
    {
    }


    private MessagesDlg m_msgDlg = null;
        /**
         * Messages received through message() since the last getMessages or clearMessages.
         */
        private Vector<Message> m_Msgs =new Vector<Message>();
    /**
     * Cached options built by getXMLOptions on first use.
     */
    private XMLOptions          m_xmlOpt;
    /**
     * Are we currently showing the the messages dialog?
     */
    public boolean isMessageDlg()
    {
        return (m_msgDlg != null) ? true : false;
    }
    /**
     * Force the messages dialog to be shown.
     */
    public void showMessageDlg(Editor be)
    {
        // The dialog is created only once. Later calls only refresh its messages from the given
        // editor.
        if (m_msgDlg == null)
        {
            m_msgDlg = new MessagesDlg(this);
            m_msgDlg.resetMessages(be.getMsgs());
            m_msgDlg.show();
        }
        else
            m_msgDlg.resetMessages(be.getMsgs());
    }
    /**
     * Return a reference to the help messages dialog.
     */
    public MessagesDlg getMessageDlg()
    {
        return m_msgDlg;
    }

    /**
     * Make help messages dialog null (because it has been closed).
     */
    public void releaseMessageDlg()
    {
        m_msgDlg = null;
    }
    /**
     * Built on first use from the preferences at that time. Later preference changes do not reach
     * the cached instance.
     */
    XMLOptions getXMLOptions()
    {
        if( m_xmlOpt == null )
        {
            m_xmlOpt = new XMLOptions();
            m_xmlOpt.setValidating(Designer.getInstance().ensurePreferences().getValidateXML());
            m_xmlOpt.setLogDRML(Designer.getInstance().ensurePreferences().getLogDRML());
            m_xmlOpt.setXMLLogPath(Designer.getInstance().ensurePreferences().getXMLLogPath());
            m_xmlOpt.setDRMLLogAlways(!Designer.getInstance().ensurePreferences().getDRMLLogOnErrOnly());
        }
        return m_xmlOpt;
    }

    /**
     * Called when errors or warnings occur.
     * @param msg Message that occurred.
     */
    public void message(Message msg)
    {
        m_Msgs.addElement(msg);
    }
    public void clearMessages()
    {
        m_Msgs.removeAllElements();
    }
    /**
     * Toggles the messages dialog: it opens when none is showing and closes otherwise.
     */
    public void viewMessages()
    {
        if (m_msgDlg == null)
            showMessageDlg(getActiveEditor());
        else
        {
            m_msgDlg.dispose();
            m_msgDlg = null;
        }

    }
    /**
     * Hands the collected messages to the caller and starts a fresh vector, so messages arriving
     * later are not added to the returned one.
     */
    public Vector<Message> getMessages()
    {
        Vector<Message> rslt =m_Msgs;
        m_Msgs =new Vector<Message>();
        return rslt;
    }


    Hashtable<Component, Cursor> m_savedCursors = new Hashtable<Component, Cursor>();
    int             m_nWaitCursorLevel = 0;

        // assumes clearCursors already called on all windows,
        // and is used only when clearCursors changed cursor
    private void clearCursors(Component comp)
    {
        Cursor aCursor= comp.getCursor();
        if (aCursor != null)
        {
            m_savedCursors.put(comp, aCursor);
            comp.setCursor(null);
        }
        if (comp instanceof Container)
        {
            for (int i=((Container)comp).getComponentCount(); i-- > 0; )
            {
                clearCursors(((Container)comp).getComponent(i));
            }
        }
    }
    private void restoreCursors(Component comp)
    {
        Object obj = m_savedCursors.get(comp);
        Cursor aCursor = (obj != null)? (Cursor)obj : null;
        if (aCursor != null)
            comp.setCursor(aCursor);
        if (comp instanceof Container)
        {
            for (int i=((Container)comp).getComponentCount(); i-- > 0; )
            {
                restoreCursors(((Container)comp).getComponent(i));
            }
        }
    }

    /**
     * Put up an hourglass.
     */
    public void beginWaitCursor()
    {
        // The calls nest. Only the outermost begin saves the cursors and shows the hourglass, and
        // only the matching last end restores them. For example, begin, begin, end keeps the
        // hourglass and the second end removes it.
        if (m_nWaitCursorLevel++ == 0)
        {
            // push down and over current cursor
            clearCursors(this);
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    /**
     * Restore previous cursor.
     */
    public void endWaitCursor()
    {
        assert m_nWaitCursorLevel > 0;
        // An unmatched end is caught only by the assertion. With assertions off, the level goes
        // negative and later begin calls no longer show the hourglass.
        if (--m_nWaitCursorLevel == 0)
        {
            // restore/cleanup
            restoreCursors(this);
            m_savedCursors.clear();
        }
    }


    /**
     * Called when a component is hidden.
     *
     * @param e the <code>ComponentEvent</code> that occurred
     *
     */
    public void componentHidden(ComponentEvent e)
    {
    }


    /**
     * Called when a component has been either moved.
     *
     * @param e the <code>ComponentEvent</code> that occurred
     *
     */
    public void componentMoved(ComponentEvent e)
    {
        if (e.getComponent() == this)
        {
            int state = JDKAdapter.getJDKAdapter().getExtendedState(this);
            if ((state & (JFrame.MAXIMIZED_HORIZ | JFrame.MAXIMIZED_VERT)) == 0)
                Designer.getInstance().ensurePreferences().getDesignerRect().setBounds(getBounds());
        }
    }

    /**
     * Called when a component has been either resized.
     *
     * @param e the <code>ComponentEvent</code> that occurred
     *
     */
    public void componentResized(ComponentEvent e)
    {
        if (e.getComponent() == this)
        {

            /* if not zoomed remember size and position */
            int state = JDKAdapter.getJDKAdapter().getExtendedState(this);
            if ((state & (JFrame.MAXIMIZED_HORIZ | JFrame.MAXIMIZED_VERT)) == 0)
                Designer.getInstance().ensurePreferences().getDesignerRect().setBounds(getBounds());
        }
        else if (e.getComponent() == m_desktop)
        {
            validate();
        }
    }
    /**
     * Called when a component has been made visible.
     *
     * @param e the <code>ComponentEvent</code> that occurred
     *
     */
    public void componentShown(ComponentEvent e)
    {
    }

    public File getCurrentDirectory()
    {
        return m_fileHelper.getCurrentDirectory();
    }

    /**
     * Called when the current programmeable preferences have been changed.
     */
    public void preferencesChanged()
    {
        invalidateCommandUIInfo();
    }

    /**
     * Focus moves inside this frame notify the active editor only while this frame is active.
     */
    public void propertyChange(final PropertyChangeEvent evt)
    {
        if (evt.getPropertyName().equals("focusOwner") &&
            JDKAdapter.getJDKAdapter().isActive(this))
        {
            childIsActive();
        }
    }

    public OutputStream getReportOutputStream()
    {
        return m_consoleWindow;
    }

    /*
     *  Returns the oldest open DesignFrame.
     */
    static DesignFrame getInstance()
    {
        // Index 0 counts from the oldest open frame.
        return Designer.getInstance().getDesignFrameIndexFromOldest(0);
    }

    public void hadOutput(final TextAreaOutputStream taos)
    {
        if (Designer.getInstance().ensurePreferences().getReportOutputWindowShowOnOutput())
        {
            // The output dock is shown on new output only when the preference asks for it. It is
            // never hidden here.
            m_desktop.getWideDock().setVisible(true);
        }
    }

    protected void ensureDesignIsCurrent()
    {
        getWorkspace().ensureDesignIsCurrent();
    }

    /**
     * Does nothing when the view file is disabled. An update that fails throws
     * IllegalStateException. viewReport enables the view file beforehand, so the update is always
     * attempted there.
     */
    protected void ensureViewIsCurrent()
    {
        if (getWorkspace().viewFileEnabled())
            if (! getWorkspace().ensureViewIsCurrent())
                throw new IllegalStateException();
    }

    public void ensureEditorIsCurrent(Editor editor)
    {
        m_workspace.ensureHasEditor(editor, true);
    }

    /**
     * Removes editors one at a time until findEditor returns null, so repeated matches for the
     * same object are all removed.
     */
    public void removeEditors(Object obj)
    {
        Editor editor;
        while ((editor = m_workspace.findEditor(obj)) != null)
            m_workspace.removeEditor(editor);
    }


// setSecurityIds --
//
//  returns FALSE if the user cancelled the task, and
//  TRUE otherwise.
//
    public boolean setSecurityIds() throws F1Exception
    {

        // The current user defaults to 0, which reads key "UsersACL_0". A non-numeric value makes
        // parseInt throw NumberFormatException. A value such as " a , b " gives the ids "a" and
        // "b" after trimming. The method returns false only when the warning is cancelled (choice
        // 0). Choice 2 turns the warning off for later runs.
        Properties properties = getWorkspace().getProperties();

        // Acquire list of possible token values for the current token.
        int currentUser = Integer.parseInt(properties.getProperty("UsersACL_CurrentUser", Integer.toString(0)));
        String sUsersACL = properties.getProperty("UsersACL_" + currentUser, "");
        Enumeration seclist = StringHelpers.getElements(sUsersACL, ",");

        // Trim leading and trailing white space from each value; store values in
        // a list, for later transfer to the datasource collection.
        List idList = new ArrayList();
        Collections.addAll(idList, Collections.collect(
            new EnumerationIterator(seclist),
                new Collections.Collector()
                {
                        public Object collect(Object value)
                        {
                                return ((String)value).trim();
                        }
                }
        ));

        // Collect all grant expressions in the datasource's grant-expression
        // collection.
        GrantExpressions gex =
            getWorkspace().getDesign().book().getDataSourceCollection().getGrantExpressions();

        // If there are grant expressions but no security ID could be found,
        // warn the user about this situation.
        if (gex.getCount() > 0 && idList.size() == 0 && getPreferences().wantsNoSecurityIdWarning() )
        {
            int choice = WarningDlg.showWarningDlg(
                getWorkspace().getDesign().jBook(),
                getWorkspace().getDesign().jBook().getAdapter(),
                Designer.getInstance().ensureResources().getString(1073742422),
                3);

            // Abort if warning dialog is cancelled; stop asking if the user
            // chose not to be asked again.
            if (choice == 0 )
                return false;
            else if (choice == 2)
                getPreferences().setWantsNoSecurityIdWarning(false);
        }

        // Hand the list of possible tokens to the datasources' security
        // expressions.
        gex.setSecurityIds(idList);
        return true;
    }

    /**
     * The dialog appears when forced or when some report parameter has no value. Cancelling it
     * makes wasSaved() false, and the cache is then not prepared. cleanUp runs only on the dialog
     * path, even if the dialog throws.
     */
    public boolean showRunReportDialog(boolean bAlwaysShow, boolean bAllowCachingChoice, boolean bCacheIsCurrent)
    throws F1Exception
    {
        RunReportDialogModel model = new RunReportDialogModel(getWorkspace().getDesign().bookModel(), bAllowCachingChoice, bCacheIsCurrent);
        boolean bDontCancel = true;
        if (bAlwaysShow
        || !getWorkspace().getDesign().book().getReportParameterCollection().allValuesSet())
        {
            try
            {
                RunReportDialog dlg = new RunReportDialog(model, this, getWorkspace().getDesign().book().getGroup());
                dlg.setModal(true);
                dlg.setVisible(true);
                dlg.dispose();
                bDontCancel = model.wasSaved();
            }
            finally
            {
                model.cleanUp();
            }
        }

        if (bDontCancel)
        {
            model.prepareCache();
        }

        return bDontCancel;
    }

    private boolean askToSaveDataSetChanges()
    {
        return OptionPane.showConfirmDialog(this,
                getResources().getString(1073742421),
                getApplicationName(),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /**
     * Depth-first: the query is added before the queries it references, and a null name iterator
     * means there are no references.
     */
    private void discoverReferencedQueries(DataQueryImpl query, List<DataQueryImpl> discoveredQueries)
    {
        discoveredQueries.add(query);
        Iterator iter = query.getReferencedQueryNames();
        while (iter != null && iter.hasNext())
        {
            String queryName = (String)iter.next();
            NameSpace.Name nsqname = query.getNameSpace().find(queryName);
            DataQueryImpl referencedQuery = 
                query.getBook().getDataQueryMasterCollection().find(nsqname);
            discoverReferencedQueries(referencedQuery, discoveredQueries);
        }
    }

    /**
     * Every open query editor must first close its pending edits, and any refusal fails the whole
     * check at once. Then, editors for the given queries that are modified or whose query is not
     * valid are applied. When promptIfNeeded is true and the user answers No, nothing is applied
     * and the result stays true.
     */
    private boolean checkForUnsavedDataSetChanges(Collection queriesToCheck, boolean promptIfNeeded)
    {
        boolean dataSetsOk = true;
        // Final copy so the anonymous selector below can capture it.
        final Collection queriesToCheckFinal = queriesToCheck;

        for (Iterator iEditors = getWorkspace().getEditorCollection().iterator(); iEditors.hasNext(); )
        {
            Object editor = iEditors.next();
            if (editor instanceof QueryEditorTab && !((QueryEditorTab)editor).closePendingEdits())
            {
                dataSetsOk = false;
                break;
            }
        }

        if (dataSetsOk)
        {
            Iterator iDsEditors = Collections.select(getWorkspace().getEditorIterator(),
            new Collections.Selector()
            {
                public boolean select(final Object editor)
                {
                    // An editor should be checked if it is a dataset editor
                    // for one of the datasets to check and that dataset is
                    // modified or not valid.
                    return (editor instanceof QueryEditorTab  &&
                        Collections.detect(queriesToCheckFinal.iterator(),
                            new Collections.Selector()
                            {
                                public boolean select(Object query)
                                {
                                    QueryEditorTab qedControl = (QueryEditorTab)editor;
                                    boolean bUnsaved = false;
                                    if (qedControl.isEditorFor(query))
                                    {
                                        bUnsaved = qedControl.isModified();
                                        if (!bUnsaved)
                                        {
                                            try
                                            {
                                                // An exception while testing validity counts as "no
                                                // unsaved changes" for that query.
                                                bUnsaved = ! ((DataQuery)query).isValid();
                                            }
                                            catch (Exception e)
                                            {
                                                bUnsaved = false;
                                            }
                                        }
                                    }
                                    return bUnsaved;
                                }
                            }));
                        }
                    }
            );
            if (iDsEditors.hasNext())
            {
                if (!promptIfNeeded || askToSaveDataSetChanges())
                {
                    // Cycle through the query editor tabs, forcing them to
                    // save their changes.
                    do
                    {
                        QueryEditorTab qedControl = (QueryEditorTab) iDsEditors.next();
                        // The &= applies every selected editor even after one fails, and the
                        // result reports whether all of them succeeded.
                        dataSetsOk &= qedControl.apply();
                    } while (iDsEditors.hasNext());
                }
            }
        }
        return dataSetsOk;
    }

    public boolean checkForUnsavedDataSetChanges(JdbcQuery dataset, boolean promptIfNeeded)
    {
        boolean rslt = true;
        List toCheck = new ArrayList();
        discoverReferencedQueries((DataQueryImpl)dataset, toCheck);
        rslt = checkForUnsavedDataSetChanges(toCheck, promptIfNeeded);
        return rslt;
    }

    public boolean checkForUnsavedDataSetChanges(boolean promptIfNeeded)
    {
        return checkForUnsavedDataSetChanges(
                Collections.addAll(new ArrayList(),
                    getDesign().book().getDataQueryMasterCollection().iterator()),
                promptIfNeeded);
    }

    public boolean checkForUnsavedDataSetChanges(JdbcQuery dataset)
    {
        return checkForUnsavedDataSetChanges(dataset, true);
    }

    public boolean checkForUnsavedDataSetChanges()
    {
        return checkForUnsavedDataSetChanges(true);
    }

    public void copyGuiPreferences()
    {
        if (getDesign() != null && getDesign().jBook() != null)
        {
            Designer.getInstance().ensurePreferences().setWideDockSettings(m_desktop.getWideDock().getSettings());
            Designer.getInstance().ensurePreferences().setInnerTallDockSettings(m_desktop.getInnerTallDock().getSettings());
            Designer.getInstance().ensurePreferences().setOuterTallDockSettings(m_desktop.getOuterTallDock().getSettings());
        }
        m_tbMenu.savePlacement();
        m_tbStandard.savePlacement();
        m_tbFormat.savePlacement();
        m_tbDrawing.savePlacement();
        m_tbPivot.savePlacement();
        m_tbForms.savePlacement();
    }

    private class TabChangedCallback implements Pane.OptionPickedCallback
    {
        public void optionPicked(Option option)
        {
            m_workspace.setCurrentEditorFromControl(option.getPane());
        }
    }

    private class WorkspaceEditorsListener implements Workspace.EditorsListener
    {
        /**
         * Changes from any workspace other than the current one are rejected. While no workspace
         * is set, every change is accepted.
         */
        public void editorsChanged(Workspace changedWorkspace)
        {
            if (getWorkspace() != null && !getWorkspace().equals(changedWorkspace))
                throw new IllegalStateException("Design frame listening for changes in the wrong workspace");
            invalidateCommandUIInfoAndTabs();
        }
    }

    private class OptionFromEditorIterator implements Iterator
    {
        private final Iterator m_editors;

        OptionFromEditorIterator(Iterator editors)
        {
            m_editors = editors;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext()
        {
            return m_editors.hasNext();
        }

        /**
         * A null editor yields a null option rather than being skipped, so the count matches
         * size().
         */
        public Object next()
        {
            if (! hasNext())
                throw new NoSuchElementException();
            Option result = null;
            Editor editor = (Editor)m_editors.next();
            if (editor != null)
                result = new Option(
                    editor.getPickerText(),
                    (Icon)(editor).getPickerIcon(),
                    (Component)(editor).getControl(),
                    editor.getPickerTip());
            return result;
        }
    }

    /**
     * Reports "toggled" when there is no current editor to close.
     */
    private class ClosableToggle implements LafHelper.Toggle
    {
        public boolean isToggled()
        {
            return getWorkspace() == null || getWorkspace().getCurrentEditor() == null;
        }

        public boolean toggle()
        {
            if (getWorkspace() != null)
                getWorkspace().removeCurrentEditor();
            return true;
        }
    }

    /**
     * Read-only view that turns editors into pane options on each iteration. Only size, isEmpty
     * and iterator are supported, and every other method throws.
     */
    private class OptionFromEditorCollection implements Collection
    {
        private final Collection m_editorCollection;

        OptionFromEditorCollection(Collection editorCollection)
        {
            m_editorCollection = editorCollection;
        }

        public int size()
        {
            return m_editorCollection.size();
        }

        public void clear()
        {
            throw new UnsupportedOperationException();
        }

        public boolean isEmpty()
        {
            return m_editorCollection.isEmpty();
        }

        public Object[] toArray()
        {
            throw new UnsupportedOperationException();
        }

        public boolean add(Object arg0)
        {
            throw new UnsupportedOperationException();
        }

        public boolean contains(Object arg0)
        {
            throw new UnsupportedOperationException();
        }

        public boolean remove(Object arg0)
        {
            throw new UnsupportedOperationException();
        }

        public boolean addAll(Collection arg0)
        {
            throw new UnsupportedOperationException();
        }

        public boolean containsAll(Collection arg0)
        {
            throw new UnsupportedOperationException();
        }

        public boolean removeAll(Collection arg0)
        {
            throw new UnsupportedOperationException();
        }

        public boolean retainAll(Collection arg0)
        {
            throw new UnsupportedOperationException();
        }

        public Iterator iterator()
        {
            return new OptionFromEditorIterator(m_editorCollection.iterator());
        }

        public Object[] toArray(Object[] arg0)
        {
            throw new UnsupportedOperationException();
        }

    }

    private static class Spy extends Obj implements AWTEventListener
    {
        private static final long kSpyEvents = AWTEvent.MOUSE_EVENT_MASK;

        Spy()
        {
            Toolkit.getDefaultToolkit().addAWTEventListener(this, kSpyEvents);
        }

        public void eventDispatched(AWTEvent evt)
        {
            actrace(evt.toString());
        }
    }
    private static final Spy s_spy = (Spy)null;

    /**
     * List of temporary files to display after DesignFrame has been created.
     */
    private String[] m_tempFileNames;


    /**
     * Temporary names are this prefix, the current time in milliseconds and the extension. For
     * example, extension "xml" at 123456 ms gives "~ess123456.xml".
     */
    private static final String TEMP_FILE_PREFIX ="~ess";
    String getTempFileName(String extension)
    {
        assert extension != null;
        assert extension.length() > 0;
        return TEMP_FILE_PREFIX + String.valueOf(System.currentTimeMillis())
            + "." + extension;
    }

    /**
     * Deletes every file in the directory whose name starts with TEMP_FILE_PREFIX, whatever its
     * age. Failed deletions are ignored, and a null, missing or non-directory parent does nothing.
     */
    void cleanupTempFiles(File parent)
    {
        if (parent != null && parent.exists() && parent.isDirectory())
        {
            File[] tempFiles = parent.listFiles(new FilenameFilter()
                {
                    public boolean accept(File dir, String name)
                    {
                        return name.startsWith(TEMP_FILE_PREFIX);
                    }
                });
            for (int i = 0; i < tempFiles.length; i++)
                tempFiles[i].delete();
        }
    }

    File getExecutableFile()
    {
        JBook jBook = getDesign().jBook();
        return Workspace.getExecutableFile(new File(jBook.getBook().getName()));
    }

    /**
     * The design is saved as a copy in the executable format, with error message display switched
     * off and restored in the finally. When query caching is off, the data cache GUID is cleared
     * before saving, so the executable carries none. Undos linked to the active editor are dropped
     * first.
     */
    void writeExecutable() throws Exception
    {
        boolean displayMessagesOnErrSave = getPreferences().getDisplayMessagesOnErr();
        JBook jBook = getDesign().jBook();
        try
        {
            m_undoManager.clearUndosLinkedToFrame(getActiveEditor());
            getPreferences().setDisplayMessagesOnErr(false);
            if (!com.f1j.data.Preferences.Factory.getPreferences(getGroup()).isCacheQuery())
                DocumentHelper.setDataCacheGUID(jBook.getBook().getDocument(), null);
            jBook.getBook().getDocument().fileSaveCopyAs(
                    getExecutableFile(),
                    DocumentType.ACTUATE_10_REPORT_EXECUTABLE,
                    new DocumentSaveCallback(jBook));
        }
        finally
        {
            getPreferences().setDisplayMessagesOnErr(displayMessagesOnErrSave);
        }
    }

    void setLastDataCacheGUID(String guid)
    {
        m_lastDataCacheGUID = guid;
    }

    String getLastDataCacheGUID()
    {
        return m_lastDataCacheGUID;
    }

    boolean m_bInCreateQueue;

    /**
     * The design save is attempted only if the dataset check passes, so a refused or failed
     * dataset apply leaves the design unsaved.
     */
    boolean ensureDesignSaved()
    {
        return checkForUnsavedDataSetChanges() && getDesign().ensureSaved();
    }

    /**
     * Reads only the data cache GUID from an executable by opening it with a callback that records
     * the GUID and then throws DocumentCancelException to stop the open. That exception is the
     * normal exit and is caught below. If the file does not exist, the callback never runs and
     * rslt is returned without having been set.
     */
    static String getDataCacheGUID(File executable) throws F1Exception, IOException
    {
        final IndirectValue rslt = new IndirectValue();
        if (executable.exists())
        {
            try
            {
                new Document(null, executable, new DocumentOpenCallback()
                {
                    // Runs during the open. Throwing here is what stops the open, so removing the
                    // throw would let the constructor finish and fall through to the
                    // InvalidFileException below.
                    protected void notifyDataCacheGUID(String dataCacheGUID) throws DocumentCancelException
                    {
                        rslt.set(dataCacheGUID);
                        throw new DocumentCancelException();
                    }
                }).release();
                // above has thrown, so reaching here is an error
                throw new InvalidFileException();
            }
            catch (DocumentCancelException e)
            {
            }
        }
        return (String)rslt.get();
    }
}
