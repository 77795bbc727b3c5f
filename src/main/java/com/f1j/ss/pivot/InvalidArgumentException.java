/*
 * Invalid-argument exception for pivot operations. It defines six error types, each mapped to a
 * resource code in Resources, and its constructor passes the chosen type on to the
 * spreadsheet-level InvalidArgumentException.
 */
package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;

/**
 * <p>InvalidArgumentException is thrown when inappropriate arguments are
 * passed to SpreadSheet methods.</p>
 */
public class InvalidArgumentException extends com.f1j.ss.InvalidArgumentException
{
	public static final F1Exception.EType eTwiceEnteredFieldsAndCalcItems = new F1Exception.EType(Resources.class, 1073741850);
	public static final F1Exception.EType eNoCustomTotalsAndCalcItems = new F1Exception.EType(Resources.class, 1073741848);
	public static final F1Exception.EType eNoComplexSummariesAndCalcItems = new F1Exception.EType(Resources.class, 1073741849);
	public static final F1Exception.EType eInvalidF1DataSource = new F1Exception.EType(Resources.class, 1073741853);
	public static final F1Exception.EType ePageWrapCountInvalid = new F1Exception.EType(Resources.class, 1073741842);
	public static final F1Exception.EType eInvalidSourceReference = new F1Exception.EType(Resources.class, 1073741873);

	public InvalidArgumentException(F1Exception.EType type)
	{
		super(type);
	}
}
