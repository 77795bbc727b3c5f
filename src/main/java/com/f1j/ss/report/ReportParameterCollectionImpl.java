/*
 * Keeps a book's report parameters in an insertion-ordered list, mirrors their names into a
 * namespace built on the book's group, and places every input-capable parameter in a display model
 * made of run-time, view-time and system lists. The creation paths (the factory overloads,
 * register, readParameter and the query-driven add) all end in the private add plus
 * ensureParameterInDisplayModel, and deletion undoes both and marks the book modified.
 * updateParameters converts parameters to defined names, creates the AC_ system parameters once
 * (with overrides read from a properties file in the user's home) and then refreshes data-source
 * parameters. updateTimeParameters later stamps the run and view time parameters. SharedObj
 * copying duplicates the list, namespace and display model, and on undo it shares the source's
 * display model.
 */
package com.f1j.ss.report;

import com.obvivio.util.Collections;
import com.obvivio.util.Reader;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.ParamHelper;
import com.f1j.ss.BookImpl;
import com.f1j.ss.DefinedName;
import com.f1j.ss.Resources;
import com.f1j.ss.report.ReportParameter.EType;
import com.f1j.ss.reports.ReportModel;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidNameException;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.ObjectArray;
import com.f1j.util.SharedConst;
import com.f1j.util.SharedObj;
import com.f1j.util.StringHelpers;
import com.f1j.util.Value;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Properties;

