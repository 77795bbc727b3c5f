/*
 * Declares a field reference: field, selection flag, counted cache indexes and int apply flags.
 */
package com.f1j.ss.pivot;

public interface RWReference {
    int getField();

    boolean isSelected();

    int getCacheIndex(int itemIndexIndex);

    void setCacheIndex(int value);

    void setItemIndexCount(int value);

    int getItemIndexCount();

    void setApplyFlags(int flags);

    int getApplyFlags();
}
