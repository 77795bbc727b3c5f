/*
 * Sheet-side view whose createView supplies the combo box's nested View, with this object as
 * parent.
 */
package com.f1j.ss;

import com.f1j.mvc.Adapter;

public class FormControlComboBoxView extends FormControlView
{
	public FormControlComboBoxView(View view, Adapter adapter)
	{
		super(view, adapter);
	}

	protected com.f1j.mvc.View createView(FormControlImpl cnt)
	{
		return new FormControlComboBox.View(this);
	}
}