public class ReportParameterCollectionImpl extends SharedObj implements
		ReportParameterCollection
{
	/**
	 * Used only by updateTimeParameters, which logs failures here instead of throwing them.
	 */
	private static final Logger s_logger = new Logger();

	/**
	 * remember whether the system parameters (AC_ ...) have been created
	 */
	private boolean m_bSystemParamsCreated;

	/**
	 * Starts true and is cleared only at the top of updateParameters; nothing in this class sets
	 * it back except sharedCopy.
	 */
	private boolean m_needsUpdate = true;

	/**
	 * Last number handed out by getNextUnnamedParameter; it only grows, so numbers freed by
	 * deletion are not reused.
	 */
	private int m_lastUnnamedParamNum;

	/**
	 * Stores implementation objects, but the inner IndexArray's iterator yields their API wrappers
	 * instead.
	 */
	private IndexArray m_reportParameters = new IndexArray(ReportParameterImpl.class);

	/**
	 * Holds the names of parameters that have one. It is kept in step by the private add and
	 * remove and by changeNameSpaceName.
	 */
	private NameSpace m_nameSpace;

	/**
	 * When true, the 12-argument factory drops the requested defined name, factory(String) skips
	 * updateDefinedName, and convertToDefinedNames does nothing.
	 */
	private boolean m_bLocked;

	private final BookImpl m_book;

	/**
	 * Loaded lazily from the group's resources on the first getNextUnnamedParameter call.
	 */
	private String m_prefixName;

	/**
	 * The display model for the parameter collection.
	 * 
	 */
	private ParameterDisplayModel m_displayModel = new ParameterDisplayModelImpl();

	/**
	 * Copy-framework constructor used by sharedNewInstance: it only binds the destination book and
	 * a fresh namespace, and sharedCopy fills in the contents afterwards. No group listener is
	 * attached to this instance's display model.
	 */
	protected ReportParameterCollectionImpl(ReportParameterCollectionImpl other,
			CopyInfo parms)
	{
		super(other, parms);

		m_book = Helpers.getDstCopy(other.m_book, parms);
		m_nameSpace = new NameSpace(m_book.getGroup());
	}

	/**
	 * Create a new parameter collection associated to the book
	 */
	public ReportParameterCollectionImpl(BookImpl book)
	{
		m_book = book;
		m_nameSpace = new NameSpace(m_book.getGroup());
		m_displayModel.addPropertyChangeListener(new ParameterGroupListener());
	}

	/**
	 * Clone this collection, by calling ReportParameter.clone() for each of the
	 * parameters in this collection.
	 * 
	 */
	public ReportParameterCollectionImpl(ReportParameterCollectionImpl other)
	{
		// Locked before cloning so the copy keeps its parameters without generating defined names.
		// Cloned parameters go into the list and namespace only; this loop leaves the fresh
		// display model untouched.
		this(other.m_book);
		m_bLocked = true;
		for (int index = 0, count = other.getParameterCount(); index < count; index++)
		{
			ReportParameterImpl thisPImpl = other.getParameterImpl(index);
			ReportParameterImpl otherPImpl = thisPImpl.clone(m_book);

			add(otherPImpl);
		}
	}

	private void setModified()
	{
		m_book.modified(false);
	}

	public void sharedCopy(final Const srcConst, final CopyInfo parms)
	{

		final ReportParameterCollectionImpl src = (ReportParameterCollectionImpl) srcConst;
		// The parameter list and namespace are copied first, so the display-model copy below can
		// map each source parameter to its destination copy through getDstCopy.
		m_reportParameters.copy(src.m_reportParameters, parms);
		m_nameSpace.copy(src.m_nameSpace, parms);

		// copy all the other stuff
		m_bSystemParamsCreated = src.m_bSystemParamsCreated;

		m_needsUpdate = src.m_needsUpdate;
		m_lastUnnamedParamNum = src.m_lastUnnamedParamNum;
		m_bLocked = src.m_bLocked;

		// An undo restores the source's display model object itself. Any other copy rebuilds the
		// target model so that it refers to this copy's parameters.
		if (parms.isUndo())
		{
			m_displayModel = src.m_displayModel;
		}
		else
		{
			copyDisplayModel(src.m_displayModel, m_displayModel, parms);
		}

		// The superclass copy runs last, after all state of this class has been transferred.
		super.sharedCopy(srcConst, parms);
	}

	/**
	 * The run-time, view-time and system lists are all emptied here.
	 */
	private void clearDisplayModel(final ParameterDisplayModel displayModel)
	{
		// Each list is drained through its own iterator, so the model keeps its list objects and
		// only their contents go.
		ListIterator iter = displayModel.runTimeIterator();
		while (iter.hasNext())
		{
			iter.next();
			iter.remove();
		}
		iter = displayModel.viewTimeIterator();
		while (iter.hasNext())
		{
			iter.next();
			iter.remove();
		}
		iter = displayModel.systemIterator();
		while (iter.hasNext())
		{
			iter.next();
			iter.remove();
		}
	}

	private void copyDisplayModel(final ParameterDisplayModel srcModel,
			final ParameterDisplayModel targetModel, final CopyInfo parms)
	{
		// The target is emptied first; each iterator add below then appends in source order,
		// giving an identical layout.
		clearDisplayModel(targetModel);
		try
		{
			copyDisplayModelIter(srcModel.runTimeIterator(), targetModel
					.runTimeIterator(), parms, targetModel);
			copyDisplayModelIter(srcModel.viewTimeIterator(), targetModel
					.viewTimeIterator(), parms, targetModel);
			copyDisplayModelIter(srcModel.systemIterator(), targetModel
					.systemIterator(), parms, targetModel);
		}
		catch (PropertyVetoException pve)
		{
			// This is a programmatic error since we shouldn't be doing
			// anything that could throw this
			throw new RuntimeException(pve);
		}
	}

	@SuppressWarnings("unchecked")
	private void copyDisplayModelIter(final Iterator iter,
			final ListIterator targetModelIter, final CopyInfo parms,
			final ParameterDisplayModel targetModel) throws PropertyVetoException
	{
		// Parameters are replaced by their destination copies. Groups are recreated with the same
		// name, display name and cascading flag, and their children are copied one by one in
		// order.
		while (iter.hasNext())
		{
			Object obj = iter.next();
			if (obj instanceof ReportParameter)
			{
				ReportParameter param = ((ReportParameterImpl) ((ReportParameter) obj)
						.getImpl().getDstCopy(parms)).getAPI();
				targetModelIter.add(param);
			}
			else if (obj instanceof ParameterGroup)
			{
				ParameterGroup group = (ParameterGroup) obj;
				ParameterGroup newGroup = targetModel.createGroup(group
						.getName(), group.getDisplayName(), group
						.getCascading());
				Iterator paramIter = group.listIterator();
				ListIterator newParamIter = newGroup.listIterator();
				while (paramIter.hasNext())
				{
					ReportParameter param = ((ReportParameterImpl) ((ReportParameter) paramIter
							.next()).getImpl().getDstCopy(parms)).getAPI();
					newParamIter.add(param);
				}
				targetModelIter.add(newGroup);
			}
		}
	}

	@Override
	protected Mutable sharedNewInstance(CopyInfo parms)
	{
		return new ReportParameterCollectionImpl(this, parms);
	}

	/**
	 * The parameter array is remapped to destination copies only when remapping is requested; the
	 * superclass then finishes the step.
	 */
	protected void onSetDstCopy(SharedConst src, CopyInfo parms, boolean bRemap)
	{
		if (bRemap)
		{
			m_reportParameters.setDstCopy(((ReportParameterCollectionImpl) src).m_reportParameters, parms);
		}

		super.onSetDstCopy(src, parms, bRemap);
	}

	private ReportParameterImpl getParameterImpl(int i)
	{
		return (ReportParameterImpl) m_reportParameters.getObjectFast(i);
	}

	private ReportParameter getParameter(int i)
	{
		return ((ReportParameterImpl) m_reportParameters.getObjectFast(i))
				.getAPI();
	}

	/**
	 * Merges a query's parameter by name. An unknown name gets a clone bound to the query's book,
	 * linked to this query alone. A known name gains this query as another association, but only
	 * if it already has associations.
	 */
	public void add(ReportParameter parameter,
			DataQueryImpl dataQueryImpl)
	{
		ReportParameter locParam = get(parameter.getName());
		if (locParam == null)
		{
			// clone this so that it has its own queryAssociations
			// and add it to the parameter collection
			ReportParameterImpl locImpl = parameter.getImpl().clone(dataQueryImpl.getBook());
			add(locImpl);
			ensureParameterInDisplayModel(locImpl.getAPI());

			if (locImpl.hasAssociatedQueries())
			{
				// we don't support an external parameter being
				// associated with multiple queries
				locImpl.clearAssociatedQueries();
				locImpl.addQueryAssociation(dataQueryImpl);
			}
		}
		else if (locParam.getImpl().hasAssociatedQueries())
		{
			// now we need to add this query as an association for this parameter
			locParam.getImpl().addQueryAssociation(dataQueryImpl);
		}
	}

	/**
	 * Appends _1, _2 and so on until no parameter matches, ignoring case. For example, with Region
	 * and Region_1 present the result is Region_2, and a free name comes back unchanged.
	 */
	public String getUniqueName(String name)
	{
		String uName = name;
		int i = 1;
		while (findParameter(uName) != null)
		{
			uName = name + '_' + i++;
		}
		return uName;
	}

	@Override
	public String getNextUnnamedParameter()
	{
		// The prefix lookup runs under the book lock, and only once per collection.
		if (m_prefixName == null)
		{
			m_book.getLock();
			try
			{
				m_prefixName = Resources.getResources(m_book.getGroup()).getString(
						1073741943);
			}
			finally
			{
				m_book.releaseLock();
			}
		}
		int paramNumber = m_lastUnnamedParamNum;
		StringBuffer sb;
		// Numbering resumes after the last number issued and skips taken names. With prefix P, a
		// last number of 2 and P3 already present, this returns P4 and records 4.
		do
		{
			sb = new StringBuffer(m_prefixName);
			paramNumber++;
			sb.append(String.valueOf(paramNumber));
		}
		while (findParameter(sb.toString()) != null);
		m_lastUnnamedParamNum = paramNumber;
		return sb.toString();
	}

	/**
	 * Updates value, type and defined name of every parameter unless the
	 * collection is locked.
	 * 
	 * @throws F1Exception
	 */
	public void convertToDefinedNames() throws F1Exception
	{
		if (!m_bLocked)
		{
			// Both updates run per parameter in list order; the first F1Exception stops the loop
			// and leaves later parameters unconverted.
			for (int i = 0, cnt = this.getParameterCount(); i < cnt; i++)
			{
				getParameter(i).updateValueAndType();
				getParameter(i).updateDefinedName();
			}
		}
	}

	public ReportParameter factory(final ParameterDefinition definition)
			throws F1Exception
	{

		m_book.getLock();
		try
		{
			// The parameter is created with the definition's basic settings, then the definition
			// fills in the rest through get.
			ReportParameter param = this.factory(definition.getName(),
					definition.getDefinedName(), definition.getDataType()
							.getType(), null, false, definition
							.getDefaultValue(), definition
							.isDefaultValueSet(), false, definition
							.isViewTime(), !definition.isAllowBlanks(), false,
					definition.isAllowNulls());

			try
			{
				((ParameterDefinitionImpl) definition).get(param);
			}
			catch (F1Exception e)
			{
				this.remove(definition.getName());
				throw e;
			}
			return param;
		}
		finally
		{
			m_book.releaseLock();
		}
	}

	public void checkParameterName(String name, String definedName,
			boolean checkDisplayModel) throws F1Exception
	{
		// A defined name is checked only when one is supplied. An unusable one fails with
		// InvalidNameException before the duplicate check runs.
		if (StringHelpers.isNotNullOrEmpty(definedName, true) && !DefinedName.isValidName(m_book.getGroup(), definedName))
		{
			throw new InvalidNameException(InvalidNameException.eInvalidDefinedName,
					new String[] { definedName });
		}
		// Names clash ignoring case against existing parameters and, when requested, against any
		// display-model entry found for that name.
		if (findParameter(name) != null || (checkDisplayModel && (m_displayModel.iteratorAt(name) != null)))
		{
			throw new F1Exception((short) 57);
		}
	}

	public ReportParameter factory(String name, String definedName,
			EType type, String value, boolean bViewTime, boolean bAllowNull,
			boolean inputOnly, boolean outputOnly, boolean allowBlank,
			boolean multiValue) throws F1Exception
	{
		// The value given is the parameter's default too, as the interface names it.
		return this.factory(name, definedName, type, value, bViewTime, value,
				value != null, bAllowNull, inputOnly, outputOnly, allowBlank,
				multiValue);
	}

	/**
	 * Lock, validate, build, add to the list and namespace, place in the display model, then apply
	 * the defined name; a failed name check throws before anything is added.
	 */
	public ReportParameter factory(String name, String definedName,
			EType type, String value, boolean bViewTime, String dfltValue,
			boolean bDfltValIsSet, boolean bAllowNull, boolean inputOnly,
			boolean outputOnly, boolean allowBlank, boolean multiValue)
			throws F1Exception
	{
		m_book.getLock();
		// A locked collection never assigns defined names through this path, so the parameter is
		// created and set with a null defined name.
		if (m_bLocked)
		{
			definedName = null;
		}

		try
		{
			checkParameterName(name, definedName, true);
			ReportParameterImpl rpimpl = ReportParameterImpl.createReportParameter(
					m_book, name, definedName, type, value, bViewTime,
					dfltValue, bDfltValIsSet, bAllowNull, inputOnly,
					outputOnly, allowBlank, multiValue);
			
			add(rpimpl);
			ensureParameterInDisplayModel(rpimpl.getAPI());
			rpimpl.setDefinedName(definedName);
			return rpimpl.getAPI();
		}
		finally
		{
			m_book.releaseLock();
		}
	}

	/**
	 * Returns the existing parameter with the given defined name or name, or
	 * creates a new one.
	 * 
	 */
	public ReportParameter register(String definedName, boolean bOutput,
			boolean bView, boolean bRequired, boolean bAllowNullValue)
			throws F1Exception
	{
		ReportParameter locParam = findParameterByDefinedName(definedName);
		if (locParam == null)
			locParam = findParameter(definedName);
		if (locParam == null)
		{
			ReportParameterImpl impl = ReportParameterImpl.createReportParameter(
					m_book, definedName, definedName, null, false, bOutput,
					bView, bRequired, bAllowNullValue);
			
			add(impl);
			ensureParameterInDisplayModel(impl.getAPI());
			locParam = impl.getAPI();
		}
		return locParam;
	}

	public void finishRead()
	{
		// The iterator yields API objects, so each one is cast to ReportParameter rather than to
		// the implementation.
		for (Iterator iter = this.iterator(); iter.hasNext(); /* noop */)
		{
			((ReportParameter) iter.next()).checkValueNeedsUpdated();
		}
	}

	/**
	 * A number is always appended, starting at 1, even when the bare name is free. For example,
	 * Param with Param1 taken yields Param2. The definition itself is not added to the collection.
	 */
	public ParameterDefinition createParameterDefinition(String name)
	{
		m_book.getLock();
		try
		{
			ParameterDefinition definition = new ParameterDefinitionImpl(m_book);
			// get a new name if it's already been used
			int i = 1;
			while (null != findParameter(name + String.valueOf(i)))
				i++;
			definition.setName(name + String.valueOf(i));
			return definition;
		}
		finally
		{
			m_book.releaseLock();
		}
	}

	public int getParameterCount()
	{
		return m_reportParameters.getSize();
	}

	/**
	 * Linear scan, ignoring case, returning the first match in insertion order; a null name
	 * returns null.
	 */
	public ReportParameterImpl findParameterImpl(String name)
	{
		if(name == null)
			return null;
		for (int index = 0, count = m_reportParameters.getSize(); index < count; index++)
		{
			ReportParameterImpl param = this.getParameterImpl(index);
			if (name.equalsIgnoreCase(param.getName()))
			{
				return param;
			}
		}

		return null;
	}

	public ReportParameter findParameter(String name)
	{
		if(name == null)
			return null;
		for (int index = 0, count = m_reportParameters.getSize(); index < count; index++)
		{
			ReportParameter param = this.getParameter(index);
			if (name.equalsIgnoreCase(param.getName()))
			{
				return param;
			}
		}

		return null;
	}

	/**
	 * Parameters without a defined name are skipped. The match ignores case and the first hit in
	 * list order wins.
	 */
	public ReportParameter findParameterByDefinedName(String definedName)
	{
		if(definedName == null)
			return null;
		for (int index = 0, count = m_reportParameters.getSize(); index < count; index++)
		{
			ReportParameter locParam = this.getParameter(index);
			if (locParam.hasDefinedName()
					&& definedName.equalsIgnoreCase(locParam.getDefinedName()))
				return locParam;
		}
		return null;
	}

	/**
	 * Returns a fresh snapshot array, so callers may delete parameters while walking it.
	 */
	public ReportParameter[] get() {
		int size = m_reportParameters.getSize();
		ReportParameter[] params = new ReportParameter[size];
		for (int i = 0; i < size; i++) {
			params[i] = this.getParameter(i);
		}
		return params;
	}
	
	/*
	 * Delete the Parameter from the parameter list
	 */
	public void delete(ReportParameter param)
	{
		m_book.getLock();
		try
		{
			if (param != null)
			{
				param.delete();
				this.remove(param.getImpl());
				removeParameterFromDisplayModel(param);
				setModified();
			}
		}
		finally
		{
			m_book.releaseLock();
		}
	}

	/**
	 * Unlike remove(String), this path does not check isNameAndTypeChangeable.
	 */
	public void delete(String name)
	{
		delete(findParameter(name));
	}


	public boolean needsUpdate()
	{
		return m_needsUpdate;
	}

	public void updateParameters(final DataSourceCollection dsCol)
			throws F1Exception
	{
		/*
		 * Named parameters are converted to defined names before the data
		 * sources are refreshed.
		 */

		m_needsUpdate = false;

		this.convertToDefinedNames();

		// System parameters are created at most once, after the defined-name conversion and before
		// the data sources see the parameters.
		if (!m_bSystemParamsCreated)
		{
			createAllSystemParams();
		}

		if (dsCol != null)
		{
			dsCol.refreshParameters();
		}
	}

	public void updateTimeParameters()
	{
		// Does nothing until the system parameters exist. Any failure is logged and swallowed.
		if (m_bSystemParamsCreated)
		{
			try
			{
				ReportModel report = m_book.getReportModel();
				assert !report.getReason().isUndefined();
				boolean fullReportFlag = report.getReport().doingFullViewReport();
				// A full view report stamps both times. Otherwise a run stamps only
				// AC_LAST_REPORT_RUN_TIME and a view stamps only AC_LAST_REPORT_VIEW_TIME.
				boolean bUpdateRunTime = fullReportFlag || report.getReason().isRunningReport();
				boolean bUpdateViewTime = fullReportFlag || report.getReason().isViewingReport();

				if (bUpdateRunTime)
					updateTimeParameter(getLastReportRunTimeSystemParameter());
				
				if (bUpdateViewTime)
					updateTimeParameter(getLastReportViewTimeSystemParameter());
			}
			catch (Throwable pe)
			{
				s_logger.dumpDebugInfo(pe, "Could not update Time parameter.");
			}
		}
	}

	private void updateTimeParameter(ReportParameter parm) throws F1Exception
	{
		// A missing parameter, for example one deleted by the user, is skipped quietly.
		if (parm != null)
		{
			// The current time is formatted with one of the book's standard value formats, and the
			// resulting text is set as the parameter's local value.
			Value time = new Value();
			time.setValue(DateTime.getCurrentExcelTime());
			FormatBuffer output = new FormatBuffer();
			m_book.getStyleSheetImpl().getStandardValueFormat(
					22).format(
					m_book.getGroup(), time, output);

			parm.setValueLocalEx(output.toString());
		}
	}

	public void createAllSystemParams() throws F1Exception
	{
		// create each system parameter, ignoring failures
		for (int i = 0; i < m_systemParamNames.length; i++)
		{
			try
			{
				this.factory(m_systemParamNames[i], null,
						m_systemParamTypes[i], m_systemParamDefaultValues[i],
						true, false, false, false, false, true);
			}
			catch (F1Exception ignored)
			{
				// Most likely it's a duplicate, could potentially be an
				// invalid name
			}
		}
		// READ OVERRIDE PARAMETERS FROM FILE
		getSystemParamsFromProps();
		
		// Set only after the overrides load without throwing. If loading throws, the next
		// updateParameters retries, and the already-created parameters then fail as duplicates and
		// are skipped.
		m_bSystemParamsCreated = true;
	}

	private Properties getSystemParamsProperties()
	{
		// Reads .f1j/ReportParams.properties under the user's home directory. It returns null when
		// the home is unknown, the file is absent or reading fails; a failure is logged only when
		// assertions are enabled.
		try
		{
			String userDir = System.getProperty("user.home");
			if (userDir == null)
			{
				return null;
			}
			String filePath = userDir + File.separator + ".f1j"
						+ File.separator + "ReportParams.properties";
			if (!(new File(filePath)).exists())
			{
				return null;
			}
			// else file exists, read it
			Properties props = new Properties();
			FileInputStream in = new FileInputStream(filePath);
			// The stream is closed even if load throws.
			try
			{
				props.load(in);
			}
			finally
			{
				in.close();
			}
			return props;
		}
		catch (Throwable pe)
		{			
			assert logException(pe);
			return null;
		}
	}

	/**
	 * Maps a type word, ignoring case, to the short code that EType.getType takes. For example,
	 * INT gives 2 and date gives 4. A null or unrecognised word falls back to 1, the code used for
	 * string.
	 */
	private static int getType(String type)
	{
		if (type == null || type.equalsIgnoreCase("string"))
			return 1;
		else if (type.equalsIgnoreCase("integer") || type.equalsIgnoreCase("int"))
			return 2;
		else if (type.equalsIgnoreCase("double"))
			return 3;
		else if (type.equalsIgnoreCase("date"))
			return 4;
		else if (type.equalsIgnoreCase("currency"))
			return 5;
		else if (type.equalsIgnoreCase("formula"))
			return 6;

		return 1;
	}

	/**
	 * Reads a parameter from the Reader and adds it to this collection,
	 * replacing the contents of an existing parameter with the same name.
	 */
	public void readParameter(Reader reader, boolean pre96) throws Exception
	{
		ReportParameterImpl prm = ReportParameterImpl.createParameter(m_book,
				reader, pre96);
		// A replacement keeps the existing object, so references held elsewhere stay valid. It is
		// taken out and re-added, which moves it to the end of the list and re-registers its
		// namespace name.
		ReportParameterImpl existingParam = findParameterImpl(prm.getName());
		if (existingParam == null)
		{
			add(prm);
			ensureParameterInDisplayModel(prm.getAPI());
		}
		else
		{
			remove(existingParam);
			existingParam.copy(prm, null);
			
			add(existingParam);
			// Only places the parameter if the display model lacks it, so an entry already present
			// keeps its position. Copied contents that make it a plain output parameter remove it
			// instead.
			ensureParameterInDisplayModel(existingParam.getAPI());
		}
	}

	public void updateAssociatedQueryConnectionName(String oldConnName, String newConnName)
	{
		// Nothing is done when the two names are equal. Otherwise every parameter is asked to
		// rename its matching query associations.
		if (!StringHelpers.equals(oldConnName, newConnName))
        {
            ReportParameter[] reportParams = get();
            for (int i = 0; i < reportParams.length; i++)
            {
                reportParams[i].updateAssociatedQueryConnectionName(oldConnName, newConnName);
            }
        }
	
	}

	public void updateAssociatedQueryName(String connName, String oldQueryName, String newQueryName)
	{
		if (!StringHelpers.equals(oldQueryName, newQueryName))
		{
			ReportParameter[] reportParams = get();
			for (int i = 0; i < reportParams.length; i++)
			{
				reportParams[i].updateAssociatedQueryName(connName, oldQueryName, newQueryName);
			}
		}
	}

	public Iterator getAssociatedParameters(final DataQuery query)
	{
		// The filter runs over a snapshot array from get(), so deletions made during iteration do
		// not disturb it.
		return Collections.select(
				Arrays.asList(get()).iterator(),
				new Collections.Selector()
				{
					public boolean select(Object object)
					{
						ReportParameter parameter = (ReportParameter) object;
						return parameter.isAssociatedWithQuery(query);
					}
				});
	}

	public void removeQueryAssociation(DataQuery dataQuery)
	{
		Iterator iter = getAssociatedParameters(dataQuery);
		while (iter.hasNext())
		{
			ReportParameter reportParameter = (ReportParameter) iter.next();
			// A parameter is deleted when dropping this association reports true.
			if (reportParameter.removeQueryAssociation(dataQuery))
			{
				delete(reportParameter);
			}
        }   
	}

	private boolean hasValidValues(ReportParameter reportParameter)
	{
		// Output and system parameters always pass. Struct parameters pass only if every member
		// passes, checked recursively.
		if (reportParameter.isOutput() || reportParameter.isSystem())
		{
			// output parameters don't need values
			// nor do system parameters they will be resolved at runtime
			return true;
		}

		if (reportParameter.getType().isStruct())
		{
			for (int i = 0; i < reportParameter.getStructCount(); ++i)
			{
				if (!hasValidValues(reportParameter.getStructParameter(i)))
				{
					return false;
				}
			}
		}
		else if (reportParameter.getType().isTable())
		{
			// Only null cells matter, and only when nulls are disallowed. The cell's column
			// parameter then decides. For example, a null in row 1, column 2 defers to
			// getTableParameter(2).
			for (int i = 0; i < reportParameter.getTableRowCount(); ++i)
			{
				for (int j = 0; j < reportParameter.getTableColumnCount(); ++j)
				{
					if (reportParameter.getTableValueEx(i, j) == null)
					{
						// if nulls are allowed we are OK
						if (!reportParameter.getAllowNullValue())
						{
							// if the base struct type is not struct we have no
							// further children
							// to probe
							if (!hasValidValues(reportParameter.getTableParameter(j)))
							{
								return false;
							}
						}
					}
				}
			}
		}
		else
		{

			// all other parameter types
			// if nulls are not allowed and the value or
			// default (for no blank) value is null this is invalid
			if (!reportParameter.getAllowNullValue()
					&& reportParameter.getValueEx() == null
					&& reportParameter.getDefaultValueEx() == null)
			{
				return false;
			}
			// if blanks are not allowed and the value or
			// default (for non-null) value is an empty string this is
			// invalid
			if (!reportParameter.getAllowBlankValue()
					&& reportParameter.getValueEx() != null
					&& reportParameter.getFormattedValue().length() == 0
					&& reportParameter.getDefaultValueEx() != null
					&& reportParameter.getFormattedDefaultValue().length() == 0)
			{
				return false;
			}
		}
		return true;
	}

	public boolean hasValidValues()
	{
		// Stops at the first invalid parameter; an empty collection counts as valid.
		ReportParameter[] parms = get();
		// check all parameters to see if they have valid values
		for (int i = 0; i < parms.length; i++)
		{
			if (!hasValidValues(parms[i]))
			{
				return false;
			}
		}

		return true;
	}
	
	public boolean allValuesSet()
	{
		boolean set = true;
		// check all parameters to see if their values are set
		ReportParameter[] parms = get();
		// The loop ends at the first unset value; an empty collection reports true.
		for (int i = 0; set && i < parms.length; i++)
		{
			set = parms[i].isValueSet();
		}

		return set;
	}

	public void factory(DefinedName name)
	{
		try
		{
			// Looks up by defined name, then by name. If neither matches, a blank parameter is
			// added and placed in the display model before the defined name is bound to it.
			ReportParameterImpl param = ReportParameterImpl.fromAPI(findParameterByDefinedName(name.getName()));
			if (param == null)
				param = ReportParameterImpl.fromAPI(get(name.getName()));
			if (param == null)
			{
				param = new ReportParameterImpl(m_book);
				add(param);
				ensureParameterInDisplayModel(param.getAPI());
			}
			param.setDefinedName(name);
		}
		catch (F1Exception e)
		{
			// Binding failures are not passed on; they are reported only when assertions are
			// enabled.
			assert dumpDebugInfo(e, "Shouldn't happen");
		}
	}

	public boolean isViewParameter(String name)
	{
		// The incoming text is reduced to a parameter name by ParamHelper before the
		// case-insensitive lookup.
		ReportParameter p = get(ParamHelper.getNameFromParameter(name));
		return p != null && p.isView();
	}

	private void getSystemParamsFromProps() throws F1Exception
	{
		Properties props = getSystemParamsProperties();

		if (props != null)
		{
			// Keys run system.parameter0., system.parameter1. and so on. The scan ends at the
			// first index whose name is missing or empty, so with entries 0, 1 and 3, entry 3 is
			// never read.
			for (int paramCount = 0;;)
			{
				String prefix = "system.parameter" + paramCount + '.';
				// if no name, then no param
				String name = props.getProperty(prefix + "name", null);
				if (StringHelpers.isNullOrEmpty(name))
					break;
				// Make sure this is a valid system parameter
				ReportParameter param = findParameter(name);
				// Only parameters that already exist are overridden; unknown names are skipped and
				// the scan goes on.
				if (param != null)
				{
					ReportParameterImpl ppimpl = param.getImpl();
					String value = props.getProperty(prefix + "default", null);
					EType type = ReportParameter.EType.getType((short) getType(props
							.getProperty(prefix + "type", "string")));
					String validatedValue = ReportParameter.Value.validate(ppimpl.getBookImpl(),
							type, value, name, name);
					// The value is cleared first so the type changes on an empty parameter, and
					// only then is the validated value applied.
					ppimpl.setValue(null);
					ppimpl.setType(type);
					ppimpl.setValue(validatedValue);
				}
				paramCount++;
			}
		}
	}

	private ReportParameter getLastReportRunTimeSystemParameter()
	{
		return findParameter("AC_LAST_REPORT_RUN_TIME");
	}

	private ReportParameter getLastReportViewTimeSystemParameter()
	{
		return findParameter("AC_LAST_REPORT_VIEW_TIME");
	}

	/**
	 * Public and indexed in step with m_systemParamTypes and m_systemParamDefaultValues; all three
	 * hold twenty entries, and an entry added to one must be added to the others at the same
	 * index.
	 */
	public static final String m_systemParamNames[] = { "AC_ENCYC_VOLUME_NAME",
			"AC_EXECUTABLE_ENCYCLOPEDIA_PATH", "AC_EXECUTABLE_FILE_PATH",
			"AC_EXECUTABLE_FILE_TYPE", "AC_LAST_REPORT_RUN_TIME",
			"AC_LAST_REPORT_VIEW_TIME", "AC_REPORT_OUTPUT_FILE_TYPE",
			"AC_REPORT_OUTPUT_PATH", "AC_REPORT_OUTPUT_VERSION_NAME",
			"AC_REQUEST_ID", "AC_REQUEST_LOCALE_CODE",
			"AC_REQUEST_LOCALE_ID", "AC_USER", "AC_WORKSPACE_DIRECTORY",
			"AC_SERVER_AUTH_ID", "AC_SERVERSOAP_IPADDRESS",
			"AC_SERVERSOAP_PORTNUMBER",
			"AC_SERVER_REQ_ID",
			"AC_SERVER_HOME",
			"AC_JOB_ID" };

	private static final String[] s_systemParamNamesToReturnToServer = { "AC_SS_POPULATION_CLASS" };

	/**
	 * Compared ignoring case against a single listed name.
	 */
	public static boolean isSystemParameterReturnableToServer(String name)
	{
		for (int i = 0; i < s_systemParamNamesToReturnToServer.length; i++)
		{
			if (name.equalsIgnoreCase(s_systemParamNamesToReturnToServer[i]))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Entry 16 is the only integer and belongs to AC_SERVERSOAP_PORTNUMBER; entries 4 and 5 are
	 * the two time-stamp parameters.
	 */
	private final static EType[] m_systemParamTypes = { 
	    EType.EString, 
	    EType.EString, 
	    EType.EString, 
	    EType.EString, 
	    EType.ETimeStamp, 
	    EType.ETimeStamp,
		EType.EString, 
		EType.EString, 
		EType.EString, 
		EType.EString, 
		EType.EString, 
		EType.EString, 
		EType.EString, 
		EType.EString, 
		EType.EString,
		EType.EString, 
		EType.EInteger, 
		EType.EString,
		EType.EString,
		EType.EString, };

	private final static String[] m_systemParamDefaultValues = { 
	    null,
	    null,
	    null, 
	    "sox", 
	    "0",
	    "0", 
	    "xls", 
		null, 
		null, 
		"5", 
		"en_US", 
		"en_US", 
		"Administrator",
		"C:\\Program Files\\Actuate9\\iServer\\tmp\\Workspace_5_4b_fffefdfc_bedcb469_5bc",
		null,
		null,
		null,
		null,
		"C:\\Program Files\\Actuate9\\iServer",
		"5" };

	/**
	 * Both the name and the defined name come from the argument. The display model is not searched
	 * for clashes, and updateDefinedName runs only when the collection is unlocked.
	 */
	public ReportParameter factory(String definedName) throws F1Exception
	{
		ReportParameter rparam = null;
		m_book.getLock();
		try
		{
			this.checkParameterName(definedName, definedName, false);
			ReportParameterImpl rpImpl = ReportParameterImpl.createReportParameter(m_book, definedName,
					definedName, null, false, false, false, false, false);

			add(rpImpl);
			ensureParameterInDisplayModel(rpImpl.getAPI());
			if (!m_bLocked)
				rpImpl.updateDefinedName();
			rparam = rpImpl.getAPI();
		}
		finally
		{
			m_book.releaseLock();
		}

		return rparam;
	}

	@SuppressWarnings("unchecked")
	public Iterator iterator()
	{
		// Yields API objects, and remove is unsupported.
		return m_reportParameters.iterator();
	}

	/**
	 * Parameters whose name and type cannot change are refused with an F1Exception; an unknown
	 * name is ignored.
	 */
	public void remove(String name) throws F1Exception
	{
		m_book.getLock();
		try
		{
			ReportParameter param = findParameter(name);
			if (param != null)
			{
				if (!param.isNameAndTypeChangeable())
				{
					throw new F1Exception((short) 77);
				}
				delete(param);
			}
		}
		finally
		{
			m_book.releaseLock();
		}
	}

	public ReportParameter get(String name)
	{
		return findParameter(name);
	}

	/**
	 * Returns an up to date View of how the Parameters are displayed to the
	 * user.
	 * 
	 * @return The up-to-date view of how the parameters are to be displayed.
	 * 
	 */
	public ParameterDisplayModel getParameterDisplayModel()
	{
		// Returns the live model, so a change made through it changes this collection's display.
		return m_displayModel;

	}

	/**
	 * Helper method to remove the passed in parameter from the display model.
	 * 
	 * @param param
	 *            The paremeter to be removed from the parameter display model.
	 */
	private void removeParameterFromDisplayModel(ReportParameter param)
	{
		// The iterator sits just before the named entry, so next moves onto it and remove drops
		// it; an absent name does nothing.
		ListIterator iter = m_displayModel.iteratorAt(param.getName());
		if (iter != null)
		{
			Object obj = iter.next();
			assert (obj instanceof ReportParameter);
			iter.remove();
		}
	}

	/**
	 * Helper method that puts the passed in parameter at the end of its place
	 * in the display model, or removes it from the model if it is a plain
	 * output parameter or an Oracle cursor.
	 * 
	 * @param param
	 */
	void ensureParameterInDisplayModel(ReportParameter param)
	{
		// If the parameter is a regular output parameter or an Oracle cursor,
		// remove it from the model if it is present.
		
		if (param.isOutput() && !param.isInputOutput() || param.getType().isOracleCursor())
		{
			removeParameterFromDisplayModel(param);
		}
		else
		{
			ListIterator iterator = m_displayModel.iteratorAt(param);
			assert (iterator == null) || (iterator.next() instanceof ReportParameter);

			// The parameter is not in the display model so put it in.
			if (iterator == null)
			{
				// A missing parameter is appended after the last entry of the list the model picks
				// for it; a parameter already present keeps its place.
				iterator = m_displayModel.iterator(param);
				// seek to the end
				while (iterator.hasNext())
					iterator.next();
				iterator.add(param);
			}
		}
	}

	private void add(ReportParameterImpl param)
	{
		// The list always gains the entry, even a duplicate. The namespace gains the name only
		// when it is non-null and not yet registered, and an invalid name fails only an assertion.
		m_reportParameters.add(param);
		try
		{
			if (param.getName() != null)
				 if (m_nameSpace.find(param.getName()) == null)
						m_nameSpace.add(param.getName());
		}
		catch (InvalidNameException e)
		{
			assert (false) : "assertion: couldn't add parameter to namespace";
		}
	}

	private void remove(ReportParameterImpl param)
	{
		// The book is invalidated only when the name was actually registered in the namespace.
		m_reportParameters.remove(param);
		NameSpace.Name name = m_nameSpace.find(param.getName());
		if (name != null)
		{
			m_nameSpace.remove(name);
			m_book.invalidate(1);
		}
	}

	public NameSpace.Name findNameSpaceName(String name)
	{

		return m_nameSpace.find(name);
	}

	/**
	 * Renames in place so the namespace entry keeps its identity; an unknown old name changes
	 * nothing and does not invalidate the book.
	 */
	protected void changeNameSpaceName(String oldname, String newname)
	{
		NameSpace.Name name = m_nameSpace.find(oldname);
		if (name != null)
		{
			try
			{
				name.rename(newname);
			}
			catch (InvalidNameException e)
			{
				assert (false) : "assertion: failed namespace name change";
			}
			m_book.invalidate(1);
		}
	}

	private class ParameterGroupListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			// When a group is deleted, all its child names are gathered before any parameter is
			// deleted, so the group's list is not walked while deletions run. The book is marked
			// modified for every delete event.
			if ("delete".equals(evt.getPropertyName()))
			{
				Object oldValue = evt.getOldValue();
				if (oldValue instanceof ParameterGroup)
				{
					ListIterator childIter = ((ParameterGroup) oldValue).listIterator();
					ArrayList names = new ArrayList();
					while (childIter.hasNext())
					{
						names.add(((ReportParameter) childIter.next()).getName());
					}
					Iterator namesIter = names.iterator();
					while (namesIter.hasNext())
						delete((String) namesIter.next());
				}
				setModified();
			}
		}
	}

	/**
	 * Overrides only iteration, so iterating callers receive API objects while indexed access
	 * still returns implementations.
	 */
	private class IndexArray extends com.f1j.util.IndexArray
	{

		public IndexArray(Class type)
		{
			super(type);
		}

		public java.util.Iterator iterator()
		{
			return new ObjectArray.Iterator()
			{
				public Object next()
				{
					return ((ReportParameterImpl) super.next()).getAPI();
				}
				
				public void remove()
				{
					throw new UnsupportedOperationException();
				}
			};
		}

	}
}
