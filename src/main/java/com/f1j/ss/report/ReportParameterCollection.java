package com.f1j.ss.report;

import com.obvivio.util.Reader;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.plugin.ParameterCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.ss.DefinedName;
import com.f1j.util.F1Exception;

import java.util.Iterator;

public interface ReportParameterCollection extends
		ParameterCollection {

	public ParameterDefinition createParameterDefinition(String name);

	public ReportParameter factory(String componentName)
			throws F1Exception;

	public ParameterDisplayModel getParameterDisplayModel();

	public Iterator iterator();

	public ReportParameter get(String key);

	/**
	 * Returns the parameters in the collection's order; an empty array when there are none.
	 */
	public ReportParameter[] get();

	public void remove(String key) throws F1Exception;

	/**
	 * Returns the parameter of that name, ignoring case, or null.
	 */
	public ReportParameter findParameter(String name);

	/**
	 * Removes the parameter from the collection and the display model. A null parameter is
	 * ignored.
	 */
	public void delete(ReportParameter param);

	public void delete(String name);

	public ReportParameter factory(String default_name,
			String defaultDisplayName, ReportParameter.EType type,
			String defaultValue, boolean defaulPrompted, boolean defaultSecure,
			boolean defaultMandatory, boolean outputMode, boolean inputOutputMode,
			boolean system) throws F1Exception;

	public ReportParameter factory(String default_name,
			String defaultDisplayName, ReportParameter.EType type,
			String defaultValue, boolean defaulPrompted,
			String defaultDescription, boolean defaultSecure,
			boolean defaultMandatory, boolean outputMode, boolean inputOutputMode,
			boolean system, boolean oda) throws F1Exception;

	/**
	 * Builds a parameter from a ParameterDefinition. The other overloads take each default
	 * separately, and the longest one adds a description and an ODA flag.
	 */
	public ReportParameter factory(ParameterDefinition parameterDef)
			throws F1Exception;

	public boolean needsUpdate(); // true if needs update

	public void updateParameters(DataSourceCollection dsCollection)
			throws F1Exception;

	public ReportParameter register(String paramName, boolean bOutput,
			boolean bView, boolean bRequired, boolean bAllowNullValue)
			throws F1Exception;

	/**
	 * Returns a suggested unused parameter name.
	 * 
	 * @return an unused parameter name
	 */
	public String getNextUnnamedParameter();

	public void updateTimeParameters();

	/**
	 * Returns a unique/non-conflicting parameter name based on the supplied
	 * name.
	 * 
	 * @param requiredParamName
	 *           the parameter name.
	 * @return Returns a unique/free parameter name based on the suppled
	 *         parameter name.
	 */
	public String getUniqueName(String requiredParamName);

	/**
	 * Reads one parameter from the block. finishRead follows the last of these calls for that
	 * block.
	 */
	public void readParameter(Reader bookBlock,
			boolean stripComments) throws Exception;

	public void updateAssociatedQueryConnectionName(String oldName,
			String newName);

	/**
	 * @param f1NameOfWhomEngineBelongsTo
	 * @param oldEngineName
	 * @param newName
	 */
	public void updateAssociatedQueryName(String f1NameOfWhomEngineBelongsTo,
			String oldEngineName, String newName);

	/**
	 * Returns an Iterator, so callers walk the matching parameters rather than index them.
	 */
	public Iterator getAssociatedParameters(
			DataQuery conditionalOnEngineIfReasonable);

	public void removeQueryAssociation(DataQuery engineBeingRemoved);

	public boolean hasValidValues();

	public boolean allValuesSet();

	/**
	 * Returns nothing, unlike the other factory overloads, which return the ReportParameter they
	 * build.
	 */
	public void factory(DefinedName definedName);

	public boolean isViewParameter(String name);

	/**
	 * The two strings are checked together. The boolean limits the check to collisions with
	 * defined names.
	 */
	public void checkParameterName(String checkString,
			String displayCheckString, boolean checkCollisionWithDefinedNamesOnly)
			throws F1Exception;

	/**
	 * Call this routine when done reading all parameters from a block
	 */
	public void finishRead();
} // end interface ReportParameterCollection
