/*
 * Wraps a thrown Oda 1.x exception so it fits the shared OdaException hierarchy.
 */
package com.obvivio.data.oda1;

import com.obvivio.data.oda.OdaExceptionWrapper;
import com.obvivio.oda.OdaException;

public class Oda1ExceptionWrapper extends OdaExceptionWrapper
{
	public Oda1ExceptionWrapper(OdaException p_addin)
	{
		super(p_addin);
	}
}
