/*
 * Copies task details into a report's system parameters, applies caller-supplied parameter values
 * through the task locale, and offers shared helpers for wrapping exceptions and logging task
 * start and end. The three updateSystemParams methods share their common part and route every
 * write through setSystemParam, which only touches parameters that the report declares.
 * setParameter filters values by run or view kind, then hands scalars and struct fields to
 * setValueInTaskLocale. That method uses the lazily cached ParserManager and LocaleManager for ad
 * hoc parameters, and the book's locale info for other parameters. logStartTask returns the text
 * that logEndTask needs, so the two are called as a pair.
 */
package com.obvivio.reportapi.engine.ess;

import com.obvivio.common.paramvalueparser.paramvalues.IParameterValue;
import com.obvivio.common.paramvalueparser.parsers.ParseException;
import com.obvivio.common.paramvalueparser.parsers.ParserManager;
import com.obvivio.common.util.AcLocale;
import com.obvivio.common.util.LocaleManager;
import com.obvivio.reportapi.engine.IReportGenerationTask;
import com.obvivio.reportapi.engine.ITask;
import com.obvivio.reportapi.engine.IViewReportTask;
import com.obvivio.reportapi.engine.ReportParameterValue;
import com.obvivio.reportapi.engine.Task;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ReportEngineConfig;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.repository.file.IOutputRepositoryFile;
import com.obvivio.transientstore.IWorkspace;
import com.obvivio.util.Logger;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A collection of utilities for dealing with Tasks
 */
public class TaskHelper
{
	private static final Logger logger = Logger.getPackageLogger(TaskHelper.class);
	
