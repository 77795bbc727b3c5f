package com.f1j.ss.pivot;

/**
 * The layout of a row or column field: its items in tabular form, or in outline form indented
 * under the items of the field before it; subtotals above or below the items; a blank line and a
 * page break after each item.
 */
public interface FieldLayout
{
    public static enum EDisplayForm
    {
        eTabular,
        eOutline
    }

    EDisplayForm getDisplayForm();

    void setDisplayForm(EDisplayForm displayForm);

    boolean wantTopSubtotals();

    void setWantTopSubtotals(boolean wantTopSubtotals);

    boolean wantBlankLines();

    void setWantBlankLines(boolean wantBlankLines);

    boolean wantPageBreaks();

    void setWantPageBreaks(boolean wantPageBreaks);
}
