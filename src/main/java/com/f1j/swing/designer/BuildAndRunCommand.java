/*
 * Runs the current design and opens its result. doIt first checks that the design is saved, has a
 * data source collection and gets its security ids, and that the user confirms the run dialog. It
 * then writes the executable and runs the report. The run copies the executable to a temporary
 * file, runs ReportRunner through a JobPool, shows any failure and deletes the temporary files.
 * Viewing saves the base view document in the format chosen by the compatibility mode.
 * prepareToRunReport and cleanupAfterReport bracket the run with a wait cursor and, when the
 * stream property allows, redirect System.out and System.err to the report output.
 */
package com.f1j.swing.designer;

import com.obvivio.io.Helpers;
import com.f1j.office.CompatibilityMode;
import com.f1j.ss.Book;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentHelper;
import com.f1j.ss.DocumentType;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;
import com.f1j.util.JobListener;
import com.f1j.util.JobPool;
import com.f1j.util.SystemStreamManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

class BuildAndRunCommand
{
	BuildAndRunCommand(
		DesignFrame			designFrame)
	{
		m_designFrame = designFrame;
	}

	private Book getBook()
	{
		return m_designFrame.getDesign().book();
	}

	void doIt(
		boolean promptForParms)
		throws Exception
	{
		// Each early return happens before the cursor or streams change, so nothing needs undoing.
		boolean saved =
            m_designFrame.ensureDesignSaved();

		if (!saved)
			return;

		// A design without a data source collection stops here without a message.
		if (getBook().getDataSourceCollection() == null)
		{
			return;
		}

		if (!m_designFrame.setSecurityIds())
		{
			return;
		}

		File					viewFile =
			m_designFrame.getWorkspace().getViewFile(true);
		File             		infoFile =
			new File(viewFile.getParentFile(), "run.soi");

		// Compares the open document's data cache GUID with the one read from run.soi beside the
		// view file; a missing or different GUID gives false, and the result is passed to the run
		// dialog.
		String					localGuid =
			DocumentHelper.getDataCacheGUID(m_designFrame.getDesign().jBook().getDocument()).toString();

		String					runGuid =
			DesignFrame.getDataCacheGUID(infoFile);

		boolean runsHaveMatchingDataSets =
			localGuid.equals(runGuid);

		// A false result from the dialog ends the command before anything is written.
		boolean godForDesignTime =
			m_designFrame.showRunReportDialog(
                promptForParms,
                true,
                runsHaveMatchingDataSets);

		if (!godForDesignTime)
		{
			return;
		}

		m_designFrame.writeExecutable();

		prepareToRunReport();

		try
		{
			// The report is viewed only after a successful run, and the finally block restores the
			// streams and cursor even when running or viewing throws.
			if (runReport())
                viewReport();
		}
		finally
		{
			cleanupAfterReport();
		}
	}

	private void showError(
		Throwable		e)
	{
		// OutOfMemoryError is wrapped in an F1Exception, and InvocationTargetException is
		// unwrapped so the underlying cause is shown.
		if (e instanceof OutOfMemoryError)
		{
			e = new F1Exception(e); 
		}
		else if (e instanceof InvocationTargetException)
		{
			e = ((InvocationTargetException)e).getTargetException();
		}
		m_designFrame.getDesign().showError(e);
	}

    private void prepareToRunReport()
    {
        m_designFrame.clearOutput();
        m_designFrame.beginWaitCursor();
        m_designFrame.getDesign().clearMessages();
        // With the default "true", redirection is on unless the property is set to something else;
        // cleanupAfterReport makes the same test so pushes and pops pair up.
        if (System.getProperty("ess.sys.stream.mgr", "true").
            equalsIgnoreCase("true"))
        {
            SystemStreamManager.pushOut(
                m_designFrame.getReportOutputStream());
            SystemStreamManager.pushErr(
                m_designFrame.getReportOutputStream());
        }

        // Excel templates and view info are saved before the run starts.
        m_designFrame.getWorkspace().updateExcelTemplates();
		m_designFrame.getDesign().jBook().saveViewInfo();
    }
    
    private boolean  runReport()
        throws Exception
   {
        boolean         succeeded   = false;

        JobListener 	runnerListener =
			m_designFrame.createJobListener(1073742427, 1073742428);
		File			executableFile =
			m_designFrame.getExecutableFile();
        // The runner works on a copy of the executable under a temporary name in the same folder.
        File            reportFile =
			new File(
				executableFile.getParentFile(),
				m_designFrame.getTempFileName("sox"));
		Helpers.copyFiles(executableFile, reportFile, true);

		try
        {
        	ReportRunner	runner =
            	new ReportRunner(
					m_designFrame,
					reportFile);
       	 	// close() is in a finally block so the pool is closed even if startJob throws; the
       	 	// failure is read only after that.
       	 	JobPool 		pool =
				new JobPool(
					1,
					1500);

        	pool.setListener(runnerListener);
        	pool.open();
			
			try
			{
				pool.startJob(runner, runner);
			}
			finally
			{
				pool.close();
			}

			// The runner records its failure instead of throwing, and null means success.
			Throwable	failure =
				runner.getFailure();
			succeeded =
				(failure == null);

			if (!succeeded)
				showError(failure);
		}
		finally
		{
			// Temporary files are removed whether the run succeeds, fails or throws.
			m_designFrame.cleanupTempFiles(reportFile.getParentFile());
		}
			
		return succeeded;
	}

	private void viewReport()
		throws F1Exception, IOException
	{
		// Nested finally blocks destroy the JBook first and then release the base document, even
		// when saving fails.
		Document		baseViewDocument =
			m_designFrame.getWorkspace().getBaseViewDocument();

		try
		{
			JBook			viewBook =
				new JBook(baseViewDocument);

            try
            {
                File            viewFile   = m_designFrame.getWorkspace().getViewFile(true);
                CompatibilityMode compatMode = DesignFrame.getPreferences().getCompatibilityMode();

                // OFFICE_2007 saves Open XML, OFFICE_97 saves an Excel 97 workbook, and any other
                // mode saves the report view format.
                if (compatMode == CompatibilityMode.OFFICE_2007)
                    baseViewDocument.fileSaveCopyAs(viewFile, DocumentType.OPEN_XML_WORKBOOK, null);
                else if (compatMode == CompatibilityMode.OFFICE_97)
                    baseViewDocument.fileSaveCopyAs(viewFile, DocumentType.EXCEL_97_WORKBOOK, null);
                else
                    baseViewDocument.fileSaveCopyAs(viewFile, DocumentType.ACTUATE_10_REPORT_VIEW, null);
            }
            finally
            {
                viewBook.destroy();
            }
        }
        finally
        {
            baseViewDocument.release();
        }

        // The frame shows the report only after the file is saved and both documents are released.
        m_designFrame.viewReport();
	}
	
	private void cleanupAfterReport()
	{
        if (System.getProperty("ess.sys.stream.mgr", "true").
            equalsIgnoreCase("true"))
        {
            // Errors when popping are ignored so the wait cursor still ends.
            try { SystemStreamManager.popOut(); } catch (Exception e) {}
            try { SystemStreamManager.popErr(); } catch (Exception e) {}
        }
        m_designFrame.endWaitCursor();
	}

	private final DesignFrame	m_designFrame;
}
