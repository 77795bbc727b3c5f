/*
 * Runs one report executable and writes the result to the task's output file. generateReport()
 * opens the document through ESSReportEngine's DocumentHelper, takes the document lock and sets
 * system and caller parameter values. It then saves through ThreadedFileSave in the format chosen
 * by the output file type, and may afterwards rename the output from the AC_REPORT_OUTPUT_PATH
 * parameter. cancel() sets a volatile flag that is checked between steps, and cancels any save in
 * progress through the volatile m_docSave.
 */
package com.obvivio.reportapi.engine.ess;

import com.obvivio.common.paramvalueparser.parsers.ParseException;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.IReportGenerationTask;
import com.obvivio.reportapi.engine.ReportGenerationTaskBase;
import com.obvivio.reportapi.engine.ReportParameterValue;
import com.obvivio.reportapi.engine.TaskInfo;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ReportEngineManager;
import com.obvivio.repository.RepositoryException;
import com.obvivio.util.FileHelper;
import com.obvivio.util.Logger;
import com.f1j.ss.ApplicationContext;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentOpenCallback;
import com.f1j.ss.DocumentType;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.StringHelpers;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ReportGenerationTask extends ReportGenerationTaskBase implements IReportGenerationTask {
	private static final Logger logger = Logger.getPackageLogger(ReportGenerationTask.class);
	
	private Group m_group;
	private DocumentOpenCallback m_callback;
	private ApplicationContext m_appContext;
	
	public ReportGenerationTask(final IReportEngine re) {
		super(re);
		logger.finest("ESS ReportGenerationTask constructor.");

		// The default callback asks for a new data cache GUID only for the two executable document
		// types; create() replaces it with the caller's callback.
		m_callback = new DocumentOpenCallback() {
			protected boolean needNewDataCacheGUID(final DocumentType type) {
				return type == DocumentType.ACTUATE_10_REPORT_EXECUTABLE || 
				       type == DocumentType.ACTUATE_9_REPORT_EXECUTABLE;
			}
		};
	}
	
	
	public static IReportGenerationTask create(ReportEngineManager engineManager,
			final TaskInfo info, final Group group, DocumentOpenCallback callback, 
			ApplicationContext appContext, List userACL) throws JREMException {
		// The manager must hand back an instance of this class or the cast fails. The group,
		// callback and context set here are what generateReport() passes to
		// createDocumentHelper().
		ReportGenerationTask task = (ReportGenerationTask) engineManager.newTask(info);
		task.m_group = group;
		task.m_callback = callback;
		task.m_appContext = appContext;		
	
		if(userACL != null)
			task.setUserACL(userACL);	
		
		return task;
	}
		
	public void generateReport() throws JREMException {
		if (isCanceled())
			return;

		String loggedTask = TaskHelper.logStartTask("ReportGenerationTask", 
				executableFile, outputFile);
		currentPageNumber = 0;
		try {			
			
			ESSReportEngine engine = (ESSReportEngine) reportEngine;
			ESSReportEngine.DocumentHelper docHelper = engine.createDocumentHelper(
					m_group, executableFile, getUserACL(), 1, m_callback, m_appContext);
			Document doc = docHelper.getDocument();
			doc.getLock();
			
			// Stays true if anything before or inside generateOutput throws, so the finally block
			// still releases. It turns false only when generateOutput returns false; on its cancel
			// path the lock and helper have already been released there.
			boolean handleRelease = true;
			try {
				// Returning here still passes through the finally block below, so the lock and
				// helper are released.
				if (isCanceled())
					return;
				
				ReportParameterCollection parameters = setDocumentParameterValues(doc, engine);
				handleRelease = generateOutput(docHelper);
				if (handleRelease)
					setOutputPathFromParameter(parameters);
			} finally {
				// The lock and helper are released here unless generateOutput
				// returned false.
				if (handleRelease) {
					doc.releaseLock();
					docHelper.release();
				}
			}
		} catch (Throwable e) {
			// Any failure, errors included, is wrapped into a JREMException; the outer finally
			// still resets the page number and ends the log entry.
			TaskHelper.throwJREMException(this, logger, "generateReport", 17026, e);
		} finally {
			currentPageNumber = 1;
			TaskHelper.logEndTask(loggedTask);
		}
	}
	
	private volatile ThreadedFileSave m_docSave = null;
	
	private boolean generateOutput(final ESSReportEngine.DocumentHelper helper) throws Throwable {
		if (isCanceled()) {
			helper.getDocument().releaseLock();
			helper.release();
			return false;
		}
		
		DocumentType docType;
		// Extensions are matched ignoring case: soi, xls, xlsx and pdf map to a document type, and
		// anything else is logged and rejected before the output stream is requested.
		if (outputFile.getFileType().equalsIgnoreCase("soi"))
			docType = DocumentType.ACTUATE_10_REPORT_INSTANCE;
		else if (outputFile.getFileType().equalsIgnoreCase("xls"))
			docType = DocumentType.EXCEL_97_REPORT_VIEW;
		else if (outputFile.getFileType().equalsIgnoreCase("xlsx"))
			docType = DocumentType.OPEN_XML_REPORT_VIEW;
		else if (outputFile.getFileType().equalsIgnoreCase("pdf"))
			docType = DocumentType.PDF_REPORT_VIEW;
		else {
			String msg ="Unknown output file type: " + outputFile.getFileType();
			logger.warning(msg);
			throw new JREMException(17033, outputFile.getFileType(), locale);
		}

		try {
			// Published through the volatile field so that cancel(), running on another thread,
			// can reach the save in progress; the finally clears it once save() returns or throws.
			m_docSave = new ThreadedFileSave(helper, outputFile.getOutputStream(), docType);
			return m_docSave.save();
		} finally {
			m_docSave = null;
		}
	}
	
	private void setOutputPathFromParameter(final ReportParameterCollection parameters) throws F1Exception {
		// Synchronous jobs that are not persistent keep their output path.
		if (isSynchronousJob && ! jobInfo.getIsPersistent())
			return;

		ReportParameter p = parameters.findParameter("AC_REPORT_OUTPUT_PATH");
		if (p != null) {
			String param = p.getEvaluatedValue(); // should return a String
			// Example with output type pdf: a value of sales/summary.xls becomes sales/summary.pdf
			// if the engine supports xls, or sales/summary.xls.pdf if it does not. An empty value,
			// or one equal to the current logical path, causes no rename.
			if (StringHelpers.isNotNullOrEmpty(param, true) && !param.equalsIgnoreCase(outputFile.getLogicalPath())) {
				try {
					// A supported extension is replaced by the output file type; otherwise the output file type is appended.
					String ext = FileHelper.getExtension(param);
					if(getReportEngine().isFileTypeSupported(ext))
						param = FileHelper.getNameWithoutExtension(param) + '.' +  outputFile.getFileType();
					else
						param = param + '.' + outputFile.getFileType();
					
					renameOutputFile(param);
					logger.warning("Changing output path to " + param);   				
				} catch (RepositoryException ex) {
					// A failed rename is only logged, so generateReport() still completes
					// normally.
					logger.warning("Cannot change output path to " + param + " :" + ex.getMessage());									
				}
			}
		}
	}
	
	private ReportParameterCollection setDocumentParameterValues(final Document doc, final ESSReportEngine engine) throws F1Exception, IllegalAccessException, IOException, ParseException, ClassNotFoundException, InstantiationException, java.text.ParseException {
		ReportParameterCollection frc = doc.getBook().getReportParameterCollection();		
		TaskHelper taskHelper = engine.getTaskHelper(); 
		// System parameters are set first and the caller values after them, so a caller value for
		// the same parameter is applied last.
		taskHelper.updateSystemParamsForReportGenerationTask(frc, this, executableFile, outputFile);	

		if (parameters != null) {
			Iterator iter = parameters.iterator();
			while (iter.hasNext()) {
				ReportParameterValue rpv = (ReportParameterValue) iter.next();
				// Evaluated values are set for every output type except soi.
				boolean bSetEvaluated = !outputFile.getFileType().equalsIgnoreCase("soi");
				taskHelper.setParameter(frc, rpv, getLocale(), true, bSetEvaluated);
			}
		}
		return frc;
	}


	public String toString() {
		String s = super.toString() + "\n";
		s += TaskHelper.formatTask("Generate", executableFile, outputFile, null);
		return s;
	}

	public void setDashboardGadgets(String[] gadgetNames, String dashboardName) {
	}

	public void setDashboardRefreshData(boolean refreshData) {
	}
	
	public void cancel() {
		m_bCanceled = true;
		String logId = TaskHelper.logStartTask("Cancel", executableFile, outputFile);
		try {
			super.cancel();
			// Read once into a local because the generating thread may null the field at any
			// moment.
			ThreadedFileSave docSave = m_docSave;
			if (docSave != null) {
				docSave.cancel();
				m_docSave = null;
			}
		} finally {
			TaskHelper.logEndTask(logId);
		}
	}

	private volatile boolean m_bCanceled = false;
	private boolean isCanceled() {
		// The task also counts as canceled when the inherited taskState is 4 or 5.
		return m_bCanceled || taskState == 4 || taskState == 5;
	}
	
	public void setEnableSampleDataPreview(Boolean enable ) {
	}

}