	/**
	 * Replaces the logged text of password or hidden parameters in setParameter; the parameter
	 * itself still receives the real value.
	 */
	private static final String MASKED_VALUE = "********";
	TaskHelper(ESSReportEngine engine)
	{
		m_engine = engine;
	}
	
	
	/**
	 * Sets or resets system parameters.
	 *
	 * @param rptParams
	 * @param task the task that defines the system parameters
	 * @param executableFile - executables will have these, but they're not always IExecutable objects
	 */
	void updateSystemParams(ReportParameterCollection rptParams, ITask task, IInputRepositoryFile executableFile)
	{
		setSystemParam(rptParams, "AC_ENCYC_VOLUME_NAME", task.getVolumeName(), task);
		setSystemParam(rptParams, "AC_REQUEST_ID", task.getRequestID(), task);
		
		// With a locale such as en_US, the code parameter gets "en_US" and the id parameter gets
		// "en"; with no locale, both keep their existing values.
		Locale locale = task.getLocale();
		if (locale != null)
		{
			setSystemParam(rptParams, "AC_REQUEST_LOCALE_CODE", locale.toString(), task);
			setSystemParam(rptParams, "AC_REQUEST_LOCALE_ID", locale.getLanguage(), task);
		}
		else {
			logger.fine("task.getLocale() is null so could not set AC_REQUEST_LOCALE_CODE or AC_REQUEST_LOCALE_ID.");
		}
		
		setSystemParam(rptParams, "AC_USER", task.getUserName(), task);
		
		IWorkspace ws = task.getWorkspace();
		if (ws != null)
		{
			setSystemParam(rptParams, "AC_WORKSPACE_DIRECTORY", ws.getPhysicalPath(), task);
		}
		else {
			logger.fine("task.getWorkspace() is null so could not set AC_WORKSPACE_DIRECTORY.");
		}
		
		setSystemParam(rptParams, "AC_SERVER_AUTH_ID", task.getAuthID(), task);
		setSystemParam(rptParams, "AC_SERVER_REQ_ID", task.getRequestID(), task);
		// executableFile is dereferenced here outside any try, so callers must pass a non-null
		// file.
		setSystemParam(rptParams, "AC_EXECUTABLE_FILE_TYPE", executableFile.getFileType(), task);
		
		final String volume = task.getVolumeName();
		setSystemParam(rptParams, "AC_ENCYC_VOLUME_NAME", volume, task);	
		// Catches Throwable so that a failure while deriving the path parameters is only logged
		// and the server and home parameters below are still set.
		try
		{
			String executableFilePath = executableFile.getLogicalPath();

			if (volume != null)
			{
				if (StringHelpers.isNotNullOrEmpty(executableFilePath, true))
				{
					setSystemParam(rptParams, "AC_EXECUTABLE_FILE_PATH", executableFilePath, task);

					// Creates the encyclopedia path:
					int firstSlash = executableFilePath.indexOf('/');
					int lastSlash = executableFilePath.lastIndexOf('/');

					// Only absolute paths qualify. For volume "vol" and path
					// "/Reports/Sales/q1.rox", firstSlash is 0 and lastSlash is 14, giving
					// "/vol/Reports/Sales". A root file "/q1.rox" has lastSlash equal to
					// firstSlash and gives just "/vol". A relative path "a/b" is logged and not
					// set.
					if (firstSlash == 0 && lastSlash > -1)
					{
						String encyclopediaPath = '/' + volume;
						if (lastSlash > firstSlash)
						{
							encyclopediaPath = encyclopediaPath + executableFilePath.substring(0, lastSlash);
						}
						setSystemParam(rptParams, "AC_EXECUTABLE_ENCYCLOPEDIA_PATH", encyclopediaPath, task);
					}
					else
					{
						logger.fine("Could not set AC_EXECUTABLE_ENCYCLOPEDIA_PATH - executableFile is wrong format: " + executableFilePath);
					}
				}
				else
				{
					logger.fine("Could not set AC_EXECUTABLE_ENCYCLOPEDIA_PATH or AC_EXECUTABLE_FILE_PATH - executableFile is null or empty.");
				}
			}
			else
			{
				logger.fine("Could not set AC_EXECUTABLE_ENCYCLOPEDIA_PATH or AC_EXECUTABLE_FILE_PATH - volume is null.");
			}
		}
		catch (Throwable t)
		{
			logger.logException(t);			
			logger.fine("Could not set AC_EXECUTABLE_ENCYCLOPEDIA_PATH or AC_EXECUTABLE_FILE_PATH.");
		}
			
		
			
		// Create a URI out of the server URI to get the host and port from it.
		String serverURIString = task.getServerURI();
                if (serverURIString != null)
                {
                    try {
                        URI serverURI = new URI(serverURIString);
                        setSystemParam(rptParams, "AC_SERVERSOAP_IPADDRESS", serverURI.getHost(), task);
                        setSystemParam(rptParams, "AC_SERVERSOAP_PORTNUMBER", Integer.toString(serverURI.getPort()), task);
                    } catch (Throwable t) {
			logger.logException(t);
			logger.fine("Could not set AC_SERVERSOAP_IPADDRESS or AC_SERVERSOAP_PORTNUMBER.");
                    }
		}
		else
		{
			logger.fine("task.getServerURI() is null so could not set AC_SERVERSOAP_IPADDRESS or AC_SERVERSOAP_PORTNUMBER.");
		}
               
                // The whole lookup, including getReportEngine, is guarded so that a missing engine
                // or config only leaves AC_SERVER_HOME unset.
                try {
			// Take AC_SERVER_HOME from the report engine configuration.
                        ReportEngineConfig repEngCfg = task.getReportEngine().getReportEngineConfig();
                        // A null config is treated like an empty value, so the parameter is not
                        // set and only a fine message is logged.
                        String serverHome = (repEngCfg == null ? null : repEngCfg.getProperty("AC_SERVER_HOME"));
                        if (StringHelpers.isNotNullOrEmpty(serverHome, true))
                        {	                                       	
                                setSystemParam(rptParams, "AC_SERVER_HOME", serverHome, task);
                        }	                                	
                        else {
                                logger.fine("Value for AC_SERVER_HOME was null or empty.");
                        }
                } catch (Throwable t) {
			logger.logException(t);
			logger.fine("Could not set AC_SERVER_HOME.");
                }
	}
       
	/**
	 * Runs the common parameters first, then adds the output file type, the output version and,
	 * when job info exists, the job id.
	 */
	void updateSystemParamsForReportGenerationTask(ReportParameterCollection rptParams, IReportGenerationTask task, IInputRepositoryFile executableFile, IOutputRepositoryFile outputFile)
	{
		updateSystemParams(rptParams, task, executableFile);
		
		setSystemParam(rptParams, "AC_REPORT_OUTPUT_FILE_TYPE", outputFile.getFileType(), task);
		setSystemParam(rptParams, "AC_REPORT_OUTPUT_VERSION_NAME", outputFile.getVersionName(), task);
		if (task.getReportJobInfo() != null)
		{
			setSystemParam(rptParams, "AC_JOB_ID", task.getReportJobInfo().getJobID(), task);
		}
	}
       
