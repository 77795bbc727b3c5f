package com.f1j.ss;

import com.f1j.mvc.Adapter;

/* View (paint and hit) code for a combobox is kind of
 * usual. And this class is just a place holder. In the
 * case of a usual (not simple) combobox, the entire client
 * area of the combobox is drawn by the shape's View. For
 * simple case, this class defers painting until later
 * and only paints the button in the SSView.
 */
public class FcComboBoxView extends FormControlView
{
	public FcComboBoxView(View ssView, Adapter adapter)
	{
		super(ssView, adapter);
	}

	@Override
	protected com.f1j.mvc.View createView(FormControlImpl fc)
	{
		return new FcComboBox.View(this);
	}

	@Override
	public boolean isPaintOnBottom()
	{
		FcComboBox comboBox = ((FcComboBox.View)m_view).m_comboBox;
		FcComboBox.Model model = (FcComboBox.Model)comboBox.getModel();
		// Simple comboboxes are painted beneath the sheet content, leaving only the button
		// showing.
		return model.isSimple();
	}

	@Override
	public boolean hit(int px, int py)
	{
		if (!getRC().contains(px,py))
			return false;

		FcComboBox.View fcc = (FcComboBox.View) m_view;

		if (!getRC().contains(px, py))
			return false;

		/* delegate to the shape */
		return fcc.hit(px, py);
	}
}
