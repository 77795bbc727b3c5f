/*
 * Reads the selection values for one named parameter of an input document. doTask opens the
 * document through the engine's DocumentHelper and holds the document lock while it updates system
 * parameters and finds the parameter. For a dynamic list it first applies any preceding values,
 * then copies each display text and value pair into paramPickList. The open document is kept in
 * m_docSave under m_docLock so that cancel() can call cancelSave on it while doTask runs. Any
 * failure, including an unknown parameter name, is rethrown through TaskHelper with code 17017.
 */
package com.obvivio.reportapi.engine.ess;

import com.obvivio.reportapi.engine.GetParameterPickListTaskBase;
import com.obvivio.reportapi.engine.IGetParameterPickListTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.ReportParameterValue;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.util.UniqueList;
import com.f1j.ss.Document;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;

import java.util.ArrayList;
import java.util.Iterator;

public class GetParameterPickListTask
	extends GetParameterPickListTaskBase
	implements IGetParameterPickListTask
{
	public GetParameterPickListTask(
		IReportEngine _reportEngine)
	{
		super(_reportEngine);
	}

	public void doTask() throws JREMException
	{
		final String method = TaskHelper.logStartTask(
			"GetParameterPickListTask",
			this.inputFile);

		try
		{
			ESSReportEngine	reportEngine = (ESSReportEngine)this.reportEngine;
			ESSReportEngine.DocumentHelper documentHelper =
				reportEngine.createDocumentHelper(
					null,
					inputFile,
					getUserACL(),
					5,
					null,
					null);
			// Written under the same lock that cancel() uses, so cancel sees either this open
			// document or null.
			synchronized (m_docLock) { m_docSave = documentHelper.getDocument(); }

			// Released in the inner finally before m_docSave is cleared and the helper is
			// released.
			documentHelper.getDocument().getLock();

			try
			{
				ReportParameterCollection	reportParameters = documentHelper
					.getDocument().getBook().getReportParameterCollection();

				// Generate Run time and Current time system parameters.
				TaskHelper taskHelper = reportEngine.getTaskHelper();
				taskHelper.updateSystemParams(reportParameters, this, inputFile);

				ReportParameter parameter =
					reportParameters.findParameter(this.parameterName);

				// The JREMException thrown here is caught by the outer catch and rethrown through
				// TaskHelper with code 17017.
				if (parameter == null)
				{
					logger.severe(this.parameterName + " is an invalid parameter");

					throw new JREMException(
						17032,
						this.getClass().getName(),
						this.parameterName,
						this.locale);
				}

				Iterator<?> values = null;

				if (parameter.getUseDynamicSelList())
				{
					// while getting the dynamic Page of parameter
					// make sure you set all the prior parameters so
					// that you return the associated dependent list of values
					if (this.precedingValues != null)
					{
						// Applied before the dynamic iterator is taken, because a dependent list
						// is computed from the values of earlier parameters; values are applied in
						// the order precedingValues holds them.
						Iterator<?> i = this.precedingValues
							.iterator();
						while (i.hasNext())
						{
							reportEngine.getTaskHelper().setParameter(
								reportParameters,
								(ReportParameterValue)i.next(),
								getLocale(),
								true,
								true);
						}
					}

					values = parameter.getDynamicSelListIterator();
				}
				else
				{
					values = parameter.getStaticSelListIterator();
				}

				UniqueList selectNameValueList = new UniqueList();

				while (values.hasNext())
				{
					// The name holds the display text and the value holds the raw value rendered
					// in the task locale.
					NameValuePair nameValue = new NameValuePair();
					ReportParameter.ValueDisplayText text =
						(ReportParameter.ValueDisplayText)values.next();

					nameValue.setName(text.getDisplayText());
					nameValue.setValue(taskHelper.getValueInTaskLocale(
						text.getValue(),
						parameter,
						getLocale()));

					selectNameValueList.add(nameValue);
				}

				// When the parameter has no values, paramPickList is left unassigned rather than
				// set to an empty list.
				if (selectNameValueList.size() > 0)
				{
					paramPickList = new ArrayList<>();
					paramPickList.addAll(selectNameValueList);
				}
			}
			finally
			{
				documentHelper.getDocument().releaseLock();

				// Cleared before release, so a cancel() that arrives afterwards finds null and
				// does not touch the released document.
				synchronized (m_docLock) { m_docSave = null; }
				documentHelper.release();
			}
		}
		catch (final Throwable e)
		{
			// Catch for task errors.
			TaskHelper.throwJREMException(
				this,
				logger,
				"doTask",
				17017,
				e);
		}
		finally
		{
			TaskHelper.logEndTask(method);
		}
	}

	public String toString()
	{
		return super.toString() + "\n" + TaskHelper.formatTask(
			"GetParameterPickList",
			inputFile,
			null,
			null);
	}

	private static final com.obvivio.util.Logger logger =
		com.obvivio.util.Logger.getPackageLogger(GetParameterPickListTask.class);

	private Document m_docSave = null;

	private final Object m_docLock = new Object();

	@Override
	public void cancel()
	{
		// The base cancel runs first, and cancelSave is called only while doTask has a document
		// open; otherwise only the base cancel takes effect.
		final String method = TaskHelper.logStartTask("Cancel", inputFile, null, null);
		try
		{
			super.cancel();

			synchronized (m_docLock)
			{
				if(m_docSave != null)
				{
					m_docSave.cancelSave();
					m_docSave = null;
				}
			}
		}
		finally
		{
			TaskHelper.logEndTask(method);
		}
	}
}