	void updateSystemParamsForViewReportTask(ReportParameterCollection rptParams, IViewReportTask task, IInputRepositoryFile executableFile)
	{
		updateSystemParams(rptParams, task, executableFile);
		
		if (task.getReportJobInfo() != null) // We only have a job id if this is done on the job queue
		{
			setSystemParam(rptParams, "AC_JOB_ID", task.getReportJobInfo().getJobID(), task);
		}
	}
		
	/**
	 * Looks the name up in the report's collection; undeclared names are skipped. An F1Exception
	 * from setValueEx is logged as a warning and not rethrown, so one bad value does not stop the
	 * remaining parameters.
	 */
	private void setSystemParam(ReportParameterCollection rptParams, String name, String value, ITask task)
	{
		ReportParameter rp = rptParams.findParameter(name);
		if (rp != null)
		{
			try
			{
				logger.fine("Setting system parameter " + name + " to " + value);
				rp.setValueEx(value);
			}
			catch (F1Exception e)
			{
				logger.warning("ERROR Setting system parameter " + name + " to " + value + " for " + task.toString());
				logger.logException(e);
			}
		}
		else {
			logger.fine("System parameter " + name + " was null, so not setting it to " + value);
		}
	}
			
	/**
	 * Sets the parameter values for this task.
	 *
	 * @param rptParams Current collection of report parameters.
	 * @param rpvNameValuePair Parameter name and value.
	 * @param runTimeParams Are run time parameters applicable?
	 * @param viewTimeParams Are view time parameters applicable?
	 */
	void setParameter(ReportParameterCollection rptParams, ReportParameterValue rpvNameValuePair, Locale locale, boolean runTimeParams, boolean viewTimeParams)
		throws F1Exception, IllegalAccessException, IOException, ParseException, InstantiationException, ClassNotFoundException, java.text.ParseException
	{
		
		// Returns early in three cases: the report lacks the parameter, a view parameter arrives
		// when view-time values are off, or a run parameter arrives when run-time values are off.
		ReportParameter rp = rptParams.findParameter(rpvNameValuePair.getName());
		if (rp == null)
		{
			logger.fine("Skipping Report Parameter " + rpvNameValuePair.getName() + " because it was not found.");
			return;
		}
		else if (rp.isView() && !viewTimeParams)
		{
			logger.fine("Skipping View Parameter " + rpvNameValuePair.getName() + " because view time parameters are not used.");
			return;
		}
		else if (!rp.isView() && !runTimeParams)
		{
			logger.fine("Skipping Run Parameter " + rpvNameValuePair.getName() + " because run time parameters are not used.");
			return;
		}
		else
		{
			// The table value is cast to a list of rows, and each row is a list of NameValuePair
			// cells. Struct values are expected in row 0 only; each named cell sets the matching
			// field. Table rows become one String array per row.
			if (rp.getType().isStruct() || rp.getType().isTable())
			{
				// This is a struct or a table
				ArrayList table = (ArrayList) rpvNameValuePair.getTableValue();

				if (table != null)
				{
					int tableSize = table.size();
					for (int tableIdx = 0; tableIdx < tableSize; tableIdx++)
					{
						ArrayList row = (ArrayList) table.get(tableIdx);
						if (row != null)
						{
							int rowSize = row.size();

							// Created lazily, so a row with no named cells adds nothing to the
							// table; a row with some unnamed cells leaves null slots at those
							// positions.
							String[] tableRow = null;
							for (int rowIdx = 0; rowIdx < rowSize; rowIdx++)
							{
								com.obvivio.reportapi.engine.NameValuePair cell = (com.obvivio.reportapi.engine.NameValuePair) row.get(rowIdx);
								String name = cell.getName();
								if (name != null)
								{
									if (rp.getType().isStruct())
									{
										// Runs only with assertions enabled; otherwise later rows
										// of a struct overwrite fields set by earlier rows.
										assert (tableIdx == 0) : "Structs must be one-dimensional";
										ReportParameter rpField = rp.getStructParameter(name);
										if (rpField == null)
										{
											logger.fine("Skipping Struct Report Parameter " + name + " because it was not found.");
										}
										else
										{
											// Struct fields go through locale conversion, whereas
											// table cells below are stored as raw strings.
											setValueInTaskLocale(cell.getValue(), rpField, locale);
											logger.fine("Setting Struct Report Parameter " + name + " to " + cell.getValue());
										}
									}
									else
									{
										if (tableRow == null)
										{
											tableRow = new String[rowSize];
										}

										// Cells are stored in reverse order
										int reverse_rowIdx = rowSize - rowIdx - 1;

										// With rowSize 3, cells at positions 0, 1 and 2 land in
										// slots 2, 1 and 0.
										tableRow[reverse_rowIdx] = cell.getValue();
										logger.fine("Setting Table Report Parameter: " + name + " Value at (" + tableIdx + "," + reverse_rowIdx + ") to " + cell.getValue());
									}
								}
							}

							if (tableRow != null)
							{
								rp.addTableValuesEx(tableRow); // One row at a time
							}
						}
					}
				}
			}
			else
			{
				// This is a single value.
				String value = null;
				// TRUE forces a null value whatever getValue holds; null or FALSE uses getValue.
				Boolean isValueNull = rpvNameValuePair.getIsValueNull();
				if (isValueNull == null || !isValueNull.booleanValue())
				{
					value = rpvNameValuePair.getValue();
				}
				setValueInTaskLocale(value, rp, locale);
				
				// Make sure we don't show any hidden parameters
				if (rp.isPassword()|| rp.isHidden())
				{
					value = MASKED_VALUE;
				}
				else
				{
					// Re-reads the pair's text for logging, so a value forced to null above still
					// logs its original text.
					value = rpvNameValuePair.getValue();
				}
							
				logger.fine("Setting Report Parameter " + rpvNameValuePair.getName() + " to " + value);			
			}
		}
	}
        
