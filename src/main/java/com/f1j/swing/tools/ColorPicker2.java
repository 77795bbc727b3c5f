package com.f1j.swing.tools;

import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.ColorPickerLayoutImpl;
import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.paint.color.OfficeColor;
import com.f1j.stdgui.tools.ColorPickerImpl2;
import com.f1j.stdgui.tools.PickerImpl;
import com.f1j.swing.common.Adapter;
import com.f1j.util.CharBuffer;
import com.f1j.util.Group;

/**
 * Swing picker over a color picker layout. The chosen color is read and set as an OfficeColor; a
 * null color is the layout's "no color".
 */
public class ColorPicker2 extends Picker
{
	public static final long serialVersionUID = 1L;

	/**
	 * @param bDefined false when the picker starts with no color chosen
	 */
	public ColorPicker2(Group group, ColorPickerLayout layout, OfficeColor color, boolean bDefined)
	{
		m_layout = ColorPickerLayoutImpl.fromAPI(layout);
		m_model = new ColorPickerImpl2.Model(group, m_layout, ColorImpl.fromAPI(color), bDefined);
	}

	protected Group getGroup()
	{
		return m_model.getGroup();
	}

	protected PickerImpl createPicker(Adapter adapter)
	{
		return new ColorPickerImpl2(adapter, m_model, isOpaque());
	}

	public OfficeColor getColor()
	{
		ColorImpl color = m_model.getColor();
		return color == null ? null : color.getAPI(m_layout.getPaletteSource());
	}

	public void setColor(OfficeColor color)
	{
		m_model.setColor(ColorImpl.fromAPI(color));
		repaint();
	}

	public boolean isColorDefined()
	{
		return m_model.isDefined();
	}

	public void setColorDefined()
	{
		m_model.setDefined(true);
		repaint();
	}

	public void setColorUndefined()
	{
		m_model.setDefined(false);
		repaint();
	}

	public void setNoColorLabel(CharBuffer label)
	{
		m_model.setNoColorLabel(label);
	}

	public void setShowCaptions(boolean bShowCaptions)
	{
		m_model.setShowCaptions(bShowCaptions);
	}

	private final ColorPickerLayoutImpl m_layout;
	private final ColorPickerImpl2.Model m_model;
}
