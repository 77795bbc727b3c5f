package com.obvivio.data.oda3;

import com.obvivio.data.oda.OdaParam;

/**
 * A parameter of an ODA 3 query, as the driver's parameter metadata describes it.
 */
public interface Oda3Param extends OdaParam
{
	/**
	 * @return the 1-based position of the parameter in the query
	 */
	int getIndex();

	/**
	 * @return the precision, or a negative value if the driver gives none
	 */
	int getPrecision();

	/**
	 * @return the scale, or a negative value if the driver gives none
	 */
	int getScale();
}
