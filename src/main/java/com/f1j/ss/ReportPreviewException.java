/*
 * Invalid-state exception raised for report preview; the no-argument constructor uses the generic
 * type eGeneric.
 */
package com.f1j.ss;

import com.f1j.util.F1Exception;
import com.f1j.util.InvalidStateException;

public class ReportPreviewException extends InvalidStateException {
    public static final F1Exception.EType eGeneric = new F1Exception.EType(Resources.class, 1073741848, (short) 103);

    public ReportPreviewException() {
        this(eGeneric);
    }

    public ReportPreviewException(F1Exception.EType type) {
        super(type);
    }
}
