package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;

/**
 * Thrown when a pivot range, a field or a calculated field or item is given a name that another
 * one already has.
 */
public class DuplicateNameException extends com.f1j.util.DuplicateNameException
{
	 public static final F1Exception.EType eDuplicateFieldName = new F1Exception.EType(Resources.class, 1073741846);
	 public static final F1Exception.EType eDuplicatePivotRangeName = new F1Exception.EType(Resources.class, 1073741862);
	 public static final F1Exception.EType eCalcName = new F1Exception.EType(Resources.class, 1073741863);

	 public DuplicateNameException(F1Exception.EType type)
	 {
		 super(type);
	 }

}
