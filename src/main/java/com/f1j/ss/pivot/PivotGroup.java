package com.f1j.ss.pivot;

import com.f1j.util.ChangeListener;

/**
 * A Pivot Group contains multiple pivot ranges.
 */
public interface PivotGroup {
    /**
     * Adds an error listener for the pivot tables in this pivot group
     *
     * @param errorListener The error listener to be called
     */
    void addErrorListener(ErrorListener errorListener);

    /**
     * Adds a decision listener for the pivot tables in this pivot group
     *
     * @param decisionListener The listener that will be called to make decisions
     */
    void addDecisionListener(DecisionListener decisionListener);

    /**
     * Adds a change listener for the pivot tables in this pivot group
     *
     * @param changeListener The change listener to be called
     */
    void addChangeListener(ChangeListener changeListener);

    /**
     * Sets whether the pivot size is validated during pivot operations.
     * If true, pivot size is validated; otherwise validation is skipped
     * (defaulted to true).
     *
     * @param enable the toggle switch
     */
    void setEnablePivotSizeValidation(boolean enable);

    /**
     * Returns boolean indicating whether pivot size is validated during pivot
     * operations (defaulted to true).
     *
     * @return boolean, true or false
     */
    boolean getEnablePivotSizeValidation();
}
