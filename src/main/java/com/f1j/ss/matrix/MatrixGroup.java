package com.f1j.ss.matrix;

import com.f1j.ss.report.functions.ReportFunctionsGroup;

/**
 * Group-level listener registration. Each setter replaces the previous listener, and null removes
 * it.
 */
public interface MatrixGroup extends ReportFunctionsGroup {

    /**
     * Register a <code>DecisionListener</code> for this <code>Group</code>. Passing null will remove the current <code>DecisionListener</code>. A <code>DecisionListener</code>
     * is called before major state changes such as loading a file and is used to determine whether the change will happen.
     * 
     * @param listener
     *            the new <code>DecisionListener</code>
     */
    public void setDecisionListener(DecisionListener listener);

    /**
     * Register an <code>ErrorListener</code> for this group. Passing <code>null</code> will remove the current <code>ErrorListener</code>.
     * 
     * @param listener
     *            the new <code>ErrorListener</code>
     */
    public void setErrorListener(ErrorListener listener);

}
