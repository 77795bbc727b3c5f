/*
 * Report exception that hands its error type, message and cause unchanged to the spreadsheet
 * InvalidDataException.
 */
package com.f1j.ss.reports;

import com.f1j.ss.Resources;
import com.f1j.util.F1Exception;

public class InvalidDataException extends com.f1j.ss.InvalidDataException
{
    /**
     * Type used when the matrixscript call-back's start or end call fails.
     */
    public static final F1Exception.EType eMatrixScriptError =
        new F1Exception.EType(Resources.class, 1073741868);

    /**
     * Constructor for InvalidDataException.
     */
    public InvalidDataException(final F1Exception.EType type, String msg, Throwable cause)
    {
        super(type, msg, cause);
    }
}
