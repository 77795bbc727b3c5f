package com.f1j.ss;

/**
 * A parsed formula as the calc engine holds it.
 */
public interface CalcFormula
{
    public SheetImpl get3dSheet();

    public int getArrayCol1();

    public int getArrayCol2();

    /**
     * These getters assume the first token is the array start token carrying the array bounds.
     */
    public int getArrayRow1();

    public int getArrayRow2();

    public DefinedName getName();

    /**
     * The area is both input and output. On entry it holds the base position that relative parts
     * are offset from. Only a formula made of a single token qualifies.
     */
    public boolean getRange(TArea area);

    public CalcFormula getResolvableInstance(CopyInfo copyInfo);

    public boolean isArrayFormula();

    public boolean isHyperlink();

    public boolean isInvalidFormula();

    public boolean isNoSharedFormulas();

    public void setArrayRange(com.f1j.ss.CalcEngine calcEngine, int iRow1, int iCol1, int iRow2, int iCol2);

    public void setUsed();

    public boolean isHit();

    public boolean isLegacyNewIndexDefined();

    public int getLegacyNewIndex();

    /**
     * True for a formula that uses the SUBTOTAL function.
     */
    public boolean hasSubtotal();

    public void markUsedDataExtensions(CalcEngine calcEngine, CalcIdentifierSource source, int iRow, int iCol);

    /**
     * Returns this formula when its query fields and virtual references need no change, else
     * the engine's fixed-up formula.
     */
    public CalcFormula fixupDataExtensions(com.f1j.calc.CalcEngine calcEngine);

    /**
     * A copy of the formula for the copy that copyInfo describes; the null copy info shares this
     * formula.
     */
    public CalcFormula clone(CopyInfo copyInfo);
}
