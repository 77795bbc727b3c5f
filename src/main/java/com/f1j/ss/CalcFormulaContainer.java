package com.f1j.ss;

/**
 * An object that holds formulas the calc engine has to mark as used before a write.
 */
public interface CalcFormulaContainer
{
    public CalcFormula getFormula();

    /**
     * Unlike setFormula, this does not advance the change count.
     */
    public CalcFormula swapFormula(CalcFormula formula);
}
