package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;
import com.f1j.util.F1PropertyVetoException;

/**
 * Thrown when a change to a pivot field or range is refused. The message ids are those of the
 * matching data conflicts.
 */
public class PropertyVetoException extends F1PropertyVetoException
{
	 public static final F1Exception.EType eFieldUsedMultipleTimes = new F1Exception.EType(Resources.class, 1073741865);
	 public static final F1Exception.EType eCannotUseCustomSubtotals = new F1Exception.EType(Resources.class, 1073741864);

	 public PropertyVetoException()
	 {
		 super();
	 }

	 public PropertyVetoException(F1Exception.EType type)
	 {
		 super(type);
	 }

}
