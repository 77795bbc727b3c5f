/*
 * Lockable contract for a rule tied to one row section and one column section, which are read and
 * replaced through the getters and setters. Either setter may refuse a section by throwing
 * InvalidArgumentException.
 */
package com.f1j.ss.matrix;

import com.f1j.ss.report.functions.InvalidArgumentException;
import com.f1j.util.Lockable;

public interface IntersectionRule extends Lockable {

    static final int STRIPES_RULE = 100;
    static final int BORDER_RULE = 200;
    static final int MERGE_CELLS_RULE = 300;

    public com.f1j.ss.datarange.Section getColSection();

    public com.f1j.ss.datarange.Section getRowSection();

    public void setColSection(com.f1j.ss.datarange.Section section) throws InvalidArgumentException;

    public void setRowSection(com.f1j.ss.datarange.Section section) throws InvalidArgumentException;

}
