package com.f1j.swing.tools;

import com.f1j.impl.paint.color.ColorPickerLayoutImpl;
import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.stdgui.tools.ColorPickerImpl;
import com.f1j.stdgui.tools.PickerImpl;
import com.f1j.swing.common.Adapter;
import com.f1j.util.Group;

/**
 * Swing picker of a palette index from the palette of a color picker layout, with one extended
 * item (an automatic color or pattern) below the palette.
 */
public class ColorPicker extends Picker
{
	public static final long serialVersionUID = 1L;

	/**
	 * @param nColorIndex    the starting color
	 * @param nExtColorIndex the index the extended item stands for
	 * @param bDefined       false when the picker starts with no color chosen
	 */
	public ColorPicker(Group group, ColorPickerLayout layout, int nColorIndex, int nExtColorIndex, boolean bDefined)
	{
		m_model = new ColorPickerImpl.DefaultModelEx(group,
			ColorPickerLayoutImpl.fromAPI(layout).getPaletteSource(), nColorIndex, nExtColorIndex, bDefined);
	}

	protected Group getGroup()
	{
		return m_model.getGroup();
	}

	protected PickerImpl createPicker(Adapter adapter)
	{
		return new ColorPickerImpl(adapter, m_model, isOpaque());
	}

	public int getColorIndex()
	{
		return m_model.getColorIndex();
	}

	public void setColorIndex(int nColorIndex)
	{
		m_model.setColorIndex(nColorIndex);
		repaint();
	}

	private final ColorPickerImpl.DefaultModelEx m_model;
}
