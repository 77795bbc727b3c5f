package com.obvivio.data.oda3;

import com.obvivio.data.oda.OdaExceptionWrapper;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Accepts only the Oda 3.x driver exception, so the wrapped type is fixed.
 */
public class Oda3ExceptionWrapper extends OdaExceptionWrapper
{
	public Oda3ExceptionWrapper(OdaException p_addin)
	{
		super(p_addin);
	}
}
