/*
 * Edits the four crop margins of a PictureFormat as text fields, converting between display units
 * 2 and API units 4 through a Units helper set to two decimal places. initLayout looks up the
 * fields, init fills them, and set parses each one back into the format. An undefined property
 * shows as a blank field, and a blank field marks the property undefined. Input that fails to
 * parse or falls outside the allowed range is reported through throwDialogDataException.
 */
package com.f1j.swing.ui.drawing;

import com.f1j.drawing.PictureFormat;
import com.f1j.stdgui.tools.Units;

import javax.swing.JTextField;

public class TabPicture extends Tab {
	private JTextField m_txtLeft;
	private JTextField m_txtRight;
	private JTextField m_txtTop;
	private JTextField m_txtBottom;

	private Units m_units;
	private PictureFormat m_format;


	TabPicture(TabDialog d, PictureFormat fmt) {
		super (d, 1073741834);
		m_format = fmt;
		// The unit converter takes its settings from the dialog's group.
		m_units = new Units(d.getGroup());
		m_units.setDecimalPlaces(2);
	}

	protected void initLayout() {
		super.initLayout();
		m_txtLeft	= getJTextField(1073872944);
		m_txtRight	= getJTextField(1073872948);
		m_txtTop	= getJTextField(1073872946);
		m_txtBottom	= getJTextField(1073872950);		
	}
	
	public void init() throws Throwable {
	    m_txtBottom.setText(formatValue(PictureFormat.eCropBottom, m_format.getCropBottom()));		
		m_txtLeft.setText(formatValue(PictureFormat.eCropLeft, m_format.getCropLeft()));		
		m_txtRight.setText(formatValue(PictureFormat.eCropRight, m_format.getCropRight()));		
		m_txtTop.setText(formatValue(PictureFormat.eCropTop, m_format.getCropTop()));		
	}


	public void set() throws Throwable {
		// NaN means the field was blank and the property is already marked undefined, so the
		// setter is skipped; sides are applied in the order bottom, left, right, top.
		double val = parseValue(PictureFormat.eCropBottom, m_txtBottom);
        if (!Double.isNaN(val)) {
        	m_format.setCropBottom(val);
        }

		val = parseValue(PictureFormat.eCropLeft, m_txtLeft);
        if (!Double.isNaN(val)) {
        	m_format.setCropLeft(val);
        }

        val = parseValue(PictureFormat.eCropRight, m_txtRight);
        if (!Double.isNaN(val)) {
        	m_format.setCropRight(val);
        }

        val = parseValue(PictureFormat.eCropTop, m_txtTop);
        if (!Double.isNaN(val)) {
        	m_format.setCropTop(val);
        }
	}


	private String formatValue(PictureFormat.EProperty property, double value) {
		return m_format.isUndefined(property) ? "" : m_units.format(value, getDisplayUnits(), getAPIUnits());
	}

	private double parseValue(PictureFormat.EProperty property, JTextField txt) throws Throwable {
		String value = txt.getText();
		// Whitespace-only text counts as blank.
		if (value.trim().length() == 0) {
			m_format.setUndefined(property);
			return Double.NaN;
		}
		// Rejects text that does not parse, or a parsed result below -169093.0 or above 169093.0.
		if (!m_units.parseInput(value, getDisplayUnits(), getAPIUnits())
					|| m_units.m_rResult < -169093.0
					|| m_units.m_rResult > 169093.0)
		{
	    	throwDialogDataException(txt);
	    }
		return m_units.m_rResult;
	}
	
	private final short getDisplayUnits()
	{
		return 2;
	}		

	private final short getAPIUnits()
	{
		return 4;
	}		

}
