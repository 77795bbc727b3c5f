package com.obvivio.common.paramvalueparser.paramvalues;

import com.obvivio.common.util.AcLocale;

/**
 * A parsed parameter value.
 */
public interface IParameterValue
{
	/**
	 * @return the value as text in the locale-neutral form that a report parameter takes
	 */
	String getValue();

	/**
	 * @return the value formatted in the locale
	 */
	String getValue( AcLocale locale );
}
