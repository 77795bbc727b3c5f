package com.f1j.ss.pivot;

import java.util.EventListener;

/**
 * Asked before a pivot operation goes on with a change the user may not want. Each method returns
 * whether the operation should continue; a false answer vetoes it.
 */
public interface DecisionListener extends EventListener {

    /**
     * Called before a page item is renamed.
     *
     * @param oldItemName the current name of the item
     * @param newItemName the name it is to get
     * @return true to rename the item
     */
    boolean onPageItemRename(String oldItemName, String newItemName);

    /**
     * Called when a pivot range grows past the size that is validated.
     *
     * @return true to build it anyway
     */
    boolean onPivotRangeTooLarge();

    /**
     * Called before a pivot range overwrites values in the cells it grows into.
     *
     * @return true to overwrite them
     */
    boolean onValueOverwrite();
}
