/*
 * A list box with a drop-down popup and an adjustable visible line count.
 */
package com.f1j.ui.drawing;

public interface FormControlComboBox extends FormControlListBox 
{
   public boolean isPopupVisible();

   public void setDropDownLineCount(final int dropDownLineCount);
}
