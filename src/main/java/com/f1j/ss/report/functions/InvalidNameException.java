package com.f1j.ss.report.functions;

import com.f1j.ss.matrix.Resources;
import com.f1j.util.F1Exception;

/** Identifies an invalid name.
*
*/
public class InvalidNameException extends com.f1j.util.InvalidNameException  {

    /** Exception type for an invalid field name. */
    public static final EType eInvalidFieldName =
        new EType(Resources.class, 0x40000010);
        
    public InvalidNameException(F1Exception.EType anEType)
    {
        super(anEType);
    }
}
