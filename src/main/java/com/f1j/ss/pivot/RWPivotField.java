/*
 * Declares what RWField and RWSummary share: index, name, axis and data-area flag.
 */
package com.f1j.ss.pivot;

import com.f1j.util.Disposable;

public interface RWPivotField extends Disposable {
    int getIndex();

    void setName(String name);

    String getName();

    void setAxis(int axis);

    int getAxis();

    void setIsInDataArea(boolean isInDataArea);

    boolean isInDataArea();
}
