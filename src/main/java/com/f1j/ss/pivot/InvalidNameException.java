/*
 * Pivot form of the invalid-name exception, with three error types for item, field and pivot range
 * names, each tied to a resource code in Resources.
 */
package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;

/**
 * InvalidNameException is thrown when non-existant names are specified to SpreadSheet
 * methods.
 */
public class InvalidNameException extends com.f1j.util.InvalidNameException
{
    public static final F1Exception.EType eInvalidItemName = new F1Exception.EType(Resources.class, 1073741837);
    public static final F1Exception.EType eInvalidFieldName = new F1Exception.EType(Resources.class, 1073741836);
    public static final F1Exception.EType eInvalidPivotRangeName = new F1Exception.EType(Resources.class, 1073741844);
    
    public InvalidNameException(F1Exception.EType type)
    {
        super(type);
    }
}
