package com.f1j.ss.mvc;

import com.f1j.chart.ViewListener;
import com.f1j.ss.ComboBoxPopup;
import com.f1j.ss.EditBarListener;
import com.f1j.ss.EditBarTextArea;
import com.f1j.ss.FcComboBox;
import com.f1j.ui.drawing.FormControlButton;
import com.f1j.ui.drawing.FormControlComboBox;
import com.f1j.ui.drawing.FormControlListBox;

/**
 * What a platform adapter must create for the spreadsheet views besides the drawing components:
 * the edit bar's text areas, the components of the form controls and the popup list of a combo
 * box, and the listener its charts report to.
 */
public interface Adapter extends com.f1j.drawing.mvc.Adapter
{
	public EditBarTextArea createEditBarTextArea(EditBarListener listener);
	public FormControlButton createFormControlButton();
	public FormControlComboBox createFormControlComboBox();
	public FormControlListBox createFormControlListBox();
	public ComboBoxPopup createComboBoxPopup(FcComboBox.View view);
	/**
	 * The listener to add to the charts shown, or null.
	 */
	public ViewListener getChartViewListener();
}
