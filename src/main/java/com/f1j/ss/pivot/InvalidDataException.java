/*
 * Invalid-data exception for pivot operations with one error type, for a failed external query; a
 * second constructor also carries a message and the underlying cause.
 */
package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;

public class InvalidDataException extends com.f1j.ss.InvalidDataException
{
	 public static final F1Exception.EType eExternalQueryFailed = new F1Exception.EType(Resources.class, 1073741854);

	 public InvalidDataException(F1Exception.EType type)
	 {
		 super(type);
	 }

	 /**
	  * Creates the exception keeping the original cause.
	  */
	 public InvalidDataException(F1Exception.EType type, String message, java.lang.Throwable rootCause)
	 {
		 super(type, message, rootCause);
	 }

}
