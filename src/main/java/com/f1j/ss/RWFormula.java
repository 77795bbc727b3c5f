package com.f1j.ss;

/**
 * Reader/Writer interface for Formula objects.
 */
public interface RWFormula {

    /**
     * Specifies the range for array formulas.
     *
     * @param row1 row of the first cell in the range
     * @param col1 column of the first cell in the range
     * @param row2 row of the last cell in the range
     * @param col2 column of the last cell in the range
     */
    void setArrayRange(int row1, int col1, int row2, int col2);

    /**
     * Determine whether or not a formula is an array formula.
     *
     * @return true if an array formula, false otherwise
     */
    boolean isArrayFormula();

    /**
     * Return the row of the first cell of the range for an array formula.
     *
     * @return int row of the first cell
     */
    int getArrayRow1();

    /**
     * Return the column of the first cell of the range for an array formula.
     *
     * @return int column of the first cell
     */
    int getArrayCol1();

    /**
     * Return the row of the last cell of the range for an array formula.
     *
     * @return int row of the last cell
     */
    int getArrayRow2();

    /**
     * Return the column of the last cell of the range for an array formula.
     *
     * @return int column of the last cell
     */
    int getArrayCol2();

    /**
     * Return whether or not shared formulas are absent for this formula.
     *
     * @return boolean true if no shared formulas exist, false otherwise
     */
    boolean isNoSharedFormulas();

    /**
     * Return whether or not the formula is a null formula.
     *
     * @return true if a null formula, false otherwise
     */
    boolean isNullFormula();

    /**
     * Return whether or not the formula is invalid.
     *
     * @return true if invalid, false otherwise
     */
    boolean isInvalidFormula();

    /**
     * Creates an enum instance for unrecognized formulas.
     *
     * @param formulaStr String representation of the unrecognized formula.
     * @return EUnsupportedFeature for the unrecognized formula.
     */
    EUnsupportedFeature getUnrecognizedFormulaFeatureEnum(String formulaStr);
}
