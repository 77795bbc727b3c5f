/*
 * Routes report-design and Data Explorer commands by numeric id to wizards, dialogs, save, close,
 * build and external-view actions, and tells the menu and toolbar UI which of those commands are
 * enabled. onCommand runs the action and returns false for any id it does not list, and
 * updateCommandUI does the same for enable state. updateCommandUIInfo reads the controller's
 * editing state under the book lock into a cached flag. updateCommandUI then reads that flag to
 * disable the design-changing commands while an edit is in progress, so the info update has to run
 * first for the enable states to be current.
 */
package com.f1j.swing.designer;

import com.f1j.data.source.Source;
import com.f1j.ss.Constants;
import com.f1j.ss.DocumentType;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.CommandUI;
import com.f1j.swing.ui.ss.report.DataSetWizard;
import com.f1j.swing.ui.ss.report.DataSourceWizard;
import com.f1j.swing.ui.ss.report.DeployReportDlg;
import com.f1j.swing.ui.ss.report.DeployReportTool;
import com.f1j.swing.ui.ss.report.ReportParameterDlg;
import com.f1j.swing.ui.ss.report.ReportPropertiesDlg;

import java.awt.Component;

/**
  * Command object for report and Data Explorer related commands
  */
public class CommandReports extends CommandBase implements Constants
{
    private final DesignEditor m_design;
    /**
     * Snapshot of controller().isEditing() taken by updateCommandUIInfo; it stays false until that
     * method has run once.
     */
    private boolean m_bIsEditing;

    CommandReports(DesignEditor design)
    {
        super(design);
        m_design = design;
    }

    private void deployReport() throws Throwable
    {
        // The deploy dialog opens only when ensureSaved returns true; otherwise the command does
        // nothing.
        if(m_design.ensureSaved())
            showDialog(DeployReportDlg.class);
    }

    private void build() throws Exception
    {
        // The executable is written only when the frame confirms the design is saved.
        if(getFrame().ensureDesignSaved())
            getFrame().writeExecutable();
    }

    /**
     * Returns true unless the wizard reports it was canceled; onCommand refreshes the Data
     * Explorer only on true.
     */
    protected static boolean createDataSource(JBook bookAll)
    {
        final DataSourceWizard wiz = new DataSourceWizard(bookAll);
        wiz.show();
        return !wiz.wasCanceled();
    }

    protected static boolean createDataSet(DesignFrame dsnFrame, Source source)
    {
        // The book comes from the frame's design, not from a parameter; source may be null, which
        // is what onCommand passes.
        final DataSetWizard wiz = new DataSetWizard(dsnFrame, dsnFrame.getDesign().jBook(), source);
        wiz.show();
        return !wiz.wasCanceled();
    }

    protected static boolean createParameter(JBook bookAll, boolean bView)
    {
        // Returns true whatever happens in the dialog, so callers always refresh the Data Explorer
        // after it.
        final ReportParameterDlg dlg = new ReportParameterDlg(bookAll, bView, null);
        dlg.show();
        return true;
    }

    private void editProperties()
    {
        ReportPropertiesDlg dlg;

        // The same jBook() is passed as both book arguments.
        dlg = new ReportPropertiesDlg(jBook(), jBook(), null);
        dlg.setVisible(true);
        // After the dialog closes, command enable info and tabs are invalidated so they are
        // recomputed from the changed properties.
        getFrame().invalidateCommandUIInfoAndTabs();
    }

    /**
     * handles a command
     *
     * @param id - id of command to handle
     * @param cmd - identifies whether a message or accelerator key
     * @param component - which component exactly caused the message
     * @return true if the command was handled
     * @exception Throwable if an error occurs
     */
    @Override
    boolean onCommand(final int id, int cmd, Component component)
    throws Throwable
    {
    // Starts true and only the default branch clears it, so every id listed below counts as
    // handled even when its action does nothing.
    boolean handled = true;

        switch (id)
        {
            case 1073742042:
                // The deploy session is opened for the book's group and closed in finally, so it
                // is released even when deployReport throws or the design is not saved.
                DeployReportTool.activateSession(jBook().getBook().getGroup());
                try
                {
                    deployReport();
                }
                finally
                {
                    DeployReportTool.releaseSession();
                }
                break;

            case 1073742132:
                getFrame().getWorkspace().openViewExternally(DocumentType.OPEN_XML_REPORT_VIEW);
                break;

            case 1073742168:
                getFrame().getWorkspace().openViewExternallyAsPDF();
                break;

            case 1073742133:
                book().getDataSourceCollection().refreshMetadata();
                // Undo history is cleared after the metadata refresh.
                clearUndos();
                break;

            case 1073742122:
                if (createDataSource(jBook()))
                {
                    m_design.refreshDataExplorer();
                }
                break;

            case 1073742123:
                if (createDataSet(getFrame(), null))
                {
                    m_design.refreshDataExplorer();
                }
                break;

            case 1073742129:
                // This id and the next run the same command and differ only in the flag passed to
                // doIt.
                new BuildAndRunCommand(getFrame()).doIt(true);
                break;

            case 1073742128:
                new BuildAndRunCommand(getFrame()).doIt(false);
                break;

            case 1073742130:
                build();
                break;

            case 1073742131:
                getFrame().getWorkspace().openViewExternally(DocumentType.EXCEL_97_REPORT_VIEW);
                break;

            /* --------- not Report Design purpose commands  ------------*/

            case 1073742038:
                // Closes this design's editor through the Designer singleton, passing false.
                Designer.getInstance().closeDesign(getDesign().getDesignEditor(), false);
                break;
   
            case 1073742039:
                // Two save ids differ only in the mode passed to save: 0 here and 1 below.
                getDesign().save(0);
                break;

            case 1073742040:
                getDesign().save(1);
                break;

            case 1073742124:
                if(createParameter(jBook(), false)) 
                {
                    // createParameter always returns true, so this refresh runs after every use of
                    // the dialog.
                    m_design.refreshDataExplorer(); // shows up a new parameter if was created
                }
                break;

            case 1073742127:
                editProperties();
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * handles info needed for updateCommandUI command message
     *
     * @param p - CommandUI object
     * @return true if the message was handled
     */
    @Override
    boolean updateCommandUI(CommandUI p, Component component)
    {
    boolean handled = true;

        switch (p.m_nID)
        {
            case 1073742131:
            case 1073742132:
            case 1073742168:
                // All three external-view commands share one rule: they are enabled only while the
                // workspace has a view file.
                p.m_bEnabled = getFrame().getWorkspace().hasViewFile();
                break;

            case 1073742122:
            case 1073742123:
            case 1073742124:
            case 1073742127:
            case 1073742128:
            case 1073742129:
            case 1073742130:
            case 1073742042:
                // Design-changing commands need an open design and no edit in progress, judged by
                // the cached flag from updateCommandUIInfo.
                p.m_bEnabled = (getFrame().getDesign() != null && !m_bIsEditing);
                break;
                
            case 1073742038:
            case 1073742039:
            case 1073742040:
            case 1073742133:
                // Close, both saves and the metadata refresh are always enabled.
                p.m_bEnabled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * handles the updateCommandUIInfo command message
     * responsible for updating the info used by updateCommandUI
     *
     * @exception Throwable if an error occurs
     */
    @Override
    void updateCommandUIInfo()throws Throwable
    {
        // The lock is released in finally, so an exception from isEditing cannot leave it held.
        book().getLock(); // grab app lock
        try {
                m_bIsEditing = controller().isEditing();
              }
        finally {
                 book().releaseLock();
                }
    }
}
