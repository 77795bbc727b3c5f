package com.f1j.swing.tools;

import com.f1j.paint.AlignFormat;
import com.f1j.stdgui.tools.OrientationPickerImpl;
import com.f1j.stdgui.tools.PickerImpl;
import com.f1j.swing.common.Adapter;
import com.f1j.util.Group;

/**
 * Swing picker for the text orientation of an alignment format; the choice is written straight
 * into the format.
 */
public class OrientationPicker extends Picker
{
	public static final long serialVersionUID = 1L;

	public OrientationPicker(AlignFormat format)
	{
		m_format = format;
	}

	protected Group getGroup()
	{
		return m_format.getGroup();
	}

	protected PickerImpl createPicker(Adapter adapter)
	{
		return new OrientationPickerImpl(adapter, m_format);
	}

	private final AlignFormat m_format;
}