	/**
	 * Always throws. An existing JREMException is rethrown unchanged; anything else is wrapped,
	 * with extra prefixed to its localized message and the original kept as cause. t must be
	 * non-null.
	 */
	static void throwJREMException(int errorCode, String extra, Throwable t, Locale locale)
		throws JREMException
	{
		if (t instanceof JREMException)
		{
			throw (JREMException)t;
		}
		JREMException e = new JREMException(errorCode, extra + t.getLocalizedMessage(), locale);
		e.initCause(t);
		throw e;			
	}
	
	/**
	 * Records the raw message on the task, logs it, then wraps the throwable with its class name
	 * as prefix, for example "java.io.IOException: " followed by the message.
	 */
	static void throwJREMException(Task task, Logger logger, String fileName, int errorCode, Throwable t) throws JREMException
	{				
		task.setErrorDescription(t.getMessage());
		logger.warning("Throwing exception for task " + task.toString());
		logger.logException(t);
		throwJREMException(errorCode, t.getClass().getName() + ": ", t, task.getLocale());
	}
    
	/**
	 * The first predicate that matches wins. String and every unmatched type map to 0.
	 */
	private static int mapESSDataTypeToParserManagerType(ReportParameter.EType type)
	{
		if (type.isBoolean())
		{
			return 6;
		}
		
		else if (type.isCurrency())
		{
			return 5;
		}
		
		else if (type.isDate())
		{
			return 1;
		}
		
		else if (type.isDouble())
		{
			return 2;
		}
		
		else if (type.isDecimal())
		{
			return 3;
		}
		
		else if (type.isInteger())
		{
			return 4;
		}
		
		else // String and anything else
		{
			return 0;
		}
	}
	
	/**
	 * Tri-state cache: -1 means the property has not been read yet, 1 means true and 0 means
	 * false, so the system property is read once per helper.
	 */
	private int m_iESSTest = -1;
	private boolean isESSTest()
	{
		if (m_iESSTest == -1)
		{
			String property = System.getProperty("ESS.JREM.TEST", null);
			// Only the text "true", in any letter case, enables test mode.
			m_iESSTest = (property != null && property.equalsIgnoreCase("true") ? 1 : 0);
		}
		
		return m_iESSTest == 1;
	}
	
	/**
	 * Ad hoc parameters are parsed by ParserManager using the LocaleManager locale looked up from
	 * locale.toString(), so locale must be non-null there. An unparseable value sets the parameter
	 * to null, or passes the raw text through in test mode. Other parameters are set through the
	 * book group's locale info.
	 */
	void setValueInTaskLocale(String value, ReportParameter rp, Locale locale)
		throws F1Exception, ParseException, IllegalAccessException, IOException, ClassNotFoundException, InstantiationException, java.text.ParseException
	{
		if (rp.isAdHoc())
		{
			AcLocale acLocale = getLocaleManager().getLocale(locale.toString());
			IParameterValue pv = getParserManager().getValue(value, mapESSDataTypeToParserManagerType(rp.getType()), true, acLocale);
			if (pv == null)
			{
				rp.setValueEx(this.isESSTest() ? value : null); // Pass it through if ESS.TEST
			}
			else
			{
				rp.setValueEx(pv.getValue());
			}
		}
		else
		{
			rp.setValue(value, rp.getBookImpl().getGroup().getBasicLocaleInfo(locale));
		}	
	}
        
