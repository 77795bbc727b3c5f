package com.f1j.ss.report.functions;

import com.f1j.ss.matrix.Resources;
import com.f1j.util.F1Exception;

/** Identifies an invalid argument
  */
public class InvalidArgumentException
    extends com.f1j.ss.InvalidArgumentException
{
    public InvalidArgumentException(String aMessage)
    {
        super(aMessage);
    }

    public InvalidArgumentException(F1Exception.EType anEType)
    {
        super(anEType); 
    }

    /** Exception type for an invalid data set */
    public static final EType eInvalidDataSet = 
        new EType(Resources.class, 0x4000000E);    

    /** Exception type for an invalid field expression */
    public static final EType eInvalidFieldExpression =
        new EType(Resources.class, 0x40000014);

    /** Exception type for an invalid macro template */
    public static final EType eInvalidMacroTemplate =
        new EType(Resources.class, 0x4000001C);
}
