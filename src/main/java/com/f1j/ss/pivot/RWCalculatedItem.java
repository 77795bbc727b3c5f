package com.f1j.ss.pivot;

import com.f1j.util.Disposable;
import com.f1j.util.F1Exception;

/**
 * Read and write view of a calculated item of a pivot cache: its formula and the pivot area that
 * places it.
 */
public interface RWCalculatedItem extends Disposable {
    String getFormula();

    /**
     * Reading sets the formula of a new calculated item, which fails on a formula that does not
     * parse.
     */
    void setFormula(String formula) throws F1Exception;

    RWPivotArea getPivotArea();
}