	/**
	 * Goes in the opposite direction from setValueInTaskLocale. For ad hoc parameters, the value
	 * is parsed as en_US and rendered in the task locale, and unparseable text is returned
	 * unchanged. A null value returns null before any lookup.
	 */
	String getValueInTaskLocale(String value, ReportParameter rp, Locale locale)
		throws F1Exception, ParseException, IllegalAccessException, IOException, ClassNotFoundException, InstantiationException, java.text.ParseException
	{	
		if (value == null)
		{
			return null;
		}
		
		if (rp.isAdHoc())
		{	
			IParameterValue pv = getParserManager().getValue(value, mapESSDataTypeToParserManagerType(rp.getType()), true, getLocaleManager().getLocale("en_US"));	
		
			if (pv == null)
			{
				return value;
			}
			else
			{
				return pv.getValue(getLocaleManager().getLocale(locale.toString()));
			}
		}
		else
		{
			// The lock is taken before the try so that releaseLock in finally only runs after the
			// lock has been acquired.
			rp.getBookImpl().getLock();
			try
			{
				return rp.getValue(value, rp.getBookImpl().getGroup().getBasicLocaleInfo(locale));
			}	
			finally
			{
				rp.getBookImpl().releaseLock();
			}
		}
	}
        

	/**
	 * @return the lazily created ParserManager
	 * @throws IllegalAccessException
	 * @throws IOException
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 */
	ParserManager getParserManager() 
		throws IllegalAccessException, IOException, InstantiationException, ClassNotFoundException
	{
		// If instance() throws, the field stays null and the next call tries again.
		if (m_parserManager == null)
		{
			m_parserManager = ParserManager.instance();
		}

		return m_parserManager;
	}
	
	/**
	 * A null result is logged and not cached, so each later call asks LocaleManager again.
	 */
	LocaleManager getLocaleManager()
	{
		if (m_localeManager == null)
		{		
			m_localeManager = LocaleManager.instance();
			
			if (m_localeManager == null)
			{
				logger.warning("LocalManager is NULL");
			}
		}
		
		return m_localeManager;
	}
	
	
	
	private final ESSReportEngine m_engine;
	// Cached ParserManager.
	private ParserManager m_parserManager;
	private LocaleManager m_localeManager;
	
			
	/**
	 * An output path takes precedence over the resource name, giving for example "ESS Generate
	 * /a.rox to /a.roi". Without an input file, the result is just "ESS " plus the operation.
	 */
	static String formatTask(String operation, IInputRepositoryFile inputFile, IOutputRepositoryFile outputFile, String inputResourceName)
	{
		String msg = "ESS " + operation;

		if (inputFile != null)
		{
			if (outputFile != null)
			{
				msg += " " + inputFile.getLogicalPath() + " to " + outputFile.getLogicalPath();
			}
			else if (inputResourceName != null)
			{
				msg += " " + inputResourceName + " for  " + inputFile.getLogicalPath();
			}
			else
			{
				msg += " for " + inputFile.getLogicalPath();
			}
		}
		return msg;
	}
	
	/**
	 * Returns null when info logging is off; logEndTask then writes nothing, so start and end
	 * lines appear together or not at all.
	 */
	static String logStartTask(String operation, IInputRepositoryFile inputFile, IOutputRepositoryFile outputFile, String inputResourceName)
	{
		String formatedTask = null;
		
		if (logger.isInfo())
		{
			formatedTask = formatTask(operation, inputFile, outputFile, inputResourceName);
			final String message = "Start " + formatedTask;
			logger.info(message);
			logger.logMemory(message);
		}
		
		return formatedTask;
	}
	
	
	static String logStartTask(String operation, IInputRepositoryFile inputFile, IOutputRepositoryFile outputFile)
	{
		return logStartTask(operation, inputFile, outputFile, null);
	}
	
	
	static String logStartTask(String operation, IInputRepositoryFile inputFile)
	{
		return logStartTask(operation, inputFile, null, null);
	}
	
	static void logEndTask(String formatedTask)
	{
		// A null argument means the start was not logged, so the end line is skipped.
		if (formatedTask != null)
		{
			final String message = "End " + formatedTask;

			logger.info(message);
			logger.logMemory(message);
		}
	}
}
