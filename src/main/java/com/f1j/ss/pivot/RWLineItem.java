/*
 * Declares a line entry created by RWRCArea.makeLineItem: its type, repeat count, data field index
 * and elements.
 */
package com.f1j.ss.pivot;

public interface RWLineItem {
    int getType();

    void setRepeatedItemsCount(int i);

    int getRepeatedItemsCount();

    void setDataFieldIndex(int i);

    int getDataFieldIndex();

    void setElement(int index, int value);

    int getElement(int i);
}
