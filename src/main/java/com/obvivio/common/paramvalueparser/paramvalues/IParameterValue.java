package com.obvivio.common.paramvalueparser.paramvalues;

import com.obvivio.common.util.AcLocale;

/**
 * A parsed parameter value.
 */
public interface IParameterValue
{
	/**
	 * @return the value: a String, Date, Double, BigDecimal, Integer or Boolean
	 */
	Object getValue();

	/**
	 * @return the value formatted in the locale
	 */
	String getValue( AcLocale locale );
}
