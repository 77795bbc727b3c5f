/*
 * Settings interface for a pivot field that exposes a lockable name and number format. The nested
 * enum lists the summary functions, and each function's numeric value is its position in the
 * declaration.
 */
package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;
import com.f1j.util.Lockable;
import com.f1j.util.NumberFormat;

public interface BaseFieldSettings extends Lockable
{
    public static enum EFunctionType
    {
        eSum,
        eCount,
        eAverage,
        eMax,
        eMin,
        eProduct,
        eCountNums,
        eStdDev,
        eStdDevp,
        eVar,
        eVarp;

        /**
         * Because the value is the ordinal, reordering the constants changes every value: eSum is
         * 0, eAverage is 2 and eVarp is 10.
         */
        public int getValue()
        {
            return ordinal();
        }
    }

    /**
     * Lists the constants in declaration order, so s_functions[i].getValue() equals i for every
     * entry.
     */
    public static final EFunctionType [] s_functions = {EFunctionType.eSum, EFunctionType.eCount, EFunctionType.eAverage, EFunctionType.eMax,
                                                          EFunctionType.eMin, EFunctionType.eProduct,
                                                         EFunctionType.eCountNums, EFunctionType.eStdDev, EFunctionType.eStdDevp, EFunctionType.eVar,
                                                         EFunctionType.eVarp };

    public String getName();
    public NumberFormat getNumberFormat();
    public void setName(String name_) throws InvalidNameException, F1Exception;
    public void setNumberFormat(NumberFormat numberFormat) throws com.f1j.util.InvalidArgumentException, F1Exception;
}
