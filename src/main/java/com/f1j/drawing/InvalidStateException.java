/*
 * Drawing-package exception that passes its error type to the util base and adds one error type
 * tied to Resources.
 */
package com.f1j.drawing;

import com.f1j.util.F1Exception;

public class InvalidStateException extends com.f1j.util.InvalidStateException {
	public InvalidStateException(F1Exception.EType type) {
		super(type);
	}
	
	public static final F1Exception.EType eRegroupUnavailable = new F1Exception.EType(Resources.class, 1073741840);
}
