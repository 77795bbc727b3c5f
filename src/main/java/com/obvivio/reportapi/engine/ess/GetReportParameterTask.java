/*
 * Describes a report's parameters, split into viewing and execution lists. doTask opens the
 * report, updates system parameters, takes the parameter display model, and walks its view-time
 * iterator and then its run-time iterator. Each entry is either a ParameterGroup, whose members
 * are handled in order, or a single ReportParameter. addParameter turns each parameter that is
 * returned to the server into an engine ReportParameter with mapped control and data type codes, a
 * locale-formatted default value, a selection list, and record or table field definitions. Task
 * state 4 ends doTask early, and cancel() can call cancelSave on the document kept in m_docSave
 * while it is open.
 */
package com.obvivio.reportapi.engine.ess;

import com.obvivio.reportapi.engine.FieldDefinition;
import com.obvivio.reportapi.engine.GetReportParameterTaskBase;
import com.obvivio.reportapi.engine.IGetReportParameterTask;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.util.UniqueList;
import com.f1j.ss.Document;
import com.f1j.ss.report.ParameterDisplayModel;
import com.f1j.ss.report.ParameterGroup;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.util.StringHelpers;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class GetReportParameterTask
		extends GetReportParameterTaskBase
		implements IGetReportParameterTask
{
	public GetReportParameterTask(
			IReportEngine _reportEngine)
	{
		super(_reportEngine);
		executionParam = new ArrayList<>();
		viewingParam = new ArrayList<>();
		// The cast requires an ESSReportEngine; any other engine fails with ClassCastException
		// during construction.
		m_taskHelper = ((ESSReportEngine)_reportEngine).getTaskHelper();
	}

	@Override
	public void doTask() throws JREMException
	{
		final String method = TaskHelper.logStartTask(
			"GetReportParameterTask",
			this.reportFile);

		try
		{
			// Task state 4: the task is being cancelled
			if( taskState == 4 )
				return;

			ESSReportEngine 						reportEngine = (ESSReportEngine)this.reportEngine;
			ESSReportEngine.DocumentHelper 	documentHelper = reportEngine.createDocumentHelper( null,
				reportFile,
				getUserACL(),
				4,
				null,
				null);

			// Kept so that cancel() can call cancelSave while the document is open. It is cleared
			// in the finally block before the helper is released.
			m_docSave = documentHelper.getDocument();

			try
			{
				// Checked again after the document is open, so a cancel during opening skips the
				// parameter work; the finally block still releases the helper.
				if( taskState == 4 )
					return;

				ReportParameterCollection	reportParameters =
					documentHelper.getDocument().getBook()
					.getReportParameterCollection();
				m_taskHelper.updateSystemParams(reportParameters,this,reportFile);

				// m_displayModel is the shared state read by both adders, and view parameters are
				// added before execution parameters.
				m_displayModel = reportParameters
					.getParameterDisplayModel();
				addViewParameters();
				addExecutionParameters();
			}
			finally
			{
				synchronized (m_docLock)
				{
					m_docSave = null;
				}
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
					17019,
					e);
		}
		finally
		{
			TaskHelper.logEndTask(method);
		}
	}

	private void addViewParameters()
	throws Exception
	{
		addParameters(m_displayModel.viewTimeIterator());
	}

	private void addExecutionParameters()
	throws Exception
	{
		addParameters(m_displayModel.runTimeIterator());
	}

	private void addParameters(
			Iterator<?> iterator)
	throws Exception
	{
		while (iterator.hasNext())
		{
			Object object = iterator.next();

			if (object instanceof ParameterGroup)
			{
				ParameterGroup group = (ParameterGroup)object;
				// Reset at the start of each group so a cascading chain never links parameters
				// across groups.
				m_cascadingParentName = null;
				Iterator<?> i = group.listIterator();
				while (i.hasNext())
				{
					ReportParameter p = (ReportParameter)i.next();
					addParameter(group, p);
				}
			}
			else
			{
				// Only an assertion; with assertions disabled, any other object fails at the cast
				// with ClassCastException.
				assert(object instanceof ReportParameter);
				ReportParameter p = (ReportParameter)object;
				addParameter(p);
			}
		}
	}

	private void addParameter(
			ReportParameter parameter)
	throws Exception
	{
		addParameter(null, parameter);
	}

	private void addParameter(
			ParameterGroup group,
			ReportParameter parameter)
	throws Exception
	{
		// Only parameters that are returned to the server are reported
		if (parameter.wantsReturnToServer())
		{
			// With this flag set, parameters that use a static list are skipped entirely.
			if ( this.paramsWithDynamicPickListOnly )
			{
				if( !parameter.getUseDynamicSelList() )
					return;
			}
			com.obvivio.reportapi.engine.ReportParameter rptParam = new
			com.obvivio.reportapi.engine.ReportParameter();

			// Struct and table parameters always allow an empty value; other types allow one only
			// when the parameter allows a blank value.
			boolean allowEmptyValue = (parameter.getType().isStruct() || parameter.getType().isTable())
				? true
				: false;
			rptParam.setAllowEmptyValue( allowEmptyValue || parameter.getAllowBlankValue());
			boolean isAdHoc = parameter.isAdHoc();
			rptParam.setIsAdHoc( isAdHoc );

			rptParam.setColumnName("");
			rptParam.setColumnType(mapESSDataTypeToJREMType(parameter.getType()));

			rptParam.setControlType(
				mapESSControlTypeToJREMType(
					parameter.getControlType(),
					(group == null) ? false : group.getCascading()));

			// Ad hoc parameters report data type 0, while the column type keeps the mapped type.
			rptParam.setDataType(
				(isAdHoc) ?
					0 :
					mapESSDataTypeToJREMType(parameter.getType()));

			rptParam.setDisplayName(parameter.getDisplayName());
			rptParam.setHelpText(parameter.getDescription());
			rptParam.setIsDefaultValueNull( parameter.getDefaultValueEx() == null);
			rptParam.setIsHidden(parameter.isHidden());
			rptParam.setIsPassword( parameter.isPassword());
			rptParam.setName(parameter.getName());
			rptParam.setDynamicSelectionList(parameter.getUseDynamicSelList());

			if (group != null)
			{
				String displayName = group.getDisplayName();
				if (displayName == null)
					displayName = group.getName();
				rptParam.setGroupName(displayName);

				// Each member's parent is the previously added member of the same group; e.g.
				// Country, State and City give Country a null parent, State the parent Country and
				// City the parent State. Members skipped above do not advance the chain.
				if (group.getCascading())
				{
					rptParam.setCascadingParentName(m_cascadingParentName);
					m_cascadingParentName = rptParam.getName();
				}
			}

			// Booleans keep the unformatted default until the selection list exists, because
			// getDefaultValueForBoolean matches against list entries; other types are formatted
			// first so getNameValueList compares them in the same locale form as the list values.
			boolean isBoolean =
				parameter.getType() == ReportParameter.EType.EBoolean;
			String formattedDefaultValue =
				parameter.getFormattedDefaultValue();

			// Format the default value into the requested locale.
			String defaultValue =
				isBoolean
					? formattedDefaultValue
					:
					m_taskHelper.getValueInTaskLocale(
						formattedDefaultValue,
						parameter,
						this.getLocale());

			// Null for an ad hoc text field, which has no selection list.
			List nameValueList = getNameValueList(parameter, defaultValue);

			rptParam.setSelectNameValueList(nameValueList);

			// Format the default value into the requested locale.
			if (isBoolean)
			{
				defaultValue =
					m_taskHelper.getValueInTaskLocale(
						getDefaultValueForBoolean(
							formattedDefaultValue,
							nameValueList),
						parameter,
						this.getLocale());
			}

			rptParam.setDefaultValue(defaultValue);

			// Get the field Definitions for a Structure Parameter
			// Structure Type Parameters
			if (parameter.getType() == ReportParameter.EType.EStruct)
			{
				int nParameters = parameter.getStructCount();
				ArrayList<FieldDefinition> recordDefinition = new ArrayList<FieldDefinition>();

				for (int i = 0; i < nParameters; i++)
				{
					ReportParameter rp = parameter.getStructParameter(i);
					FieldDefinition fieldDefinition = createFieldDefinition(rp);
					if (fieldDefinition != null)
					{
						recordDefinition.add(fieldDefinition);
					}
				}
				rptParam.setRecordDefinition(recordDefinition);
			}
			// Table Type Parameters
			else if (parameter.getType() == ReportParameter.EType.ETable)
			{

				int nColumns = parameter.getTableColumnCount();
				int nRows = parameter.getTableRowCount();

				// Get the field Definitions for a Table Parameter
				ArrayList<FieldDefinition> tableRecordDefinition = new
					ArrayList<FieldDefinition>();

				for (int i = 0; i < nColumns; i++)
				{
					ReportParameter rp = parameter.getTableParameter(i);
					FieldDefinition fieldDefinition = createFieldDefinition(rp);
					if (fieldDefinition != null)
					{
						tableRecordDefinition.add(fieldDefinition);
					}
				}
				rptParam.setRecordDefinition(tableRecordDefinition);

				// Holds one row per table row with one pair per column; the name keeps the raw
				// cell value and the value is that cell rendered in the task locale using the
				// column's own parameter.
				ArrayList<List<NameValuePair>> tableData = new
					ArrayList<List<NameValuePair>>();
				for (int i = 0; i < nRows; i++)
				{
					ArrayList<NameValuePair> tableRowData = new
						ArrayList<NameValuePair>();
					for (int j = 0; j < nColumns; j++)
					{
						String value = parameter.getTableValueEx(i, j);
						NameValuePair nameValuePair = new NameValuePair();
						nameValuePair.setValue(
							m_taskHelper.getValueInTaskLocale(
								value,
								parameter.getTableParameter(j),
								this.getLocale()));
						nameValuePair.setName(value);
						tableRowData.add(nameValuePair);
					}
					tableData.add(tableRowData);
				}
				rptParam.setTableValue(tableData);
			}

			// If the parameter is a Viewing/Interactive Parameter
			// Interactive Parameters, Add to the Viewing Parameters list
			if (parameter.isView())
			{
				// isView decides the list, whichever display-model iterator produced the
				// parameter.
				viewingParam.add(rptParam);
			}

			// If the parameter is a Execution Parameter
			// Add to the Execution Parameters list.
			else
			{
				executionParam.add(rptParam);
			}
		}
	}

	/**
	 * Returns null for an ad hoc text field and otherwise builds the list from the dynamic or
	 * static iterator. Dynamic lists are capped by the dynamic list limit when it is positive, and
	 * entries with a null formatted value are skipped without counting toward the cap. The default
	 * value is appended when no entry matches it, except for booleans, and with sorting enabled
	 * the entries are ordered by display name before they are copied out.
	 */
	private List getNameValueList(
			ReportParameter parameter,
			String defaultValue)
	throws Exception
	{
		if (parameter.isAdHoc() &&
				parameter.getControlType() == ReportParameter.EControlType.ETextField)
		{
			return null;
		}

		Iterator<?> params = null;

		if (parameter.getUseDynamicSelList())
			params = parameter.getDynamicSelListIterator();
		else
			params = parameter.getStaticSelListIterator();

		UniqueList selectNameValueList = null;

		if (params != null)
		{
			selectNameValueList = new UniqueList();

			final boolean selListSort = parameter.getSelListSort();
			// The TreeSet treats pairs whose names collate equal as duplicates, so with sorting
			// enabled only the first of such pairs is kept.
			Collection<Object> c = (selListSort)
				? new TreeSet<Object>(new Comparator(getLocale()))
				: (Collection<Object>)selectNameValueList;

			// E.g. a limit of 100 with 250 dynamic values gives at most 100 entries, plus the
			// default value when it is not among them.
			int cacheSize = parameter.getUseDynamicSelList()
				? parameter.getDynamicSelListLimit()
				: 0;
			boolean limitCache = cacheSize > 0;
			boolean addDefaultValue = true;
			int i = 0;

			if (parameter.getType() == ReportParameter.EType.EBoolean)
			{
				addDefaultValue = false;
			}

			// A null default becomes "", so a list with no empty value gains a pair whose name and
			// value are both empty.
			if (defaultValue == null)
				defaultValue = ""; //$NON-NLS-1$

			while (params.hasNext() && (!limitCache || i < cacheSize))
			{
				ReportParameter.ValueDisplayText value = (ReportParameter.ValueDisplayText)params.next();
				String formattedValue = value.getFormattedValueLocal();

				if( formattedValue != null )
				{
					NameValuePair nameValuePair = new NameValuePair();

					// Format the selection list values into the requested locale.
					nameValuePair.setValue(
						m_taskHelper.getValueInTaskLocale(
							formattedValue,
							parameter,
							this.getLocale()));
					// Without display text, the name falls back to the formatted value before
					// locale conversion.
					if( value.getDisplayText() == null )
						nameValuePair.setName(formattedValue);
					else
						nameValuePair.setName(value.getDisplayText());

					// Test against the defaultValue that was already
					// formatted for the requested locale.
					if (addDefaultValue &&
							nameValuePair.getValue().equals(defaultValue))
					{
						addDefaultValue = false;
					}
					c.add(nameValuePair);
					i++;
				}
			}

			// Add default value to list if needed.
			if (addDefaultValue)
			{
				NameValuePair nameValuePair = new NameValuePair();
				nameValuePair.setValue(defaultValue);
				nameValuePair.setName(defaultValue);
				c.add(nameValuePair);
			}

			// The sorted order is copied into the UniqueList, which is what the caller receives.
			if (selListSort)
			{
				Iterator<?> i2 = c.iterator();
				while (i2.hasNext())
				{
					selectNameValueList.add(i2.next());
				}
			}
		}

		return selectNameValueList;
	}

	private FieldDefinition createFieldDefinition(
			ReportParameter rp)
	throws Exception
	{
		FieldDefinition fieldDefinition = null;
		// Members not returned to the server give null, and both callers skip null results.
		if (rp.wantsReturnToServer())
		{
			fieldDefinition = new FieldDefinition();

			// Field definitions use the null-value flag, while top-level parameters use the
			// blank-value flag.
			fieldDefinition.setAllowEmptyValue(rp.getAllowNullValue());
			fieldDefinition.setControlType(
				mapESSControlTypeToJREMType(rp.getControlType(), false));
			fieldDefinition.setDataType(mapESSDataTypeToJREMType(rp.getType()));

			// Format the default value into the requested locale.
			String value =
				m_taskHelper.getValueInTaskLocale(
					rp.getDefaultValueEx(),
					rp,
					this.getLocale());

			fieldDefinition.setDefaultValue(value);
			fieldDefinition.setDisplayName(rp.getDisplayName());
			fieldDefinition.setHelpText(rp.getDescription());
			fieldDefinition.setIsDefaultValueNull(rp.getDefaultValueEx() == null);
			fieldDefinition.setIsHidden(rp.isHidden());
			fieldDefinition.setName(rp.getName());

			// The default passed here is already in the task locale, matching the form of the list
			// values.
			List parameterPickList = getNameValueList(
					rp,
					fieldDefinition.getDefaultValue());

			fieldDefinition.setSelectNameValueList(parameterPickList);
		}
		return fieldDefinition;
	}

	/**
	 * Try to compute the default value for a boolean parameter based on its value
	 * and its selection list (if available).  Check for 0/1, false/true and no/yes as
	 * values for the selection list.
	 *
	 * @param defaultValue		The default value
	 * @param selectNameValueList	The selection name value list
	 *
	 * @return					The default value for a boolean
	 */

	private String getDefaultValueForBoolean(
			String defaultValue,
			List selectNameValueList)
	{
		// Only "0" and "1" are recognised; any other default, such as "true", is logged and
		// returned unchanged.
		if (defaultValue == null)
			return null;

		boolean value = false;

		if (defaultValue.equals("0")) //$NON-NLS-1$
			value = false;
		else if (defaultValue.equals("1")) //$NON-NLS-1$
			value = true;
		else
		{
			logger.warning("Default boolean value was: " + defaultValue); //$NON-NLS-1$
			return defaultValue;
		}

		// Without a list the result is the literal True or False.
		if (selectNameValueList == null || selectNameValueList.size() == 0)
		{
			return value ? "True" : "False"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			// Look up in the selection list
			for (Iterator<?> i = selectNameValueList.iterator(); i.hasNext();)
			{
				// E.g. default "1" with list values "no" and "yes" returns "yes", the first entry
				// found in the true spellings.
				String nameValue = ((NameValuePair)i.next()).getValue();
				String[] strings = value
					? new String[]{"1", "true", "yes"} //$NON-NLS-1$ //$NON-NLS-2$
					: new String[]{"0", "false", "no"}; //$NON-NLS-1$ //$NON-NLS-2$

				if (StringHelpers.findIndex(strings, nameValue, true, true) > -1)
				{
					return nameValue;
				}
			}

			// Reached when no entry matches any spelling for the requested value, and then True is
			// returned.
			logger.warning("No valid boolean default value was found"); //$NON-NLS-1$
			return "True"; //$NON-NLS-1$
		}
	}

	/**
	 * Codes: text field 0, radio buttons 1, check box 2, combo box 3 and editable combo box 4.
	 * Inside a cascading group an editable combo box is reported as 3, and any unknown control
	 * type is logged and given 0.
	 */
	private int mapESSControlTypeToJREMType(
			ReportParameter.EControlType controlType,
			boolean cascading)
	{
		if (controlType == ReportParameter.EControlType.ETextField)
		{
			return 0; // text box
		}
		else if (controlType == ReportParameter.EControlType.ECheckBox)
		{
			return 2; // check box
		}
		else if (controlType == ReportParameter.EControlType.EComboBox)
		{
			return 3; // combo box list
		}
		else if (controlType == ReportParameter.EControlType.EEditableComboBox)
		{
			return cascading ? 3 : 4; // combo box list : editable combo box
		}
		else if (controlType == ReportParameter.EControlType.ERadioButtons)
		{
			return 1; // radio button list
		}
		else
		{
			logger.info("Control type was not set for Parameter"); //$NON-NLS-1$
			return 0;
		}
	}

	/**
	 * Date and timestamp share code 3, double and decimal share 4, and formula maps to string 0
	 * like unknown types, which are also logged.
	 */
	private int mapESSDataTypeToJREMType(
			ReportParameter.EType type)
	{
		if (type == ReportParameter.EType.EBoolean)
		{
			return 1; // boolean
		}
		else if (type == ReportParameter.EType.ECurrency)
		{
			return 2; // currency
		}
		else if (type == ReportParameter.EType.EDate)
		{
			return 3; // date/time
		}
		else if (type == ReportParameter.EType.ETimeStamp)
		{
			return 3; // date/time
		}
		else if (type == ReportParameter.EType.EDouble)
		{
			return 4; // decimal
		}
		else if (type == ReportParameter.EType.EDecimal)
		{
			return 4; // decimal
		}
		else if (type == ReportParameter.EType.EString ||
				type == ReportParameter.EType.EFormula)
		{
			return 0; // string
		}
		else if (type == ReportParameter.EType.EInteger)
		{
			return 5; // integer
		}
		else if (type == ReportParameter.EType.EStruct)
		{
			return 6; // record
		}
		else if (type == ReportParameter.EType.ETable)
		{
			return 7; // table
		}
		else
		{
			logger.info("Invalid Data Type"); //$NON-NLS-1$
			return 0;
		}
	}

	/**
	 * Set in doTask and read by both adders.
	 */
	private ParameterDisplayModel		m_displayModel = null;
	/**
	 * Name of the last parameter added from the current cascading group, which becomes the next
	 * member's parent.
	 */
	private String								m_cascadingParentName = null;
	private final TaskHelper			m_taskHelper;

	private static final com.obvivio.util.Logger logger =
		com.obvivio.util.Logger.getPackageLogger(GetReportParameterTask.class);

	/**
	 * Orders pairs by display name with a collator for the task locale captured at creation;
	 * compare casts both arguments, so it accepts only NameValuePair objects.
	 */
	private class Comparator
	implements java.util.Comparator<Object>
	{
		final java.text.Collator m_collator;

		Comparator(Locale locale)
		{
			m_collator = Collator.getInstance(locale);
		}

		public int compare(Object o1, Object o2)
		{
			NameValuePair nameValue1 = (com.obvivio.reportapi.engine.ess.NameValuePair)o1;
			NameValuePair nameValue2 = (com.obvivio.reportapi.engine.ess.NameValuePair)o2;
			return m_collator.compare(nameValue1.getName(),nameValue2.getName());
		}
	}

	public String toString()
	{
		return super.toString() + "\n" + TaskHelper.formatTask(
				"GetReportParameter",
				this.reportFile,
				null,
				null);
	}

	@Override
	public void cancel()
	{
		// The base cancel runs first; cancelSave is called only while doTask holds an open
		// document, and the field is then cleared so cancelSave runs at most once per open.
		final String method = TaskHelper.logStartTask("Cancel", reportFile, null, null);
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
	/**
	 * Volatile because doTask sets it without m_docLock when the document opens, while cancel()
	 * reads and clears it under the lock.
	 */
	private volatile Document m_docSave = null;
	private final Object m_docLock = new Object();
}
