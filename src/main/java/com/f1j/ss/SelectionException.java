package com.f1j.ss;

import com.f1j.util.F1Exception;

/**

 Extends the <CODE>SelectionException</CODE> class by adding <CODE>EType</CODE>s thrown by a
 <CODE>Selection</CODE> as well as a no-argument constructor
 */
public class SelectionException extends com.f1j.util.SelectionException
{
    /** no single row column source */
    public static final F1Exception.EType eNoSingleRowColumnSource = new F1Exception.EType(Resources.class, 1073741864);
    /** multiple sheets not allowed */
    public static final F1Exception.EType eNoMultipleSheets = new F1Exception.EType(Resources.class, 1073741842, (short)35);
    /** only a single area is allowed */
    public static final F1Exception.EType eOnlyOneArea = new F1Exception.EType(Resources.class, 1073741845, (short)14);
    /** only a single cell is allowed */
    public static final F1Exception.EType eOnlyOneCell = new F1Exception.EType(Resources.class, 1073741852, (short)14);
    /** last sheet */
    public static final F1Exception.EType eLastSheet = new F1Exception.EType(Resources.class, 1073741853);
    /**  copy/paste overlap exception */
    public static final F1Exception.EType eCopyPasteOverlap = new F1Exception.EType(Resources.class, 1073741854);
    /** non-adjacent selection */
    public static final F1Exception.EType eSheetsMustBeAdjacent = new F1Exception.EType(Resources.class, 1073741871);
    /** cannot delete the only sheet in a book */
    public static final F1Exception.EType eCannotDeleteLastSheet = new F1Exception.EType(Resources.class, 1073741872);

    /**
     * Constructs a <CODE>SelectionException</CODE> without a <CODE>EType</CODE>.
     */
    public SelectionException()
    {
        // Leaves the type unset. Use the other constructor when a reason is known.
        super();
    }

    /**
     * Constructs a <CODE>SelectionException</CODE> with a <CODE>EType</CODE>.
     * @param reason <CODE>EType</CODE>indicating the reason for this exception
     */
    public SelectionException(F1Exception.EType reason)
    {
        // reason is normally one of the EType constants above. Each pairs a message id in
        // Resources with, for some, a second short value.
        super(reason);
    }
}
