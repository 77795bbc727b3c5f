/*
 * Declares a list box control that holds string items and supports single or multiple selection.
 * It exposes its scrollbar's page size, position and maximum as shorts, and registered listeners
 * are told of selection and scrollbar changes.
 */
package com.f1j.ui.drawing;

import java.util.Vector;

public interface FormControlListBox extends FormControl
{
   public enum SelectionType
   {
      single, multi, extend
   }

   public void setItems(final Vector<String> items);

   public String getSelectedItem();

   public short getScrollbarPageSize();

   public short getScrollbarValue();

   public short getScrollbarMaxValue();

   public void setScrollbarValue(final short scrollBarValue);

   public void setSelectedIndex(final int selectedIndex);

   public void addSelectedIndex(final int index);

   public void addListener(final FormControlListBoxListener listener);

   public void removeListener(final FormControlListBoxListener listener);

   public void setSelectionType(final SelectionType selectionType);
   public SelectionType getSelectionType();

   public void clearSelection();
}
