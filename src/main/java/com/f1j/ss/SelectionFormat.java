package com.f1j.ss;

/**
 Corresponds to the format of a <CODE>Selection</CODE>.
 */
public interface SelectionFormat
{
    /**
     Returns the alignment formatting for the selection.
     @return the alignment formatting for the selection.
     */
    public com.f1j.paint.AlignFormat align();

    /**
     * Returns the fill formatting for the selection.
     * @return the fill formatting for the selection.
     */
    public SelectionFillFormat fill();

    /**
     Returns the font formatting for the selection.
     @return the font formatting for the selection.
     */
    public com.f1j.drawing.paint.FontFormat font();

    /**
     Returns the number formatting for the selected cells.
     @return  the number formatting for the selected cells.
     */
    public com.f1j.util.NumberFormat number();

}
