package com.obvivio.data.oda1;

import com.obvivio.data.design.InputParameter;
import com.obvivio.data.oda.OdaParam;
import com.obvivio.util.DataType;
import com.obvivio.util.NameValue;
import com.obvivio.util.NativeDataType;

import java.util.List;

/**
 * Adds design-time attributes to OdaParam: display text, masking, static and dynamic value lists,
 * and nested sub-parameters. Sub-parameters are themselves Oda1Param, so nesting can go to any
 * depth. getSubParameters is documented never to return null, and its size must equal
 * getSubParameterCount, so implementations have to keep the two consistent.
 */
public interface Oda1Param extends OdaParam
{
	/**
	 * @return name of Adhoc Query column from which value should be retrieved
	 */
	String getAdhocQueryColumnName();

	/**
	 * @return type of Adhoc Query column from which value should be retrieved
	 */
	DataType getAdhocQueryColumnType();

	/**
	 * @return describes how this parameter should be edited when it is first displayed in the Parameters dialog
	 */
	InputParameter.ControlType getControlType();

	/**
	 * @return localized display name
	 */
	String getDisplayName();

	/**
	 * @return text prompt for parameter when displayed in Parameters dialog
	 */
	String getDescription();

	/**
	 * @return if the dynamic value list query produces multiple columns (i.e. data set), contains
	 * the name of the data set to use; otherwise null
	 */
	String getDynamicValueDataSet();

	/**
	 * @return SQL text that retrieves values for this parameter at design time
	 */
	String getDynamicValueListSQL();

	/**
	 * Determine if values for parameter should be fetched using Dynamic Value List SQL
	 *
	 * @return <code>true</code> if query defined in SQL tab will be ignored and Dynamic Value
	 * List SQL will be used to fetch parameter value; <code>false</code> otherwise
	 */
	boolean isDynamicValueListEnabled();

	/**
	 * @return string level at which parameter value is defined
	 */
	String getGroup();

	/**
	 * @return <code>true</code> if parameter's values should be masked; <code>false</code> otherwise
	 */
	boolean isPassword();

	/**
	 * @return <code>true</code> if parameter is hidden; <code>false</code> otherwise
	 */
	boolean isHidden();

	/**
	 * @return one of {@link Nullable}
	 */
	@Override
	Nullable getNullable();

	/**
	 * @return default value
	 */
	String getDefaultValue();

	/**
	 * @return list of static name-value pairs used to initialize this parameter
	 */
	List<NameValue> getSelectList();

	/**
	 * @return the number of sub parameters for this parameter
	 */
	int getSubParameterCount();

	/**
	 * @return the list of sub parameters. Can be empty, otherwise .size() =
	 * {@link #getSubParameterCount()}. Will never be null
	 */
	List<Oda1Param> getSubParameters();

	/**
	 * @return advisory data type specified in report design parameters. The data
	 * set interface may assign a more specific runtime data type.
	 */
	NativeDataType getNativeDataType();
}
