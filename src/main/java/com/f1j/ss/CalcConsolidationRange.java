package com.f1j.ss;

/**
 * A range that a consolidation, such as a pivot cache, reads its data from.
 */
public interface CalcConsolidationRange extends ConsolidationProducer
{
    public CalcFormula getFormula(BookImpl book);

    public String getSheet();

    public boolean isCopyOfSame(CalcConsolidationRange calcRange);

    public boolean isReferencingAnotherBook();

    /**
     * Marks the range as in use for the next write.
     */
    public void setUsed();
}
