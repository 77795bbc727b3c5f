/*
 * Receives list box notifications for single or multiple selection changes and for scrollbar
 * movement.
 */
package com.f1j.ui.drawing;

public interface FormControlListBoxListener
{
   public void selectionChanged(final int selectedItem);
   public void selectionChanged(final int[] selectedItems);
   public void scrollBarChanged();
}
