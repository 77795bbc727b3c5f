package com.f1j.ss.filter;

import com.f1j.ss.Resources;
import com.f1j.util.F1Exception;

/**
 * Adds the reasons an advanced filter rejects its extract (copy-to) range.
 */
public class SelectionException extends com.f1j.ss.SelectionException
{
    /** the copy-to range lies on another sheet than the filter's */
    public static final F1Exception.EType eOnlyCopyToActiveSheet = new F1Exception.EType(Resources.class, Resources.rscNoMultipleSheets, (short)35);
    /** the copy-to range does not fit the database's columns */
    public static final F1Exception.EType eBadExtractRange = new F1Exception.EType(Resources.class, Resources.rscBadExtractRange);

    /**
     * Constructs a <CODE>SelectionException</CODE> with a <CODE>EType</CODE>.
     * @param reason <CODE>EType</CODE>indicating the reason for this exception
     */
    public SelectionException(F1Exception.EType reason)
    {
        super(reason);
    }
}
